package obtemex;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

class ObteMexCanvas extends FullCanvas implements Runnable {

    // Rendering / graphics
    static Image backgroundImage;
    static Image tempImage;
    static Image logoImage;

    // Sprite references
    static Sprite appendSprite = new Sprite();
    static Sprite arraycopySprite = new Sprite();
    static Sprite destroySprite = new Sprite();
    static Sprite[] destroyAppSprites = new Sprite[6];
    static Sprite[] drawArcSprites = new Sprite[6];
    static Sprite[] drawImageSprites = new Sprite[5];
    static Sprite drawLineSprite;
    static Sprite[] drawPixelsSprites = new Sprite[4];
    static Sprite[] drawRectSprites = new Sprite[8];
    static Sprite[] drawStringSprites = new Sprite[2];
    static Sprite[] elementAtSprites = new Sprite[5];
    static Sprite[] enumerateSprites = new Sprite[5];
    static Sprite[] fillSprites = new Sprite[4];
    static Sprite[] fillRectSprites = new Sprite[5];
    static Sprite[] lampSprites = new Sprite[5];
    static Sprite[] byteSprites = new Sprite[2];
    static Sprite classSprite;
    static Sprite directSprite = new Sprite();
    static Sprite[] displaySprites = new Sprite[2];
    static Sprite[] fontSprites = new Sprite[4];
    static Sprite[] graphicsSprites = new Sprite[2];
    static Sprite[] pixelSprites = new Sprite[4];
    static Sprite recordSprite = new Sprite();
    static Sprite resourceSprite = new Sprite();
    static Sprite[] runtimeSprites = new Sprite[2];
    static SpriteSet stateSet;
    static SpriteSet hasNextSet;
    static SpriteSet initSet;
    static SpriteSet emptySet;
    static SpriteSet lengthSet;
    static SpriteSet nextIntSet;
    static SpriteSet nextRecordSet;

    // Menu navigation
    static byte menuIndex;
    static byte cursor;

    /**
     * Menu layout: menuItems[menu][entry] holds indices into labels.
     */
    static byte[][] menuItems = {{0, 8, 3, 9, 11, 13, 12}, {7, 10, 3, 12}, {1, 7, 10, 12}, {6, 10, 12},
            {4, 5, 14, 15}};

    /**
     * Number of entries in each menu of menuItems.
     */
    static byte[] menuLengths = {7, 4, 4, 3, 4};

    /**
     * Menu label strings. Indices into this array are stored in menuItems.
     */
    static final String[] labels = {
            "Arcade",
            "Start",
            "Sound is off",
            "Sound is on",
            "Classic",
            "Shooting",
            "Restart",
            "Resume",
            "Xtreme",
            "Highscores",
            "Main menu",
            "Help",
            "Exit",
            "About",
            "Ultimate",
            "Back",
    };
    static boolean selectionMade = false;
    static boolean menuOpen = false;

    // Display / palette
    static short[] savedPalette = new short[11];
    static byte[] fontBytes = {0, 0, 2, 1, -7, 9, -7, -1, 0, 8, -1, 9, -5, 0, 0};
    /** Pixel buffer: 280 shorts, used for the 40x7 area under the soft-key label. */
    static short[] pixelBuffer = new short[280];
    /**
     * 20 is Graphics.TOP | Graphics.LEFT.
     */
    static int anchor = 20;
    static Graphics graphics;
    static boolean dirty;
    static byte brakeLevel;
    static boolean running = true;
    static boolean confirm;
    static boolean creditsHidden;
    static int scrollPos;
    static int delayTicks;
    static short hullLevel;
    static short energy;
    static long startTime2 = System.currentTimeMillis();
    static boolean soundOn = true;
    static int distance;
    static int frameCounter3 = 100;
    static int previousScreen = 0;
    static int rank;
    static boolean state;
    static InputStream dataStream;
    static int currentScreen;
    static boolean savedSound;
    static DirectGraphics directGraphics;
    static Object lock = new Object();

