package obtemex;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so every method works on one shared canvas, image cache and stream.
 */
class ObteMexCanvas extends FullCanvas implements Runnable {
    static Image screenImage;
    static Image menuImage;
    static Image panelImage;
    static Sprite appendSprite = new Sprite();
    static Sprite noSprite = new Sprite();
    static Sprite closeSprite = new Sprite();
    static Sprite yesSprite = new Sprite();
    static Sprite creditsSprite = new Sprite();
    static Sprite destroySprite = new Sprite();
    static Sprite[] introSprites = new Sprite[6];
    static Sprite[] outroSprites = new Sprite[6];
    static Sprite[] titleSprites = new Sprite[5];
    static Sprite lineSprite;
    static Sprite[] pixelSprites = new Sprite[4];
    static Sprite[] boxSprites = new Sprite[8];
    static Sprite[] textSprites = new Sprite[2];
    static Sprite[] menuSprites = new Sprite[5];
    static Sprite[] recordSprites = new Sprite[5];
    static Sprite[] arcSprites = new Sprite[4];
    static Sprite[] barSprites = new Sprite[5];
    static Sprite[] lampSprites = new Sprite[5];
    static Sprite classSprite;
    static Sprite[] fontSprites = new Sprite[4];
    static Sprite resourceSprite = new Sprite();
    static SpriteSet spriteSet;
    static SpriteSet recordSpriteSet;
    static boolean screenDirty = false;
    static short[] clipTable = {-3063, -3833, -3550, -2548, -2034, -3032, -1777, -1715, -1521, -2518, -2730};
    static short[] colorTable = new short[11];
    static byte[] fontTable = {0, 0, 2, 1, -7, 9, -7, -1, 0, 8, -1, 9, -5, 0, 0};
    static String SOUND_RESOURCE = "/big2.bin";
    static short[] shortBuffer = new short[280];
    /**
     * 20 is Graphics.TOP | Graphics.LEFT (16 + 4), so every draw positions images and text by
     * their top-left corner.
     */
    static int anchor = 20;
    static Graphics graphics;
    static byte phase;
    static int delayTicks;
    static short menuRow;
    static short energy;
    static int frameCounter3 = 100;
    static int levelWidth;
    static int levelHeight;
    static int introStep;
    static boolean introRunning;
    static int outroStep;
    static boolean outroRunning;
    static byte[] cellTypes;
    static int[] cellValues;
    static boolean creditsHidden;
    static InputStream dataStream;
    static byte rockCounter;
    static byte cursorPos;
    static Image fontImage;
    static int blockIndex;
    static byte blockCount;
    /**
     * Holds at most 7 entry offsets per text block; loadBlock writes one per entry listed in the
     * block.
     */
    static short[] blockOffsets = new short[7];
    /**
     * A text block read by loadBlock must fit in these 1100 bytes.
     */
    static byte[] blockData = new byte[1100];
    static byte currentBlock;
    static byte blockTotal;
    static DirectGraphics directGraphics;
    static Object lock = new Object();
    static Graphics altGraphics;
    static int animFrame2 = 0;
    static short[] cumulativeOffsets = new short[73];
    /**
     * Byte sizes of consecutive images in SOUND_RESOURCE, stored after a 655-byte lead-in.
     * Zero-size entries occupy no space but keep their index.
     */
    public static int[] chunkSizes = {1871, 295, 844, 1844, 264, 0, 1888, 0, 1296};
    public static byte[] chunkBuffer;
    static Image loadedImage;
    static int collisionFlags = 0;
    static byte gameMode;
    static long lastTick;
    static byte coinCount;
    static Graphics activeGraphics;
    static short cellSize;
    static int coinCount2;
    static DirectGraphics activeDirect;

