package app.device.NAV;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.device.UI.BitmapFont;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Symbols as SymbolPainter draws them: the roundabout dial and shapes of /res/symbols.dat. */
public class SymbolTest {

    /** A screen device for the images. */
    @BeforeClass
    public static void device() {
        org.microemu.app.Headless.main(new String[] {"--rms", "memory"});
    }

    /** The number of pixels other than white in the rectangle. */
    static int inked(Image image, int x, int y, int w, int h) {
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, x, y, w, h);
        int n = 0;
        for (int c : rgb) {
            if ((c & 0xFFFFFF) != 0xFFFFFF) n++;
        }
        return n;
    }

    @Test
    public void theNextStepsRoundaboutShowsItsExitNumberAtThePanelsRightEdge() {
        SymbolInfo roundabout = new SymbolInfo();
        roundabout.exitAngle = 90; // the exit taken lies to the right
        roundabout.exitNumber = 2; // the second exit
        Image screen = Image.createImage(176, 60);
        // as RouteScreen.drawNextStep: the panel from x 136, 40 wide, whose right edge 176 is the rightEdge (mode 1)
        new SymbolPainter().drawByType(screen.getGraphics(), 33, roundabout, 136, 0, 40, 60, 176, 0, 0xFFFFFF, 0, 1);
        BitmapFont font = BitmapFont.getInstance(0);
        int width = font.textWidth("2");
        assertTrue(inked(screen, 176 - width - 1, 1, width, font.getCellHeight()) > 0);
    }

    @Test
    public void anArcRunsClockwiseFromItsStartAngle() throws Exception {
        // one symbol: an arc in line colour around the middle, radius 40 %, from 90 to 180 degrees (bytes 45, 90)
        byte[] data = new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            1, 0, 0, 100, 100, 0x11, 1, 50, 50, 40, 40, 0, 0, 45, 90};
        SymbolPainter painter = new SymbolPainter();
        RouteTest.set(painter, "symbolData", data);
        painter.symbolCount = 1;
        Image screen = Image.createImage(100, 100);
        painter.drawFromData(screen.getGraphics(), 0, 0, null, 0, 0, 100, 100, 0, 0);
        // the screen's y runs down: from the bottom to the left, the lower left quarter
        assertEquals(100, inked(screen, 25, 60, 10, 10));
        assertEquals(0, inked(screen, 65, 60, 10, 10));
        assertEquals(0, inked(screen, 25, 25, 10, 10));
    }
}
