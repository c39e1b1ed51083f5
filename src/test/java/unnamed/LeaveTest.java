/*
 * Launches a fresh MIDlet for each test and checks two ways of ending it, each leaving host.canvas
 * null: answering yes to the quit question, and calling launchUrl on the host.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import MILEVIO.EASports.Mobile;

public class LeaveTest {
    @Test
    public void quittingAnsweredYesEndsTheProgram() throws Exception {
        // launch is used rather than start because each test ends its MIDlet, so the next test
        // needs a new one.
        BaseCanvas canvas = Emulator.launch("memory");
        Pitch match = Emulator.match();
        Emulator.settle();
        Emulator.tap(Emulator.PAUSE);
        Emulator.waitFor("the pause menu", 2000, () -> Emulator.getInt(match, "pauseState") == 0);
        Thread.sleep(350);
        // One UP tap must land on item 6, the quit item of the seven-item menu that PauseMenuTest
        // counts.
        Emulator.tap(Emulator.UP);
        assertEquals("quit", 6, Emulator.getInt(match, "menuSelection"));
        Emulator.tap(Emulator.FIRE);
        Emulator.waitFor("the question", 2000, () -> canvas.windowListHead instanceof Normal);
        // The question starts on no (selectedIndex 1, as PauseMenuTest checks), so UP moves the
        // cursor to yes before FIRE answers.
        Emulator.tap(Emulator.UP);
        Emulator.tap(Emulator.FIRE);
        Emulator.waitFor("the end of the program", 5000, () -> canvas.host.canvas == null);
        assertNull("the given-up match is not saved", Emulator.get(canvas, "match"));
    }

    @Test
    public void aLaunchedUrlEndsTheApp() throws Exception {
        BaseCanvas canvas = Emulator.launch("memory");
        ((Mobile) canvas.host).launchUrl("http://localhost/");
        assertNull(canvas.host.canvas);
    }
}
