package app.device.UI;

import static org.junit.Assert.*;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import app.device.CMidlet;
import app.device.MemoryPhone;
import app.device.Settings;

/** The app's own screens on MicroEmulator's default 176x176 phone, painted into an image; keys and taps as the phone sends them. */
public class ScreensTest {

    @BeforeClass
    public static void phone() throws Exception {
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent component = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return ScreensTest.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        DeviceFactory.setDevice(DeviceImpl.create(context, ScreensTest.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION,
                J2SEDevice.class));
        MemoryPhone.fresh();
        CMidlet.display = Display.getDisplay(CMidlet.instance);
    }

    private static Image paint(ScreenCanvas screen) {
        Image image = Image.createImage(screen.getWidth(), screen.getHeight());
        screen.paint(image.getGraphics());
        return image;
    }

    @Test
    public void aCodeWithTwoFourAndEightCanBeTypedOnAPhoneThatMapsThemToGameActions() {
        Dialog pin = new Dialog("Code?", "PIN", 130) {
            public int getGameAction(int keyCode) { // the keypad's 2, 4, 6 and 8 double as arrows
                return keyCode == '2' ? UP : keyCode == '4' ? LEFT : keyCode == '6' ? RIGHT : keyCode == '8' ? DOWN
                        : super.getGameAction(keyCode);
            }
        };
        pin.setExpected("2468");
        paint(pin);
        for (char key : "248".toCharArray()) {
            pin.keyPressed(key);
            pin.keyReleased(key);
        }
        assertEquals("248", pin.input);
    }

    @Test
    public void aNewDialogStopsTheSweepOfTheOneItReplaces() {
        Dialog waiting = Dialog.open("Sending", "SMS", 4178, null);
        assertNotNull(waiting.timer);
        Dialog.open("Sent", "SMS", 16, null);
        assertNull(waiting.timer);
    }
}
