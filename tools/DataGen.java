import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

// Writes the game's data files into src/main/resources: run by hand from the repository root
// (javac -d /tmp/gen tools/DataGen.java && java -cp /tmp/gen DataGen) and commit what it writes.
// The art and music are missing: every image is a blank placeholder in one flat colour of the size
// the drawing code needs, and every tune is a silent MIDI file.
public class DataGen {
   static final String RES = "src/main/resources";

   public static void main(String[] args) throws Exception {
      writeImages();
      for(int n = 0; n <= 5; ++n) {
         writeSilentMidi(n);
      }
      writeHelp();
   }

   static void writeImages() throws Exception {
      image("logo_1", 120, 60, 0xff3060a0);
      image("logo_2", 120, 60, 0xff3080c0);
      image("logo_3", 120, 60, 0xff30a0e0);
      image("fengmian", 176, 208, 0xff203040);
      // six menu rows (Play, Resume, empty, Help, About, Exit); a shade a row so the cursor shows
      BufferedImage menu = new BufferedImage(100, 96, BufferedImage.TYPE_INT_ARGB);
      for(int row = 0; row < 6; ++row) {
         fill(menu, 0, row * 16, 100, 16, 0xff000000 | (0x40 + row * 0x20) << 8 | 0x30);
      }
      ImageIO.write(menu, "png", new File(RES + "/img/MCHAR.png"));
      image("arrow", 8, 8, 0xffffff00);
      image("border", 8, 8, 0xffc0c0c0);
      image("L_edge", 4, 8, 0xffc0c0c0);
      image("T_edge", 8, 4, 0xffc0c0c0);
      image("PB1", 140, 8, 0xffffc000);
      image("PB2", 140, 8, 0xff404040);
   }

   static void image(String name, int w, int h, int argb) throws Exception {
      BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
      fill(img, 0, 0, w, h, argb);
      ImageIO.write(img, "png", new File(RES + "/img/" + name + ".png"));
   }

   static void fill(BufferedImage img, int x, int y, int w, int h, int argb) {
      for(int j = y; j < y + h; ++j) {
         for(int i = x; i < x + w; ++i) {
            img.setRGB(i, j, argb);
         }
      }
   }

   // a format-0 MIDI file with one empty track
   static void writeSilentMidi(int n) throws Exception {
      DataOutputStream out = new DataOutputStream(new FileOutputStream(RES + "/snd/" + n + ".mid"));
      out.writeBytes("MThd");
      out.writeInt(6);
      out.writeShort(0);
      out.writeShort(1);
      out.writeShort(96);
      out.writeBytes("MTrk");
      out.writeInt(4);
      out.write(new byte[]{0, (byte)0xff, 0x2f, 0});
      out.close();
   }

   static void writeHelp() throws Exception {
      DataOutputStream out = new DataOutputStream(new FileOutputStream(RES + "/bin/help_about.bin"));
      out.writeInt(1);
      out.writeUTF("Keys: arrows or 2, 4, 6, 8 walk. 5 or fire shoots.|7 switches weapons, 9 uses a medical kit.|"
            + "Right soft key pauses the game.|Aim: clear the streets of the gang, open the gate with its switch, "
            + "and defeat the boss in the hideout.|Talk to people by facing them and pressing fire.|"
            + "Keep an eye on your HP: below a third the danger sign blinks.");
      out.writeInt(1);
      out.writeUTF("An action game for mobile phones.|Version 1.0");
      out.close();
   }
}
