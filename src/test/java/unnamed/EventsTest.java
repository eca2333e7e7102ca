/*
 * Runs level 0's and level 1's events on one shared game, in name order, following each event
 * through the states it sets. a and b answer the NPC's choice both ways. c picks up an item, d
 * throws the switch, e plays the cut scene once and f asks the radio question once. g uses the
 * doors to level 1 and back, h lets the countdown run out, and i plays the level 1 boss event into
 * the credits. Later tests rely on earlier ones: g checks the gate d opened and the item c took,
 * and i starts from the game over that h causes.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Level 0's and 1's events, started as their actors start them, through the real MIDlet.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EventsTest {
   @BeforeClass
   public static void play() throws Exception {
      assertTrue(Game.play());
   }

   static void start(int event) {
      // Events.start only sets the event state, 16. The frame after it moves on to whatever the
      // first command sets up.
      Events.start(event);
      assertEquals(16, GameCanvas.state);
      Game.frame();
   }

   // turns talk pages with FIRE once the box is open, until the state changes
   static void fire(int state, int max) {
      for(int i = 0; i < max && GameCanvas.state == state; ++i) {
         // Waits for ScreenEffects.windowsDone before each FIRE and runs plain frames until then,
         // so every press reaches an open box.
         if(ScreenEffects.windowsDone) {
            Game.press(16384);
         } else {
            Game.frame();
         }
      }
      assertTrue(GameCanvas.state != state);
   }

   // the centre of the first gate tile the switch's event opens, in pixels
   static int[] gate() {
      // levelData[2] is the switch's command list. Each command is an opcode followed by
      // ARGS[opcode] arguments, and the walk stops at opcode 9, whose first two arguments are a
      // tile column and row. Tile (30, 12), for example, gives the pixel centre (488, 200).
      short[] e = Events.levelData[2];
      int p = 0;
      while(e[p] != 9) {
         p += 1 + Events.ARGS[e[p]];
      }
      return new int[]{e[p + 1] * 16 + 8, e[p + 2] * 16 + 8};
   }

   // the hero walks into the door of the given record from dx pixels beside it
   static void walkInto(int record, int dx, int key) {
      // Fields 8 and 9 of an actor record are used as its x and y.
      int o = GameData.actorOffsets[record];
      GameCanvas.player.setPosition(GameData.actorData[o + 8] + dx, GameData.actorData[o + 9]);
      // The direction key stays held until the door's event starts (state 16), and is only
      // released after that.
      GameCanvas.pressKey(key);
      assertTrue(Game.until(16, 100));
      GameCanvas.releaseKey(key);
   }

   // the talk and choice of the NPC's event, answering with the given row
   static void talkAndAnswer(int row) {
      // Event 0 opens a talk from actor 1. Its next page uses talk type 2, which turns its own
      // pages until the choice, state 18.
      start(0);
      assertEquals(15, GameCanvas.state);
      assertEquals(0, GameCanvas.dialogType);
      assertEquals(1, GameCanvas.dialogSpeaker);
      assertSame(Events.findActor(1), GameCanvas.dialogActor);
      fire(15, 100);
      Game.frame();
      assertEquals(15, GameCanvas.state);
      assertEquals("auto-advancing talk", 2, GameCanvas.dialogType);
      assertEquals(1, GameCanvas.dialogSide);
      boolean text = false;
      for(int i = 0; i < 20 && !text; ++i) {
         Game.frame();
         // White text is looked for in the talk box at 5, 155, size 156×40, within 20 frames.
         text = Game.shows(0xffffffff, 5, 155, 156, 40);
      }
      assertTrue("its text shows", text);
      assertTrue("pages turn by themselves", Game.until(18, 300));
      assertEquals(0, GameCanvas.selectedIndex);
      // The choice is given 10 frames to open. Then each press of key 2 moves the cursor one row
      // down before FIRE answers.
      Game.frames(10);
      for(int i = 0; i < row; ++i) {
         Game.press(2);
      }
      Game.press(16384);
      assertEquals(16, GameCanvas.state);
      assertEquals(row, GameData.choiceResults[0]);
      Game.frame();
   }

   @Test
   public void a_talkAndChoiceNeverMind() {
      // Row 1 runs event 7, which only talks, so the kit count and weapon 1 must stay as they
      // were.
      int kits = Hero.items[3];
      talkAndAnswer(1);
      assertEquals("event 7 talks", 15, GameCanvas.state);
      fire(15, 100);
      assertTrue(Game.until(4, 5));
      assertEquals(kits, Hero.items[3]);
      assertFalse(GameCanvas.weaponUnlocked[1]);
   }

   @Test
   public void b_choiceSuppliesGivesKitAndWeapon() {
      int kits = Hero.items[3];
      talkAndAnswer(0);
      assertEquals(15, GameCanvas.state);
      assertEquals(kits + 1, Hero.items[3]);
      assertTrue(GameCanvas.weaponUnlocked[1]);
      assertEquals(3, Events.currentItem());
      fire(15, 100);
      assertTrue(Game.until(4, 5));
   }

   @Test
   public void c_itemDisappearsAndStatsShowIt() {
      int badges = Hero.items[0];
      // Event 1 adds one item 0, shows it in state 20 and removes actor 5. It also sets bit 2 of
      // field 2 in actor 5's record, which keeps the item gone after the level is reloaded.
      start(1);
      assertEquals(20, GameCanvas.state);
      assertEquals(badges + 1, Hero.items[0]);
      assertEquals(0, Events.currentItem());
      assertNull(Events.findActor(5));
      assertTrue((GameData.actorData[GameData.actorOffsets[5] + 2] & 2) != 0);
      Game.frames(3);
      assertTrue("the description scrolls on screen", Game.shows(0xff000000, 29, 180, 147, 20));
      Game.press(8192);
      assertEquals(4, GameCanvas.state);
   }

   @Test
   public void d_switchPansShakesAndOpensTheGate() {
      // The gate tile is solid before the switch. The event sets switch 0, pans the camera (state
      // 17), shakes the screen, clears the gate tile, then pans back.
      int[] g = gate();
      MapLoader map = GameCanvas.level.layer;
      assertTrue("gate closed", map.solidAt(g[0], g[1]));
      start(2);
      assertEquals(17, GameCanvas.state);
      assertEquals(1, Events.switches[0]);
      assertTrue("pan arrives", Game.until(16, 200));
      Game.frame();
      assertEquals("pans back", 17, GameCanvas.state);
      assertTrue(ScreenEffects.shakeRemaining > 0);
      assertFalse("gate open", map.solidAt(g[0], g[1]));
      assertTrue(Game.until(4, 200));
   }

   @Test
   public void e_cutSceneRunsItsKeyFramesInLetterbox() {
      // Event 4 plays script 0 in state 19 with letterbox slot 8 set. Actor 11 is the script's
      // actor. The left soft key skips the script, and a second start goes straight back to play
      // because the scene has been seen.
      start(4);
      assertEquals(19, GameCanvas.state);
      assertEquals(0, GameCanvas.currentScript);
      Game.frame();
      Actor extra = Events.findActor(11);
      int x = extra.posX;
      int y = extra.posY;
      assertEquals(1, ScreenEffects.getSlotValues()[8]);
      Game.frames(10);
      assertTrue("scripted actor moves", extra.posX != x || extra.posY != y);
      Game.press(4096);
      assertEquals("left soft skips it", -1, GameCanvas.scriptFrame);
      assertTrue(Game.until(4, 600));
      assertEquals(-1, GameCanvas.currentScript);
      assertEquals(0, ScreenEffects.getSlotValues()[8]);
      start(4);
      assertEquals("seen once", 4, GameCanvas.state);
   }

   @Test
   public void f_radioAsksOnce() {
      // Event 5 asks in state 21. FIRE answers and turns the music on. A second start finds the
      // switch already set and ends at once.
      start(5);
      assertEquals(21, GameCanvas.state);
      Game.press(16384);
      assertEquals(16, GameCanvas.state);
      assertTrue(AudioState.musicOn);
      Game.frame();
      assertEquals(4, GameCanvas.state);
      start(5);
      assertEquals("IFSWITCH ends the event", 4, GameCanvas.state);
   }

   @Test
   public void g_doorsTakeToLevel1AndBack() {
      // Record 7 is a door, approached from 40 pixels to its left while key 8 is held. The screen
      // wipes (slot 2), the loading state 3 runs, and then level 1 plays with slots 5 and 10 set
      // and the toast timer near 180000. Record 1 in level 1 is then entered from 40 pixels right
      // with key 4.
      walkInto(7, -40, 8);
      Game.frame();
      assertEquals("wipe first", 16, GameCanvas.state);
      assertEquals(1, ScreenEffects.getSlotValues()[2]);
      assertTrue(Game.until(3, 100));
      assertTrue(Game.until(4, 400));
      assertEquals(1, GameCanvas.levelId);
      assertEquals(1, ScreenEffects.getSlotValues()[5]);
      assertEquals(1, ScreenEffects.getSlotValues()[10]);
      assertTrue(GameCanvas.showToast);
      assertEquals(180000, GameCanvas.toastTimer, 1000);
      walkInto(1, 40, 4);
      assertTrue(Game.until(4, 500));
      assertEquals(0, GameCanvas.levelId);
      assertEquals("no entry event", 0, ScreenEffects.getSlotValues()[5]);
      int[] g = gate();
      assertFalse("gate still open", GameCanvas.level.layer.solidAt(g[0], g[1]));
      assertTrue("the picked-up item stays gone", (GameData.actorData[GameData.actorOffsets[5] + 2] & 2) != 0);
   }

   @Test
   public void h_countdownEndsTheGame() {
      // Event 3 starts a countdown shown as a toast. Cutting toastTimer to 1000 lets it run out
      // within 40 frames, ending the game in state 23.
      start(3);
      assertTrue(Game.until(3, 100));
      assertTrue(Game.until(4, 400));
      assertTrue(GameCanvas.showToast);
      GameCanvas.toastTimer = 1000;
      assertTrue(Game.until(23, 40));
      assertFalse(GameCanvas.showToast);
   }

   @Test
   public void i_bossEventFlashesAndEndsInTheCredits() {
      // From game over, 31 frames and then the left soft key reload level 1 for the boss event.
      Game.frames(31);
      Game.press(4096);
      assertTrue(Game.until(4, 400));
      assertEquals(1, GameCanvas.levelId);
      // In level 1, event 2 flashes the screen before its talk. The talk ends in a choice, and
      // FIRE on the first row starts the credits, state 28.
      start(2);
      assertEquals("flash first", 16, GameCanvas.state);
      assertTrue(GameCanvas.flashScreen);
      assertTrue(Game.until(15, 20));
      assertFalse(GameCanvas.flashScreen);
      fire(15, 100);
      assertTrue(Game.until(18, 3));
      Game.frames(10);
      Game.press(16384);
      Game.frame();
      assertEquals("Roll the credits", 28, GameCanvas.state);
   }
}
