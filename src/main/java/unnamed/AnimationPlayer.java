package unnamed;

import javax.microedition.lcdui.Graphics;

public class AnimationPlayer {
   public AnimationPlayer(Animation animation, int x, int y, int action) {
   }

   public void setX(int x) {
   }

   public void setY(int y) {
   }

   public void setFlip(int flip) {
   }

   public void update() {
   }

   public void draw(Graphics g) {
   }

   public void drawWith(Graphics g, int[] offset) {
   }

   public boolean hasState(int s) {
      return false;
   }

   public void release() {
   }
}
