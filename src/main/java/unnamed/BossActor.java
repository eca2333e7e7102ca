package unnamed;

import javax.microedition.lcdui.Graphics;

// The level's boss, loaded from the record a boss marker (class 200) names. It stays outside the
// actor list: GameCanvas calls updateLinks and draw, which also run and draw its attached parts.
// Phases: 0 waits until the hero is within sight (class property 3), 1 walks to stand level with
// the hero a little way off, 2 winds up, 3 charges, 4 dies. It hurts the hero within reach (4) every attack delay (5)
// frames. Its HP shows in ScreenEffects' bar (slot 14) from the moment it wakes.
public class BossActor extends Actor {
   private static final int WAIT = 0;
   private static final int CHASE = 1;
   private static final int WIND_UP = 2;
   private static final int CHARGE = 3;
   private static final int DYING = 4;
   private static final int BAR_WIDTH = 96;
   // pixels from the hero it keeps while walking
   private static final int KEEP = 64;
   public int phase;
   public int timer;
   private LinkedActor[] parts = new LinkedActor[4];
   private int partCount;
   private int hitPause;
   // charge velocity, pixels << 8 a frame
   private int chargeX;
   private int chargeY;

   public void load(int record) {
      reset();
      init((short)-1, record, true);
   }

   public void start() {
      phase = WAIT;
      hitPause = 0;
      setAction(0);
   }

   public void reset() {
      for(int i = 0; i < parts.length; ++i) {
         parts[i] = null;
      }

      partCount = 0;
      phase = -1;
      timer = 0;
      hitPause = 0;
      showBar(false);
   }

   public void attach(int slot) {
      if(partCount < parts.length && GameCanvas.actors[slot] instanceof LinkedActor) {
         parts[partCount++] = (LinkedActor)GameCanvas.actors[slot];
      }
   }

   public void updateLinks() {
      update();
      if(phase == DYING) {
         // the event can start only from play
         if((sprite == null || sprite.hasState(4) || ++actionTimer > 40) && GameCanvas.state == 4) {
            defeat();
            return;
         }
      } else if(phase >= WAIT) {
         takeShots();
         if(phase != DYING) {
            think();
            updatePhysics();
         }
      }

      for(int i = 0; i < partCount; ++i) {
         LinkedActor part = parts[i];
         part.update();
         part.updateLogic();
         part.updatePhysics();
         if(part.slot < 0) {
            parts[i] = parts[--partCount];
            parts[partCount] = null;
            --i;
         }
      }

      if(phase > WAIT) {
         showBar(true);
      }
   }

   public void draw(Graphics g) {
      super.draw(g);
      for(int i = 0; i < partCount; ++i) {
         parts[i].draw(g);
      }
   }

   public void damage(int amount) {
      if(phase == DYING || attributes[1] <= 0) {
         return;
      }

      super.damage(amount);
      if(phase == WAIT) {
         phase = CHASE;
         timer = Math.max(1, getProperty(5));
      }

      if(attributes[1] <= 0) {
         GameCanvas.player.score += classProperty(6);
         ++GameCanvas.killTotal;
         phase = DYING;
         velX = 0;
         velY = 0;
         setAction(4);
      }
   }

   private void think() {
      Hero hero = GameCanvas.player;
      velX = 0;
      velY = 0;
      if(hitPause > 0) {
         --hitPause;
      }

      int distance = distanceTo(hero);
      if(phase == WAIT) {
         if(distance < classProperty(3)) {
            phase = CHASE;
            timer = Math.max(1, getProperty(5));
         }
         return;
      }

      boolean near = distance <= classProperty(4) || overlaps(hero);
      if(near && hitPause == 0) {
         hero.damage(attributes[5]);
         hitPause = Math.max(1, classProperty(5));
      }

      int dx = (hero.posX - posX) >> 8;
      int dy = (hero.posY - posY) >> 8;
      if(phase == CHASE) {
         // between charges it stands level with the hero, KEEP pixels to its side
         face(dx);
         int speed = Math.max(1, classProperty(0)) << 8;
         int tx = hero.posX + ((dx > 0 ? -KEEP : KEEP) << 8);
         velX = clamp(tx - posX, speed);
         velY = clamp(hero.posY - posY, speed);

         if(--timer <= 0) {
            phase = WIND_UP;
            timer = 16;
         }
      } else if(phase == WIND_UP) {
         face(dx);
         if(--timer <= 0) {
            // rushes at where the hero stands now, 4 px a frame
            int length = Math.max(1, Util.distance(dx, dy));
            chargeX = (dx << 10) / length;
            chargeY = (dy << 10) / length;
            phase = CHARGE;
            timer = 24;
         }
      } else {
         velX = chargeX;
         velY = chargeY;
         // the charge ends at a wall, on the hero or after its frames
         if(--timer <= 0 || near || blocked(posX + velX, posY + velY)) {
            velX = 0;
            velY = 0;
            phase = CHASE;
            // quicker charges once half its HP is gone
            timer = Math.max(1, getProperty(5));
            if(attributes[1] * 2 < attributes[2]) {
               timer /= 2;
            }
         }
      }

      int act = phase == CHASE ? (velX != 0 || velY != 0 ? 1 : 0) : 2;
      if(action != act) {
         setAction(act);
      }
   }

   // Effects' shots and grenades look only at the actor list: those inside the boss hit it here
   private void takeShots() {
      int[][] items = Effects.items;
      for(int i = 0; items != null && i < items.length; ++i) {
         int[] it = items[i];
         if(it != null && (it[0] == Effects.SHOT || it[0] == Effects.GRENADE) && contains(it[1] >> 8, it[2] >> 8)) {
            damage(it[6]);
            if(it[0] == Effects.SHOT) {
               items[i] = new int[]{Effects.SPARK, it[1], it[2], 0, 0, 4, 0};
            } else {
               // bursts in Effects' next update
               it[5] = 0;
            }
         }
      }
   }

   private void defeat() {
      for(int i = 0; i < partCount; ++i) {
         parts[i].leave();
         parts[i] = null;
      }

      partCount = 0;
      phase = -1;
      showBar(false);
      // the level's countdown ends with the boss
      GameCanvas.showToast = false;
      GameCanvas.bonusActive = true;
      GameCanvas.bossActorId = -1;
      Events.start(eventId);
   }

   private void showBar(boolean on) {
      ScreenEffects.progressBarVisible = on;
      ScreenEffects.setSlotValue(on ? 1 : 0, 14);
      if(on) {
         ScreenEffects.barWidth = BAR_WIDTH;
         ScreenEffects.barHeight = 6;
         ScreenEffects.barFillWidth = BAR_WIDTH * Math.max(0, (int)attributes[1]) / Math.max(1, (int)attributes[2]);
      }
   }
}
