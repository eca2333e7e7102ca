package unnamed;

import java.io.DataInputStream;

// one animation of animation.bin (format at the top of tools/DataGen.java): its sheet and its actions
public class Animation {
   public int sheet;
   // per action: 7 shorts a frame (x, y, w, h, dx, dy, ticks)
   public short[][] frames;
   public boolean[] loops;

   // reads the listed animations not loaded yet, and names their sheets (images come in prepare)
   public static void load(String path, int[] ids, Animation[] animations, SpriteSheet[] sprites) {
      try {
         byte[] file = GameData.readAll(path);
         DataInputStream in = GameData.section(file, 0);
         String[] names = new String[in.readShort()];
         for(int i = 0; i < names.length; ++i) {
            names[i] = in.readUTF();
         }

         for(int i = 0; i < ids.length; ++i) {
            int id = ids[i];
            if(animations[id] != null) {
               continue;
            }

            in = GameData.section(file, id + 1);
            Animation anim = new Animation();
            anim.sheet = in.readShort();
            int actions = in.readShort();
            anim.frames = new short[actions][];
            anim.loops = new boolean[actions];
            for(int a = 0; a < actions; ++a) {
               anim.loops[a] = in.readShort() == 1;
               anim.frames[a] = new short[7 * in.readShort()];
               for(int f = 0; f < anim.frames[a].length; ++f) {
                  anim.frames[a][f] = in.readShort();
               }
            }

            animations[id] = anim;
            if(sprites[anim.sheet] == null) {
               sprites[anim.sheet] = new SpriteSheet();
               sprites[anim.sheet].name = names[anim.sheet];
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   // loads the images of the named sheets that have none
   public static void prepare(SpriteSheet[] sprites) {
      for(int i = 0; i < sprites.length; ++i) {
         if(sprites[i] != null && sprites[i].image == null) {
            sprites[i].image = Util.loadImage(sprites[i].name);
         }
      }
   }

   public static int[] requiredIds(int level) {
      return GameData.levelAnimations[level];
   }

   // the ids of prevLevel that the level being loaded (GameCanvas.levelId) does not use
   public static int[] unusedIds(int prevLevel) {
      int[] old = GameData.levelAnimations[prevLevel];
      int[] kept = GameData.levelAnimations[GameCanvas.levelId];
      int[] ids = new int[old.length];
      int n = 0;
      for(int i = 0; i < old.length; ++i) {
         if(indexOf(kept, old[i]) < 0) {
            ids[n++] = old[i];
         }
      }

      int[] result = new int[n];
      System.arraycopy(ids, 0, result, 0, n);
      return result;
   }

   // drops the animations, and the sheets no animation left uses
   public static void unload(int[] ids, Animation[] animations, SpriteSheet[] sprites) {
      for(int i = 0; i < ids.length; ++i) {
         if(animations[ids[i]] != null) {
            animations[ids[i]].release();
            animations[ids[i]] = null;
         }
      }

      for(int s = 0; s < sprites.length; ++s) {
         boolean used = false;
         for(int a = 0; a < animations.length; ++a) {
            used |= animations[a] != null && animations[a].sheet == s;
         }

         if(!used && sprites[s] != null) {
            sprites[s].release();
            sprites[s] = null;
         }
      }
   }

   private static int indexOf(int[] ids, int id) {
      for(int i = 0; i < ids.length; ++i) {
         if(ids[i] == id) {
            return i;
         }
      }
      return -1;
   }

   public void release() {
      frames = null;
      loops = null;
   }
}
