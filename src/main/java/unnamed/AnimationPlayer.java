/*
 * Steps through the frames of one animation action by ticks and draws the current frame as a
 * region of its sheet's image. Actor creates one per action and moves it to the actor's screen
 * point before each draw.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// plays one action of an animation at a screen position; state 4: a non-looping action has ended
public class AnimationPlayer {
   private Animation animation;
   private int x;
   private int y;
   private int action;
   private int frame;
   private int tick;
   private boolean flipped;
   private int state;

   public AnimationPlayer(Animation animation, int x, int y, int action) {
      this.animation = animation;
      this.x = x;
      this.y = y;
      // An action outside the animation leaves action 0.
      if(animation != null && animation.frames != null && action >= 0 && action < animation.frames.length) {
         this.action = action;
      }
   }

   public void setX(int x) {
      this.x = x;
   }

   public void setY(int y) {
      this.y = y;
   }

   // -1 mirrors the frames left to right
   public void setFlip(int flip) {
      flipped = flip < 0;
   }

   public void update() {
      if(animation == null || animation.frames == null || (state & 4) != 0) {
         return;
      }

      short[] frames = animation.frames[action];
      // A frame's seventh short is its length in updates: with 3, the frame advances on the third
      // update.
      if(++tick < frames[frame * 7 + 6]) {
         return;
      }

      tick = 0;
      // The frames array holds 7 shorts per frame, so this tests whether a next frame exists.
      if((frame + 1) * 7 < frames.length) {
         ++frame;
      } else if(animation.loops[action]) {
         frame = 0;
      } else {
         // Sticky: once set, update returns at once and the last frame stays shown.
         state |= 4;
      }
   }

   // GameCanvas passes no offset: draws at the position
   public void drawWith(Graphics g, int[] offset) {
      draw(g);
   }

   public void draw(Graphics g) {
      if(animation == null || animation.frames == null) {
         return;
      }

      SpriteSheet sheet = GameData.sprites[animation.sheet];
      Image image = sheet == null ? null : sheet.image;
      if(image == null) {
         return;
      }

      short[] f = animation.frames[action];
      int i = frame * 7;
      int w = f[i + 2];
      // Mirroring reflects the offset about the anchor: with offset -4 and width 16, the region
      // starts at x-4 normally and at x-12 when flipped.
      int dx = flipped ? -f[i + 4] - w : f[i + 4];
      // 20 is Graphics.TOP | LEFT, so the offsets place the region's top-left corner.
      g.drawRegion(image, f[i], f[i + 1], w, f[i + 3], flipped ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x + dx, y + f[i + 5], 20);
   }

   public boolean hasState(int s) {
      return (state & s) != 0;
   }

   public void release() {
      animation = null;
   }
}