    // Draws text with the bitmap font: each character maps to a glyph cut out of fontImage.
    public static final void drawGlyphs(byte[] text, int start, int length, int x, int y) {
        int offsetX = 0;
        for (int index = start;
                index < start + length; index++) {
            // A space draws nothing and only advances the pen by 2 px.
            if (text[index] == 32) {
                offsetX += 2;
            } else {
                // Characters matching no range or case keep index 0 and are drawn with the first
                // glyph.
                int glyphIndex = 0;
                if (text[index] >= 48 && text[index] <= 57) {
                    // Digits map to glyphs 0-9, upper case to 10-35 and lower case from 36 up.
                    glyphIndex = text[index] - 48;
                } else if (text[index] >= 65 && text[index] <= 90) {
                    glyphIndex = text[index] - 65 + 10;
                } else if (text[index] >= 97 && text[index] <= 122) {
                    glyphIndex = text[index] - 97 + 36;
                } else {
                    switch (text[index]) {
                        case '!':
                            glyphIndex = 39;
                            break;
                        case '\'':
                            glyphIndex = 41;
                            break;
                        case '*':
                            glyphIndex = 43;
                            break;
                        case ',':
                            glyphIndex = 42;
                            break;
                        case '-':
                            glyphIndex = 38;
                            break;
                        case '.':
                            glyphIndex = 45;
                            break;
                        case '/':
                            glyphIndex = 46;
                            break;
                        case ':':
                            glyphIndex = 37;
                            break;
                        case ';':
                            glyphIndex = 36;
                            break;
                        case '<':
                            glyphIndex = 44;
                            break;
                        case '?':
                            glyphIndex = 40;
                            break;
                    }
                }
                short kern = cumulativeOffsets[glyphIndex];
                byte width = widthTable[glyphIndex];
                // Clips to one glyph cell, then draws the whole font strip shifted left by the
                // glyph's offset so only that glyph shows. A glyph at offset 20 with width 5,
                // drawn at x 10, gets the clip 10..15 and the strip drawn at x -10.
                graphics.setClip(x + offsetX, y, width, 8);
                graphics.drawImage(fontImage, (x + offsetX) - kern, y, anchor);
                // Restores the full 96x65 screen clip, which other drawing code assumes.
                graphics.setClip(0, 0, 96, 65);
                offsetX += width;
            }
        }
    }

    static byte headerCount;
    static short[] headerOffsets;

    /**
     * "/h" starts with a count byte, followed by that many big-endian 16-bit offsets of text
     * blocks within the same resource.
     */
    public static final void loadHeader() {
        try {
            InputStream stream = lock.getClass().getResourceAsStream("/h");
            int sum = 0;
            headerCount = (byte) stream.read();
            headerOffsets = new short[headerCount];
            for (int i = 0; i < headerCount; i++) {
                // Big-endian: bytes 0x01 0x2C give 300.
                headerOffsets[i] = (short) (((stream.read() & 0xff) << 8) + (stream.read() & 0xff));
            }
            stream.close();
            stream = null;
        } catch (Exception exception) {}
        Runtime.getRuntime().gc();
    }

    private static final void drawText(String text, int x, int y) {
        drawGlyphs(text.getBytes(), 0, text.length(), x, y);
    }

