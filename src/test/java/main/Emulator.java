package main;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Test helper: runs the game's MIDlet in MicroEmulator without a screen, with a memory record store. */
public final class Emulator {
    private static Common common;
    private static NoUiDisplayComponent display;
    public static String lastPlatformRequest;
    public MIDlet midlet;

    /**
     * Builds the shared emulator once per JVM, and later calls return at once. The synchronisation
     * stops two test threads from both building it.
     */
    public static synchronized void init() {
        if (common != null) {
            return;
        }
        // Set before any display or font class is made, so no window is needed.
        System.setProperty("java.awt.headless", "true");
        display = new NoUiDisplayComponent();
        final InputMethod input = new J2SEInputMethod();
        // A one-element holder is needed because the display below is built from the context,
        // while the context must return that display.
        final DeviceDisplay[] deviceDisplay = new DeviceDisplay[1];
        final FontManager fonts = new J2SEFontManager();
        EmulatorContext context = new EmulatorContext() {
            public DisplayComponent getDisplayComponent() {
                return display;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay[0];
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                // Resources come from the classpath root. A name without a leading slash gets one,
                // so it is not looked up under package main.
                return Emulator.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
            }

            public boolean platformRequest(String url) {
                // Records the request for tests to inspect, and opens nothing.
                lastPlatformRequest = url;
                return false;
            }
        };
        deviceDisplay[0] = new J2SEDeviceDisplay(context);
        common = new Common(context) {
            {
                // the suite descriptor, as the start command hands it to the emulator
                try {
                    this.jad.read(Emulator.class.getResourceAsStream("/Sword.jad"));
                } catch (java.io.IOException e) {
                    // A read failure stops init here, because no MIDlet could start without the
                    // descriptor.
                    throw new IllegalStateException(e);
                }
            }
        };
        List<String> params = new ArrayList<String>();
        // The memory record store gives every JVM an empty store. The 240x320 size is what
        // screen() reads back.
        String[] args = {"--rms", "memory", "--resizableDevice", "240", "320"};
        for (String arg : args) {
            params.add(arg);
        }
        common.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        // Runs only after the parameters, which choose the memory store.
        MIDletBridge.getRecordStoreManager().init(MIDletBridge.getMicroEmulator());
    }

    /** Starts a new Sword MIDlet and waits until its canvas is current. */
    public static Emulator start() throws Exception {
        init();
        Emulator emulator = new Emulator();
        MIDletContext context = new MIDletContext();
        // Set so that the MIDlet built here attaches to a fresh context. It is cleared in finally
        // so it does not carry over to later starts on this thread.
        MIDletBridge.setThreadMIDletContext(context);
        try {
            emulator.midlet = new Sword();
            MIDletBridge.setCurrentMIDlet(emulator.midlet);
            MIDletBridge.getMIDletAccess(emulator.midlet).startApp();
        } finally {
            MIDletBridge.setThreadMIDletContext(null);
        }
        // Waits at most 200 x 10 ms = 2 s. It returns even if nothing is current yet, in which
        // case game() returns null.
        for (int i = 0; i < 200 && emulator.current() == null; i++) {
            Thread.sleep(10);
        }
        return emulator;
    }

    /** A condition polled by waitFor. */
    public interface Check {
        boolean ok();
    }

    /** Waits up to ten seconds for the check to hold, and fails the test otherwise. */
    public static void waitFor(String what, Check check) throws InterruptedException {
        // Polls 1000 times, 10 ms apart: about ten seconds plus the time the checks take.
        for (int i = 0; i < 1000; i++) {
            if (check.ok()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** The game's canvas. */
    public MainCanvas game() {
        return (MainCanvas) this.current();
    }

    /** Presses a key and lets the game loop run a few frames. */
    public void press(int code) throws InterruptedException {
        this.key(code);
        // key() already holds the key for 150 ms; this sleep adds time for the game to react.
        Thread.sleep(100);
    }

    /** Whether a screen has finished its loading steps and takes keys. */
    public static boolean loaded(unnamed.BaseScreen screen) {
        try {
            // The field is private, so it is read by reflection. A null screen counts as not
            // loaded.
            java.lang.reflect.Field steps = unnamed.BaseScreen.class.getDeclaredField("animSteps");
            steps.setAccessible(true);
            return screen != null && steps.getInt(screen) == 0;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits until a screen has run its opening steps and takes keys. */
    public static void waitForLoaded(final unnamed.BaseScreen screen) throws InterruptedException {
        waitFor("the screen to load", new Check() {
            public boolean ok() {
                return loaded(screen);
            }
        });
    }

    /** Starts the game, answers the sound prompt with -7 and waits for the title menu. */
    public static Emulator title() throws Exception {
        final Emulator emulator = start();
        final MainCanvas game = emulator.game();
        waitFor("the sound prompt", new Check() {
            public boolean ok() {
                return game.screenId == 60 && game.menuScreen != null && game.menuScreen.mode == 1 && loaded(game.menuScreen);
            }
        });
        emulator.press(-7);
        return emulator;
    }

    /** From a fresh record store: title, new game, and waits until the town takes keys. */
    public static Emulator newGame() throws Exception {
        final Emulator emulator = title();
        final MainCanvas game = emulator.game();
        emulator.press(-5);
        emulator.waitForTown();
        return emulator;
    }

    /** Waits until the town screen is loaded and walking (uiState -10). */
    public void waitForTown() throws Exception {
        final MainCanvas game = this.game();
        waitFor("the town", new Check() {
            public boolean ok() {
                return game.screenId == 30 && game.uiState == -10 && loaded(game.townScreen);
            }
        });
    }

    public Displayable current() {
        return Display.getDisplay(this.midlet).getCurrent();
    }

    private DisplayAccess access() {
        return MIDletBridge.getMIDletAccess(this.midlet).getDisplayAccess();
    }

    /** Holds a key for a few frames, as a player does, so the game loop sees it. */
    public void key(int code) throws InterruptedException {
        DisplayAccess access = this.access();
        access.keyPressed(code);
        Thread.sleep(150);
        access.keyReleased(code);
    }

    public void pointer(int x, int y) throws InterruptedException {
        this.access().pointerPressed(x, y);
        Thread.sleep(150);
        this.access().pointerReleased(x, y);
    }

    /** Repaints now and returns the 240x320 screen's pixels. */
    public int[] screen() {
        Displayable current = this.current();
        // Only a Canvas is repainted synchronously; any other screen is read as it was last drawn.
        if (current instanceof javax.microedition.lcdui.Canvas) {
            ((javax.microedition.lcdui.Canvas) current).repaint();
            ((javax.microedition.lcdui.Canvas) current).serviceRepaints();
        }
        MutableImage image = display.getDisplayImage();
        // This size must match the device size set in init, or the image is misread.
        int[] pixels = new int[240 * 320];
        image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        return pixels;
    }
}
