/*
 * Loads the game's binary resource files into shared static tables. Each file is split into
 * sections that section() finds by skipping earlier lengths. init sizes the animation and sheet
 * tables from animation.bin. loadResources and loadTables read data.bin sections 1 and 2: class
 * properties, text styles, dialogs with their choice scripts, and per-level animation lists.
 * loadLevel reads one level's actor records and cut-scenes from actor.bin. Between levels it keeps
 * the records array that play has changed, and it sizes GameCanvas's per-record tables to match.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

// the tables of data.bin and the current level's records and cut-scenes of actor.bin
public class GameData {
   /**
    * Created by getInstance on first use; the tables themselves are static, so every instance
    * shares them.
    */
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
   /**
    * Per dialog, the index of the option picked; Events.update begins that option's event.
    */
   public static int[] choiceResults;
   public static int animationCount;
   public static Animation[] animations;
   public static SpriteSheet[] sprites;
   public static int[][] levelAnimations;
   public static int actorCount;
   /**
    * Sixteen shorts per record, with actorOffsets[i] = 16 * i giving the start of record i.
    */
   public static short[] actorData;
   public static int[] actorOffsets;
   public static int scriptCount;
   public static short[] scriptLengths;
   public static short[] scriptActorCounts;
   public static short[][] scriptActors;
   public static short[][][] scriptData;
   // each level's records as play left them, kept while the hero goes from level to level
   private static Hashtable levelRecords = new Hashtable();

   public static GameData getInstance() {
      if(instance == null) {
         instance = new GameData();
      }
      return instance;
   }

   // sizes the animation and sheet tables from animation.bin
   public void init() {
      try {
         byte[] file = readAll("/bin/animation.bin");
         // sections: the sheet names, then one a animation
         animationCount = (file[0] << 8 | file[1] & 0xff) - 1;
         animations = new Animation[animationCount];
         sprites = new SpriteSheet[section(file, 0).readShort()];
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public void loadResources() {
      try {
         DataInputStream in = section(readAll("/bin/data.bin"), 1);
         int n = in.readShort();
         classIds = new short[n];
         classAnimations = new short[n];
         classProperties = new short[n][];
         baseAttributes = new short[n][];
         for(int i = 0; i < n; ++i) {
            classIds[i] = in.readShort();
            classAnimations[i] = in.readShort();
            // Each class has 24 property shorts and 40 base attribute shorts.
            classProperties[i] = readShorts(in, 24);
            baseAttributes[i] = readShorts(in, 40);
         }

         n = in.readShort();
         textStyles = new short[n][];
         for(int i = 0; i < n; ++i) {
            textStyles[i] = readShorts(in, 2);
         }

         portraitAnimation = in.readShort();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public void loadTables() {
      try {
         DataInputStream in = section(readAll("/bin/data.bin"), 2);
         int n = in.readShort();
         dialogTexts = new String[n];
         dialogMarks = new short[n][];
         dialogChoices = new String[n][];
         dialogScripts = new short[n][][];
         choiceResults = new int[n];
         for(int d = 0; d < n; ++d) {
            dialogTexts[d] = in.readUTF();
            dialogMarks[d] = readShorts(in, 3 * in.readShort());
            int choices = in.readShort();
            dialogChoices[d] = new String[choices];
            dialogScripts[d] = new short[choices][];
            for(int o = 0; o < choices; ++o) {
               dialogChoices[d][o] = in.readUTF();
               // One short per option: the id of the event Events.update begins when that option
               // is chosen.
               dialogScripts[d][o] = readShorts(in, 1);
            }
         }

         n = in.readShort();
         levelAnimations = new int[n][];
         for(int l = 0; l < n; ++l) {
            // Each level lists its animation ids after a count; a count of 0 gives an empty list.
            levelAnimations[l] = new int[in.readShort()];
            for(int i = 0; i < levelAnimations[l].length; ++i) {
               levelAnimations[l][i] = in.readShort();
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   // the level's actor records (16 shorts each) and cut-scenes; sizes GameCanvas' per-record tables
   public void loadLevel(int level) {
      try {
         DataInputStream in = section(readAll("/bin/actor.bin"), level);
         actorCount = in.readShort();
         // The file's records are always read so that the stream reaches the cut-scenes, even when
         // a kept copy replaces them.
         actorData = readShorts(in, actorCount * 16);
         // Unless nextAction is 2, all kept records are dropped. With 2, a kept copy for this
         // level replaces the file data. The array in use is stored either way, so changes made to
         // actorData during play land in the kept copy.
         if(GameCanvas.nextAction != 2) {
            levelRecords.clear();
         } else if(levelRecords.get(new Integer(level)) != null) {
            actorData = (short[])levelRecords.get(new Integer(level));
         }
         levelRecords.put(new Integer(level), actorData);
         actorOffsets = new int[actorCount];
         for(int i = 0; i < actorCount; ++i) {
            actorOffsets[i] = i * 16;
         }

         // Fresh per-record tables each load, sized to this level's record count.
         GameCanvas.actorSlots = new short[actorCount];
         GameCanvas.visibility = new long[actorCount];
         scriptCount = in.readShort();
         scriptLengths = new short[scriptCount];
         scriptActorCounts = new short[scriptCount];
         scriptActors = new short[scriptCount][];
         scriptData = new short[scriptCount][][];
         for(int s = 0; s < scriptCount; ++s) {
            scriptLengths[s] = in.readShort();
            scriptActorCounts[s] = in.readShort();
            scriptActors[s] = readShorts(in, scriptActorCounts[s]);
            scriptData[s] = new short[scriptActorCounts[s]][];
            for(int a = 0; a < scriptActorCounts[s]; ++a) {
               // Each entry is a count followed by four shorts per item, so a count of 5 reads 20
               // shorts.
               scriptData[s][a] = readShorts(in, 4 * in.readShort());
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * n = 0 gives an empty array without reading.
    */
   static short[] readShorts(DataInputStream in, int n) throws Exception {
      short[] v = new short[n];
      for(int i = 0; i < n; ++i) {
         v[i] = in.readShort();
      }
      return v;
   }

   /**
    * Reads the resource in 1 KB chunks until read returns no more bytes. A missing resource makes
    * the call throw, which each caller catches and prints.
    */
   static byte[] readAll(String path) throws Exception {
      InputStream is = GameData.class.getResourceAsStream(path);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[1024];
      for(int n; (n = is.read(buf)) > 0; ) {
         out.write(buf, 0, n);
      }
      is.close();
      return out.toByteArray();
   }

   // a stream at the body of section n (file: short count, then per section int length + body)
   static DataInputStream section(byte[] file, int n) throws Exception {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(file));
      // Skips the section count, then each earlier section's length and body; for n = 2 the bodies
      // of sections 0 and 1 are skipped.
      in.readShort();
      for(int i = 0; i < n; ++i) {
         in.skipBytes(in.readInt());
      }
      // Reads and drops section n's own length, leaving the stream at the start of its body.
      in.readInt();
      return in;
   }
}