    /**
     * The layout depends on the current block. Blocks below 3 or above 12 show text at (10,8) over
     * the menu frame. Block 12 shows only the menu image. Blocks 3-11 show text at (5,48) in a
     * strip under the panel image.
     */
    private static final void drawHud() {
        int textX = 0;
        int textY = 0;
        if (currentBlock < 3 || currentBlock > 12) {
            // Only one of the two background images is kept at a time, to save memory.
            panelImage = null;
            System.gc();
            textX = 10;
            textY = 8;
            drawMenu();
        } else if (currentBlock == 12) {
            panelImage = null;
            System.gc();
            if (menuImage == null) {
                // Chunk 6 starts at 655 + 1871 + 295 + 844 + 1844 + 264 + 0 = 5773 bytes. The
                // stream seekChunk opens must be closed here.
                seekChunk(menuImage, 6);
                menuImage = loadedImage;
                try {
                    dataStream.close();
                    dataStream = null;
                } catch (Exception exception) {}
            }
            graphics.drawImage(menuImage, 0, 0, anchor);
            // Block 12 draws no text.
            return;
        } else {
            textX = 5;
            textY = 48;
            graphics.setColor(-16772976);
            graphics.fillRect(0, 44, 101, 30);
            graphics.setColor(-1);
            graphics.drawLine(0, 44, 96, 44);
            if (panelImage == null) {
                // Chunk 8 starts at 5773 + 1888 + 0 = 7661 bytes.
                seekChunk(panelImage, 8);
                panelImage = loadedImage;
                try {
                    dataStream.close();
                    dataStream = null;
                    System.gc();
                } catch (Exception exception) {}
            }
            graphics.drawImage(panelImage, 0, 0, anchor);
            activeDirect = directGraphics;
        }
        // Block entry layout: a line count, then per line an unsigned length byte followed by that
        // many glyph bytes. Rows are 7 px apart. An empty line draws nothing but still uses its
        // row.
        int offset = blockOffsets[blockIndex];
        byte count = blockData[offset++];
        for (int idx = 0; idx < count; idx++) {
            short len = (short) (blockData[offset++] & 255);
            if (len != 0) {
                drawGlyphs(blockData, offset, len, textX, textY + idx * 7);
                offset += len;
            }
        }
    }

    /**
     * Loads a text block from "/h" at headerOffsets[index]: a big-endian 16-bit size, then the
     * block bytes. The block begins with an entry count and that many big-endian offsets into
     * blockData.
     */
    private static final void loadBlock(byte index) {
        currentBlock = index;
        try {
            InputStream stream = lock.getClass().getResourceAsStream("/h");
            stream.skip(headerOffsets[currentBlock]);
            int size = (((stream.read() & 0xff) << 8) + (stream.read() & 0xff));
            stream.read(blockData, 0, size);
            stream.close();
            stream = null;
            System.gc();
            short pos = 0;
            blockCount = blockData[pos++];
            for (byte idx = 0; idx < blockCount; idx++) {
                blockOffsets[idx] = (short) (((blockData[pos] & 0xff) << 8) + (blockData[pos + 1] & 0xff));
                pos += 2;
            }
        } catch (Exception exception) {}
        // If reading failed, blockTotal takes whatever blockCount held before.
        blockTotal = blockCount;
        blockIndex = 0;
    }

    /**
     * A null image means load: the chunk is read, decoded into loadedImage and its buffer dropped.
     * A non-null image only skips past the chunk, and loadedImage is left unchanged.
     */
    public static final void readChunk(Image image, int chunkIndex) {
        try {
            if (image == null) {
                chunkBuffer = new byte[chunkSizes[chunkIndex]];
            }
            // Frees memory before a chunk-sized read and image decode.
            System.gc();
            if (image == null) {
                dataStream.read(chunkBuffer);
            } else {
                dataStream.skip((long) chunkSizes[chunkIndex]);
            }
            if (image == null) {
                loadedImage = Image.createImage(chunkBuffer, 0, chunkBuffer.length);
                chunkBuffer = null;
                System.gc();
            }
        } catch (Exception exception) {}
    }

    /**
     * Opens a new stream each time, positioned at the chunk's start, and leaves it open in
     * dataStream. The caller must close it. Chunk 0 starts at 655.
     */
    public static final void seekChunk(Image image, int chunkIndex) {
        try {
            dataStream = lock.getClass().getResourceAsStream(SOUND_RESOURCE);
            int offset = 655;
            for (int idx = 0; idx < chunkIndex; idx++) {
                offset += chunkSizes[idx];
            }
            dataStream.skip((long) offset);
            readChunk(image, chunkIndex);
        } catch (Exception exception) {}
    }

