/*
 * Reads a binary buffer whose header selects one of two formats and renders its content as lines,
 * filled shapes, angled text and boxed labels, scaled from the buffer's own coordinate units to
 * pixels. The constructor validates the header. load then paints once into an offscreen Image, and
 * paint copies that image and overlays highlighted segments; paintFrame instead draws the first
 * format straight onto a caller's Graphics. For the second format, painting also records where
 * runs of section types lie, and findBest later searches the level run for the shape nearest a
 * point, collecting its segments and strings into an Address. The scale and offset fields are
 * shared by the scaling code of drawLines, drawText, drawShape and drawItem, so every entry point
 * sets them before walking the data.
 */
package app.device.KRT;

import app.device.LineDrawer;
import app.device.Strings;
import app.device.ADR.Address;
import app.device.IO.HttpTask;
import app.device.UI.BitmapFont;
import math.Trig;
import math.Vec2;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Only clearSelection and findBest are synchronized; load, paint and paintFrame read and write the
 * same fields without locking.
 */
public final class SpriteAnimation {

    private byte[] data;
    /**
     * Only the first dataSize bytes are read; parseHeader rejects a buffer shorter than this.
     */
    private int dataSize;
    /**
     * Set by parseHeader and cleared when load or paintFrame catches any Throwable; once false,
     * every public drawing call returns false.
     */
    private boolean valid;
    /**
     * 1 or 2 after a successful parse; load uses it to choose paintBlocks or paintLayers.
     */
    private int format;

    private Image image;
    /**
     * The map extent in source units. Every scaled coordinate divides by these, so a zero value
     * raises ArithmeticException wherever a point is scaled.
     */
    private int widthUnits;
    private int heightUnits;
    /**
     * Tiles are 250 units square, so tilesX and tilesY are ceiling divisions and tileCount is the
     * number of two-byte size entries drawLines expects.
     */
    private int tilesX;
    private int tilesY;
    private int tileCount;
    /**
     * The anchor is set by load and paintFrame; paintSegments adds it to the paint position so
     * overlays line up with the image.
     */
    private int anchorX;
    private int anchorY;
    private int frameWidth;
    private int frameHeight;
    /**
     * Copies of the frame size used as the pixel extent in all scaling; drawPath also uses them as
     * the image edge.
     */
    private int scaleWidth;
    private int scaleHeight;
    /**
     * Added after scaling. It equals the anchor while painting the image and becomes paint
     * position plus anchor in paintSegments.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Negative values widen strokes, 4 and above drop outlines, above 5 hides labels, and only
     * values below 3 show table 0 text.
     */
    private int detailLevel;
    /**
     * Only case 69 of drawShape reads this.
     */
    private boolean enableFill = true;
    /**
     * Color and width for type 15 lines in drawLines; load sets fixed values, paintFrame takes the
     * caller's.
     */
    private int lineColor;
    private int lineWidth;

    /**
     * Point given to findBest in unscaled source units, the same units as the xs and ys that
     * recordNearest compares it with.
     */
    private int targetX;
    private int targetY;

    /**
     * Byte offsets from the format 2 header; they stay 0 for format 1.
     */
    private int sectionsEnd;
    private int table1Start;
    private int table2Start;
    private int tablesEnd;

    /**
     * Byte offsets of contiguous section runs found by updateRuns during the first pass of
     * paintLayers. A start of 0 means no run, since sections begin at 64; an end is the first
     * section of another kind or, via closeRuns, sectionsEnd.
     */
    private int recordRunStart;
    private int recordRunEnd;
    private int lineRunStart;
    private int lineRunEnd;
    private int areaRunStart;
    private int areaRunEnd;
    private int topRunStart;
    private int topRunEnd;
    private int levelRunStart;
    private int levelRunEnd;

    /**
     * 250 means no level; selectedShape holds a byte offset used as a shape id, and selectedDepth
     * indexes table 2 for the subtitle.
     */
    private int selectedLevel;
    private int selectedShape;
    private int selectedDepth;
    /**
     * -1 accepts any shape of the selected level in addSegment; otherwise only the shape with this
     * id is kept.
     */
    private int targetShape;

    private int bestLevel;
    private int bestShape;
    /**
     * -1 means no segment has been measured yet in the current findBest search.
     */
    private int bestDistance;

    /**
     * Scratch vectors reused for every segment, so recordNearest allocates nothing per segment.
     */
    private Vec2 pointA;
    private Vec2 pointB;
    private Vec2 origin;
    private Vec2 result;

    /**
     * Filled by findBest and copied into info; cleared by clearSelection.
     */
    private String title;
    private String subtitle;
    private String caption;
    private Address info;

    /**
     * Parallel arrays of up to 32 highlighted shapes, valid for indexes below segmentCount.
     */
    private int segmentCount;
    private int[] segmentIds;
    private int[] segmentPointCounts;
    private int[][] segmentXs;
    private int[][] segmentYs;

    /**
     * size may be smaller than data.length. A bad header never throws here; it only leaves isValid
     * false.
     */
    public SpriteAnimation(byte[] data, int size) {
        this.selectedLevel = 250;
        this.selectedShape = 0;
        this.selectedDepth = 250;
        this.pointA = new Vec2();
        this.pointB = new Vec2();
        this.origin = new Vec2();
        this.result = new Vec2();
        this.data = data;
        this.dataSize = size;
        this.valid = parseHeader();
    }

