package unnamed;

import javax.microedition.lcdui.Canvas;

// key bits: 1 up, 2 down, 4 left, 8 right, 16384 fire, 4096 left soft, 8192 right soft,
// 2048 key 0, 32 key 7, 64 key 9
public class Keys {
   // keys down now; code may also set bits here during a frame
   public static int state;
   // keys down as last seen by apply() or update()
   private static int known;
   // keys that went down since the last frame began
   private static int latched;
   // keys that went down before this frame began
   private static int down;

   public static int map(int keyCode) {
      switch(keyCode) {
      case -6:
         return 4096;
      case -7:
         return 8192;
      case Canvas.KEY_NUM0:
         return 2048;
      case Canvas.KEY_NUM2:
         return 1;
      case Canvas.KEY_NUM4:
         return 4;
      case Canvas.KEY_NUM5:
         return 16384;
      case Canvas.KEY_NUM6:
         return 8;
      case Canvas.KEY_NUM7:
         return 32;
      case Canvas.KEY_NUM8:
         return 2;
      case Canvas.KEY_NUM9:
         return 64;
      default:
         break;
      }

      int action;
      try {
         action = GameCanvas.instance.getGameAction(keyCode);
      } catch (Exception e) {
         return 0;
      }

      switch(action) {
      case Canvas.UP:
         return 1;
      case Canvas.DOWN:
         return 2;
      case Canvas.LEFT:
         return 4;
      case Canvas.RIGHT:
         return 8;
      case Canvas.FIRE:
         return 16384;
      default:
         return 0;
      }
   }

   public static synchronized void apply(int newState) {
      latched |= newState & ~known;
      known = newState;
      state = newState;
   }

   // starts a frame: what went down since the last one counts as pressed during this one
   public static synchronized void update() {
      down = latched;
      latched = 0;
      known = state;
   }

   public static boolean pressed(int mask) {
      return ((down | state & ~known) & mask) != 0;
   }

   public static boolean held(int mask) {
      return (state & mask) != 0;
   }

   public static boolean anyPressed() {
      return (down | state & ~known) != 0;
   }

   public static synchronized void clear() {
      state = 0;
      known = 0;
      latched = 0;
      down = 0;
   }
}
