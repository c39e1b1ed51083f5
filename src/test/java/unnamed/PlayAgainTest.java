/*
 * Plays a match to its final whistle, picks play again, and checks that the new match's restarts
 * still run. The setup moves gameTime to 590000, marks every player as touching the ball at that
 * tick, and leads 10 to 8 with 200 left in period 3. It then walks the end screens with one DOWN
 * tap in the last menu. After the new tip-off, a shot by the controlled player must make the home
 * score 3. An away player other than the one at position 0 must then get the inbound pass.
 */
package unnamed;

import org.junit.Test;

/** Play again, after the final whistle, starts a match whose restarts go on. */
public class PlayAgainTest {
    @Test
    public void theNewMatchTakesItsFirstInbound() throws Exception {
        Pitch match = Emulator.match();
        Ball ball = Emulator.ball();
        Emulator.tipOff();
        synchronized (BaseCanvas.lock) {
            // The last seconds of a whole match: every player has touched the ball lately.
            int late = 590000;
            // Field.set unboxes the Integer into the int field gameTime.
            Emulator.set(match, "gameTime", Integer.valueOf(late));
            for (int i = 0; i < 10; i++) {
                (i < 5 ? match.homeTeam : match.awayTeam).getPlayer(i % 5).lastHitTick = late;
            }
            match.setPauseState(-1);
            if (ball.handler != null) {
                ball.releaseHandler(ball.handler, late, 0);
            }
            ball.setHandler(match.currentPlayer, true, late, 0);
            match.period = 3;
            match.homeTeam.score = 10;
            match.awayTeam.score = 8;
            match.gameClock = 200;
        }
        Emulator.waitFor("the final score", 10000, () -> Emulator.getInt(match, "pauseState") == 7);
        Thread.sleep(400);
        Emulator.tap(Emulator.FIRE);
        Emulator.waitFor("the final stats", 3000, () -> Emulator.getInt(match, "pauseState") == 9);
        Thread.sleep(400);
        Emulator.tap(Emulator.FIRE);
        Emulator.waitFor("the last menu", 3000, () -> Emulator.getInt(match, "pauseState") == 11);
        Thread.sleep(400);
        Emulator.tap(Emulator.DOWN);
        Emulator.tap(Emulator.FIRE);
        // The same Pitch object is polled, so the new match must reuse it, with period and home
        // score back at 0.
        Emulator.waitFor("the new match", 3000, () -> match.period == 0 && match.homeTeam.score == 0);

        // The new match's tip, then a home basket: the away side inbounds and passes the ball in.
        Emulator.tipOff();
        Racer shooter = match.currentPlayer;
        synchronized (BaseCanvas.lock) {
            int gameTime = Emulator.getInt(match, "gameTime");
            Emulator.clearCourt(shooter);
            // The shooter stands 300000 out on the side he faces. The fourth shoot argument is 2
            // here where the two-point shots in other tests pass 1, and the wait below expects a
            // score of 3.
            shooter.setPosition(shooter.facingForward ? 300000 : -300000, 0);
            ball.setHandler(shooter, true, gameTime, 0);
            ball.shoot(0, 65536, 0, 2, gameTime, 0);
        }
        Emulator.waitFor("the three", 10000, () -> match.homeTeam.score == 3);
        Racer inbounder = match.awayTeam.getPlayerByPosition(0);
        // The inbounder is the away player at position 0, so the pass counts only once another
        // away player holds the ball.
        Emulator.waitFor("the inbound pass", 15000, () -> ball.handler != null && !ball.handler.side && ball.handler != inbounder);
    }
}
