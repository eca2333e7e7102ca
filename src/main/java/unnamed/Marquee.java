package unnamed;

import javax.microedition.lcdui.Graphics;

// one line of text scrolled through a box; offset is where the text starts inside it
public class Marquee {
   public static int draw(Graphics g, String text, int offset, int x, int y, int w, int h, int anchor) {
      if(text == null) {
         return 0;
      }

      g.setClip(x, y, w, h);
      g.setFont(Screen.defaultFont);
      g.setColor(0);
      g.drawString(text, x + offset, y, anchor);
      g.setClip(0, 0, Screen.width, Screen.height);
      return Screen.defaultFont.stringWidth(text);
   }
}
