package unnamed;

import javax.microedition.lcdui.Image;

// one sprite sheet image of animation.bin
public class SpriteSheet {
   public String name;
   public Image image;

   public void release() {
      image = null;
   }
}
