/*
 * Drives the pause menu with key taps. Before each test, once Emulator.settle has run, the
 * controlled player is given the ball. pause taps the pause key, waits for pauseState 0 and gives
 * the menu 350 ms. choose taps DOWN until menuSelection equals the wanted item and then presses
 * FIRE. Tests that change shared state, such as home timeouts or options[20], set it back at the
 * end, because every test in the class uses the same MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The pause menu and what its items open, driven by the keys. */
public class PauseMenuTest {
    private BaseCanvas canvas;
    private Pitch match;

    @Before
    public void userHasTheBall() throws Exception {
        canvas = Emulator.start();
        match = Emulator.match();
        Ball ball = Emulator.ball();
        Emulator.settle();
        synchronized (BaseCanvas.lock) {
            int gameTime = Emulator.getInt(match, "gameTime");
            if (ball.handler != null) {
                ball.releaseHandler(ball.handler, gameTime, 0);
            }
            ball.setHandler(match.currentPlayer, true, gameTime, 0);
        }
    }

    private void pause() throws Exception {
        Emulator.tap(Emulator.PAUSE);
        Emulator.waitFor("the pause menu", 2000, () -> Emulator.getInt(match, "pauseState") == 0);
        Thread.sleep(350);
    }

    private void choose(int item) throws Exception {
        // menuSelection is read outside the lock. The item must be one the cursor can reach: with
        // no timeouts left item 1 is passed over, so choose(1) would keep tapping.
        while (Emulator.getInt(match, "menuSelection") != item) {
            Emulator.tap(Emulator.DOWN);
        }
        Emulator.tap(Emulator.FIRE);
    }

    @Test
    public void resumeAndTimeout() throws Exception {
        pause();
        assertEquals(7, Emulator.getInt(match, "menuItemCount"));
        choose(0);
        Emulator.waitFor("play", 2000, () -> Emulator.getInt(match, "pauseState") == -1);

        // The count is read before the menu opens, so choosing item 1 must lower it by exactly
        // one.
        int timeouts = match.homeTeam.timeouts;
        pause();
        choose(1);
        assertEquals("a timeout is taken", timeouts - 1, match.homeTeam.timeouts);
        assertTrue(Emulator.flag(28));
    }

    @Test
    public void theTimeoutItemIsSkippedWithNoTimeoutsLeft() throws Exception {
        match.homeTeam.timeouts = 0;
        pause();
        Emulator.tap(Emulator.DOWN);
        assertEquals("the cursor passes the timeout", 2, Emulator.getInt(match, "menuSelection"));
        // Puts 6 timeouts back so that later tests on this MIDlet can still choose item 1.
        match.homeTeam.timeouts = 6;
    }

    @Test
    public void itemsOpenTheirScreensAndTheBackKeyReturnsToTheMenu() throws Exception {
        // Indexed by item - 2: item 2 expects string 35, item 3 string 27, item 4 string 9 and
        // item 5 string 13.
        int[] screens = {35, 27, 9, 13};
        for (int item = 2; item <= 5; item++) {
            pause();
            choose(item);
            Emulator.waitFor("the screen", 2000, () -> canvas.windowListHead instanceof Distance);
            synchronized (BaseCanvas.lock) {
                // The child with this id is taken as the screen's title label, and its text is
                // compared with the string for the item.
                LoadScreen title = (LoadScreen) canvas.windowListHead.findChild(127410583);
                assertEquals(BaseCanvas.getString(screens[item - 2]), Emulator.get(title, "text"));
            }
            Thread.sleep(200);
            // On an item's screen the pause key works as back: the match becomes the window list
            // head again with pauseState 0. A second tap then follows before the next round's
            // pause().
            Emulator.tap(Emulator.PAUSE);
            Emulator.waitFor("the menu again", 2000, () -> canvas.windowListHead == match);
            synchronized (BaseCanvas.lock) {
                assertEquals(0, Emulator.getInt(match, "pauseState"));
            }
            Emulator.tap(Emulator.PAUSE);
        }
    }

    @Test
    public void quitAnsweredNoLeavesTheMatchRunning() throws Exception {
        pause();
        choose(6);
        Emulator.waitFor("the question", 2000, () -> canvas.windowListHead instanceof Normal);
        synchronized (BaseCanvas.lock) {
            Normal dialog = (Normal) canvas.windowListHead;
            assertEquals(BaseCanvas.getString(138), Emulator.get(dialog, "title"));
            // The FIRE tap below therefore answers no.
            assertEquals("no is offered first", 1, Emulator.getInt(dialog, "selectedIndex"));
        }
        Emulator.tap(Emulator.FIRE);
        Emulator.waitFor("the answer", 2000, () -> canvas.windowListHead == match);
        synchronized (BaseCanvas.lock) {
            assertEquals("back in the pause menu", 0, Emulator.getInt(match, "pauseState"));
            assertNotNull(canvas.host.canvas);
        }
        // Choosing item 0 resumes play, and the game clock must drop within 300 ms.
        choose(0);
        int clock = match.gameClock;
        Thread.sleep(300);
        assertTrue("the clock runs again", match.gameClock < clock);
    }

    @Test
    public void theControlsOverlayPages() throws Exception {
        int[] options = (int[]) Emulator.get(canvas, "options");
        // Emulator.launch sets option 20 to 0 to keep tutorial overlays off; this test turns it on
        // for requestTip(2) and sets it back to 0 at the end.
        options[20] = 1;
        synchronized (BaseCanvas.lock) {
            match.requestTip(2);
        }
        Emulator.waitFor("the overlay", 2000, () -> Emulator.getInt(match, "pauseState") == 15);
        PagedTextView text;
        int line;
        synchronized (BaseCanvas.lock) {
            Container overlay = (Container) Emulator.get(match, "tutorialWindow");
            assertSame(overlay, canvas.windowListHead);
            text = (PagedTextView) overlay.findChild(-1964401314);
            // firstLine is read before the DOWN tap, so the next page shows as a larger first
            // line.
            line = Emulator.getInt(text, "firstLine");
        }
        Emulator.tap(Emulator.DOWN);
        assertTrue("the next page", Emulator.getInt(text, "firstLine") > line);
        Emulator.tap(Emulator.FIRE);
        Emulator.waitFor("play", 2000, () -> Emulator.getInt(match, "pauseState") == -1);
        options[20] = 0;
    }
}
