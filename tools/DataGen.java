import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

// Writes the game's data files into src/main/resources: run by hand from the repository root
// (javac -d /tmp/gen tools/DataGen.java && java -cp /tmp/gen DataGen) and commit what it writes.
// The art and music are missing: every image is a blank placeholder in one flat colour of the size
// the drawing code needs, and every tune is a silent MIDI file.
// Every .bin file but help_about.bin is: short sectionCount, then per section int byteLength + body.
// animation.bin: section 0 = short sheetCount, sheetCount x UTF image name (sheet id = index);
// section 1 + id = animation id: short sheetId, short actionCount, per action: short loop (1 loops,
// 0 stops at its last frame), short frameCount, frameCount x (x, y, w, h, dx, dy, ticks): the region
// of the sheet, its offset from the actor's position (feet) and how many game frames it shows.
public class DataGen {
   static final String RES = "src/main/resources";
   static ByteArrayOutputStream bytes;
   static DataOutputStream d;

   public static void main(String[] args) throws Exception {
      writeImages();
      for(int n = 0; n <= 5; ++n) {
         writeSilentMidi(n);
      }
      writeHelp();
      writeAnimations();
      writeData();
      writeMaps();
      writeActors();
      writeEvents();
   }

   // ---- section files ----
   static void begin() {
      bytes = new ByteArrayOutputStream();
      d = new DataOutputStream(bytes);
   }

   static byte[] end() {
      return bytes.toByteArray();
   }

   static void sh(int... v) throws Exception {
      for(int i = 0; i < v.length; ++i) {
         d.writeShort(v[i]);
      }
   }

   static void file(String name, byte[][] sections) throws Exception {
      DataOutputStream out = new DataOutputStream(new FileOutputStream(RES + "/bin/" + name));
      out.writeShort(sections.length);
      for(int i = 0; i < sections.length; ++i) {
         out.writeInt(sections[i].length);
         out.write(sections[i]);
      }
      out.close();
   }

   // ---- animations: one sheet each; sizes {w, h}, colours ----
   static final String[] SHEETS = {"hero", "npc", "enemy", "pickup", "switch", "door", "radio", "boss", "bosspart",
         "passer", "portrait", "marker"};
   static final int[][] SIZES = {{16, 24}, {16, 24}, {16, 24}, {12, 12}, {16, 16}, {24, 32}, {16, 16}, {32, 40},
         {16, 16}, {16, 24}, {40, 48}, {16, 16}};
   static final int[] COLOURS = {0xff2060e0, 0xff30b040, 0xffd02020, 0xffffe020, 0xffff9000, 0xff8040a0, 0xffe0e0e0,
         0xffa00060, 0xffff6000, 0xffff80c0, 0, 0x00000000};
   // animations 0, 1, 2, 7, 8, 9 are characters: 0 stand, 1 walk, 2 attack, 3 hurt, 4 die
   static final boolean[] CHARACTER = {true, true, true, false, false, false, false, true, true, true, false, false};

   static void writeAnimations() throws Exception {
      byte[][] s = new byte[SHEETS.length + 1][];
      begin();
      sh(SHEETS.length);
      for(int i = 0; i < SHEETS.length; ++i) {
         d.writeUTF(SHEETS[i]);
         if(i != 10) {
            image(SHEETS[i], SIZES[i][0], SIZES[i][1], COLOURS[i]);
         }
      }
      s[0] = end();
      // portraits: 0 hero, 1 NPC, 2 boss side by side
      BufferedImage faces = new BufferedImage(120, 48, BufferedImage.TYPE_INT_ARGB);
      fill(faces, 0, 0, 40, 48, COLOURS[0]);
      fill(faces, 40, 0, 40, 48, COLOURS[1]);
      fill(faces, 80, 0, 40, 48, COLOURS[7]);
      ImageIO.write(faces, "png", new File(RES + "/img/portrait.png"));
      for(int a = 0; a < SHEETS.length; ++a) {
         int w = SIZES[a][0];
         int h = SIZES[a][1];
         begin();
         if(a == 10) {
            sh(a, 3);
            for(int i = 0; i < 3; ++i) {
               sh(1, 1, i * 40, 0, 40, 48, -20, -48, 1);
            }
         } else if(CHARACTER[a]) {
            sh(a, 5);
            sh(1, 1, 0, 0, w, h, -w / 2, -h, 1);
            sh(1, 2, 0, 0, w, h, -w / 2, -h, 4, 0, 0, w, h, -w / 2, -h - 2, 4);
            sh(0, 2, 0, 0, w, h, -w / 2 + 2, -h, 3, 0, 0, w, h, -w / 2 + 4, -h, 3);
            sh(0, 1, 0, 0, w, h, -w / 2 - 2, -h, 6);
            sh(0, 2, 0, h / 2, w, h / 2, -w / 2, -h / 2, 8, 0, h - 4, w, 4, -w / 2, -4, 8);
         } else {
            // 0 normal, 1 used (switch on, door open, item taken)
            sh(a, 2);
            sh(1, 1, 0, 0, w, h, -w / 2, -h, 1);
            sh(1, 1, 0, 0, w, h / 2, -w / 2, -h / 2, 1);
         }
         s[a + 1] = end();
      }
      file("animation.bin", s);
   }

