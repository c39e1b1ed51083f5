/*
 * Sets up short scenes for the ball and two home players and checks how the running match plays
 * them out. Each scene is built inside a synchronized block on BaseCanvas.lock so the game loop
 * cannot advance while it is being set. The test then polls with Emulator.waitFor until the match
 * reacts. The @Before step waits out the tip-off before taking home players 1 and 2. clearCourt
 * must be called under the lock, and it returns the gameTime that the later calls take.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Drives the Ball and the Racers of the running match: each case sets a scene under the game
 * thread's lock and lets the match play it out.
 */
public class BallRacerTest {
    /**
     * Refilled by scene() before every test; the MIDlet behind them is the one Emulator keeps for
     * the whole class.
     */
    private Pitch match;
    private Ball ball;
    private Racer shooter;
    private Racer mate;

    @Before
    public void scene() throws Exception {
        match = Emulator.match();
        ball = Emulator.ball();
        Emulator.tipOff();
        shooter = match.homeTeam.getPlayer(1);
        mate = match.homeTeam.getPlayer(2);
    }

    /** Puts the two home players near the basket they attack and the others far away. */
    private int clearCourt() throws Exception {
        // side is 1 when the shooter faces forward and -1 otherwise, so with side 1 the shooter
        // goes to (500000, 0) and the mate to (500000, 200000), level along x and 200000 apart on
        // the second coordinate.
        int side = shooter.facingForward ? 1 : -1;
        Emulator.clearCourt(shooter, mate);
        shooter.setPosition(side * 500000, 0);
        mate.setPosition(side * 500000, 200000);
        // gameTime is read by reflection so setHandler, shoot and the other calls get the match's
        // current tick.
        return Emulator.getInt(match, "gameTime");
    }

    @Test
    public void aShotThatIsOnTargetScores() throws Exception {
        int before;
        synchronized (BaseCanvas.lock) {
            before = match.homeTeam.score;
            int gameTime = clearCourt();
            // The shooter is given the ball before shoot is called, so the shot starts from a held
            // ball.
            ball.setHandler(shooter, true, gameTime, 0);
            ball.shoot(0, 65536, 0, 1, gameTime, 0);
        }
        // A one-element array because the lambda can only capture effectively final locals; it
        // keeps the ball's y velocity from the last poll before the score changed.
        int[] drop = new int[1];
        Emulator.waitFor("the basket", 10000, () -> {
            drop[0] = ball.velocity.y;
            return match.homeTeam.score != before;
        });
        assertEquals(before + 2, match.homeTeam.score);
        assertTrue("the ball drops through the net at three quarters of its speed", drop[0] < -100000);
    }

    @Test
    public void aBallAtRimHeightFarFromTheRimHitsNothingAfterAnEarlierBounce() throws Exception {
        synchronized (BaseCanvas.lock) {
            int gameTime = clearCourt();
            ball.bounced = true;
            // The point sits at height 199753, and its copy and the point itself go to
            // collideWithPlane with a third vector (65536, 0, 0).
            Vec3 at = new Vec3(820000, 199753, 200000);
            assertFalse(ball.collideWithPlane(new Vec3(at), at, new Vec3(65536, 0, 0), true, gameTime));
        }
    }

    /**
     * The range starts at 950 ms and wraps round to 100 ms, so it holds neither the event at 300
     * nor the one at 900, giving 0.
     */
    @Test
    public void aWrappedTimeRangeWithNoEventsCountsNone() throws Exception {
        // Move 3 (the steal attempt, 967 ms) has events at 300 and 900 ms only.
        assertEquals(0, match.countEventsInRange(3, 950, 100));
    }

    @Test
    public void aPassIsCaughtByTheTeamMate() throws Exception {
        synchronized (BaseCanvas.lock) {
            int gameTime = clearCourt();
            ball.setHandler(shooter, true, gameTime, 0);
            shooter.passTarget = mate;
            // passTarget is set first, so the applyFlags(4, ...) call that starts the pass has the
            // mate as its receiver.
            shooter.applyFlags(4, gameTime, true);
        }
        Emulator.waitFor("the catch", 10000, () -> ball.handler == mate);
        // assistPlayer is read under the lock, like the condition in waitFor, so the check sees a
        // whole frame.
        synchronized (BaseCanvas.lock) {
            assertSame("the passer is credited with the assist", shooter, ball.assistPlayer);
        }
    }

    @Test
    public void aLooseBallIsPickedUp() throws Exception {
        synchronized (BaseCanvas.lock) {
            int gameTime = clearCourt();
            // The ball rests at the shooter's x, 8192 further along z, at height 65536 with no
            // velocity, and its state and pass limits are set before startLooseBall begins the
            // loose ball.
            ball.setPositionCoords(shooter.position.x, 65536, shooter.position.z + 8192);
            ball.velocity.set(0, 0, 0);
            ball.state = 4;
            ball.setPassLimits(true, true, null, null);
            ball.startLooseBall(gameTime);
        }
        Emulator.waitFor("a player to pick the ball up", 10000, () -> ball.handler != null);
        synchronized (BaseCanvas.lock) {
            assertSame("the player beside it", shooter, ball.handler);
            assertEquals(-1, ball.state);
        }
    }
}
