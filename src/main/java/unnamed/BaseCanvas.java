package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Acts as its own Runnable, the game loop, and as the PlayerListener of each Player it creates, so
 * playerUpdate sees every end-of-media event of the current sound.
 */
public class BaseCanvas extends Canvas implements Runnable, PlayerListener {

    /**
     * Set by the constructor. openResource and loadStringTable call getResourceAsStream through
     * its class, and loadState and saveState call the hooks on it, so the most recently
     * constructed canvas is the one they use.
     */
    public static BaseCanvas instance;

    private final Display display;

    // Game state
    public final AppHost host;
    /**
     * Null until the first paint. paint's check reads lastGraphics first, and since that is null
     * while g is not, the condition is settled before buffer.height is read.
     */
    public Canvas2 buffer;
    /**
     * Static monitor held for a whole frame of the loop, by sync() and by paint, so onShow, key
     * handling, onSync and painting on the UI thread never interleave.
     */
    public static Object lock = new Object();

    private boolean paused = false;
    // Nothing else sets it: the loop rests 10 ms after every frame, so each frame moves the clocks
    // on and an animation event is not counted again by a frame that took no time.
    private boolean sleepRequested = true;
    /**
     * Guards onStart so it runs only on the first call of run().
     */
    private boolean initialized = false;

    /**
     * Polled at the top of every loop pass; once it is set the loop calls host.exitApp() and the
     * thread returns.
     */
    public boolean quitRequested = false;

    // Key queue
    private int[] keyQueue = new int[32];
    /**
     * The key queue is a ring of 32 slots: keyQueueHead indexes the oldest key and keyQueueCount
     * says how many follow it. Every access synchronizes on the keyQueue array, since keyPressed
     * and keyReleased push from the UI thread while the loop thread pops.
     */
    private int keyQueueHead = 0;
    private int keyQueueCount = 0;

    /**
     * One shared array: getLoadParams hands it out without copying, and setLoadStatusText fills
     * slots 0 to 11 before passing it to LoadScreen.
     */
    private static int[] loadParams = new int[12];

    /**
     * Milliseconds at construction, truncated to int; getElapsedTime counts from it and both
     * generators are seeded with it.
     */
    private static int startTime;

    public boolean soundEnabled = true;

    // Pause/resume
    private boolean pauseRequested;
    /**
     * Both flags can be set from any thread (hideNotify, showNotify, or the loop itself when the
     * canvas is no longer shown), but only the loop acts on them, inside the lock, where pause()
     * and resume() clear them.
     */
    private boolean resumeRequested;

    private Container bottomWindow;

    private boolean bottomHidden = false;
    /**
     * Compared by identity in paint: a different Graphics object makes paint build a new buffer
     * around it.
     */
    private Graphics lastGraphics = null;

    // Loading state
    public int loadProgress = 100;
    /**
     * Scratch rectangle reused by every drawProgress call; its fields are rewritten each time.
     */
    private Rect progressRect = new Rect();
    /**
     * Created by the first setLoadStatusText and dropped by setLoadProgress once progress reaches
     * 100, so a later status text builds a new one.
     */
    private LoadScreen loadScreen;

    // Colors
    public static int colorWhite = 0xFFFFFF;
    public static int colorBlack = 0x000000;
    public static int colorBackground = 0x000000;
    public static int colorGray = 0x808080;
    public static int colorRed = 0xFF0000;
    public static int colorDarkRed = 0x3F0000;
    public static int colorYellow = 0xFFFF00;

    /**
     * Copied into slots 5 to 10 of loadParams when the load screen is built; all of them except
     * statusFontImage start at -1.
     */
    public static int statusFontImage = 0x00000000;
    public static int statusFontImageFile = 0xFFFFFFFF;
    public static int statusFontPalette = 0xFFFFFFFF;
    public static int statusFontPaletteFile = 0xFFFFFFFF;
    public static int statusFontMetrics = 0xFFFFFFFF;
    public static int statusFontMetricsFile = 0xFFFFFFFF;

    /**
     * String table bytes without the file's leading length word; getString reads 16-bit offsets
     * from its start.
     */
    private static byte[] stringData;

    // Window management
    private Container cursorWindow;
    /**
     * Windows form a doubly linked list sorted by zOrder, highest at the head. Keys go from head
     * to tail until a window handles them, while painting and onShow go from tail to head. The
     * head is therefore drawn last, on top, and is the window sent command 0 when it becomes head.
     */
    public Container windowListHead;

    public Container windowListTail;

    /**
     * The loop sets it to true and dispatchKey to false before walking the list; removeWindow
     * reads it when the window it removes is the cursor.
     */
    public boolean iteratingBackward;

    /**
     * Set by layoutWindows and setLoadProgress; the loop turns it into one repaint() call after
     * releasing the lock.
     */
    private boolean repaintPending = false;
    private boolean flashRequested = false;
    private boolean flashing = false;

    private Rect screenRect = new Rect();
    private Rect tempRect = new Rect();
    /**
     * dirtyRect is shared scratch: removeWindow, refreshWindow, layoutWindows and drawWindows all
     * overwrite it, so its contents hold only until the next of these calls.
     */
    private Rect dirtyRect = new Rect();
    private Rect windowRect = new Rect();

    // Random
    private Random random = new Random();
    /**
     * 625 marks a generator that was never seeded. 624 means the state words are used up and
     * nextMersenne must regenerate them first. 0 to 623 is the next word to temper.
     */
    public int mtIndex;

    /**
     * Indexed by the low bit of y during regeneration: entry 0 adds nothing and entry 1 xors in
     * the matrix constant.
     */
    public int[] mag01 = new int[2];

    public int[] mtState = new int[624];

    // Resource management
    private static Hashtable fontCache = new Hashtable();
    /**
     * clearCaches replaces all three tables rather than emptying them. Keys pack the pack-file and
     * resource indexes into one number, and the same key can appear in resourceCache and
     * imageCache without clashing because they are separate tables.
     */
    private static Hashtable imageCache = new Hashtable();
    private static Hashtable resourceCache = new Hashtable();

    /**
     * Holds the whole of one pack file; openResource reads a new one in only when a different file
     * is asked for. A pack must be smaller than this buffer (33200 bytes), or the read loop stops
     * with an IOException.
     */
    public static byte[] packBuffer = new byte[32768 + 432];

    /**
     * String-table index of the pack file held in packBuffer; -1 until the first load.
     */
    private static int loadedFile = -1;
    /**
     * Byte length of the resource last opened by openResource. The next call overwrites it, so
     * callers read it through getResourceSize before opening another resource.
     */
    private static int resourceSize = 0;

    /**
     * Bit flags for clearCaches. CLEAR_ALL is -1, which has every bit set and so clears all three
     * caches.
     */
    public static int CLEAR_ALL = -1;
    public static int CLEAR_IMAGES = 0x1;
    public static int CLEAR_RESOURCES = 0x2;
    public static int CLEAR_FONTS = 0x4;

    private static int imageLoadCount = 0;

    /**
     * Static staging area for a mask resource in loadMaskedImage; every caller shares it, so only
     * one masked image can be built at a time.
     */
    private static final byte[] maskBuffer = new byte[1024];

    // Sound
    private byte[][] soundData = new byte[128][];

    /**
     * 1 after a Player starts, 2 after stopSound, and 0 when idle (after the last loop ends or a
     * play fails); preparePlayer builds a new Player only while it is 0.
     */
    public int soundState = 0;
    /**
     * Index of the sound whose Player is built, or -1; playSound compares against it to choose
     * between rewinding and building a new Player.
     */
    public int currentSound = -1;

    private String[] soundTypes = new String[128];

    /**
     * Loop passes still to come for the current sound; -1 means endless and is never counted down.
     */
    private int loopsRemaining = 0;

    private int savedSound = -1;
    /**
     * savedSound is the sound that was playing when pauseSound ran, or -1 if none. savedLoops is
     * the loop count passed when that sound's Player was built.
     */
    private int savedLoops = 0;

    private Player player;