    // Reads level headers from /l.bin up to the requested level and loads that level's cells.
    private static final void loadTable(int levelIndex) {
        // /l.bin holds one record per level: 8 header bytes, then nodeCount nodes of 3 bytes each.
        // levelIndex is 1-based. 1 loads the first level, and 0 reads nothing and leaves the cell
        // arrays as they were.
        int nodeIndex;
        // Cleared first, so a level with no flagged cell types ends with 0.
        collisionFlags = 0;
        try {
            InputStream stream = lock.getClass().getResourceAsStream("/l.bin");
            byte[] buffer = new byte[8];
            byte[] small = new byte[2];
            byte[] tiny = new byte[1];
            for (int level = 0; level < levelIndex; level++) {
                stream.read(buffer);
                int unsignedB = buffer[0];
                int unsignedH = buffer[1];
                int unsignedL = buffer[2];
                int unsignedL2 = buffer[3];
                int unsignedSmall = buffer[4];
                int unsignedI = buffer[5];
                int unsignedM = buffer[6];
                int unsignedJ = buffer[7];
                // Java bytes are signed; adding 256 turns -1..-128 back into 255..128.
                if (unsignedB < 0) {
                    unsignedB += 256;
                }
                if (unsignedH < 0) {
                    unsignedH += 256;
                }
                if (unsignedL < 0) {
                    unsignedL += 256;
                }
                if (unsignedL2 < 0) {
                    unsignedL2 += 256;
                }
                if (unsignedSmall < 0) {
                    unsignedSmall += 256;
                }
                if (unsignedI < 0) {
                    unsignedI += 256;
                }
                if (unsignedM < 0) {
                    unsignedM += 256;
                }
                if (unsignedJ < 0) {
                    unsignedJ += 256;
                }
                // Header fields are little-endian: bytes 0-1 are the node count, 4-5 the height,
                // 6-7 the width. Bytes 0x2C 0x01 give 300 nodes.
                int nodeCount = unsignedH << 8 | unsignedB;
                // These are overwritten for every level read, so they finish with the values of
                // the requested level.
                levelHeight = unsignedI << 8 | unsignedSmall;
                levelWidth = unsignedJ << 8 | unsignedM;
                System.out.println(new StringBuffer().append(nodeCount).append(" ").append(levelHeight).append(" ").append(levelWidth).toString());
                if (level == levelIndex - 1) {
                    nodeIndex = 0;
                    collisionFlags = 0;
                    cellTypes = new byte[nodeCount];
                    cellValues = new int[nodeCount];
                    while (nodeIndex < nodeCount) {
                        stream.read(small);
                        int unsignedS1 = small[0];
                        int unsignedS2 = small[1];
                        if (unsignedS1 < 0) {
                            unsignedS1 += 256;
                        }
                        if (unsignedS2 < 0) {
                            unsignedS2 += 256;
                        }
                        // Each node is a little-endian 16-bit value followed by one type byte.
                        int nodeValue = unsignedS2 << 8 | unsignedS1;
                        stream.read(tiny);
                        cellTypes[nodeIndex] = tiny[0];
                        cellValues[nodeIndex] = nodeValue;
                        // collisionFlags becomes the OR of one bit per group of cell types present
                        // in the level. Several groups also set 64.
                        switch (cellTypes[nodeIndex]) {
                            case 1:
                            case 12:
                                collisionFlags |= 1;
                                break;
                            case 2:
                            case 32:
                                collisionFlags |= 2;
                                break;
                            case 3:
                            case 33:
                                collisionFlags |= 4;
                                break;
                            case 4:
                                collisionFlags |= 32;
                                break;
                            case 5:
                                collisionFlags |= 16;
                                break;
                            case 6:
                            case 7:
                                collisionFlags |= 8;
                                collisionFlags |= 4096;
                                break;
                            case 31:
                                collisionFlags |= 2048;
                                break;
                            case 40:
                                collisionFlags |= 64;
                                break;
                            case 41:
                            case 42:
                            case 43:
                            case 44:
                            case 45:
                            case 46:
                                collisionFlags |= 128;
                                collisionFlags |= 64;
                                break;
                            case 50:
                            case 51:
                            case 52:
                                collisionFlags |= 256;
                                collisionFlags |= 64;
                                break;
                            case 53:
                            case 54:
                            case 55:
                                collisionFlags |= 32768;
                                collisionFlags |= 64;
                                break;
                            case 61:
                            case 80:
                            case 81:
                                collisionFlags |= 16384;
                                break;
                            case 63:
                                collisionFlags |= 1024;
                                collisionFlags |= 64;
                                break;
                            case 83:
                                collisionFlags |= 512;
                                collisionFlags |= 64;
                                break;
                        }
                        nodeIndex++;
                    }
                } else {
                    // Levels before the requested one are skipped, 3 bytes per node: 300 nodes
                    // skip 900 bytes.
                    stream.skip((long) (nodeCount * 3));
                }
            }
            stream.close();
            stream = null;
            System.gc();
        } catch (Exception exception) {}
    }

