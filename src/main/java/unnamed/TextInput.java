/*
 * A one-line text field filled by multi-tap. Each frame, update reads GameCanvas.lastKey. A number
 * key appends the first letter of its set, and tapping the same key again while a letter is
 * pending cycles that last letter. About 15 frames without a tap confirm the letter. draw paints
 * the box and the text, with a cursor once nothing is pending. setup must run first to place the
 * box and empty the text and tap state.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// a one-line text field typed with multi-tap on the number keys (GameCanvas.lastKey)
public class TextInput {
   /**
    * The set is picked by key code minus KEY_NUM0. Key 0 types a space, and key 1's empty set
    * makes that key do nothing.
    */
   private static final String[] letters = {" ", "", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ"};
   private static final int maxLength = 10;
   public String text = "";
   // 1 while a letter is still being chosen by tapping its key again
   public int mode;
   private int x;
   private int y;
   private int w;
   private int h;
   private int textColor;
   private int background;
   private int border;
   private int prevKey;
   private int tapKey = -1;
   private int tapIndex;
   private int idleFrames;

   public void setup(int x, int y, int w, int h, int textColor, int background, int border) {
      this.x = x;
      this.y = y;
      this.w = w;
      this.h = h;
      this.textColor = textColor;
      this.background = background;
      this.border = border;
      text = "";
      mode = 0;
      tapKey = -1;
      prevKey = 0;
   }

   public void update() {
      int key = GameCanvas.lastKey;
      // Only a change of lastKey counts as a tap, so a key held down over several frames types a
      // single letter.
      if(key != prevKey && key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
         String set = letters[key - Canvas.KEY_NUM0];
         if(set.length() > 0) {
            if(mode == 1 && key == tapKey) {
               // For example, KEY_NUM2 tapped three times in a row shows A, then B, then C, and a
               // fourth tap wraps back to A.
               tapIndex = (tapIndex + 1) % set.length();
               text = text.substring(0, text.length() - 1) + set.charAt(tapIndex);
            } else if(text.length() < maxLength) {
               tapKey = key;
               tapIndex = 0;
               text = text + set.charAt(0);
            }
            mode = 1;
            idleFrames = 0;
         }
      }

      prevKey = key;
      // idleFrames is already 1 after the frame of the tap. When it passes 15, the pending letter
      // is fixed and the next tap of the same key starts a new letter.
      if(mode == 1 && ++idleFrames > 15) {
         mode = 0;
      }
      if(mode == 0) {
         tapKey = -1;
      }
   }

   public void draw(Graphics g) {
      g.setColor(background);
      g.fillRect(x, y, w, h);
      g.setColor(border);
      g.drawRect(x, y, w, h);
      // Anchor 20 is TOP|LEFT. The text is centred vertically in the box using the default font's
      // line height.
      Util.drawText(g, text + (mode == 0 ? "_" : ""), x + 3, y + (h - Screen.lineHeight) / 2, 20, textColor, -1);
   }
}
