package unnamed;

public class Camera {
   // top-left of the view, in map pixels
   public static int x;
   public static int y;
   // {left, top, right, bottom} of the view
   public static short[] viewRect = new short[4];
   public static int focusX;
   public static int focusY;
   public static Actor target;
   public static boolean frozen;

   // centres the view on (cx, cy)
   public static void moveTo(int cx, int cy) {
      x = cx - Screen.centerX;
      y = cy - Screen.centerY;
      updateRect();
   }

   // when on, centres the view on the focus, kept inside the map
   public static void follow(boolean on) {
      if(!on || frozen) {
         return;
      }

      x = focusX - Screen.centerX;
      y = focusY - Screen.centerY;
      if(GameCanvas.level != null) {
         x = Math.max(0, Math.min(x, GameCanvas.level.layer.width - Screen.width));
         y = Math.max(0, Math.min(y, GameCanvas.level.layer.height - Screen.height));
      }

      updateRect();
   }

   private static void updateRect() {
      viewRect[0] = (short)x;
      viewRect[1] = (short)y;
      viewRect[2] = (short)(x + Screen.width);
      viewRect[3] = (short)(y + Screen.height);
   }
}