    private static final void drawGameOver() {
        // Mode 0 shows the cause of death chosen by cursorPos. Other modes run the restart
        // countdown.
        if (gameMode == 0) {
            String line1 = "";
            String line2 = "";
            int line1X = 0;
            int line2X = 0;
            // Any other cursorPos value leaves both lines empty, so only "GAME OVER" appears.
            switch (cursorPos) {
                case 1:
                    line1 = "You missed";
                    line2 = "a crystal.";
                    // The x positions are set per line to centre each text on the 96-px screen.
                    line1X = 20;
                    line2X = 25;
                    break;
                case 2:
                    line1 = "You hit";
                    line2 = "a boulder.";
                    line1X = 28;
                    line2X = 25;
                    break;
                case 3:
                case 6:
                    line1 = "The ceiling";
                    line2 = "collapsed.";
                    line1X = 22;
                    line2X = 25;
                    break;
                case 4:
                    line1 = "The tunnel";
                    line2 = "exploded.";
                    line1X = 22;
                    line2X = 26;
                    break;
                case 5:
                    line1 = "You killed";
                    line2 = "a poor girl.";
                    line1X = 24;
                    line2X = 22;
                    break;
                case 7:
                    line1 = "Wrong";
                    line2 = "way!";
                    line1X = 32;
                    line2X = 36;
                    break;
                case 8:
                    line1 = "The Devil";
                    line2 = "killed you.";
                    line1X = 26;
                    line2X = 23;
                    break;
                case 10:
                    line1 = "You missed";
                    line2 = "a bat!";
                    line1X = 20;
                    line2X = 34;
                    break;
                case 11:
                    line1 = "You missed";
                    line2 = "an evil hand!";
                    line1X = 20;
                    line2X = 17;
                    break;
                case 12:
                    line1 = "You missed";
                    line2 = "a skull!";
                    line1X = 20;
                    line2X = 26;
                    break;
            }
            directGraphics.setARGBColor(553582592);
            graphics.fillRect(0, 0, 96, 65);
            graphics.setFont(Font.getFont(0, 1, 8));
            drawOutlinedText("GAME OVER", 19, 28, -987136, -16772944, false);
            drawOutlinedText(line1, line1X, 38, -987136, -16772944, false);
            drawOutlinedText(line2, line2X, 48, -987136, -16772944, false);
            line1 = null;
            line2 = null;
        } else {
            directGraphics.setARGBColor(0xffff0000);
            graphics.fillRect(0, 0, 96, 65);
            graphics.setFont(Font.getFont(0, 1, 16));
            // Shows 6 - gameMode: mode 1 shows 5, and the count reaches 6 about five seconds
            // later.
            drawOutlinedText(new StringBuffer().append("").append(6 - gameMode).toString(), 44, 45, -987136, -16772944, false);
            drawOutlinedText("Restart?", 28, 25, -987136, -16772944, false);
            graphics.setFont(Font.getFont(0, 1, 8));
            // The credits line is hidden when creditsHidden is set or coinCount2 is 10 or more.
            if (!creditsHidden && coinCount2 < 10) {
                drawOutlinedText(new StringBuffer().append("Credits: ").append(coinCount).toString(), 25, 8, -987136, -16772944, false);
            }
            drawOutlinedText("No", 9, 49, -987136, -16772944, false);
            drawOutlinedText("Yes", 74, 49, -987136, -16772944, false);
            activeDirect = directGraphics;
            drawSprite(noSprite, 10, 60, 79, 60, 17);
            // 0 means timing has not started, so the first countdown frame sets the reference
            // time.
            if (lastTick == 0L) {
                lastTick = System.currentTimeMillis();
            }
            // Advances at most one step per call, and only when a full second has passed.
            if (System.currentTimeMillis() - lastTick >= 1000L && gameMode < 6) {
                lastTick = System.currentTimeMillis();
                gameMode++;
            }
            // When the countdown ends, the game restarts.
            if (gameMode >= 6) {
                startGame();
            }
        }
        // Runs in both modes, after the screen content is drawn.
        menuRow = 0;
        drawStatusBar();
    }