    // Checks the file signature and format tag and reads the header fields.
    private boolean parseHeader() {
        // The buffer must actually hold dataSize bytes, and 12 bytes are needed for the signature
        // and format tag.
        if (this.data == null || this.data.length < this.dataSize) {
            return false;
        }
        if (this.dataSize < 12) {
            return false;
        }
        int off = 0;
        // Eight signature bytes at offsets 0 to 7; any mismatch rejects the buffer.
        if (this.data[off++] != 71 || this.data[off++] != 69 ||
                this.data[off++] != 79 || this.data[off++] != 83 ||
                this.data[off++] != 80 || this.data[off++] != 68 ||
                this.data[off++] != 65 || this.data[off++] != 84) {
            return false;
        }
        // Because && stops at the first mismatch, off may have advanced only partway through the
        // tag, which is why the next branch compares the fixed offsets 8 to 11 instead of using
        // off.
        if (this.data[off++] == 84 && this.data[off++] == 81 &&
                this.data[off++] == 80 && this.data[off++] == 50) {
            this.format = 2;
            // Format 2 needs its 64-byte header, since sections start at 64, and bytes 12 and 13
            // must hold 4 and 1.
            if (this.dataSize < 64) return false;
            off = 12;
            if (this.data[off++] != 4 || this.data[off++] != 1) return false;
            // The four section and table offsets are little-endian ints at 39, 43, 47 and 51.
            off = 39;
            this.sectionsEnd = HttpTask.readIntLE(this.data, off);
            this.table1Start = HttpTask.readIntLE(this.data, off + 4);
            this.table2Start = HttpTask.readIntLE(this.data, off + 8);
            this.tablesEnd = HttpTask.readIntLE(this.data, off + 12);
            // Format 2 layout: shape sections run from 64 to sectionsEnd. Three record tables
            // follow: [sectionsEnd, table1Start), [table1Start, table2Start) and [table2Start,
            // tablesEnd). Each later loop is bounded by these offsets, so they must be ascending
            // and lie inside dataSize.
            if (this.sectionsEnd < 0 || this.sectionsEnd > this.table1Start ||
                    this.table1Start > this.table2Start ||
                    this.table2Start > this.tablesEnd ||
                    this.tablesEnd > this.dataSize) {
                return false;
            }
        } else if (this.data[8] == 84 && this.data[9] == 81 &&
                this.data[10] == 80 && this.data[11] == 81) {
            this.format = 1;
            // Format 1 needs 96 bytes because its entries start at offset 96, and bytes 12 and 13
            // must hold 2 and 1.
            if (this.dataSize < 96) return false;
            off = 12;
            if (this.data[off++] != 2 || this.data[off++] != 1) return false;
        } else {
            return false;
        }

        // Both formats keep width and height at 35 and 37.
        off = 35;
        this.widthUnits = HttpTask.readUnsignedShort(this.data, off);
        this.heightUnits = HttpTask.readUnsignedShort(this.data, off + 2);
        // Example: widthUnits 600 gives (600 + 249) / 250 = 3 tiles, 500 gives exactly 2, and 0
        // gives 0 so no tile data is read.
        this.tilesX = (this.widthUnits + 250 - 1) / 250;
        this.tilesY = (this.heightUnits + 250 - 1) / 250;
        this.tileCount = this.tilesX * this.tilesY;

        return true;
    }

    /**
     * Drops the highlight and strings, so paint then draws only the image and getInfo returns
     * null. selectedShape and targetShape keep their values.
     */
    public final synchronized void clearSelection() {
        this.selectedLevel = 250;
        this.selectedDepth = 250;
        this.title = null;
        this.subtitle = null;
        this.caption = null;
        this.info = null;
        this.segmentCount = 0;
        this.segmentIds = null;
        this.segmentPointCounts = null;
        this.segmentXs = null;
        this.segmentYs = null;
    }

    public final boolean isValid() {
        return this.valid;
    }

    public final boolean hasImage() {
        return this.image != null;
    }

    /**
     * paint returns false until load builds a new image.
     */
    public final void releaseImage() {
        this.image = null;
    }

    /**
     * x and y become the anchor and drawing offset, sw and sh the scaled size, and cw and ch the
     * image size. Any Throwable, including running out of memory in createImage, leaves the object
     * invalid with no image.
     */
    public final boolean load(int x, int y, int sw, int sh, int cw, int ch, int detail) {
        // Setting a value that is later rejected is harmless, because valid must already be true
        // for drawing to start.
        if (!this.valid) return false;
        try {
            this.anchorX = x;
            this.anchorY = y;
            this.frameWidth = sw;
            this.frameHeight = sh;
            this.detailLevel = detail;

            // The image is drawn at its own origin, so the offset is just the anchor;
            // paintSegments later changes these fields.
            this.offsetX = this.anchorX;
            this.offsetY = this.anchorY;
            this.scaleWidth = this.frameWidth;
            this.scaleHeight = this.frameHeight;

            // The image size cw by ch is independent of the scaled size sw by sh, which only
            // drives coordinate scaling.
            this.image = Image.createImage(cw, ch);
            Graphics g = this.image.getGraphics();

            if (this.format == 1) {
                // Format 1 draws type 15 lines one pixel wide in a fixed color; paintFrame lets
                // the caller choose both.
                this.lineColor = 8421504;
                this.lineWidth = 1;
                this.paintBlocks(g);
            } else {
                this.paintLayers(g);
            }
        } catch (Throwable t) {
            this.valid = false;
            this.image = null;
        }
        return this.valid;
    }

    public final boolean paint(Graphics g, int x, int y) {
        // Without an image nothing is drawn; the result is true even when there are no segments to
        // overlay.
        if (!this.paintImage(g, x, y)) return false;
        this.paintSegments(g, x, y);
        return true;
    }

    private boolean paintImage(Graphics g, int x, int y) {
        if (!this.valid || this.image == null) return false;
        g.drawImage(this.image, x, y, Graphics.TOP | Graphics.LEFT);
        return true;
    }

