/*
 * Starts the emulated game and checks what loading leaves: a finished load, the match window
 * listed once, both five-player teams with their data, the ball, and the clocks at their opening
 * values. It then paints the match into an image of the canvas size, steps one player through all
 * 31 moves so each one paints, and counts the coloured pixels of the first image. A second test
 * reads the private drawOrder table after a paint to check depth order. A third fills a small
 * Spacing table and checks its scrolling.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {
    @Test
    public void loadingEndsOnTheMatchScreen() throws Exception {
        BaseCanvas canvas = Emulator.start();
        assertEquals("the start failed: " + canvas.host.errorMessage, 0, canvas.host.errorCode);
        assertEquals(100, canvas.loadProgress);
        assertEquals("the HUD's width", 240, canvas.getWidth());
        assertEquals("Loading...", BaseCanvas.getString(24));

        Pitch match = Emulator.match();
        int matchWindows = 0;
        for (Container w = canvas.windowListHead; w != null; w = canvas.getNext(w)) {
            if (w == match) {
                matchWindows++;
            }
        }
        assertEquals("the match window is on the window list once", 1, matchWindows);
        assertTrue(match.initialized);
        assertNotNull("the court", Emulator.get(match, "pitchImage"));
        for (int i = 0; i < 5; i++) {
            assertNotNull(match.homeTeam.getPlayer(i).info);
            assertNotNull(match.awayTeam.getPlayer(i).info);
        }
        assertNotNull(Emulator.ball());
        assertEquals("the game clock starts at the period length", 120000, match.gameClock);
        assertEquals(24000, match.shotClock);
        // minuteOnes is the minutes' ones digit: 120000 ms is 2:00, so it holds 2.
        assertEquals("the clock shows 2 minutes", 2, Emulator.getInt(match, "minuteOnes"));

        // The match paints the court, the players, the ball and the score strip without an error.
        Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
        synchronized (BaseCanvas.lock) {
            // Painting under the lock keeps the game loop from moving players mid-paint.
            match.paint(new Canvas2(screen.getGraphics(), canvas.getWidth(), canvas.getHeight()));
        }
        // Every one of the 31 moves has its sprites.
        synchronized (BaseCanvas.lock) {
            Racer player = match.homeTeam.getPlayer(0);
            int move = player.moveId;
            for (int id = 0; id < 31; id++) {
                // Passing the current moveStart changes only the move id; placePlayer then sets
                // the sprite for that move before the paint, which goes to a 1x1 image because
                // only the lack of an exception is checked.
                player.setMove(id, player.moveStart);
                match.placePlayer(player, 0, new Vec3());
                match.paint(new Canvas2(Image.createImage(1, 1).getGraphics(), canvas.getWidth(), canvas.getHeight()));
            }
            // Puts back the move saved before the loop, so the match carries on as before.
            player.setMove(move, player.moveStart);
        }
        int[] pixels = new int[canvas.getWidth() * canvas.getHeight()];
        screen.getRGB(pixels, 0, canvas.getWidth(), 0, 0, canvas.getWidth(), canvas.getHeight());
        int drawn = 0;
        for (int i = 0; i < pixels.length; i++) {
            // Masking off alpha means a pixel counts when any of red, green or blue is nonzero.
            if ((pixels[i] & 0xFFFFFF) != 0) {
                drawn++;
            }
        }
        // For a 240-wide canvas of height H, more than 240*H/3 pixels must be coloured.
        assertTrue("the court covers much of the screen", drawn > pixels.length / 3);
    }

    @Test
    public void nearerPlayersAreDrawnOverFartherOnes() throws Exception {
        BaseCanvas canvas = Emulator.start();
        Pitch match = Emulator.match();
        // The array is fetched before the paint, so the check relies on paint refilling this same
        // array.
        int[] drawOrder = (int[]) Emulator.get(match, "drawOrder");
        synchronized (BaseCanvas.lock) {
            // A larger y is nearer the viewer here: player 0 at 300000 is near, player 1 at
            // -300000 far.
            match.homeTeam.getPlayer(0).setPosition(0, 300000);
            match.homeTeam.getPlayer(1).setPosition(0, -300000);
            match.paint(new Canvas2(Image.createImage(1, 1).getGraphics(), canvas.getWidth(), canvas.getHeight()));
            int near = 0;
            int far = 0;
            for (int slot = 0; slot < 13; slot++) {
                // The low byte of each entry is a player index and the slots run in paint order,
                // so the smaller slot is painted first.
                if ((drawOrder[slot] & 0xff) == 0) {
                    near = slot;
                } else if ((drawOrder[slot] & 0xff) == 1) {
                    far = slot;
                }
            }
            assertTrue("the farther player is drawn first", far < near);
        }
    }

    @Test
    public void tableFillsAndScrolls() throws Exception {
        BaseCanvas canvas = Emulator.start();
        Spacing table = new Spacing(canvas);
        new Container(canvas, Container.SINGLE).addLast(table);
        table.resize(60, 40);
        // The table gets 3 columns and 10 rows, matching the loops that fill it.
        table.allocate(3, 10, 4, 1, false);
        BitmapFont font = ((VectorBuffer) canvas).createFont(8, 12, 9);
        for (int row = 0; row < 10; row++) {
            table.setRowFont(row, font);
            for (int column = 0; column < 3; column++) {
                table.setCellText(row, column, "ROW " + row + " COL " + column);
            }
        }
        table.layout(false, false, true);
        assertEquals(0, table.firstRow);
        int visibleRows = table.lastRow - table.firstRow + 1;
        // scrollBy(1, 3) moves one column right and three rows down; the visible row count must
        // stay the same.
        table.scrollBy(1, 3);
        assertEquals(1, table.firstColumn);
        assertEquals(3, table.firstRow);
        assertEquals(visibleRows, table.lastRow - table.firstRow + 1);
        // Row 99 is beyond the 10 rows, so the scroll is clamped and row 9 ends up as the last
        // shown.
        table.scrollTo(0, 99);
        assertEquals("the last row is shown at the bottom", 9, table.lastRow);
        assertEquals("ROW 9 COL 1", table.getCellText(9, 1));
    }
}
