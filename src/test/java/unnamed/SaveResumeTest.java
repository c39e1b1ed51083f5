/*
 * Checks that a match played on the file record store is saved when the host exits and restored at
 * the next launch with the same scores, clock, pause menu, window and current player. Each test
 * sets user.home to a new temporary directory before launching, so it starts from its own empty
 * home directory. The second test cuts the saved record short between the two launches and expects
 * a fresh match rather than a start error.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The running match is saved to the file record store on exit and resumed at the next start. */
public class SaveResumeTest {
    @Test
    public void aMatchLeftByTheHostResumesWithItsScoreAndClock() throws Exception {
        File home = Files.createTempDirectory("records").toFile();
        System.setProperty("user.home", home.getPath());
        BaseCanvas first = Emulator.launch("file");
        Pitch match = Emulator.match();
        Emulator.tipOff();
        int clock;
        // Holding the lock over the score changes, the clock read and destroyApp keeps the game
        // loop from advancing the clock in between, so the saved clock equals clock.
        synchronized (BaseCanvas.lock) {
            match.homeTeam.score = 7;
            match.awayTeam.score = 5;
            clock = match.gameClock;
            first.host.destroyApp(true);
        }

        Emulator.launch("file");
        Pitch resumed = Emulator.match();
        assertEquals(7, resumed.homeTeam.score);
        assertEquals(5, resumed.awayTeam.score);
        assertEquals(clock, resumed.gameClock);
        assertEquals("the match resumes in the pause menu", 0, Emulator.getInt(resumed, "pauseState"));
        // Counts identity matches over the whole list, so a resumed match linked twice would fail
        // as surely as one left off.
        int windows = 0;
        for (Container w = Emulator.start().windowListHead; w != null; w = Emulator.start().getNext(w)) {
            if (w == resumed) {
                windows++;
            }
        }
        assertEquals("the resumed match is on the window list", 1, windows);
        // The restored currentPlayer must be the very object the home team holds in its slot, not
        // a separate player.
        assertSame(resumed.currentPlayer, resumed.homeTeam.getPlayer(resumed.currentPlayer.slot));
        Emulator.start().host.destroyApp(true);
    }

    @Test
    public void aRecordThatEndsTooSoonStartsANewMatch() throws Exception {
        File home = Files.createTempDirectory("records").toFile();
        System.setProperty("user.home", home.getPath());
        BaseCanvas first = Emulator.launch("file");
        Emulator.tipOff();
        synchronized (BaseCanvas.lock) {
            Emulator.match().homeTeam.score = 7;
            first.host.destroyApp(true);
        }
        // Waits for the game loops to stop, so record 1 is not rewritten after the test truncates
        // it.
        Emulator.waitOutGameLoops();
        RecordStore store = RecordStore.openRecordStore("state", false);
        byte[] record = store.getRecord(1);
        // Keeps only the first 300 bytes of record 1; setRecord also throws if the saved record is
        // shorter than 300 bytes.
        store.setRecord(1, record, 0, 300);
        store.closeRecordStore();

        Emulator.launch("file");
        Pitch match = Emulator.match();
        // errorCode 0 shows the short record did not fail the start; 120000 ms is the full
        // two-minute period of a new match.
        assertEquals(0, Emulator.start().host.errorCode);
        assertEquals("a new match", 0, match.homeTeam.score);
        assertEquals(120000, match.gameClock);
        assertEquals("its opening caption", 2, Emulator.getInt(match, "pauseState"));
        Emulator.start().host.destroyApp(true);
    }
}
