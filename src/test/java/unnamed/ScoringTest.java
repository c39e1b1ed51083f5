/*
 * Drives scoring through the live match: a forced three by the home side, the away inbound that
 * follows, then a forced away dunk. After each basket it checks the score, the score text, the
 * scorer's stats and which side's point guard inbounds. Direct changes to match state are made
 * under BaseCanvas.lock, while the waits run outside it so the game loop can play on.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ScoringTest {
    @Test
    public void madeBasketsScoreAndTheOtherSideInbounds() throws Exception {
        Pitch match = Emulator.match();
        Ball ball = Emulator.ball();
        Emulator.tipOff();

        // A three by the user's home player, released with a centred meter.
        Racer shooter = match.currentPlayer;
        synchronized (BaseCanvas.lock) {
            int gameTime = Emulator.getInt(match, "gameTime");
            Emulator.clearCourt(shooter);
            // An x of 300000 on the side the shooter faces puts him far enough out that the make
            // counts 3; the sign follows facingForward.
            shooter.setPosition(shooter.facingForward ? 300000 : -300000, 0);
            ball.setHandler(shooter, true, gameTime, 0);
            ball.shoot(0, 65536, 0, 2, gameTime, 0);
        }
        Emulator.waitFor("the three", 10000, () -> match.homeTeam.score == 3);
        Racer inbounder;
        synchronized (BaseCanvas.lock) {
            inbounder = match.awayTeam.getPlayerByPosition(0);
            assertEquals("the away point guard inbounds", 5, inbounder.brain.state);
        }
        Emulator.waitFor("the score text", 5000, () -> "3".equals(Emulator.get(match, "homeScoreText")));
        // side false marks an away player, so this waits until an away player other than the
        // inbounder holds the ball, meaning the pass was caught.
        Emulator.waitFor("the inbound pass", 15000, () -> ball.handler != null && !ball.handler.side && ball.handler != inbounder);
        Racer dunker;
        synchronized (BaseCanvas.lock) {
            // possession -1 marks the away side, which now holds the ball.
            assertEquals(-1, match.possession);

            // A dunk by the away side counts 2.
            dunker = ball.handler;
            Emulator.clearCourt(dunker);
            ball.setHandler(dunker, false, Emulator.getInt(match, "gameTime"), 0);
            ball.dunk(0, Emulator.getInt(match, "gameTime"), 0);
        }
        Emulator.waitFor("the dunk", 10000, () -> match.awayTeam.score == 2);
        Emulator.waitFor("the score text", 5000, () -> "2".equals(match.awayScoreText));
        synchronized (BaseCanvas.lock) {
            assertEquals(1, dunker.statsArray[5]);
            assertEquals("the home point guard inbounds", 5, match.homeTeam.getPlayerByPosition(0).brain.state);
        }
    }
}
