package app.device;

import javax.microedition.lcdui.Graphics;

import math.Trig;

/**
 * Helpers for drawing lines, thick polylines and filled polygons with integer arithmetic only.
 */
public final class LineDrawer {

    /**
     * Each pointer point is the drawPointer angle argument plus an entry here, at a radius scaled
     * by the matching WEIGHTS percentage. The first and last points are equal so the outline
     * closes.
     */
    private static final int[] OFFSETS_Y;
    private static final int[] WEIGHTS;

    /**
     * Draws a line width pixels thick as width parallel one-pixel lines at offsets starting at
     * -width/2. Width 3 gives offsets -1, 0, 1; width 4 gives -2 to 1. A width of zero or less
     * draws nothing.
     */
    public static void drawWideLine(final Graphics graphics, final int width, final int x1, final int y1, final int x2, final int y2) {
        final int dx = x2 - x1;
        final int dy = y2 - y1;
        int n = -width / 2;
        // The labelled block lets the vertical case skip the diagonal branch.
        Label_0046:
        {
            int n2;
            // A horizontal line, including a single point, is thickened downward in y.
            if (dy == 0) {
                for (int i = 0; i < width; ++i) {
                    graphics.drawLine(x1, y1 + n, x2, y2 + n);
                    ++n;
                }
            }
            else {
                if (dx == 0) {
                    for (int j = 0; j < width; ++j) {
                        graphics.drawLine(x1 + n, y1, x2 + n, y2);
                        ++n;
                    }
                    break Label_0046;
                }
                int k;
                int n3;
                // Mostly-horizontal lines are stacked in y and mostly-vertical ones in x, so the
                // stroke never collapses to one pixel.
                if (Math.abs(dx) > Math.abs(dy)) {
                    n2 = -width / 2;
                    k = 0;
                    n3 = n2;
                }
                else {
                    n2 = -width / 2;
                    k = 0;
                    n3 = n2;
                }
                while (k < width) {
                    if (Math.abs(dx) > Math.abs(dy)) {
                        graphics.drawLine(x1, y1 + n3, x2, y2 + n3);
                    }
                    else {
                        graphics.drawLine(x1 + n3, y1, x2 + n3, y2);
                    }
                    ++k;
                    ++n3;
                }
            }
        }
    }

    /**
     * Fills and outlines the pointer shape in colour n4 at centre (n, n2) with radius 8, turned by
     * n3.
     */
    public static void drawPointer(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        final int[] array = new int[OFFSETS_Y.length];
        final int[] array2 = new int[OFFSETS_Y.length];
        projectPoints(LineDrawer.OFFSETS_Y, LineDrawer.WEIGHTS, array, array2, n, n2, 8, n3);
        fillPolygonScanlines(graphics, array, array2, LineDrawer.OFFSETS_Y.length, n4, true);
    }

    /**
     * Draws n points as a polyline in colour n2. Fewer than two points draw nothing, and a
     * thickness of 1 or less uses plain one-pixel lines.
     */
    public static void drawPolyline(final Graphics graphics, final int[] array, final int[] array2, final int n, final int n2, final int n3) {
        graphics.setColor(n2);
        if (n3 > 1) {
            for (int i = 0; i < n - 1; ++i) {
                drawWideLine(graphics, n3, array[i], array2[i], array[i + 1], array2[i + 1]);
            }
        }
        else {
            for (int j = 0; j < n - 1; ++j) {
                graphics.drawLine(array[j], array2[j], array[j + 1], array2[j + 1]);
            }
        }
    }

    /**
     * Maps percentage n onto the span starting at n2 of length n3, truncating. n=25, n2=10, n3=200
     * gives 60, or 150 when mirrored by b.
     */
    public static int scaleCoord(final int n, final int n2, final int n3, final boolean b) {
        int n4 = n2 + n3 * n / 100;
        if (b) {
            n4 = 2 * n2 + n3 - n4;
        }
        return n4;
    }

