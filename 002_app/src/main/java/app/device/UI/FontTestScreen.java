/*
 * Paints a font sample page: three bitmap fonts picked by index (3, 0, 5), then six platform fonts
 * from small plain to large bold. Each line is labelled with its loop index and measured height
 * and stacked by that height. show puts a fresh instance on display.
 */
package app.device.UI;

import app.device.ScreenManager;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class FontTestScreen extends ScreenCanvas {

    protected final void paintContent(Graphics g) {
        int y;
        BitmapFont bf = null;
        Font pf = null;

        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());

        g.setColor(0x000000);
        y = 4;

        for (int i = 0; i < 3; i++) {
            switch (i) {
                case 0:
                    bf = BitmapFont.getInstance(3);
                    break;
                case 1:
                    bf = BitmapFont.getInstance(0);
                    break;
                case 2:
                    bf = BitmapFont.getInstance(5);
                    break;
            }
            // Rows advance by exactly the cell height, so the sample lines touch with no gap,
            // which makes font heights easy to compare.
            int h = bf.getCellHeight();
            // The label carries the index and height; for example, a 12-pixel font at index 0
            // prints "B0 (12) 123ABCabc".
            bf.drawString(g, "B" + i + " (" + h + ") 123ABCabc", 4, y, 0);
            y += h;
        }

        for (int i = 0; i < 6; i++) {
            switch (i) {
                case 0: pf = BitmapFont.getSmallPlainFont(); break;
                case 1: pf = BitmapFont.getSmallBoldFont(); break;
                case 2: pf = BitmapFont.getMediumPlainFont(); break;
                case 3: pf = BitmapFont.getMediumBoldFont(); break;
                case 4: pf = BitmapFont.getLargePlainFont(); break;
                case 5: pf = BitmapFont.getLargeBoldFont(); break;
            }
            // Platform fonts advance by getHeight, continuing below the last bitmap row.
            int h = pf.getHeight();
            String s = "S" + i + " (" + h + ") 123ABCabc";
            g.setFont(pf);
            g.drawString(s, 4, y, Graphics.TOP | Graphics.LEFT);
            y += h;
        }
    }

    public static void show() {
        ScreenManager.show(new FontTestScreen());
    }
}
