package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Installs the emulator's default device without a window, so lcdui images, graphics and fonts
 * work in a plain JVM; the set-ups the test classes share build on it.
 */
final class TestDevice {
    private TestDevice() {
    }

    static synchronized void install() throws Exception {
        if (DeviceFactory.getDevice() != null) {
            return;
        }
        final DeviceDisplay[] display = new DeviceDisplay[1];
        final FontManager fonts = new J2SEFontManager();
        final InputMethod input = new J2SEInputMethod();
        EmulatorContext context = new EmulatorContext() {
            public DisplayComponent getDisplayComponent() {
                return null;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return display[0];
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                return TestDevice.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        display[0] = new J2SEDeviceDisplay(context);
        DeviceFactory.setDevice(DeviceImpl.create(context, TestDevice.class.getClassLoader(),
                DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
    }

    /** The device with the application's styles and colours loaded. */
    static void installWithStyles() throws Exception {
        install();
        StyleManager.loadStyles();
        StyleManager.reloadColors();
    }

    /** The styled device and the session and controller of every account. */
    static void installWithApp() throws Exception {
        installWithStyles();
        AppContext.init();
    }

    /** Presses the keys on the canvas, each after a paint of the shown screen. */
    static void keys(int... codes) {
        AppController canvas = AppController.getInstance();
        for (int i = 0; i < codes.length; i++) {
            canvas.paint(Image.createImage(240, 320).getGraphics());
            canvas.dispatchKey(codes[i]);
        }
    }

    /** Waits up to ten seconds for the condition to hold, then asserts it. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The value of the object's own field of that name, whatever its access. */
    static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field field = o.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(o);
    }

    /** The body text of the dialog shown on top. */
    static String dialogText() throws Exception {
        java.lang.reflect.Field text = AlertPanel.class.getDeclaredField("titleBar");
        text.setAccessible(true);
        return ((RichTextView) text.get(AppController.getInstance().getCurrent())).getText();
    }

    /** Set when the program told the emulator that it ended (MIDlet.notifyDestroyed). */
    static volatile boolean ended;
    /** The addresses that the program handed to the phone (MIDlet.platformRequest). */
    static final Vector requests = new Vector();

    /** RecordStore asks MIDletBridge's emulator for its manager; an in-memory one serves here. */
    static void memoryRecordStore() {
        final MemoryRecordStoreManager manager = new MemoryRecordStoreManager();
        ended = false;
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(
                MicroEmulator.class.getClassLoader(), new Class[] {MicroEmulator.class}, (proxy, method, args) -> {
                    ended |= method.getName().equals("notifyDestroyed");
                    if (method.getName().equals("platformRequest")) {
                        requests.addElement(args[0]);
                        return Boolean.FALSE;
                    }
                    return method.getName().equals("getRecordStoreManager") ? manager : null;
                }));
    }
}
