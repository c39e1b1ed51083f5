package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Display;

/**
 * The game's canvas: it starts the program, builds the widgets that layouts name and serves the
 * fonts.
 */
public final class VectorBuffer extends BaseCanvas {
    // The string table, made by the build from src/build/data/strings.txt.
    public static final String STRING_TABLE = "/res/strings.dat";

    // The pack that holds the font images, metrics and palettes (string 310).
    public static final int FONT_FILE = 310;

    public VectorBuffer(AppHost host, Display display) {
        super(host, display, STRING_TABLE);
    }

    public void onStart() throws IOException {
        // The loading label's font: image 8, palette 12 and metrics 9 of the font pack.
        paletteA = 8;
        paletteB = FONT_FILE;
        paletteC = 12;
        paletteD = FONT_FILE;
        paletteE = 9;
        paletteF = FONT_FILE;
        setLoadProgress(0);
        setLoadStatusText(getString(24));
    }

    public Body createItem(int classId) {
        switch (classId) {
            case 0:
                return new Container(this, Container.SINGLE);
            case 1:
                return new LoadScreen(this);
            case 2:
                return new ShapeBody(this);
            case 4:
                return new PagedTextView(this);
            case 1003:
                return new Normal(this);
            case 1004:
                return new Distance(this);
            default:
                return null;
        }
    }

    /**
     * A font from the font pack; a palette of -1 keeps the image's own colours.
     */
    public final BitmapFont createFont(int image, int palette, int metrics) throws IOException {
        return loadSprite(FONT_FILE, image, FONT_FILE, palette, FONT_FILE, metrics);
    }

    /**
     * Drawn on top of dialogs and menus: the soft-key labels, select on the left and back on the
     * right.
     */
    public final void drawOverlay(Canvas2 canvas, boolean select, boolean back) {
        BitmapFont font;
        try {
            font = createFont(8, 12, 9);
        } catch (IOException e) {
            return;
        }
        int y = canvas.height - font.lineHeight - 2;
        if (select) {
            font.drawText(canvas, getString(19), 2 - canvas.originX, y - canvas.originY);
        }
        if (back) {
            String text = getString(18);
            font.drawText(canvas, text, getWidth() - font.measureText(text) - 2 - canvas.originX, y - canvas.originY);
        }
    }
}
