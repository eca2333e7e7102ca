/*
 * Keeps a fixed 32-slot table, created on the first add, in which new items take a free slot.
 * updateAll moves each item, counts down its life and checks shots and grenades against solid
 * tiles and the enemies in GameCanvas's active list. A hitting shot becomes a spark in the same
 * slot, and a bursting grenade damages everything in reach and becomes a blast. drawBack paints
 * shots and grenades, drawFront paints sparks and blasts, both offset by Camera.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// Shots, grenades, hit sparks and blasts. An item is {kind, x, y, vx, vy, life, damage}: x, y and the
// velocity in pixels << 8, life in frames.
public class Effects {
   public static final int SHOT = 0;
   public static final int GRENADE = 1;
   public static final int SPARK = 2;
   public static final int BLAST = 3;
   private static final int BLAST_RADIUS = 24;
   public static int[][] items;

   public static void add(int kind, int x, int y, int vx, int vy, int life, int damage) {
      if(items == null) {
         items = new int[32][];
      }

      // Takes the first empty slot; when all 32 are in use, the item is dropped silently.
      for(int i = 0; i < items.length; ++i) {
         if(items[i] == null) {
            items[i] = new int[]{kind, x, y, vx, vy, life, damage};
            return;
         }
      }
   }

   public static void updateAll() {
      if(items == null) {
         return;
      }

      for(int i = 0; i < items.length; ++i) {
         int[] it = items[i];
         if(it == null) {
            continue;
         }

         // The item moves before any test, so hits are checked at its new point.
         it[1] += it[3];
         it[2] += it[4];
         --it[5];
         int px = it[1] >> 8;
         int py = it[2] >> 8;
         // Without a level, items never meet a wall.
         boolean wall = GameCanvas.level != null && GameCanvas.level.layer.solidAt(px, py);
         switch(it[0]) {
         case SHOT:
            Actor target = targetAt(px, py);
            if(target != null) {
               target.damage(it[6]);
            }

            // Only the first target found is damaged; the spark stays at the impact point for 4
            // frames and does no damage.
            if(target != null || wall) {
               items[i] = new int[]{SPARK, it[1], it[2], 0, 0, 4, 0};
            } else if(it[5] <= 0) {
               items[i] = null;
            }
            break;
         case GRENADE:
            // A grenade bursts on a wall, at the end of its fuse, or on touching a target; the
            // blast drawing then lives 8 frames.
            if(wall || it[5] <= 0 || targetAt(px, py) != null) {
               blast(px, py, it[6]);
               items[i] = new int[]{BLAST, it[1], it[2], 0, 0, 8, 0};
            }
            break;
         default:
            // Sparks and blasts only count down, then free their slot.
            if(it[5] <= 0) {
               items[i] = null;
            }
            break;
         }
      }
   }

   // an enemy or boss part with HP whose box holds the point
   private static Actor targetAt(int px, int py) {
      // Follows GameCanvas's active list from activeHead through nextActor until -1.
      for(int s = GameCanvas.activeHead; s >= 0; s = GameCanvas.nextActor[s]) {
         Actor a = GameCanvas.actors[s];
         if(isTarget(a) && a.contains(px, py)) {
            return a;
         }
      }

      return null;
   }

   private static boolean isTarget(Actor a) {
      // Only EnemyActors with HP left, so a dying enemy is neither hit nor blocks a shot.
      return a instanceof EnemyActor && a.attributes[1] > 0;
   }

   private static void blast(int px, int py, int damage) {
      int s = GameCanvas.activeHead;
      while(s >= 0) {
         int next = GameCanvas.nextActor[s];
         Actor a = GameCanvas.actors[s];
         // Measured to the box's middle (feet minus half the height), with the reach widened by
         // half the width: a 16-wide enemy is hit within 32 px.
         if(isTarget(a) && Util.distance((a.posX >> 8) - px, (a.posY >> 8) - a.height / 2 - py) < BLAST_RADIUS + a.width / 2) {
            a.damage(damage);
         }
         s = next;
      }
   }

   public static void clear() {
      if(items != null) {
         // Empties every slot but keeps the table.
         for(int i = 0; i < items.length; ++i) {
            items[i] = null;
         }
      }
   }

   // shots and grenades
   public void drawBack(Graphics g) {
      if(items == null) {
         return;
      }

      for(int i = 0; i < items.length; ++i) {
         int[] it = items[i];
         if(it != null && (it[0] == SHOT || it[0] == GRENADE)) {
            int x = (it[1] >> 8) - Camera.x;
            int y = (it[2] >> 8) - Camera.y;
            if(it[0] == SHOT) {
               g.setColor(0xFFFF40);
               g.fillRect(x - 1, y - 1, 3, 3);
            } else {
               g.setColor(0x406020);
               g.fillArc(x - 3, y - 3, 6, 6, 0, 360);
            }
         }
      }
   }

   // sparks and blasts
   public void drawFront(Graphics g) {
      if(items == null) {
         return;
      }

      for(int i = 0; i < items.length; ++i) {
         int[] it = items[i];
         if(it != null && (it[0] == SPARK || it[0] == BLAST)) {
            int x = (it[1] >> 8) - Camera.x;
            int y = (it[2] >> 8) - Camera.y;
            // A spark draws with life 4 down to 1, a ring of radius 6 down to 3; a blast draws
            // with life 8 down to 1, growing from 3 to 24 px.
            int r = it[0] == SPARK ? 2 + it[5] : BLAST_RADIUS * (9 - it[5]) / 8;
            g.setColor(it[0] == SPARK ? 0xFFFFFF : 0xFF8000);
            g.drawArc(x - r, y - r, r * 2, r * 2, 0, 360);
         }
      }
   }
}