    // Level / game data arrays
    static byte[][] byteTables = new byte[3][];
    static short[][] shortTables = new short[3][];
    static byte[] byteTable;
    static short[] shortData;
    static int dataLength;
    static short firstShort;
    static short flagB;
    /** Level feature bits that select which sprites and animations are loaded. */
    static int collisionFlags = 0;
    static boolean isStopped;
    static short cellSize;
    static short[] basePalette = new short[11];
    static boolean[] frameDirty = {false, false, false};
    static byte[][] levelData = null;
    /** Saved data: records[0] holds the sound flag (bit 14) and progress (low 4 bits), then 5 highscores per level. */
    static short[] records;
    static byte levelIndex2;
    static int coinCount2;
    static Sprite fontSprite;
    static byte[] headerData;
    static byte[] buttonX;
    static byte[] buttonY;
    static DirectGraphics activeDirect;
    static int frameCounter = 0;
    static boolean redrawRequested = false;

    /**
     * Accepts menu rows 0 to 4 only; other values change nothing. It reopens the menu at entry 0
     * and refreshes the sound label in rows 0 and 1.
     */
    private static final void setLevelIndex(int level) {
        if (level >= 0 && level <= 4) {
            menuIndex = (byte) level;
            cursor = 0;
            menuOpen = true;
            byte[] mainItems = menuItems[0];
            byte[] pauseItems = menuItems[1];
            int soundLabel = soundOn ? 3 : 2;
            pauseItems[2] = (byte) soundLabel;
            mainItems[2] = (byte) soundLabel;
        }
    }

    private static final void drawOptions() {
        if (frameCounter3 == 0) {
            graphics.drawImage(backgroundImage, 0, 0, anchor);
        }
        // Save the area under the soft-key label
        if (redrawRequested) {
            redrawRequested = false;
            // Captures the 40x7 area before the SELECT label is drawn, so the buffer holds what
            // lies under it. It runs once per request. 444 is the 12-bit RGB ushort format, and 40
            // is both width and scan length, which fills all 280 shorts.
            directGraphics.getPixels(pixelBuffer, 0, 40, 56, 57, 40, 7, 444);
        }
        // 64, 1, 0 select proportional face, bold style and medium size.
        graphics.setFont(Font.getFont(64, 1, 0));
        directGraphics.setARGBColor(0xFFFF0012);
        graphics.fillRect(5, 2, 87, 53);
        graphics.setColor(0);
        graphics.drawRect(4, 1, 88, 54);
        graphics.drawRect(5, 2, 88, 54);
        graphics.drawLine(4, 15, 92, 15);
        graphics.setColor(0xFF700000);
        graphics.drawString("Options", 7, 4, anchor);
        int previous = cursor - 1;
        byte current = cursor;
        int next = cursor + 1;
        // Neighbours wrap around. For example, in row 1 (4 entries) with cursor 0, previous is 3
        // (Exit) and next is 1.
        if (previous < 0) previous = menuLengths[menuIndex] - 1;
        if (next >= menuLengths[menuIndex]) next = 0;

        graphics.setFont(Font.getFont(64, 0, 0));
        graphics.drawString(labels[menuItems[menuIndex][previous]], 7, 17, anchor);
        graphics.drawString(labels[menuItems[menuIndex][next]], 7, 44, anchor);
        graphics.setColor(0xFF000000);
        graphics.fillRect(5, 29, 87, 13);
        graphics.setColor(0xFFF8FA29);
        graphics.setFont(Font.getFont(64, 1, 0));
        graphics.drawString(labels[menuItems[menuIndex][current]], 7, 30, anchor);

        if (frameCounter3 == 0) {
            graphics.setColor(0xFF0101C0);
            graphics.fillRect(61, 57, 40, 7);
        }

        // Blink the soft-key label
        if (frameCounter < 8) {
            activeDirect = directGraphics;
            drawSprite(arraycopySprite, 88, 58, 0, 0, 1);
            drawLabel("SELECT", 61, 57);
        } else if (frameCounter3 != 0) {
            directGraphics.drawPixels(pixelBuffer, false, 0, 40, 56, 57, 40, 7, 0, 444);
        }
        // The counter runs 0 to 16, a 17-frame cycle: the label shows for values 0 to 7 and is
        // erased for 8 to 16. The erase uses the saved pixels only when the background is not
        // redrawn each frame.
        if (frameCounter++ >= 16) frameCounter = 0;
    }

