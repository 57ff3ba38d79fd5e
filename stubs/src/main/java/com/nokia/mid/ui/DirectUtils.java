// Stand-in for a device API: the Nokia UI API's DirectUtils, here a DirectGraphics that works through MIDP 2's
// Image.createRGBImage and Graphics.drawImage/drawRegion, and reads pixels back from MicroEmulator's image behind the Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import org.microemu.device.DisplayGraphics;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new Direct(g);
    }

    static class Direct implements DirectGraphics {
        private final Graphics g;

        Direct(Graphics g) {
            this.g = g;
        }

        public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
                               int width, int height, int manipulation, int format) {
            if (width <= 0 || height <= 0) {
                return;
            }
            boolean swap = (manipulation & 0x1ff) == ROTATE_90 || (manipulation & 0x1ff) == ROTATE_270;
            int outW = swap ? height : width;
            int outH = swap ? width : height;
            int[] argb = new int[width * height];
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int p = pixels[offset + row * scanlength + col] & 0xffff;
                    int a = format == TYPE_USHORT_4444_ARGB && transparency ? (p >> 12) * 0x11 : 0xff;
                    int c = (a << 24) | (((p >> 8) & 15) * 0x110000) | (((p >> 4) & 15) * 0x1100) | ((p & 15) * 0x11);
                    int sx = (manipulation & FLIP_HORIZONTAL) != 0 ? width - 1 - col : col;
                    int sy = (manipulation & FLIP_VERTICAL) != 0 ? height - 1 - row : row;
                    int dx, dy;
                    switch (manipulation & 0x1ff) {
                        case ROTATE_90: dx = sy; dy = width - 1 - sx; break;
                        case ROTATE_180: dx = width - 1 - sx; dy = height - 1 - sy; break;
                        case ROTATE_270: dx = height - 1 - sy; dy = sx; break;
                        default: dx = sx; dy = sy;
                    }
                    argb[dy * outW + dx] = c;
                }
            }
            // drawImage, unlike the emulator's drawRGB, keeps translate, clip and alpha
            g.drawImage(Image.createRGBImage(argb, outW, outH, true), x, y, Graphics.TOP | Graphics.LEFT);
        }

        public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height,
                              int format) {
            // Nokia's call reads pixels from any Graphics, but here one that is not
            // MicroEmulator's DisplayGraphics returns with the array left as it was.
            if (!(g instanceof DisplayGraphics)) {
                return;
            }
            Image screen = ((DisplayGraphics) g).getImage();
            int[] argb = new int[width * height];
            screen.getRGB(argb, 0, width, x + g.getTranslateX(), y + g.getTranslateY(), width, height);
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int c = argb[row * width + col];
                    int p = ((c >> 12) & 0xf00) | ((c >> 8) & 0xf0) | ((c >> 4) & 0xf);
                    if (format == TYPE_USHORT_4444_ARGB) {
                        p |= (c >>> 28) << 12;
                    }
                    pixels[offset + row * scanlength + col] = (short) p;
                }
            }
        }

        public void setARGBColor(int argbColor) {
            // The alpha byte is dropped, so later drawing is opaque, whereas Nokia's call keeps
            // alpha on devices that support it.
            g.setColor(argbColor & 0xffffff);
        }

        public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
            int flips = manipulation & (FLIP_HORIZONTAL | FLIP_VERTICAL);
            int turn = ((manipulation & 0x1ff) + (flips == (FLIP_HORIZONTAL | FLIP_VERTICAL) ? 180 : 0)) % 360;
            boolean mirror = flips == FLIP_HORIZONTAL || flips == FLIP_VERTICAL;
            if (flips == FLIP_VERTICAL) {
                turn = (turn + 180) % 360;
            }
            // Nokia turns counter-clockwise, MIDP's Sprite transforms clockwise.
            int[] plain = {Sprite.TRANS_NONE, Sprite.TRANS_ROT270, Sprite.TRANS_ROT180, Sprite.TRANS_ROT90};
            int[] mirrored = {Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT270, Sprite.TRANS_MIRROR_ROT180,
                    Sprite.TRANS_MIRROR_ROT90};
            int transform = (mirror ? mirrored : plain)[turn / 90];
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
        }
    }
}
