/*
 * Puts the tossed ball out of bounds after the away player at position 4 last touched it, before
 * anyone holds it. It then checks the call text, the inbounder getting ready, and the inbound pass
 * that gives home possession and clears flag 7.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A tip knocked out of bounds before anyone holds the ball does not stop the match. */
public class TipOutOfBoundsTest {
    @Test
    public void aTipKnockedOutOfBoundsIsInboundedByTheUsersSide() throws Exception {
        Pitch match = Emulator.match();
        Ball ball = Emulator.ball();
        Emulator.waitFor("the toss", 20000, () -> Emulator.getInt(match, "jumpBallTime") != -1);
        synchronized (BaseCanvas.lock) {
            // An away player as last toucher means the user's home side takes the inbound.
            ball.lastTouchPlayer = match.awayTeam.getPlayerByPosition(4);
            ball.setPositionCoords(0, 65536, 520000);
            ball.velocity.set(0, 0, 65536);
            ball.state = 4;
        }
        // The match must show string 50 (48 + 2) as its call text.
        Emulator.waitFor("the call", 5000, () -> BaseCanvas.getString(48 + 2).equals(Emulator.get(match, "foulText")));
        // Brain state 5 with action state 0 means the inbounder holds the ball and stands ready,
        // so the fire tap makes the pass.
        Emulator.waitFor("the inbounder in place", 10000, () -> ball.handler != null && ball.handler.brain.state == 5
                && ball.handler.state == 0);
        Emulator.tap(Emulator.FIRE);
        Emulator.waitFor("the inbound pass", 10000, () -> match.possession == 1);
        synchronized (BaseCanvas.lock) {
            assertTrue(!Emulator.flag(7));
        }
    }
}
