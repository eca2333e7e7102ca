package unnamed;

// Chases the hero within sight (class property 3) at its speed (0), hurts it within reach (4)
// every attack delay (5) frames; at HP 0 gives its score (6), counts the kill, marks its record
// dead (flag 2), plays its die action and leaves.
public class EnemyActor extends Actor {
   static final int DYING = 4;
   int hitPause;

   public void updateLogic() {
      velX = 0;
      velY = 0;
      if(state == DYING) {
         if(sprite == null || sprite.hasState(4)) {
            leave();
         }
         return;
      }

      Hero hero = GameCanvas.player;
      if(hitPause > 0) {
         --hitPause;
      }

      int distance = distanceTo(hero);
      if(distance <= classProperty(4) || overlaps(hero)) {
         if(hitPause == 0) {
            hero.damage(attributes[5]);
            hitPause = Math.max(1, classProperty(5));
         }
      } else if(distance < classProperty(3)) {
         int speed = Math.max(1, classProperty(0)) << 8;
         velX = clamp(hero.posX - posX, speed);
         velY = clamp(hero.posY - posY, speed);
      }

      face(hero.posX - posX);
      int act = velX != 0 || velY != 0 ? 1 : 0;
      if(action != act) {
         setAction(act);
      }
   }

   public void damage(int amount) {
      if(state == DYING) {
         return;
      }

      super.damage(amount);
      if(attributes[1] <= 0) {
         GameCanvas.player.score += classProperty(6);
         ++GameCanvas.killTotal;
         flags |= 2;
         setData(actorId, (short)2, flags & 0xFFFF);
         setState(DYING, 4, true);
      }
   }

   // out of the actor list; slot -1 tells a boss its part is gone
   void leave() {
      if(slot >= 0 && GameCanvas.deactivateActor(slot) != null) {
         despawn();
         slot = -1;
      }
   }
}
