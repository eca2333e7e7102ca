package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// draws the tiles of its layer from the level's tileset strip (tile t = column t)
public class GameMap {
   public MapLoader layer;
   private static Image tileset;
   private static String tilesetName;

   public GameMap(MapLoader loader) {
      layer = loader;
   }

   // on a camera reset, loads the tileset again if reset() dropped it
   public void update(int camX, int camY, boolean reset) {
      if(reset && tileset == null) {
         prepare(GameCanvas.levelId);
      }
   }

   public void draw(Graphics g, int camX, int camY) {
      if(tileset == null || layer.tiles == null) {
         return;
      }

      int size = layer.tileSize;
      int firstCol = Math.max(0, camX / size);
      int firstRow = Math.max(0, camY / size);
      int lastCol = Math.min(layer.cols - 1, (camX + Screen.width - 1) / size);
      int lastRow = Math.min(layer.rows - 1, (camY + Screen.height - 1) / size);
      g.setClip(0, 0, Screen.width, Screen.height);
      for(int row = firstRow; row <= lastRow; ++row) {
         for(int col = firstCol; col <= lastCol; ++col) {
            int tile = layer.tiles[row * layer.cols + col] & 0xff;
            g.drawRegion(tileset, tile * size, 0, size, size, 0, col * size - camX, row * size - camY, 20);
         }
      }
   }

   public static void reset() {
      tileset = null;
      tilesetName = null;
   }

   // loads the tileset named by the loaded map of the level
   public static void prepare(int level) {
      String name = MapLoader.getInstance().tileset;
      if(name != null && (tileset == null || !name.equals(tilesetName))) {
         tileset = Util.loadImage(name);
         tilesetName = name;
      }
   }
}
