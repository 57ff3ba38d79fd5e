import java.awt.*;
import java.awt.geom.*;
import java.awt.image.BufferedImage;
import java.io.*;
import javax.imageio.ImageIO;

/**
 * Draws the plain placeholder images of 002_app: the bitmap fonts /res/f_*.png in the grid that
 * app.device.UI.BitmapFont reads (glyphs side by side, each as wide as its entry in the width
 * table; the vertical sheets hold the same glyphs turned clockwise and stacked), the dialog icon
 * strip, cursor, wait, logo, phone and application icons, /res/symbols.dat (one arrow shape in
 * the layout SymbolPainter reads) and the icon strips that MakeStrings embeds in strings.dat.
 * Run from the repository root: java 002_app/src/main/strings/MakeImages.java
 */
public class MakeImages {
    static String res = "002_app/src/main/resources/", src = "002_app/src/main/strings/";
    static String TEXT = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ ", NUM = "0123456789km.:+H)( ";
    static int[] W5 = {5, 3, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 4, 3, 5, 5, 2, 2, 4, 2, 6, 5, 5, 5, 5, 3, 4, 3, 5, 4,
        6, 4, 4, 4, 6, 6, 6, 6, 5, 5, 6, 6, 2, 4, 6, 5, 7, 6, 6, 6, 6, 6, 6, 6, 6, 6, 8, 6, 6, 5, 2};
    static int[] W6 = {6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 5, 6, 6, 4, 6, 6, 2, 3, 6, 2, 8, 6, 6, 6, 6, 5, 5, 5, 6, 6,
        8, 6, 6, 5, 6, 6, 6, 6, 5, 5, 6, 6, 2, 5, 6, 5, 8, 6, 6, 6, 6, 6, 6, 6, 6, 6, 8, 6, 6, 6, 3};
    static int[] W7 = {7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 6, 7, 7, 6, 7, 7, 3, 4, 7, 3, 9, 7, 7, 7, 7, 6, 6, 6, 7, 7,
        9, 7, 7, 6, 7, 7, 7, 7, 6, 6, 7, 7, 3, 6, 7, 6, 9, 7, 7, 7, 7, 7, 7, 7, 7, 7, 9, 7, 7, 7, 3};
    static int[] W15 = {15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 20, 7, 6, 14, 15, 6, 6, 6};
    static int[] W20 = {20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 28, 8, 7, 18, 20, 7, 7, 8};
    static int[] W24 = {24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 32, 11, 10, 22, 24, 10, 10, 10};
    static Color RED = new Color(0xD00000);

    public static void main(String[] a) throws IOException {
        new File(res + "res").mkdirs();
        new File(res + "icons").mkdirs();
        // name, vertical sheet name, glyphs, widths, cell height, descent, font size, bold, colour
        font("f_nh", "f_nv", TEXT, W6, 12, 3, 10, false, Color.BLACK);
        font("f_nh_w", null, TEXT, W6, 12, 3, 10, false, Color.WHITE);
        font("f_nh_wb", "f_nv_wb", TEXT, W7, 14, 3, 11, true, Color.WHITE);
        font("f_sh", "f_sv", TEXT, W5, 8, 1, 7, false, Color.BLACK);
        font("f_sh_w", null, TEXT, W5, 8, 1, 7, false, Color.WHITE);
        String[] sfx = {"", "_w", "_r"};
        Color[] col = {Color.BLACK, Color.WHITE, RED};
        for (int i = 0; i < 3; i++) {
            font("f_lh" + sfx[i], null, NUM, W15, 21, 3, 21, true, col[i]);
            font("f_lh2" + sfx[i], null, NUM, W20, 32, 5, 28, true, col[i]);
            font("f_lh3" + sfx[i], null, NUM, W24, 32, 5, 34, true, col[i]);
        }

        // dialog icons, 24 px frames: info, done, question, warning, wait
        BufferedImage img = image(120, 24);
        String[] sym = {"i", "\u2713", "?", "!", "\u2026"};
        Color[] bg = {new Color(0x2060C0), new Color(0x20A020), new Color(0x2060C0), RED, new Color(0x808080)};
        for (int i = 0; i < 5; i++) badge(img, i * 24, 0, 24, bg[i], sym[i]);
        save(img, res + "res/icons.png");

        // map cursor: a cross with a ring, drawn centred
        img = image(15, 15);
        Graphics2D g = gfx(img);
        g.setColor(RED);
        g.setStroke(new BasicStroke(2));
        g.drawOval(3, 3, 8, 8);
        g.drawLine(7, 0, 7, 14);
        g.drawLine(0, 7, 14, 7);
        save(img, res + "res/c_arrow.png");

        img = image(16, 16);
        badge(img, 0, 0, 16, new Color(0x808080), "\u2026");
        save(img, res + "res/c_waits.png");

        img = image(24, 24);
        badge(img, 0, 0, 24, new Color(0x2060C0), "N");
        save(img, res + "res/fb.png");
        img = image(32, 32);
        badge(img, 0, 0, 32, new Color(0x2060C0), "N");
        save(img, res + "icons/icon.png");

        // phone: handset outline
        img = image(10, 12);
        g = gfx(img);
        g.setColor(Color.BLACK);
        g.fillRoundRect(1, 0, 8, 12, 3, 3);
        g.setColor(new Color(0xB0E0FF));
        g.fillRect(2, 2, 6, 4);
        save(img, res + "res/phone.png");

        // strings.dat icon strips: flags (16x12: tricolour, English "EN"), POI categories (16x16)
        img = image(32, 12);
        g = gfx(img);
        Color[] tri = {new Color(0xAE1C28), Color.WHITE, new Color(0x21468B)};
        for (int i = 0; i < 3; i++) { g.setColor(tri[i]); g.fillRect(0, 4 * i, 16, 4); }
        g.setColor(new Color(0x21468B));
        g.fillRect(16, 0, 16, 12);
        label(g, 16, 0, 16, 12, "EN", 8, Color.WHITE);
        save(img, src + "icons_flags.png");
        String poi = "FPRHCT";
        Color[] pc = {new Color(0xC06000), new Color(0x2060C0), new Color(0xA02080), new Color(0x208080), RED, new Color(0x404040)};
        img = image(16 * poi.length(), 16);
        for (int i = 0; i < poi.length(); i++) badge(img, 16 * i, 0, 16, pc[i], poi.substring(i, i + 1));
        save(img, src + "icons_poi.png");

        symbols();
    }

    /** one symbol (type 0, variant 0): a filled up arrow in line colour, coordinates in percent */
    static void symbols() throws IOException {
        int[] pts = {50, 5, 88, 45, 63, 45, 63, 95, 37, 95, 37, 45, 12, 45, 50, 5};
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(new byte[8]);
        o.write(1);                       // symbol count
        o.write(new byte[7]);
        o.write(new byte[] {0, 0, 0, 0, 0, 0}); // type, variant, mirror flag, shape data offset
        o.write(new byte[] {1, 12, 5, 88, 95}); // shape count, x bounds, y bounds
        o.write(0x14);                    // filled point list in line colour (fill colour is the background)
        o.write(1);                       // line width
        o.write(pts.length / 2);
        for (int p : pts) o.write(p);
        try (FileOutputStream f = new FileOutputStream(res + "res/symbols.dat")) { o.writeTo(f); }
    }

    static void font(String name, String vname, String chars, int[] w, int h, int descent, int size, boolean bold,
            Color c) throws IOException {
        int total = 0;
        for (int x : w) total += x;
        BufferedImage img = image(total, h), vert = vname == null ? null : image(h, total);
        Font f = new Font("DejaVu Sans", bold ? Font.BOLD : Font.PLAIN, size);
        int x0 = 0;
        for (int i = 0; i < chars.length(); i++) {
            BufferedImage cell = image(w[i], h);
            Graphics2D g = gfx(cell);
            if (h < 20) g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setFont(f);
            g.setColor(c);
            String ch = chars.substring(i, i + 1);
            int sw = g.getFontMetrics().stringWidth(ch);
            if (sw > w[i]) { g.scale(w[i] / (double) sw, 1); sw = w[i]; }
            g.drawString(ch, (w[i] - sw + 1) / 2, h - descent);
            gfx(img).drawImage(cell, x0, 0, null);
            if (vert != null)
                for (int y = 0; y < h; y++)
                    for (int x = 0; x < w[i]; x++) vert.setRGB(h - 1 - y, x0 + x, cell.getRGB(x, y));
            x0 += w[i];
        }
        save(img, res + "res/" + name + ".png");
        if (vert != null) save(vert, res + "res/" + vname + ".png");
    }

    static void badge(BufferedImage img, int x, int y, int s, Color bg, String text) {
        Graphics2D g = gfx(img);
        g.setColor(bg);
        g.fill(new Ellipse2D.Float(x + 1, y + 1, s - 2, s - 2));
        label(g, x, y, s, s, text, s * 2 / 3, Color.WHITE);
    }

    static void label(Graphics2D g, int x, int y, int w, int h, String text, int size, Color c) {
        g.setFont(new Font("DejaVu Sans", Font.BOLD, size));
        FontMetrics m = g.getFontMetrics();
        g.setColor(c);
        g.drawString(text, x + (w - m.stringWidth(text)) / 2, y + (h + m.getAscent() - m.getDescent()) / 2);
    }

    static BufferedImage image(int w, int h) { return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB); }

    static Graphics2D gfx(BufferedImage img) {
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        return g;
    }

    static void save(BufferedImage img, String path) throws IOException { ImageIO.write(img, "png", new File(path)); }
}
