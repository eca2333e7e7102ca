package unnamed;

// The player's actor (record 0): walks with the arrows, FIRE shoots the current weapon or talks
// to a faced NPC, key 7 switches weapons, key 9 uses a medical kit.
public class Hero extends Actor {
   public static int[] items = new int[4];
   // aim directions: right, down, left, up
   private static final int[] AIM_X = {1, 0, -1, 0};
   private static final int[] AIM_Y = {0, 1, 0, -1};
   public int score;
   public short[] altStats = new short[40];
   public int aim;
   private int reload;

   // keeps the hero's own numbers across levels: resetStats sets them
   public boolean init(short slot, int record, boolean temp) {
      short[] kept = new short[attributes.length];
      System.arraycopy(attributes, 0, kept, 0, kept.length);
      boolean done = super.init(slot, record, temp);
      attributes = kept;
      reload = 0;
      aim = facing < 0 ? 2 : 0;
      return done;
   }

   public byte[][] getSaveLayout() {
      return null;
   }

   public void resetStats() {
      loadAttributes();
      attributes[1] = attributes[2];
      for(int i = 0; i < altStats.length; ++i) {
         altStats[i] = 0;
      }
   }

   public void setPosition(int x, int y) {
      posX = x << 8;
      posY = y << 8;
   }

   // the record of the entry point (class 15) with this id, -1 when none
   public int findEntry(int id) {
      for(int r = 0; r < GameData.actorCount; ++r) {
         int base = GameData.actorOffsets[r];
         if(GameData.classIds[GameData.actorData[base]] == 15 && GameData.actorData[base + 15] == id) {
            return r;
         }
      }

      return -1;
   }

   public void placeAt(int record) {
      if(record >= 0) {
         int base = GameData.actorOffsets[record];
         setPosition(GameData.actorData[base + 8], GameData.actorData[base + 9]);
      }
   }

   public void updateLogic() {
      if(attributes[1] <= 0) {
         velX = 0;
         velY = 0;
         GameCanvas.changeState(23);
         return;
      }

      // the keys steer only in play (not in a cut-scene)
      boolean play = GameCanvas.state == 4;
      int speed = Math.max(1, classProperty(0)) << 8;
      velX = !play ? 0 : Keys.held(4) ? -speed : Keys.held(8) ? speed : 0;
      velY = !play ? 0 : Keys.held(1) ? -speed : Keys.held(2) ? speed : 0;
      if(velX != 0) {
         aim = velX > 0 ? 0 : 2;
      } else if(velY != 0) {
         aim = velY > 0 ? 1 : 3;
      }
      face(velX);

      if(reload > 0) {
         --reload;
      }

      if(play && Keys.pressed(32)) {
         for(int i = 1; i <= 3; ++i) {
            int w = (GameCanvas.weaponIndex + i) % 3;
            if(GameCanvas.weaponUnlocked[w]) {
               GameCanvas.weaponIndex = w;
               break;
            }
         }
      }

      if(play && Keys.pressed(64) && items[3] > 0 && attributes[1] < attributes[2]) {
         --items[3];
         attributes[1] = attributes[2];
      }

      if(play && Keys.pressed(16384)) {
         Actor npc = facedNpc();
         if(npc != null) {
            Events.start(npc.eventId);
            return;
         }
         fire();
      }

      int act = velX != 0 || velY != 0 ? 1 : reload > 0 ? 2 : 0;
      if(action != act) {
         setAction(act);
      }
   }

   // weapon 0 pistol, 1 the second gun (quicker), 2 a grenade (attribute 37) that bursts
   private void fire() {
      int w = GameCanvas.weaponIndex;
      if(reload > 0 || w == 2 && attributes[37] <= 0) {
         return;
      }

      int delay = Math.max(2, classProperty(5));
      reload = w == 1 ? Math.max(2, delay / 3) : w == 2 ? delay * 2 : delay;
      int x = posX + AIM_X[aim] * (width / 2 << 8);
      int y = posY - (height / 2 << 8) + AIM_Y[aim] * (height / 2 << 8);
      int attack = Math.max(1, attributes[5]);
      if(w == 2) {
         --attributes[37];
         Effects.add(Effects.GRENADE, x, y, AIM_X[aim] * 3 << 8, AIM_Y[aim] * 3 << 8, 16, attack * 3);
      } else {
         Effects.add(Effects.SHOT, x, y, AIM_X[aim] * 6 << 8, AIM_Y[aim] * 6 << 8, 30, attack);
      }
   }

   // an NPC with an event close in front of the hero
   private Actor facedNpc() {
      for(int s = GameCanvas.activeHead; s >= 0; s = GameCanvas.nextActor[s]) {
         Actor a = GameCanvas.actors[s];
         if(a instanceof NpcActor && a.eventId >= 0) {
            int dx = (a.posX - posX) >> 8;
            int dy = (a.posY - posY) >> 8;
            int ahead = dx * AIM_X[aim] + dy * AIM_Y[aim];
            int aside = Math.abs(dx * AIM_Y[aim] - dy * AIM_X[aim]);
            if(ahead > 0 && ahead < 32 && aside < 12) {
               return a;
            }
         }
      }

      return null;
   }
}
