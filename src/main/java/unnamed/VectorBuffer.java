package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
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

    // Settings 0-24 (getOption); the defaults play the match by its normal rules with sound on.
    private final int[] options = new int[25];

    // -1 exhibition; 1 and 2 keep league records in the directory.
    public int gameMode = -1;

    private Pitch match;

    // The record store of the settings and the running match (onSync, onStart).
    private static final String STORE = "state";

    // The match read from the record store at start, until loadMatch resumes it.
    private byte[] savedMatch;

    // The length of a period in ms: the clock shown while loading and the clock each period starts
    // from.
    private static final int PERIOD_TIME = 120000;

    public VectorBuffer(AppHost host, Display display) {
        super(host, display, STRING_TABLE);
    }

    public void onStart() throws IOException {
        // The loading label's font: image 8, palette 12 and metrics 9 of the font pack.
        statusFontImage = 8;
        statusFontImageFile = FONT_FILE;
        statusFontPalette = 12;
        statusFontPaletteFile = FONT_FILE;
        statusFontMetrics = 9;
        statusFontMetricsFile = FONT_FILE;
        setLoadProgress(0);
        setLoadStatusText(getString(24));
        for (int i = 2; i <= 24; i++) {
            options[i] = (i == 16 || i == 19) ? 0 : 1;
        }
        // A saved match resumes; one that can't be read back gives way to a new match.
        loadState(STORE, true);
        try {
            loadMatch(savedMatch);
        } catch (IOException | RuntimeException e) {
            if (savedMatch == null) {
                throw e;
            }
            System.out.println("The saved match can't be resumed: " + e);
            savedMatch = null;
            loadMatch(null);
        }
        setLoadProgress(100);
    }

    /**
     * Builds the match and loads it in stages; then it resumes the saved match, or starts a new one.
     */
    private void loadMatch(byte[] saved) throws IOException {
        match = new Pitch(this, new TeamDirectory());
        match.activate();
        // No front end picks the teams in this code: the first two teams play, and the user plays
        // the home side (bit 4 of the match).
        match.setMatchup(0, 1, PERIOD_TIME);
        int progress = 0;
        for (int stage = 0; progress < 100; stage++) {
            progress = match.loadStage(stage);
            setLoadProgress(Math.min(progress, 99));
        }
        if (saved != null) {
            match.restore(new DataInputStream(new ByteArrayInputStream(saved)), getElapsedTime());
            attach(match);
        } else {
            match.start(PERIOD_TIME, 0, 0, true, false, getElapsedTime());
        }
    }

    /**
     * Called by AppHost.destroyApp: the settings and the match still being played go to the
     * record store.
     */
    public void onSync() throws IOException {
        saveState(STORE, true);
    }

    public void writeState(DataOutputStream out) throws IOException {
        for (int i = 0; i < options.length; i++) {
            out.writeInt(options[i]);
        }
        out.writeBoolean(match != null && match.initialized);
        if (match != null && match.initialized) {
            match.save(out);
        }
    }

    /**
     * Takes the settings and keeps the saved match for loadMatch; a record that ends too soon
     * changes nothing.
     */
    public void readState(DataInputStream in) throws IOException {
        int[] read = new int[options.length];
        for (int i = 0; i < read.length; i++) {
            read[i] = in.readInt();
        }
        byte[] saved = null;
        if (in.readBoolean()) {
            saved = new byte[in.available()];
            in.readFully(saved);
        }
        System.arraycopy(read, 0, options, 0, read.length);
        savedMatch = saved;
    }

    public final int getOption(int n) {
        return options[n];
    }

    /**
     * Called by the match at every restart of play; the match window joins the window list once.
     */
    public final void attach(Pitch pitch) {
        if (!pitch.attached) {
            addWindow(pitch);
        }
    }

    /**
     * The yes/no dialog; its answer comes back to host.handleMessage.
     */
    public final void showDialog(Container host, int titleId, int subtitleId, int selected) throws IOException {
        Normal dialog = (Normal) createItem(1003);
        // Built in code, so it gets the fill and edge that the loaded windows have in their layout.
        dialog.alignFlags = 3;
        dialog.fillColor = 0x000000;
        dialog.borderColor = 0xFFFFFF;
        dialog.setTitleIds(titleId, subtitleId);
        dialog.activate();
        dialog.attachTo(host);
        dialog.setSelectedIndex(selected);
        addWindow(dialog);
    }

    /**
     * The screens the match opens have no contents in this code: each is the popup window with
     * its title, closed by the back key. The end-of-match screens end the program.
     */
    public final void switchScreen(int screen, boolean fromMatchEnd, boolean leaveMatch) throws IOException {
        if (leaveMatch) {
            exitGame();
            return;
        }
        Distance popup = (Distance) loadWindow(314, 1);
        popup.activate();
        popup.setPopupText(getString(screen), "", "");
        addWindow(popup);
    }

    public final void postCommand(int command, boolean now) throws IOException {
        exitGame();
    }

    /**
     * Leaves the match: it is over or given up, so it is not saved.
     */
    public final void exitGame() throws IOException {
        match = null;
        host.exitApp();
    }

    public final void tick() {
    }

    public final void postEvent(int event) {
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
        return loadFont(FONT_FILE, image, FONT_FILE, palette, FONT_FILE, metrics);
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
