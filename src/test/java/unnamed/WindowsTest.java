package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

// ScreenEffects' windows: each opening ends open, each closing frees its row, and a freed row opens again.
public class WindowsTest {
   @BeforeClass
   public static void start() throws Exception {
      Game.start();
   }

   // draws the windows until the row reaches the state; false when it does not within 40 frames
   static boolean drawUntil(int row, int state) {
      for(int i = 0; i < 40 && ScreenEffects.windows[row][0] != state; ++i) {
         ScreenEffects.drawWindows(Game.g);
      }
      return ScreenEffects.windows[row][0] == state;
   }

   static int openAndClose(int state) {
      int row = ScreenEffects.addWindow(10, 10, 100, 60, state, ScreenEffects.colorPrimary, 3);
      assertTrue("opens " + state, drawUntil(row, 1));
      ScreenEffects.resumeWindow(row);
      assertTrue("closes " + state, drawUntil(row, 0));
      return row;
   }

   @Test
   public void windowsOpenCloseAndTheirRowsOpenAgain() {
      ScreenEffects.clearWindows();
      openAndClose(2);
      int row = openAndClose(5);
      assertEquals(row, ScreenEffects.addWindow(10, 10, 100, 60, 6, ScreenEffects.colorPrimary, 3));
      assertTrue(drawUntil(row, 1));
   }
}
