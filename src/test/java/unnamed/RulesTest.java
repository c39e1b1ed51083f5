/*
 * Checks the match's rule calls, each played from a scene built under BaseCanvas.lock. The @Before
 * step only waits for play to settle. holds clears the court around one player, opens the pass
 * limits and gives him the ball, and returns gameTime for the foul, shoot and release calls that
 * follow. Outcomes are read from Pitch's fields, and the foul caption in foulText is compared with
 * canvas strings from 48 upward, or string 66 for fouling out.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The match's rules, each played from a scene set under the game thread's lock. */
public class RulesTest {
    private Pitch match;
    private Ball ball;

    @Before
    public void liveBall() throws Exception {
        match = Emulator.match();
        ball = Emulator.ball();
        Emulator.settle();
    }

    /** Gives the ball to holder with the clocks running; call it under the lock. */
    private int holds(Racer holder) throws Exception {
        // gameTime is read first, since releaseHandler inside clearCourt and the later setHandler
        // both take it.
        int gameTime = Emulator.getInt(match, "gameTime");
        Emulator.clearCourt(holder);
        ball.setPassLimits(true, true, null, null);
        ball.setHandler(holder, true, gameTime, 0);
        return gameTime;
    }

    @Test
    public void theClocksRunDownAndTheShotClockViolationChangesPossession() throws Exception {
        synchronized (BaseCanvas.lock) {
            holds(match.currentPlayer);
        }
        int clock = match.gameClock;
        int shot = match.shotClock;
        // The clocks are read without the lock; 500 ms is long enough for both to drop.
        Thread.sleep(500);
        assertTrue("the game clock runs", match.gameClock < clock);
        assertTrue("the shot clock runs", match.shotClock < shot);

        synchronized (BaseCanvas.lock) {
            // 300 lets the shot clock expire within the 5 s wait, and its reset to 24000 marks the
            // violation.
            match.shotClock = 300;
        }
        Emulator.waitFor("the violation", 5000, () -> match.shotClock == 24000);
        synchronized (BaseCanvas.lock) {
            assertEquals(BaseCanvas.getString(48 + 4), Emulator.get(match, "foulText"));
            assertEquals("the away side inbounds", 5, match.awayTeam.getPlayerByPosition(0).brain.state);
            assertEquals(1, match.homeTeam.getPlayer(0).brain.state);
        }
    }

    @Test
    public void aBallOutOfBoundsIsCalledAgainstTheLastToucher() throws Exception {
        synchronized (BaseCanvas.lock) {
            int gameTime = holds(match.currentPlayer);
            ball.releaseHandler(match.currentPlayer, gameTime, 0);
            // The last touch is put on the user's player, so the out-of-bounds call goes against
            // the home side and the away side inbounds.
            ball.lastTouchPlayer = match.currentPlayer;
            ball.setPositionCoords(0, 65536, 520000);
            ball.velocity.set(0, 0, 65536);
            ball.state = 4;
        }
        Emulator.waitFor("the call", 5000, () -> BaseCanvas.getString(48 + 2).equals(Emulator.get(match, "foulText")));
        synchronized (BaseCanvas.lock) {
            assertEquals("the away side inbounds", 5, match.awayTeam.getPlayerByPosition(0).brain.state);
        }
    }

    @Test
    public void aShotTouchedOnItsWayDownIsGoaltending() throws Exception {
        int score = match.homeTeam.score;
        synchronized (BaseCanvas.lock) {
            Racer shooter = match.currentPlayer;
            int gameTime = holds(shooter);
            ball.shoot(0, 65536, 0, 1, gameTime, 0);
            // After the shot the ball is moved to height 250000 at x 800000 on the shooter's
            // attacking side, moving straight down, so the away block meets it on its way down.
            ball.setPositionCoords(shooter.facingForward ? 800000 : -800000, 250000, 0);
            ball.velocity.set(0, -65536, 0);
            Racer blocker = match.awayTeam.getPlayer(0);
            ball.handleBlock(blocker, blocker.heading, gameTime);
        }
        // handleBlock is called directly under the lock, so the two points are already counted
        // when the lock is released and no wait is needed.
        assertEquals("the basket counts for the shooter's side", score + 2, match.homeTeam.score);
        assertEquals(BaseCanvas.getString(48 + 8), Emulator.get(match, "foulText"));
    }

    @Test
    public void theFifthTeamFoulGivesFreeThrowsTakenThroughTheMeter() throws Exception {
        Racer shooter = match.currentPlayer;
        int attempts = shooter.statsArray[8];
        synchronized (BaseCanvas.lock) {
            int gameTime = holds(shooter);
            // Four team fouls make this foul the fifth; the fouler is the away player in the
            // shooter's slot.
            match.awayTeam.fouls = 4;
            match.foul(11, match.awayTeam.getPlayer(shooter.slot), shooter, gameTime);
            assertEquals("two free throws", 2, Emulator.getInt(match, "freeThrowsLeft"));
        }
        for (int shot = 1; shot <= 2; shot++) {
            Emulator.waitFor("the free-throw meter", 15000, () -> Emulator.getInt(match, "pauseState") == 14);
            // Two FIRE taps take each free throw through the meter; statsArray[8] grows by one per
            // attempt, giving attempts + 1, then attempts + 2.
            Emulator.tap(Emulator.FIRE);
            Emulator.tap(Emulator.FIRE);
            int taken = attempts + shot;
            Emulator.waitFor("the free throw", 10000, () -> shooter.statsArray[8] == taken);
        }
        Emulator.waitFor("the play to go on", 15000, () -> !Emulator.flag(20));
        synchronized (BaseCanvas.lock) {
            assertEquals(0, Emulator.getInt(match, "freeThrowsLeft"));
        }
    }

    @Test
    public void theSixthPersonalFoulFoulsOut() throws Exception {
        Racer fouler = match.awayTeam.getPlayer(1);
        synchronized (BaseCanvas.lock) {
            int gameTime = holds(match.currentPlayer);
            // Five personal fouls before this one make the count 6.
            fouler.statsArray[13] = 5;
            match.awayTeam.fouls = 0;
            match.foul(12, fouler, match.currentPlayer, gameTime);
        }
        assertEquals(6, fouler.statsArray[13]);
        assertEquals(BaseCanvas.getString(66), Emulator.get(match, "foulText"));
    }

    @Test
    public void aPeriodEndsWithTheBuzzerAndItsCaptionAndATieGoesToOvertime() throws Exception {
        synchronized (BaseCanvas.lock) {
            holds(match.currentPlayer);
            // With 200 left the quarter ends within the waits below, and the next period's clock
            // is set to 120000.
            match.gameClock = 200;
        }
        Emulator.waitFor("the buzzer", 5000, () -> Emulator.flag(24));
        Emulator.waitFor("the end of the 1st quarter", 10000, () -> Emulator.getInt(match, "pauseState") == 3);
        synchronized (BaseCanvas.lock) {
            assertEquals(1, match.period);
            assertEquals(120000, match.gameClock);

            match.setPauseState(-1);
            holds(match.currentPlayer);
            match.period = 3;
            // Level scores when period 3 runs out make the match go to period 4 and start it with
            // a jump ball.
            match.awayTeam.score = match.homeTeam.score;
            match.gameClock = 200;
        }
        Emulator.waitFor("the overtime caption", 15000, () -> Emulator.getInt(match, "pauseState") == 6);
        synchronized (BaseCanvas.lock) {
            assertEquals(4, match.period);
            assertTrue("overtime starts with a jump ball", Emulator.flag(7));
        }
    }
}