    // Draws the text eight times around its position in the outline color, then once on top in the fill color.
    private static final void drawOutlinedText(String text, int x, int y, int fillColor, int outlineColor, boolean rearOverlay) {
        // rearOverlay chooses altGraphics instead of the main graphics.
        activeGraphics = rearOverlay ? altGraphics : graphics;
        activeGraphics.setColor(outlineColor);
        // The eight 1-px offsets form an outline around the text.
        activeGraphics.drawString(text, x - 1, y - 1, anchor);
        activeGraphics.drawString(text, x, y - 1, anchor);
        activeGraphics.drawString(text, x + 1, y - 1, anchor);
        activeGraphics.drawString(text, x - 1, y + 1, anchor);
        activeGraphics.drawString(text, x, y + 1, anchor);
        activeGraphics.drawString(text, x + 1, y + 1, anchor);
        activeGraphics.drawString(text, x - 1, y, anchor);
        activeGraphics.drawString(text, x + 1, y, anchor);
        // The fill pass comes last so it covers the middle of the outline.
        activeGraphics.setColor(fillColor);
        activeGraphics.drawString(text, x, y, anchor);
    }

    private static final void drawMenu() {
        try {
            // Sprites are loaded from /objs.bin only once, when the first sprite has no image
            // bytes yet.
            if (spriteSet.sprites[0].imageBytes == null) {
                dataStream = lock.getClass().getResourceAsStream("/objs.bin");
                loadSprites(spriteSet, false);
                dataStream.close();
                dataStream = null;
            }
        } catch (Exception exception) {
        }
        graphics.setColor(-16772944);
        graphics.fillRect(0, 0, 96, 65);
        activeDirect = directGraphics;
        drawSprite(spriteSet.sprites[2], -12, 49, 85, 49, 17);
        drawSprite(spriteSet.sprites[2], -12, -13, 85, -13, 273);
        // The edge sprite repeats at 20-px steps to build the frame around the menu.
        for (int idx = 0; idx < 4; idx++) {
            drawSprite(spriteSet.sprites[1], 10 + idx * 20, 57, 0, 0, 1);
            drawSprite(spriteSet.sprites[1], 10 + idx * 20, -12, 0, 0, 257);
        }
        for (int idx = 0; idx < 3; idx++) {
            drawSprite(spriteSet.sprites[1], 0, 0, 20 * (1 + idx), 57, 16);
            drawSprite(spriteSet.sprites[1], 0, 0, 20 * (1 + idx), -12, 272);
        }
    }