    private boolean paintSegments(Graphics g, int x, int y) {
        if (!this.valid) return false;
        // Segments exist only for format 2, since only findBest fills them.
        if (this.image == null || this.format != 2) return false;
        if (this.segmentCount <= 0) return false;
        // Must be reset on every call because offsetX and offsetY are shared with the image
        // painting code.
        this.offsetX = x + this.anchorX;
        this.offsetY = y + this.anchorY;
        for (int i = 0; i < this.segmentCount; i++) {
            // Mode 4 makes drawShape trace each shape in one fixed highlight color, whatever its
            // type.
            this.drawShape(g, 4, this.segmentIds[i],
                    this.segmentXs[i], this.segmentYs[i],
                    this.segmentPointCounts[i]);
        }
        return true;
    }

    private void paintBlocks(Graphics g) {
        g.setColor(16777215);
        g.fillRect(0, 0, this.scaleWidth, this.scaleHeight);
        // Entries start at 96 and are drawn until drawEntry returns -1 at the end of data, on a
        // bad size or on an unknown kind.
        int pos = 96;
        while ((pos = this.drawEntry(g, pos)) >= 0) {}
    }

    /**
     * Needed before each pass 0 because updateRuns only sets a start or end that is still 0 or
     * less, so values from an earlier load would stay.
     */
    private void resetRuns() {
        this.recordRunStart = 0;
        this.recordRunEnd = 0;
        this.lineRunStart = 0;
        this.lineRunEnd = 0;
        this.areaRunStart = 0;
        this.areaRunEnd = 0;
        this.topRunStart = 0;
        this.topRunEnd = 0;
        this.levelRunStart = 0;
        this.levelRunEnd = 0;
    }

    /**
     * Pass 0 draws every section in fill mode and records runs; the line run is then redrawn in
     * mode 1 and the type 74 run in mode 2, so strokes lie over fills. The three record tables are
     * walked last, so labels lie on top.
     */
    private void paintLayers(Graphics g) {
        int pos;

        g.setColor(12513470);
        g.fillRect(0, 0, scaleWidth, scaleHeight);
        resetRuns();
        // drawSection returns -1 both at the normal end of sections and on bad data, ending this
        // loop either way.
        for (pos = 64; (pos = drawSection(g, pos, 0)) >= 0; ) ;

        // Runs still open when the sections end must be closed before their end offsets bound the
        // loops below.
        closeRuns();

        // A start of 0 means the run was never found.
        if (lineRunStart > 0) {
            for (pos = lineRunStart; pos < lineRunEnd && (pos = drawSection(g, pos, 1)) >= 0; ) ;
        }
        if (topRunStart > 0) {
            for (pos = topRunStart; pos < topRunEnd && (pos = drawSection(g, pos, 2)) >= 0; ) ;
        }
        // Each table loop stops at its own end offset or when drawItem returns -1.
        for (pos = sectionsEnd; pos < table1Start && (pos = drawItem(0, g, pos, table1Start)) >= 0; ) ;
        for (pos = table1Start; pos < table2Start && (pos = drawItem(1, g, pos, table2Start)) >= 0; ) ;
        for (pos = table2Start; pos < tablesEnd && (pos = drawItem(2, g, pos, tablesEnd)) >= 0; ) ;
    }

    /**
     * A run still open after the last section extends to sectionsEnd.
     */
    private void closeRuns() {
        if (this.recordRunStart > 0 && this.recordRunEnd <= 0) this.recordRunEnd = this.sectionsEnd;
        if (this.lineRunStart > 0 && this.lineRunEnd <= 0) this.lineRunEnd = this.sectionsEnd;
        if (this.areaRunStart > 0 && this.areaRunEnd <= 0) this.areaRunEnd = this.sectionsEnd;
        if (this.topRunStart > 0 && this.topRunEnd <= 0) this.topRunEnd = this.sectionsEnd;
        if (this.levelRunStart > 0 && this.levelRunEnd <= 0) this.levelRunEnd = this.sectionsEnd;
    }

    /**
     * Draws format 1 entries directly on g at x,y, without clearing a background or keeping an
     * image. Format 2 returns false. A Throwable marks the object invalid, so later load calls
     * fail too.
     */
    public final boolean paintFrame(Graphics g, int color, int lw, int x, int y, int sw, int sh, int detail) {
        if (!this.valid) return false;
        if (this.format != 1) return false;

        this.anchorX = x;
        this.anchorY = y;
        this.frameWidth = sw;
        this.frameHeight = sh;
        this.detailLevel = detail;
        this.offsetX = this.anchorX;
        this.offsetY = this.anchorY;
        this.scaleWidth = this.frameWidth;
        this.scaleHeight = this.frameHeight;
        this.lineColor = color;
        this.lineWidth = lw;

        int pos = 96;
        try {
            while ((pos = this.drawEntry(g, pos)) >= 0) {}
        } catch (Throwable t) {
            this.valid = false;
        }
        return this.valid;
    }

    private int drawEntry(Graphics g, int pos) {
        // An entry needs two length bytes plus at least one body byte for its kind.
        if (pos + 2 >= this.dataSize) return -1;
        // The stored length counts its own two bytes; a length of 10 gives an 8-byte body and the
        // next entry at pos + 10.
        int size = HttpTask.readUnsignedShort(this.data, pos) - 2;
        pos += 2;
        if (pos + size > this.dataSize) return -1;
        // The low four bits of the first body byte select text (1, 2, 5) or lines (8, 11, 13, 15);
        // any other value ends the whole walk, not just this entry.
        switch (this.data[pos] & 0xF) {
            case 1: case 2: case 5:
                this.drawText(g, pos);
                break;
            case 8: case 11: case 13: case 15:
                this.drawLines(g, pos);
                break;
            default:
                return -1;
        }
        pos += size;
        return pos;
    }

