/*
 * MIDlet entry point that stores itself in a static for global access, builds a single GameCanvas
 * on the first start and shows it on every start or resume.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public class CMIDlet extends MIDlet {
   public static CMIDlet instance;
   private GameCanvas canvas;

   public CMIDlet() {
      instance = this;
   }

   protected void startApp() {
      // startApp runs again after a pause, so the canvas is created once and then reused.
      if(canvas == null) {
         canvas = new GameCanvas();
      }

      Display.getDisplay(this).setCurrent(canvas);
   }

   protected void pauseApp() {
   }

   public void destroyApp(boolean unconditional) {
      notifyDestroyed();
   }
}
