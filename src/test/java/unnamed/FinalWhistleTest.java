/*
 * Forces the last 200 of period 3 with the home side leading 10 to 8 and the controlled player
 * holding the ball. The test then walks the end screens with the keys. It waits for pauseState 7,
 * then 9 and then 11, with a FIRE tap after each of the first two. In the last menu it taps DOWN
 * twice and FIRE, and it expects the host to drop its canvas.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class FinalWhistleTest {
    @Test
    public void theFinalWhistleShowsTheResultAndStatsAndEndsTheGame() throws Exception {
        BaseCanvas canvas = Emulator.start();
        Pitch match = Emulator.match();
        Ball ball = Emulator.ball();
        Emulator.tipOff();
        synchronized (BaseCanvas.lock) {
            match.setPauseState(-1);
            Racer holder = match.currentPlayer;
            if (ball.handler != null) {
                ball.releaseHandler(ball.handler, Emulator.getInt(match, "gameTime"), 0);
            }
            ball.setHandler(holder, true, Emulator.getInt(match, "gameTime"), 0);
            // The scores differ, so running the clock out ends the game; RulesTest shows a tie at
            // this point starting period 4 instead.
            match.period = 3;
            match.homeTeam.score = 10;
            match.awayTeam.score = 8;
            match.gameClock = 200;
        }
        Emulator.waitFor("the final score", 10000, () -> Emulator.getInt(match, "pauseState") == 7);
        synchronized (BaseCanvas.lock) {
            assertEquals(156, Emulator.getInt(match, "dialogTitleId"));
        }
        Thread.sleep(400);
        Emulator.tap(Emulator.FIRE);
        Emulator.waitFor("the final stats", 3000, () -> Emulator.getInt(match, "pauseState") == 9);
        Thread.sleep(400);
        Emulator.tap(Emulator.FIRE);
        Emulator.waitFor("the last menu", 3000, () -> Emulator.getInt(match, "pauseState") == 11);
        Thread.sleep(400);
        // Two DOWN taps here end the program, where PlayAgainTest's single DOWN tap starts a new
        // match.
        Emulator.tap(Emulator.DOWN);
        Emulator.tap(Emulator.DOWN);
        Emulator.tap(Emulator.FIRE);
        Emulator.waitFor("the end of the program", 5000, () -> canvas.host.canvas == null);
        assertNull(canvas.host.canvas);
    }
}