    private static final void makeSelection() {
        // Records the current screen before any branch runs. Arcade resets it to 0.
        delayTicks = currentScreen;
        boolean recityDone = false;

        switch (menuItems[menuIndex][cursor]) {
            case 0 -> // Arcade
            {
                delayTicks = 0;
                loadPage((byte) 2);
                layoutPage();
                menuOpen = false;
                frameCounter3 = 13;
                backgroundImage = null;
                energy = hullLevel = cellSize = 16;
                startTime2 = System.currentTimeMillis();
            }
            case 2 -> // Sound is off
            {
                soundOn = true;
                // Both row 0 and row 1 show the sound toggle at entry 2, so the two rows are kept
                // in step. Bit 14 of records[0] persists the choice at once.
                menuItems[1][2] = menuItems[0][2] = 3;
                records[0] |= 1 << 14;
                hasCollision();
            }
            case 3 -> // Sound is on
            {
                soundOn = false;
                menuItems[1][2] = menuItems[0][2] = 2;
                records[0] &= ~(1 << 14);
                hasCollision();
            }
            case 4 -> // Classic
            {
                state = true;
                levelIndex2 = 10;
                collisionFlags = 4159;
                startLevel();
            }
            case 5 -> // Shooting
            {
                // Shooting, Xtreme and Ultimate open only once progress has reached 10. Below
                // that, Shooting and Ultimate do nothing.
                if (coinCount2 >= 10) {
                    state = true;
                    levelIndex2 = 11;
                    collisionFlags = 50112;
                    startLevel();
                }
            }
            case 8 -> // Xtreme
            {
                if (coinCount2 >= 10) {
                    energy = hullLevel = cellSize = 16;
                    setLevelIndex(4);
                    recityDone = true;
                } else {
                    loadPage((byte) 13);
                    layoutPage();
                    frameCounter3 = 11;
                }
            }
            case 9 -> // Highscores
            {
                showHighscores();
                frameCounter3 = 4;
                menuOpen = false;
            }
            case 10 -> // Main menu
            {
                returnToMainMenu();
            }
            case 11 -> // Help
            {
                loadPage((byte) 0);
                layoutPage();
                // Help and About remember the screen and whether the menu was open, so that
                // leaving the page can return there.
                previousScreen = frameCounter3;
                savedSound = menuOpen;
                frameCounter3 = 11;
            }
            case 12 -> // Exit
            {
                running = false;
            }
            case 13 -> // About
            {
                loadPage((byte) 1);
                layoutPage();
                previousScreen = frameCounter3;
                savedSound = menuOpen;
                frameCounter3 = 11;
            }
            case 14 -> // Ultimate
            {
                if (coinCount2 >= 10) {
                    state = true;
                    levelIndex2 = 12;
                    collisionFlags = 54271;
                    startLevel();
                }
            }
            case 15 -> // Back
            {
                setLevelIndex(0);
                recityDone = true;
            }
            default -> {
            }
        }

        // The cursor stays put after a sound toggle so it can be pressed again. It also stays put
        // after a menu switch, since setLevelIndex has already reset it.
        if (menuItems[menuIndex][cursor] != 2 && menuItems[menuIndex][cursor] != 3 && !recityDone) {
            cursor = 0;
            selectionMade = false;
            redrawRequested = false;
        }
    }

