/*
 * Holds the current level's tile grid, read from a section of map.bin. The file bytes stay cached
 * across levels until release(true). A level section gives the tileset name, tile size, column and
 * row counts and the first solid tile, then one byte per cell. tileAt and solidAt turn map pixels
 * into cells, and cells outside the map count as solid.
 */
package unnamed;

import java.io.DataInputStream;

// the current level's tile grid from map.bin (one byte a cell, row by row)
public class MapLoader {
   private static MapLoader instance;
   /**
    * path is read only when this is null, so later loads reuse the first file's bytes.
    */
   public static byte[] cache;
   public int width;
   public int height;
   public String tileset;
   public int tileSize = 16;
   public int cols;
   public int rows;
   /**
    * Tile numbers at or above this count as solid.
    */
   public int firstSolid;
   public byte[] tiles;

   public static MapLoader getInstance() {
      if(instance == null) {
         instance = new MapLoader();
      }
      return instance;
   }

   public void load(int level, String path) {
      try {
         if(cache == null) {
            cache = GameData.readAll(path);
         }

         DataInputStream in = GameData.section(cache, level);
         tileset = in.readUTF();
         tileSize = in.readShort();
         cols = in.readShort();
         rows = in.readShort();
         firstSolid = in.readShort();
         // Cells are stored row by row, so cell (col, row) is at row * cols + col.
         tiles = new byte[cols * rows];
         in.readFully(tiles);
         width = cols * tileSize;
         height = rows * tileSize;
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   // one layer only
   public void setTile(int layer, int col, int row, int tile) {
      if(tiles != null && col >= 0 && col < cols && row >= 0 && row < rows) {
         tiles[row * cols + col] = (byte)tile;
      }
   }

   public void release(boolean all) {
      // tiles becomes null, so tileAt returns -1 and solidAt treats every point as solid until the
      // next load.
      tiles = null;
      if(all) {
         cache = null;
      }
   }

   // the tile under a map pixel, -1 outside the map
   public int tileAt(int px, int py) {
      if(tiles == null || px < 0 || py < 0 || px >= width || py >= height) {
         return -1;
      }
      // With tileSize 16 and 20 columns, pixel (35, 50) is row 3, column 2, index 62; & 0xff turns
      // a stored byte of -56 back into tile 200.
      return tiles[py / tileSize * cols + px / tileSize] & 0xff;
   }

   // outside the map counts as solid
   public boolean solidAt(int px, int py) {
      int tile = tileAt(px, py);
      return tile < 0 || tile >= firstSolid;
   }
}
