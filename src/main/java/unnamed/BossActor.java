package unnamed;

import javax.microedition.lcdui.Graphics;

public class BossActor extends Actor {
   public int phase;
   public int timer;

   public void load(int record) {
   }

   public void start() {
   }

   public void reset() {
   }

   public void attach(int slot) {
   }

   public void updateLinks() {
   }

   public void draw(Graphics g) {
   }
}
