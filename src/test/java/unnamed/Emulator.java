package unnamed;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once per test run in MicroEmulator's headless host, with a memory record
 * store, and waits until the canvas has run its start.
 */
final class Emulator {
    private static BaseCanvas canvas;

    static synchronized BaseCanvas start() throws InterruptedException {
        if (canvas == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MILEVIO.EASports.Mobile"});
            for (int i = 0; i < 600 && (BaseCanvas.instance == null || BaseCanvas.instance.loadProgress == 100); i++) {
                Thread.sleep(50);
            }
            canvas = BaseCanvas.instance;
        }
        return canvas;
    }
}
