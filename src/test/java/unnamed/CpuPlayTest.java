/*
 * Gives the ball to the away player at position 0, then lets the match run with the user's keys
 * idle for up to 40 seconds, polling every 20 ms. The loop records every away player seen holding
 * the ball. Whenever a home player holds it, the loop hands it back to the away side. The loop
 * stops once the last shooter is an away player and at least two away holders were seen.
 * Afterwards the test checks that every away player's x changed and that a home player other than
 * the controlled one defends and moved.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** With the user's keys idle, the away side attacks and the home team-mates defend on their own. */
public class CpuPlayTest {
    @Test
    public void theComputerMovesPassesShootsAndDefends() throws Exception {
        Pitch match = Emulator.match();
        Ball ball = Emulator.ball();
        Emulator.tipOff();
        Racer mate;
        int[] start = new int[5];
        synchronized (BaseCanvas.lock) {
            int gameTime = Emulator.getInt(match, "gameTime");
            if (ball.handler != null) {
                ball.releaseHandler(ball.handler, gameTime, 0);
            }
            ball.setHandler(match.awayTeam.getPlayerByPosition(0), true, gameTime, 0);
            // mate is home player 1 when the controlled player's slot is 0, and home player 0
            // otherwise.
            mate = match.homeTeam.getPlayer(match.currentPlayer.slot == 0 ? 1 : 0);
            for (int i = 0; i < 5; i++) {
                // The starting x values are taken under the lock, so all five come from the same
                // frame.
                start[i] = match.awayTeam.getPlayer(i).position.x;
            }
        }
        int mateX = mate.position.x;
        Set<Racer> holders = new HashSet<Racer>();
        long end = System.currentTimeMillis() + 40000;
        // The loop goes on while no shot has been taken, while the last shot was the home side's
        // (side true), or while fewer than two away holders have been seen.
        while (ball.lastShooter == null || ball.lastShooter.side || holders.size() < 2) {
            assertTrue("the away side passed and shot within 40 s", System.currentTimeMillis() < end);
            Racer holder = ball.handler;
            if (holder != null && !holder.side) {
                holders.add(holder);
            }
            if (holder != null && holder.side) {
                // A steal by the idle user's side: the ball goes back to the away side.
                synchronized (BaseCanvas.lock) {
                    int gameTime = Emulator.getInt(match, "gameTime");
                    // The home holder is released before the away player at position 0 gets the
                    // ball, the same order every scene setup here uses.
                    ball.releaseHandler(holder, gameTime, 0);
                    ball.setHandler(match.awayTeam.getPlayerByPosition(0), true, gameTime, 0);
                }
            }
            Thread.sleep(20);
        }
        assertTrue("the ball went from player to player", holders.size() >= 2);
        int moved = 0;
        for (int i = 0; i < 5; i++) {
            // Only the x coordinate is compared, so each attacker counts as moved only if its x
            // changed.
            if (match.awayTeam.getPlayer(i).position.x != start[i]) {
                moved++;
            }
        }
        assertEquals("every attacker moved", 5, moved);
        assertEquals("the team-mate defends", 1, mate.brain.state);
        assertTrue("and moved", mate.position.x != mateX);
    }
}
