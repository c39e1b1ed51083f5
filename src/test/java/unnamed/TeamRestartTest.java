/*
 * Calls the restart paths on the match's two Teams directly, under BaseCanvas.lock after the
 * tip-off. It scores a basket, calls a foul, sets up the restart, moves an attacker within his
 * zone, then saves and loads a team. Each step checks what it must change: scores, player stats,
 * team fouls, which player inbounds and which side defends, and the fields that survive save and
 * load.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** Plays restarts through the match's two Teams, as Pitch calls them. */
public class TeamRestartTest {
    @Test
    public void restartsKeepScoreFoulsAndPossession() throws Exception {
        Pitch match = Emulator.match();
        Ball ball = Emulator.ball();
        Emulator.tipOff();
        Team home = match.homeTeam;
        Team away = match.awayTeam;
        synchronized (BaseCanvas.lock) {
            int gameTime = Emulator.getInt(match, "gameTime");
            Racer scorer = home.getPlayer(3);

            int score = home.score;
            // The third argument 2 scores three points and counts one made three in statsArray[7].
            match.scoreBasket(ball, scorer, 2, gameTime);
            assertEquals("a three-pointer", score + 3, home.score);
            assertEquals("the made three is in the scorer's stats", 1, scorer.statsArray[7]);
            // Flag 2 stays clear with the clock left from the tip-off and is set once the clock is
            // at 50000 ms, inside the last 60000.
            assertFalse("the clock runs on after a basket before the last minute", Emulator.flag(2));
            match.gameClock = 50000;
            match.scoreBasket(ball, scorer, 1, gameTime);
            assertTrue("and stops after one in the last minute", Emulator.flag(2));

            Racer fouler = away.getPlayer(2);
            int personal = fouler.statsArray[13];
            int teamFouls = away.fouls;
            // Clears bits 15, 20 and 22 (0x8000, 0x100000, 0x400000) of actionBits before calling
            // foul.
            Emulator.set(match, "actionBits", Integer.valueOf(Emulator.getInt(match, "actionBits") & ~(1 << 20 | 1 << 22 | 1 << 15)));
            match.foul(11, fouler, home.getPlayer(0), gameTime);
            assertEquals(personal + 1, fouler.statsArray[13]);
            assertEquals(teamFouls + 1, away.fouls);
            assertEquals("the fouled side's point guard inbounds", 5, home.getPlayerByPosition(0).brain.state);
            assertEquals("the foulers defend", 1, away.getPlayer(0).brain.state);

            // For the side passed true, setupRestart returns its position-0 inbounder; for the
            // side passed false it returns null.
            assertSame(home.getPlayerByPosition(0), home.setupRestart(true, gameTime));
            assertNull(away.setupRestart(false, gameTime));

            // An attacker sent to another spot of his zone drops the hold (0x8000) of the old one.
            Racer wing = home.getPlayerByPosition(2);
            wing.applyFlags(0x8000, gameTime, true);
            // Sends the wing to the other distance in the same zone column: zoneDist 0 becomes 1,
            // anything else becomes 0.
            wing.brain.setZoneIndex(wing.brain.zoneX, wing.brain.zoneDist == 0 ? 1 : 0, gameTime);
            assertEquals(0, wing.flags & 0x8000);

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The away team is saved to memory, three fields are changed, and the bytes are loaded
            // back; the saved values must return, so save and load cover score, fouls and
            // timeouts.
            away.save(new DataOutputStream(bytes));
            int savedScore = away.score;
            int savedFouls = away.fouls;
            int savedTimeouts = away.timeouts;
            away.score += 7;
            away.fouls += 2;
            away.timeouts--;
            away.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
            assertEquals(savedScore, away.score);
            assertEquals(savedFouls, away.fouls);
            assertEquals(savedTimeouts, away.timeouts);
        }
    }
}
