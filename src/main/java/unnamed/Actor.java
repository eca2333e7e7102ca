package unnamed;

import javax.microedition.lcdui.Graphics;

public class Actor {
   public static short[] rectBuffer = new short[4];
   public static int globalCounter;
   public int actorId = -1;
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
   public short[] attributes = new short[40];
   public AnimationPlayer sprite;

   public boolean init(short slot, int actorIndex, boolean isTemporary) {
      this.slot = slot;
      this.actorId = actorIndex;
      return true;
   }

   public void spawn() {
   }

   public void despawn() {
   }

   public boolean detach() {
      return true;
   }

   public void update() {
   }

   public void updateLogic() {
   }

   public void updatePhysics() {
   }

   public void updateScript() {
   }

   public void updateMove() {
   }

   public void updateAction() {
   }

   public void draw(Graphics g) {
   }

   public boolean hasFlags(int mask) {
      return (flags & mask) != 0;
   }

   public short getProperty(int id) {
      return 0;
   }

   public static void setData(int actorIndex, short field, int value) {
   }

   public byte[][] getSaveLayout() {
      return null;
   }

   public void setFacing(int facing) {
   }

   public void setAction(int action) {
   }

   public void setExpression(int expression) {
   }

   public void centerCamera() {
   }

   public void setActive(boolean active) {
   }

   public void resetScript() {
   }

   public void setState(int state, int param, boolean reset) {
   }

   public void setParam(int param) {
   }
}
