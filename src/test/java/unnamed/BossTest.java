/*
 * Boss-fight and ending tests that share one running game and run in name order. Each test starts
 * from what the previous one left. reachLevel1 loads level 1, b wakes the boss and kills one part,
 * c finishes the boss and counts the kill bonus, d goes through the closing talk and name entry,
 * and e runs the credits back to the title. a works on its own copy of the score table and puts
 * the real one back, so it does not disturb the chain.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The boss fight in level 1 and the ending screens, through the real MIDlet and keys.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BossTest {
   @BeforeClass
   public static void reachLevel1() throws Exception {
      assertTrue(Game.play());
      // Starts level 1 directly and waits for state 4, the state the level is played in.
      GameCanvas.startLevelWithState(1, 0, 0, 0, false);
      assertTrue(Game.until(4, 400));
      assertEquals(1, GameCanvas.levelId);
   }

   static LinkedActor part;

   // the live boss parts; part: one of them
   static int parts() {
      int n = 0;
      // Walks the linked list of active actors from activeHead through nextActor until -1.
      for(int s = GameCanvas.activeHead; s >= 0; s = GameCanvas.nextActor[s]) {
         // Only linked actors whose attributes[1] (the HP the hero's refill also uses) is above 0
         // are counted. part is left pointing at the last one found.
         if(GameCanvas.actors[s] instanceof LinkedActor && GameCanvas.actors[s].attributes[1] > 0) {
            part = (LinkedActor)GameCanvas.actors[s];
            ++n;
         }
      }
      return n;
   }

   // the hero (HP refilled) fires at the boss from beside it until play ends; true when hurt
   static boolean fight(int max) {
      BossActor boss = GameCanvas.bossActor;
      short[] hero = GameCanvas.player.attributes;
      boolean hurt = false;
      for(int i = 0; i < max && GameCanvas.state == 4; ++i) {
         int hp = hero[1];
         if(i % 40 == 0) {
            // Positions are fixed point with 8 fraction bits, so >> 8 gives pixels. The hero is
            // put 50 pixels to the boss's right when the boss is left of x 240, and to its left
            // otherwise. The direction key pressed depends on that side.
            int side = boss.posX >> 8 < 240 ? 1 : -1;
            GameCanvas.player.setPosition((boss.posX >> 8) + side * 50, boss.posY >> 8);
            Game.press(side > 0 ? 4 : 8);
            // HP is refilled to hero[2] every 40 frames so that long fights never kill the hero.
            hero[1] = hero[2];
         } else {
            // FIRE (16384) on every other frame, with nothing between, so each shot is a new
            // press.
            Game.press(i % 2 == 0 ? 16384 : 0);
         }
         // Damage shows as HP ending the frame below the value it had before that frame's input.
         hurt |= hero[1] < hp;
      }
      return hurt;
   }

   @Test
   public void a_scoreRankEdges() {
      int[] keep = GameCanvas.scores;
      String[] keepNames = GameCanvas.scoreNames;
      // Six scores in falling order. findScoreRank gives the first slot whose score is below the
      // new one, or -1. A tie with 500 goes below it, to slot 2.
      GameCanvas.scores = new int[]{600, 500, 400, 300, 200, 100};
      GameCanvas.scoreNames = new String[6];
      assertEquals("no place: not above the last", -1, GameCanvas.findScoreRank(100));
      assertEquals(0, GameCanvas.findScoreRank(601));
      assertEquals("a tie goes below", 2, GameCanvas.findScoreRank(500));
      // Inserting moves lower entries down and drops the last one. 700 pushes 100 off, so 200 ends
      // in slot 5. Then 250 replaces 200 in slot 5 and 300 stays in slot 4.
      GameCanvas.insertScore(700, "top");
      assertEquals(700, GameCanvas.scores[0]);
      assertEquals("top", GameCanvas.scoreNames[0]);
      assertEquals(200, GameCanvas.scores[5]);
      GameCanvas.insertScore(250, "low");
      assertEquals(250, GameCanvas.scores[5]);
      assertEquals("low", GameCanvas.scoreNames[5]);
      assertEquals(300, GameCanvas.scores[4]);
      GameCanvas.scores = keep;
      GameCanvas.scoreNames = keepNames;
   }

   @Test
   public void b_bossAndPartsAppearAndTheBarFallsAsTheyAreShot() {
      BossActor boss = GameCanvas.bossActor;
      assertEquals(4, GameCanvas.bossActorId);
      assertEquals(4, boss.actorId);
      assertEquals(2, parts());
      assertEquals(4, part.bossId);
      Game.frame();
      assertFalse("no bar before the boss wakes", ScreenEffects.progressBarVisible);
      // Standing 120 pixels left of the boss for one frame is enough to show the bar at full
      // width.
      GameCanvas.player.setPosition((boss.posX >> 8) - 120, boss.posY >> 8);
      Game.frame();
      assertTrue(ScreenEffects.progressBarVisible);
      assertEquals(1, ScreenEffects.effectCounts[14]);
      assertEquals(ScreenEffects.barWidth, ScreenEffects.barFillWidth);
      int hp = boss.attributes[1];
      assertTrue("boss and parts fight the hero", fight(200));
      assertTrue("boss HP falls", boss.attributes[1] < hp);
      assertTrue(ScreenEffects.barFillWidth < ScreenEffects.barWidth);
      // Key bit 8 is pressed once. Then the hero stands 30 pixels left of a part, with HP pinned
      // to 100, and fires until one part is gone.
      Game.press(8);
      for(int i = 0; i < 400 && parts() == 2; ++i) {
         GameCanvas.player.setPosition((part.posX >> 8) - 30, part.posY >> 8);
         GameCanvas.player.attributes[1] = 100;
         Game.press(i % 2 == 0 ? 16384 : 0);
      }
      assertEquals("a part dies", 1, parts());
      assertTrue(GameCanvas.killTotal > 0);
   }

   @Test
   public void c_defeatShowsTheKillBonus() {
      // Fights until play leaves state 4. The boss's end is expected to run an event, state 16.
      fight(3000);
      assertEquals(16, GameCanvas.state);
      assertTrue(GameCanvas.bonusActive);
      assertEquals(-1, GameCanvas.bossActorId);
      assertFalse(ScreenEffects.progressBarVisible);
      int kills = GameCanvas.killTotal;
      assertTrue("a part and the boss", kills >= 2);
      Game.frame();
      assertTrue(GameCanvas.textLines[0].startsWith("Enemy Killed: "));
      int score = GameCanvas.player.score;
      // Key 2048 is pressed twice. The first press jumps the kill count to its end, and the second
      // closes the bonus, adding 100 points per kill.
      Game.press(2048);
      assertEquals("a key completes the count", kills, GameCanvas.killCount);
      assertTrue(GameCanvas.bonusActive);
      Game.press(2048);
      assertFalse(GameCanvas.bonusActive);
      assertEquals(score + kills * 100, GameCanvas.player.score);
   }

   static void type(int keyCode) {
      GameCanvas.instance.keyPressed(keyCode);
      Game.frame();
      GameCanvas.instance.keyReleased(keyCode);
      Game.frame();
   }

   @Test
   public void d_nameEntryStoresTheScoreInOrder() {
      // FIRE every 4 frames turns the closing talk's pages until the choice, state 18.
      for(int i = 0; i < 100 && GameCanvas.state != 18; ++i) {
         Game.press(16384);
         Game.frames(3);
      }
      assertEquals("the closing talk ends in a choice", 18, GameCanvas.state);
      Game.frames(20);
      // Key 2 moves the choice down a row, as in EventsTest, and FIRE confirms it, leading to name
      // entry in state 26.
      Game.press(2);
      Game.press(16384);
      assertTrue(Game.until(26, 100));
      assertTrue(GameCanvas.hasHighScore);
      // type gives two frames for the press and two for the release, well inside TextInput's 15
      // idle frames. So 2, 2 turns A into B, and 3 then starts a new letter, D.
      type(Canvas.KEY_NUM2);
      type(Canvas.KEY_NUM2);
      type(Canvas.KEY_NUM3);
      assertEquals("BD", GameCanvas.nameEntry.text);
      // The left soft key (4096) stores the name and shows the score table in state 25. The right
      // soft key (8192) then goes back to the title, state 2.
      Game.press(4096);
      assertEquals(25, GameCanvas.state);
      int score = GameCanvas.player.score;
      assertEquals("BD", GameCanvas.scoreNames[0]);
      assertEquals(score, GameCanvas.scores[0]);
      Game.press(8192);
      assertEquals(2, GameCanvas.state);
      // an empty name stores "No Name"
      GameCanvas.player.score = 1;
      GameCanvas.changeState(26);
      Game.frame();
      Game.press(4096);
      assertEquals("No Name", GameCanvas.scoreNames[1]);
      Game.press(4096);
      // what a restarted game reads back
      GameCanvas.scoreNames[0] = "";
      GameCanvas.scores[0] = 0;
      assertTrue(SaveStore.load("CS_GAME", 1));
      assertEquals("BD", GameCanvas.scoreNames[0]);
      assertEquals(score, GameCanvas.scores[0]);
   }

   // the highest row of white text in the scrolling area, or -1
   static int topText() {
      int[] argb = new int[Screen.width];
      // Scans rows 0 to 147 from the top, looking for the first opaque white pixel in each
      // full-width row.
      for(int y = 0; y < 148; ++y) {
         Game.screen.getRGB(argb, 0, Screen.width, 0, y, Screen.width, 1);
         for(int x = 0; x < Screen.width; ++x) {
            if(argb[x] == 0xffffffff) {
               return y;
            }
         }
      }
      return -1;
   }

   @Test
   public void e_creditsScrollFasterWithFireThenTitle() {
      GameCanvas.changeState(28);
      Game.frames(20);
      int y0 = topText();
      assertTrue("credits text shows", y0 >= 0);
      Game.frames(5);
      int slow = y0 - topText();
      assertTrue(slow > 0);
      // FIRE is held down, not released, and must cover more rows in 5 frames than the same 5
      // frames did without it.
      GameCanvas.pressKey(16384);
      int y1 = topText();
      Game.frames(5);
      assertTrue("FIRE scrolls faster", y1 - topText() > slow);
      assertTrue(Game.until(2, 400));
      GameCanvas.releaseKey(16384);
      assertEquals("the last line had left before the title", -1, topText());
   }
}