    /**
     * A section is a type byte followed by point blocks until a 255 terminator. The top two bits
     * of the type choose closed areas (0), open lines (64) or undecoded records (128); 192 aborts.
     * Modes 0 to 2 draw, 100 measures and 101 collects, so g may be null only for 100 and 101.
     */
    private int drawSection(Graphics g, int pos, int mode) {
        if (pos + 2 >= this.sectionsEnd) return -1;

        int type = HttpTask.readUnsignedByte(this.data, pos);
        int fill = type & 0xC0;
        // Only pass 0 records runs, with the offset of the type byte as the section start.
        if (mode == 0) this.updateRuns(type, pos);
        pos++;

        while (pos < this.sectionsEnd) {
            int b = HttpTask.readUnsignedByte(this.data, pos);
            // drawPoints and skipRecords return at a 255 without consuming it, so it is consumed
            // here; the result is the offset just past it.
            if (b == 255) { pos++; break; }

            switch (fill) {
                case 0: case 64:
                    pos = this.drawPoints(g, pos, mode, type);
                    break;
                case 128:
                    pos = this.skipRecords(pos, mode);
                    break;
                default:
                    return -1;
            }
            if (pos < 0) return -1;
        }

        return pos;
    }

    /**
     * Blocks cover the tile grid in row-major order. In a tile, 251 to 253 end a shape, 254 ends
     * the tile and 255 ends the block. Each ended shape goes to drawShape, recordNearest or
     * addSegment by mode, even with zero points.
     */
    private int drawPoints(Graphics g, int pos, int mode, int type) {
        // Fresh arrays per block; a shape reaching 4095 points aborts the section with -1.
        int maxPts = 4096;
        int[] xs = new int[maxPts];
        int[] ys = new int[maxPts];

        // Types 69 to 74 prefix each shape's first point with a level byte and one byte that is
        // skipped.
        boolean hasLevel = type >= 69 && type <= 74;

        int ty = 0;
        int tx = 0;

        while (ty < this.tilesY) {
            while (tx < this.tilesX) {
                int pt = 0;
                // 250 means no level, the same sentinel selectedLevel uses.
                int level = 250;
                int shapeId = 0;
                while (true) {
                    if (pos >= this.sectionsEnd) return -1;
                    int val = HttpTask.readUnsignedByte(this.data, pos);
                    if (val > 250) {
                        switch (mode) {
                            case 100: this.recordNearest(level, shapeId, xs, ys, pt); break;
                            case 101: this.addSegment(type, level, shapeId, xs, ys, pt); break;
                            default: this.drawShape(g, mode, type, xs, ys, pt); break;
                        }
                        pt = 0;
                        // Returned without consuming so drawSection sees the terminator.
                        if (val == 255) return pos;
                        pos++;
                        // 254 moves to the next tile; 251 to 253 start a new shape in the same
                        // tile.
                        if (val == 254) {
                            tx++;
                            break;
                        }
                        continue;
                    }

                    if (pt == 0) {
                        // first point: full coordinates
                        if (pos + (hasLevel ? 3 : 1) >= this.sectionsEnd) return -1;
                        if (hasLevel) {
                            level = val;
                            // Moves past the level byte and the skipped byte onto x.
                            pos += 2;
                            val = HttpTask.readUnsignedByte(this.data, pos);
                        }
                        xs[pt] = val;
                        val = HttpTask.readUnsignedByte(this.data, ++pos);
                        ys[pt] = val;
                        pos++;
                        // Example: bytes 10 and 20 in tile column 1, row 0 give the point (260,
                        // 20).
                        xs[pt] += tx * 250;
                        ys[pt] += ty * 250;
                        // The offset just after the first point identifies the shape. findBest
                        // stores it as bestShape and matches it against targetShape.
                        shapeId = pos;
                    } else {
                        // delta-encoded subsequent points
                        if (pos + 1 >= this.sectionsEnd) return -1;
                        // Deltas are biased by 124: after (260, 20), bytes 130 and 118 give (266,
                        // 14); a byte of 124 means no move.
                        xs[pt] = xs[pt - 1] + val;
                        ys[pt] = ys[pt - 1] + HttpTask.readUnsignedByte(this.data, ++pos);
                        pos++;
                        xs[pt] -= 124;
                        ys[pt] -= 124;
                    }

                    pt++;
                    if (pt >= maxPts - 1) return -1;
                }
            }
            // After a full row of tiles, x restarts at column 0 of the next row.
            tx = 0;
            ty++;
        }

        return pos;
    }

