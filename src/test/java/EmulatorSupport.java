import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test support (no test): MicroEmulator started once per JVM without a window, record stores in memory (nothing
 * under the home folder), so that tests can use RecordStore, Image and Display, start a MIDlet and feed it keys.
 */
public final class EmulatorSupport extends Common {
    /** The last URL the MIDlet asked the platform to open. */
    public static String lastRequest;

    /**
     * One emulator per JVM, created only under init's lock.
     */
    private static EmulatorSupport emulator;
    private static final DeviceEntry DEVICE =
            new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false);

    private EmulatorSupport() {
        super(new EmulatorContext() {
            private final DisplayComponent component = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return component;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return display;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                return EmulatorSupport.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                lastRequest = url;
                // false tells the MIDlet it need not exit for the request to be served.
                return false;
            }
        });
    }

    /** Starts the emulator once, with an empty MIDlet running; then RecordStore, Image and Font work. */
    public static synchronized void init() {
        if (emulator == null) {
            emulator = new EmulatorSupport();
            // "--rms memory" keeps record stores in memory for the JVM's lifetime.
            emulator.initParams(new ArrayList(Arrays.asList("--rms", "memory")), DEVICE, J2SEDevice.class);
            // Host has to run before anything loads images.
            start(Host.class.getName(), "");
        }
    }

    /** Starts GameMidlet without app attributes, see start(String, String). */
    public static MIDlet start() {
        return start("GameMidlet", "");
    }

    /**
     * Starts a MIDlet class of the test classpath (destroying the one running) with the given JAD attributes,
     * "Name: value" lines, and returns it once its startApp has returned. Record stores are kept.
     */
    public static MIDlet start(String className, String attributes) {
        init();
        try {
            // Cleared first so attributes from an earlier start do not carry over.
            emulator.jad.clear();
            emulator.jad.read(new ByteArrayInputStream(attributes.getBytes("UTF-8")));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // The system class loader lets the MIDlet class come from the test classpath.
        emulator.initParams(new ArrayList(Arrays.asList("--usesystemclassloader", className)), DEVICE, J2SEDevice.class);
        emulator.initMIDlet(true);
        return MIDletBridge.getCurrentMIDlet();
    }

    /** Presses and releases a key (MIDP key code: '0'..'9', -1 up, -2 down, -3 left, -4 right, -5 fire, -6/-7 soft). */
    public static void key(int code) {
        DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // Press and release go back to back, with no hold time.
        d.keyPressed(code);
        d.keyReleased(code);
    }

    /** Presses and releases each key in turn, 150 ms apart. */
    public static void keys(int... codes) throws InterruptedException {
        for (int c : codes) {
            key(c);
            // The gap gives the running MIDlet time to handle each key before the next one.
            Thread.sleep(150);
        }
    }

    /** The shell state of the running MIDlet. */
    public static int state(GameMidlet m) {
        // Reads under m's monitor, so a value written while holding it is seen.
        synchronized (m) {
            return m.state;
        }
    }

    /** Starts GameMidlet with the given JAD lines and presses fire every 400 ms until the shell is in the state. */
    public static GameMidlet startUntil(String attributes, int state) throws InterruptedException {
        GameMidlet m = (GameMidlet) start("GameMidlet", attributes);
        // Up to 100 × 100 ms = 10 s. Fire is pressed on every fourth tick (400 ms), first at t =
        // 3.
        for (int t = 0; t < 100 && state(m) != state; t++) {
            if (t % 4 == 3) {
                key(-5);
            }
            Thread.sleep(100);
        }
        return m;
    }

    /** A private field's value. */
    public static Object field(Object o, String name) throws Exception {
        // Finds only fields declared on o's own class, not inherited ones. setAccessible lifts the
        // private check.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The emulator loads images from the running MIDlet's class loader, so one must run. */
    public static final class Host extends MIDlet {
        protected void startApp() {
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    }

    /** Deletes all record stores. */
    public static void clearRecords() {
        init();
        MIDletBridge.getRecordStoreManager().deleteStores();
    }
}
