package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Starts the MIDlet in-process (headless MicroEmulator) once per test JVM and drives its frames.
// Headless MicroEmulator never paints, so the game's own loop is parked and frames are run here.
public class Game {
   static Graphics g;
   static Image screen;

   static void start() throws Exception {
      if(GameCanvas.instance != null) {
         return;
      }

      org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "game.CMIDlet"});
      for(int i = 0; i < 100 && GameCanvas.instance == null; ++i) {
         Thread.sleep(50);
      }

      GameCanvas.frameDelayMs = Integer.MAX_VALUE;
      Thread.sleep(200);
      screen = Image.createImage(Screen.width, Screen.height);
      g = screen.getGraphics();
   }

   // starts the game and plays from the title: the menu cursor starts on Play
   static boolean play() throws Exception {
      start();
      if(!until(2, 100)) {
         return false;
      }
      press(16384);
      return until(4, 400);
   }

   static void frame() {
      // frames here take no time: let the loading thread keep ahead of the loading bar, as on a phone
      for(int i = 0; i < 200 && GameCanvas.state == 3 && GameCanvas.getProgress() < 100; ++i) {
         try {
            Thread.sleep(10);
         } catch (InterruptedException e) {
         }
      }
      Keys.update();
      GameCanvas.instance.paint(g);
   }

   static void frames(int n) {
      for(int i = 0; i < n; ++i) {
         frame();
      }
   }

   // a key pressed and released between two frames
   static void press(int bit) {
      GameCanvas.pressKey(bit);
      GameCanvas.releaseKey(bit);
      frame();
   }

   // whether a pixel of the colour lies in the rectangle of the last frame
   static boolean shows(int argb, int x, int y, int w, int h) {
      int[] pixels = new int[w * h];
      screen.getRGB(pixels, 0, w, x, y, w, h);
      for(int i = 0; i < pixels.length; ++i) {
         if(pixels[i] == argb) {
            return true;
         }
      }
      return false;
   }

   // runs frames until the state is reached; false when it is not within max frames
   static boolean until(int state, int max) {
      for(int i = 0; i < max && GameCanvas.state != state; ++i) {
         frame();
      }
      return GameCanvas.state == state;
   }
}