    private static final void loadSettings() {
        byte[] lastEnum = new byte[134];

        try {
            soundOn = true;
            // These defaults stand when the store is empty: sound on, progress 0, scores
            // untouched.
            records[0] = 1 << 14;
            RecordStore saveFile = RecordStore.openRecordStore("RRdata", true);
            RecordEnumeration enumerationOfLastDataRecord = saveFile.enumerateRecords(null,
                    null, false);

            // Only the first record in the store is read. A record shorter than 134 bytes throws
            // on indexing and ends in the catch below.
            if (enumerationOfLastDataRecord.hasNextElement()) {
                lastEnum = saveFile.getRecord(enumerationOfLastDataRecord.nextRecordId());
                byte i;
                // Each short is rebuilt from two bytes, low byte first, the same order
                // hasCollision writes. For example, bytes 0x00 and 0x40 give records[0] = 0x4000:
                // sound on, progress 0.
                for (i = 0; i < 67; ++i) {
                    if (lastEnum[i << 1] < 0) {
                        lastEnum[i << 1] += 256;
                    }

                    if (lastEnum[(i << 1) + 1] < 0) {
                        lastEnum[(i << 1) + 1] += 256;
                    }

                    // Little-endian pair of unsigned bytes
                    records[i] = (short) ((lastEnum[(i << 1) + 1] & 0xFF) << 8 | lastEnum[i << 1] & 0xFF);
                }

                soundOn = (records[0] & 1 << 14) != 0;
                coinCount2 = records[0] & 0xF;
            }

            enumerationOfLastDataRecord.destroy();

            saveFile.closeRecordStore();
            lastEnum = null;
            saveFile = null;
            enumerationOfLastDataRecord = null;
            System.gc();
        } catch (Exception e) {
            soundOn = true;
            hasCollision();
        }
    }