    /**
     * Layout: the type byte, then tileCount two-byte sizes in row-major tile order, then the tile
     * data. sizePos walks the size table while pos walks the data. Each polyline starts with an
     * absolute x,y pair inside its tile, continues with biased deltas, and ends at 251.
     */
    private void drawLines(Graphics g, int pos) {
        int width = 1;
        int sizePos = pos + 1;
        // Tile data begins after the size table of tileCount two-byte entries.
        pos = pos + 1 + this.tileCount * 2;

        // sizePos - 1 is the entry's first body byte, whose low nibble picks the color.
        switch (this.data[sizePos - 1] & 0xF) {
            case 8: g.setColor(16744512); break;
            case 11: g.setColor(4210752); break;
            case 13: g.setColor(16728128); break;
            case 15: g.setColor(this.lineColor); width = this.lineWidth; break;
            default: g.setColor(0); break;
        }

        int y = 0;
        while (y < this.tilesY) {
            int x = 0;
            while (x < this.tilesX) {
                // A zero size skips the tile without moving pos.
                int size = HttpTask.readUnsignedShort(this.data, sizePos);
                sizePos += 2;
                if (size != 0) {
                    int tileEnd = pos + size;
                    // true while inside a polyline
                    boolean start = false;
                    int px = 0;
                    int py = 0;
                    int cx = 0;
                    int cy = 0;
                    int pt = 0;

                    while (pos < tileEnd) {
                        if (!start) {
                            int bx = HttpTask.readUnsignedByte(this.data, pos++);
                            int by = HttpTask.readUnsignedByte(this.data, pos++);
                            // A new polyline resets pt, so no line is drawn to its first point.
                            pt = 0;
                            start = true;
                            cx = bx + x * 250;
                            cy = by + y * 250;
                        } else {
                            int node;
                            switch (node = HttpTask.readUnsignedByte(this.data, pos++)) {
                                case 251:
                                    start = false;
                                    break;
                                default:
                                    cx += node;
                                    cy += HttpTask.readUnsignedByte(this.data, pos++);
                                    cx -= 124;
                                    cy -= 124;
                                    break;
                            }
                        }

                        if (pt >= 1) {
                            // Y is flipped so source y grows upward: scaleHeight 200, heightUnits
                            // 1000 and py 250 give 200 - 50 = 150 before offsetY. drawShape and
                            // drawItem do not flip.
                            int x1 = this.scaleWidth * px / this.widthUnits + this.offsetX;
                            int y1 = this.scaleHeight - this.scaleHeight * py / this.heightUnits + this.offsetY;
                            int x2 = this.scaleWidth * cx / this.widthUnits + this.offsetX;
                            int y2 = this.scaleHeight - this.scaleHeight * cy / this.heightUnits + this.offsetY;

                            // Width 1 uses the platform line; wider lines go through LineDrawer.
                            if (width == 1) {
                                g.drawLine(x1, y1, x2, y2);
                            } else {
                                LineDrawer.drawWideLine(g, width, x1, y1, x2, y2);
                            }
                        }

                        px = cx;
                        py = cy;
                        if (start) pt++;
                    }
                }
                x++;
            }
            y++;
        }
    }

    private boolean drawText(Graphics g, int pos) {
        // Bits 4 and 5 of the kind byte give the coordinate size, bits 6 and 7 the text encoding.
        int sizeType = this.data[pos] >> 4 & 3;
        int encoding = this.data[pos] >> 6 & 3;
        pos++;

        int posX = this.readX(pos, sizeType);
        int posY = this.readY(pos, sizeType);
        pos += coordBytes(sizeType);
        int angle = HttpTask.readUnsignedShort(this.data, pos);
        pos += 2;

        StringBuffer buf = null;
        switch (encoding) {
            // Encodings 0 and 1 hold a number: one byte for 1 to 256, two bytes from 257 on.
            case 0:
                // Byte 4 gives "5"; a short of 3 in encoding 1 gives "260".
                buf = new StringBuffer().append(HttpTask.readUnsignedByte(this.data, pos) + 1);
                break;
            case 1:
                buf = new StringBuffer().append(HttpTask.readUnsignedShort(this.data, pos) + 257);
                break;
            case 2:
                buf = new StringBuffer();
                // Each byte supplies seven bits; the byte with its top bit set is appended with
                // that bit cleared and ends the text, capped at 256 bytes and at dataSize.
                for (int i = 0; i < 256 && pos + i < this.dataSize; i++){
                    buf.append((char)(127 & this.data[pos +i]));
                    if (this.data[pos +i] < 0){
                        break;
                    }
                }

                break;
            default:
                return false;
        }

        // posY subtracts offsetY and is then drawn at scaleHeight - posY, giving the same flip as
        // drawLines: y 250, heightUnits 1000, scaleHeight 200 and offsetY 10 land at 200 - 50 + 10
        // = 160.
        posX = this.scaleWidth * posX / this.widthUnits + this.offsetX;
        posY = this.scaleHeight * posY / this.heightUnits - this.offsetY;
        BitmapFont.getInstance(2).drawAngled(
                g, posX, this.scaleHeight - posY, angle * 10, buf.toString());
        return true;
    }

