/*
 * Boots a MIDlet whose canvas throws an IOException from onStart, in MicroEmulator's headless host
 * with a memory record store. It waits for BaseCanvas.instance to appear and then for the
 * display's current screen to become an Alert. It then checks the alert's title and text.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;
import org.junit.Test;

/** A start that fails ends the MIDlet with an alert that shows its error code. */
public class FailingStartTest {
    /** The MIDlet under test: AppHost with a canvas whose start throws. */
    public static final class FailingMidlet extends AppHost {
        public BaseCanvas createCanvas() {
            return new BaseCanvas(this, display, VectorBuffer.STRING_TABLE) {
                // The alert text is this message after the exception class name, as
                // Throwable.toString formats it.
                public void onStart() throws IOException {
                    throw new IOException("no such resource");
                }
            };
        }
    }

    @Test
    public void theErrorAlertShowsTheCode() throws Exception {
        System.setProperty("java.awt.headless", "true");
        // The nested class is named with its binary name and the $ separator; Emulator.launch is
        // not used, so Emulator's cached canvas is left untouched.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "unnamed.FailingStartTest$FailingMidlet"});
        Emulator.waitFor("the canvas", 10000, () -> BaseCanvas.instance != null);
        AppHost host = BaseCanvas.instance.host;
        Emulator.waitFor("the alert", 10000, () -> Display.getDisplay(host).getCurrent() instanceof Alert);
        Alert alert = (Alert) Display.getDisplay(host).getCurrent();
        assertEquals("Error 1", alert.getTitle());
        assertEquals("java.io.IOException: no such resource", alert.getString());
    }
}
