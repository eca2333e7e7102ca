/*
 * Level-loading checks through the running game: the street level's map size, actor records and
 * solid tiles; the swap of animations and sprite sheets on the way to level 1 and back; and a
 * loader that lags behind the loading bar. The tests have no fixed order, so each one leaves level
 * 0 loaded and the gate tile as it found it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class LevelTest {
   @BeforeClass
   public static void play() throws Exception {
      assertTrue(Game.play());
   }

   static void loaded() {
      assertTrue(Game.until(4, 400));
   }

   static short field(int record, int f) {
      // Field f of actor record r, found through that record's offset in actorData.
      return GameData.actorData[GameData.actorOffsets[record] + f];
   }

   @Test
   public void titlePlayLoadsTheStreet() {
      MapLoader map = GameCanvas.level.layer;
      assertEquals(640, map.width);
      assertEquals(384, map.height);
      assertEquals(12, GameData.actorCount);
      assertEquals(3, field(7, 1));
      assertEquals(424, field(6, 8));
      assertEquals(64, field(6, 9));
      assertEquals(0, field(10, 15));
      assertEquals(12, field(0, 2));
      assertEquals(21, GameData.classIds[field(2, 0)]);
      assertEquals(11, GameData.scriptActors[0][0]);
      assertEquals(60, GameData.scriptLengths[0]);
      // the gate is solid until the switch clears it; outside the map is solid
      assertTrue(map.solidAt(30 * 16 + 8, 12 * 16 + 8));
      // Clearing layer 0's tile (30, 12) makes the gate's centre passable. Writing 4 back restores
      // it for later tests.
      map.setTile(0, 30, 12, 0);
      assertFalse(map.solidAt(30 * 16 + 8, 12 * 16 + 8));
      map.setTile(0, 30, 12, 4);
      assertTrue(map.solidAt(-1, 100));
      assertFalse(map.solidAt(56, 190));
      assertNotNull(GameData.sprites[GameData.animations[0].sheet].image);
   }

   @Test
   public void levelSwitchSwapsAnimations() {
      Animation hero = GameData.animations[0];
      // Going to level 1 frees the animations and sheets it does not use, while the hero's
      // animation 0 stays the same object. Going back to level 0 frees animation 7 and reloads
      // sheet 2.
      GameCanvas.startLevelWithState(1, 88, 176, 0, false);
      loaded();
      assertEquals(480, GameCanvas.level.layer.width);
      assertEquals(7, GameData.actorCount);
      assertEquals(4, field(3, 15));
      int[] gone = {1, 2, 3, 4, 6, 9};
      for(int i = 0; i < gone.length; ++i) {
         assertNull("animation " + gone[i], GameData.animations[gone[i]]);
         assertNull("sheet " + gone[i], GameData.sprites[gone[i]]);
      }
      assertSame(hero, GameData.animations[0]);
      assertNotNull(GameData.sprites[7].image);
      assertNotNull(GameData.animations[8]);
      GameCanvas.startLevelWithState(0, 536, 208, 0, false);
      loaded();
      assertEquals(12, GameData.actorCount);
      assertNull(GameData.animations[7]);
      assertNotNull(GameData.sprites[2].image);
   }

   // a loader slower than the bar: the bar stays full until the level is read, then play starts
   @Test
   public void slowLoadingKeepsTheBarFull() throws Exception {
      GameCanvas.startLevelWithState(0, 536, 208, 0, false);
      Game.frame();
      // The sleep lets the loading thread get ahead before loadStep is forced.
      Thread.sleep(100);
      java.lang.reflect.Field step = GameCanvas.class.getDeclaredField("loadStep");
      step.setAccessible(true);
      // loadStep is private, so it is set through reflection. The 150 paints that follow must all
      // stay in loading state 3. One tickLoadingStep then lets the level finish loading and play
      // begin.
      step.setInt(null, 99);
      for(int i = 0; i < 150; ++i) {
         GameCanvas.instance.paint(Game.g);
      }
      assertEquals(3, GameCanvas.state);
      GameCanvas.tickLoadingStep();
      loaded();
   }
}