    /**
     * Scales the points without a y flip, closes area shapes and picks widths and colors by
     * detailLevel and type; unknown types draw nothing. Mode 4 traces a highlight, filled areas
     * draw only in mode 0, type 74 draws its casing in mode 1 and core in modes 1 and 2, and other
     * types fill in mode 0 and stroke in mode 1.
     */
    private void drawShape(Graphics g, int mode, int type, int[] xs, int[] ys, int pt) {
        // One spare slot holds the repeated first point that closes an area.
        int[] xp = new int[pt + 1];
        int[] yp = new int[pt + 1];
        for (int i = 0; i < pt; i++) {
            xp[i] = this.scaleWidth * xs[i] / this.widthUnits + this.offsetX;
            yp[i] = this.scaleHeight * ys[i] / this.heightUnits + this.offsetY;
        }
        // Top bits 0 mark a closed area, so the first point is appended to close the outline.
        if ((type & 0xC0) == 0) {
            xp[pt] = xp[0];
            yp[pt] = yp[0];
            pt++;
        }

        // -1 means the color is not used.
        int strokeColor = -1;
        int fillColor = -1;
        int innerColor = -1;
        int outlineColor = 8421504;
        boolean dup = false;
        int lw;
        int baseWidth;

        // detailLevel -1 gives lw 5 and baseWidth 7, -2 gives 7 and 9. From 4 up, outlineColor
        // becomes -1, so types that borrow it as fill (17, 69 without fill, 70 to 72) lose that
        // fill.
        if (this.detailLevel < 0) {
            lw = 3 + 2 * -this.detailLevel;
            baseWidth = 5 + 2 * -this.detailLevel;
        } else if (this.detailLevel < 4) {
            lw = 3;
            baseWidth = 5;
        } else {
            lw = 3;
            baseWidth = 0;
            outlineColor = -1;
        }

        switch (type) {
            case 3: case 9: fillColor = 12546909; innerColor = 15181182; break;
            case 5: case 21: fillColor = 6316272; innerColor = 6316272; break;
            case 7: innerColor = 12905668; break;
            case 11: fillColor = 1144593; innerColor = 6340720; break;
            case 13: fillColor = 8421504; innerColor = 11776947; break;
            case 15: fillColor = 1144593; innerColor = 9431183; break;
            case 17: innerColor = 15724527; fillColor = outlineColor; break;
            case 65: fillColor = 0; baseWidth = 1; break;
            case 66: fillColor = 6316272; baseWidth = 1; break;
            case 67: strokeColor = 16764352; lw = 1; break;
            case 68: strokeColor = 0; lw = 2; break;
            case 69:
                if (this.enableFill) {
                    fillColor = 8421504; baseWidth = 1;
                } else {
                    fillColor = outlineColor; strokeColor = 13405154;
                }
                break;
            case 70: fillColor = outlineColor; strokeColor = 15724527; break;
            case 71: fillColor = outlineColor; strokeColor = 16382253; break;
            case 72: fillColor = outlineColor; strokeColor = 14093067; break;
            // Type 74 widens by detail: -1 gives lw 5 and baseWidth 11, 0 to 3 give 3 and 9, 4 to
            // 6 give 2 and 6, and 7 or more give 1 and 3.
            case 74:
                dup = true;
                fillColor = 14093067;
                strokeColor = 16382253;
                if (this.detailLevel < 0) {
                    lw = 3 + 2 * -this.detailLevel;
                    baseWidth = 9 + 2 * -this.detailLevel;
                } else if (this.detailLevel < 4) {
                    baseWidth = 9;
                } else if (this.detailLevel < 7) {
                    lw = 2;
                    baseWidth = 6;
                } else {
                    lw = 1;
                    baseWidth = 3;
                }
                break;
            default: return;
        }

        if (strokeColor < -1 && fillColor < -1 && innerColor < -1) return;

        int color = 16711935;
        // Highlights always use the fixed color and the plain stroke width, ignoring the type
        // colors.
        if (mode == 4) {
            this.drawPath(g, lw, xp, yp, pt, color);
            return;
        }

        // Types with an inner color are drawn only in mode 0, as a scanline fill with fillColor as
        // an optional outline; the return keeps them out of the stroke branches in every mode.
        if (innerColor >= 0) {
            if (mode == 0) {
                LineDrawer.fillPolygonScanlines(g, xp, yp, pt, innerColor, true);
                if (fillColor >= 0) {
                    LineDrawer.drawPolyline(g, xp, yp, pt, fillColor, 0);
                }
            }
            return;
        }

        if (dup) {
            if (fillColor >= 0 && mode == 1) {
                this.drawPath(g, baseWidth, xp, yp, pt, fillColor);
            }
            if (strokeColor >= 0 && (mode == 1 || mode == 2)) {
                this.drawPath(g, lw, xp, yp, pt, strokeColor);
            }
        } else {
            if (fillColor >= 0 && mode == 0) {
                this.drawPath(g, baseWidth, xp, yp, pt, fillColor);
            }
            if (strokeColor >= 0 && mode == 1) {
                this.drawPath(g, lw, xp, yp, pt, strokeColor);
            }
        }
    }

    /**
     * Segments are drawn from point i - 1 to i, so pt points give pt - 1 segments.
     */
    private void drawPath(Graphics g, int width, int[] xp, int[] yp, int pt, int color) {
        g.setColor(color);
        for (int i = 1; i < pt; i++) {
            // Skips vertical segments at x 0 or at the right edge and horizontal ones at y 0 or
            // the bottom edge: with scaleWidth 240, a segment from (239, 10) to (239, 50) is not
            // drawn.
            if (xp[i] == xp[i - 1] && (xp[i] == 0 || xp[i] >= this.scaleWidth - 1)) continue;
            if (yp[i] == yp[i - 1] && (yp[i] == 0 || yp[i] >= this.scaleHeight - 1)) continue;
            LineDrawer.drawWideLine(g, width, xp[i - 1], yp[i - 1], xp[i], yp[i]);
        }
    }

    private void drawLabel(Graphics g, int centerX, int centerY, String text, boolean bold, int fgColor, int bgColor) {
        // Labels are hidden above detail level 5.
        if (this.detailLevel > 5) return;
        BitmapFont font = BitmapFont.getInstance(bold ? 4 : 3);
        int tw = font.textWidth(text) - 1;
        int fh = font.getUsableHeight() + 1;
        // The box pads text by two pixels on each side and is centered on the point: text width 31
        // gives tw 30, a 34-pixel box and a left edge at centerX - 17.
        int boxW = tw + 4;
        int boxH = fh + 4;

        g.setColor(bgColor);
        g.fillRect(centerX - boxW / 2, centerY - boxH / 2, boxW, boxH);
        g.setColor(fgColor);
        g.drawRect(centerX - boxW / 2, centerY - boxH / 2, boxW, boxH);
        font.drawString(g, text, centerX - tw / 2, centerY - fh / 2, 0);
    }

    /**
     * Two coordinates of one, two or four bytes each; size type 0 stores none and reads as 0,0.
     */
    private static int coordBytes(int sizeType) {
        switch (sizeType) {
            case 1: return 2;
            case 2: return 4;
            case 3: return 8;
            default: return 0;
        }
    }

    private int readX(int pos, int sizeType) {
        switch (sizeType) {
            case 1: return HttpTask.readUnsignedByte(this.data, pos);
            case 2: return HttpTask.readUnsignedShort(this.data, pos);
            case 3: return HttpTask.readIntLE(this.data, pos);
            default: return 0;
        }
    }