   // ---- data.bin ----
   static final int MARKER = 11;
   // per type: class id, animation id, box w, box h, speed, sight, reach, attack delay, score
   static final int[][] TYPES = {{1, 0, 16, 24, 3, 0, 20, 8, 0}, {2, 1, 16, 24, 1, 0, 0, 0, 0},
         {21, 2, 16, 24, 1, 120, 20, 20, 100}, {10, 3, 12, 12, 0, 0, 0, 0, 0}, {11, 4, 16, 16, 0, 0, 0, 0, 0},
         {12, 5, 24, 32, 0, 0, 0, 0, 0}, {13, MARKER, 32, 224, 0, 0, 0, 0, 0}, {14, 6, 16, 16, 0, 0, 0, 0, 0},
         {15, MARKER, 16, 16, 0, 0, 0, 0, 0}, {200, MARKER, 16, 16, 0, 0, 0, 0, 0},
         {3, 7, 32, 40, 1, 200, 28, 30, 1000}, {52, 8, 16, 16, 0, 160, 16, 40, 200}, {16, 9, 16, 24, 2, 0, 0, 0, 0}};
   // per type: HP (= max HP), attack, defence
   static final int[][] STATS = {{100, 10, 5}, {10, 0, 0}, {30, 5, 1}, {1, 0, 0}, {1, 0, 0}, {1, 0, 0}, {1, 0, 0},
         {1, 0, 0}, {1, 0, 0}, {1, 0, 0}, {300, 10, 3}, {60, 6, 2}, {10, 0, 0}};

   static void writeData() throws Exception {
      byte[][] s = new byte[3][];
      begin();
      // switches 0 gate, 1 cut-scene seen, 2 radio; type 2 is reset at every level start (a retry or
      // a Resume reads the map afresh, so the gate's switch must work again)
      sh(3, 2, 0, 2);
      String[] items = {"Police badge", "Proves you are a police officer.", "Old key", "A rusty key to some old lock.",
            "Cassette", "A tape with a gang boss's voice on it.", "Medical kit", "Press 9 to restore your HP."};
      sh(4);
      for(int i = 0; i < items.length; ++i) {
         d.writeUTF(items[i]);
      }
      s[0] = end();
      begin();
      sh(TYPES.length);
      for(int t = 0; t < TYPES.length; ++t) {
         int[] c = TYPES[t];
         sh(c[0], c[1]);
         // properties: 0 speed (px a frame), 1/2 box w/h, 3 sight, 4 reach, 5 attack delay (frames), 6 score,
         // 15 cut-scene camera (0 letterbox + skippable), 18 rage bar shown
         int[] p = new int[24];
         p[0] = c[4];
         p[1] = c[2];
         p[2] = c[3];
         p[3] = c[5];
         p[4] = c[6];
         p[5] = c[7];
         p[6] = c[8];
         sh(p);
         int[] a = new int[40];
         a[1] = a[2] = STATS[t][0];
         a[5] = STATS[t][1];
         a[6] = STATS[t][2];
         if(t == 0) {
            a[3] = a[4] = 50;
            a[15] = 100;
            a[19] = 1;
            a[37] = 3;
         }
         sh(a);
      }
      // text styles {palette index, font}: plain, red bold, green, yellow large
      sh(4, 0, 0, 1, 1, 2, 0, 4, 2);
      sh(10);
      s[1] = end();
      begin();
      sh(2);
      d.writeUTF("What do you want?");
      sh(0, 2);
      d.writeUTF("I need supplies");
      sh(6);
      d.writeUTF("Never mind");
      sh(7);
      d.writeUTF("The boss is down. What next?");
      sh(0, 2);
      d.writeUTF("Roll the credits");
      sh(3);
      d.writeUTF("Enter my name");
      sh(4);
      sh(2, 10, 0, 1, 2, 3, 4, 5, 6, 9, 10, MARKER, 6, 0, 5, 7, 8, 10, MARKER);
      s[2] = end();
      file("data.bin", s);
   }

   // ---- map.bin: tiles 0 floor, 1 pavement/carpet, 2 road mark, 3 wall, 4 gate, 5 crate; 3 and up are solid ----
   static final int GATE_COL = 30;
   static final int[] GATE_ROWS = {11, 12, 13};

