package obtemex;

import com.nokia.mid.ui.DirectGraphics;

class Animation {
    public static byte[][] frameBytes = new byte[4][];
    public static short[][] frameShorts = new short[4][];
    public static int[] frameLengths = new int[4];
    public static byte[] frameWidths = new byte[4]; // scan length and width of each frame
    public static byte[] frameHeights = new byte[4]; // height of each frame
    public static byte[] frameMirrorX = {64, 64, 64, 64}; // right-edge x of each frame
    public static byte[] frameTops = { 37, 22, 20, 17 }; // y of each frame
    public static byte[][] altFrameBytes = new byte[3][];
    public static short[][] altFrameShorts = new short[3][];
    public static int[] altFrameLengths = new int[3];

    boolean compact = false; // false: loops 0-2, true: loops 0-3
    byte frame;
    boolean running;

    boolean mirrored = false;

    public final void start() {
        frame = 0;
        running = true;
    }

    /**
     * Draws one frame per call and then advances. The call after the last frame only clears
     * running.
     */
    public final void update() {
        if (!running)
            return;

        if ((frame >= 3 && !compact) || (frame >= 4 && compact)) {
            running = false;
            return;
}

        // Compact frames 0 to 3 load resources 3 to 6; full frames 0 to 2 load 7 to 9.
        Game.applyPalette(7 + (compact ? frame - 4 : frame));
        if (compact) {
            Game.expandNibbles(frameBytes[frame], frameShorts[frame],frameLengths[frame]);
            // Each frame is drawn twice: first ending at x = frameMirrorX[frame], then mirrored
            // (8192) starting there, giving a symmetric image. frameWidths serves as both scan length
            // and width.
            Game.backDirectGraphics.drawPixels(Game.frameBuffer, false, 0 , frameWidths[frame], frameMirrorX[frame] - frameWidths[frame], frameTops[frame], frameWidths[frame], frameHeights[frame], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            Game.backDirectGraphics.drawPixels(Game.frameBuffer, false, 0 , frameWidths[frame], frameMirrorX[frame], frameTops[frame], frameWidths[frame], frameHeights[frame], DirectGraphics.FLIP_HORIZONTAL, DirectGraphics.TYPE_USHORT_4444_ARGB);
        } else {
            Game.expandNibbles(altFrameBytes[frame], altFrameShorts[frame],3120);
            // mirrored flips the whole 96 by 64 image horizontally rather than changing its colours.
            if (mirrored) {
                Game.backDirectGraphics.drawPixels(Game.frameBuffer, false, 0 , (96), 15, (0 - Game.screenOffsetY),96, 64, DirectGraphics.FLIP_HORIZONTAL, DirectGraphics.TYPE_USHORT_444_RGB);
            } else {
                Game.backDirectGraphics.drawPixels(Game.frameBuffer, false, 0 , (96), 15, (0 - Game.screenOffsetY),96, 64, 0, DirectGraphics.TYPE_USHORT_444_RGB);
            }
        }
        frame++;
    }
}
