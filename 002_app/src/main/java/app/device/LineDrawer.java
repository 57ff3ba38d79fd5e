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
    private static final int[] ANGLE_OFFSETS;
    private static final int[] WEIGHTS;

    /**
     * Draws a line width pixels thick as width parallel one-pixel lines at offsets starting at
     * -width/2. Width 3 gives offsets -1, 0, 1; width 4 gives -2 to 1. A width of zero or less
     * draws nothing.
     */
    public static void drawWideLine(final Graphics graphics, final int width, final int x1, final int y1, final int x2, final int y2) {
        final int dx = x2 - x1;
        final int dy = y2 - y1;
        int offset = -width / 2;
        // The labelled block lets the vertical case skip the diagonal branch.
        draw:
        {
            int start;
            // A horizontal line, including a single point, is thickened downward in y.
            if (dy == 0) {
                for (int i = 0; i < width; ++i) {
                    graphics.drawLine(x1, y1 + offset, x2, y2 + offset);
                    ++offset;
                }
            }
            else {
                if (dx == 0) {
                    for (int j = 0; j < width; ++j) {
                        graphics.drawLine(x1 + offset, y1, x2 + offset, y2);
                        ++offset;
                    }
                    break draw;
                }
                int k;
                int lineOffset;
                // Mostly-horizontal lines are stacked in y and mostly-vertical ones in x, so the
                // stroke never collapses to one pixel.
                if (Math.abs(dx) > Math.abs(dy)) {
                    start = -width / 2;
                    k = 0;
                    lineOffset = start;
                }
                else {
                    start = -width / 2;
                    k = 0;
                    lineOffset = start;
                }
                while (k < width) {
                    if (Math.abs(dx) > Math.abs(dy)) {
                        graphics.drawLine(x1, y1 + lineOffset, x2, y2 + lineOffset);
                    }
                    else {
                        graphics.drawLine(x1 + lineOffset, y1, x2 + lineOffset, y2);
                    }
                    ++k;
                    ++lineOffset;
                }
            }
        }
    }

    /**
     * Fills and outlines the pointer shape in the color at centre (x, y) with radius 8, turned by
     * angle.
     */
    public static void drawPointer(final Graphics graphics, final int x, final int y, final int angle, final int color) {
        final int[] xs = new int[ANGLE_OFFSETS.length];
        final int[] ys = new int[ANGLE_OFFSETS.length];
        projectPoints(LineDrawer.ANGLE_OFFSETS, LineDrawer.WEIGHTS, xs, ys, x, y, 8, angle);
        fillPolygonScanlines(graphics, xs, ys, LineDrawer.ANGLE_OFFSETS.length, color, true);
    }

    /**
     * Draws count points as a polyline in the color. Fewer than two points draw nothing, and a
     * thickness of 1 or less uses plain one-pixel lines.
     */
    public static void drawPolyline(final Graphics graphics, final int[] xs, final int[] ys, final int count, final int color, final int thickness) {
        graphics.setColor(color);
        if (thickness > 1) {
            for (int i = 0; i < count - 1; ++i) {
                drawWideLine(graphics, thickness, xs[i], ys[i], xs[i + 1], ys[i + 1]);
            }
        }
        else {
            for (int j = 0; j < count - 1; ++j) {
                graphics.drawLine(xs[j], ys[j], xs[j + 1], ys[j + 1]);
            }
        }
    }

    /**
     * Maps the percent onto the span starting at origin of length span, truncating. percent=25, origin=10, span=200
     * gives 60, or 150 when mirrored is set.
     */
    public static int scaleCoord(final int percent, final int origin, final int span, final boolean mirrored) {
        int result = origin + span * percent / 100;
        if (mirrored) {
            result = 2 * origin + span - result;
        }
        return result;
    }

    /**
     * The radius is size times each weight as a rounded percentage: 8 at weight 85 gives
     * (680+50)/100 = 7. Returns the number of points written.
     */
    public static int projectPoints(final int[] angles, final int[] weights, final int[] xs, final int[] ys, final int x, final int y, final int size, final int angle) {
        for (int i = 0; i < angles.length; ++i) {
            final int pointAngle = angle + angles[i];
            final int pointRadius = (size * weights[i] + 50) / 100;
            xs[i] = x + Trig.cos(pointAngle, pointRadius, false);
            ys[i] = y - Trig.sin(pointAngle, pointRadius, false);
        }
        return angles.length;
    }

    /**
     * Fills the first count entries of coords with rounded percentages of the span from origin. 25% of 200
     * from 10 gives 60, or 160 when mirrored.
     */
    public static void mapCoords(final int count, final int[] percents, final int[] coords, final int origin, final int span, final boolean mirrored) {
        for (int i = 0; i < count; ++i) {
            coords[i] = origin + (span * percents[i] + 50) / 100;
        }
        if (mirrored) {
            for (int j = 0; j < count; ++j) {
                coords[j] = 2 * origin + span - coords[j];
            }
        }
    }

    /**
     * Scanline fill. Edges run only between consecutive points, with no closing edge from last to
     * first, so a closed shape must repeat its first point.
     */
    public static void fillPolygonScanlines(final Graphics graphics, final int[] xs, final int[] ys, final int count, final int color, final boolean outline) {
        // Returns before setColor, so the current colour stays unchanged.
        if (count < 2) {
            return;
        }
        graphics.setColor(color);
        // Each row crosses at most count-1 edges, so 2*count slots always suffice.
        final int[] crossings = new int[2 * count];
        int min = ys[0];
        int max = ys[0];
        for (int i = 1; i < count; ++i) {
            if (min > ys[i]) {
                min = ys[i];
            }
            if (max < ys[i]) {
                max = ys[i];
            }
        }
        // For each row collect the edge crossings, sort them and fill the spans between pairs.
        for (int y = min; y < max; ++y) {
            int crossingCount = 0;
            // Rows run from min up to but not including max, so the lowest row is never filled.
            for (int k = 1; k < count; ++k) {
                final int x1 = xs[k - 1];
                final int y1 = ys[k - 1];
                final int x2 = xs[k];
                final int y2 = ys[k];
                final int edgeTop = Math.min(y2, y1);
                final int edgeBottom = Math.max(y2, y1);
                if (edgeTop <= y && edgeBottom >= y) {
                    if (x1 == x2 && y1 == y2) {
                        continue;
                    }
                    // Horizontal edges add no crossing; their neighbours supply the span ends.
                    if (y1 == y2) {
                        continue;
                    }
                    // An edge counts at its upper y but not its lower one, so a shared vertex is
                    // counted once.
                    if (edgeBottom == y) {
                        continue;
                    }
                    final int dy = y2 - y1;
                    final int dx = x2 - x1;
                    int x;
                    if (x2 == x1) {
                        x = x2;
                    }
                    else {
                        // Solves the edge for x at row y in thousandths and truncates. Edge
                        // (0,0)-(10,20) at row 5 gives 50000/20000 = 2. 1000*x*dy must stay within
                        // int range.
                        x = (1000 * y - (1000 * y2 - 1000 * x2 * dy / dx)) * dx / (dy * 1000);
                    }
                    crossings[crossingCount++] = x;
                }
            }
            for (int l = 0; l < crossingCount; ++l) {
                for (int swap, m = l + 1; m < crossingCount; ++m) {
                    if (crossings[l] > crossings[m]) {
                        swap = crossings[m];
                        crossings[m] = crossings[l];
                        crossings[l] = swap;
                    }
                }
            }
            // Crossings are filled in pairs; an odd last crossing is left unpaired.
            for (int pair = 1; pair < crossingCount; pair += 2) {
                graphics.drawLine(crossings[pair - 1], y, crossings[pair], y);
            }
        }
        // When outline is set, the outline is drawn over the fill.
        if (outline) {
            for (int point = 0; point < count - 1; ++point) {
                graphics.drawLine(xs[point], ys[point], xs[point + 1], ys[point + 1]);
            }
        }
    }
    static {
        ANGLE_OFFSETS = new int[] { 0, 14000, -14000, 0 };
        WEIGHTS = new int[] { 100, 85, 85, 100 };
    }
}