    /**
     * Order matters here. instance must be set before loadStringTable, which reaches
     * getResourceAsStream through it. markUnseeded runs before initMersenne, so the index starts
     * at 625 and becomes 624 once the state is filled.
     */
    public BaseCanvas(AppHost host, Display display, String stringTableFile) {
        this.setFullScreenMode(true);
        System.out.println("vBaseCanvas::ctor()");

        instance = this;
        this.display = display;
        this.host = host;

        markUnseeded();

        soundEnabled = true;

        startTime = getTimeMillis();
        initMersenne(startTime);
        seedRandom(startTime);

        try {
            if (stringTableFile != "") {
                loadStringTable(stringTableFile);
            }
        } catch (IOException e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Called when the canvas leaves the screen. Before any sound has played, player is null and
     * the catch swallows the resulting NullPointerException. The pause itself is only requested
     * here; it happens on the loop thread.
     */
    public final void hideNotify() {
        try {
            player.stop();
        } catch (Exception e) {
            // Ignore
        }

        requestPause();
    }

    public final void showNotify() {
        requestResume();
    }

    public final void requestPause() {
        pauseRequested = true;
    }

    /**
     * Called only from the loop with the lock held. The request is cleared even when already
     * paused; otherwise the sound is stopped and every window gets command 3, from tail to head.
     */
    public final void pause() throws IOException {
        pauseRequested = false;

        if (!paused) {
            paused = true;
            pauseSound();

            Container w = windowListTail;
            while (w != null) {
                w.handleCommand(3, 0, null);
                w = getPrevious(w);
            }
        }
    }

    public final void requestResume() {
        resumeRequested = true;
    }

    /**
     * A silent relayout over the whole view gives every window a pending repaint area, so the next
     * paint redraws the full screen. The remembered sound restarts next, and then every window
     * gets command 4.
     */
    private void resume() throws IOException {
        resumeRequested = false;

        if (paused) {
            paused = false;

            if (windowListHead != null) {
                relayoutSilently(null, null);
            }

            resumeSound();

            Container w = windowListTail;
            while (w != null) {
                w.handleCommand(4, 0, null);
                w = getPrevious(w);
            }
        }
    }

    /**
     * Shows a platform Alert and then blocks the calling thread for timeout milliseconds; if
     * called from the loop, the lock stays held for that time.
     */
    public final void showAlert(AlertType type, String title, String text, int timeout) {
        Alert alert = new Alert(title);
        alert.setTimeout(timeout);
        alert.setString(text);
        alert.setType(type);
        display.setCurrent(alert);
        sleep(timeout);
    }

    /**
     * Hook for subclasses: the loop calls it with 2 once per frame, and dispatchKey calls it with
     * 1 after a press or 0 after a release.
     */
    public void setInputMode(int mode) throws IOException {
    }

    public final int getScreenWidth() {
        return getWidth();
    }

    public final int getViewHeight() {
        // The strip taken by the bottom window is left out of the view, so windows are laid out
        // and clipped above it.
        if ((bottomWindow != null) && !bottomHidden) {
            return getHeight() - bottomWindow.getHeight();
        }

        return getHeight();
    }

    /**
     * Truncating to int wraps, but differences such as getElapsedTime stay correct while the span
     * is under 2^31 ms, because int subtraction wraps the same way.
     */
    public static final int getTimeMillis() {
        return (int) System.currentTimeMillis();
    }

    public static final int getElapsedTime() {
        return getTimeMillis() - startTime;
    }

    // To be implemented in subclass
    public void onStart() throws IOException {
    }

    /**
     * Factory hook used by loadWindow with the type short read from the resource. This base
     * version returns null, so loadWindow returns null unless a subclass maps the type.
     */
    public Body createItem(int id) {
        return null;
    }

    public void onSync() throws IOException {
    }

    /**
     * Runs the subclass's onSync under the shared lock, so it never overlaps a frame or a paint.
     */
    public final void sync() throws IOException {
        synchronized (lock) {
            onSync();
        }
    }

    /**
     * Each call starts a new thread running run().
     */
    public final void start() {
        Thread t = new Thread(this);
        t.start();
    }

    public final void quit() {
        quitRequested = true;
    }

    /**
     * Each pass of the loop exits if quit was requested, idles while paused, and applies a pause
     * or resume. It then dispatches queued keys, gives every window onShow with the elapsed time,
     * and finally repaints, rests and yields.
     */
    public final void run() {
        if (!initialized) {
            try {
                onStart();
            } catch (Throwable t) {
                host.errorCode = 1;
                host.errorMessage = t.toString();
                // onStart failures are reported through host with error code 1.
                host.exitApp();
            }
            // initialized is set even after onStart fails and host.exitApp() has been called, so the
            // loop still starts.
            initialized = true;
        }

        while (true) {
            if (quitRequested) {
                host.exitApp();
                return;
            }

            // Check pause/resume
            if (!resumeRequested && !pauseRequested && paused) {
                // Paused with nothing pending: there is no input, no window update and no repaint,
                // and a request is checked for every 5 ms.
                sleep(5);
                continue;
            }

            // Covers a canvas that stopped being shown without hideNotify; the lock block later in
            // this same pass picks the request up.
            if (!paused && !isShown()) {
                requestPause();
            }

            synchronized (lock) {
                try {
                    // Handle pause/resume
                    if (pauseRequested) {
                        // continue leaves the lock and skips this pass's input, window updates,
                        // repaint and sleep; the next pass then idles, because paused is now true.
                        pause();
                        continue;
                    }

                    if (resumeRequested) {
                        // After a resume the pass goes on to a normal frame.
                        resume();
                    }

                    // Process input
                    setInputMode(2);
                    // processKeys pops until the queue is empty, so keys pushed while another key
                    // is being dispatched are handled in this same call.
                    processKeys();

                    // Update windows
                    int time = getElapsedTime();

                    // Windows are updated from tail to head through the shared cursor, so
                    // removeWindow can move the cursor safely while onShow runs (iteratingBackward = true
                    // makes it step to previous).
                    iteratingBackward = true;
                    Container w = lastWindow();
                    while (w != null) {
                        // time is the milliseconds since construction, so every window sees the
                        // same clock value in this pass.
                        w.onShow(time);
                        w = previousWindow();
                    }

                    // Clears the shared cursor, so a removeWindow made outside any walk leaves it
                    // untouched.
                    endIteration();

                } catch (OutOfMemoryError oom) {
                    System.out.println("Error during run\n" + oom.getMessage());
                    oom.printStackTrace();
                    host.errorCode = 2;
                    host.errorMessage = oom.toString();
                    host.exitApp();

                } catch (IllegalArgumentException e) {
                    System.out.println("Error during run\n" + e.getMessage());
                    e.printStackTrace();
                    host.errorCode = 3;
                    host.errorMessage = e.toString();
                    host.exitApp();

                } catch (NullPointerException e) {
                    System.out.println("Error during run\n" + e.getMessage());
                    e.printStackTrace();
                    host.errorCode = 4;
                    host.errorMessage = e.toString();
                    host.exitApp();

                } catch (Throwable t) {
                    System.out.println("Error during run\n" + t.getMessage());
                    t.printStackTrace();
                    host.errorCode = 1;
                    host.errorMessage = t.toString();
                    host.exitApp();
                }
            }

            // Issued after the lock is released, so the paint it triggers on the UI thread can
            // take the lock.
            if (repaintPending) {
                repaintPending = false;
                this.repaint();
            }

            if (sleepRequested) {
                sleep(10);
            }

            Thread.yield();
        }
    }

    /**
     * Appends at head + count, wrapped into 0..31: with head 30 and count 5 the key goes to slot
     * 35 − 32 = 3. When all 32 slots are taken, the key is dropped without notice.
     */
    public final void pushKey(int key) {
        synchronized (keyQueue) {
            if (keyQueueCount < 32) {
                int pos = keyQueueHead + keyQueueCount;
                if (pos >= 32) {
                    pos -= 32;
                }
                keyQueue[pos] = key;
                keyQueueCount++;
            }
        }
    }

    public final void clearKeys() {
        synchronized (keyQueue) {
            keyQueueHead = 0;
            keyQueueCount = 0;
        }
    }

    /**
     * Returns 0 for an empty queue. processKeys stops on 0, so 0 must never be queued, which
     * keyPressed and keyReleased ensure by skipping unmapped keys.
     */
    private int popKey() {
        synchronized (keyQueue) {
            int key = 0;

            if (keyQueueCount > 0) {
                key = keyQueue[keyQueueHead];
                keyQueueCount--;
                keyQueueHead++;

                if (keyQueueHead == 32) {
                    keyQueueHead = 0;
                }
            }

            return key;
        }
    }

    private void processKeys() throws IOException {
        int key = popKey();

        while (key != 0) {
            dispatchKey(key);
            key = popKey();
        }
    }

    /**
     * Runs on the UI thread. Presses are ignored while paused, so they never reach windows after a
     * resume.
     */
    public final void keyPressed(int keyCode) {
        if (paused) {
            return;
        }

        int key = mapKey(keyCode);

        if (key != 0) {
            pushKey(key);
        }
    }

    /**
     * Bit 30 (0x40000000) marks a release in the queued value; dispatchKey tests it and clears it.
     */
    public final void keyReleased(int keyCode) {
        if (paused) {
            return;
        }

        int key = mapKey(keyCode);

        if (key != 0) {
            pushKey(key | 0x40000000);
        }
    }

    /**
     * The game action is mapped first, then the raw key code overrides it: digits, star, pound,
     * the listed characters and codes -7 and -6 get their own values. Characters such as 'r' are
     * matched as key codes and share the value of the digit beside them in the switch. Unknown
     * codes give 0, so the caller queues nothing.
     */
    private final int mapKey(int keyCode) {
        int key = 0;

        try {
            // getGameAction throws IllegalArgumentException for a code that is not a key code; the
            // catch leaves key at 0, and the raw-code switch still runs.
            int action = getGameAction(keyCode);

            switch (action) {
            case UP:
                key = 131072;
                break;
            case DOWN:
                key = 262144;
                break;
            case LEFT:
                key = 32768;
                break;
            case RIGHT:
                key = 65536;
                break;
            case FIRE:
                key = 524288;
                break;
            }
        } catch (IllegalArgumentException e) {
            // Ignore
        }

        switch (keyCode) {
        case KEY_NUM0:
            key = 67108865;
            break;
        case KEY_NUM1:
        case 'r':
            key = 1048578;
            break;
        case KEY_NUM2:
        case 't':
            key = 131076;
            break;
        case KEY_NUM3:
        case 'z':
            key = 2097160;
            break;
        case KEY_NUM4:
        case 'f':
            key = 32784;
            break;
        case KEY_NUM5:
        case 'g':
            key = 524320;
            break;
        case KEY_NUM6:
        case 'h':
            key = 65600;
            break;
        case KEY_NUM7:
        case 'v':
            key = 4194432;
            break;
        case KEY_NUM8:
        case 'b':
            key = 262400;
            break;
        case KEY_NUM9:
        case 'n':
            key = 8389120;
            break;
        case KEY_STAR:
            key = 16778240;
            break;
        case KEY_POUND:
            key = 33556480;
            break;
        case -7:
            key = 268443648;
            break;
        case -6:
            key = 134221824;
            break;
        }

        // Only a FIRE action whose raw code matched none of the cases above still holds 0x80000
        // here, and it is replaced. KEY_NUM5 maps to 524320 and is not affected.
        if (key == 0x80000) {
            key = 134217728;
        }

        return key;
    }

    /**
     * Keys popped while loadProgress is below 100 are discarded, not requeued. Otherwise the
     * release bit is cleared and the key is offered to windows from head to tail until one returns
     * true, split into its low 15 bits and the remaining bits.
     */
    private boolean dispatchKey(int key) throws IOException {
        if (loadProgress < 100) {
            return false;
        }

        boolean handled = false;
        boolean isRelease = (key & 0x40000000) != 0;
        key &= 0xBFFFFFFF;

        iteratingBackward = false;

        Container w = firstWindow();
        while (w != null) {
            if (isRelease) {
                // Releases go to handleEvent and presses to handleKey; both get the same split of
                // the key.
                handled = w.handleEvent(key & 0x7FFF, key & 0xFFFF8000);
            } else {
                handled = w.handleKey(key & 0x7FFF, key & 0xFFFF8000);
            }

            if (handled) {
                break;
            }

            w = nextWindow();
        }

        endIteration();
        // Called whether or not a window handled the key.
        setInputMode(isRelease ? 0 : 1);

        return handled;
    }

    /**
     * Only the tail window, the lowest in z-order, is resized, to the full width and the view
     * height; every window then has its pending area recomputed silently.
     */
    public void sizeChanged(int w, int h) {
        Container tailWindow = windowListTail;
        if (tailWindow != null) {
            tailWindow.resize(getWidth(), getViewHeight());
        }

        if (windowListHead != null) {
            relayoutSilently(null, null);
        }
    }

    /**
     * Runs on the UI thread under the lock. While loading, only the progress screen is drawn.
     * Otherwise windows with pending areas are redrawn inside the view, and the bottom window is
     * drawn last, with origin and clip saved and restored around it. Exceptions are logged, never
     * thrown.
     */
    public final void paint(Graphics g) {
        try {
            synchronized (lock) {
                // A new Canvas2 is built whenever the platform passes a different Graphics object
                // or the canvas height changes.
                if ((lastGraphics != g) || (getHeight() != buffer.height)) {
                    buffer = null;
                    lastGraphics = g;
                    buffer = new Canvas2(g, getWidth(), getHeight());
                }

                buffer.resetClip(null);

                if (loadProgress < 100) {
                    drawProgress(buffer);

                } else {
                    // The clip stops at the view height, so windows cannot draw over the bottom
                    // strip.
                    buffer.setClipArea(0, 0, getWidth(), getViewHeight());
                    drawWindows(buffer);

                    if (bottomWindow != null) {
                        int offsetX = buffer.originX;
                        int offsetY = buffer.originY;

                        buffer.pushClipState();
                        buffer.setOrigin(0, 0);
                        // The bottom window is moved to the bottom edge on every paint, so its
                        // place follows height changes.
                        bottomWindow.setLocation(0, getHeight() - bottomWindow.getHeight());
                        buffer.setClipArea(0, getHeight() - bottomWindow.getHeight(), getWidth(), bottomWindow.getHeight());
                        bottomWindow.paint(buffer);
                        buffer.setOrigin(offsetX, offsetY);
                        buffer.popClip();
                    }

                    if (flashing) {
                        flashing = false;
                        buffer.fillRect(buffer.dirtyArea, 0xFF00FF);
                        layoutWindows(null, buffer.dirtyArea, false);
                    } else if (flashRequested) {
                        flashing = true;
                        sleep(5);
                    }
                }

                // The buffer's dirty area is reset after every paint, progress frames included.
                buffer.resetDirtyArea();
            }

        } catch (Exception e) {
            System.out.println("*** Error during paint ***\n" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * The first call builds the LoadScreen from loadParams and activates it. Each call then sets
     * the text and centres the box horizontally, 12 pixels below the middle of the view. Errors
     * are logged and swallowed.
     */
    public final void setLoadStatusText(String text) {
        System.out.println("set load label: " + text);

        try {
            if (loadScreen == null) {
                int[] params = getLoadParams();
                params[0] = colorWhite;
                params[1] = colorBlack;
                params[2] = 0;
                params[3] = 1;
                params[4] = -1;
                params[5] = statusFontImage;
                params[6] = statusFontImageFile;
                params[7] = statusFontPalette;
                params[8] = statusFontPaletteFile;
                params[9] = statusFontMetrics;
                params[10] = statusFontMetricsFile;
                params[11] = 1;

                loadScreen = new LoadScreen(this, params);
                loadScreen.activate();
            }

            loadScreen.setText(text, true);

            int x = (getScreenWidth() - loadScreen.getWidth()) >> 1;
            int y = (getViewHeight() >> 1) + 12;
            loadScreen.setLocation(x, y);

        } catch (Exception e) {
            System.out.println("Error in setLoadStatusText\n" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Values under 100 switch paint to the progress screen and make dispatchKey drop keys; 100 or
     * more drops the load screen. drawProgress assumes a value from 0 to 100.
     */
    public final void setLoadProgress(int progress) {
        loadProgress = progress;

        if (loadProgress >= 100) {
            loadScreen = null;
        }

        repaintPending = true;
    }

    /**
     * Draws a 102 by 12 outline centred in the view, with one inner pixel per percent. On a 240 by
     * 320 view the outline starts at x (240 − 102) >> 1 = 69 and y ((320 − 12) >> 1) − 1 = 153. At
     * 40 percent the red part covers x 70 to 109 and the gray part x 110 to 169, both 10 pixels
     * high.
     */
    public void drawProgress(Canvas2 g) {
        g.fillRect(null, colorBackground);
        if (loadScreen != null) {
            loadScreen.paint(g);
        }

        progressRect.set((getScreenWidth() - 102) >> 1, ((getViewHeight() - 12) >> 1) - 1, 102, 12);
        g.drawRectOutline(progressRect, colorYellow);

        progressRect.x++;
        progressRect.y++;
        progressRect.height -= 2;

        progressRect.width = loadProgress;
        if (progressRect.width > 0) {
            g.fillRect(progressRect, colorRed);
            g.drawRectOutline(progressRect, colorDarkRed);
        }

        progressRect.x += progressRect.width;
        progressRect.width = 100 - progressRect.width;
        if (progressRect.width > 0) {
            g.fillRect(progressRect, colorGray);
        }
    }

    /**
     * Entry i is a big-endian 16-bit offset at bytes 2i and 2i+1, and the next entry's offset
     * marks where string i ends. For index 3 the start comes from bytes 6 and 7 and the end from
     * bytes 8 and 9. Offsets count from the start of stringData; if ISO-8859-1 is unsupported, the
     * platform default encoding is used.
     */
    public static final String getString(int index) {
        int idx = index << 1;
        int offset = ((stringData[idx + 0] << 8) & 0xFF00) | ((stringData[idx + 1] & 0xFF));
        int length = (((stringData[idx + 2] << 8) & 0xFF00) | ((stringData[idx + 3] & 0xFF))) - offset;

        String result = null;
        try {
            result = new String(stringData, offset, length, "ISO-8859-1");
        } catch (Exception e) {
            result = new String(stringData, offset, length);
        }

        return result;
    }

    /**
     * Synchronized on the canvas, not on lock. The new window goes in front of the first window
     * whose zOrder is not higher. With zOrders 5, 3, 1 from the head, a new 3 lands between 5 and
     * the old 3, and a new 0 is appended at the tail.
     */
    public final synchronized void addWindow(Container window) {
        Container oldHead = windowListHead;
        Container current = windowListHead;

        window.next = null;
        window.prev = null;

        if (current != null) {
            while ((current != null) && (current.zOrder > window.zOrder)) {
                current = getNext(current);
            }

            if (current != null) {
                if (windowListHead == current) {
                    windowListHead = window;
                    windowListHead.prev = null;
                } else {
                    // current is not the head here, so current.prev is non-null.
                    current.prev.next = window;
                }

                window.prev = current.prev;
                window.next = current;
                current.prev = window;
            } else {
                windowListTail.next = window;
                window.prev = windowListTail;
                windowListTail = window;
            }
        } else {
            windowListHead = window;
            windowListTail = window;
        }

        window.attached = true;
        // Width 0 means no pending repaint area, so layoutWindows sets sizeRect instead of merging
        // with stale contents. positionRect is reset to the window's full size at 0,0.
        window.sizeRect.width = 0;
        window.positionRect.set(0, 0, window.getWidth(), window.getHeight());

        // Gives the new window, and every window its area overlaps, a pending area, and sends
        // command 2 to each window it touches.
        relayout(window, null);

        try {
            // Command 1 goes to a window that stopped being head, and command 0 goes to the new
            // window only when it became head; a window inserted lower gets neither. An
            // IOException from either is logged and dropped.
            if ((oldHead != null) && (oldHead != windowListHead)) {
                oldHead.handleCommand(1, 0, null);
            }

            if (window == windowListHead) {
                window.handleCommand(0, 0, null);
            }
        } catch (IOException e) {
            System.out.println("ERROR :: it's illegal to throw an exception for an active or deactive event.");
        }
    }

    /**
     * The window must be in the list: a non-head window with a null prev, or a non-tail one with a
     * null next, throws NullPointerException during the unlink. Its area is captured in dirtyRect
     * before the unlink, so the windows beneath are told to redraw it. The removed window gets no
     * command, while a window that becomes head gets command 0.
     */
    public final void removeWindow(Container window) {
        Container oldHead = windowListHead;

        window.offsetRect(dirtyRect, window.positionRect);

        window.attached = false;

        if (windowListHead == window) {
            windowListHead = (Container) window.next;
            if (windowListHead != null) {
                windowListHead.prev = null;
            }
        } else {
            window.prev.next = window.next;
        }

        if (windowListTail == window) {
            windowListTail = (Container) window.prev;
            if (windowListTail != null) {
                windowListTail.next = null;
            }
        } else {
            window.next.prev = window.prev;
        }

        window.prev = null;
        window.next = null;

        if ((windowListHead != null) && (windowListHead.prev != null)) {
            System.out.println("VASSERT failed ::m_windowListHead.getPrevious() == null");
        }

        if ((windowListTail != null) && (windowListTail.next != null)) {
            System.out.println("VASSERT failed ::m_windowListTail.getNext() == null");
        }

        relayout(null, dirtyRect);

        if ((windowListHead != null) && (windowListHead != oldHead)) {
            try {
                windowListHead.handleCommand(0, 0, null);
            } catch (IOException e) {
                System.out.println("ERROR :: it's illegal to throw an exception on an active event.");
            }
        }

        if ((cursorWindow != null) && (cursorWindow == window)) {
            if (iteratingBackward) {
                cursorWindow = getPrevious(window);
            } else {
                cursorWindow = getNext(window);
            }
        }
    }

    /**
     * If the area recorded for the window matches its current bounds, nothing happens. Otherwise
     * the old area is relaid, with command 2 to the windows it touched. The new bounds, clipped to
     * the view, then become positionRect and are relaid silently. oldArea is dirtyRect itself, so
     * the first relayout sets dirtyRect from itself.
     */
    public final void refreshWindow(Container window) {
        Rect oldArea = dirtyRect;
        window.offsetRect(oldArea, window.positionRect);

        if ((oldArea.x == window.getX()) && (oldArea.y == window.getY()) && (oldArea.width == window.getWidth())
                && (oldArea.height == window.getHeight())) {
            return;
        }

        relayout(null, oldArea);

        screenRect.set(0, 0, getScreenWidth(), getViewHeight());

        windowRect.set(window.getX(), window.getY(), window.getWidth(), window.getHeight());
        windowRect.intersect(screenRect);
        window.unoffsetRect(window.positionRect, windowRect);
        relayoutSilently(window, null);
    }

    /**
     * Works in three steps: build the dirty area in dirtyRect, optionally send command 2 to each
     * window it touches, then add each window's overlap to that window's pending area. The dirty
     * area is the changed window's whole area, that area cut to dirtyArea, dirtyArea alone, or the
     * full view when both are null.
     */
    private void layoutWindows(Container changedWindow, Rect dirtyArea, boolean writeTempRect) {
        if (changedWindow != null) {
            if (!isWindowOpen(changedWindow)) {
                System.out.println("VASSERT failed ::isWindowOpen( window )");
            }

            if (dirtyArea != null) {
                tempRect.set(dirtyArea);
                if (!tempRect.intersect(changedWindow.positionRect)) {
                    // A dirty area that misses the changed window ends the call with no commands
                    // and no repaint request.
                    return;
                }
                changedWindow.offsetRect(dirtyRect, tempRect);
            } else {
                changedWindow.offsetRect(dirtyRect, changedWindow.positionRect);
            }
        } else if (dirtyArea != null) {
            dirtyRect.set(dirtyArea);
        } else {
            dirtyRect.set(0, 0, getScreenWidth(), getViewHeight());
        }

        if (writeTempRect) {
            Container w = windowListTail;
            while (w != null) {
                // The dirty area is moved into each window's own coordinates before being cut to
                // its positionRect, and the window receives that cut part.
                w.unoffsetRect(tempRect, dirtyRect);

                if (tempRect.intersect(w.positionRect)) {
                    try {
                        w.handleCommand(2, 0, tempRect);
                    } catch (IOException e) {
                        System.out.println("ERROR :: it's illegal to throw an exception on an invalidate event.");
                    }
                }
                w = getPrevious(w);
            }
        }

        Container w = windowListTail;
        while (w != null) {
            w.unoffsetRect(tempRect, dirtyRect);

            if (tempRect.intersect(w.positionRect)) {
                // Width 0 means the window had nothing pending, so the overlap replaces sizeRect;
                // otherwise the two are merged.
                if (w.sizeRect.width == 0) {
                    w.sizeRect.set(tempRect);
                } else {
                    w.sizeRect.union(tempRect);
                }

                w.offsetRect(windowRect, w.sizeRect);

                // The window's whole pending area grows dirtyRect, and windows nearer the head,
                // tested later, see the larger area. A lower window that already had a pending
                // strip therefore makes the windows above it repaint over that strip as well.
                dirtyRect.union(windowRect);
            }
            w = getPrevious(w);
        }
        // Every layout that reaches this point asks the loop for a repaint.
        repaintPending = true;
    }

    /**
     * Paints windows from tail to head, each clipped to its pending area moved to screen
     * coordinates. The width is cleared before paint, so the window has nothing pending
     * afterwards. Origin and clip are restored at the end.
     */
    private void drawWindows(Canvas2 g) {
        int currentX = g.originX;
        int currentY = g.originY;

        g.pushClipState();
        g.setOrigin(0, 0);

        Container w = windowListTail;
        while (w != null) {
            if (w.sizeRect.width > 0) {
                w.offsetRect(dirtyRect, w.sizeRect);
                g.resetClip(dirtyRect);

                w.sizeRect.width = 0;
                w.paint(g);
            }
            w = getPrevious(w);
        }

        g.setOrigin(currentX, currentY);
        g.popClip();
    }

    /**
     * The cursor is shared, so only one walk through the windows can use it at a time; a nested
     * firstWindow or lastWindow restarts it.
     */
    public final void endIteration() {
        cursorWindow = null;
    }

    public final Container firstWindow() {
        cursorWindow = windowListHead;
        return cursorWindow;
    }

    public final Container lastWindow() {
        cursorWindow = windowListTail;
        return cursorWindow;
    }

    public final Container previousWindow() {
        if (cursorWindow != null) {
            cursorWindow = getPrevious(cursorWindow);
        }
        return cursorWindow;
    }

    /**
     * Once the cursor is null it stays null, so a finished walk keeps returning null.
     */
    public final Container nextWindow() {
        if (cursorWindow != null) {
            cursorWindow = getNext(cursorWindow);
        }
        return cursorWindow;
    }

    public final Container getPrevious(Container window) {
        return (Container) window.prev;
    }

    public final Container getNext(Container window) {
        return (Container) window.next;
    }

    public final boolean isWindowOpen(Container window) {
        return window.attached;
    }

    public final void relayout(Container changedWindow, Rect dirtyArea) {
        layoutWindows(changedWindow, dirtyArea, true);
    }

    public final void relayoutSilently(Container changedWindow, Rect dirtyArea) {
        layoutWindows(changedWindow, dirtyArea, false);
    }

    /**
     * Walks from head to tail and returns the first window with that id, or null.
     */
    public final Container findWindowById(int id) {
        Container w = windowListHead;

        while (w != null) {
            if (w.id == id) {
                return w;
            }
            w = getNext(w);
        }

        return null;
    }

    /**
     * 625 lets nextMersenne report use before seeding; mag01[1] is the matrix constant applied
     * when the low bit is set.
     */
    private void markUnseeded() {
        mtIndex = 625;
        mag01[0] = 0;
        mag01[1] = 0x9908B0DF;
    }

    /**
     * Fills all 624 words from the seed: each word is 1812433253 × (previous ^ (previous >> 30)) +
     * its index, kept to 32 bits. The loop leaves mtIndex at 624, so the first nextMersenne
     * regenerates the state before returning anything.
     */
    public final void initMersenne(int seed) {
        mtState[0] = seed;

        for (mtIndex = 1; mtIndex < 624; mtIndex++) {
            mtState[mtIndex] = (int) ((1812433253L * (mtState[mtIndex - 1] ^ (mtState[mtIndex - 1] >> 30))) + mtIndex);
        }
    }

    public final int nextMersenne() {
        int y;
        int i;

        // Regeneration runs in three parts so that each partner index stays within the array.
        // Words 0 to 226 mix with word i + 397, words 227 to 622 with word i − 227, and word 623
        // with words 0 and 396.
        if (mtIndex >= 624) {
            if (mtIndex == 625) {
                System.out.println("VASSERT_MSG failed ::m_mti != N + 1 | vPRNG::getRandom -- you have not seeded the PRNG.");
            }

            for (i = 0; i < (624 - 397); i++) {
                y = (mtState[i] & 0x80000000) | (mtState[i + 1] & 0x7FFFFFFF);
                mtState[i] = mtState[i + 397] ^ (y >> 1) ^ mag01[y & 0x1];
            }

            for (; i < 623; i++) {
                y = (mtState[i] & 0x80000000) | (mtState[i + 1] & 0x7FFFFFFF);
                mtState[i] = mtState[i + (397 - 624)] ^ (y >> 1) ^ mag01[y & 0x1];
            }

            y = (mtState[623] & 0x80000000) | (mtState[0] & 0x7FFFFFFF);
            mtState[623] = mtState[396] ^ (y >> 1) ^ mag01[y & 0x1];

            mtIndex = 0;
        }

        // Each call uses one state word, which four shift-and-xor tempering steps scramble before
        // it is returned.
        y = mtState[mtIndex++];

        y ^= y >> 11;
        y ^= (y << 7) & 0x9D2C5680;
        y ^= (y << 15) & 0xEFC60000;
        y ^= (y >> 18);

        return y;
    }

    /**
     * nextMersenne returns any signed int, and Java's % keeps the dividend's sign, so the result
     * ranges from −(max − 1) to max − 1: with max 5, an output of −7 gives −2. A max of 0 prints
     * the warning and then throws ArithmeticException.
     */
    public final int nextRandomBelow(int max) {
        if (!(max > 0)) {
            System.out.println("VASSERT failed ::iMax > 0");
        }
        return nextMersenne() % max;
    }

    /**
     * Seeds the java.util.Random field, which is separate from the Mersenne state.
     */
    public final void seedRandom(int seed) {
        random.setSeed(seed);
    }

    /**
     * Hooks for subclasses: loadState hands readState a stream over record 1, and saveState stores
     * whatever writeState produces there.
     */
    public void readState(DataInputStream in) throws IOException {
    }

    public void writeState(DataOutputStream out) throws IOException {
    }

    /**
     * Opens an existing store only, without creating one. With restore set, record 1 is fed to
     * readState; otherwise the call only checks that record 1 exists. Any exception, including a
     * missing store or record or a readState failure part way, returns false, and the store is
     * closed whenever it was opened.
     */
    public final boolean loadState(String storeName, boolean restore) {
        boolean success = false;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        RecordStore rs = null;

        try {
            rs = RecordStore.openRecordStore(storeName, false);

            if (rs != null) {
                byte[] data = rs.getRecord(1);

                if (restore) {
                    bais = new ByteArrayInputStream(data);
                    dis = new DataInputStream(bais);

                    BaseCanvas.instance.readState(dis);
                    success = true;
                } else {
                    success = (data != null);
                }
            }
        } catch (Exception e) {
            // Return false
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (RecordStoreException e) {
                // Ignore
            }
            closeQuietly(dis);
            closeQuietly(bais);
        }

        return success;
    }

    /**
     * The state is written to memory first, then stored as record 1; if record 1 does not exist it
     * is added, and in a store that never held a record it receives id 1. A missing store with
     * create false, or any other RecordStoreException or IOException, returns false.
     */
    public final boolean saveState(String storeName, boolean create) {
        boolean success = false;
        RecordStore rs = null;
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;

        try {
            rs = RecordStore.openRecordStore(storeName, create);
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);

            BaseCanvas.instance.writeState(dos);
            byte[] data = baos.toByteArray();

            System.out.println("output record size == " + data.length);

            try {
                rs.setRecord(1, data, 0, data.length);
                success = true;
            } catch (InvalidRecordIDException e) {
                rs.addRecord(data, 0, data.length);
                success = true;
            }
        } catch (RecordStoreException e) {
            // Return false
        } catch (IOException e) {
            // Return false
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (RecordStoreException e) {
                // Ignore
            }
            closeQuietly(dos);
            closeQuietly(baos);
        }

        return success;
    }

    public static final int getResourceSize() {
        return resourceSize;
    }

    /**
     * Dropping a table lets its entries be collected, and the gc calls run before new empty tables
     * are made. Flags combine: CLEAR_IMAGES | CLEAR_FONTS (5) clears images and fonts but keeps
     * raw resources. Objects already held elsewhere stay usable.
     */
    public static final void clearCaches(int flags) {
        if ((flags & CLEAR_RESOURCES) != 0) {
            resourceCache = null;
        }

        if ((flags & CLEAR_FONTS) != 0) {
            fontCache = null;
        }

        if ((flags & CLEAR_IMAGES) != 0) {
            imageCache = null;
        }

        System.gc();
        System.gc();
        Thread.yield();

        if (resourceCache == null) {
            resourceCache = new Hashtable();
        }

        if (fontCache == null) {
            fontCache = new Hashtable();
        }

        if (imageCache == null) {
            imageCache = new Hashtable();
        }
    }

    /**
     * Reads exactly getResourceSize bytes from the stream that openResource left at the resource
     * start, and closes it even when reading fails. Nothing is cached here; getCachedResource adds
     * caching.
     */
    public final ResourceBuffer loadResource(int file, int index) throws IOException {
        DataInputStream dis = null;
        ResourceBuffer result = null;

        System.gc();
        System.gc();

        try {
            dis = openResource(file, index);
            result = new ResourceBuffer(dis, 0, getResourceSize());
        } finally {
            closeQuietly(dis);
        }

        return result;
    }

    public final ResourceBuffer getCachedResource(int file, int index) throws IOException {
        // The key is (file << 7) + index + 1, unique while index is below 128: file 2, index 5
        // gives 256 + 5 + 1 = 262, and the + 1 puts file 0, index 0 at 1. A null result is not
        // cached.
        Integer key = new Integer((file << 7) + index + 1);
        ResourceBuffer resource = (ResourceBuffer) resourceCache.get(key);

        if (resource == null) {
            resource = loadResource(file, index);
            if (resource != null) {
                resourceCache.put(key, resource);
            }
        }

        return resource;
    }

    public final Shape loadImageFrame(int file, int index, int maskFile, int maskIndex, int infoFile, int infoIndex)
            throws IOException {
        Image image;

        // Both mask ids must be 0 or more to build a masked image; otherwise the plain cached
        // image is used. An infoFile below 0 leaves the Shape without a resource.
        if ((maskFile >= 0) && (maskIndex >= 0)) {
            image = getImageMasked(file, index, maskFile, maskIndex);
        } else {
            image = getImage(file, index);
        }

        if (image == null) {
            return null;
        }

        ResourceBuffer resource = null;
        if (infoFile >= 0) {
            resource = getCachedResource(infoFile, infoIndex);
        }

        return new Shape(image, resource);
    }

    public final Shape loadImageFrameFromBytes(int file, int index, byte[] maskData, int infoFile, int infoIndex)
            throws IOException {
        // The image built from the caller's mask bytes is not cached.
        Image image = createImageFromBytes(file, index, maskData);

        if (image == null) {
            return null;
        }

        ResourceBuffer resource = null;
        if (infoFile >= 0) {
            resource = getCachedResource(infoFile, infoIndex);
        }

        return new Shape(image, resource);
    }

    public final Image getImage(int file, int index) throws IOException {
        Integer key = new Integer((file << 7) + index + 1);
        Image image = (Image) imageCache.get(key);

        if (image == null) {
            image = createImageResource(file, index);
            if (image != null) {
                imageCache.put(key, image);
            }
        }

        return image;
    }

    /**
     * Loads the same way as getImage but bypasses imageCache, so every call decodes again.
     */
    public final Image loadImage(int file, int index) throws IOException {
        return createImageResource(file, index);
    }

    public final Image getImageMasked(int file, int index, int maskFile, int maskIndex) throws IOException {
        // Packs four ids: maskFile << 23, maskIndex << 16, file << 7 and index + 1. The fields
        // stay apart while index is below 128, file below 512 and maskIndex below 128. For
        // example, mask 1/2 with image 3/4 gives 8388608 + 131072 + 384 + 5 = 8520069.
        Integer key = new Integer((maskFile << 23) + (maskIndex << 16) + (file << 7) + index + 1);
        Image image = (Image) imageCache.get(key);

        if (image == null) {
            image = loadMaskedImage(file, index, maskFile, maskIndex);
            if (image != null) {
                imageCache.put(key, image);
            }
        }

        return image;
    }

    public final Image createImageFromBytes(int file, int index, byte[] maskData) throws IOException {
        ByteArrayInputStream bais = null;
        DataInputStream maskStream = null;

        bais = new ByteArrayInputStream(maskData);
        maskStream = new DataInputStream(bais);

        // All of maskData is inserted after the PNG header, in place of the image's palette chunk.
        return assemblePngImage(openResource(file, index), getResourceSize(), maskStream, maskData.length);
    }

    /**
     * Opens the resource, allocates getResourceSize bytes and fills them with one read. A size of
     * 0 prints the warning and returns an empty array; a negative size throws
     * NegativeArraySizeException.
     */
    public static final byte[] loadBytes(int file, int index) throws IOException {
        DataInputStream dis = null;
        byte[] result = null;

        System.gc();
        System.gc();

        try {
            dis = openResource(file, index);
            int size = getResourceSize();

            if (!(size > 0)) {
                System.out.println("VASSERT failed ::iSize > 0");
            }

            result = new byte[size];
            // The stream reads from the in-memory pack, so this single read returns every
            // requested byte that packBuffer still holds.
            dis.read(result);
        } finally {
            closeQuietly(dis);
        }

        return result;
    }

    /**
     * Loads the pack file named by string fileIndex into packBuffer unless it is already there. It
     * then parses the header and returns a stream at the resource's first byte, leaving the length
     * in resourceSize. The stream runs on to the end of packBuffer, so callers must stop after
     * getResourceSize bytes themselves.
     */
    public static final DataInputStream openResource(int fileIndex, int resourceIndex) throws IOException {
        System.gc();
        System.gc();

        InputStream is = null;
        DataInputStream dis = null;
        ByteArrayInputStream bais = null;

        try {
            if (fileIndex != loadedFile) {
                if (loadedFile != -1) {
                    System.out.println("vBaseCanvas::loadPackedResource -- switching files from "
                            + getString(loadedFile) + " to " + getString(fileIndex) + ".");
                }

                String filename = getString(fileIndex);
                try {
                    is = instance.getClass().getResourceAsStream(filename);

                    int bytesRead = 0;
                    int offset = 0;
                    // Reads until end of stream. read returns 0 only when no room is left in
                    // packBuffer, and that is reported as an IOException.
                    while ((bytesRead = is.read(packBuffer, offset, packBuffer.length - offset)) != -1) {
                        if (bytesRead == 0) {
                            throw new IOException("File read exceeding buffer size");
                        }

                        offset += bytesRead;
                    }
                } finally {
                    closeQuietly(is);
                }

                // Recorded only after the whole file was read.
                loadedFile = fileIndex;
            }

            // The pack layout is a resource count, then one int (endOffset) used as the end of
            // the last resource, then one start offset per resource, measured from the start of
            // the file.
            bais = new ByteArrayInputStream(packBuffer);
            dis = new DataInputStream(bais);

            // The header is big-endian ints: the count, the end offset, then count start offsets,
            // 8 + 4 × count bytes in all. With count 3, starts 20, 50 and 90 and end 130, resource
            // 1 spans 50 to 90 (40 bytes) and needs a skip of 50 − 20 = 30 bytes. Resource 2 has
            // no following offset and ends at 130.
            int numFiles = dis.readInt();
            // A resourceIndex equal to or above the count is rejected with an IOException after
            // the message is printed.
            if (resourceIndex >= numFiles) {
                System.out.println("loadPackedResource( " + fileIndex + " , " + resourceIndex + " ) -> "
                        + getString(fileIndex) + " == NumFiles( " + numFiles + " );");

                throw new IOException("PackRat: Index > NumFiles");
            }

            int endOffset = dis.readInt();
            int fileStart = 0;
            int fileEnd = 0;

            for (int i = 0; i < numFiles; i++) {
                int offset = dis.readInt();

                if (i == resourceIndex) {
                    fileStart = offset;
                } else if (i == (resourceIndex + 1)) {
                    fileEnd = offset;
                }
            }

            // For the last resource no following offset is read, so its end comes from
            // endOffset. A following resource whose offset is 0 would also land here.
            if (fileEnd == 0) {
                fileEnd = endOffset;
            }

            resourceSize = fileEnd - fileStart;
            // A start that lies inside the header gives a skip of 0 or less, and nothing is
            // skipped.
            int skip = (fileStart - (8 + (4 * numFiles)));

            if (skip > 0) {
                dis.skipBytes(skip);
            }
        } finally {
            // Closing a ByteArrayInputStream has no effect, so the returned DataInputStream over
            // it still reads.
            closeQuietly(bais);
        }

        return dis;
    }

    /**
     * Reads the resource's bytes and decodes them with Image.createImage. Any failure, a decode
     * error included, is rethrown as an IOException naming the file, the index and, when known,
     * the byte count.
     */
    private static final Image createImageResource(int file, int index) throws IOException {
        System.gc();
        System.gc();
        Image image = null;
        byte[] data = null;

        try {
            data = loadBytes(file, index);
            imageLoadCount++;

            image = Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            if (data != null) {
                throw new IOException("iFile/iIndex= " + file + "/" + index + " data_len=" + data.length + " e="
                        + e.toString());
            } else {
                throw new IOException("iFile/iIndex= " + file + "/" + index + " e=" + e.toString());
            }
        } finally {
            closeQuietly((InputStream) null);
        }
        return image;
    }

    /**
     * The mask must be copied out before the image resource is opened, since both share packBuffer
     * and resourceSize, and opening the image may load a different pack over the mask. The mask
     * bytes go into maskBuffer, and assemblePngImage then merges the image stream with them.
     */
    private static final Image loadMaskedImage(int file, int index, int maskFile, int maskIndex) throws IOException {
        System.gc();
        System.gc();

        DataInputStream binaryStream = null;
        DataInputStream maskStream = null;
        ByteArrayInputStream bais = null;

        try {
            binaryStream = openResource(maskFile, maskIndex);

            // Must be read now, because the second openResource below overwrites resourceSize.
            int maskSize = getResourceSize();
            // maskBuffer holds 1024 bytes, so mask resources must be no larger than that.
            binaryStream.read(maskBuffer, 0, maskSize);
            closeQuietly(binaryStream);
            binaryStream = null;
            bais = new ByteArrayInputStream(maskBuffer);
            maskStream = new DataInputStream(bais);

            binaryStream = openResource(file, index);

            return assemblePngImage(binaryStream, getResourceSize(), maskStream, maskSize);

        } finally {
            closeQuietly(bais);
            closeQuietly(binaryStream);
            closeQuietly(maskStream);
        }
    }

    /**
     * Rebuilds a PNG: the first 33 bytes come from the image resource, then maskSize bytes from
     * the mask stream, then every chunk from the image resource except PLTE, up to and including
     * IEND.
     */
    private static final Image assemblePngImage(DataInputStream imageStream, int imageSize, DataInputStream maskStream,
            int maskSize) throws IOException {
        // The 33 header bytes are the 8-byte PNG signature plus the whole IHDR chunk (4 length, 4
        // type, 13 data, 4 CRC). The mask bytes are copied without parsing, so they must already
        // form complete chunks with their own lengths and CRCs.
        ByteArrayOutputStream baos = null;
        ByteArrayOutputStream chunkBuffer = null;
        DataOutputStream dos = null;
        byte[] bytes;

        try {
            baos = new ByteArrayOutputStream();

            byte[] header = new byte[33];
            imageStream.read(header);
            baos.write(header);

            bytes = new byte[maskSize];
            maskStream.read(bytes);
            baos.write(bytes);

            int chunkType = 0;

            for (;;) {
                // Each chunk is a 4-byte length, a 4-byte type, the data and a 4-byte CRC, hence
                // the 12 extra bytes reserved for chunkBuffer. Kept chunks are copied unchanged,
                // CRC included.
                int chunkLength = imageStream.readInt();
                chunkType = imageStream.readInt();
                chunkBuffer = new ByteArrayOutputStream(chunkLength + 12);
                dos = new DataOutputStream(chunkBuffer);

                dos.writeInt(chunkLength);
                dos.writeInt(chunkType);

                if (chunkLength > 0) {
                    byte[] data = new byte[chunkLength];
                    imageStream.read(data);
                    chunkBuffer.write(data);
                }

                int crc = imageStream.readInt();
                dos.writeInt(crc);

                // The original PLTE chunk is dropped in favour of the one read from the mask stream
                if (chunkType != 0x504C5445) {
                    baos.write(chunkBuffer.toByteArray());
                }

                closeQuietly(dos);
                closeQuietly(chunkBuffer);
                dos = null;
                chunkBuffer = null;

                // The loop ends only on IEND; a stream that ends first makes readInt throw
                // EOFException.
                if (chunkType == 0x49454e44) {
                    break;
                }
            }

            bytes = baos.toByteArray();

        } finally {
            closeQuietly(dos);
            closeQuietly(chunkBuffer);
            closeQuietly(baos);
        }

        closeQuietly((DataOutputStream) null);
        closeQuietly((OutputStream) null);
        closeQuietly(baos);

        imageLoadCount++;
        System.out.println("loading PNG image " + imageLoadCount);

        // Decoding happens after all streams are closed, from the rebuilt byte array.
        return Image.createImage(bytes, 0, bytes.length);
    }

    /**
     * Null streams are ignored and any exception from close is swallowed; the OutputStream
     * overload behaves the same way.
     */
    public static final void closeQuietly(InputStream stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (Exception e) {
        }
    }

    public static final void closeQuietly(OutputStream stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * The first int is the file's total length, including that int, so 1004 means 1000 bytes of
     * table follow. Any old table is released and collected before the new array is allocated. A
     * missing file makes getResourceAsStream return null, and the first read then throws
     * NullPointerException.
     */
    public static final void loadStringTable(String filename) throws IOException {
        DataInputStream dis = null;
        InputStream is = null;

        if (stringData != null) {
            stringData = null;
            System.gc();
        }

        try {
            is = instance.getClass().getResourceAsStream(filename);
            dis = new DataInputStream(is);

            int dataLength = dis.readInt() - 4;
            stringData = new byte[dataLength];
            dis.readFully(stringData);
        } finally {
            closeQuietly(dis);
            closeQuietly(is);
        }
    }

    /**
     * The resource starts with a short item type. createItem turns it into an object that must be
     * a Container, or the cast throws ClassCastException, and load reads the rest from the same
     * stream.
     */
    public final Container loadWindow(int file, int index) throws IOException {
        Container window = null;
        DataInputStream dis = null;

        try {
            dis = openResource(file, index);
            int type = dis.readShort();
            window = (Container) createItem(type);

            if (window != null) {
                window.load(dis);
            }
        } finally {
            closeQuietly(dis);
        }

        return window;
    }

    public final BitmapFont loadFont(int file, int index, int maskFile, int maskIndex, int dataFile, int dataIndex)
            throws IOException {
        // Packs six ids into a long: dataFile << 39 and dataIndex << 32, then the same layout as
        // getImageMasked's key. For example, data 1/0 with image 0/0 and mask 0/0 gives 2^39 + 1.
        Long key = new Long(((long) dataFile << 39) + ((long) dataIndex << 32) + ((long) maskFile << 23)
                + ((long) maskIndex << 16) + ((long) file << 7) + index + 1);
        BitmapFont font = (BitmapFont) fontCache.get(key);

        if (font == null) {
            Image image;

            // maskIndex -1 selects the plain cached image, whatever maskFile is; either way the
            // image itself is shared through imageCache.
            if (maskIndex != -1) {
                image = getImageMasked(file, index, maskFile, maskIndex);
            } else {
                image = getImage(file, index);
            }

            if (image != null) {
                font = new BitmapFont(image);

                DataInputStream dis = null;
                // The metrics resource is opened only after the image is built, since opening it
                // may load another pack into packBuffer.
                dis = openResource(dataFile, dataIndex);

                try {
                    font.readMetrics(dis);
                } finally {
                    closeQuietly(dis);
                }
            }

            if (font != null) {
                fontCache.put(key, font);
            }
        }

        return font;
    }

    // Sound management
    public final void playerUpdate(Player player, String event, Object eventData) {
        // The event is compared by identity with the PlayerListener constant. Each end of media
        // counts one pass down, and when the counter is already 0 the sound is marked idle. With
        // loopCount 2 the Player is told to play three times: the counter goes 2, 1, 0, and the
        // sound turns idle at the third end. An endless count of -1 never changes.
        if (event == PlayerListener.END_OF_MEDIA) {
            if (loopsRemaining == 0) {
                soundState = 0;
                return;
            } else if (loopsRemaining > 0) {
                loopsRemaining--;
            }
        }
    }

    /**
     * Indexes outside 0 to 127 are ignored, and a slot already loaded is kept, even if a different
     * file or index is named. type must be a String content type for Manager.createPlayer, or the
     * cast throws ClassCastException.
     */
    public final void loadSound(int file, int index, int soundIndex, Object type) throws IOException {
        if ((soundIndex >= 0) && (soundIndex < 128)) {
            if (soundData[soundIndex] == null) {
                soundData[soundIndex] = loadBytes(file, index);
                soundTypes[soundIndex] = (String) type;
            }
        }
    }

    public final void preparePlayer(int soundIndex) {
        // Builds a Player only when the sound is not already current and nothing is playing.
        // playSound sets soundState to 0 first, so a switch from there always proceeds.
        if ((currentSound != soundIndex) && (soundState == 0)) {
            try {
                if (player != null) {
                    player.close();
                    player = null;
                }
            } catch (Exception e) {
                System.out.println("Error closing sound\n" + e.getMessage());
                e.printStackTrace();
            }

            ByteArrayInputStream bais = null;
            try {
                bais = new ByteArrayInputStream(soundData[soundIndex]);
                player = Manager.createPlayer(bais, soundTypes[soundIndex]);
                player.addPlayerListener(this);
                player.realize();
                currentSound = soundIndex;
            } catch (Exception e) {
                System.out.println("Error creating sound\n" + e.getMessage());
                e.printStackTrace();
                // After a failure currentSound is -1 and player is null, so the start in playSound
                // throws, and the error is logged there.
                currentSound = -1;
                soundState = 0;
                if (player != null) {
                    player.close();
                    player = null;
                }
            } finally {
                closeQuietly(bais);
            }
        }
    }

    public final void playSound(int soundIndex, int loopCount) {
        // -1 means no sound. Any other index outside 0 to 127 throws
        // ArrayIndexOutOfBoundsException on the next check.
        if (!soundEnabled || (soundIndex == -1)) {
            return;
        }

        if (soundData[soundIndex] == null) {
            return;
        }

        // A different sound builds a new Player. The same sound is stopped on its existing Player
        // and rewound to media time 1 (microsecond).
        if (currentSound != soundIndex) {
            currentSound = -1;
            soundState = 0;
            preparePlayer(soundIndex);
            // savedLoops is set only when switching sounds, so repeating the same sound with
            // another count keeps the old value.
            savedLoops = loopCount;
        } else {
            try {
                try {
                    player.stop();
                } catch (Exception e) {
                    System.out.println("Error stopping sound\n" + e.getMessage());
                    e.printStackTrace();
                }

                player.setMediaTime(1);
            } catch (Exception e) {
                System.out.println("Error resetting time\n" + e.getMessage());
                e.printStackTrace();
            }
        }

        try {
            loopsRemaining = loopCount;
            // MMAPI loop counts count plays, not repeats: loopCount 0 becomes 1 (one play) and 2
            // becomes 3. -1 is passed unchanged, which MMAPI treats as playing without end.
            if (loopCount != -1) {
                loopCount++;
            }
            player.setLoopCount(loopCount);
            player.start();
            soundState = 1;
        } catch (Exception e) {
            System.out.println("Error playing sound\n" + e.getMessage());
            e.printStackTrace();
            currentSound = -1;
            soundState = 0;
            if (player != null) {
                player.close();
                player = null;
            }
        }
    }

    public final void pauseSound() {
        // Only a playing sound is remembered; stopSound then closes the Player and sets soundState
        // to 2.
        if (soundState == 1) {
            savedSound = currentSound;
        } else {
            savedSound = -1;
        }
        stopSound();
    }

    public final void resumeSound() {
        // Only an endless sound (loopsRemaining below 0) is restarted; a sound with a finite count
        // is not.
        if ((savedSound != -1) && (soundState != 1) && (loopsRemaining < 0)) {
            playSound(savedSound, savedLoops);
        }
    }

    /**
     * The player field keeps the closed Player, but currentSound -1 makes the next playSound build
     * a new one. soundState ends at 2 even when stopping throws.
     */
    public final void stopSound() {
        try {
            if (player != null) {
                player.stop();
                player.close();
            }
        } catch (Exception e) {
            System.out.println("Error stopping sound\n" + e.getMessage());
            e.printStackTrace();
        } finally {
            currentSound = -1;
            soundState = 2;
        }
    }

    /**
     * Stops playback and drops every loaded sound's bytes. The content types stay, and loadSound
     * must run again before a sound can play.
     */
    public final void releaseSounds() {
        stopSound();
        for (int i = 0; i < 128; i++) {
            soundData[i] = null;
        }
    }

    /**
     * Disabling stops the current sound; enabling again restarts nothing.
     */
    public final void setSoundEnabled(boolean enabled) {
        if (!enabled) {
            stopSound();
        }
        soundEnabled = enabled;
    }

    // Math utilities
    public static final int fixedToInt(int value) {
        // Values are 16.16 fixed point. Negative values are rounded toward zero. For example, -1.5
        // (-98304) plus 0xFFFF, >> 16, is -1, and -65536 stays -1.
        return (value >= 0) ? (value >> 16) : ((value + 0xFFFF) >> 16);
    }

    /**
     * The cast keeps the low 16 bits, so integer parts above 32767 wrap.
     */
    public static final short fixedToShort(int value) {
        return (short) fixedToInt(value);
    }

    /**
     * Only integers from −32768 to 32767 survive the shift.
     */
    public static final int intToFixed(int value) {
        return value << 16;
    }

    /**
     * The product is taken in 64 bits before 16 fraction bits are dropped: 1.5 × 2.0 is 98304 ×
     * 131072 = 12884901888, and >> 16 gives 196608 (3.0). Negative products round toward minus
     * infinity.
     */
    public static final int fixedMul(int a, int b) {
        long result = (long) a * b;
        return (int) (result >> 16);
    }

    public static final int fixedInverse(int value) {
        return fixedDiv(65536, value);
    }

    /**
     * A zero divisor prints the warning and then throws ArithmeticException. The dividend gets 16
     * extra fraction bits first: 1.0 / 4.0 gives (65536 << 16) / 262144 = 16384 (0.25). The
     * division truncates toward zero.
     */
    public static final int fixedDiv(int a, int b) {
        if (!(b != 0)) {
            System.out.println("VASSERT failed ::y != 0");
        }
        long numerator = (long) a << 16;
        return (int) (numerator / b);
    }

    /**
     * Uses the Newton step x = (x + v / x) / 2. For 4.0 (262144) the start 163840 (2.5) becomes
     * 134348 (about 2.05) after one step and then approaches 131072 (2.0).
     */
    public static final int fixedSqrt(int value) {
        // Eight Newton steps starting from (v+1)/2; value 0 only halves the start and gives 128.
        int x = (value + 65536) >> 1;

        for (int i = 0; i < 8; i++) {
            x = (x + fixedDiv(value, x)) >> 1;
        }

        return x;
    }

    public static final int fixedHypot(int x, int y) {
        long xx = x;
        long yy = y;
        // Squares are taken in 64 bits, so components across the full int range do not overflow.
        // The sum is brought back to 16.16 and its root found with the same Newton step in long
        // arithmetic. For (3.0, 4.0) the sum is 1638400 (25.0), and the result reaches 327680
        // (5.0).
        long sumSquares = (xx * xx + yy * yy) >> 16;
        long result = (sumSquares + 65536) >> 1;
        long numerator = sumSquares << 16;

        for (int i = 0; i < 8; i++) {
            // A zero vector only halves the start each step and gives 128.
            result = (result + (numerator / result)) >> 1;
        }

        return (int) result;
    }

    /**
     * Returns x² + y² in 16.16 as a long, without taking the root.
     */
    public static final long lengthSquared(int x, int y) {
        long xx = x;
        long yy = y;
        return (xx * xx + yy * yy) >> 16;
    }

    public static final int fixedLength3D(int x, int y, int z) {
        long xx = x;
        long yy = y;
        long zz = z;
        // Same method as fixedHypot with a third term; a zero vector gives 128 after the eight
        // halvings.
        long sumSquares = (xx * xx + yy * yy + zz * zz) >> 16;
        long result = (sumSquares + 65536) >> 1;
        long numerator = sumSquares << 16;

        for (int i = 0; i < 8; i++) {
            result = (result + (numerator / result)) >> 1;
        }

        return (int) result;
    }

    public static final long lengthSquared3D(int x, int y, int z) {
        long xx = x;
        long yy = y;
        long zz = z;
        return (xx * xx + yy * yy + zz * zz) >> 16;
    }

    /**
     * Rescales the vector by powers of two until its largest component lies between 1.0 and 2.0,
     * so the squares neither overflow nor vanish, then divides each component by the length. The
     * return value undoes the scaling to give the original length. For (0, 0, 8.0), z shifts twice
     * to 2.0 (scale 2), the unit vector is (0, 0, 1.0), and 2.0 << 2 = 8.0 is returned. The zero
     * vector returns 0 with a zero result.
     */
    public static final int normalize3D(int x, int y, int z, int[] result) {
        if ((x == 0) && (y == 0) && (z == 0)) {
            result[0] = 0;
            result[1] = 0;
            result[2] = 0;
            return 0;
        }

        int xSign = (x < 0) ? -1 : 1;
        int ySign = (y < 0) ? -1 : 1;
        int zSign = (z < 0) ? -1 : 1;

        int absX = x * xSign;
        int absY = y * ySign;
        int absZ = z * zSign;

        int scale = 0;

        while ((absX > 131072) || (absY > 131072) || (absZ > 131072)) {
            absX >>= 1;
            absY >>= 1;
            absZ >>= 1;
            scale++;
        }

        while ((absX < 65536) && (absY < 65536) && (absZ < 65536)) {
            absX <<= 1;
            absY <<= 1;
            absZ <<= 1;
            scale--;
        }

        x = absX * xSign;
        y = absY * ySign;
        z = absZ * zSign;

        int magnitude = fixedLength3D(x, y, z);
        int inverse = fixedDiv(65536, magnitude);

        int normalizedX = fixedMul(x, inverse);
        int normalizedY = fixedMul(y, inverse);
        int normalizedZ = fixedMul(z, inverse);

        result[0] = normalizedX;
        result[1] = normalizedY;
        result[2] = normalizedZ;

        return (scale < 0) ? (magnitude >> -scale) : (magnitude << scale);
    }

    /**
     * Angles are 16.16 radians: 411775 is a full turn (2π), and 102944, 205887 and 308831 are π/2,
     * π and 3π/2. The angle is wrapped into one turn, then folded into 0 to π/2 with a sign, so
     * the series only sees small inputs. At π/2 the folded angle is 102943, which gives a value
     * just under 65536.
     */
    public static final int fixedSin(int angle) {
        while (angle < 0) {
            angle += 411775;
        }

        while (angle >= 411775) {
            angle -= 411775;
        }

        int sign = 1;

        if ((angle >= 102944) && (angle < 205887)) {
            angle = 205887 - angle;
        }

        if ((angle >= 205887) && (angle < 308831)) {
            angle -= 205887;
            sign = -1;
        }

        if (angle >= 308831) {
            angle = 411775 - angle;
            sign = -1;
        }

        int x2 = fixedMul(angle, angle);
        int result = 0;

        // Horner form of 1 − x²/6 + x⁴/120 − x⁶/5040, with the coefficients 10923, 546 and 13 in
        // 16.16, then multiplied by the angle.
        result = fixedMul(-13, x2) + 546;
        result = fixedMul(result, x2) - 10923;
        result = fixedMul(result, x2) + 65536;

        // The polynomial is a sine series in angle, so this returns the sine of the folded angle.
        return sign * fixedMul(result, angle);
    }

    /**
     * Wraps the angle like fixedSin. π/2 to π becomes π − angle and π to 3π/2 becomes angle − π,
     * both negated; 3π/2 to 2π becomes 2π − angle and stays positive. At angle 0 the result is
     * exactly 65536 (1.0).
     */
    public static final int fixedCos(int angle) {
        while (angle < 0) {
            angle += 411775;
        }

        while (angle >= 411775) {
            angle -= 411775;
        }

        int sign = 1;

        if ((angle >= 102944) && (angle < 205887)) {
            angle = 205887 - angle;
            sign = -1;
        } else if ((angle >= 102944) && (angle < 308831)) {
            angle -= 205887;
            sign = -1;
        } else if (angle >= 308831) {
            angle = 411775 - angle;
        }

        int x2 = fixedMul(angle, angle);
        int result = 0;

        // A cosine series (1 - x²/2 + x⁴/24 ...) with signs set by the quadrant folding above.
        result = fixedMul(-91, x2) + 2731;
        // 2731 and 91 are 1/24 and 1/720 in 16.16 (65536/24 and 65536/720, rounded).
        result = fixedMul(result, x2) - 32768;
        result = fixedMul(result, x2) + 65536;

        return sign * result;
    }

    public static final int fixedAtan(int value) {
        // A nonzero value below 256 in size squares to 0 in 16.16, and such tiny inputs return 0.
        int x2 = fixedMul(value, value);
        if ((x2 == 0) && (value != 0)) {
            return 0;
        }

        int result = 0;

        // For |value| ≥ 1 this uses the 1/x series plus ±π/2, so fixedAtan2
        // feeds it y/x.
        if (value >= (1 << 16)) {
            // atan(v) is π/2 − atan(1/v). The series runs on 1/v², dividing by −v gives
            // −atan(1/v), and π/2 is then added. For 2.0 (131072) this gives about 72560, 1.107
            // radians.
            int x2Inv = fixedDiv(1 << 16, x2);
            result = fixedMul(5041, x2Inv) - 5958;
            result = fixedMul(result, x2Inv) + 7282;
            result = fixedMul(result, x2Inv) - 9362;
            result = fixedMul(result, x2Inv) + 13107;
            result = fixedMul(result, x2Inv) - 21845;
            result = fixedMul(result, x2Inv) + (1 << 16);
            result = fixedDiv(result, -value) + 102944;

        } else if (value <= -(1 << 16)) {
            int x2Inv = fixedDiv(1 << 16, x2);
            result = fixedMul(5041, x2Inv) - 5958;
            result = fixedMul(result, x2Inv) + 7282;
            result = fixedMul(result, x2Inv) - 9362;
            result = fixedMul(result, x2Inv) + 13107;
            result = fixedMul(result, x2Inv) - 21845;
            result = fixedMul(result, x2Inv) + (1 << 16);
            result = fixedDiv(result, -value) - 102944;

        } else {
            // The odd series v − v³/3 + v⁵/5 … up to v¹³/13 in Horner form; 21845, 13107, 9362,
            // 7282, 5958 and 5041 are 1/3 to 1/13 in 16.16.
            result = fixedMul(5041, x2) - 5958;
            result = fixedMul(result, x2) + 7282;
            result = fixedMul(result, x2) - 9362;
            result = fixedMul(result, x2) + 13107;
            result = fixedMul(result, x2) - 21845;
            result = fixedMul(result, x2) + (1 << 16);
            result = fixedMul(result, value);
        }

        return result;
    }

    /**
     * For x > 0 the result lies between −π/2 and π/2. For x < 0, π is added, giving π/2 to 3π/2
     * rather than a value in −π to π. With x 0 the result is π/2 or −π/2 by the sign of y, and 0
     * at the origin. The ratio y / x must fit in 16.16.
     */
    public static final int fixedAtan2(int y, int x) {
        int result = 0;

        if (x != 0) {
            result = fixedDiv(y, x);
            result = fixedAtan(result);

            if (x < 0) {
                result = result + 205887;
            }

            return result;
        }

        if (y != 0) {
            result = (y < 0) ? -102944 : 102944;
        }

        return result;
    }

    // Thread management
    public static final void sleep(int ms) {
        // An interrupt ends the sleep early and is otherwise ignored.
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Ignore
        }
    }

    /**
     * Returns the shared array itself, not a copy, so writes by any caller are seen by the next
     * load screen built.
     */
    public static final int[] getLoadParams() {
        return loadParams;
    }

    public static final int clamp(int value, int min, int max) {
        // min is tested first, so with min above max the result is min: clamp(5, 10, 0) returns
        // 10.
        if (value <= min) {
            return min;
        }
        if (value >= max) {
            return max;
        }
        return value;
    }

    /**
     * Projects point onto the line origin + t·dir (dir of unit length): out becomes the foot of
     * the perpendicular and t = (point − origin)·dir is returned.
     */
    public static final int distanceAlong(Vec3 point, Vec3 origin, Vec3 dir, Vec3 out) {
        // out serves as scratch: it first holds point − origin, then t times dir, and is finally
        // moved back by origin.
        out.assignDifference(point, origin);
        int t = Vec3.dot(out, dir);
        out.assignScaled(dir, t);
        out.add(origin);
        return t;
    }

    /**
     * Times t at which a ball leaving start at speed meets target + velocity·t, the roots of
     * (v·v − speed²)t² + 2((target − start)·v)t + |target − start|² = 0. The coefficients are
     * divided by 16, which leaves the roots as they are and keeps the discriminant inside 16.16.
     * Returns false with no real root; otherwise out[0] is the root count and out[1] ≤ out[2].
     */
    public static final boolean solveIntercept(Vec3 target, Vec3 velocity, Vec3 start, int speed, int[] out) {
        int dx = target.x - start.x;
        int dy = target.y - start.y;
        int dz = target.z - start.z;
        // Worked case: a still target 10.0 along x with speed 2.0 gives a = −4.0/16 = −0.25, b =
        // 0, c = 100.0/16 = 6.25 and disc = 1.5625. Its root, 1.25, yields t = −5.0 and 5.0, so
        // out becomes about {2, −327680, 327680}. a is 0 when the target's speed equals the
        // ball's, and the call then returns false.
        int a = (Vec3.dot(velocity, velocity) - fixedMul(speed, speed)) >> 4;
        int b = (fixedMul(dx, velocity.x) + fixedMul(dy, velocity.y) + fixedMul(dz, velocity.z)) >> 4;
        int c = (int) lengthSquared3D(dx, dy, dz) >> 4;
        int disc = fixedMul(b, b) - fixedMul(a, c);
        if (disc < 0 || a == 0) {
            return false;
        }
        int root = disc == 0 ? 0 : fixedSqrt(disc);
        int t1 = fixedDiv(-b - root, a);
        int t2 = fixedDiv(-b + root, a);
        out[0] = disc == 0 ? 1 : 2;
        out[1] = Math.min(t1, t2);
        out[2] = Math.max(t1, t2);
        return true;
    }

    /**
     * Zone around a basket. d is the unit direction from the goal point to the player, packed as
     * (x, z) in d.x/d.y. Its sideways part, mirrored for the other basket so zone 0 lies on the
     * same hand of the attack, is cut into five equal bands 0..4; neighbouring zones differ by 1.
     */
    public static final int zoneOf(Vec3 d, boolean facingForward) {
        // side runs from −65536 to 65536. Dividing by 131073 rather than 131072 keeps side = 1.0
        // in zone 4: 655360 / 131073 is just under 5. Side 0 gives 327680 / 131073 = 2, and d.y =
        // 0.5 facing forward gives side −0.5 and 163840 / 131073 = 1.
        int side = facingForward ? -d.y : d.y;
        return (side + 65536) * 5 / 131073;
    }

    // Swaps the two bytes of a short
    public static final short swapShortBytes(short value) {
        // Masking before the shifts keeps a negative short's sign extension out of the result:
        // 0x1234 becomes 0x3412 and 0x80FF becomes 0xFF80.
        return (short) (((value & 0x00FF) << 8) | ((value & 0xFF00) >> 8));
    }
}
