package unnamed;

public class GameData {
   private static GameData instance;
   public static int flags;
   public static short[] classIds;
   public static short[] classAnimations;
   public static short[][] classProperties;
   public static short[][] baseAttributes;
   public static short[][] textStyles;
   public static short portraitAnimation;
   public static String[] dialogTexts;
   public static short[][] dialogMarks;
   public static String[][] dialogChoices;
   public static short[][][] dialogScripts;
   public static int[] choiceResults;
   public static int animationCount;
   public static Animation[] animations;
   public static SpriteSheet[] sprites;
   public static int[][] levelAnimations;
   public static int actorCount;
   public static short[] actorData;
   public static int[] actorOffsets;
   public static int scriptCount;
   public static short[] scriptLengths;
   public static short[] scriptActorCounts;
   public static short[][] scriptActors;
   public static short[][][] scriptData;

   public static GameData getInstance() {
      if(instance == null) {
         instance = new GameData();
      }
      return instance;
   }

   public void init() {
   }

   public void loadResources() {
   }

   public void loadTables() {
   }

   public void loadLevel(int level) {
   }
}