    /**
     * Saves all 67 record shorts as 134 bytes, low byte first. Returns false on any record store
     * failure, and the in-memory records are kept either way.
     */
    private static final boolean hasCollision() {
        byte[] bArr = new byte[134];
        for (byte i = 0; i < 67; i = (byte) (i + 1)) {
            bArr[i << 1] = (byte) (records[i] & 255);
            bArr[(i << 1) + 1] = (byte) ((records[i] >> 8) & 255);
        }
        try {
            RecordStore recordStore = RecordStore.openRecordStore("RRdata", true);
            RecordEnumeration enumerateRecords = recordStore.enumerateRecords(null, null, false);
            // The first existing record is overwritten, so the store holds a single save record. A
            // new one is added only when the store is empty.
            if (enumerateRecords.hasNextElement()) {
                recordStore.setRecord(enumerateRecords.nextRecordId(), bArr, 0, bArr.length);
            } else {
                recordStore.addRecord(bArr, 0, bArr.length);
            }
            enumerateRecords.destroy();
            recordStore.closeRecordStore();
            recordStore = null;
            enumerateRecords = null;
            System.gc();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Progress advances only after finishing the level whose index equals the current progress,
     * and it stops at 10. Replaying an earlier level changes nothing.
     */
    private static final void advanceProgress() {
        if (coinCount2 <= 9 && levelIndex2 == coinCount2) {
            ++coinCount2;
        }

        // Clears only the low 4 bits, so the sound bit 14 survives. For example, 0x4003 with
        // progress 4 becomes 0x4004. Progress up to 10 fits in those 4 bits.
        records[0] &= -16;
        records[0] = (short) (records[0] | coinCount2 & 15);
    }

    /**
     * Slot s of level L sits at records[L * 5 + s], with s from 1 to 5, because records[0] holds
     * the settings. For example, level 10 uses records[51] to records[55].
     */
    private static final void insertScore() {
        int points = distance / 100;

        // High scores are stored per level, five slots each
        rank = 0;
        // The best score is in slot 1. Using >= puts a new score that ties an old one above it.
        for (int slot = 1; slot < 6; slot++) {
            if (points >= records[levelIndex2 * 5 + slot]) {
                rank = slot;
                break;
            }
        }

        if (rank > 0) {
            // Shifts lower scores down one slot from the bottom up, so the old slot 5 is dropped.
            for (int i2 = 5; i2 > rank; --i2) {
                records[levelIndex2 * 5 + i2] = records[levelIndex2 * 5 + i2 - 1];
            }

            // The score is narrowed to a short on store.
            records[levelIndex2 * 5 + rank] = (short) points;
        }
    }

    /**
     * Does nothing unless called with true. Each sprite that is still null is passed over in
     * remapSpriteFrames.
     */
    private static final void loadSprites(boolean assetFailed) {
        if (!assetFailed) {
            return;
        }

        for (byte i = 0; i < 4; ++i) {
            remapSpriteFrames(fontSprites[i]);
            remapSpriteFrames(fillSprites[i]);
        }

        for (byte i = 0; i < 2; ++i) {
            remapSpriteFrames(graphicsSprites[i]);
            remapSpriteFrames(displaySprites[i]);
        }

        remapSpriteFrames(fontSprite);
    }

    // Replaces a fixed set of colours in the sprite's pixel data
    private static final void remapSpriteFrames(Sprite sprite) {
        if (sprite == null) {
            return;
        }

        // Seven fixed colour values are swapped for fixed replacements, and every other value is
        // left as it is.
        for (byte i = 0; i < sprite.imageShorts.length; ++i) {
            switch (sprite.imageShorts[i]) {
                case -2544 -> {
                    sprite.imageShorts[i] = -3999;
                }
                case -1982 -> {
                    sprite.imageShorts[i] = -3452;
                }
                case -1535 -> {
                    sprite.imageShorts[i] = -3935;
                }
                case -1215 -> {
                    sprite.imageShorts[i] = -3659;
                }
                case -478 -> {
                    sprite.imageShorts[i] = -3357;
                }
                case -222 -> {
                    sprite.imageShorts[i] = -3341;
                }
                case -93 -> {
                    sprite.imageShorts[i] = -3078;
                }
                default -> {
                }
            }
        }
    }

    /**
     * Chunks in both resource files are read in a fixed order. Every chunk a level does not need
     * is still passed with readChunk(true), so later reads stay aligned. Each skip count equals
     * the number of chunks the matching load branch reads.
     */
    public static final void loadResources() {

        // Any exception ends loading where it happened. Whatever was assigned before that stays.
        try {
            // Old images are dropped and garbage collected before the new set is read, so both
            // sets are never held at once.
            frameDirty[0] = frameDirty[1] = frameDirty[2] = true;
            tempImage = null;
            System.gc();
            releaseResources();

            isStopped = false;
            dataStream = lock.getClass().getResourceAsStream("/tcycle.bin");
            System.gc();

            int i;
            for (i = 0; i < 3; ++i) {
                readChunk(false);
                shortTables[i] = shortData;
                byteTables[i] = byteTable;
            }

            // The first 11 shorts of table 0 seed both the working palette and the base palette
            // before applyPalette runs.
            System.arraycopy(shortTables[0], 0, savedPalette, 0, 11);
            System.arraycopy(shortTables[0], 0, basePalette, 0, 11);
            applyPalette();
            if ((collisionFlags & 8) != 0) {
                for (i = 0; i < 4; ++i) {
                    readChunk(false);
                    Animation.frameBytes[i] = byteTable;
                    Animation.frameShorts[i] = shortData;
                    Animation.frameLengths[i] = dataLength;
                    Animation.originX[i] = (byte) firstShort;
                    Animation.originY[i] = (byte) flagB;
                }
            } else {
                for (i = 0; i < 4; ++i) {
                    readChunk(true);
                }
            }

            if ((collisionFlags & 8) != 0) {
                readChunk(false);
                Animation.altFrameBytes[0] = byteTable;
                Animation.altFrameShorts[0] = shortData;
            } else {
                readChunk(true);
            }

            if ((collisionFlags & 8) != 0 || (collisionFlags & 2048) != 0) {
                for (i = 1; i < 3; ++i) {
                    readChunk(false);
                    Animation.altFrameBytes[i] = byteTable;
                    Animation.altFrameShorts[i] = shortData;
                }
            } else {
                for (i = 0; i < 2; ++i) {
                    readChunk(true);
                }
            }

            dataStream.close();
            dataStream = null;
            dataStream = lock.getClass().getResourceAsStream("/objs.bin");
            // The second argument follows whether this set already has image data. initSet then
            // shares the same sprite array rather than loading its own.
            if (hasNextSet.sprites[0].imageBytes == null) {
                loadSpriteSet(hasNextSet, false);
            } else {
                loadSpriteSet(hasNextSet, true);
            }

            initSet.sprites = hasNextSet.sprites;
            for (i = 0; i < 6; ++i) {
                readChunk(false);
                destroyAppSprites[i].loadImage();
            }

            Sprite lastSprite = destroyAppSprites[5];
            drawArcSprites[5].visible = false;
            lastSprite.visible = false;
            loadSpriteSet(stateSet, (collisionFlags & 2) == 0);
            loadSpriteSet(emptySet, (collisionFlags & 4) == 0);
            loadSpriteSet(lengthSet, (collisionFlags & 16) == 0);
            loadSpriteSet(nextRecordSet, (collisionFlags & 32) == 0);
            loadSpriteSet(nextIntSet, (collisionFlags & 4096) == 0);
            if ((collisionFlags & 4096) != 0) {
                readChunk(false);
                recordSprite = new Sprite();
                recordSprite.loadImage();
            } else {
                readChunk(true);
            }

            // collisionFlags bits pick chunk groups. For example, Classic uses 4159, which is bits
            // 0 to 5 and bit 12.
            if ((collisionFlags & 128) != 0) { // 0b10000000
                for (i = 0; i < 5; ++i) {
                    readChunk(false);
                    drawImageSprites[i] = new Sprite();
                    drawImageSprites[i].loadImage();
                }

                readChunk(false);
                drawLineSprite = new Sprite();
                drawLineSprite.loadImage();
                readChunk(false);
                resourceSprite = new Sprite();
                resourceSprite.loadImage();
            } else {
                // 7 chunks: five drawImage sprites, the line sprite and the resource sprite.
                for (i = 0; i < 7; ++i) {
                    readChunk(true);
                }
            }

            // '耀' is the char 0x8000, bit 15. These 14 chunks load when either bit 8 or bit 15 is
            // set.
            if ((collisionFlags & 256) != 0 || (collisionFlags & '耀') != 0) {
                for (i = 0; i < 4; ++i) {
                    readChunk(false);
                    drawPixelsSprites[i] = new Sprite();
                    drawPixelsSprites[i].loadImage();
                }

                for (i = 0; i < 8; ++i) {
                    readChunk(false);
                    drawRectSprites[i] = new Sprite();
                    drawRectSprites[i].loadImage();
                }

                for (i = 0; i < 2; ++i) {
                    readChunk(false);
                    drawStringSprites[i] = new Sprite();
                    drawStringSprites[i].loadImage();
                }
            } else {
                for (i = 0; i < 14; ++i) {
                    readChunk(true);
                }
            }

            if ((collisionFlags & 256) != 0) {
                for (i = 0; i < 5; ++i) {
                    readChunk(false);
                    elementAtSprites[i] = new Sprite();
                    elementAtSprites[i].loadImage();
                }
            } else {
                for (i = 0; i < 5; ++i) {
                    readChunk(true);
                }
            }

            if ((collisionFlags & '耀') != 0) {
                for (i = 0; i < 5; ++i) {
                    readChunk(false);
                    enumerateSprites[i] = new Sprite();
                    enumerateSprites[i].loadImage();
                }
            } else {
                for (i = 0; i < 5; ++i) {
                    readChunk(true);
                }
            }

            if ((collisionFlags & 512) != 0) {
                for (i = 0; i < 2; ++i) {
                    readChunk(false);
                    runtimeSprites[i] = new Sprite();
                    runtimeSprites[i].loadImage();
                }
            } else {
                for (i = 0; i < 2; ++i) {
                    readChunk(true);
                }
            }

            if ((collisionFlags & 1024) != 0) {
                readChunk(false);
                directSprite.loadImage();

                for (i = 0; i < 4; ++i) {
                    readChunk(false);
                    pixelSprites[i] = new Sprite();
                    pixelSprites[i].loadImage();
                    readChunk(false);
                    fontSprites[i] = new Sprite();
                    fontSprites[i].loadImage();
                    readChunk(false);
                    fillSprites[i] = new Sprite();
                    fillSprites[i].loadImage();
                }
            } else {
                // 13 chunks: the direct sprite plus three per loop pass, over 4 passes.
                for (i = 0; i < 13; ++i) {
                    readChunk(true);
                }
            }

            if ((collisionFlags & 1024) != 0 || (collisionFlags & 64) != 0) {
                for (i = 0; i < 5; ++i) {
                    if ((collisionFlags & 1024) != 0) {
                        readChunk(false);
                        fillRectSprites[i] = new Sprite();
                        fillRectSprites[i].loadImage();
                    } else {
                        readChunk(true);
                    }
                    readChunk(false);
                    lampSprites[i] = new Sprite();
                    lampSprites[i].loadImage();
                }
            } else {
                // 10 chunks: two per pass over 5 passes. The second chunk of each pass loads when
                // bit 6 alone is set.
                for (i = 0; i < 10; ++i) {
                    readChunk(true);
                }
            }

            if ((collisionFlags & 1024) != 0 || (collisionFlags & 64) != 0) {
                for (i = 0; i < 2; ++i) {
                    readChunk(false);
                    byteSprites[i] = new Sprite();
                    byteSprites[i].loadImage();
                    if (i == 0) {
                        readChunk(false);
                        classSprite = new Sprite();
                        classSprite.loadImage();
                        if ((collisionFlags & 1024) != 0) {
                            readChunk(false);
                            fontSprite = new Sprite();
                            fontSprite.loadImage();
                        } else {
                            readChunk(true);
                        }
                    }

                    if ((collisionFlags & 1024) != 0) {
                        readChunk(false);
                        graphicsSprites[i] = new Sprite();
                        graphicsSprites[i].loadImage();
                        readChunk(false);
                        displaySprites[i] = new Sprite();
                        displaySprites[i].loadImage();
                    } else {
                        readChunk(true);
                        readChunk(true);
                    }
                }
            }

            // Fixed positions are set only for sprites created under bit 10. Without it, these
            // arrays may hold nulls.
            if ((collisionFlags & 1024) != 0) {
                pixelSprites[0].x = 57;
                pixelSprites[0].y = 56;
                pixelSprites[1].x = 56;
                pixelSprites[1].y = 56;
                pixelSprites[2].x = 50;
                pixelSprites[2].y = 62;
                graphicsSprites[0].x = 58;
                graphicsSprites[0].y = 52;
                graphicsSprites[1].x = 62;
                graphicsSprites[1].y = 47;
                fontSprites[0].x = 54;
                fontSprites[0].y = 43;
                fontSprites[1].x = 62;
                fontSprites[1].y = 32;
                fontSprites[2].x = 62;
                fontSprites[2].y = 23;
                fontSprites[3].x = 62;
                fontSprites[3].y = 28;
                displaySprites[0].x = 59;
                displaySprites[0].y = 40;
                displaySprites[1].x = 62;
                displaySprites[1].y = 17;
                fillSprites[0].x = 70;
                fillSprites[0].y = 45;
                fontSprite.x = 24;
                fontSprite.y = 34;
                headerData = new byte[8];

                // Raw header and button bytes come straight after the last chunk, so they must be
                // read after the sprite blocks. read() returns -1 at end of stream, which becomes
                // byte -1.
                for (i = 0; i < 8; ++i) {
                    headerData[i] = (byte) dataStream.read();
                }

                buttonX = new byte[30];

                for (i = 0; i < 30; ++i) {
                    buttonX[i] = (byte) dataStream.read();
                }

                buttonY = new byte[30];

                for (i = 0; i < 30; ++i) {
                    buttonY[i] = (byte) dataStream.read();
                }

                // Level 4 recolours the bit-10 sprites.
                if (levelIndex2 == 4) {
                    loadSprites(true);
                }
            }

            dataStream.close();
            dataStream = null;
        } catch (Exception e) {
        }
    }
}
