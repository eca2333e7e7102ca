package unnamed;

import javax.microedition.lcdui.Graphics;

public class Effects {
   public static int[][] items;

   public static void updateAll() {
   }

   public static void clear() {
   }

   public void drawBack(Graphics g) {
   }

   public void drawFront(Graphics g) {
   }
}
