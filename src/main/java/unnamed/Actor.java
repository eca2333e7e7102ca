/*
 * Actors are set up by init from a shared record row, their class's size, base attributes and
 * animation. After that they are driven each frame through update (sprite and hurt blink),
 * updateLogic (touch events) and updatePhysics (tile-blocked movement). Events instead drive
 * updateScript, updateMove or updateAction and read finished to know when a step is done. Records,
 * class tables and animations live in GameData statics, so writes through setData persist across
 * later inits of the same record. Drawing goes through screenX and screenY, which subtract
 * Camera's top-left.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// A level actor made from its record (GameData.actorData); the plain class serves pickups,
// switches, doors, areas and radios: the hero touching one starts its event.
// posX/posY are the actor's feet (bottom centre of its box), in pixels << 8; the box is class
// properties 1 and 2 (w, h). facing: 1 right, -1 left (mirrored).
// Character actions: 0 stand, 1 walk, 2 attack, 3 hurt, 4 die.
public class Actor {
   public static short[] rectBuffer = new short[4];
   public static int globalCounter;
   // runtime flag: drawn and kept across levels whatever the record says (scripted, set active)
   public static final int ACTIVE = 0x80000000;
   /**
    * The first group is exactly the record fields that getProperty answers from live values
    * (flags, x, y, facing, action) rather than from the record.
    */
   private static final byte[][] SAVE_LAYOUT = {{2, 8, 9, 7, 3}, {1}};
   /**
    * -1 means no record: getProperty then answers 0 for record fields, and setData ignores it.
    */
   public int actorId = -1;
   /**
    * -1 means outside GameCanvas's actor list; touchesHero also requires the hero's slot to be at
    * least 0.
    */
   public short slot = -1;
   public int typeId;
   public int flags;
   public int layer;
   public int posX;
   public int posY;
   public int facing;
   public int action;
   public int linkId = -1;
   public int scriptIndex = -1;
   public int scriptStep;
   public boolean moving;
   public boolean acting;
   public boolean finished;
   /**
    * Per-class attributes copied in by loadAttributes; damage reads index 1 as HP and index 6 as
    * defence.
    */
   public short[] attributes = new short[40];
   public AnimationPlayer sprite;
   public Animation animation;
   public int eventId = -1;
   public int state;
   public int param;
   // box size, pixels
   public int width = 16;
   public int height = 16;
   // pixels << 8 per frame
   public int velX;
   public int velY;
   // MOVE target set by Events, pixels
   public int moveX;
   public int moveY;
   public int expression = -1;
   public int hurtTimer;
   protected int actionTimer;
   protected boolean touching;

   public boolean init(short slot, int record, boolean temp) {
      // A record whose flags hold bit 2 (EnemyActor writes it back on death) is refused, so the
      // caller does not place it, unless temp is set as for the boss.
      if(record >= 0 && (GameData.actorData[GameData.actorOffsets[record] + 2] & 2) != 0 && !temp) {
         return false;
      }

      // All runtime fields are reset here because the same object can be initialised again with
      // another record, as BossActor.load does.
      this.slot = slot;
      actorId = record;
      state = 0;
      velX = 0;
      velY = 0;
      moving = false;
      acting = false;
      finished = false;
      scriptIndex = -1;
      scriptStep = 0;
      hurtTimer = 0;
      touching = false;
      expression = -1;
      // With a negative record, the type, position and other record fields keep whatever they held
      // before; only the runtime state is reset.
      if(record >= 0) {
         int base = GameData.actorOffsets[record];
         short[] data = GameData.actorData;
         typeId = data[base];
         eventId = data[base + 1];
         flags = data[base + 2] & 0xFFFF;
         action = data[base + 3];
         param = data[base + 5];
         facing = data[base + 7];
         // The record holds whole pixels; shifting by 8 gives fixed point, e.g. 40 becomes 10240.
         posX = data[base + 8] << 8;
         posY = data[base + 9] << 8;
         layer = data[base + 14];
         linkId = data[base + 15];
      }

      // The box is replaced only when class property 1 is positive; otherwise the previous size
      // stays, 16 by 16 on a fresh object.
      if(classProperty(1) > 0) {
         width = classProperty(1);
         height = classProperty(2);
      }

      loadAttributes();
      animation = null;
      // A missing table or an out-of-range id leaves animation null, and draw then paints a grey
      // box instead.
      if(GameData.animations != null && GameData.classAnimations != null && typeId < GameData.classAnimations.length) {
         int id = GameData.classAnimations[typeId];
         if(id >= 0 && id < GameData.animations.length) {
            animation = GameData.animations[id];
         }
      }

      // The old sprite is released first so the new one starts the current action from its first
      // frame.
      releaseSprite();
      startSprite();
      return true;
   }

   protected void loadAttributes() {
      if(GameData.baseAttributes != null && typeId < GameData.baseAttributes.length) {
         // Copies 40 shorts, so each baseAttributes row must hold at least that many or arraycopy
         // throws.
         System.arraycopy(GameData.baseAttributes[typeId], 0, attributes, 0, attributes.length);
      }
   }

   private void startSprite() {
      if(animation != null) {
         sprite = new AnimationPlayer(animation, screenX(), screenY(), action);
      }
   }

   private void releaseSprite() {
      if(sprite != null) {
         sprite.release();
         sprite = null;
      }
   }

   public void spawn() {
      // Priming touching means an actor placed already overlapping the hero does not fire its
      // event; the hero must step off and back on.
      touching = touchesHero();
   }

   public void despawn() {
      releaseSprite();
   }

   public boolean detach() {
      return true;
   }

   public void update() {
      if(sprite != null) {
         sprite.update();
      }

      // Counts down from the 8 that damage sets; draw hides the actor on some of these values.
      if(hurtTimer > 0) {
         --hurtTimer;
      }
   }

   public void updateLogic() {
      boolean now = touchesHero();
      // Fires only on the frame contact begins; touching stays true afterwards, so holding the
      // overlap does not repeat the event. With no event, contact is only tracked.
      if(now && !touching && eventId >= 0) {
         touching = true;
         Events.start(eventId);
         return;
      }

      touching = now;
   }

   // moves by the velocity, one axis at a time; solid tiles stop it (one standing in a solid
   // tile may walk out)
   public void updatePhysics() {
      if(velX == 0 && velY == 0) {
         return;
      }

      // Tested once at the start: an actor already inside a solid strip moves freely on both axes.
      boolean stuck = blocked(posX, posY);
      // X moves first, so the Y test below uses the new x; sliding along a wall works because a
      // blocked axis does not stop the other.
      if(velX != 0 && (stuck || !blocked(posX + velX, posY))) {
         posX += velX;
      }

      if(velY != 0 && (stuck || !blocked(posX, posY + velY))) {
         posY += velY;
      }
   }

   // whether the feet at (x, y) (pixels << 8) stand on a solid tile: a strip 6 px high,
   // 2 px narrower than the box on each side
   public boolean blocked(int x, int y) {
      if(GameCanvas.level == null || GameCanvas.level.layer == null) {
         return false;
      }

      MapLoader map = GameCanvas.level.layer;
      // For width 16 and feet at x = 100 px, the strip spans columns 94 to 105 and rows y-6 to
      // y-1; only its four corners are tested.
      int left = (x >> 8) - width / 2 + 2;
      int right = (x >> 8) + width / 2 - 3;
      int top = (y >> 8) - 6;
      int bottom = (y >> 8) - 1;
      return map.solidAt(left, top) || map.solidAt(right, top) || map.solidAt(left, bottom) || map.solidAt(right, bottom);
   }

   // cut-scene: between the key frames (step, x, y, action) around GameCanvas.scriptFrame
   public void updateScript() {
      // Keys are flat groups of four shorts; scriptIndex must already be 0 or more.
      short[] keys = GameData.scriptData[GameCanvas.currentScript][scriptIndex];
      int step = GameCanvas.scriptFrame;
      int count = keys.length / 4;
      int k = 0;
      // Picks the last key whose step is at most the frame: with key steps 0, 10 and 20, frame 15
      // gives k = 1.
      while(k + 1 < count && keys[(k + 1) * 4] <= step) {
         ++k;
      }

      scriptStep = k;
      int x = keys[k * 4 + 1];
      int y = keys[k * 4 + 2];
      // Linear between key k and k+1: frame 15 between steps 10 and 20 gives t 5 of span 10,
      // halfway. Integer division truncates toward zero, and past the last key the actor holds
      // that key's position.
      if(k + 1 < count && step > keys[k * 4]) {
         int span = keys[(k + 1) * 4] - keys[k * 4];
         int t = step - keys[k * 4];
         x += (keys[(k + 1) * 4 + 1] - x) * t / span;
         y += (keys[(k + 1) * 4 + 2] - y) * t / span;
      }

      // Facing is taken from the move before posX is overwritten; no horizontal move keeps the old
      // facing.
      face((x << 8) - posX);
      posX = x << 8;
      posY = y << 8;
      // setAction restarts the sprite, so it is called only when the key's action differs.
      if(action != keys[k * 4 + 3]) {
         setAction(keys[k * 4 + 3]);
      }

      // Cleared on the script's last frame, which ends the actor's active state together with the
      // script.
      setActive(step < GameData.scriptLengths[GameCanvas.currentScript] - 1);
   }

   // Events' MOVE: walks to (moveX, moveY) through walls, then finished
   public void updateMove() {
      int dx = (moveX << 8) - posX;
      int dy = (moveY << 8) - posY;
      // 2 px a frame per axis, each clamped on its own, so a diagonal walk moves faster than a
      // straight one.
      int speed = 2 << 8;
      // Snaps to the target once both axes are within one step, so the actor never overshoots back
      // and forth.
      if(Math.abs(dx) <= speed && Math.abs(dy) <= speed) {
         posX = moveX << 8;
         posY = moveY << 8;
         moving = false;
         finished = true;
         setAction(0);
         return;
      }

      face(dx);
      if(action != 1) {
         setAction(1);
      }

      posX += clamp(dx, speed);
      posY += clamp(dy, speed);
   }

   // Events' ACTION: plays the action set by setAction to its end, then finished
   public void updateAction() {
      if(sprite != null) {
         sprite.update();
      }

      // Ends at a non-looping action's end, with no sprite, or after 150 frames, which is what
      // stops a looping action; setAction resets the counter.
      if(sprite == null || sprite.hasState(4) || ++actionTimer > 150) {
         acting = false;
         finished = true;
      }
   }

   public void draw(Graphics g) {
      // With hurtTimer from 8 down, the values 7, 6, 3 and 2 are hidden, which makes the actor
      // blink.
      if(hurtTimer % 4 >= 2) {
         return;
      }

      int x = screenX();
      int y = screenY();
      if(sprite != null) {
         sprite.setX(x);
         sprite.setY(y);
         sprite.setFlip(facing);
         sprite.draw(g);
      } else {
         g.setColor(0xC0C0C0);
         // The box stands on the feet point: centred horizontally, extending height pixels upward.
         g.fillRect(x - width / 2, y - height, width, height);
      }
   }

   public int screenX() {
      return (posX >> 8) - Camera.x;
   }

   public int screenY() {
      return (posY >> 8) - Camera.y;
   }

   public boolean hasFlags(int mask) {
      return (flags & mask) != 0;
   }

   // id < 0x4000: record field id (the live value for 2, 3, 7, 8, 9); else class property id & 0xFF
   public short getProperty(int id) {
      // classProperty sets bit 0x4000, and the low byte then indexes the class row; a type beyond
      // the table reads 0.
      if(id >= 0x4000) {
         if(GameData.classProperties == null || typeId >= GameData.classProperties.length) {
            return 0;
         }
         return GameData.classProperties[typeId][id & 0xFF];
      }

      switch(id) {
      case 2:
         return (short)flags;
      case 3:
         return (short)action;
      case 7:
         return (short)facing;
      case 8:
         return (short)(posX >> 8);
      case 9:
         return (short)(posY >> 8);
      default:
         // Other fields come straight from the shared record, so values written by setData show
         // here.
         if(actorId < 0 || GameData.actorData == null) {
            return 0;
         }
         return GameData.actorData[GameData.actorOffsets[actorId] + id];
      }
   }

   public static void setData(int record, short field, int value) {
      if(record >= 0 && GameData.actorData != null) {
         // Writes into the shared record table, so the value outlives this actor and is seen by
         // later inits of the record.
         GameData.actorData[GameData.actorOffsets[record] + field] = (short)value;
      }
   }

   public byte[][] getSaveLayout() {
      return SAVE_LAYOUT;
   }

   public void setFacing(int facing) {
      this.facing = facing;
   }

   public void setAction(int action) {
      this.action = action;
      actionTimer = 0;
      releaseSprite();
      startSprite();
   }

   // the talk box's expression mark: the speaker takes that action
   public void setExpression(int expression) {
      // A repeated mark does nothing; a negative mark is stored but leaves the action as it is.
      if(expression != this.expression) {
         this.expression = expression;
         if(expression >= 0) {
            setAction(expression);
         }
      }
   }

   public void centerCamera() {
      Camera.focusX = posX >> 8;
      // posY is the feet, so the focus is raised by half the height to the box's middle.
      Camera.focusY = (posY >> 8) - height / 2;
   }

   public void setActive(boolean active) {
      if(active) {
         // ACTIVE is the sign bit, which record flags can never hold because init masks them to 16
         // bits; getProperty(2) casts it away.
         flags |= ACTIVE;
      } else {
         flags &= ~ACTIVE;
      }
   }

   public void resetScript() {
      scriptIndex = -1;
      scriptStep = 0;
      setActive(false);
   }

   public void setState(int state, int param, boolean reset) {
      this.state = state;
      // A negative param keeps the current action.
      if(param >= 0) {
         setAction(param);
      }

      if(reset) {
         velX = 0;
         velY = 0;
         moving = false;
         acting = false;
         finished = false;
      }
   }

   public void setParam(int param) {
      this.param = param;
   }

   // lowers HP (attribute 1) by the damage less half the defence (attribute 6), at least 1
   public void damage(int amount) {
      // With amount 10 and defence 6, HP drops by 10 - 3 = 7; with amount 2 and defence 10 it
      // still drops by 1. HP never goes below 0.
      int hp = attributes[1] - Math.max(1, amount - attributes[6] / 2);
      attributes[1] = (short)Math.max(0, hp);
      hurtTimer = 8;
   }

   public short classProperty(int n) {
      return getProperty(0x4000 | n);
   }

   public boolean overlaps(Actor other) {
      // Centres closer than the half-widths combined, compared doubled to avoid halving, and
      // vertical spans from top to feet that overlap. Two 16-wide actors 15 px apart overlap (30 <
      // 32); at 16 px apart they do not.
      return Math.abs((posX >> 8) - (other.posX >> 8)) * 2 < width + other.width
            && (posY >> 8) > (other.posY >> 8) - other.height && (other.posY >> 8) > (posY >> 8) - height;
   }

   public boolean contains(int px, int py) {
      // Half-open box: x strictly within half the width, y from the top inclusive to the feet
      // exclusive.
      return Math.abs(px - (posX >> 8)) * 2 < width && py < posY >> 8 && py >= (posY >> 8) - height;
   }

   // feet to feet, pixels
   public int distanceTo(Actor other) {
      // Fixed-point differences are shifted back to pixels before Util.distance.
      return Util.distance((other.posX - posX) >> 8, (other.posY - posY) >> 8);
   }

   protected boolean touchesHero() {
      // Excludes the hero itself and a hero that is not in the actor list.
      return GameCanvas.player != null && this != GameCanvas.player && GameCanvas.player.slot >= 0 && overlaps(GameCanvas.player);
   }

   public void face(int dx) {
      // A zero dx keeps the current facing.
      if(dx != 0) {
         facing = dx > 0 ? 1 : -1;
      }
   }

   protected static int clamp(int v, int limit) {
      // Limits v to the range from -limit to limit.
      return v > limit ? limit : v < -limit ? -limit : v;
   }
}
