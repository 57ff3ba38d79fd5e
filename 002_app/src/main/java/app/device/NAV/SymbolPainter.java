/*
 * Draws navigation symbols onto a MIDP Graphics in three ways: a rotated eight-point pointer
 * polygon, a dial made of a ring arc, needles and an exit number, and vector shapes read from a
 * packed resource file. drawByType sorts a symbol type number into the dial, the data-driven
 * symbol with count labels, or the plain data-driven symbol. Every drawing path shares the two
 * 16-entry point buffers and the current line and fill colors, and each public draw call sets
 * those colors before drawing. The symbol file is loaded on the first data-driven call and kept
 * for later calls.
 */
package app.device.NAV;

import app.device.LineDrawer;
import app.device.RecordStorage;
import app.device.IO.HttpTask;
import app.device.UI.BitmapFont;
import math.Trig;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class SymbolPainter
{
    /**
     * Paired angle and width tables for LineDrawer.projectPoints, eight entries each; the first
     * and last entries are equal, so the projected outline ends where it starts.
     */
    private static final int[] sectorAngles = {0, 4500, 2500, 16500, -16500, -2500, -4500, 0};
    private static final int[] sectorWidths = {100, 60, 50, 80, 80, 50, 60, 100};
    private static final int[] altSectorAngles = {0, 5000, 1100, 16900, -16900, -1100, -5000, 0};
    private static final int[] altSectorWidths = {100, 61, 51, 51, 51, 51, 61, 100};
    /**
     * Scratch vertex buffers reused by every shape; a data shape with more than 16 points would
     * not fit.
     */
    private int[] xPoints = new int[16];
    private int[] yPoints = new int[16];
    /**
     * White (0xFFFFFF) fill and black line by default; reset restores these two values.
     */
    private int fillColor = 16777215;
    private int lineColor = 0;
    /**
     * Number of entries in the symbol index, set from the resource header on first load.
     */
    public int symbolCount;
    private byte[] symbolData;

    public final void reset() {
        lineColor = 0;
        fillColor = 16777215;
    }

    /**
     * Sets the line color and a white fill, projects the chosen table around the centre at the
     * given radius and angle, then fills the eight vertices with the line color; always returns
     * true.
     */
    public final boolean drawPointer(Graphics g, boolean alt, int angle, int centerX, int centerY, int radius, int color) {
        this.lineColor = color;
        this.fillColor = 16777215;
        
        if (alt) {
            LineDrawer.projectPoints(altSectorAngles, altSectorWidths, this.xPoints, this.yPoints, centerX, centerY, radius, angle);
        } else {
            LineDrawer.projectPoints(sectorAngles, sectorWidths, this.xPoints, this.yPoints, centerX, centerY, radius, angle);
        }
        
        // The vertex count comes from sectorAngles for both tables, which works because both hold
        // eight entries.
        LineDrawer.fillPolygonScanlines(g, this.xPoints, this.yPoints, sectorAngles.length, this.lineColor, false);
        return true;
    }

    public final boolean drawByType(Graphics g, int symbolType, SymbolInfo symbolInfo, int x, int y, int w, int h, int rightEdge, int lineColor, int fillColor, int flags, int mode) {
        int alignFlags;
        this.lineColor = lineColor;
        this.fillColor = fillColor;
        // Keeps only bits 4 and 8, which drawFromData treats as left alignment (4) or right
        // alignment (8); the value 12 matches neither case.
        alignFlags = flags & 12;
        switch(symbolType) {
        case 33:
        case 34:
        case 35:
        case 36:
        case 37:
            return drawDial(g, symbolType, symbolInfo, x, y, w, h, rightEdge, mode);

        case 17:
        case 20:
        case 25:
        case 28:
        case 48:
        case 49:
        case 55:
        case 56:
            // These types draw their stored shape first and may then add count labels.
            return drawDialLabels(g, symbolType, symbolInfo, x, y, w, h, rightEdge, alignFlags, mode);
        }
        
        // Every other type is looked up in the symbol file by type and subtype, with -1 meaning no
        // fixed index.
        return drawFromData(g, -1, symbolType, symbolInfo, x, y, w, h, alignFlags, mode);
    }

    /**
     * Returns false without drawing when symbolInfo is null; otherwise draws and returns true.
     */
    private boolean drawDial(Graphics g, int symbolType, SymbolInfo symbolInfo, int x, int y, int w, int h, int rightEdge, int mode) {
        int offsetX = 0;
        int offsetY = 0;
        int p = 0;
        int fixedAngle = 0;
        int fullCircle = 0;
        if (symbolInfo == null) {
            return false;
        }
        // Types 34, 35 and 36 fix the exit angle at 270, 90 and 180 degrees, type 37 asks for a
        // full ring, and type 33 takes symbolInfo.exitAngle.
        switch(symbolType) {
        case 34:
            fixedAngle = 1;
            p = 270;
            break;
        case 35:
            fixedAngle = 1;
            p = 90;
            break;
        case 36:
            fixedAngle = 1;
            p = 180;
            break;
        case 37:
            fullCircle = 1;
            break;
        default:
            p = symbolInfo.exitAngle;
            break;
        }
        int ringRadius;
        int needleLength;
        int width;
        // In mode 2 the dial is larger and moves off centre. For example, with w = 100 the ring
        // radius is 22, the needle 50 long and the band 8 wide, giving radii 14 and 30; the dial
        // moves 22 sideways, or down 11 when p is exactly 180.
        if (mode == 2) {
            ringRadius = 22 * w / 100;
            needleLength = 50 * w / 100;
            width = 8 * w / 100;
            if (p < 180) {
                offsetX = -ringRadius;
            } else
            if (p > 180) {
                offsetX = ringRadius;
            } else {
                offsetY = ringRadius / 2;
            }
        } else {
            // For w = 100 the ring radius is 18, the needle 40 long and the band 6 wide, giving
            // inner radius 12 and outer radius 24.
            ringRadius = 18 * w / 100;
            needleLength = 40 * w / 100;
            width = 6 * w / 100;
        }
        int innerRadius = ringRadius - width;
        int outerRadius = ringRadius + width;
        int halfWidth = width;
        int centerX = x + w / 2 + offsetX;
        int centerY = y + h / 2 + offsetY;
        // Pass 0 paints the background disk and pass 1 draws the needles on top of it; the ring is
        // drawn after the loop, so it covers the needle bases.
        for (int pass = 0; pass < 2; pass++) {
            if (pass != 0) {
                // Two needles: -2 at angle 0 and -1 at p, which also gets an arrow head; both
                // indices are negative, so both are filled.
                for (int needle = -2; needle < 0; needle++) {
                    int needleAngle;
                    switch (needle) {
                        case -2:
                            needleAngle = 0;
                            break;
                        case -1:
                            needleAngle = p;
                            break;
                        default:
                            needleAngle = symbolInfo.exitAngles[needle];
                            break;
                    }
                    
                    // angles are in hundredths of a degree, measured from north
                    int direction = 9000 - 100 * needleAngle;
                    int startX = centerX;
                    int startY = centerY;
                    int tipX = centerX + Trig.cos(direction, needleLength, false);
                    int tipY = centerY + Trig.sin(direction, needleLength, false);
                    // (dx, dy) is perpendicular to the needle with length halfWidth, so the four
                    // corners make a strip 2 * halfWidth wide; the fifth point repeats the first
                    // to close it.
                    int dx = -Trig.sin(direction, halfWidth, false);
                    int dy = Trig.cos(direction, halfWidth, false);
                    this.xPoints[0] = startX - dx;
                    this.yPoints[0] = startY - dy;
                    this.xPoints[1] = tipX - dx;
                    this.yPoints[1] = tipY - dy;
                    this.xPoints[2] = tipX + dx;
                    this.yPoints[2] = tipY + dy;
                    this.xPoints[3] = startX + dx;
                    this.yPoints[3] = startY + dy;
                    this.xPoints[4] = startX - dx;
                    this.yPoints[4] = startY - dy;
                    if (needle < 0) {
                        LineDrawer.fillPolygonScanlines(g, this.xPoints, this.yPoints, 5, this.lineColor, false);
                    } else {
                        LineDrawer.drawPolyline(g, this.xPoints, this.yPoints, 5, this.lineColor, 2);
                    }
                    if (needle == -1) {
                        // arrow head at the needle tip
                        int arrowX = 3 * dx;
                        int arrowY = 3 * dy;
                        this.xPoints[0] = tipX - arrowX;
                        this.yPoints[0] = tipY - arrowY;
                        this.xPoints[1] = tipX + arrowY;
                        this.yPoints[1] = tipY - arrowX;
                        this.xPoints[2] = tipX + arrowX;
                        this.yPoints[2] = tipY + arrowY;
                        this.xPoints[3] = tipX - arrowX;
                        this.yPoints[3] = tipY - arrowY;
                        LineDrawer.fillPolygonScanlines(g, this.xPoints, this.yPoints, 4, this.lineColor, false);
                    }
                }
            }
            if (pass == 0) {
                g.setColor(this.fillColor);
                g.fillArc(centerX - outerRadius, centerY - outerRadius, outerRadius * 2, outerRadius * 2, 0, 360);
            }
        }

        // An angle of 0 or type 37 becomes a full 360-degree sweep.
        if (p == 0 || fullCircle != 0) {
            p = 360;
        }
        // The filled sector is one pixel larger on every side than the outer outline, so no
        // background gap shows between them.
        g.setColor(this.lineColor);
        // The arc starts at the bottom (-90). hasLaneLeft sweeps the remaining 360 - p
        // degrees the other way.
        g.fillArc(centerX - outerRadius - 1, centerY - outerRadius - 1, (outerRadius * 2) + 2, (outerRadius * 2) + 2, -90, symbolInfo.hasLaneLeft ? -(360 - p) : p);
        g.setColor(this.fillColor);
        // Filling the inner disk with the fill color cuts the sector down to a band between the
        // two radii; its 1-pixel inset keeps it inside the inner outline drawn next.
        g.fillArc(centerX - innerRadius + 1, centerY - innerRadius + 1, (innerRadius * 2) - 1, (innerRadius * 2) - 1, 0, 360);
        g.setColor(this.lineColor);
        g.drawArc(centerX - outerRadius, centerY - outerRadius, outerRadius * 2, outerRadius * 2, 0, 360);
        g.setColor(this.lineColor);
        g.drawArc(centerX - innerRadius, centerY - innerRadius, innerRadius * 2, innerRadius * 2, 0, 360);
        String value = "" + symbolInfo.exitNumber;

        switch (mode) {
        case 1: {
            BitmapFont bitmapFont = BitmapFont.getInstance(0);
            bitmapFont.drawString(g, value, rightEdge - bitmapFont.textWidth(value) - 1, y + 1, 0);
            break;
        }
        // Mode 2 shows the dial without the exit number.
        case 2:
            return true;

        default: {
            BitmapFont bitmapFont = BitmapFont.getInstance(5);
            int textX = rightEdge - bitmapFont.textWidth(value) - 1;
            // The number is right-aligned one pixel before rightEdge and then moved left by w / 7,
            // which is 10 pixels when w = 70.
            bitmapFont.drawString(g, value, textX - w / 7, y + 1, 0);
            break;
        }
        }

        return true;
    }

    /**
     * Always returns true, even when the stored symbol could not be drawn.
     */
    private boolean drawDialLabels(Graphics g, int symbolType, SymbolInfo symbolInfo, int x, int y, int w, int h, int rightEdge, int flags, int mode) {
        drawFromData(g, -1, symbolType, symbolInfo, x, y, w, h, flags, mode);

        // Counts are shown only when showDialCounts is set in mode 0 and at least one count exceeds 1.
        // Each zero count is then skipped.
        if (symbolInfo != null && RecordStorage.showDialCounts && mode == 0) {
            Font font = BitmapFont.getLargeBoldFont();
            int fontHeight = font.getHeight();
            g.setFont(font);
            
            int bottomCount = symbolInfo.bottomCount;
            int leftCount = symbolInfo.leftCount;
            int rightCount = symbolInfo.rightCount;
            
            if (bottomCount > 1 || leftCount > 1 || rightCount > 1) {
                if (leftCount != 0) {
                    String labelStr = "" + leftCount;
                    // The left label ends at x; for h = 100 it sits 5 pixels above y.
                    int labelX = x + 0 * w / 100 - font.stringWidth(labelStr);
                    int labelY = y + -5 * h / 100;
                    // The left label ends at x and is clamped to the screen edge. The right label
                    // starts at x + w and is clamped to rightEdge.
                    if (labelX < 0) {
                        labelX = 0;
                    }
                    g.drawString(labelStr, labelX, labelY, Graphics.TOP | Graphics.LEFT);
                }
                
                if (rightCount != 0) {
                    String labelStr = "" + rightCount;
                    // The right label starts at the symbol's right edge x + w.
                    int labelX = x + 100 * w / 100;
                    int labelY = y + -5 * h / 100;
                    if (labelX > rightEdge) {
                        labelX = rightEdge;
                    }
                    g.drawString(labelStr, labelX, labelY, Graphics.TOP | Graphics.LEFT);
                }
                
                if (bottomCount != 0) {
                    // The trailing space is included in the width, so the text ends one
                    // space-width before 38% of w; subtracting fontHeight puts its bottom near 95%
                    // of h.
                    String labelStr = bottomCount + " ";
                    g.drawString(labelStr, x + 38 * w / 100 - font.stringWidth(labelStr), y + 95 * h / 100 - fontHeight, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        return true;
    }

    /**
     * Draws one stored symbol scaled into the box (x, y, w, h), chosen either by index or by type
     * and subtype; returns false when the file is missing, empty or the index is out of range.
     */
    public final boolean drawFromData(Graphics g, int symbolIndex, int symbolType, SymbolInfo symbolInfo, int x, int y, int w, int h, int flags, int mode) {
        // Loaded once and kept; if the read fails the field stays null, so the next call tries
        // again.
        if (this.symbolData == null) {
            this.symbolData = HttpTask.readResource("/res/symbols.dat");

            if (this.symbolData == null) {
                return false;
            }
            // The header count is a signed byte at offset 8, so a value above 127 reads as
            // negative and the check below rejects it.
            symbolCount = this.symbolData[8];
        }

        if (symbolCount <= 0) {
            return false;
        }

        byte[] data = this.symbolData;
        int entry;
        // the index table starts at offset 16, six bytes per symbol
        if (symbolIndex < 0) {
            // Without symbolInfo only variant 0 is looked for; in mode 2 any variant below 10 also
            // falls back to 0.
            int variant = symbolInfo != null ? symbolInfo.subType : 0;
            if (mode == 2 && variant < 10) {
                variant = 0;
            }

            // Linear scan for an entry whose two-byte type and variant byte both match.
            entry = 16;
            int n;
            for (n = 0; n < symbolCount
            && (HttpTask.readUnsignedShort(data, entry + 0) != symbolType
            || data[entry + 2] != variant);
            n++, entry += 6) {
            }

            // If no entry matches the exact variant, the scan is repeated for variant 0 of the
            // same type.
            if (n >= symbolCount && variant != 0) {
                entry = 16;
                for (n = 0; n < symbolCount
                && (HttpTask.readUnsignedShort(data, entry + 0) != symbolType || data[entry + 2] != 0);
                n++, entry += 6) {
                }
            }

            // If the type is still not found, the first entry in the table is used.
            if (n >= symbolCount) {
                entry = 16;
            }
        } else {
            // Only indexes of 0 or more reach this branch, so the upper bound is the only check
            // needed.
            if (symbolIndex >= symbolCount) {
                return false;
            }

            entry = 16 + symbolIndex * 6;
        }
        
        // Each index entry holds the type in bytes 0 and 1, the variant in byte 2, a mirror flag
        // in byte 3 and, in bytes 4 and 5, an offset counted from the end of the table. With 10
        // symbols the table ends at 16 + 60 = 76, so offset 100 gives record position 176.
        boolean mirrored = data[entry + 3] != 0;
        int pos = 16 + 6 * symbolCount + HttpTask.readUnsignedShort(data, entry + 4);
        // A record starts with its shape count and a bounding box (x0, y0, x1, y1) stored as
        // signed bytes.
        byte shapeCount = data[pos++];
        xPoints[0] = data[pos++];
        yPoints[0] = data[pos++];
        xPoints[1] = data[pos++];
        yPoints[1] = data[pos++];
        // For alignment only the box's x range is mapped across w and ordered. Flag 4 moves x so
        // the box's left edge lands on x, and flag 8 moves it so the right edge lands on x + w.
        if (flags != 0) {
            LineDrawer.mapCoords(2, xPoints, xPoints, 0, w, mirrored);
            if (xPoints[1] < xPoints[0]) {
                int swap = xPoints[0];
                xPoints[0] = xPoints[1];
                xPoints[1] = swap;
            }

            if (flags == 4) {
                x -= xPoints[0];
            }

            if (flags == 8) {
                x = x + w - xPoints[1];
            }
        }

        for (int s = 0; s < shapeCount; s++) {
            byte shapeFlags = data[pos++];
            int color;
            // When both bits 0x10 and 0x40 are clear, the shape has its own color taking 6 bytes.
            // Otherwise bit 0x40 picks the fill color, and the line color is used when only 0x10
            // is set.
            if ((shapeFlags & 0x50) == 0) {
                color = HttpTask.readColor(data, pos);
                pos += 6;
            } else {
                color = (shapeFlags & 0x40) == 0 ? lineColor : fillColor;
            }
            // Bit 0x20 keeps a shape unmirrored even when the symbol is mirrored.
            boolean flip = mirrored && (shapeFlags & 0x20) == 0;
            byte lineWidth = data[pos++];
            // Low bits equal to 1 mark an arc record; any other value is a point list, filled when
            // bit 4 is set and otherwise stroked with lineWidth.
            if ((shapeFlags & 3) != 1) {
                byte pointCount = data[pos++];
                for (int n = 0; n < pointCount; n++) {
                    this.xPoints[n] = data[pos++];
                    this.yPoints[n] = data[pos++];
                }

                // Only x can be mirrored; y is always scaled straight into the box.
                LineDrawer.mapCoords(pointCount, this.xPoints, this.xPoints, x, w, flip);
                LineDrawer.mapCoords(pointCount, this.yPoints, this.yPoints, y, h, false);
                if ((shapeFlags & 4) != 0) {
                    LineDrawer.fillPolygonScanlines(g, this.xPoints, this.yPoints, pointCount, color, false);
                } else {
                    LineDrawer.drawPolyline(g, this.xPoints, this.yPoints, pointCount, color, lineWidth);
                }
            } else {
                // elliptic sector with an optional inner cut-out
                int arcX = LineDrawer.scaleCoord(data[pos + 0], x, w, false);
                int arcY = LineDrawer.scaleCoord(data[pos + 1], y, h, false);
                int radiusX = LineDrawer.scaleCoord(data[pos + 2], 0, w, false);
                int radiusY = LineDrawer.scaleCoord(data[pos + 3], 0, h, false);
                int innerX = LineDrawer.scaleCoord(data[pos + 4], 0, w, false);
                int innerY = LineDrawer.scaleCoord(data[pos + 5], 0, h, false);
                // Angles are stored halved in one unsigned byte each, so a byte value of 45 means
                // 90 degrees.
                int fromAngle = 2 * (data[pos + 6] & 0xff);
                int toAngle = 2 * (data[pos + 7] & 0xff);
                // Mirroring reflects each angle about 90 degrees, for example 0 becomes 180 and 90
                // stays 90.
                int startAngle = flip ? (180 - fromAngle) : fromAngle;
                int endAngle = flip ? (180 - toAngle) : toAngle;
                pos += 8;
                g.setColor(color);
                // The stored angles turn the opposite way from the Graphics ones, so they are
                // negated: from 0 to 90 gives start 0 and sweep -90.
                g.fillArc(arcX - radiusX, arcY - radiusY, 2 * radiusX, 2 * radiusY, -startAngle, startAngle - endAngle);
                // An inner radius of zero means no cut-out; otherwise the same sector is refilled
                // with the fill color at the inner radii.
                if (innerX > 0) {
                    g.setColor(this.fillColor);
                    g.fillArc(arcX - innerX, arcY - innerY, 2 * innerX, 2 * innerY, -startAngle, startAngle - endAngle);
                }
            }
        }

        return true;
    }
}
