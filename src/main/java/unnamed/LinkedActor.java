package unnamed;

// A boss part: the boss its record names (field 15) attaches it, runs it and draws it. Once the
// boss wakes it circles the boss, dashes at the hero within sight (class property 3) every two
// attack delays (5) and hurts the hero within reach (4). Shots hit it; at HP 0 it gives its score
// (6), counts as a kill, its record is marked dead (flag 2) and it leaves after its die action.
public class LinkedActor extends EnemyActor {
   private static final int DASH_FRAMES = 20;
   public int bossId = -1;
   // place on the circle around the boss's middle: degrees, pixels (0: not taken yet)
   private int angle;
   private int radius;
   private int dashWait;
   private int dashTimer;

   public boolean init(short slot, int record, boolean temp) {
      boolean done = super.init(slot, record, temp);
      bossId = record >= 0 ? getProperty(15) : -1;
      radius = 0;
      dashTimer = 0;
      hitPause = 0;
      return done;
   }

   public void updateLogic() {
      velX = 0;
      velY = 0;
      if(state == DYING) {
         if(sprite == null || sprite.hasState(4) || ++actionTimer > 40) {
            leave();
         }
         return;
      }

      BossActor boss = GameCanvas.bossActor;
      if(GameCanvas.bossActorId != bossId || boss.phase <= 0) {
         return;
      }

      int cx = boss.posX;
      int cy = boss.posY - (boss.height << 7);
      if(radius == 0) {
         int dx = (posX - cx) >> 8;
         int dy = (posY - (height << 7) - cy) >> 8;
         angle = Util.angle(dx, dy);
         radius = Math.max(24, Util.distance(dx, dy));
         // the parts take turns to dash
         dashWait = angle * classProperty(5) / 180;
      }

      Hero hero = GameCanvas.player;
      if(hitPause > 0) {
         --hitPause;
      }

      if(hitPause == 0 && (distanceTo(hero) <= classProperty(4) || overlaps(hero))) {
         hero.damage(attributes[5]);
         hitPause = Math.max(1, classProperty(5));
      }

      int tx;
      int ty;
      int speed;
      if(dashTimer > 0) {
         --dashTimer;
         tx = hero.posX;
         ty = hero.posY;
         speed = 3 << 8;
      } else {
         angle = (angle + 4) % 360;
         tx = cx + (Util.projectX(radius, angle) << 8);
         ty = cy + (Util.projectY(radius, angle) + height / 2 << 8);
         speed = 4 << 8;
         if(++dashWait >= 2 * Math.max(1, classProperty(5)) && distanceTo(hero) < classProperty(3)) {
            dashWait = 0;
            dashTimer = DASH_FRAMES;
         }
      }

      velX = clamp(tx - posX, speed);
      velY = clamp(ty - posY, speed);
      face(hero.posX - posX);
      int act = dashTimer > 0 ? 2 : 1;
      if(action != act) {
         setAction(act);
      }
   }
}