    /**
     * The radius is n3 times each weight as a rounded percentage: 8 at weight 85 gives
     * (680+50)/100 = 7. Returns the number of points written.
     */
    public static int projectPoints(final int[] array, final int[] array2, final int[] array3, final int[] array4, final int n, final int n2, final int n3, final int n4) {
        for (int i = 0; i < array.length; ++i) {
            final int n5 = n4 + array[i];
            final int n6 = (n3 * array2[i] + 50) / 100;
            array3[i] = n + Trig.cos(n5, n6, false);
            array4[i] = n2 - Trig.sin(n5, n6, false);
        }
        return array.length;
    }

    /**
     * Fills the first d entries of array2 with rounded percentages of span n2 from n. 25% of 200
     * from 10 gives 60, or 160 when mirrored.
     */
    public static void mapYCoords(final int d, final int[] array, final int[] array2, final int n, final int n2, final boolean b) {
        for (int i = 0; i < d; ++i) {
            array2[i] = n + (n2 * array[i] + 50) / 100;
        }
        if (b) {
            for (int j = 0; j < d; ++j) {
                array2[j] = 2 * n + n2 - array2[j];
            }
        }
    }

    /**
     * Scanline fill. Edges run only between consecutive points, with no closing edge from last to
     * first, so a closed shape must repeat its first point.
     */
    public static void fillPolygonScanlines(final Graphics graphics, final int[] array, final int[] array2, final int d, final int n, final boolean b) {
        // Returns before setColor, so the current colour stays unchanged.
        if (d < 2) {
            return;
        }
        graphics.setColor(n);
        // Each row crosses at most d-1 edges, so 2*d slots always suffice.
        final int[] array3 = new int[2 * d];
        int min = array2[0];
        int max = array2[0];
        for (int i = 1; i < d; ++i) {
            if (min > array2[i]) {
                min = array2[i];
            }
            if (max < array2[i]) {
                max = array2[i];
            }
        }
        // For each row collect the edge crossings, sort them and fill the spans between pairs.
        for (int j = min; j < max; ++j) {
            int n2 = 0;
            // Rows run from min up to but not including max, so the lowest row is never filled.
            for (int k = 1; k < d; ++k) {
                final int n3 = array[k - 1];
                final int n4 = array2[k - 1];
                final int n5 = array[k];
                final int n6 = array2[k];
                final int min2 = Math.min(n6, n4);
                final int max2 = Math.max(n6, n4);
                if (min2 <= j && max2 >= j) {
                    if (n3 == n5 && n4 == n6) {
                        continue;
                    }
                    // Horizontal edges add no crossing; their neighbours supply the span ends.
                    if (n4 == n6) {
                        continue;
                    }
                    // An edge counts at its upper y but not its lower one, so a shared vertex is
                    // counted once.
                    if (max2 == j) {
                        continue;
                    }
                    final int n7 = n6 - n4;
                    final int n8 = n5 - n3;
                    int n9;
                    if (n5 == n3) {
                        n9 = n5;
                    }
                    else {
                        // Solves the edge for x at row j in thousandths and truncates. Edge
                        // (0,0)-(10,20) at row 5 gives 50000/20000 = 2. 1000*x*dy must stay within
                        // int range.
                        n9 = (1000 * j - (1000 * n6 - 1000 * n5 * n7 / n8)) * n8 / (n7 * 1000);
                    }
                    array3[n2++] = n9;
                }
            }
            for (int l = 0; l < n2; ++l) {
                for (int n11, n10 = l + 1; n10 < n2; ++n10) {
                    if (array3[l] > array3[n10]) {
                        n11 = array3[n10];
                        array3[n10] = array3[l];
                        array3[l] = n11;
                    }
                }
            }
            // Crossings are filled in pairs; an odd last crossing is left unpaired.
            for (int n12 = 1; n12 < n2; n12 += 2) {
                graphics.drawLine(array3[n12 - 1], j, array3[n12], j);
            }
        }
        // When b is set, the outline is drawn over the fill.
        if (b) {
            for (int n13 = 0; n13 < d - 1; ++n13) {
                graphics.drawLine(array[n13], array2[n13], array[n13 + 1], array2[n13 + 1]);
            }
        }
    }
    static {
        OFFSETS_Y = new int[] { 0, 14000, -14000, 0 };
        WEIGHTS = new int[] { 100, 85, 85, 100 };
    }
}
