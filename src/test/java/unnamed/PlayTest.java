/*
 * Drives level 0 and then level 1 through GameCanvas key presses and frame steps, checking canvas,
 * hero and actor state after each. All tests share one running game and run in name order, so each
 * one starts from what the earlier ones left. b hands over the kit and weapon 1 that e and f use,
 * d moves its enemy out of the way, and i moves the game to level 1, where j carries on.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Play in level 0 through the real MIDlet and keys: hero, enemies, weapons, game over, pause.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
   /**
    * Refreshed from GameCanvas.player whenever a level loads, so the tests act on whatever player
    * object the canvas holds after a retry or a Resume.
    */
   static Hero hero;

   @BeforeClass
   public static void play() throws Exception {
      assertTrue(Game.play());
      hero = GameCanvas.player;
   }

   static void loaded() {
      // Used after every game over or level start, before any test touches the hero again.
      assertTrue(Game.until(4, 400));
      hero = GameCanvas.player;
   }

   static void hold(int key, int frames) {
      GameCanvas.pressKey(key);
      Game.frames(frames);
      GameCanvas.releaseKey(key);
   }

   static void pauseMenu(int item) {
      // Capped at three presses so that a cursor which never lands on the item cannot hang the
      // test; the state assertion that follows then fails instead.
      for(int i = 0; i < 3 && GameCanvas.menuCursor != item; ++i) {
         Game.press(2);
      }
      Game.press(16384);
   }

   // an enemy record placed dx px right of the hero (0: on it)
   static Actor enemy(int record, int dx) {
      Actor e = GameCanvas.getOrActivateActor(record);
      // Positions are fixed point with 8 fraction bits, so dx 40 adds 40 << 8 = 10240.
      e.posX = hero.posX + (dx << 8);
      e.posY = hero.posY;
      return e;
   }

   @Test
   public void a_wallsStopTheHeroAndTheCameraFollows() {
      hero.setPosition(56, 200);
      hold(4, 30);
      int x = hero.posX;
      hold(4, 5);
      assertEquals(x, hero.posX);
      // Three pixels to the hero's left (3 * 256) is solid, so a wall is what stopped the walk.
      assertTrue(hero.blocked(x - 256 * 3, hero.posY));
      hold(8, 40);
      // 100 << 8 = 25600, more than 100 pixels moved to the right.
      assertTrue(hero.posX > x + (100 << 8));
      assertTrue(Camera.x > 0);
   }

   @Test
   public void b_npcFacedAndFireTalksNotShoots() {
      hero.setPosition(112, 64);
      // The NPC stands 24 px to the right of this spot (136 against 112, same y), so one frame of
      // this key turns the hero to face it.
      hold(8, 1);
      Game.press(16384);
      assertEquals(16, GameCanvas.state);
      assertNull(Effects.items == null ? null : Effects.items[0]);
      // the talk, the choice ("I need supplies"), the answer's talk
      for(int i = 0; i < 600 && GameCanvas.state != 4; ++i) {
         // Presses only once the windows have finished drawing and the state has left 16;
         // otherwise it just steps a frame, within 600 steps in all.
         if(ScreenEffects.windowsDone && GameCanvas.state != 16) {
            Game.press(16384);
         } else {
            Game.frame();
         }
      }
      assertEquals(4, GameCanvas.state);
      assertEquals(1, Hero.items[3]);
      assertTrue(GameCanvas.weaponUnlocked[1]);
   }

   @Test
   public void c_shotsKillAnEnemyForScore() {
      hero.setPosition(56, 200);
      hold(8, 1);
      int score = hero.score;
      Actor e = enemy(2, 40);
      int hp = e.attributes[1];
      Game.press(16384);
      Game.frames(6);
      assertTrue(e.attributes[1] < hp);
      // A record's slot goes negative once its actor is removed, so this keeps firing until then,
      // for at most 60 presses.
      for(int i = 0; i < 60 && GameCanvas.actorSlots[2] >= 0; ++i) {
         Game.press(16384);
      }
      Game.frames(20);
      assertTrue(GameCanvas.actorSlots[2] < 0);
      assertEquals(1, GameCanvas.killTotal);
      // 100 is the score DataGen gives type 2, the type of record 2.
      assertEquals(score + 100, hero.score);
      // Checks the bit of value 2 in field 2 of record 2's data, the field DataGen writes as the
      // record's flags.
      assertTrue((GameData.actorData[GameData.actorOffsets[2] + 2] & 2) != 0);
   }

   @Test
   public void d_enemyHurtsOnContactWithAPause() {
      hero.attributes[1] = hero.attributes[2];
      // Record 3 is also of type 2, whose attack delay in DataGen is 20 frames: one hit, no damage
      // 5 frames later, more by 25 frames.
      enemy(3, 0);
      Game.frame();
      int hp = hero.attributes[1];
      assertTrue(hp < hero.attributes[2]);
      Game.frames(5);
      assertEquals(hp, hero.attributes[1]);
      Game.frames(20);
      assertTrue(hero.attributes[1] < hp);
      // Moves the enemy 150 px away so it cannot keep hurting the hero in the later tests.
      GameCanvas.actors[GameCanvas.actorSlots[3]].posX += 150 << 8;
   }

   @Test
   public void e_key7CyclesUnlockedWeaponsGrenadesCount() {
      assertEquals(0, GameCanvas.weaponIndex);
      Game.press(32);
      assertEquals(1, GameCanvas.weaponIndex);
      Game.press(32);
      // Weapon 2 is still locked, so the cycle skips it and wraps from 1 back to 0.
      assertEquals("2 locked", 0, GameCanvas.weaponIndex);
      GameCanvas.weaponUnlocked[2] = true;
      Game.press(32);
      Game.press(32);
      assertEquals(2, GameCanvas.weaponIndex);
      // Attribute 37 starts at 3 for the hero in DataGen.
      int grenades = hero.attributes[37];
      Game.frames(30);
      Game.press(16384);
      assertEquals(grenades - 1, hero.attributes[37]);
      Game.press(32);
      assertEquals(0, GameCanvas.weaponIndex);
   }

   @Test
   public void f_key9UsesAMedicalKit() {
      hero.attributes[1] = 10;
      Game.press(64);
      assertEquals(hero.attributes[2], hero.attributes[1]);
      // The single kit that b handed over is now used up, so the next press leaves HP at 10.
      assertEquals(0, Hero.items[3]);
      hero.attributes[1] = 10;
      Game.press(64);
      assertEquals("no kit left", 10, hero.attributes[1]);
   }

   @Test
   public void g_pauseMenuResumeHelpMenu() {
      int x = hero.posX;
      Game.press(8192);
      assertEquals(7, GameCanvas.state);
      pauseMenu(1);
      assertEquals(9, GameCanvas.state);
      Game.press(8192);
      assertEquals(7, GameCanvas.state);
      pauseMenu(2);
      assertEquals(99, GameCanvas.state);
      Game.press(8192);
      assertEquals(7, GameCanvas.state);
      pauseMenu(0);
      assertEquals(4, GameCanvas.state);
      // The hero does not move while the pause menu and the screens opened from it are shown.
      assertEquals(x, hero.posX);
   }

   @Test
   public void h_hideNotifyPausesUntilRightSoft() {
      GameCanvas.instance.hideNotify();
      int x = hero.posX;
      hold(8, 5);
      assertTrue(GameCanvas.paused);
      assertEquals(x, hero.posX);
      Game.press(8192);
      assertFalse(GameCanvas.paused);
      assertEquals(4, GameCanvas.state);
   }

   @Test
   public void ha_gameOverYesAfterTheSwitchLetsItOpenTheGateAgain() {
      // Event 2 opens the gate cells returned by EventsTest.gate(); after the game-over retry, the
      // map must show them solid again, and the same event must open them once more.
      int[] g = EventsTest.gate();
      Events.start(2);
      assertTrue(Game.until(4, 400));
      hero.attributes[1] = 0;
      Game.frames(32);
      Game.press(4096);
      loaded();
      assertTrue("the map is read afresh", GameCanvas.level.layer.solidAt(g[0], g[1]));
      Events.start(2);
      assertTrue(Game.until(4, 400));
      assertFalse("gate open", GameCanvas.level.layer.solidAt(g[0], g[1]));
   }

   @Test
   public void i_gameOverNoToTitleResumeRestoresTheSave() {
      hero.score = 1234;
      Hero.items[3] = 2;
      // Starts level 1 at x 88, y 176, which j later checks as the reload point, with the score
      // and kit count set just before.
      GameCanvas.startLevelWithState(1, 88, 176, 0, false);
      loaded();
      hero.attributes[1] = 0;
      Game.frame();
      assertEquals(23, GameCanvas.state);
      Game.frames(31);
      Game.press(8192);
      assertEquals(2, GameCanvas.state);
      hero.score = 0;
      Hero.items[3] = 0;
      // On the title screen one step down from Play reaches Resume; the values cleared just above
      // must come back from the save.
      Game.press(2);
      Game.press(16384);
      loaded();
      assertEquals(1, GameCanvas.levelId);
      assertEquals(1234, hero.score);
      assertEquals(2, Hero.items[3]);
   }

   @Test
   public void j_gameOverYesReloadsTheLevel() {
      hero.attributes[1] = 0;
      Game.frame();
      assertEquals(23, GameCanvas.state);
      Game.frames(31);
      Game.press(4096);
      loaded();
      assertEquals(1, GameCanvas.levelId);
      assertEquals(hero.attributes[2], hero.attributes[1]);
      // 88 << 8 is the x given to startLevelWithState in i.
      assertEquals(88 << 8, hero.posX);
   }
}
