/*
 * Follows the opening of a match: the caption dialog, the countdown, the jump ball and the tip
 * reaching a home player. The fire tap sent once jumpBallTime leaves -1 is what wins the tip for
 * the home centre.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TipOffTest {
    @Test
    public void theCaptionCountdownAndJumpBallGiveTheBallToOneTeam() throws Exception {
        Pitch match = Emulator.match();
        assertEquals("the match caption is up", 2, Emulator.getInt(match, "pauseState"));
        assertNotNull(Emulator.get(match, "dialogScreen"));
        // pauseState -1 means no dialog is up, while flag 7 stays set until the countdown ends
        // once the ball is in play.
        Emulator.waitFor("the countdown", 8000, () -> Emulator.getInt(match, "pauseState") == -1 && Emulator.flag(7));

        // The ball goes up; the user's fire key in time makes the home centre win the tip.
        Emulator.waitFor("the toss", 10000, () -> Emulator.getInt(match, "jumpBallTime") != -1);
        Emulator.tap(Emulator.FIRE);
        Emulator.tipOff();
        synchronized (BaseCanvas.lock) {
            assertEquals("home has the ball", 1, match.possession);
        }
        Emulator.waitFor("the tip to reach the point guard", 5000, () -> Emulator.ball().handler != null);
        synchronized (BaseCanvas.lock) {
            // side true marks a home player.
            assertTrue(Emulator.ball().handler.side);
            assertTrue("the countdown is over", !Emulator.flag(7));
        }
    }
}
