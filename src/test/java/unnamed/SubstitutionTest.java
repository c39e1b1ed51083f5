/*
 * Exercises the match's dialogs between periods. The first test runs the clock out at the end of
 * the first quarter while a home player holds the ball. It checks the break dialog's scores and
 * team names, swaps a bench player for the centre, and after fire confirms the notice and the
 * change on court. The second rotates three starters in the private lineup table and calls
 * reorderStartPositions by reflection; the third opens the box score with setPauseState(9). Dialog
 * text is read from children found by fixed ids.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/** The dialogs between periods: the period break, a substitution and the box score. */
public class SubstitutionTest {
    /**
     * Reads the private text field of the dialog child with this id by reflection through
     * Emulator.get.
     */
    private static String text(Container dialog, int id) throws Exception {
        return (String) Emulator.get(dialog.findChild(id), "text");
    }

    @Test
    public void aLineupChangeBetweenPeriodsIsAnnouncedAndPutOnCourt() throws Exception {
        Pitch match = Emulator.match();
        Ball ball = Emulator.ball();
        Emulator.settle();
        synchronized (BaseCanvas.lock) {
            // Any current holder lets go first, so the user's player gets the ball; with only 200
            // ms left, the quarter ends almost at once.
            if (ball.handler != null) {
                ball.releaseHandler(ball.handler, Emulator.getInt(match, "gameTime"), 0);
            }
            ball.setHandler(match.currentPlayer, true, Emulator.getInt(match, "gameTime"), 0);
            match.homeTeam.score = 12;
            match.awayTeam.score = 9;
            match.gameClock = 200;
        }
        Emulator.waitFor("the end of the 1st quarter", 10000, () -> Emulator.getInt(match, "pauseState") == 3);
        short incoming;
        short outgoing;
        synchronized (BaseCanvas.lock) {
            Container dialog = (Container) Emulator.get(match, "dialogScreen");
            assertEquals("12", text(dialog, 171915688));
            assertEquals("9", text(dialog, -1166668295));
            TeamDirectory league = (TeamDirectory) Emulator.get(match, "lineupContext");
            // The break dialog's team names must match the names the match's own lineup directory
            // gives for each teamId.
            assertEquals(league.lookup(match.homeTeam.teamId).name, text(dialog, 508172559));
            assertEquals(league.lookup(match.awayTeam.teamId).name, text(dialog, -954312709));

            // The lineup screen, which is not in this code, would swap the first bench player for
            // the starting centre.
            incoming = match.getActiveBenchPlayer(0, true);
            outgoing = match.getActiveLineupPlayer(4, true);
            // swapPlayers(4, 0, ...) puts bench slot 0 into lineup position 4, the two ids read
            // just above.
            assertTrue(match.swapPlayers(4, 0, true, true));
        }
        Thread.sleep(350);
        Emulator.tap(Emulator.FIRE);
        Emulator.waitFor("the substitution notice", 5000, () -> Emulator.getInt(match, "pauseState") == 12);
        synchronized (BaseCanvas.lock) {
            Container notice = (Container) Emulator.get(match, "dialogScreen");
            PlayerInfo in = match.homeTeam.getPlayerById(incoming);
            PlayerInfo out = match.homeTeam.getPlayerById(outgoing);
            // The notice may give either name on either of its two lines, so each name is checked
            // against both.
            assertTrue(text(notice, -1634635731).endsWith(in.lastName) || text(notice, -376028997).endsWith(in.lastName));
            assertTrue(text(notice, -1634635731).endsWith(out.lastName) || text(notice, -376028997).endsWith(out.lastName));
            boolean onCourt = false;
            for (int i = 0; i < 5; i++) {
                // PlayerInfo is compared by identity: the substitute's info must be on one of the
                // five court players, the centre's on none.
                onCourt |= match.homeTeam.getPlayer(i).info == in;
                assertTrue("the centre left the court", match.homeTeam.getPlayer(i).info != out);
            }
            assertTrue("the substitute is on court", onCourt);
        }
    }

    @Test
    public void startersMovedRoundThreePositionsAreAllPutOnTheirNewSpots() throws Exception {
        Pitch match = Emulator.match();
        Emulator.settle();
        synchronized (BaseCanvas.lock) {
            short[] chosen = ((short[][]) Emulator.get(match, "activeLineups"))[0];
            short[] court = ((short[][]) Emulator.get(match, "playTable"))[0];
            // The lineup screen, which is not in this code, would move the first three starters round.
            short first = chosen[0];
            chosen[0] = chosen[2];
            chosen[2] = chosen[1];
            chosen[1] = first;
            Method reorder = Pitch.class.getDeclaredMethod("reorderStartPositions", int.class);
            reorder.setAccessible(true);
            reorder.invoke(match, Emulator.getInt(match, "gameTime"));
            // reorderStartPositions must copy the chosen order into the court table, all three
            // moved starters included.
            assertArrayEquals(chosen, court);
        }
    }

    @Test
    public void theBoxScoreFillsItsEighteenStatLabels() throws Exception {
        Pitch match = Emulator.match();
        Emulator.settle();
        synchronized (BaseCanvas.lock) {
            // Only the state change is made under the lock; the box dialog is then read without
            // it.
            match.setPauseState(9);
        }
        Container box = (Container) Emulator.get(match, "dialogScreen");
        // Every id in both key tables names a stat label, and each label must have nonempty text.
        int[][] ids = {(int[]) Emulator.get(match, "keyTableA"), (int[]) Emulator.get(match, "keyTableB")};
        for (int[] side : ids) {
            for (int id : side) {
                assertTrue("stat label " + id, text(box, id).length() > 0);
            }
        }
        assertEquals(BaseCanvas.getString(158), Emulator.get(box.findChild(1764233584), "text"));
    }
}
