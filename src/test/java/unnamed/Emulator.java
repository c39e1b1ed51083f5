package unnamed;

import java.lang.reflect.Field;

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
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MILEVIO.EASports.Mobile"});
            waitFor("the match to start", 30000, () -> BaseCanvas.instance != null
                    && (BaseCanvas.instance.host.errorCode != 0 || BaseCanvas.instance.loadProgress == 100
                    && get(BaseCanvas.instance, "match") != null));
            canvas = BaseCanvas.instance;
        }
        return canvas;
    }

    static Pitch match() throws Exception {
        return (Pitch) get(start(), "match");
    }

    static Ball ball() throws Exception {
        return (Ball) get(match(), "ball");
    }

    /** Waits for the tip-off to hand the ball to a team. */
    static void tipOff() throws Exception {
        Pitch match = match();
        waitFor("the tip-off", 20000, () -> match.controlMode != 0);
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
    static final int PAUSE = -7;
    static final int SELECT = -6;

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, int ms, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!condition.holds()) {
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
