package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {
    @Test
    public void midletStartsAndLoadsTheStringTable() throws Exception {
        BaseCanvas canvas = Emulator.start();
        assertNotNull("the canvas was not created", canvas);
        assertEquals("onStart failed: " + canvas.host.errorMessage, 0, canvas.host.errorCode);
        assertEquals("Loading...", BaseCanvas.getString(24));
    }

    @Test
    public void tableFillsAndScrolls() throws Exception {
        BaseCanvas canvas = Emulator.start();
        Spacing table = new Spacing(canvas);
        new Container(canvas, Container.SINGLE).addLast(table);
        table.resize(60, 40);
        table.allocate(3, 10, 4, 1, false);
        BitmapFont font = ((VectorBuffer) canvas).createFont(8, 12, 9);
        for (int row = 0; row < 10; row++) {
            table.setRow(row, font);
            for (int column = 0; column < 3; column++) {
                table.setCellText(row, column, "ROW " + row + " COL " + column);
            }
        }
        table.layout(false, false, true);
        assertEquals(0, table.firstRow);
        int visibleRows = table.lastRow - table.firstRow + 1;
        table.scrollBy(1, 3);
        assertEquals(1, table.firstColumn);
        assertEquals(3, table.firstRow);
        assertEquals(visibleRows, table.lastRow - table.firstRow + 1);
        table.scrollTo(0, 99);
        assertEquals("the last row is shown at the bottom", 9, table.lastRow);
        assertEquals("ROW 9 COL 1", table.getCellText(9, 1));
    }
}
