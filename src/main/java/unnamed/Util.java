/*
 * Static helpers shared by the game: image loading, shadowed text, word wrapping, a digit-strip
 * number painter, random whole numbers, degree-based direction maths, rectangle overlap and
 * translucent fills. drawLines and drawImage paint on GameCanvas.graphics. The other drawing
 * helpers use the Graphics passed to them.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Util {
   private static final Random rand = new Random();

   public static Image loadImage(String name) {
      try {
         // Images are looked up as /img/NAME.png. A missing one is logged and gives null, which
         // drawImage and drawNumber skip.
         return Image.createImage("/img/" + name + ".png");
      } catch (Exception e) {
         Debug.log("image " + name + " not found");
         return null;
      }
   }

   // shadow -1 draws no shadow
   public static void drawText(Graphics g, String s, int x, int y, int anchor, int color, int shadow) {
      if(s == null) {
         return;
      }

      if(shadow != -1) {
         g.setColor(shadow);
         // The shadow is drawn one pixel right and down first, so the coloured text covers it.
         g.drawString(s, x + 1, y + 1, anchor);
      }

      g.setColor(color);
      g.drawString(s, x, y, anchor);
   }

   // breaks the text into lines no wider than width; '|' starts a new line
   public static String[] wrapText(String s, Font font, int width) {
      Vector lines = new Vector();
      int start = 0;
      // Text is split at each '|', and empty pieces add no line. An empty string gives an empty
      // array. A trailing '|' ends the loop on an empty piece instead of adding a blank line.
      while(start <= s.length()) {
         int bar = s.indexOf('|', start);
         String part = s.substring(start, bar < 0 ? s.length() : bar).trim();
         // cut shrinks until the prefix fits, but never below one character, so each pass makes
         // progress even when one glyph is wider than the box. The cut then moves back to the last
         // space. For example, if "ab cd" only fits up to "ab c", cut 4 falls back to the space at
         // index 2, giving the line "ab" and the rest "cd".
         while(font.stringWidth(part) > width) {
            int cut = part.length();
            while(cut > 1 && font.stringWidth(part.substring(0, cut)) > width) {
               --cut;
            }

            int space = part.lastIndexOf(' ', cut);
            if(space > 0) {
               cut = space;
            }

            lines.addElement(part.substring(0, cut).trim());
            part = part.substring(cut).trim();
         }

         if(part.length() > 0) {
            lines.addElement(part);
         }

         if(bar < 0) {
            break;
         }
         start = bar + 1;
      }

      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }

   public static void drawLines(String[] lines, int x, int y, int color, int shadow, int anchor) {
      // Line i is drawn i line heights below y.
      for(int i = 0; i < lines.length; ++i) {
         drawText(GameCanvas.graphics, lines[i], x, y + i * Screen.lineHeight, anchor, color, shadow);
      }
   }

   // box: {0, x, y, w, h}; digitStrip holds the digits 0-9 side by side
   public static void drawNumber(Graphics g, Image digitStrip, String s, int[] box) {
      if(digitStrip == null) {
         return;
      }

      // Each digit is a tenth of the strip's width. Characters that are not digits draw nothing
      // but still take their slot, because the x position uses the character index i.
      int w = digitStrip.getWidth() / 10;
      for(int i = 0; i < s.length(); ++i) {
         int digit = s.charAt(i) - '0';
         if(digit >= 0 && digit <= 9) {
            // Each digit is drawn top-left (anchor 20) at box[1], box[2], shifted right by its
            // index times the digit width.
            g.drawRegion(digitStrip, digit * w, 0, w, digitStrip.getHeight(), 0, box[1] + i * w, box[2], 20);
         }
      }
   }

   public static void drawTextInBox(Graphics g, String s, int x, int y, int w, int h, int color, int shadow) {
      // Anchor 17 is TOP|HCENTER, so the text is centred across the box width, starting at its
      // top.
      drawText(g, s, x + w / 2, y, 17, color, shadow);
   }

   public static void drawPrompt(Graphics g, String text, String left, String right, int color, int shadow) {
      // Anchors 33, 36 and 40 are BOTTOM with HCENTER, LEFT and RIGHT. The prompt sits centred on
      // the screen, and the soft-key labels sit in the bottom corners, 2 pixels in.
      drawText(g, text, Screen.centerX, Screen.centerY, 33, color, shadow);
      if(left != null) {
         drawText(g, left, 2, Screen.height - 2, 36, color, shadow);
      }

      if(right != null) {
         drawText(g, right, Screen.width - 2, Screen.height - 2, 40, color, shadow);
      }
   }

   // a whole number from a to b, both included
   public static int random(int a, int b) {
      // nextInt() % n lies between -(n-1) and n-1, and abs folds it into 0 to n-1. For example,
      // random(3, 5) with a remainder of -2 gives 3 + 2 = 5.
      return a + Math.abs(rand.nextInt() % (b - a + 1));
   }

   // direction of (dx, dy) in degrees, 0 to the right, 90 down
   public static int angle(int dx, int dy) {
      // Tries every whole degree and keeps the one whose unit vector has the largest dot product
      // with (dx, dy), which is the nearest direction. For example, (0, 5) gives 90. For (0, 0)
      // every dot is 0, so the strict > keeps 0.
      int best = 0;
      double bestDot = -Double.MAX_VALUE;
      for(int a = 0; a < 360; ++a) {
         double r = Math.toRadians(a);
         double dot = dx * Math.cos(r) + dy * Math.sin(r);
         if(dot > bestDot) {
            bestDot = dot;
            best = a;
         }
      }

      return best;
   }

   public static int projectX(int length, int angle) {
      // The cast truncates toward zero. For example, projectY(10, 45) is 7.07, which gives 7.
      return (int)(length * Math.cos(Math.toRadians(angle)));
   }

   public static int projectY(int length, int angle) {
      return (int)(length * Math.sin(Math.toRadians(angle)));
   }

   public static int distance(int dx, int dy) {
      // Squares are taken in double so that large offsets cannot overflow int.
      return (int)Math.sqrt((double)dx * dx + (double)dy * dy);
   }

   // rectangles as {left, top, right, bottom}
   public static boolean intersects(short[] a, short[] b) {
      // The comparisons are strict, so rectangles that only share an edge do not intersect. For
      // example, a right edge of 10 against a left edge of 10 gives false.
      return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
   }

   public static void fillAlphaRect(Graphics g, int x, int y, int w, int h, int argb) {
      if(w <= 0 || h <= 0) {
         return;
      }

      // One row of the colour is built and drawn h times with processAlpha true, so the colour's
      // alpha byte blends over what is already there.
      int[] row = new int[w];
      for(int i = 0; i < w; ++i) {
         row[i] = argb;
      }

      for(int j = 0; j < h; ++j) {
         g.drawRGB(row, 0, w, x, y + j, w, 1, true);
      }
   }

   public static void drawImage(Image img, int x, int y, int anchor) {
      if(img != null) {
         GameCanvas.graphics.drawImage(img, x, y, anchor);
      }
   }
}
