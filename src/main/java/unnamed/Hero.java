package unnamed;

public class Hero extends Actor {
   public static int[] items = new int[4];
   public int score;
   public short[] altStats = new short[40];

   public void resetStats() {
   }

   public void setPosition(int x, int y) {
   }

   public int findEntry(int id) {
      return -1;
   }

   public void placeAt(int record) {
   }
}