   static void writeMaps() throws Exception {
      image2("tiles0", new int[]{0xff505058, 0xff8a8070, 0xffc8c8a0, 0xff703828, 0xff7080b0, 0xff9a7030});
      image2("tiles1", new int[]{0xff3a3430, 0xff5a2830, 0xff6a6050, 0xff404858, 0xff7080b0, 0xff8a6a30});
      byte[] m = new byte[40 * 24];
      rect(m, 40, 0, 0, 40, 24, 3);
      rect(m, 40, 1, 2, 38, 21, 1);
      rect(m, 40, 1, 4, 38, 16, 0);
      for(int c = 2; c < 38; c += 3) {
         rect(m, 40, c, 12, 2, 1, 2);
      }
      rect(m, 40, GATE_COL, 2, 1, 21, 3);
      for(int i = 0; i < GATE_ROWS.length; ++i) {
         rect(m, 40, GATE_COL, GATE_ROWS[i], 1, 1, 4);
      }
      rect(m, 40, 12, 8, 2, 1, 5);
      rect(m, 40, 20, 15, 2, 1, 5);
      rect(m, 40, 6, 16, 1, 1, 5);
      byte[] h = new byte[30 * 20];
      rect(h, 30, 0, 0, 30, 20, 3);
      rect(h, 30, 1, 1, 28, 18, 0);
      rect(h, 30, 14, 6, 12, 8, 1);
      rect(h, 30, 8, 5, 2, 2, 3);
      rect(h, 30, 8, 13, 2, 2, 3);
      rect(h, 30, 26, 2, 2, 1, 5);
      rect(h, 30, 3, 17, 3, 1, 5);
      file("map.bin", new byte[][]{map("tiles0", 40, 24, m), map("tiles1", 30, 20, h)});
   }

   static void rect(byte[] m, int cols, int x, int y, int w, int h, int tile) {
      for(int r = y; r < y + h; ++r) {
         for(int c = x; c < x + w; ++c) {
            m[r * cols + c] = (byte)tile;
         }
      }
   }

   static byte[] map(String tileset, int cols, int rows, byte[] cells) throws Exception {
      begin();
      d.writeUTF(tileset);
      sh(16, cols, rows, 3);
      d.write(cells);
      return end();
   }

   // ---- actor.bin ----
   // record: type, event, flags, x, y (feet, pixels), link id, param (field 5); facing right, layer 1
   static int[] rec(int type, int event, int flags, int x, int y, int link, int param) {
      int w = TYPES[type][2] / 2;
      int h = TYPES[type][3];
      return new int[]{type, event, flags, 0, 0, param, 0, 1, x, y, x - w - 176, y - h - 208, x + w + 176, y + 208, 1,
            link};
   }

   static final int[] ENTRY0 = {536, 208};
   static final int[] ENTRY1 = {88, 176};
   static final int[] SWITCH = {424, 64};
   static final int[] NPC = {136, 64};

   static void writeActors() throws Exception {
      int[][] street = {rec(0, -1, 12, 56, 200, -1, 0), rec(1, 0, 8, NPC[0], NPC[1], -1, 0),
            rec(2, -1, 8, 248, 160, -1, 0), rec(2, -1, 8, 328, 288, -1, 0), rec(2, -1, 8, 424, 208, -1, 0),
            rec(3, 1, 8, 200, 288, -1, 0), rec(4, 2, 0x18, SWITCH[0], SWITCH[1], -1, 0), rec(5, 3, 8, 600, 208, -1, 0),
            rec(6, 4, 0, 296, 320, -1, 0), rec(7, 5, 8, 88, 336, -1, 0), rec(8, -1, 0, ENTRY0[0], ENTRY0[1], 0, 0),
            rec(12, -1, 8, 168, 352, -1, 0)};
      int[][] hideout = {rec(0, -1, 12, ENTRY1[0], ENTRY1[1], -1, 0), rec(5, 0, 8, 28, 176, -1, 0),
            rec(8, -1, 0, ENTRY1[0], ENTRY1[1], 0, 0), rec(9, -1, 0, 360, 176, 4, 0), rec(10, 2, 10, 360, 176, -1, 60),
            rec(11, -1, 8, 328, 144, 4, 0), rec(11, -1, 8, 392, 144, 4, 0)};
      records(street);
      // cut-scene 0 (60 steps): the passer-by walks up to the street's middle, the NPC steps aside and back
      sh(1, 60, 2, 11, 1);
      sh(4, 0, 168, 352, 1, 25, 280, 352, 1, 45, 280, 240, 1, 60, 280, 240, 0);
      sh(3, 0, NPC[0], NPC[1], 0, 30, NPC[0] + 16, NPC[1], 1, 60, NPC[0], NPC[1], 0);
      byte[] s0 = end();
      records(hideout);
      sh(0);
      file("actor.bin", new byte[][]{s0, end()});
   }

