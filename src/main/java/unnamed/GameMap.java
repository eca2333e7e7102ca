package unnamed;

import javax.microedition.lcdui.Graphics;

public class GameMap {
   public MapLoader layer;

   public GameMap(MapLoader loader) {
      layer = loader;
   }

   public void update(int camX, int camY, boolean reset) {
   }

   public void draw(Graphics g, int camX, int camY) {
   }

   public static void reset() {
   }

   public static void prepare(int level) {
   }
}