    /**
     * Y directly follows X, so its offset equals the size of one coordinate.
     */
    private int readY(int pos, int sizeType) {
        switch (sizeType) {
            case 1: return HttpTask.readUnsignedByte(this.data, pos + 1);
            case 2: return HttpTask.readUnsignedShort(this.data, pos + 2);
            case 3: return HttpTask.readIntLE(this.data, pos + 4);
            default: return 0;
        }
    }

    /**
     * Walks the same tile grid as drawPoints but consumes every non-control byte pair without
     * decoding it, returning at 255 without consuming it.
     */
    private int skipRecords(int pos, int mode) {
        int y = 0;
        while (y < this.tilesY) {
            int x = 0;
            while (x < this.tilesX) {
                while (true) {
                    if (pos >= this.sectionsEnd) return -1;
                    int val = HttpTask.readUnsignedByte(this.data, pos);
                    if (val > 250) {
                        if (val == 255) return pos;
                        pos++;
                        if (val == 254) {
                            x++;
                            break;
                        }
                    } else {
                        pos++;
                        pos++;
                    }
                }
            }
            y++;
        }
        return pos;
    }

    /**
     * level carries the shape's level and shapeId its identity. On equal distance the earlier segment
     * wins, and shapes with fewer than two points never match. The distance is truncated to int.
     */
    private void recordNearest(int level, int shapeId, int[] xs, int[] ys, int count) {
        // Trig.projectOnSegment writes into result, and the distance from origin to result is the
        // candidate for each segment.
        this.origin.x = this.targetX;
        this.origin.y = this.targetY;
        for (int i = 1; i < count; i++) {
            this.pointA.x = xs[i];
            this.pointA.y = ys[i];
            this.pointB.x = xs[i - 1];
            this.pointB.y = ys[i - 1];
            Trig.projectOnSegment(this.origin, this.pointA, this.pointB, this.result);
            int dist = (int)Trig.distance(this.origin, this.result);
            // The strict comparison keeps the earlier segment on a tie.
            if (this.bestDistance < 0 || dist < this.bestDistance) {
                this.bestDistance = dist;
                this.bestLevel = level;
                this.bestShape = shapeId;
            }
        }
    }

    /**
     * Needs format 2 and a prior load, since the level run offsets come from paintLayers. Returns
     * false when the nearest shape matches the current selection; otherwise rebuilds the
     * selection, strings, segments and info and returns true. Before any load both run offsets are
     * 0, so no search happens.
     */
    public final synchronized boolean findBest(int x, int y) {
        if (this.format != 2) return false;
        if (this.levelRunStart < 0) return false;

        this.targetX = x;
        this.targetY = y;
        this.bestDistance = -1;
        this.bestShape = 0;
        this.bestLevel = 250;

        int pos;
        // Modes 100 and 101 never draw, so a null Graphics is allowed here.
        for (pos = this.levelRunStart; pos < this.levelRunEnd && (pos = this.drawSection(null, pos, 100)) >= 0; ) ;

        // With a real level, the same level counts as unchanged whatever the shape; at level 250
        // the shape id must match too. Example: bestLevel 12 with selectedLevel 12 returns false.
        if (this.bestLevel == this.selectedLevel && (this.bestLevel != 250 || this.bestShape == this.selectedShape)) {
            return false;
        }

        this.selectedLevel = this.bestLevel;
        this.selectedShape = this.bestShape;
        this.selectedDepth = 250;
        this.title = null;
        this.subtitle = null;
        this.caption = null;
        this.info = null;
        // Fresh arrays replace the old ones, so earlier segment copies are released; at most 32
        // segments are kept.
        this.segmentIds = new int[32];
        this.segmentXs = new int[32][];
        this.segmentYs = new int[32][];
        this.segmentPointCounts = new int[32];
        this.segmentCount = 0;

        // Level 250 has no table entry. The title record at index level supplies selectedDepth,
        // which then indexes table 2 for the subtitle.
        if (this.selectedLevel != 250) {
            if (this.readString(0, this.sectionsEnd, this.table1Start, this.selectedLevel)) {
                if (this.selectedDepth != 250) {
                    this.readString(2, this.table2Start, this.tablesEnd, this.selectedDepth);
                }
            }
        }

        // Without a title, highlighting is limited to the single chosen shape. With a title,
        // targetShape -1 collects every shape of that level.
        if (this.title == null) {
            this.title = Strings.getLabel(63);
            this.targetShape = this.selectedShape;
        } else {
            this.targetShape = -1;
        }

        // The second pass copies every matching shape of the selected level into the segment
        // arrays.
        for (pos = this.levelRunStart; pos < this.levelRunEnd && (pos = this.drawSection(null, pos, 101)) >= 0; ) ;

        // No readString call here sets caption, so it ends empty; the subtitle defaults to a
        // single space.
        if (this.subtitle == null) {
            this.subtitle = " ";
        }
        if (this.caption == null) {
            this.caption = "";
        }

        // A new Address is built on each successful search; getInfo returns it.
        this.info = new Address();
        this.info.title = this.title;
        this.info.caption = this.caption;
        this.info.subtitle = this.subtitle;
        return true;
    }

    /**
     * type holds the shape type and level its level. Points are copied because drawPoints reuses its
     * arrays for the next shape.
     */
    private void addSegment(int type, int level, int shapeId, int[] xs, int[] ys, int count) {
        if (level != this.selectedLevel) return;
        if (this.targetShape >= 0 && shapeId != this.targetShape) return;

        // Shapes beyond the 32nd are dropped without notice.
        if (this.segmentCount >= 32) return;

        int idx = this.segmentCount++;
        // The type is stored, not the id, because paintSegments passes it to drawShape as the
        // type.
        this.segmentIds[idx] = type;
        this.segmentPointCounts[idx] = count;
        this.segmentXs[idx] = new int[count];
        this.segmentYs[idx] = new int[count];
        System.arraycopy(xs, 0, this.segmentXs[idx], 0, count);
        System.arraycopy(ys, 0, this.segmentYs[idx], 0, count);
    }

