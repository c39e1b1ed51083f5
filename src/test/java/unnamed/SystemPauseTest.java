/*
 * Checks how the canvas handles hideNotify and showNotify, the MIDP calls made when the screen is
 * lost and regained, and how sounds follow option 24. A system pause must put the match in its
 * pause menu and freeze its clock, and an endless sound playing at the pause must start again at
 * the resume. MicroEmulator cannot play AMR, so a sound request shows up as the player's error
 * text. Tests catch that text by capturing System.out and restore the old stream in a finally
 * block.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class SystemPauseTest {
    @Test
    public void theSystemPausePausesTheMatchAndTheResumeKeepsItsMenu() throws Exception {
        BaseCanvas canvas = Emulator.start();
        Pitch match = Emulator.match();
        Emulator.settle();
        canvas.hideNotify();
        Emulator.waitFor("the pause", 2000, () -> Emulator.getInt(match, "pauseState") == 0);
        int clock;
        synchronized (BaseCanvas.lock) {
            assertTrue((Boolean) Emulator.get(canvas, "paused"));
            // The clock is read after the pause, so matching it later shows the clock never ran
            // through the pause and resume.
            clock = match.gameClock;
        }
        canvas.showNotify();
        Emulator.waitFor("the resume", 2000, () -> !((Boolean) Emulator.get(canvas, "paused")));
        // The 300 ms after the resume give a clock that wrongly restarted time to move before the
        // check.
        Thread.sleep(300);
        assertEquals("the match waits in its pause menu", 0, Emulator.getInt(match, "pauseState"));
        assertEquals(clock, match.gameClock);
    }

    @Test
    public void anEndlessSoundPlayingAtTheSystemPauseStartsAgainAtTheResume() throws Exception {
        BaseCanvas canvas = Emulator.start();
        Emulator.settle();
        synchronized (BaseCanvas.lock) {
            // The match itself stays silent, so that only this sound plays.
            ((int[]) Emulator.get(canvas, "options"))[24] = 0;
            // A count of -1 asks for the endless play named in the test.
            canvas.playSound(4, -1);
            // MicroEmulator has no AMR player; these are what a player that started leaves.
            canvas.soundState = 1;
            canvas.currentSound = 4;
        }
        canvas.hideNotify();
        Emulator.waitFor("the pause", 2000, () -> (Boolean) Emulator.get(canvas, "paused"));
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(printed, true));
            canvas.showNotify();
            Emulator.waitFor("the resume", 2000, () -> !((Boolean) Emulator.get(canvas, "paused")));
        } finally {
            System.setOut(out);
        }
        // Output is captured only from showNotify on, so this text can only come from the replay
        // at the resume.
        assertTrue("the sound is played again", printed.toString().contains("Error creating sound"));
    }

    @Test
    public void soundsGoToThePlayerOnlyWithTheSoundOptionOn() throws Exception {
        BaseCanvas canvas = Emulator.start();
        Pitch match = Emulator.match();
        int[] options = (int[]) Emulator.get(canvas, "options");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        synchronized (BaseCanvas.lock) {
            try {
                System.setOut(new PrintStream(printed, true));
                options[24] = 0;
                match.playSound(4);
                // With option 24 at 0 nothing mentioning sound is printed, so the muted call never
                // reaches the player.
                assertFalse("muted", printed.toString().contains("sound"));
                options[24] = 1;
                match.playSound(4);
            } finally {
                System.setOut(out);
            }
        }
        // MicroEmulator has no AMR player, so the player's own error path reports the sound.
        assertTrue(printed.toString().contains("Error creating sound"));
    }
}
