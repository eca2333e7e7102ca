package unnamed;

public class MapLoader {
   private static MapLoader instance;
   public static byte[] cache;
   public int width;
   public int height;

   public static MapLoader getInstance() {
      if(instance == null) {
         instance = new MapLoader();
      }
      return instance;
   }

   public void load(int level, String path) {
   }

   public void setTile(int layer, int col, int row, int tile) {
   }

   public void release(boolean all) {
   }
}