    /**
     * For each kind, the first matching section opens the run and the first non-matching section
     * after it closes it; later sections of that kind are not added. Example: types 3, 3, 67, 67,
     * 3 at 64, 100, 140, 180, 220 give an area run 64 to 140 and a line run 140 to 220.
     */
    private void updateRuns(int type, int pos) {

        switch (type & 0xC0) {
            case 128:
                if (this.recordRunStart <= 0) this.recordRunStart = pos;
                break;
            default:
                if (this.recordRunStart > 0 && this.recordRunEnd <= 0) this.recordRunEnd = pos;
                break;
        }
        switch (type & 0xC0) {
            case 64:
                if (this.lineRunStart <= 0) this.lineRunStart = pos;
                break;
            default:
                if (this.lineRunStart > 0 && this.lineRunEnd <= 0) this.lineRunEnd = pos;
                break;
        }
        switch (type & 0xC0) {
            case 0:
                if (this.areaRunStart <= 0) this.areaRunStart = pos;
                break;
            default:
                if (this.areaRunStart > 0 && this.areaRunEnd <= 0) this.areaRunEnd = pos;
                break;
        }
        // The top run covers type 74 only, which paintLayers redraws in mode 2.
        if (type == 74) {
            if (this.topRunStart <= 0) this.topRunStart = pos;
        } else if (this.topRunStart > 0 && this.topRunEnd <= 0) {
            this.topRunEnd = pos;
        }

        // Types 69 to 74 form the level run that findBest searches.
        if (type >= 69 && type <= 74) {
            if (this.levelRunStart <= 0) this.levelRunStart = pos;
        } else if (this.levelRunStart > 0 && this.levelRunEnd <= 0) {
            this.levelRunEnd = pos;
        }
    }

    /**
     * Table records are an 11-byte header plus text, with the text length at byte 8 and a depth at
     * byte 9. The record at index is reached by skipping earlier ones: lengths 5 and 3 put index 2
     * at start + 16 + 14 = start + 30. Returns false when the record or its text runs past end.
     */
    private boolean readString(int mode, int start, int end, int index) {
        int pos = start;

        for (int i = 0; i < index; i++) {
            if (pos + 11 >= end) {
                return false;
            }
            pos += 11 + (this.data[pos + 8] & 255);
        }

        if (pos + 11 >= end) {
            return false;
        }

        int strLen = this.data[pos + 8] & 255;
        int depth = this.data[pos + 9] & 255;
        if (pos + 11 + strLen > end) {
            return false;
        }
        // The bytes are decoded with the platform's default charset.
        String result = new String(this.data, pos + 11, strLen);
        switch (mode) {
            case 0:
                this.title = result;
                // Mode 0 also stores the depth used to look up the subtitle.
                this.selectedDepth = depth;
                return true;
            case 2:
                this.subtitle = result;
                return true;
            case 3:
                this.caption = result;
                return true;
        }
        // Modes without a case only confirm that the record exists.
        return true;
    }

    /**
     * Reads one record with the same 11-byte header as readString: shorts x, y and angle at 0, 2
     * and 6, box width and height at 4 and 5, text length at 8 and style at 10. Returns the offset
     * after the text, or -1 when it would pass end.
     */
    private int drawItem(int mode, Graphics g, int pos, int end) {
        if (pos + 11 >= end) {
            return -1;
        }

        int x = HttpTask.readUnsignedShort(this.data, pos + 0);
        int y = HttpTask.readUnsignedShort(this.data, pos + 2);
        int w = this.data[pos + 4] & 255;
        int h = this.data[pos + 5] & 255;
        int angle = HttpTask.readUnsignedShort(this.data, pos + 6);
        int textLen = this.data[pos + 8] & 255;
        int style = this.data[pos + 10] & 255;
        if (pos + 11 + textLen > end) {
            return -1;
        }
        String text = new String(this.data, pos + 11, textLen);
        pos += 11 + textLen;

        // Scaled without a y flip, plus the current offset.
        int sx = this.scaleWidth * x / this.widthUnits + this.offsetX;
        int sy = this.scaleHeight * y / this.heightUnits + this.offsetY;
        int sw = this.scaleWidth * w / this.widthUnits;
        int sh = this.scaleHeight * h / this.heightUnits;

        switch (mode) {
            case 0:
                // Table 0 text shows only below detail 3 and is skipped when both the scaled width
                // and height are under its width minus 2: text width 40 gives 38, so a 30 by 50
                // box still draws.
                if (this.detailLevel < 3) {
                    BitmapFont small;
                    int maxW = (small = BitmapFont.getInstance(2)).textWidth(text) - 2;
                    if (sw < maxW && sh < maxW) break;
                    small.drawAngled(g, sx, sy, angle * 10, text);
                }
                break;
            case 1:
                // Styles 1 and 2 give bold labels; style 3 and all others use the regular font.
                switch (style) {
                    case 1:
                        this.drawLabel(g, sx, sy, text, true, 16777215, 49152);
                        break;
                    case 2:
                        this.drawLabel(g, sx, sy, text, true, 16777215, 160);
                        break;
                    case 3:
                        this.drawLabel(g, sx, sy, text, false, 8421504, 16776960);
                        break;
                    default:
                        this.drawLabel(g, sx, sy, text, false, 0, 16777215);
                        break;
                }
                break;
        }

        return pos;
    }

    /**
     * Null until findBest returns true, and again after clearSelection.
     */
    public final Address getInfo() {
        return this.info;
    }

}
