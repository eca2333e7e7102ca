package unnamed;

public class Events {
   public static boolean active;
   public static Actor focus;
   public static int moveTasks;
   public static int actionTasks;
   public static int[] switches = new int[0];
   public static int[] switchTypes = new int[0];
   public static int[] counters = new int[0];
   public static String[] descriptions;
   public static String[] texts;
   public static short[][] textMarks;
   public static short[][] levelData;
   public static short[] levelExtra;

   public static void init() {
   }

   public static void loadLevel(int level) {
   }

   public static void start(int event) {
   }

   public static void update() {
   }

   public static boolean updateMoves() {
      return false;
   }

   public static boolean updateActions() {
      return false;
   }

   public static Actor findActor(int record) {
      return null;
   }

   public static int currentItem() {
      return -1;
   }
}
