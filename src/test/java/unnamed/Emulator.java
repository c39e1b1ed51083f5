package unnamed;

import java.lang.reflect.Field;
import java.util.Map;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once per test class (surefire gives each class its own JVM) in
 * MicroEmulator's headless host, with a memory record store, and waits until the canvas has loaded
 * and started the match. It also feeds keys to the canvas and reads the game's fields.
 */
final class Emulator {
    private static BaseCanvas canvas;

    static synchronized BaseCanvas start() throws Exception {
        if (canvas == null) {
            launch("memory");
        }
        return canvas;
    }

    /** Starts the MIDlet again, in this JVM, with the record store kind given ("memory", "file"). */
    static synchronized BaseCanvas launch(String rms) throws Exception {
        BaseCanvas before = BaseCanvas.instance;
        // The host takes the notifyDestroyed in the last destroyApp for the MIDlet started next.
        waitOutGameLoops();
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "--resizableDevice", "240", "320",
                "MILEVIO.EASports.Mobile"});
        waitFor("the match to start", 30000, () -> BaseCanvas.instance != null && BaseCanvas.instance != before
                && (BaseCanvas.instance.host.errorCode != 0 || BaseCanvas.instance.loadProgress == 100
                && get(BaseCanvas.instance, "match") != null));
        canvas = BaseCanvas.instance;
        // The tutorial overlays would pause the scenes the tests set; PauseMenuTest turns them on.
        ((int[]) get(canvas, "options"))[20] = 0;
        return canvas;
    }

    /**
     * Waits for the game loops of destroyed MIDlets to end: a loop ends with one more destroyApp,
     * which can save the settings and the match again.
     */
    static void waitOutGameLoops() throws InterruptedException {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().equals(BaseCanvas.class.getName()) && frame.getMethodName().equals("run")) {
                    thread.getKey().join(10000);
                }
            }
        }
    }

    static Pitch match() throws Exception {
        return (Pitch) get(start(), "match");
    }

    static Ball ball() throws Exception {
        return (Ball) get(match(), "ball");
    }

    /** Waits for the tip-off to hand the ball to a team and for the jumpers to land. */
    static void tipOff() throws Exception {
        Pitch match = match();
        Ball ball = ball();
        boolean[] callPass = new boolean[1];
        // Calls for the pass for 20 s at most, so that a pass never taken fails the wait.
        long end = System.currentTimeMillis() + 20000;
        do {
            if (callPass[0]) {
                tap(FIRE);
            }
            waitFor("the tip-off", 20000, () -> {
                // A tip knocked out of bounds to the user's side waits for the user to call the pass in.
                Racer inbounder = ball.handler;
                callPass[0] = match.possession == 0 && inbounder != null && inbounder.side && inbounder.brain.state == 5
                        && inbounder.state == 0;
                return callPass[0] && System.currentTimeMillis() < end || match.possession != 0
                        && match.homeTeam.getPlayerByPosition(4).state < 14 && match.awayTeam.getPlayerByPosition(4).state < 14;
            });
        } while (callPass[0]);
    }

    /**
     * Waits out a jump ball, free throws or a change of period still under way, closing any
     * caption or menu, so that a test can set its own scene.
     */
    static void settle() throws Exception {
        Pitch match = match();
        waitFor("the play to go on", 30000, () -> {
            if (getInt(match, "pauseState") != -1) {
                match.setPauseState(-1);
            }
            return !flag(7) && !flag(15) && !flag(20) && !flag(21)
                    && match.homeTeam.getPlayerByPosition(4).state < 14 && match.awayTeam.getPlayerByPosition(4).state < 14;
        });
    }

    /**
     * Sends every player but those named to the far end of the court from the basket the home
     * side attacks, and frees the ball. Call it under the lock.
     */
    static void clearCourt(Racer... keep) throws Exception {
        Pitch match = match();
        Ball ball = ball();
        int side = match.homeTeam.getPlayer(0).facingForward ? 1 : -1;
        for (int i = 0; i < 10; i++) {
            Racer player = (i < 5 ? match.homeTeam : match.awayTeam).getPlayer(i % 5);
            if (java.util.Arrays.asList(keep).indexOf(player) < 0) {
                player.setPosition(-side * 800000, i < 5 ? 400000 : -400000);
            }
        }
        if (ball.handler != null) {
            ball.releaseHandler(ball.handler, getInt(match, "gameTime"), 0);
        }
    }

    static void tap(int keyCode) throws Exception {
        press(keyCode);
        Thread.sleep(100);
        release(keyCode);
    }

    static void press(int keyCode) throws Exception {
        start().keyPressed(keyCode);
        Thread.sleep(60);
    }

    static void release(int keyCode) throws Exception {
        start().keyReleased(keyCode);
        Thread.sleep(60);
    }

    static final int FIRE = Canvas.KEY_NUM5;
    static final int UP = Canvas.KEY_NUM2;
    static final int LEFT = Canvas.KEY_NUM4;
    static final int RIGHT = Canvas.KEY_NUM6;
    static final int DOWN = Canvas.KEY_NUM8;
    static final int STAR = Canvas.KEY_STAR;
    static final int STEAL = Canvas.KEY_NUM0;
    static final int PAUSE = -7;
    static final int SELECT = -6;

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Checks the condition under the game loop's lock, so that it never sees a frame half done. */
    static void waitFor(String what, int ms, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            synchronized (BaseCanvas.lock) {
                if (condition.holds()) {
                    return;
                }
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    static Object get(Object object, String name) throws Exception {
        return field(object.getClass(), name).get(object);
    }

    static int getInt(Object object, String name) throws Exception {
        return ((Integer) get(object, name)).intValue();
    }

    static void set(Object object, String name, Object value) throws Exception {
        field(object.getClass(), name).set(object, value);
    }

    /** Pitch's action bits (hasFlag). */
    static boolean flag(int bit) throws Exception {
        return (getInt(match(), "actionBits") & 1 << bit) != 0;
    }

    private static Field field(Class type, String name) throws NoSuchFieldException {
        for (Class c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