   static void records(int[][] r) throws Exception {
      begin();
      sh(r.length);
      for(int i = 0; i < r.length; ++i) {
         sh(r[i]);
      }
   }

   // ---- event.bin ----
   static void writeEvents() throws Exception {
      begin();
      sh(-1, 8);
      event(1, 0, 1, 0, 0, 0, 1, 2, 1, 1, 0, 1, 2, 0, 0);
      event(12, 0, 1, 16, 5, 15, 20, 0);
      int[] gate = new int[GATE_ROWS.length * 4];
      for(int i = 0; i < GATE_ROWS.length; ++i) {
         gate[i * 4] = 9;
         gate[i * 4 + 1] = GATE_COL;
         gate[i * 4 + 2] = GATE_ROWS[i];
      }
      int[] open = {8, 0, 0, 7, 0, 1, 3, GATE_COL * 16 + 8, GATE_ROWS[1] * 16 + 8, 5, 14, 4, 3, 700};
      int[] back = {3, SWITCH[0], SWITCH[1], 5, 0};
      event(concat(concat(open, gate), back));
      event(14, 2, 1, 0, 10, 1, ENTRY1[0], ENTRY1[1], 0, 1, 0);
      event(8, 1, 0, 7, 1, 1, 6, 0, 11, 0);
      event(8, 2, 0, 7, 2, 1, 15, 21, 0);
      event(12, 3, 1, 13, 1, 1, 0, 1, 2, 0, 0, 0);
      event(1, 0, 1, 3, 0, 0, 0);
      String t0 = "Officer! The gang took over this street.";
      texts(new String[]{t0, "I can help you. What do you need?",
            "Take this medical kit and my old pistol. 9 heals you, 7 switches weapons.", "Be careful out there."},
            new int[][]{{t0.indexOf("gang"), 2, 1, t0.indexOf(" took"), 3, 0}, {}, {}, {}});
      byte[] s0 = end();
      begin();
      sh(1, 5);
      event(10, 0, ENTRY0[0], ENTRY0[1], 0, 0, 0);
      event(14, 3, 1, 8, 14, 0, 0, 0, 11, 180, 0);
      event(14, 5, 0, 0, 1, 0, 0, 0, -1, 0, 2, 1, 0);
      event(15, 28, 0);
      event(15, 26, 0);
      texts(new String[]{"The Black Leech is finished. It's over."}, new int[][]{{}});
      file("event.bin", new byte[][]{s0, end()});
   }

   static int[] concat(int[] a, int[] b) {
      int[] r = new int[a.length + b.length];
      System.arraycopy(a, 0, r, 0, a.length);
      System.arraycopy(b, 0, r, a.length, b.length);
      return r;
   }

   static void event(int... commands) throws Exception {
      sh(commands.length);
      sh(commands);
   }

   static void texts(String[] t, int[][] marks) throws Exception {
      sh(t.length);
      for(int i = 0; i < t.length; ++i) {
         d.writeUTF(t[i]);
         sh(marks[i].length / 3);
         sh(marks[i]);
      }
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
      // HUD: bottom bar, weapon icons (4 a strip, 2 px spare: the kit icon is read from x = w/4*3+2)
      image("UI1", 176, 24, 0xff202830);
      image("SelectBox", 20, 20, 0xffffffff);
      image("Weapons1", 74, 16, 0xff606060);
      image("Weapons2", 74, 16, 0xffe0c040);
      image("BulletCount", 40, 8, 0xffc0c0c0);
      image("LNumbers", 60, 8, 0xffffffff);
      image("danger", 84, 60, 0x80ff0000);
      // top-left panel behind the HP bar (x 55, y 16) and the rage bar (x 54, y 31)
      image("face", 104, 40, 0xc0303848);
      image("hp", 45, 6, 0xffe02020);
      image("r_hp", 46, 4, 0xffff9000);
      image("suzi", 60, 8, 0xffffffff);
      image("shoulei", 12, 12, 0xff607030);
      image("fengshu", 16, 16, 0xff808080);
      image("num1", 60, 8, 0xffffffff);
      image("num2", 60, 8, 0xffffff00);
      image("UIshuxing", 176, 208, 0xffd0c8b0);
      image("ifMusic", 48, 16, 0xff406080);
      image("MusicImg", 48, 48, 0xff4080c0);
      image("story", 176, 208, 0xff101828);
      image("story2", 176, 208, 0xff182838);
      image("s_s", 176, 208, 0x40000000);
   }

   // a strip of flat square tiles, one colour each
   static void image2(String name, int[] colours) throws Exception {
      BufferedImage img = new BufferedImage(16 * colours.length, 16, BufferedImage.TYPE_INT_ARGB);
      for(int i = 0; i < colours.length; ++i) {
         fill(img, i * 16, 0, 16, 16, colours[i]);
      }
      ImageIO.write(img, "png", new File(RES + "/img/" + name + ".png"));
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
