import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The phone for the tests: MicroEmulator's MIDP without a window, started the way the README
 * starts a game (the suite's JAD and one MIDlet class), with record stores in memory. Each test
 * class runs in a JVM of its own, so it starts one MIDlet once.
 */
public final class Phone {
    /** The URLs the MIDlet asked the platform to open. */
    public static final List<String> requests = new ArrayList<String>();

    private Phone() {
    }

    /**
     * Starts the MIDlet with the suite's JAD, each "Name: value" given replacing that attribute
     * (or adding it); a name given with no value removes the attribute.
     */
    public static void start(String midletClass, String... attributes) throws Exception {
        File jad = File.createTempFile("phone", ".jad");
        jad.deleteOnExit();
        List<String> lines = new ArrayList<String>(Files.readAllLines(new File("target/program.jad").toPath(), StandardCharsets.UTF_8));
        for (String attribute : attributes) {
            String name = attribute.substring(0, attribute.indexOf(':') + 1);
            lines.removeIf(line -> line.startsWith(name));
            if (attribute.length() > name.length()) {
                lines.add(attribute);
            }
        }
        Files.write(jad.toPath(), lines, StandardCharsets.UTF_8);
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                synchronized (requests) {
                    requests.add(url);
                }
                return false;
            }
        };
        Common emulator = new Common(context);
        List<String> params = new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system",
                "--propertiesjad", jad.getPath(), midletClass));
        emulator.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
        emulator.initMIDlet(true);
    }

    /** Waits up to the given milliseconds for the condition; true when it held. */
    public static boolean waitFor(long millis, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    /** The screen the phone shows now. */
    public static Displayable current() {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        return midlet == null ? null : javax.microedition.lcdui.Display.getDisplay(midlet).getCurrent();
    }

    /** True once the MIDlet has ended and the emulator's launcher has taken over. */
    public static boolean ended() {
        return MIDletBridge.getCurrentMIDlet() instanceof Launcher;
    }

    /** A blank image of the play area's size, for drawing a frame off screen. */
    public static Image screen() {
        return Image.createImage(176, 208);
    }

    /** The colours (no alpha) of a w x h area of the image. */
    public static int[] pixels(Image image, int x, int y, int w, int h) {
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, x, y, w, h);
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] &= 0xffffff;
        }
        return rgb;
    }

    public interface Condition {
        boolean holds() throws Exception;
    }
}
