/*
 * Drives the title screens through key presses on the running MIDlet, checking GameCanvas state,
 * cursor and text fields after each. Tests run in name order on one game, and each returns to
 * state 2 before it ends. The cursor index is private to GameCanvas, so it is read by reflection.
 * The final test closes the MIDlet, so it must stay last in name order.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import game.CMIDlet;

// The title screens, driven through the real MIDlet; each test starts and ends on the title.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {
   @BeforeClass
   public static void startGame() throws Exception {
      Game.start();
      assertEquals(0, GameCanvas.state);
      Game.frames(30);
      assertEquals("logo frames first", 0, GameCanvas.state);
      assertTrue(Game.until(2, 40));
   }

   // moves the title cursor to a menu item by pressing down
   static void select(String item) {
      // Six presses are enough to cycle through all six menu entries once; the assertion after the
      // loop fails if the item never comes up.
      for(int i = 0; i < 6 && !GameCanvas.mainMenuItems[dialogCursor()].equals(item); ++i) {
         Game.press(2);
      }
      assertEquals(item, GameCanvas.mainMenuItems[dialogCursor()]);
   }

   static int dialogCursor() {
      try {
         // dialogCursor is private and static, so it is read through reflection with a null
         // target.
         java.lang.reflect.Field f = GameCanvas.class.getDeclaredField("dialogCursor");
         f.setAccessible(true);
         return f.getInt(null);
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   @Test
   public void a_cursorSkipsTheEmptySlot() {
      assertEquals(0, dialogCursor());
      Game.press(2);
      assertEquals(1, dialogCursor());
      Game.press(2);
      // Pressing down from 1 lands on 3 because entry 2 is empty and is skipped; going up from 1
      // twice wraps from 0 to 5.
      assertEquals("Help after Resume", 3, dialogCursor());
      Game.press(1);
      assertEquals(1, dialogCursor());
      Game.press(1);
      Game.press(1);
      assertEquals("wraps to Exit", 5, dialogCursor());
      Game.press(2);
      assertEquals(0, dialogCursor());
   }

   @Test
   public void b_helpTurnsPagesAndGoesBack() {
      select("Help");
      Game.press(16384);
      assertEquals(9, GameCanvas.state);
      Game.frames(5);
      assertTrue("help has pages", GameCanvas.textLines.length > 3);
      // the window (x 15, width 146) is drawn past the old 128-pixel screen, and "Back" shows
      assertFalse(Game.shows(0xff000000, 150, 100, 1, 1));
      assertTrue(Game.shows(0xffffffff, 125, 155, 31, 15));
      Game.press(8);
      assertEquals(1, GameCanvas.textPage);
      Game.press(4);
      assertEquals(0, GameCanvas.textPage);
      Game.press(4);
      // Paging back stops at 0 rather than going negative.
      assertEquals("no page before the first", 0, GameCanvas.textPage);
      Game.press(8192);
      assertEquals(2, GameCanvas.state);
   }

   @Test
   public void c_aboutShowsAndGoesBack() {
      select("About");
      Game.press(16384);
      assertEquals(10, GameCanvas.state);
      assertTrue(GameCanvas.textLines.length > 0);
      Game.frames(3);
      Game.press(8192);
      assertEquals(2, GameCanvas.state);
   }

   @Test
   public void d_resumeWithoutSaveSaysNoRecord() {
      select("Resume");
      Game.press(16384);
      assertTrue(GameCanvas.noRecordShown);
      assertEquals(2, GameCanvas.state);
      Game.press(8);
      // Any key press here clears the "no record" notice.
      assertFalse(GameCanvas.noRecordShown);
   }

   @Test
   public void f_playShowsLoadingThenAsksWhenASaveExists() {
      select("Play");
      Game.press(16384);
      assertTrue(Game.until(3, 5));
      Game.frames(50);
      assertEquals(3, GameCanvas.state);
      assertNotNull("a hint is shown", GameCanvas.textLines);
      // Writes a save record so the next Play press shows the save prompt instead of the loading
      // screen.
      SaveStore.save("CS_GAME", 1);
      GameCanvas.changeState(2);
      Game.press(16384);
      assertTrue(GameCanvas.savePromptShown);
      // Pressing select again straight away picks the choice the prompt starts on, which leaves
      // the game on the title.
      Game.press(16384);
      assertEquals("No stays on the title", 2, GameCanvas.state);
      assertFalse(GameCanvas.savePromptShown);
   }

   @Test
   public void g_exitAsksThenEndsTheMidlet() {
      select("Exit");
      Game.press(16384);
      assertEquals(8, GameCanvas.state);
      Game.press(16384);
      assertEquals("No returns", 2, GameCanvas.state);
      select("Exit");
      Game.press(16384);
      // Moves the prompt cursor off its starting choice before confirming, so this time the MIDlet
      // ends.
      Game.press(1);
      Game.press(16384);
      assertFalse(GameCanvas.running);
      // let the parked game loop see the end
      GameCanvas.extraDelay = Integer.MAX_VALUE;
      // Polls for up to 50 sleeps of 50 ms until MicroEmulator reports a MIDlet other than this
      // game's.
      for(int i = 0; i < 50 && org.microemu.MIDletBridge.getCurrentMIDlet() == CMIDlet.instance; ++i) {
         try {
            Thread.sleep(50);
         } catch (InterruptedException e) {
         }
      }
      assertNotSame(CMIDlet.instance, org.microemu.MIDletBridge.getCurrentMIDlet());
   }
}
