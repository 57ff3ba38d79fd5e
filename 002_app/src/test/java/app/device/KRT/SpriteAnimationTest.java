/*
 * Checks where SpriteAnimation draws map data: hand-built byte arrays with a GEOSPDAT header are
 * painted onto Pen, a Graphics that notes each line and each glyph, and the test compares
 * coordinates. One test checks a number label's glyphs and how the label follows its line when the
 * frame is shifted; the other renders a road into an off-screen picture through a stub
 * DeviceFactory device, picks the road and checks its line where paint puts it on the screen.
 */
package app.device.KRT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.device.MemoryPhone;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;

/** Map pictures: where their lines, labels and the highlight of a picked road land. */
public class SpriteAnimationTest {

    /** A Graphics that notes the lines drawn and the top left corner of each glyph of the bitmap fonts. */
    static final class Pen extends Graphics {
        /**
         * Lines as "x1,y1,x2,y2" strings, and glyph corners as {x, y} arrays.
         */
        final Vector lines = new Vector();
        final Vector glyphs = new Vector();

        public void drawLine(int x1, int y1, int x2, int y2) {
            lines.addElement(x1 + "," + y1 + "," + x2 + "," + y2);
        }

        /**
         * The clip reads back as 1000 x 1000 at 0,0, so a narrower setClip marks a glyph and a
         * setClip of width 1000 is the clip being put back.
         */
        public void setClip(int x, int y, int w, int h) {
            if (w < 1000) glyphs.addElement(new int[] { x, y }); // 1000: the clip put back after a glyph
        }

        public int getClipWidth() {
            return 1000;
        }

        public int getClipHeight() {
            return 1000;
        }

        public int getClipX() {
            return 0;
        }

        public int getClipY() {
            return 0;
        }

        public void setColor(int color) {
        }

        public void fillRect(int x, int y, int w, int h) {
        }

        public void drawImage(Image img, int x, int y, int anchor) {
        }
    }

    /**
     * The buffer is size bytes long: bytes 0-11 hold "GEOSPDAT" and the four-letter format, bytes
     * 12 and 13 the given values, bytes 35 and 37 the extent of 100.
     */
    private static byte[] header(int size, String format, int b12, int b13) {
        byte[] d = new byte[size];
        System.arraycopy(("GEOSPDAT" + format).getBytes(), 0, d, 0, 12);
        d[12] = (byte) b12;
        d[13] = (byte) b13;
        d[35] = 100; // 100 x 100 units: one tile
        d[37] = 100;
        return d;
    }

    /** Format 1: a line from (20,50) to (60,50) and, at (40,50), the number label 42 (encoding 0). */
    private static SpriteAnimation numberedLine() {
        byte[] d = header(114, "TQPQ", 2, 1);
        byte[] entries = {
            8, 0, 1 | 1 << 4, 40, 50, 0, 0, 41, // text: 1-byte coordinates, angle 0, the byte 41
            10, 0, 8, 5, 0, 20, 50, (byte) 164, 124, (byte) 251 // lines: one tile of 5 bytes, +40 in x
        };
        // 8 + 10 = 18 bytes from offset 96 fill the 114-byte buffer to its end.
        System.arraycopy(entries, 0, d, 96, entries.length);
        return new SpriteAnimation(d, d.length);
    }

    /**
     * The top left corner of the first glyph drawn.
     */
    private static int[] firstGlyph(Pen pen) {
        return (int[]) pen.glyphs.elementAt(0);
    }

    @Test
    public void aNumberLabelIsDrawnWithItsDigits() {
        Pen pen = new Pen();
        assertTrue(numberedLine().paintFrame(pen, 0, 1, 0, 0, 100, 100, 0));
        // One glyph for each digit of 42.
        assertEquals(2, pen.glyphs.size()); // "42"
    }

    @Test
    public void aLabelMovesWithItsLineWhenTheFrameIsShiftedDown() {
        Pen still = new Pen(), shifted = new Pen();
        // The two paints differ only in the fourth int argument, 0 against 10: every line y and
        // the label's glyph y move down by 10 while x stays.
        numberedLine().paintFrame(still, 0, 1, 0, 0, 100, 100, 0);
        numberedLine().paintFrame(shifted, 0, 1, 0, 10, 100, 100, 0);
        assertEquals("20,50,60,50", still.lines.elementAt(0)); // y is flipped: 100 - 50
        assertEquals("20,60,60,60", shifted.lines.elementAt(0));
        assertEquals(firstGlyph(still)[1] + 10, firstGlyph(shifted)[1]);
        assertEquals(firstGlyph(still)[0], firstGlyph(shifted)[0]);
    }

    @Test
    public void thePickedRoadIsHighlightedWhereThePictureShowsIt() throws Exception {
        MemoryPhone.fresh();
        // format 2: one road (type 72, level 0) from (20,50) to (60,50); empty record tables from 72
        byte[] d = header(72, "TQP2", 4, 1);
        // The four table fields at 39, 43, 47 and 51 each hold 72, which is d.length.
        for (int i = 0; i < 4; i++) d[39 + 4 * i] = 72;
        byte[] road = { 72, 0, 0, 20, 50, (byte) 164, 124, (byte) 255 };
        System.arraycopy(road, 0, d, 64, road.length);
        final Pen picture = new Pen(), screen = new Pen();
        // createImage with two arguments returns an Image drawn through picture, so what load
        // renders off screen is noted there; every other display call returns null.
        final Object display = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { DeviceDisplay.class },
                new InvocationHandler() {
                    public Object invoke(Object p, Method m, Object[] a) {
                        return m.getName().equals("createImage") && a.length == 2 ? new Image() {
                            public Graphics getGraphics() {
                                return picture;
                            }
                        } : null;
                    }
                });
        // DeviceFactory's static device is swapped for the stub and restored in finally, so later
        // tests see the device they had before.
        Field device = DeviceFactory.class.getDeclaredField("device"); // the phone's, none in the tests
        device.setAccessible(true);
        Object before = device.get(null);
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Device.class },
                new InvocationHandler() {
                    public Object invoke(Object p, Method m, Object[] a) {
                        return m.getName().equals("getDeviceDisplay") ? display : null;
                    }
                }));
        try {
            SpriteAnimation map = new SpriteAnimation(d, d.length);
            // The road from (20,50) lands at 30,60 to 70,60 in the picture: the y flip gives 100 -
            // 50 = 50, then both axes move by the margin of 10.
            assertTrue(map.load(10, 10, 100, 100, 120, 120, 0)); // the picture keeps a margin of 10
            assertTrue(picture.lines.contains("30,60,70,60"));
            // (40,50) lies on the road, so findBest finds it.
            assertTrue(map.findBest(40, 50));
            // Painting at (5,5) moves the picture's line by 5 in each axis: 30+5, 60+5, 70+5.
            assertTrue(map.paint(screen, 5, 5));
            assertTrue(screen.lines.contains("35,65,75,65")); // the road's centre line on the screen
        } finally {
            device.set(null, before);
        }
    }
}
