/*
 * Unit tests of Keys' per-frame latching. Bits set by GameCanvas.pressKey and releaseKey only
 * count after Keys.update. pressed is true in the first updated frame only, held lasts while the
 * key is down, and clear drops every bit.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class KeysTest {
   @Before
   public void noKeys() {
      // Keys is static and shared, so each test first clears it and updates once, so that no bit
      // from an earlier test leaks in.
      Keys.clear();
      Keys.update();
   }

   @Test
   public void aPressBetweenTwoFramesIsSeenInTheNextOnly() {
      GameCanvas.pressKey(16384);
      GameCanvas.releaseKey(16384);
      assertFalse(Keys.pressed(16384));
      Keys.update();
      assertTrue(Keys.pressed(16384));
      assertTrue(Keys.anyPressed());
      assertFalse(Keys.held(16384));
      Keys.update();
      assertFalse(Keys.pressed(16384));
   }

   @Test
   public void aHeldKeyIsPressedOnceAndHeldUntilCleared() {
      GameCanvas.pressKey(8);
      Keys.update();
      assertTrue(Keys.pressed(8) && Keys.held(8));
      assertFalse(Keys.pressed(4));
      Keys.update();
      assertFalse(Keys.pressed(8));
      assertTrue(Keys.held(8));
      Keys.clear();
      Keys.update();
      assertFalse(Keys.held(8) || Keys.anyPressed());
   }

   @Test
   public void aBitSetByCodeCountsAsPressedThisFrame() {
      // 0x4000 is the same bit as 16384. Setting Keys.state directly counts as a press until the
      // next update.
      Keys.state |= 0x4000;
      assertTrue(Keys.pressed(16384));
      Keys.update();
      assertFalse(Keys.pressed(16384));
   }
}
