package unnamed;

public class Animation {
   public static void load(String path, int[] ids, Animation[] animations, SpriteSheet[] sprites) {
   }

   public static void prepare(SpriteSheet[] sprites) {
   }

   public static int[] requiredIds(int level) {
      return new int[0];
   }

   public static int[] usedIds(int prevLevel) {
      return new int[0];
   }

   public static void unload(int[] ids, Animation[] animations, SpriteSheet[] sprites) {
   }

   public void release() {
   }
}