    /**
     * Resets counters and objects, enters the level at index 0 and draws the screen. The frame
     * counters are cleared only after that first draw.
     */
    private static final void startGame() {
        energy = 16;
        menuRow = 16;
        cellSize = 16;
        rockCounter = 0;
        delayTicks = 250;
        resetGameState();
        resetObjects();
        System.gc();
        setLevelIndex(0);
        drawScreen();
        animFrame2 = 0;
        frameCounter3 = 0;
    }

    /**
     * Each call advances one step, 0-5. The call after step 5 ends the sequence, hides sprite 0,
     * shows sprite 3 and resets the step so the sequence can run again. Entries 0-3 must hold
     * sprites before introRunning is set, because the array starts with null entries.
     */
    private static final void updateIntro() {
        if (introRunning) {
            if (introStep > 5) {
                introRunning = false;
                introStep = 0;
                introSprites[0].visible = false;
                System.gc();
                introSprites[3].visible = true;
            } else {
                switch (introStep) {
                    case 0:
                        introSprites[0].x = 25;
                        introSprites[0].y = 55;
                        introSprites[0].visible = true;
                        break;
                    case 1:
                        introSprites[0].visible = false;
                        introSprites[1].x = 8;
                        introSprites[1].y = 24;
                        introSprites[1].visible = true;
                        break;
                    case 2:
                        introSprites[1].x = 16;
                        introSprites[1].y = 35;
                        break;
                    case 3:
                        introSprites[1].visible = false;
                        introSprites[2].x = 27;
                        introSprites[2].y = 45;
                        introSprites[2].visible = true;
                        break;
                    case 4:
                        introSprites[2].visible = false;
                        break;
                    case 5:
                        introSprites[0].x = 25;
                        introSprites[0].y = 55;
                        introSprites[0].visible = true;
                        break;
                }
                introStep++;
            }
        }
    }

    /**
     * Mirrors updateIntro on the right side of the screen, with x positions 59, 69 and 52 in place
     * of 25, 8 and 27.
     */
    private static final void updateOutro() {
        if (outroRunning) {
            if (outroStep > 5) {
                outroRunning = false;
                outroStep = 0;
                outroSprites[0].visible = false;
                System.gc();
                outroSprites[3].visible = true;
            } else {
                switch (outroStep) {
                    case 0:
                        outroSprites[0].x = 59;
                        outroSprites[0].y = 55;
                        outroSprites[0].visible = true;
                        break;
                    case 1:
                        outroSprites[0].visible = false;
                        outroSprites[1].x = 69;
                        outroSprites[1].y = 24;
                        outroSprites[1].visible = true;
                        break;
                    case 2:
                        outroSprites[1].x = 59;
                        outroSprites[1].y = 35;
                        break;
                    case 3:
                        outroSprites[1].visible = false;
                        outroSprites[2].x = 52;
                        outroSprites[2].y = 45;
                        outroSprites[2].visible = true;
                        break;
                    case 4:
                        outroSprites[2].visible = false;
                        break;
                    case 5:
                        outroSprites[0].x = 59;
                        outroSprites[0].y = 55;
                        outroSprites[0].visible = true;
                        break;
                }
                outroStep++;
            }
        }
    }

    private static final void drawScreen() {
        // Set on every call, even when the cached image is reused.
        screenDirty = true;
        if (screenImage == null) {
            seekChunk(screenImage, 0);
            screenImage = loadedImage;
            try {
                dataStream.close();
                dataStream = null;
                System.gc();
            } catch (Exception exception) {}
        }
        graphics.drawImage(screenImage, 0, 0, anchor);
        // rockCounter counts 0, 1, 2, so yesSprite appears on every third call and the counter
        // then restarts at 0.
        if (rockCounter > 1) {
            activeDirect = directGraphics;
            drawSprite(yesSprite, 76, 50, 0, 0, 1);
            rockCounter = 0;
        } else {
            rockCounter++;
        }
    }

}
