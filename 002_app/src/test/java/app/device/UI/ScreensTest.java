/*
 * Runs the app's own screens on a MicroEmulator device without a window. The one-time setup
 * installs a J2SE device and display, after which each test builds a screen, paints it into an
 * off-screen Image and sends it key or pointer events directly. Two helpers paint a screen and
 * read single pixels back, so a test can find where a row was drawn and check what changed.
 */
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
        // A minimal context: the display component shows nothing, resources come from the test
        // classpath and platformRequest turns down every URL.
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
        // The device is installed before Display.getDisplay is called below.
        DeviceFactory.setDevice(DeviceImpl.create(context, ScreensTest.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION,
                J2SEDevice.class));
        MemoryPhone.fresh();
        CMidlet.display = Display.getDisplay(CMidlet.instance);
    }

    /**
     * Paints straight into an Image the size of the screen, so no repaint cycle is involved.
     */
    private static Image paint(ScreenCanvas screen) {
        Image image = Image.createImage(screen.getWidth(), screen.getHeight());
        screen.paint(image.getGraphics());
        return image;
    }

    /**
     * getRGB gives ARGB; the mask drops alpha, so 0xFF6060FF compares as 0x6060FF.
     */
    private static int rgb(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0] & 0xFFFFFF;
    }

    @Test
    public void aCodeWithTwoFourAndEightCanBeTypedOnAPhoneThatMapsThemToGameActions() {
        Dialog pin = new Dialog("Code?", "PIN", 130) {
            public int getGameAction(int keyCode) { // the keypad's 2, 4, 6 and 8 double as arrows
                return keyCode == '2' ? UP : keyCode == '4' ? LEFT : keyCode == '6' ? RIGHT : keyCode == '8' ? DOWN
                        : super.getGameAction(keyCode);
            }
        };
        // The code expected is 2468 but only 248 is typed.
        pin.setExpected("2468");
        paint(pin);
        for (char key : "248".toCharArray()) {
            pin.keyPressed(key);
            pin.keyReleased(key);
        }
        // Each digit must land in the input even though getGameAction reports UP, LEFT and DOWN
        // for these keys.
        assertEquals("248", pin.input);
    }

    @Test
    public void aNewDialogStopsTheSweepOfTheOneItReplaces() {
        Dialog waiting = Dialog.open("Sending", "SMS", 4178, null);
        assertNotNull(waiting.timer);
        // Opening a second dialog must null the timer of the first.
        Dialog.open("Sent", "SMS", 16, null);
        assertNull(waiting.timer);
    }

    @Test
    public void scrollingBackInATextOfSpacesDoesNotMove() {
        // A 100 by 100 box holding a single space.
        BitmapFont box = new BitmapFont(BitmapFont.getSmallPlainFont(), BitmapFont.getSmallBoldFont(), 0, 0, 100, 100, " ", true);
        // Moving back one step from the start must report no move.
        assertFalse(box.moveCursor(-1));
    }

    @Test
    public void aTapSelectsTheRowUnderIt() {
        Menu menu = new Menu("Menu");
        for (int i = 0; i < 4; i++) {
            menu.addItem(new MenuCommand(100 + i, "Item " + i));
        }
        Image image = paint(menu);
        // x lies 30 px in from the right edge, inside a row highlight; the first loop finds the
        // top of the highlighted row (0x6060FF), the second its bottom.
        int x = menu.getWidth() - 30, top = 0;
        while (rgb(image, x, top) != 0x6060FF) {
            top++;
        }
        int bottom = top;
        while (rgb(image, x, bottom + 1) == 0x6060FF) {
            bottom++;
        }
        // Rows are taken to be the highlight height plus 2 px apart. With top 20 and bottom 35 the
        // pitch is 17, so third = 20 + 34 + 7 = 61, the middle of the row two below the first,
        // which holds id 102.
        int third = top + 2 * (bottom - top + 2) + (bottom - top) / 2;
        menu.pointerPressed(x, third);
        assertEquals(102, menu.getSelectedId());
        // After the tap the repaint must show the highlight under the tapped point.
        assertEquals(0x6060FF, rgb(paint(menu), x, third));
    }

    @Test
    public void removingAnItemAboveTheSelectionKeepsTheSelection() {
        Menu menu = new Menu("Menu");
        for (int i = 0; i < 3; i++) {
            menu.addItem(new MenuCommand(100 + i, "Item " + i));
        }
        menu.selectById(102);
        // Item 100 sits above the selected one; the selection must stay on id 102 afterwards.
        menu.updateItem(100, null, null, false, 1, 0);
        assertEquals(102, menu.getSelectedId());
    }

    @Test
    public void theFireKeyCyclesTheOptionsOfAFormsFirstEntry() {
        // Settings holds the key codes in static fields that other tests share, so they are saved
        // here and put back in the finally block.
        int[] keys = { Settings.leftSoftKey, Settings.middleSoftKey, Settings.rightSoftKey, Settings.clearKey };
        // the emulator's phone: soft keys -6 and -7, fire -5, clear -8
        Settings.leftSoftKey = -6;
        Settings.middleSoftKey = -5;
        Settings.rightSoftKey = -7;
        Settings.clearKey = -8;
        try {
            EntryForm form = new EntryForm(340, false, null);
            MenuCommand side = new MenuCommand(7003, "", 132);
            side.setOptions(new String[] { "N", "S" }, "N");
            form.addItem(side);
            // Pressing and releasing fire on the form's first entry must step its options from N
            // to S.
            form.keyPressed(-5);
            form.keyReleased(-5);
            assertEquals("S", side.label);
        } finally {
            Settings.leftSoftKey = keys[0];
            Settings.middleSoftKey = keys[1];
            Settings.rightSoftKey = keys[2];
            Settings.clearKey = keys[3];
        }
    }
}
