package obtemex;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly all state is static, so every instance shares one set of images, tables and game state,
 * and the loading thread reads and writes the same fields.
 */
class ObteMexCanvas extends FullCanvas implements Runnable {

    static Image background;
    static Image spriteSheet;
    static Image sheetImage;
    static Sprite coinSprite = new Sprite();
    static Sprite bulletSprite = new Sprite();
    static Sprite flameSprite = new Sprite();
    static Sprite bombSprite = new Sprite();
    static Sprite playerSprite = new Sprite();
    static Sprite enemySprite = new Sprite();
    static Sprite rockSprite = new Sprite();
    static Sprite[] cloudSprites = new Sprite[6];
    static Sprite[] doorSprites = new Sprite[6];
    static Sprite[] carSprites = new Sprite[5];
    static Sprite markerSprite;
    static Sprite[] digitSprites = new Sprite[4];
    static Sprite[] wheelSprites = new Sprite[8];
    static Sprite[] lightSprites = new Sprite[2];
    static Sprite[] tileSprites = new Sprite[5];
    static Sprite[] jumperSprites = new Sprite[5];
    static Sprite[] trackSprites = new Sprite[4];
    static Sprite[] pipeSprites = new Sprite[5];
    static Sprite[] lampSprites = new Sprite[5];
    static Sprite[] shipSprites = new Sprite[2];
    static Sprite ropeSprite;
    static Sprite mineSprite = new Sprite();
    static Sprite[] wallSprites = new Sprite[2];
    static Sprite[] signSprites = new Sprite[4];
    static Sprite[] rampSprites = new Sprite[2];
    static Sprite[] pillarSprites = new Sprite[4];
    static Sprite ladderSprite = new Sprite();
    static Sprite hookSprite = new Sprite();
    static Sprite[] flagSprites = new Sprite[2];
    static SpriteSet idleSet;
    static SpriteSet runSet;
    static SpriteSet jumpSet;
    static SpriteSet fallSet;
    static SpriteSet walkSet;
    static SpriteSet deathSet;
    static SpriteSet climbSet;
    static Animation introAnim;
    static Animation outroAnim;
    static Animation flashAnim;
    static byte screenMode;
    static byte menuMode;
    static byte[][] paletteMaps = {{0, 8, 3, 9, 11, 13, 12}, {7, 10, 3, 12}, {1, 7, 10, 12}, {6, 10, 12},
            {4, 5, 14, 15}};
    /**
     * Each entry equals the length of the matching paletteMaps row: 7, 4, 4, 3, 4.
     */
    static byte[] paletteSteps = {7, 4, 4, 3, 4};
    static final String[] labels = {"Arcade", "Start", "Sound is off", "Sound is on", "Classic", "Shooting", "Restart",
            "Resume", "Xtreme", "Highscores", "Main menu", "Help", "Exit", "About", "Ultimate", "Back"};
    static boolean menuShown = false;
    static boolean isBoosting = false;
    static short[] baseColors = {-3063, -3833, -3550, -2548, -2034, -3032, -1777, -1715, -1521, -2518, -2730};
    /**
     * This buffer, baseColors, paletteCopy and every colorSets row hold 11 entries, and
     * selectColorSet copies exactly 11.
     */
    static short[] colorBuffer = new short[11];
    static short[][] colorSets = {{-3969, -4051, -3816, -2913, -2881, -2696, -2833, -1147, -2817, -2817, -1},
            {-3440, -3712, -3744, -3151, -3119, -1920, -2573, -569, -2573, -16, -16},
            {-1456, -2560, -4096, -112, -32, -875, -15, -6, -15, -15, -15},
            {-1454, -1728, -2304, -908, -362, -1920, -56, -1120, -9, -9, -265},
            {-1911, -2455, -3004, -1093, -820, -4008, -1, -3931, -1, -1, -1},
            {-724, -1254, -2296, -182, -99, -724, -36, -98, -36, -1, -1},
            {-1776, -2032, -2560, -1008, -496, -1920, -206, -569, -206, -16, -16}};
    static byte[] offsetTable = {0, 0, 2, 1, -7, 9, -7, -1, 0, 8, -1, 9, -5, 0, 0};
    static byte[] firstScoreTable = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    static byte[] secondScoreTable = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    static byte[] thirdScoreTable = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    static byte[] pathPointsA = {67, 45, 66, 48, 68, 45, 67, 38, 69, 38, 69, 36, 70, 42, 70, 44};
    static byte[] pathPointsB = {50, 44, 50, 45, 49, 45, 49, 46, 50, 47, 49, 47, 49, 46, 49, 45};
    static byte[] pathDeltas = {1, 1, 3, 2, 1, 1, -2, -1, -3, 0, -2, 1, -3, 0, -2, -1};
    static byte[] stepTable = {-1, 0, 0, 0, -1, 0, 0, 0, -1, 0, 0, 1, -1, 1, 1, 2, -1, 1, 1, 2, -1, 1, 1, 3, 0, 2, 2, 4, 0,
            2, 2, 4, 0, 2, 2, 5, 1, 3, 3, 6, 1, 3, 3, 6, 1, 3, 3, 7, 1, 3, 4, 6, 1, 3, 4, 6, 1, 3, -1, -1};
    static byte[] introFrames = {0, 0, 0, 58, 42, 3, 58, 48, 2, 60, 32, 10, 0, 0, 0, 57, 42, 3, 57, 48, 2, 59, 45, 10, 0,
            0, 0, 56, 42, 3, 56, 48, 2, 58, 41, 11, 0, 0, 0, 54, 37, 4, 54, 47, 3, 56, 28, 11, 0, 0, 0, 53, 36, 4, 53,
            46, 3, 55, 41, 11, 0, 0, 0, 52, 35, 4, 52, 45, 3, 55, 34, 16, 49, 26, 5, 50, 33, 7, 50, 40, 6, 54, 14, 19,
            48, 25, 5, 48, 30, 7, 48, 37, 5, 52, 31, 20, 47, 24, 5, 47, 30, 7, 47, 37, 5, 50, 23, 18, 44, 20, 5, 44, 28,
            8, 43, 36, 5, 48, 8, 22, 41, 17, 7, 39, 24, 8, 41, 39, 6, 45, 24, 24, 41, 15, 7, 38, 23, 8, 38, 46, 6, 44,
            16, 23, 41, 14, 7, 38, 18, 8, 28, 51, 0, 43, -3, 22, 41, 13, 7, 37, 14, 8, 28, 56, 0, 44, -9, 25, 41, 12, 7,
            32, 12, 8, 0, 0, 0, 0, 0, 0};
    static String resourcePath = "/big2.bin";
    static short[] shortBuffer = new short[280];
    /**
     * 20 is Graphics.TOP | Graphics.LEFT (16 | 4).
     */
    static int anchor = 20;
    static Graphics screenGraphics;
    static byte phase;
    static boolean animating;
    static boolean gameOver;
    static boolean isFinished;
    static byte actionStep;
    static int frameCounter2;
    static boolean dirty;
    static byte brakeLevel;
    static boolean running = true;
    static boolean paused;
    static boolean inGame;
    static int shakeOffset;
    static int levelIndex;
    static short bonusCount;
    static short offscreenY;
    static short rowOffset;
    static short energy;
    static byte tickCounter = 0;
    static Random random2;
    static int distance;
    static long startTime = System.currentTimeMillis();
    static int cooldownTicks = 0;
    static boolean introFlag = true;
    static boolean hudEnabled = false;
    static int score = 0;
    static int previousDistance;
    static int frameCounter3 = 100;
    static int previousScreen = 0;
    static byte currentCode;
    static byte difficulty;
    /**
     * Target of the nibble expanders. 6240 entries take at most 3120 source bytes.
     */
    static short[] frameBuffer = new short[6240];
    static boolean isSlow;
    static int levelWidth;
    static int levelHeight;
    static int introStep;
    static boolean introRunning;
    static int outroStep;
    static boolean outroRunning;
    static boolean isLevelEnding;
    static byte[] cellTypes;
    static int[] cellValues;
    static int eventIndex = 0;
    static int rank;
    static boolean creditsHidden;
    static boolean isRenderReady;
    static int screenOffsetY;
    static int stripOffsetY;
    static int autoStart;
    static boolean showIntro = true;
    static InputStream dataStream;
    static boolean savedSound = false;
    static byte speedIndex = 1;
    static int currentScreen;
    static boolean gameFlag;
    static boolean keyFlag;
    static byte hintMode = 0;
    static boolean lockFlag = false;
    static boolean needsRedraw = true;
    static byte modeIndex = 0;
    static boolean pulseFlag = true;
    static byte orientation = 0;
    static boolean showTitle = true;
    static boolean pauseRequested = false;
    static byte rangeIndex;
    static boolean tickFlag = false;
    static byte unitIndex;
    static boolean visibleFlag;
    static byte weightIndex;
    static byte rightCode;
    static byte currentOffset;
    static int soundCount;
    static Image fontImage;
    static int spriteIndex;
    static byte levelTimer;
    static byte eventCode;
    static short[] flickerPalette;
    static short[] paletteShades = new short[7];
    static byte[] mapData = new byte[1100];
    static byte nextCode;
    static byte speedTimer;
    static byte eventData;
    static boolean fullSpeed;
    static DirectGraphics directGraphics;
    static Object lock = new Object();
    static DirectGraphics directGraphics2;
    static Graphics altGraphics;
    static Image backImage;
    static int initStep = 0;
    static long lastFrameTime;
    static long frameStart;
    static long pauseTime;
    static long levelTime;
    static long bonusTime;
    static int frameIndex = 0;
    static int currentFloor = 6;
    static Image overlayImage;
    static long hitTime;
    static int hitCooldown;
    static byte[][] layerData = new byte[3][];
    static short[][] layerPalettes = new short[3][];
    static short[][] layerColors = new short[3][];
    static int layerIndex = 0;
    static int lowByte;
    static int highByte;
    static int nibbleIndex;
    static byte[] byteTable;
    static short[] shortData;
    static int dataLength;
    static short firstShort;
    static short flagB;
    static byte[] widthTable = {4, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 2, 3, 5, 4, 6, 5, 5, 4, 5, 4, 5, 4, 5, 6,
            8, 4, 6, 4, 2, 2, 3, 2, 4, 2, 2, 6, 8, 2, 4};
    static short[] cumulativeOffsets = new short[73];
    static int stripIndex = 0;
    public static int[] levelScores = {1871, 295, 844, 1844, 264, 0, 1888, 0, 1296};
    public static byte[] saveData;
    static Image loadedImage;
    static int textOffset = 0;
    static byte blinkCounter;
    static long blinkTime;
    static byte coinCount;
    static long coinTime;
    static Graphics bufferGraphics;
    static boolean bufferReady;
    static int clipX;
    static int clipY;
    static int clipWidth;
    static int clipHeight;
    static boolean clipActive;
    static long lastTick;
    static long tickDelta;
    static byte animTimer;
    static boolean badFlag;
    static short lastSpeedLevel;
    static int messageIndex = 0;
    static boolean sleepFlag = false;
    static byte messageTimer;
    static byte cargoCount;
    static byte bellCount;
    static byte poolIndex;
    static byte[][] rowData = new byte[3][15];
    static byte[] rowLengths = new byte[3];
    static byte[] rowStarts = new byte[3];
    static byte[] rowModes = new byte[3];
    static byte activeRow;
    static byte[] cartPath = {57, 62, 57, 54, 57, 48, 57, 46, 57, 44, 57, 42, 57, 40, 57, 39, 57, 38, 57, 33, 57, 49, 56, 69,
            54, 63, 50, 56, 56, 69};
    static byte animStep;
    static byte stepIndex;
    static byte stepCount;
    static boolean isSlowing;
    static byte[] crashFrames = {64, 46, 3, 0, 0, 0, 65, 46, 3, 0, 0, 0, 66, 46, 3, 0, 0, 0, 68, 42, 4, 0, 0, 0, 69, 41, 4, 0, 0,
            0, 71, 36, 6, 0, 0, 0, 72, 35, 6, 0, 0, 0, 75, 30, 8, 0, 0, 0, 76, 29, 8, 0, 0, 0, 82, 17, 11, 84, 35, 10,
            89, 24, 11, 89, 45, 10, 82, 33, 11, 84, 54, 10, 72, 33, 11, 74, 54, 10, 62, 33, 11, 64, 54, 10, 57, 24, 11,
            59, 45, 10, 62, 17, 11, 64, 35, 10, 72, 17, 11, 74, 35, 10, 82, 17, 11, 82, 35, 10, 82, 17, 11, 86, 35, 10};
    static byte[] bounceOffsets = {0, -1, 0, -1, 0, -1, 1, -1, 1, -1, 2, -1, 2, -1, 3, -1, 3, -1, 4, 0, 4, 0, 4, 0, 4, 0, 4, 0, 4,
            0, 4, 0, 4, 0, 4, 0, 4, 0};
    static byte[] counters = new byte[6];
    static boolean crashed = false;
    static byte crashStep;
    static byte crashTimer;
    static boolean jumping;
    static byte jumpStep;
    static boolean flying = false;
    static boolean braking = false;
    static Vector eventQueue = new Vector();
    static Byte firstEvent = new Byte((byte) 1);
    static Byte secondEvent = new Byte((byte) 2);
    static int trackX;
    static int trackY;
    static int trackWidth;
    static int trackHeight;
    static int trackStart;
    static int trackEnd;
    static int trackStep;
    static boolean leftPressed = false;
    static boolean rightPressed = false;
    static boolean upPressed = false;
    static boolean downPressed = false;
    static short[] paletteCopy = new short[11];
    static short paletteIndex = 0;
    static boolean[] modesUnlocked = {false, false, false};
    static byte[][] levelOrders = {{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, {0, 1, 2, 3, 4, 6, 5, 7, 8, 9, 10},
            {0, 1, 2, 5, 3, 4, 6, 7, 8, 9, 10}, {1, 2, 0, 3, 5, 4, 6}, {1, 0, 2, 3, 4, 5, 6, 9},
            {4, 1, 0, 2, 3, 5, 6, 8, 7, 9}, {4, 3, 0, 1, 2, 5, 6, 7, 9, 10}, {3, 1, 0, 4, 6, 2, 5, 8, 7, 9, 10},
            {0, 1, 3, 2, 4, 5, 7, 6}, {1, 0, 2, 5, 3, 7, 4, 6, 9, 10}};
    static byte orderIndex;
    static byte orderStep;
    static byte orderLength;
    static byte orderMode;
    static byte orderTimer;
    static boolean orderReady;
    static boolean orderDone;
    static boolean demoMode = false;
    static byte demoStep = 0;
    static byte[] animIndexes = {2, 1, 1, 2};
    static byte[] posA = {2, 52, 8, 48, 7, 51, -7, 48, -3, 48, -3, 48};
    static byte[] posB = {23, 51, 28, 47, 29, 50, 12, 47, 16, 47, 16, 47};
    static byte[] posC = {53, 50, 68, 46, 67, 49, 53, 46, 57, 48, 57, 48};
    static byte cartFrame = 0;
    static byte cartTimer = 0;
    static int cartSpeed;
    static byte cartState;
    static int cartDistance;
    static byte[][] levelData = null;
    static Sound sound = null;
    static short[] records;
    static Image menuImage;
    static int[][] menuPositions = {{52, 46}, {22, 48}, {18, 37}, {40, 31}, {58, 29}, {75, 27}, {74, 12}, {53, 19}, {33, 10},
            {16, 14}};
    static byte levelIndex2;
    static int coinCount2;
    static boolean idleFlag;
    static boolean introDone = false;
    static boolean arcadeStarted = false;
    static int energy2 = 100;
    static byte energyDrain;
    static boolean showCursor = true;
    static byte bobOffset = 0;
    static byte buttonIndex = 0;
    static byte pageIndex = 0;
    static byte transitionIndex = 0;
    static byte selIndex = 0;
    static byte letterIndex = 0;
    static Sprite fontSprite;
    static byte[] headerData;
    static byte[] buttonX;
    static byte[] buttonY;
    static byte menuCount = 0;
    static int menuItems = 4;
    static int menuTop;
    static byte[] menuLayoutA = {-5, 40, 53, 42, -5, 41, 53, 41};
    static byte[] menuLayoutB = {-17, 23, 34, 38, -17, 22, 36, 39};
    static byte[] menuLayoutC = {13, 38, 64, 23, 13, 39, 64, 22};
    static byte[] menuLayoutD = {-13, 49, 42, 61, 49, 61, 46, 56, 53, 56, 0, 0, -9, 44, 68, 54, 75, 54, 72, 59, 79, 59, 64, 48,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 57, 44};
    static byte[] menuLayoutE = {-26, 31, 30, 41, 37, 41, 34, 36, 41, 36, 0, 0, -20, 26, 54, 56, 61, 56, 51, 52, 58, 52, 43, 46,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 39, 43};
    static byte[] menuLayoutF = {4, 46, 59, 56, 66, 56, 62, 52, 69, 52, 0, 0, 9, 42, 83, 41, 90, 41, 79, 36, 86, 36, 74, 31, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 66, 25};
    static Random random = new Random();
    static byte gridX;
    static byte labelIndexA;
    static byte labelIndexB;
    /**
     * Static fields are set in textual order, so this runs while labelIndexA and labelIndexB still
     * hold their default 0.
     */
    static byte menuSelection = (byte) computeSelection(labelIndexA, labelIndexB);
    static byte rowIndex;
    static byte gridY;
    static byte cellFlag;
    static byte state = 0;
    static byte submode = 0;
    static int cursorX = 62;
    static int cursorY = 43;
    static int scrollX = 0;
    static int scrollY = 0;
    static boolean shakeFlag;
    static boolean aliveFlag;
    static int animStep2 = 4;
    static byte[] animOffsets = {-18, 58, 61, 55, -12, 51, 53, 41, -5, 41, 49, 38, -2, 38, 52, 41};
    static byte lane;
    static boolean hudVisible = false;
    static byte cursorSpeed = 4;
    static DirectGraphics menuGraphics;
    static boolean fireHeld = false;
    public static boolean debugMode = false;
    public static boolean initialized = false;
    public static boolean isAutoPlay = true;
    static boolean isForward = true;
    static byte selectedLane;
    static int shadowOffset;
    static byte idleCount;
    static byte[] laneLimits = {6, 6, 6};
    static byte[] selectorLayout = {0, 0, 0};
    static byte spawnIndex;
    static int spawnTimer = 0;
    static boolean redrawRequested = false;
    static short[] flashColors = {3855, -256, -256, -256, -256, -256, -256, -256, -256};
    static short[] savedPalette;

    /**
     * The canvas is made current before its thread starts. A failure in either is swallowed.
     */
    public ObteMexCanvas() {
        try {
            Display.getDisplay(Mines_Test.app).setCurrent(this);
            new Thread(this).start();
        } catch (Exception e) {}
    }

    // little-endian unsigned 16-bit value from the data stream
    public static final int readShort() {
        // A read that throws is swallowed. The result is then built from whatever the static
        // fields already hold.
        try {
            lowByte = dataStream.read();
            highByte = dataStream.read();

            if (lowByte < 0) lowByte = 256 + lowByte;
            if (highByte < 0) highByte = 256 + highByte;

        } catch (Exception ex) {}
        // For example, the bytes 0x34 then 0x12 give 0x1234 = 4660. Callers cast to short, so
        // 0xFFFF comes out as -1.
        return (highByte << 8 | lowByte);
    }

    // each byte holds two 4-bit palette indexes
    public static final void expandNibbles(byte[] byteData, short[] colorTable, int count) {
        // Even indexes take the high nibble and odd ones the low nibble. A byte 0xA3 gives
        // colorTable[10] then colorTable[3]. The & 0xf removes the sign bits that >> 4 keeps for a
        // negative byte. count bytes fill count * 2 entries, so count may be at most 3120 for the
        // 6240-entry frameBuffer. The loop counter is a shared static field, so this must not
        // overlap another expand call.
        for (nibbleIndex = 0; nibbleIndex < count << 1; nibbleIndex++)
            frameBuffer[nibbleIndex] = colorTable[((nibbleIndex & 1) == 1 ? byteData[nibbleIndex >> 1] : byteData[nibbleIndex >> 1] >> 4) & 0xf];
    }

    // same as expandNibbles, but each row of the given width is mirrored
    public static final void expandNibblesReversed(byte[] byteData, short[] colorTable, int count, int width) {
        // Entry i goes to row i / width and column width - 1 - i % width. With width 4, entry 0
        // lands at 3 and entry 5 at 6. width must be positive.
        for (nibbleIndex = 0; nibbleIndex < count << 1; nibbleIndex++)
            frameBuffer[width - nibbleIndex % width - 1 + width * (nibbleIndex / width)] = colorTable[((nibbleIndex & 1) == 1 ? byteData[nibbleIndex >> 1] : byteData[nibbleIndex >> 1] >> 4) & 0xf];
    }

    public static final void loadSpriteSet(SpriteSet spriteSet, boolean skip) {
        // Extended sets hold five records and the others four. With skip set, each record is still
        // read past, so the stream stays lined up for whatever follows.
        for (int index = 0; index < (spriteSet.extended ? 5 : 4); index++) {
            loadData(skip);

            if (!skip) {
                spriteSet.sprites[index].loadImage();
                System.gc();
            }
        }
    }

    /**
     * Record layout, with every field a little-endian 16-bit value: data length, two header
     * values, a count in the low 13 bits, then count shorts, then data-length bytes. With skip
     * set, nothing is kept and the stream only moves past the record. Any failure is swallowed,
     * and the fields keep whatever was set up to that point.
     */
    public static final void loadData(boolean skip) {
        try {
            // The old arrays are dropped and collected before the new ones are allocated, so both
            // copies never have to fit in the heap at once.
            byteTable = null;
            shortData = null;
            System.gc();
            dataLength = (short) readShort();
            byteTable = skip ? null : new byte[dataLength];
            System.gc();
            firstShort = (short) readShort();
            flagB = (short) readShort();
            // Only the low 13 bits count, so at most 8191 shorts are read. The top 3 bits are
            // dropped here.
            int count = (short) readShort() & 0x1fff;
            shortData = skip ? null : new short[count];
            System.gc();

            if (!skip) {
                for (int index = 0; index < count; index++)
                    shortData[index] = (short) readShort();
                for (int index = 0; index < dataLength; index++)
                    byteTable[index] = (byte) dataStream.read();
                // Returning here keeps the skip below for the skip path only.
                return;
            }
            // Moves past the shorts and the bytes together. For example, count 10 and length 300
            // skip 20 + 300 = 320 bytes.
            dataStream.skip((count << 1) + dataLength);
        } catch (Exception ex) {
        }
    }

    private static final void selectColorSet() {
        // Levels 2 and 3, 5 and 6, and 7 and 8 share a set. Level 0 and any value outside 1 to 8
        // leave colorBuffer as it was.
        switch (levelIndex2) {
            case 1:
                System.arraycopy(colorSets[2], 0, colorBuffer, 0, 11);
                break;
            case 2:
                System.arraycopy(colorSets[3], 0, colorBuffer, 0, 11);
                break;
            case 3:
                System.arraycopy(colorSets[3], 0, colorBuffer, 0, 11);
                break;
            case 4:
                System.arraycopy(colorSets[1], 0, colorBuffer, 0, 11);
                break;
            case 5:
                System.arraycopy(colorSets[0], 0, colorBuffer, 0, 11);
                break;
            case 6:
                System.arraycopy(colorSets[0], 0, colorBuffer, 0, 11);
                break;
            case 7:
                System.arraycopy(colorSets[4], 0, colorBuffer, 0, 11);
                break;
            case 8:
                System.arraycopy(colorSets[4], 0, colorBuffer, 0, 11);
                break;
            default:
                break;
        }
    }

    // performs one loading step per call
    public static final void runInitStep(Graphics graphics) {
        try {
            // The counter moves on before the step runs, so each call does exactly one step and a
            // step that throws is not retried. After step 14 every call lands in the default
            // branch.
            switch (initStep++) {
                case 0:
                    currentCode = 0;
                    difficulty = 0;
                    levelIndex = 0;
                    prepareImage(background, 0);
                    background = loadedImage;
                    // prepareImage and loadDataFragment hand their result back through
                    // loadedImage, so it is read right after each call, before the next one
                    // overwrites it.
                    screenGraphics.drawImage(background, 0, 0, anchor);
                    loadDataFragment(fontImage, 1);
                    fontImage = loadedImage;
                    computeCumulativeOffsets();
                    break;

                case 1:
                    random2 = new Random();
                    Runtime.getRuntime().gc();
                    idleFlag = true;
                    break;

                case 2:
                    introAnim = new Animation();
                    introAnim.compact = true;
                    outroAnim = new Animation();
                    flashAnim = new Animation();
                    flashAnim.flashing = true;
                    break;
                case 3:
                    // Sized 67 so that step 13 can read index 66, the last entry.
                    records = new short[67];
                    loadSettings();
                    // When hasCollision returns false, the records are rebuilt and this call ends
                    // without yielding.
                    if (!hasCollision()) {
                        createRecords();
                        frameCounter3 = 0x1f;
                        return;
                    }
                    break;
                case 4:
                    // The stream is read in sequence, so these pairs must stay in this order.
                    // Moving one changes which record is loaded just before each loadImage call.
                    loadData(false);
                    playerSprite.loadImage();
                    loadData(false);
                    enemySprite.loadImage();
                    enemySprite.x = 0;
                    enemySprite.y = 56;
                    loadData(false);
                    rockSprite.loadImage();
                    loadData(false);
                    coinSprite.loadImage();
                    loadData(false);
                    bulletSprite.loadImage();
                    loadData(false);
                    bombSprite.loadImage();
                    loadData(false);
                    flameSprite.loadImage();
                    break;
                case 5:
                    loadExtraSprites();
                    break;
                case 6:
                    walkSet = new SpriteSet(false);
                    walkSet.setStartPositions();
                    idleSet = new SpriteSet(false);
                    climbSet = new SpriteSet(true);
                    climbSet.setLayoutD();
                    break;
                case 7:
                    runSet = new SpriteSet(false);
                    runSet.variant = 1;
                    jumpSet = new SpriteSet(false);
                    jumpSet.variant = 2;
                    fallSet = new SpriteSet(true);
                    fallSet.setLayoutC();
                    break;
                case 8:
                    deathSet = new SpriteSet(false);
                    break;
                case 9:
                    for (int index = 0; index < 6; index++) {
                        cloudSprites[index] = new Sprite();
                    }
                    break;
                case 10:
                    // Relies on step 9 having created the cloud sprites in an earlier call.
                    cloudSprites[3].x = 21;
                    cloudSprites[3].y = 55;

                    introStep = 0;
                    introRunning = false;
                    break;
                case 11:
                    for (int index = 0; index < 6; index++) {
                        doorSprites[index] = new Sprite();
                    }
                    break;
                case 12:
                    // Relies on step 11 having created the door sprites in an earlier call.
                    doorSprites[3].x = 53;
                    doorSprites[3].y = 55;

                    outroStep = 0;
                    outroRunning = false;
                    break;
                case 13:
                    // The data stream is closed here, so every loadData and readShort call has to
                    // happen in an earlier step.
                    dataStream.close();
                    dataStream = null;
                    System.gc();
                    applyRecords();
                    // Values below 10 are used as they are, and 10 or more reset the level to 0.
                    if (coinCount2 < 10) {
                        levelIndex2 = (byte) coinCount2;
                    } else levelIndex2 = 0;

                    // The byte cast wraps values above 127 to negatives. For example, 200 becomes
                    // -56 and then falls back to 10, the same as 0 or less.
                    coinCount = (byte) records[66];

                    if (coinCount <= 0) coinCount = 10;
                    break;
                case 14:
                    // A 111×90 off-screen image with its own Graphics and DirectGraphics. It is
                    // set up before selectScreen and finishLoading run.
                    backImage = Image.createImage(111, 90);
                    altGraphics = backImage.getGraphics();
                    directGraphics2 = DirectUtils.getDirectGraphics(altGraphics);
                    selectScreen((byte) 0);
                    finishLoading();
                    return;
                default:
                    break;
            }
            // Only steps that break reach this. Step 14, step 3 when records are rebuilt, and any
            // step that throws all skip it.
            yieldLoading();
        } catch (Exception ie) {}
    }

    // start offset of each glyph in the font strip
    private static final void computeCumulativeOffsets() {
        // Running sum of the glyph widths. Widths 4, 3, 4 give offsets 0, 4, 7. widthTable has 47
        // entries, so cumulativeOffsets[47..72] stay 0.
        short counter = 0;
        for (int index = 0; index < widthTable.length; index++) {
            cumulativeOffsets[index] = counter;
            counter += widthTable[index];
        }
    }
}
