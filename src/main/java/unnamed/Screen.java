/*
 * Fixed 176×208 screen size and its centre, three system fonts, and text metrics that layout code
 * across the game uses as constants.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public class Screen {
   public static final int width = 176;
   public static final int height = 208;
   public static final int centerX = width / 2;
   public static final int centerY = height / 2;
   public static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   public static final Font altFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
   public static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
   /**
    * lineHeight and charWidth both come from the small plain font, so spacing based on them fits
    * that font and not altFont or largeFont.
    */
   public static final int lineHeight = defaultFont.getHeight();
   public static final int charWidth = defaultFont.charWidth('W');
   public static final String[] softKeyLabels = {"OK", "Back"};
   // text colours of the dialogue styles; 0 is plain white
   public static final int[] palette = {16777215, 16711680, 65280, 255, 16776960, 65535, 16711935, 8421504};
}
