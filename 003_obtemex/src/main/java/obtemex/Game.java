/*
 * Runs a small full-screen game on the Nokia UI API: a rider moves down a track, jumps, ducks,
 * turns and collects crystals, with a crosshair shooting stage, a level map, per-level high scores
 * kept in a record store, and paged text screens. The constructor makes the canvas current and
 * starts run(), which repaints in a loop, and paint() acts on the shared state code: 100 is the
 * splash, 8 loads one step per paint through runInitStep, 0 the title, 6 the map, 1 play through
 * updateGame, 9 game over, and other codes are text, score and hint screens. keyPressed and
 * keyReleased change the same static fields from the input thread, and keyBusy keeps the run loop
 * from repainting while a key is handled. Graphics come from packed resource chunks whose 4-bit
 * palette indexes are expanded into the one shared frameBuffer right before each draw. Play frames
 * are composed in the off-screen backImage and copied to the screen at the end of drawFrame.
 */
package obtemex;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * FullCanvas gives the whole screen and the soft keys to keyPressed, and Runnable supplies the
 * loop the constructor starts. All game state is static, so the static helpers, paint and the key
 * handlers all work on the same fields and there is one game per process.
 */
class Game extends FullCanvas implements Runnable {


    /**
     * Chunk 0 of the packed resource. It is dropped when the map, a level or a challenge starts,
     * and drawTitle loads it again when it finds it null.
     */
    static Image titleImage;

    /**
     * Chunk 6, drawn full screen for text block 12 in place of any text. initPlayfield drops it.
     */
    static Image tempImage;

    /**
     * Chunk 8, drawn under the text of blocks 3 to 11. The bordered layout used for other blocks
     * drops it.
     */
    static Image panelImage;

    /**
     * Marks levels finished without a miss on the map, and the rank the last score reached in the
     * high-score browser.
     */
    static Sprite selectSprite = new Sprite();

    /**
     * The soft-key arrow drawn at (88, 58) on text screens, the menu and the speed bar. The
     * game-over countdown draws it with a mirrored copy under "Yes".
     */
    static Sprite arrowSprite = new Sprite();

    /**
     * Drawn at the right end of the speed bar and on the result screen. resetLevel, resetHud and
     * prepareSummary each place it.
     */
    static Sprite leftHudSprite = new Sprite();

    /**
     * The blinking level marker on the map, the icon drawn on every third title paint, the left
     * end of the speed bar and the icon next to "+1" after a perfect level.
     */
    static Sprite recordSprite = new Sprite();

    static Sprite playerSprite = new Sprite();

    /**
     * The ground strip of the play view. drawFrame draws it with a mirrored copy 48 pixels to the
     * right. Its y is shifted by ducks, the shake and the ending animation, and put back
     * afterwards.
     */
    static Sprite groundSprite = new Sprite();

    /**
     * The icon drawn at (12, 23) on the result screen.
     */
    static Sprite destroySprite = new Sprite();

    /**
     * Six rider images. Entry 3 is the resting pose, entries 0 to 2 the collect sequence of
     * updateLeftHit, 4 and 5 the poses of the shooting stage. Only these entries get images from
     * the resource.
     */
    static Sprite[] leftRider = new Sprite[6];

    /**
     * Positions and visibility for the right-hand rider. drawFrame draws each visible entry with
     * the image of the leftRider entry at the same index, mirrored, so the two arrays must stay in
     * step.
     */
    static Sprite[] rightRider = new Sprite[6];

    /**
     * Five sprites loaded only when collisionFlags has bit 128.
     */
    static Sprite[] imageSprites = new Sprite[5];

    static Sprite lineSprite;

    /**
     * Frames drawn by drawSlot from column 1 of slotMap. releaseLevelSprites empties them.
     */
    static Sprite[] actionFrames = new Sprite[4];

    /**
     * Frames drawn by drawSlot from column 3 of slotMap. The shown steps use indexes 0 to 7.
     */
    static Sprite[] rectSprites = new Sprite[8];

    /**
     * Frames drawn by drawSlot from column 0 of slotMap.
     */
    static Sprite[] textSprites = new Sprite[2];

    /**
     * The thrown object in an attack slot (slotModes 0), drawn from column 2 of slotMap. Frame 4
     * is drawn without its mirrored copy.
     */
    static Sprite[] targetFrames = new Sprite[5];

    /**
     * The shot-down form of the thrown object (slotModes 1), drawn from the same slotMap column as
     * targetFrames.
     */
    static Sprite[] recordSprites = new Sprite[5];

    /**
     * Shooting-stage sprites. Entry 0 is drawn while the attacker waits, and actionSequence picks
     * the entry for each attack step.
     */
    static Sprite[] fillSprites = new Sprite[4];

    /**
     * One sprite per target stage 0 to 4. Their widths and heights also set the hit boxes in
     * hitTarget.
     */
    static Sprite[] targetSprites = new Sprite[5];

    /**
     * One sprite per particle frame 0 to 4, chosen by particleFrame.
     */
    static Sprite[] particleSprites = new Sprite[5];

    static Sprite[] byteSprites = new Sprite[2];

    /**
     * Drawn by placeRiders at the pose table positions.
     */
    static Sprite propSprite;

    /**
     * Drawn once, on the first drawScene call of a boss stage.
     */
    static Sprite directSprite = new Sprite();

    /**
     * Entry 0 bobs beside heroParts[0]. Entry 1 is the boss: its box is the hit area in
     * crosshairOnTarget, and its palette is swapped for the hit flash.
     */
    static Sprite[] enemyParts = new Sprite[2];

    /**
     * Entry 0 bobs during attacks, entries 1 and 2 are the slide frames of phases 3 and 5, and
     * entry 3 is drawn while the boss is present.
     */
    static Sprite[] heroParts = new Sprite[4];

    static Sprite[] graphicsSprites = new Sprite[2];

    /**
     * Entries 0 and 1 alternate through buttonIndex while attacks run. Entries 2 and 3 alternate
     * through bobPhase while the boss is present.
     */
    static Sprite[] pixelSprites = new Sprite[4];

    /**
     * Drawn when a turn passes without the matching key. initPlayfield loads it only with
     * collisionFlags bit 4096.
     */
    static Sprite wrongWaySprite = new Sprite();

    static Sprite resourceSprite = new Sprite();

    /**
     * The stage animation. Entry 0 is drawn behind the ground for frames below 11, and entry 1 in
     * front of it for frames 11 to 14.
     */
    static Sprite[] runtimeSprites = new Sprite[2];

    /**
     * Obstacle that needs a jump (event 2 or 32). Its step above 4 with no answer is a crash with
     * deathCause 2.
     */
    static SpriteSet boulderSet;

    /**
     * Crystal on the left, collected with 4. initPlayfield loads its sprites, and drawBorder draws
     * text-screen borders from them.
     */
    static SpriteSet leftCrystalSet;

    /**
     * Crystal on the right, collected with 6. initPlayfield points its sprite array at
     * leftCrystalSet's, so both use the same images.
     */
    static SpriteSet rightCrystalSet;

    /**
     * Obstacle that needs a duck (event 3 or 33). Its crash cause is 3.
     */
    static SpriteSet emptySet;

    /**
     * Obstacle that needs a jump (event 5). Its crash cause is 5.
     */
    static SpriteSet girlSet;

    /**
     * The turn markers. tick steps and hides them while a turn runs.
     */
    static SpriteSet turnSet;

    /**
     * Obstacle that needs a duck (event 4). Its crash cause is 6.
     */
    static SpriteSet recordIdSet;

    /**
     * Started by each track switch and stepped by tick during turn steps 0 to 4.
     */
    static Animation switchAnim;

    /**
     * Played at step 5 of a left turn, mirrored when the turn was missed. turnAnim and
     * mirroredTurnAnim swap roles on a right turn.
     */
    static Animation turnAnim;

    static Animation mirroredTurnAnim;

    /**
     * Row of menuItems and menuPageSizes shown by the options menu.
     */
    static byte menuIndex;

    /**
     * Selected entry within the row. handleMenuKey wraps it at both ends.
     */
    static byte cursor;

    /**
     * Each row lists indexes into labels. openMenu and makeSelection rewrite entry 2 of rows 0 and
     * 1 with 3 or 2, so that row shows the current sound setting.
     */
    static byte[][] menuItems = {{0, 8, 3, 9, 11, 13, 12}, {7, 10, 3, 12}, {1, 7, 10, 12}, {6, 10, 12},
            {4, 5, 14, 15}};

    /**
     * Row lengths of menuItems. handleMenuKey and drawOptionsMenu wrap by these, so each must
     * match its row.
     */
    static byte[] menuPageSizes = {7, 4, 4, 3, 4};

    /**
     * Label text for each index stored in menuItems. makeSelection acts on the same indexes.
     */
    static final String[] labels = {"Arcade", "Start", "Sound is off", "Sound is on", "Classic", "Shooting", "Restart",
            "Resume", "Xtreme", "Highscores", "Main menu", "Help", "Exit", "About", "Ultimate", "Back"};

    /**
     * While set, paint shows the options menu in states 0, 1 and 6, and keys go only to
     * handleMenuKey.
     */
    static boolean menuOpen = false;

    /**
     * Whether the -5 and -7 keys may open the menu. openMenu sets it, and most screen changes
     * clear it.
     */
    static boolean menuAvailable = false;

    /**
     * The palette fadeColors moves towards when fadeTarget is 11.
     */
    static short[] clipColors = {-3063, -3833, -3550, -2548, -2034, -3032, -1777, -1715, -1521, -2518, -2730};

    /**
     * This buffer, basePalette, clipColors and every colorSets row hold 11 entries, and
     * selectColorSet copies exactly 11.
     */
    static short[] colorBuffer = new short[11];

    /**
     * Level colour sets. selectColorSet copies one row into colorBuffer according to currentLevel.
     */
    static short[][] colorSets = {{-3969, -4051, -3816, -2913, -2881, -2696, -2833, -1147, -2817, -2817, -1},
            {-3440, -3712, -3744, -3151, -3119, -1920, -2573, -569, -2573, -16, -16},
            {-1456, -2560, -4096, -112, -32, -875, -15, -6, -15, -15, -15},
            {-1454, -1728, -2304, -908, -362, -1920, -56, -1120, -9, -9, -265},
            {-1911, -2455, -3004, -1093, -820, -4008, -1, -3931, -1, -1, -1},
            {-724, -1254, -2296, -182, -99, -724, -36, -98, -36, -1, -1},
            {-1776, -2032, -2560, -1008, -496, -1920, -206, -569, -206, -16, -16}};

    /**
     * Three entries per particle frame 0 to 4: the x step, the y step and how far left of the
     * particle its first copy is drawn. An offset of 0 draws a single copy.
     */
    static byte[] particleSteps = {0, 0, 2, 1, -7, 9, -7, -1, 0, 8, -1, 9, -5, 0, 0};

    /**
     * Twenty particle slots share these arrays by index. particleFrame -1 marks a free slot, 0 to
     * 4 the frame being shown, and values below -1 a start delay. Coordinates are stored as bytes.
     */
    static byte[] particleX = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

    static byte[] particleY = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

    static byte[] particleFrame = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

    /**
     * x, y pairs for the eight attack steps, so step n reads entries 2n and 2n + 1.
     */
    static byte[] actionPositions = {67, 45, 66, 48, 68, 45, 67, 38, 69, 38, 69, 36, 70, 42, 70, 44};

    /**
     * x, y pairs for the base sprite during attack steps 0 to 7.
     */
    static byte[] actionBasePositions = {50, 44, 50, 45, 49, 45, 49, 46, 50, 47, 49, 47, 49, 46, 49, 45};

    /**
     * Pairs per attack step: entry 2n offsets the y of enemyParts[0] and entry 2n + 1 that of
     * heroParts[0].
     */
    static byte[] bobOffsets = {1, 1, 3, 2, 1, 1, -2, -1, -3, 0, -2, 1, -3, 0, -2, -1};

    /**
     * Four entries per slot step 0 to 14: the textSprites, actionFrames, thrown-object and
     * rectSprites frame to draw, in that order. -1 draws nothing. Step 12 reads 1, 3, 4, 6.
     */
    static byte[] slotMap = {-1, 0, 0, 0, -1, 0, 0, 0, -1, 0, 0, 1, -1, 1, 1, 2, -1, 1, 1, 2, -1, 1, 1, 3, 0, 2, 2, 4, 0,
            2, 2, 4, 0, 2, 2, 5, 1, 3, 3, 6, 1, 3, 3, 6, 1, 3, 3, 7, 1, 3, 4, 6, 1, 3, 4, 6, 1, 3, -1, -1};

    /**
     * Twelve bytes per slot step: four triples of join x, y and width. drawSlot draws each sprite
     * at x minus width, and its mirrored copy at x. Step 1 starts at entry 12 with 0, 0, 0, 57,
     * 42, 3.
     */
    static byte[] layoutData = {0, 0, 0, 58, 42, 3, 58, 48, 2, 60, 32, 10, 0, 0, 0, 57, 42, 3, 57, 48, 2, 59, 45, 10, 0,
            0, 0, 56, 42, 3, 56, 48, 2, 58, 41, 11, 0, 0, 0, 54, 37, 4, 54, 47, 3, 56, 28, 11, 0, 0, 0, 53, 36, 4, 53,
            46, 3, 55, 41, 11, 0, 0, 0, 52, 35, 4, 52, 45, 3, 55, 34, 16, 49, 26, 5, 50, 33, 7, 50, 40, 6, 54, 14, 19,
            48, 25, 5, 48, 30, 7, 48, 37, 5, 52, 31, 20, 47, 24, 5, 47, 30, 7, 47, 37, 5, 50, 23, 18, 44, 20, 5, 44, 28,
            8, 43, 36, 5, 48, 8, 22, 41, 17, 7, 39, 24, 8, 41, 39, 6, 45, 24, 24, 41, 15, 7, 38, 23, 8, 38, 46, 6, 44,
            16, 23, 41, 14, 7, 38, 18, 8, 28, 51, 0, 43, -3, 22, 41, 13, 7, 37, 14, 8, 28, 56, 0, 44, -9, 25, 41, 12, 7,
            32, 12, 8, 0, 0, 0, 0, 0, 0};

    /**
     * /big2.bin holds the tones and the images: loadSound reads tones from its start, and
     * seekChunk reads images after skipping 655 bytes.
     */
    static String SOUND_RESOURCE = "/big2.bin";

    /**
     * Holds the 40 by 7 pixels under the SELECT label (280 shorts), so drawOptionsMenu can paint
     * the label away on blink-off frames.
     */
    static short[] pixelBuffer = new short[280];

    static int anchor = Graphics.TOP | Graphics.LEFT;

    /**
     * The Graphics of the most recent paint. Drawing helpers called from keyPressed also draw
     * through it.
     */
    static Graphics screenGraphics;

    /**
     * drawMessage counts it up to 2, and keyPressed accepts hint keys only once it is above 1.
     * showPendingHint uses it to wait one tick after an event.
     */
    static byte hintTicks;

    /**
     * Set at turn step 5 when the turn went unanswered. Step 6 then crashes.
     */
    static boolean turnMissed;

    /**
     * A left turn is in progress, and tick runs its steps. leftTrack and rightTrack are never both
     * set by the switch methods.
     */
    static boolean leftTrack;

    static boolean rightTrack;

    /**
     * Step of the turn sequence in tick, 0 to 6, stepped only while brakeLevel is 0. Turn keys
     * count only for steps 0 to 5. resetLevel sets 6 so no turn window is open.
     */
    static byte switchTimer;

    /**
     * Play progress counter. Script events fire when it equals their cellValues entry, and the
     * level ends when it reaches levelHeight.
     */
    static int levelFrame;

    /**
     * The pending obstacle or turn has been answered by a key. While set, updateGame skips crash
     * detection.
     */
    static boolean answered;

    /**
     * A value of 3 asks for the shake screen: updateGame switches to state 30, and drawCountdown
     * counts it down to 0.
     */
    static byte brakeLevel;

    static boolean running = true;

    static boolean jumping;

    static boolean ducking;

    /**
     * Index into liftSteps for the current jump or duck.
     */
    static int moveTimer;

    /**
     * Extra milliseconds the run loop waits between frames. Crashes set it to 250, and updateGame
     * trims it back.
     */
    static int frameDelay;

    /**
     * Crystals collected this run. Each is worth 100 points, and a perfect level needs at least
     * levelWidth of them.
     */
    static short bonusCount;

    /**
     * The speed bar, which also acts as the life count. Four crystals add a step, a crash takes
     * five, and at 1 or less a crash ends the run.
     */
    static short speedLevel;

    /**
     * Width of the speed bar frame, raised whenever speedLevel passes it.
     */
    static short maxSpeedLevel;

    static short savedSpeedLevel;

    /**
     * Crystals since the last speed step. updateGame adds a step and restarts it at 4.
     */
    static byte tickCounter = 0;

    /**
     * Chooses the one-pixel shake of ground and riders in updateGame.
     */
    static Random shakeRandom;

    /**
     * shakeRandom.nextInt() % 3, which can be -2 to 2. Only 0 (one pixel up) and 2 (one pixel
     * down) move the sprites.
     */
    static int randomValue;

    /**
     * Start of the current second for the summary and map timers.
     */
    static long secondStart = System.currentTimeMillis();

    /**
     * Frames since the last timing step. Every 20 it lowers frameDelay.
     */
    static int cooldownTicks = 0;

    static boolean soundOn = true;

    static boolean paused = false;

    static int scrollOffset = 0;

    /**
     * Points of the run just ended. insertScore stores score / 100.
     */
    static int score;

    /**
     * Screen code acted on by paint and keyPressed. 100 is the splash at startup.
     */
    static int state = 100;

    /**
     * The screen to return to when help or about is closed.
     */
    static int previousScreen = 0;

    /**
     * The level whose table shows the rank marker in the browser.
     */
    static byte rankedLevel;

    /**
     * High-score table on show, 0 to 12: levels 1 to 10, then Xtreme, Shooting and Ultimate.
     */
    static byte browseLevel;

    /**
     * Shared target of the nibble expanders. Every sprite, layer and ending frame is unpacked here
     * just before it is drawn, so the contents last only until the next expansion. An ending frame
     * of 3120 bytes fills all 6240 shorts, and a layer of 2160 bytes fills 4320 (48 by 90).
     */
    static short[] frameBuffer = new short[6240];

    /**
     * No miss so far this level. Collecting fewer than levelWidth crystals also loses it at the
     * end.
     */
    static boolean perfect;

    /**
     * The level's crystal count from the header in /l.bin, used by the perfect check in
     * updateGame.
     */
    static int levelWidth;

    /**
     * The levelFrame at which the level ends, from the level header. Challenges set 400.
     */
    static int levelHeight;

    static int leftHitStep;

    static boolean leftHitRunning;

    static int rightHitStep;

    static boolean rightHitRunning;

    /**
     * The exit animation has been started for this level.
     */
    static boolean isLevelEnding;

    /**
     * Event kind of each script node of the current level.
     */
    static byte[] cellTypes;

    /**
     * The levelFrame at which each node fires, read in order.
     */
    static int[] cellValues;

    /**
     * Next script node to check.
     */
    static int eventIndex = 0;

    /**
     * Slot 1 to 5 the last score took in its table, or 0 when it did not place.
     */
    static int rank;

    /**
     * A Classic, Shooting or Ultimate run, or a story level replayed through the challenge path.
     * There is no script, no level progress, and every crash is fatal.
     */
    static boolean challengeMode;

    /**
     * drawBackground draws only while set. Turn steps clear it.
     */
    static boolean backdropVisible;

    /**
     * Vertical position of backImage on screen. Sprites are drawn at y - screenOffsetY, so with
     * -17 a sprite at y 10 lands on row 27 of the image and shows at row 10.
     */
    static int screenOffsetY;

    static int stripOffsetX;

    /**
     * Background layer 0 to 2 drawn next. drawBackground moves it to 3 after layer 2, and wraps it
     * on its next drawing call.
     */
    static int layerIndex;

    static boolean showIntro = true;

    /**
     * The stream readShort, readChunk and loadDataFragment read from. Whoever opens it closes it.
     */
    static InputStream dataStream;

    /**
     * Shared by the key thread and the run loop. The loop skips its repaint while it is set.
     */
    static volatile boolean keyBusy = false;

    /**
     * Width in pixels of the loading bar fill. From 1 it rises by 9 (or 4 in state 8) while below
     * 45, so it stops at 46 (or 45), inside the 49-pixel bar.
     */
    static byte loadProgress = 1;

    /**
     * frameDelay saved when play stops for the menu, a hint or the shake, and restored when play
     * goes on.
     */
    static int pausedDelay;

    static boolean savedMenuAvailable;

    /**
     * Set by advanceTextScreen on help or about. keyPressed then restores previousScreen at its
     * end.
     */
    static boolean returnPending;

    /**
     * Seconds counter on the summary and map screens. drawTarget also uses it for a moment as an
     * index into the target tables.
     */
    static byte targetIndex = 0;

    /**
     * The summary or map screen is still running its own timer.
     */
    static boolean timerActive = false;

    static boolean effectsOn = true;

    static byte flashTimer = 0;

    static boolean scoreVisible = true;

    static byte warningTicks = 0;

    /**
     * The map is browsable (reached from the menu). When false it runs by itself after a level.
     */
    static boolean levelSelectEnabled = true;

    /**
     * On the map a key sets it to skip the wait. In play it holds the result of the crystal sets'
     * advance calls, which ends the run with deathCause 1 on level 6 or when crashFatal is set.
     */
    static boolean pendingTick = false;

    /**
     * Counts title paints, so recordSprite shows on every third one.
     */
    static byte rockCounter;

    static boolean crashed = false;

    /**
     * Which text drawGameOver shows: 1 crystal, 2 boulder, 3 and 6 ceiling, 5 girl, 7 wrong way,
     * 10 to 12 shooting misses.
     */
    static byte deathCause;

    /**
     * Set by startChallenge: any crash zeroes speedLevel first, so handleCrash ends the run.
     */
    static boolean crashFatal;

    /**
     * The event pickChallengeEvent chose for this frame, 0 for none.
     */
    static byte comboLevel;

    /**
     * Picks made so far, up to 32. The gap between picks is 16 - comboStep / 4 frames, so it
     * shrinks from 16 to 8; at 20 picks it is 11.
     */
    static byte comboStep;

    /**
     * Frames since the last pick.
     */
    static byte comboTimer;

    static int unusedCount;

    /**
     * Chunk 1: one strip holding every glyph side by side, cut out by drawGlyphs.
     */
    static Image fontImage;

    /**
     * Page of the loaded text block on show.
     */
    static int textPage;

    /**
     * Pages in the loaded block. blockOffsets holds 7, so a block has at most 7 pages.
     */
    static byte blockCount;

    /**
     * Number of text blocks listed at the start of /h.
     */
    static byte headerCount;

    /**
     * Start of each text block within /h.
     */
    static short[] headerOffsets;

    /**
     * Offset of each page within blockData, filled by loadPage.
     */
    static short[] blockOffsets = new short[7];

    /**
     * The loaded text block. loadPage reads up to its size, so a block holds at most 1100 bytes.
     */
    static byte[] blockData = new byte[1100];

    /**
     * Block number loaded last. layoutTextPage picks its layout from it.
     */
    static byte currentBlock;

    static byte blockTotal;

    /**
     * The hint on show in state 18, or waiting in play. 0 is none, and drawSpeedBar is hidden
     * while it is set.
     */
    static byte messageId;

    /**
     * Flips each drawMessage call between the key highlight and the hint text.
     */
    static boolean messageToggle;

    /**
     * DirectGraphics of the most recent paint, drawing straight to the screen.
     */
    static DirectGraphics directGraphics;

    // The resources are read through lock.getClass(), so lock is one of the suite's own objects:
    // java.lang.Object's class finds no suite resource on a Java 9+ host.
    static Object lock = new Sprite();

    /**
     * DirectGraphics of backImage. Play sprites are drawn through it.
     */
    static DirectGraphics backDirectGraphics;

    static Graphics backGraphics;

    /**
     * 111 by 90 off-screen image for play. drawFrame copies it to the screen at x -15, so columns
     * 15 to 110 show.
     */
    static Image backImage;

    /**
     * Next case of runInitStep.
     */
    static int initStep = 0;

    /**
     * When the last updateGame began. run measures its sleep from it.
     */
    static long frameTime;

    static long frameStart;

    static long sleepTime;

    static long lastSleepStamp;

    static long nextStamp;

    /**
     * Blink counter of text screens. The arrow shows in the second half of each cycle of
     * animFrameCount paints.
     */
    static int textScreenFrame = 0;

    /**
     * Cycle length for textScreenFrame: 70 on the arcade intro (state 13), 2 elsewhere.
     */
    static int animFrameCount = 6;

    /**
     * Chunk 4, shown for two seconds before loading starts.
     */
    static Image splashImage;

    static long splashStart;

    static int levelTime;

    /**
     * The three background layers as packed nibbles, 2160 bytes each. With collisionFlags bit
     * 16384 clear, a layer's bytes are dropped once it is cached.
     */
    static byte[][] layerBytes = new byte[3][];

    /**
     * Palette of each layer, refilled from colorBuffer by applyPalette.
     */
    static short[][] layerPalettes = new short[3][];

    /**
     * Expanded pixels of each layer (48 by 90), rebuilt only while layerStale is set.
     */
    static short[][] layerPixels = new short[3][];

    /**
     * How many 50 ms raises the current turn added to frameDelay.
     */
    static int delayRaises = 0;

    static int lowByte;

    static int highByte;

    static int nibbleIndex;

    /**
     * readChunk leaves its result in byteTable, shortData, dataLength, chunkWidth and chunkHeight.
     * Callers take it right after the call, because the next call replaces it.
     */
    static byte[] byteTable;

    static short[] shortData;

    static int dataLength;

    static short chunkWidth;

    static short chunkHeight;

    /**
     * Pixel width of each glyph: 0 to 9 digits, 10 to 35 letters, 36 to 46 punctuation.
     */
    static byte[] widthTable = {4, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 2, 3, 5, 4, 6, 5, 5, 4, 5, 4, 5, 4, 5, 6,
            8, 4, 6, 4, 2, 2, 3, 2, 4, 2, 2, 6, 8, 2, 4};

    /**
     * Start column of each glyph in fontImage. Only the first 47 entries are filled.
     */
    static short[] cumulativeOffsets = new short[73];

    static int stripIndex = 0;

    /**
     * Byte length of each image chunk, which follow one another after byte 655 of /big2.bin.
     */
    public static int[] chunkSizes = {1871, 295, 844, 1844, 264, 0, 1888, 0, 1296};

    public static byte[] chunkBuffer;

    /**
     * Where seekChunk and loadDataFragment leave the decoded image.
     */
    static Image loadedImage;

    /**
     * Graphics needed by the level, one bit per group, collected by loadTable from the script.
     * Challenges set it directly. 1 crystals, 2 jump obstacle, 4 and 32 duck obstacles, 8 turns,
     * 16 girl, 64 particles, 128 and 256 and 0x8000 attack slots, 512 stage animation, 1024 boss,
     * 2048 extra animation, 4096 turn markers, 0x4000 keeps layer bytes.
     */
    static int collisionFlags = 0;

    /**
     * 0 shows the cause of death. 1 to 5 count down to the return to the title at 6.
     */
    static byte gameOverStep;

    static long lastTick;

    /**
     * Retries left on the game-over screen. A perfect level adds one, and records[66] stores the
     * count.
     */
    static byte credits;

    /**
     * When the run ended. Restart keys work two seconds after it.
     */
    static long gameOverTime;

    static Graphics activeGraphics;

    /**
     * Set when the level's graphics were dropped. A retry then goes through the story screen.
     */
    static boolean levelReleased;

    /**
     * Crosshair position when the key went down, or at the start of the last frame. keyReleased
     * compares against it.
     */
    static int pressCursorX;

    static int pressCursorY;

    /**
     * Where the crosshair was before it snapped onto a target.
     */
    static int restoreX;

    static int restoreY;

    /**
     * A snap is waiting to be undone by updateCursor.
     */
    static boolean snapPending;

    static long keyPressTime;

    static long keyReleaseTime;

    /**
     * Which obstacle a key answered: 1 and 2 ducks, 3 and 4 jumps. stepIntro reuses it.
     */
    static byte actionType;

    static boolean restartFlag;

    /**
     * Value the speed bar shows. It lags speedLevel for three blinks.
     */
    static short shownSpeedLevel;

    static int startDelay = 0;

    static boolean levelEnding = false;

    /**
     * Runs up to 19, one step per frame in advanceFade.
     */
    static byte fadeTimer;

    static byte segmentIndex;

    static byte spawnInterval;

    static byte spawnTimer;

    /**
     * Per attack slot, the four placed triples for its current step (12 of 15 bytes used).
     */
    static byte[][] hitBoxes = new byte[3][15];

    /**
     * Step of each attack slot, 0 to 14. 15 means idle.
     */
    static byte[] slotStates = new byte[3];

    /**
     * Layout of each slot: 0 as stored, 1 mirrored, 2 centred.
     */
    static byte[] slotKinds = new byte[3];

    /**
     * 0 while the thrown object is in flight, 1 once shot down.
     */
    static byte[] slotModes = new byte[3];

    /**
     * Frame of the stage animation. 15 means idle, and reversing can take it below 0.
     */
    static byte animFrame;

    /**
     * x, y pairs for the 15 stage frames.
     */
    static byte[] stageCoords = {57, 62, 57, 54, 57, 48, 57, 46, 57, 44, 57, 42, 57, 40, 57, 39, 57, 38, 57, 33, 57, 49, 56, 69,
            54, 63, 50, 56, 56, 69};

    /**
     * Times the stage animation has looped back to frame 11.
     */
    static byte cycleCount;

    static byte stepIndex;

    static byte stepCount;

    static boolean reverse;

    static byte[] crashFrames = {64, 46, 3, 0, 0, 0, 65, 46, 3, 0, 0, 0, 66, 46, 3, 0, 0, 0, 68, 42, 4, 0, 0, 0, 69, 41, 4, 0, 0,
            0, 71, 36, 6, 0, 0, 0, 72, 35, 6, 0, 0, 0, 75, 30, 8, 0, 0, 0, 76, 29, 8, 0, 0, 0, 82, 17, 11, 84, 35, 10,
            89, 24, 11, 89, 45, 10, 82, 33, 11, 84, 54, 10, 72, 33, 11, 74, 54, 10, 62, 33, 11, 64, 54, 10, 57, 24, 11,
            59, 45, 10, 62, 17, 11, 64, 35, 10, 72, 17, 11, 74, 35, 10, 82, 17, 11, 82, 35, 10, 82, 17, 11, 86, 35, 10};

    static byte[] bounceOffsets = {0, -1, 0, -1, 0, -1, 1, -1, 1, -1, 2, -1, 2, -1, 3, -1, 3, -1, 4, 0, 4, 0, 4, 0, 4, 0, 4, 0, 4,
            0, 4, 0, 4, 0, 4, 0, 4, 0};

    /**
     * One flag per hint 1 to 6, so each hint shows once on level 0.
     */
    static byte[] counters = new byte[6];

    static boolean eventPending = false;

    /**
     * Where the thrown object was drawn last, used for the explosion when its slot finishes.
     */
    static byte deathX;

    static byte deathY;

    static boolean unusedFlag;

    static byte jumpStep;

    /**
     * The crosshair is updated and fires in drawFrame.
     */
    static boolean eventActive = false;

    /**
     * While set, updateGame draws only the backdrop, and slots and the stage hold their step.
     */
    static boolean playFrozen = false;

    /**
     * One token per pending jump or duck obstacle, in the order they were triggered. Key handlers
     * compare the head with upToken and downToken.
     */
    static Vector actionQueue = new Vector();

    /**
     * Compared by reference, so the queue must hold these same two objects.
     */
    static Byte downToken = new Byte((byte) 1);

    static Byte upToken = new Byte((byte) 2);

    /**
     * The channel values fadeColors is working on.
     */
    static int redLevel;

    static int greenLevel;

    static int blueLevel;

    static int targetRed;

    static int targetGreen;

    static int targetBlue;

    static int paletteIndex;

    /**
     * fadeColors found every channel at its target.
     */
    static boolean fadeDone = false;

    /**
     * Makes the fade step on every other background draw.
     */
    static boolean fadeSkip = false;

    /**
     * A fade is running. drawBackground then bypasses the layer cache.
     */
    static boolean fading = false;

    /**
     * Flipped at the end of each exit animation. drawBackground then reads layers 0 and 2 swapped.
     */
    static boolean layersReversed = false;

    /**
     * The palette of layer 0 as loaded, the fade target 10, and what a retry restores.
     */
    static short[] basePalette = new short[11];

    /**
     * Fade target: 10 basePalette, 11 clipColors, 12 black, 13 the entry's own grey. Other values
     * keep the last target.
     */
    static short fadeTarget = 0;

    /**
     * Which layers must be expanded again from their bytes.
     */
    static boolean[] layerStale = {false, false, false};

    /**
     * For each applyPalette slot, the colorBuffer index of each palette entry.
     */
    static byte[][] paletteMaps = {{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, {0, 1, 2, 3, 4, 6, 5, 7, 8, 9, 10},
            {0, 1, 2, 5, 3, 4, 6, 7, 8, 9, 10}, {1, 2, 0, 3, 5, 4, 6}, {1, 0, 2, 3, 4, 5, 6, 9},
            {4, 1, 0, 2, 3, 5, 6, 8, 7, 9}, {4, 3, 0, 1, 2, 5, 6, 7, 9, 10}, {3, 1, 0, 4, 6, 2, 5, 8, 7, 9, 10},
            {0, 1, 3, 2, 4, 5, 7, 6}, {1, 0, 2, 5, 3, 7, 4, 6, 9, 10}};

    /**
     * The script or challenge event fired this frame.
     */
    static byte eventCode;

    /**
     * Counters added to the score with different weights.
     */
    static byte coinsA;

    static byte cargoCount;

    static byte bellCount;

    static byte coinsD;

    /**
     * The last frame ran two or more periods late. Level progress waits while it is set.
     */
    static boolean isSlow;

    static boolean badFlag;

    /**
     * The four-frame exit animation is playing in tick.
     */
    static boolean endingPlaying = false;

    /**
     * Step of the exit animation, 0 to 3.
     */
    static byte animStep = 0;

    /**
     * Extra frame shown at each exit step. Steps 2 and 3 are drawn flipped.
     */
    static byte[] animIndexes = {2, 1, 1, 2};

    /**
     * x, y pairs per exit step for the ground, then the left and right riders in the next two
     * tables.
     */
    static byte[] animPosA = {2, 52, 8, 48, 7, 51, -7, 48, -3, 48, -3, 48};

    static byte[] animPosB = {23, 51, 28, 47, 29, 50, 12, 47, 16, 47, 16, 47};

    static byte[] animPosC = {53, 50, 68, 46, 67, 49, 53, 46, 57, 48, 57, 48};

    /**
     * Blink phase of the speed bar change, 0 to 2.
     */
    static byte speedBarBlink = 0;

    /**
     * Counts hint highlight frames. Hints 30, 31, 71 and 72 close after more than 3.
     */
    static byte messageTimer = 0;

    static int spriteIndex;

    /**
     * Frames of the restart flash.
     */
    static byte levelTimer;

    static int soundCount;

    /**
     * Tone data per sound number, loaded from the start of /big2.bin.
     */
    static byte[][] soundData = null;

    /**
     * The single player. playSound reloads it with each tone.
     */
    static Sound sound = null;

    /**
     * The save record, 67 shorts. Entry 0 holds the unlocked level (bits 0 to 3), the perfect
     * flags of levels 0 to 9 (bits 4 to 13) and the sound setting (bit 14). Entries 1 to 65 are
     * five scores for each of the 13 tables, and entry 66 is credits.
     */
    static short[] records;

    /**
     * Chunk 3, kept while the map is in use.
     */
    static Image mapImage;

    /**
     * Map dot position of each level 0 to 9.
     */
    static int[][] menuPositions = {{52, 46}, {22, 48}, {18, 37}, {40, 31}, {58, 29}, {75, 27}, {74, 12}, {53, 19}, {33, 10},
            {16, 14}};

    /**
     * 0 to 9 for story levels, 10 Classic, 11 Shooting, 12 Ultimate.
     */
    static byte currentLevel;

    /**
     * Newest level the player may start, 0 to 10. 10 means all are done, which unlocks the extra
     * modes.
     */
    static int unlockedLevel;

    /**
     * Alternates each map draw to blink the marker.
     */
    static boolean blink;

    /**
     * The crosshair is up: digit keys aim instead of steering.
     */
    static boolean crosshairOn = false;

    /**
     * The boss is beaten, or no boss stage is running (resetLevel sets it true).
     */
    static boolean bossDefeated = false;

    /**
     * Boss health out of 100.
     */
    static int enemyHealth = 100;

    /**
     * Health taken per frame on target. Event 63 sets 10.
     */
    static byte damagePerHit;

    /**
     * Cleared on the first shooting frame.
     */
    static boolean showHint = true;

    /**
     * 0 or 1, toggled to bob the shooting sprites.
     */
    static byte bobPhase = 0;

    /**
     * Which of pixelSprites 0 and 1 shows while attacks run.
     */
    static byte buttonIndex = 0;

    /**
     * Slide frame of the boss, 1 to 2 coming in and going out.
     */
    static byte slideStep = 0;

    /**
     * Step of the attack animation, 0 to 7.
     */
    static byte actionStep = 0;

    static byte bounceCount = 0;

    static byte letterIndex = 0;

    static Sprite bannerSprite;

    /**
     * Eight fillSprites indexes, one per attack step, read from /objs.bin.
     */
    static byte[] actionSequence;

    /**
     * 30 entries each: five stage positions for each of six attack kinds, indexed kind * 5 +
     * stage.
     */
    static byte[] targetX;

    static byte[] targetY;

    /**
     * Target stage used by shoot and drawScene. The shown code sets it only to 0.
     */
    static byte targetLevel = 0;

    /**
     * Steps since a hit, 0 to 3. 4 means idle.
     */
    static int riderPose = 4;

    /**
     * Toggled each frame while idle.
     */
    static int startPose;

    /**
     * Two start poses of four bytes: left x, y, then right x, y.
     */
    static byte[] startPosMiddle = {-5, 40, 53, 42, -5, 41, 53, 41};

    static byte[] startPosLeft = {-17, 23, 34, 38, -17, 22, 36, 39};

    static byte[] startPosRight = {13, 38, 64, 23, 13, 39, 64, 22};

    /**
     * Twelve bytes per pose: left rider x, y at 0 and 1, right rider at 10 and 11, prop positions
     * for the upper row at 2 to 5 and for the lower row at 6 to 9.
     */
    static byte[] posesMiddle = {-13, 49, 42, 61, 49, 61, 46, 56, 53, 56, 0, 0, -9, 44, 68, 54, 75, 54, 72, 59, 79, 59, 64, 48,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 57, 44};

    static byte[] posesLeft = {-26, 31, 30, 41, 37, 41, 34, 36, 41, 36, 0, 0, -20, 26, 54, 56, 61, 56, 51, 52, 58, 52, 43, 46,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 39, 43};

    static byte[] posesRight = {4, 46, 59, 56, 66, 56, 62, 52, 69, 52, 0, 0, 9, 42, 83, 41, 90, 41, 79, 36, 86, 36, 74, 31, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 66, 25};

    /**
     * Used by randomBetween for the shooting stage and the challenge picks.
     */
    static Random random = new Random();

    /**
     * Calls left before the next attack in phase 1.
     */
    static byte attackWait;

    /**
     * attacksMin and attacksMax bound the attacks between boss visits.
     */
    static byte attacksMin;

    static byte attacksMax;

    /**
     * Static fields are set in textual order, so this runs while attacksMin and attacksMax still
     * hold their default 0.
     */
    static byte enemyCount = (byte) randomBetween(attacksMin, attacksMax);

    /**
     * bossMin and bossMax bound bossStay.
     */
    static byte bossMin;

    static byte bossMax;

    /**
     * Calls left in phase 4 before the boss slides out.
     */
    static byte bossStay;

    /**
     * Shooting-stage phase: 0 choose a wait, 1 wait, 2 attack, 3 boss slides in, 4 boss stays, 5
     * boss slides out.
     */
    static byte phase = 0;

    /**
     * Attack layout 0 to 5, chosen at random. It also picks the row of targetX and targetY.
     */
    static byte attackKind = 0;

    /**
     * Crosshair position, starting at the centre. updateCursor keeps it within 31 to 96 across and
     * 29 to 57 down.
     */
    static int cursorX = 62;

    static int cursorY = 43;

    static int cursorDx = 0;

    static int cursorDy = 0;

    /**
     * hintShown and hintDone are cleared at each shooting start. updateCursor treats hintDone like
     * a hit.
     */
    static boolean hintShown;

    static boolean hintDone;

    /**
     * Two uses: the duck stamina of updateStamina (0 to 10, a duck needs more than 3) and the step
     * of stepIntro (it runs at 3 or less).
     */
    static int introStep = 4;

    /**
     * Four intro steps of four bytes: left rider x, y, right rider x, y.
     */
    static byte[] introPositions = {-18, 58, 61, 55, -12, 51, 53, 41, -5, 41, 49, 38, -2, 38, 52, 41};

    /**
     * Screen region of the crosshair: 0, 2 or 4 by column, plus 1 for the lower half.
     */
    static byte layout;

    static boolean hudVisible = false;

    /**
     * Arm length of the crosshair. 8 while on a target.
     */
    static byte cursorSize = 4;

    /**
     * The DirectGraphics drawSprite draws through. Callers set it first.
     */
    static DirectGraphics activeDirect;

    /**
     * The boss was hit this frame. drawScene takes the damage and clears it.
     */
    static boolean enemyHit = false;

    /**
     * Flips each updateGame, so work gated on it runs every second frame.
     */
    public static boolean tickFrame = false;

    /**
     * Set by drawScene's first call of a shooting stage.
     */
    public static boolean initialized = false;

    /**
     * False during the shooting stage. The script, obstacles and level end then pause.
     */
    public static boolean onTrack = true;

    static boolean isForward = true;

    /**
     * Slot drawParticles is on.
     */
    static byte particleIndex;

    /**
     * Vertical flip for attack steps 3 and 4.
     */
    static int flipFlags;

    /**
     * Frames since the boss's killing hit. Its parts vanish one by one after 3, 5 and 8.
     */
    static byte deathFrames;

    /**
     * Stage of each target slot: 0 to 4 shown, 5 about to explode, 6 free.
     */
    static byte[] targetState = {6, 6, 6};

    /**
     * Attack kind of each target slot.
     */
    static byte[] targetKind = {0, 0, 0};

    /**
     * Alternates the boss palette while it is hit.
     */
    static byte flashCounter;

    /**
     * Runs 0 to 16. SELECT shows for 0 to 7.
     */
    static int frameCounter = 0;

    /**
     * Set when the menu opens, so drawOptionsMenu saves the pixels under the label.
     */
    static boolean redrawRequested = false;

    /**
     * Palette swapped into the boss on flash frames.
     */
    static short[] flashPalette = {3855, -256, -256, -256, -256, -256, -256, -256, -256};

    /**
     * The boss's own palette while flashPalette is in place.
     */
    static short[] savedPalette;


    // Size constants
    public static final int CANVAS_WIDTH = 111;

    public static final int CANVAS_HEIGHT = 90;



    public Game() {
        try {
            // The canvas is made current before the loop thread starts. Any exception is dropped,
            // which leaves the game without its loop.
            Display.getDisplay(Mines_Test.app).setCurrent(this);
            new Thread(this).start();
        } catch (Exception e) {}
    }


    // little-endian unsigned 16-bit value from the data stream
    public static final int readShort() {
        // Reads the low byte, then the high byte: 0x34 then 0x12 gives 0x1234. If a read throws,
        // the catch keeps the values from before, and the method returns them.
        try {
            lowByte = dataStream.read();
            highByte = dataStream.read();

            // read gives 0 to 255, or -1 at the end of the stream, which these lines turn into
            // 255.
            if (lowByte < 0) lowByte = 256 + lowByte;
            if (highByte < 0) highByte = 256 + highByte;

        } catch (Exception ex) {}
        return (highByte << 8 | lowByte);
    }


    // each byte holds two 4-bit palette indexes
    public static final void expandNibbles(byte[] byteData, short[] colorTable, int count) {
        // Pixel n comes from byte n / 2: even pixels take the high nibble, odd pixels the low one,
        // as an index into colorTable. A byte 0x3A gives colorTable[3], then colorTable[10]. count
        // is in bytes, so 2 * count pixels are written from frameBuffer[0], and the & 0xf removes
        // the sign bits >> 4 brings in.
        for (nibbleIndex = 0; nibbleIndex < count << 1; nibbleIndex++)
            frameBuffer[nibbleIndex] = colorTable[((nibbleIndex & 1) == 1 ? byteData[nibbleIndex >> 1] : byteData[nibbleIndex >> 1] >> 4) & 0xf];
    }


    // same as expandNibbles, but each row of the given width is mirrored
    public static final void expandNibblesReversed(byte[] byteData, short[] colorTable, int count, int width) {
        // Pixel n of row n / width goes to column width - 1 - n % width. With width 4, pixel 0
        // lands at index 3 and pixel 5 at 4 + 2 = 6.
        for (nibbleIndex = 0; nibbleIndex < count << 1; nibbleIndex++)
            frameBuffer[width - nibbleIndex % width - 1 + width * (nibbleIndex / width)] = colorTable[((nibbleIndex & 1) == 1 ? byteData[nibbleIndex >> 1] : byteData[nibbleIndex >> 1] >> 4) & 0xf];
    }


    public static final void loadSpriteSet(SpriteSet spriteSet, boolean skip) {
        // One chunk per sprite, five for an extended set and four otherwise. With skip the chunks
        // are still consumed, so dataStream stays lined up with the next object. Without it each
        // sprite takes its image through loadImage straight after its readChunk.
        for (int index = 0; index < (spriteSet.extended ? 5 : 4); index++) {
            readChunk(skip);

            if (!skip) {
                spriteSet.sprites[index].loadImage();
                System.gc();
            }
        }
    }


    public static final void readChunk(boolean skip) {
        try {
            // The old arrays are released before the next ones are allocated, so two chunks are
            // never held at once.
            byteTable = null;
            shortData = null;
            System.gc();
            // Chunk layout: byte count, width, height and palette size, each a little-endian
            // 16-bit value, then the palette as 16-bit entries, then the pixel bytes. Only the low
            // 13 bits of the palette size count.
            dataLength = (short) readShort();
            byteTable = skip ? null : new byte[dataLength];
            System.gc();
            chunkWidth = (short) readShort();
            chunkHeight = (short) readShort();
            int count = (short) readShort() & 0x1fff;
            shortData = skip ? null : new short[count];
            System.gc();

            // Reading fills shortData, then byteTable, in file order, and returns before the skip.
            if (!skip) {
                for (int index = 0; index < count; index++)
                    shortData[index] = (short) readShort();
                for (int index = 0; index < dataLength; index++)
                    byteTable[index] = (byte) dataStream.read();
                return;
            }
            // Skipping passes palette and pixels together: 11 colours and 2160 bytes move 22 +
            // 2160 = 2182 bytes.
            dataStream.skip((count << 1) + dataLength);
        } catch (Exception ex) {
        }
    }


    private static final void selectColorSet() {
        // Replaces the palette copied from layer 0 with a level colour set: levels 1 to 8 take
        // rows 2, 3, 3, 1, 0, 0, 4 and 4. Level 0 and levels from 9 up keep the loaded colours.
        // basePalette is copied before this runs, so it keeps the layer's own colours.
        switch (currentLevel) {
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
        // paint calls this once per paint in state 8, so each case draws its loading bar before
        // the next starts. initStep++ moves on even if the case throws.
        try {
            switch (initStep++) {
                // Opens the resource at chunk 0 for the title, then reads chunk 1 (the font) from
                // the same stream, since it follows at once. dataStream stays open after chunk 1
                // for step 4.
                case 0:
                    rankedLevel = 0;
                    browseLevel = 0;
                    frameDelay = 0;
                    seekChunk(titleImage, 0);
                    titleImage = loadedImage;
                    // seekChunk and loadDataFragment hand their result back through
                    // loadedImage, so it is read right after each call, before the next one
                    // overwrites it.
                    screenGraphics.drawImage(titleImage, 0, 0, anchor);
                    loadDataFragment(fontImage, 1);
                    fontImage = loadedImage;
                    // Glyph offsets must exist before any drawText call.
                    computeCumulativeOffsets();
                    break;

                case 1:
                    shakeRandom = new Random();
                    Runtime.getRuntime().gc();
                    blink = true;
                    break;

                case 2:
                    switchAnim = new Animation();
                    switchAnim.compact = true;
                    turnAnim = new Animation();
                    mirroredTurnAnim = new Animation();
                    mirroredTurnAnim.mirrored = true;
                    break;
                case 3:
                    // records must exist before loadSettings fills it. The save then writes the
                    // loaded or default values, which creates the record store on the first run.
                    records = new short[67];
                    loadSettings();
                    // When saveRecords returns false, the records are rebuilt and this call ends
                    // without yielding.
                    if (!saveRecords()) {
                        showLowMemoryMessage();
                        state = 0x1f;
                        return;
                    }
                    break;
                case 4:
                    // Continues dataStream after chunk 1 with seven structured chunks in a fixed
                    // order. Each readChunk is followed by the loadImage of its sprite, so
                    // reordering the pairs would swap images.
                    readChunk(false);
                    playerSprite.loadImage();
                    readChunk(false);
                    groundSprite.loadImage();
                    groundSprite.x = 0;
                    groundSprite.y = 56;
                    readChunk(false);
                    destroySprite.loadImage();
                    readChunk(false);
                    selectSprite.loadImage();
                    readChunk(false);
                    arrowSprite.loadImage();
                    readChunk(false);
                    recordSprite.loadImage();
                    readChunk(false);
                    leftHudSprite.loadImage();
                    break;
                case 5:
                    // Reads the text block index from /h, needed by every later loadPage.
                    loadHeader();
                    break;
                case 6:
                    // The sets are created here, and initPlayfield gives them their images per
                    // level.
                    girlSet = new SpriteSet(false);
                    girlSet.setStartPositions();
                    boulderSet = new SpriteSet(false);
                    recordIdSet = new SpriteSet(true);
                    recordIdSet.setLayoutD();
                    break;
                case 7:
                    leftCrystalSet = new SpriteSet(false);
                    leftCrystalSet.variant = 1;
                    rightCrystalSet = new SpriteSet(false);
                    rightCrystalSet.variant = 2;
                    emptySet = new SpriteSet(true);
                    emptySet.setLayoutC();
                    break;
                case 8:
                    turnSet = new SpriteSet(false);
                    break;
                case 9:
                    // Steps 9 to 12 create the rider sprites before resetLevel, hideAll and
                    // drawFrame read all six entries.
                    for (int index = 0; index < 6; index++) {
                        leftRider[index] = new Sprite();
                    }
                    break;
                case 10:
                    leftRider[3].x = 21;
                    leftRider[3].y = 55;

                    leftHitStep = 0;
                    leftHitRunning = false;
                    break;
                case 11:
                    for (int index = 0; index < 6; index++) {
                        rightRider[index] = new Sprite();
                    }
                    break;
                case 12:
                    rightRider[3].x = 53;
                    rightRider[3].y = 55;

                    rightHitStep = 0;
                    rightHitRunning = false;
                    break;
                case 13:
                    // The data stream is closed here, so every readChunk and readShort call has to
                    // happen in an earlier step.
                    dataStream.close();
                    dataStream = null;
                    System.gc();
                    loadSound();
                    // With all ten levels unlocked (unlockedLevel 10), the map starts at level 0.
                    if (unlockedLevel < 10) {
                        currentLevel = (byte) unlockedLevel;
                    } else currentLevel = 0;

                    credits = (byte) records[66];

                    // A stored count of 0 or less, as in a new record store, gives 10 credits.
                    if (credits <= 0) credits = 10;
                    break;
                case 14:
                    // A 111×90 off-screen image with its own Graphics and DirectGraphics. It is
                    // set up before openMenu and finishLoading run.
                    backImage = Image.createImage(111, 90);
                    backGraphics = backImage.getGraphics();
                    backDirectGraphics = DirectUtils.getDirectGraphics(backGraphics);
                    // Main menu row 0 with the sound label set. The first title paint then opens
                    // it over the title.
                    openMenu(0);
                    finishLoading();
                    return;
                default:
                    break;
            }
            // Steps 0 to 13 end by growing and redrawing the bar. Step 14 returns first because
            // the title takes over.
            drawLoadingBar();
        } catch (Exception ie) {}
    }


    // start offset of each glyph in the font strip
    private static final void computeCumulativeOffsets() {
        // Running sum of widths: widths 4, 3, 4 give offsets 0, 4, 7, 11. The 47 glyphs fill
        // entries 0 to 46.
        short counter = 0;
        for (int index = 0; index < widthTable.length; index++) {
            cumulativeOffsets[index] = counter;
            counter += widthTable[index];
        }
    }



    // Draws text with the bitmap font: each character maps to a glyph cut out of fontImage.
    public static final void drawGlyphs(byte[] text, int start, int length, int x, int y) {
        // offsetX is the pen position relative to x. Each glyph advances it by its own width.
        int offsetX = 0;
        for (int index = start;
                index < start + length; index++) {
            if (text[index] == 32) {
                // A space is a fixed 2-pixel gap with no glyph.
                offsetX += 2;
            } else {
                int glyphIndex = 0;
                if (text[index] >= 48 && text[index] <= 57) {
                    // Digits map to glyphs 0-9, and upper and lower case both to 10-35.
                    glyphIndex = text[index] - 48;
                } else if (text[index] >= 65 && text[index] <= 90) {
                    glyphIndex = text[index] - 65 + 10;
                } else if (text[index] >= 97 && text[index] <= 122) {
                    glyphIndex = text[index] - 97 + 10;
                } else {
                    // Any character not listed keeps glyphIndex 0 and draws as the digit 0.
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
                short glyphOffset = cumulativeOffsets[glyphIndex];
                byte width = widthTable[glyphIndex];
                // The clip keeps drawing to one glyph column (width by 8), and shifting the whole
                // strip left by glyphOffset puts that column at the pen. For "A" (glyph 10) the
                // offset is the sum of widths 0 to 9, 39.
                screenGraphics.setClip(x + offsetX, y, width, 8);
                screenGraphics.drawImage(fontImage, (x + offsetX) - glyphOffset, y, anchor);
                screenGraphics.setClip(0, 0, 96, 65);
                offsetX += width;
            }
        }
    }


    public static final void loadHeader() {
        try {
            // /h starts with a block count byte, then a big-endian 16-bit start offset per block,
            // which loadPage skips to.
            InputStream stream = lock.getClass().getResourceAsStream("/h");
            int sum = 0;
            headerCount = (byte) stream.read();
            headerOffsets = new short[headerCount];
            for (int i = 0; i < headerCount; i++) {
                headerOffsets[i] = (short) (((stream.read() & 0xff) << 8) + (stream.read() & 0xff));
            }
            stream.close();
            stream = null;
        } catch (Exception exception) {}
        Runtime.getRuntime().gc();
    }


    private static final void drawText(String text, int x, int y) {
        // length() equals the byte count for the ASCII text passed here.
        drawGlyphs(text.getBytes(), 0, text.length(), x, y);
    }


    private static final void layoutTextPage() {
        // Chooses the layout by block: below 3 or above 12 is a bordered page with text at (10,
        // 8), 12 a full image with no text, and 3 to 11 the panel image with text from (5, 48).
        int textX = 0;
        int textY = 0;
        if (currentBlock < 3 || currentBlock > 12) {
            panelImage = null;
            System.gc();
            textX = 10;
            textY = 8;
            drawBorder();
        } else if (currentBlock == 12) {
            panelImage = null;
            System.gc();
            if (tempImage == null) {
                // Chunk 6 is loaded once, and the stream seekChunk opened is closed right after.
                seekChunk(tempImage, 6);
                tempImage = loadedImage;
                try {
                    dataStream.close();
                    dataStream = null;
                } catch (Exception exception) {}
            }
            screenGraphics.drawImage(tempImage, 0, 0, anchor);
            return;
        } else {
            textX = 5;
            textY = 48;
            screenGraphics.setColor(-16772976);
            screenGraphics.fillRect(0, 44, 101, 30);
            screenGraphics.setColor(-1);
            screenGraphics.drawLine(0, 44, 96, 44);
            if (panelImage == null) {
                seekChunk(panelImage, 8);
                panelImage = loadedImage;
                try {
                    dataStream.close();
                    dataStream = null;
                    System.gc();
                } catch (Exception exception) {}
            }
            screenGraphics.drawImage(panelImage, 0, 0, anchor);
            activeDirect = directGraphics;
        }
        // A page is a line count, then for each line an unsigned length byte and that many
        // characters, drawn 7 pixels apart. A zero length draws nothing and reads no characters.
        int offset = blockOffsets[textPage];
        byte count = blockData[offset++];
        for (int idx = 0; idx < count; idx++) {
            short len = (short) (blockData[offset++] & 255);
            if (len != 0) {
                drawGlyphs(blockData, offset, len, textX, textY + idx * 7);
                offset += len;
            }
        }
    }


    private static final void loadPage(byte index) {
        // Reads block number index from /h: a big-endian 16-bit size, then that many bytes into
        // blockData. The block starts with its page count, then a big-endian 16-bit offset per
        // page within the block. The bytes 2, 0, 5, 0, 40 put page 0 at 5 and page 1 at 40.
        currentBlock = index;
        try {
            InputStream stream = lock.getClass().getResourceAsStream("/h");
            stream.skip(headerOffsets[currentBlock]);
            int size = (((stream.read() & 0xff) << 8) + (stream.read() & 0xff));
            new DataInputStream(stream).readFully(blockData, 0, size);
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
        // The first page is shown next, so a new block always opens at page 0.
        blockTotal = blockCount;
        textPage = 0;
    }


    public static final void loadDataFragment(Image image, int chunkIndex) {
        // With a null image the chunk's bytes are read and decoded into loadedImage. With an image
        // already there, the bytes are only skipped and loadedImage keeps its previous value.
        try {
            if (image == null) {
                chunkBuffer = new byte[chunkSizes[chunkIndex]];
            }
            System.gc();
            if (image == null) {
                // readFully blocks until the whole chunk is read, or throws at end of stream.
                new DataInputStream(dataStream).readFully(chunkBuffer);
            } else {
                dataStream.skip(chunkSizes[chunkIndex]);
            }
            if (image == null) {
                loadedImage = Image.createImage(chunkBuffer, 0, chunkBuffer.length);
                chunkBuffer = null;
                System.gc();
            }
        } catch (Exception exception) {}
    }


    public static final void seekChunk(Image image, int chunkIndex) {
        // Opens a new stream each call and leaves it open in dataStream for the caller to close.
        // Chunk 4 starts at 655 + 1871 + 295 + 844 + 1844 = 5509.
        try {
            dataStream = lock.getClass().getResourceAsStream(SOUND_RESOURCE);
            int offset = 655;
            for (int idx = 0; idx < chunkIndex; idx++) {
                offset += chunkSizes[idx];
            }
            dataStream.skip(offset);
            loadDataFragment(image, chunkIndex);
        } catch (Exception exception) {}
    }


    // Reads level headers from /l.bin up to the requested level and loads that level's cells.
    private static final void loadTable(int levelIndex) {
        // /l.bin holds, per level, an 8-byte header (node count, another pair, height, width, each
        // two bytes low first) and then the nodes, three bytes each: frame low, frame high, kind.
        // Levels before the wanted one are read only for their headers and skipped.
        int nodeIndex;
        collisionFlags = 0;
        try {
            DataInputStream stream = new DataInputStream(lock.getClass().getResourceAsStream("/l.bin"));
            byte[] header = new byte[8];
            byte[] nodeFrame = new byte[2];
            byte[] nodeType = new byte[1];
            // levelIndex counts from 1: currentLevel + 1 reads the headers of levels 0 to
            // currentLevel and loads the nodes of the last. Index 0 reads nothing.
            for (int level = 0; level < levelIndex; level++) {
                stream.readFully(header);
                int countLow = header[0];
                int countHigh = header[1];
                int spareLow = header[2];
                int spareHigh = header[3];
                int heightLow = header[4];
                int heightHigh = header[5];
                int widthLow = header[6];
                int widthHigh = header[7];
                if (countLow < 0) {
                    countLow += 256;
                }
                if (countHigh < 0) {
                    countHigh += 256;
                }
                if (spareLow < 0) {
                    spareLow += 256;
                }
                if (spareHigh < 0) {
                    spareHigh += 256;
                }
                if (heightLow < 0) {
                    heightLow += 256;
                }
                if (heightHigh < 0) {
                    heightHigh += 256;
                }
                if (widthLow < 0) {
                    widthLow += 256;
                }
                if (widthHigh < 0) {
                    widthHigh += 256;
                }
                int nodeCount = countHigh << 8 | countLow;
                levelHeight = heightHigh << 8 | heightLow;
                levelWidth = widthHigh << 8 | widthLow;
                System.out.println(new StringBuffer().append(nodeCount).append(" ").append(levelHeight).append(" ").append(levelWidth).toString());
                // Only the wanted level allocates its node arrays. Its header's height and width
                // stay in levelHeight and levelWidth.
                if (level == levelIndex - 1) {
                    nodeIndex = 0;
                    collisionFlags = 0;
                    cellTypes = new byte[nodeCount];
                    cellValues = new int[nodeCount];
                    while (nodeIndex < nodeCount) {
                        stream.readFully(nodeFrame);
                        int frameLow = nodeFrame[0];
                        int frameHigh = nodeFrame[1];
                        if (frameLow < 0) {
                            frameLow += 256;
                        }
                        if (frameHigh < 0) {
                            frameHigh += 256;
                        }
                        int nodeValue = frameHigh << 8 | frameLow;
                        stream.read(nodeType);
                        cellTypes[nodeIndex] = nodeType[0];
                        cellValues[nodeIndex] = nodeValue;
                        // Each node kind adds the graphics bits initPlayfield needs for it, so
                        // only the kinds the script uses get loaded.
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
                    // Skipping nodeCount * 3 bytes lands on the next level's header: 100 nodes
                    // skip 300 bytes.
                    stream.skip(nodeCount * 3);
                }
            }
            stream.close();
            stream = null;
            System.gc();
        } catch (Exception exception) {}
    }


    private static final void drawGameOver() {
        // Mode 0 shows the cause of death chosen by deathCause. Other modes run the restart
        // countdown.
        if (gameOverStep == 0) {
            String topLine = "";
            String bottomLine = "";
            int topLineX = 0;
            int bottomLineX = 0;
            // Any other deathCause value leaves both lines empty, so only "GAME OVER" appears.
            switch (deathCause) {
                case 1:
                    topLine = "You missed";
                    bottomLine = "a crystal.";
                    topLineX = 20;
                    bottomLineX = 25;
                    break;
                case 2:
                    topLine = "You hit";
                    bottomLine = "a boulder.";
                    topLineX = 28;
                    bottomLineX = 25;
                    break;
                case 3:
                case 6:
                    topLine = "The ceiling";
                    bottomLine = "collapsed.";
                    topLineX = 22;
                    bottomLineX = 25;
                    break;
                case 4:
                    topLine = "The tunnel";
                    bottomLine = "exploded.";
                    topLineX = 22;
                    bottomLineX = 26;
                    break;
                case 5:
                    topLine = "You killed";
                    bottomLine = "a poor girl.";
                    topLineX = 24;
                    bottomLineX = 22;
                    break;
                case 7:
                    topLine = "Wrong";
                    bottomLine = "way!";
                    topLineX = 32;
                    bottomLineX = 36;
                    break;
                case 8:
                    topLine = "The Devil";
                    bottomLine = "killed you.";
                    topLineX = 26;
                    bottomLineX = 23;
                    break;
                case 10:
                    topLine = "You missed";
                    bottomLine = "a bat!";
                    topLineX = 20;
                    bottomLineX = 34;
                    break;
                case 11:
                    topLine = "You missed";
                    bottomLine = "an evil hand!";
                    topLineX = 20;
                    bottomLineX = 17;
                    break;
                case 12:
                    topLine = "You missed";
                    bottomLine = "a skull!";
                    topLineX = 20;
                    bottomLineX = 26;
                    break;
            }
            // Both modes clear the whole screen before drawing, so nothing from play shows
            // through.
            directGraphics.setARGBColor(553582592);
            screenGraphics.fillRect(0, 0, 96, 65);
            screenGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
            drawOutlinedText("GAME OVER", 19, 28, -987136, -16772944, false);
            drawOutlinedText(topLine, topLineX, 38, -987136, -16772944, false);
            drawOutlinedText(bottomLine, bottomLineX, 48, -987136, -16772944, false);
            topLine = null;
            bottomLine = null;
        } else {
            directGraphics.setARGBColor(0xffff0000);
            screenGraphics.fillRect(0, 0, 96, 65);
            screenGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            // Shows 6 - gameOverStep: mode 1 shows 5, and the count reaches 6 about five seconds
            // later.
            drawOutlinedText(new StringBuffer().append("").append(6 - gameOverStep).toString(), 44, 45, -987136, -16772944, false);
            drawOutlinedText("Restart?", 28, 25, -987136, -16772944, false);
            screenGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
            // The credits line is hidden when challengeMode is set or unlockedLevel is 10 or more.
            if (!challengeMode && unlockedLevel < 10) {
                drawOutlinedText(new StringBuffer().append("Credits: ").append(credits).toString(), 25, 8, -987136, -16772944, false);
            }
            drawOutlinedText("No", 9, 49, -987136, -16772944, false);
            drawOutlinedText("Yes", 74, 49, -987136, -16772944, false);
            activeDirect = directGraphics;
            drawSprite(arrowSprite, 10, 60, 79, 60, 17);
            if (lastTick == 0L) {
                lastTick = System.currentTimeMillis();
            }
            if (System.currentTimeMillis() - lastTick >= 1000L && gameOverStep < 6) {
                lastTick = System.currentTimeMillis();
                gameOverStep++;
            }
            if (gameOverStep >= 6) {
                returnToMainMenu();
            }
        }
        // With speedLevel 0, drawSpeedBar draws nothing, which keeps the bar off the game-over
        // screen.
        speedLevel = 0;
        drawSpeedBar();
    }


    // Draws the text eight times around its position in the outline color, then once on top in the fill color.
    private static final void drawOutlinedText(String text, int x, int y, int fillColor, int outlineColor, boolean rearOverlay) {
        // rearOverlay chooses backGraphics instead of the main graphics.
        activeGraphics = rearOverlay ? backGraphics : screenGraphics;
        activeGraphics.setColor(outlineColor);
        activeGraphics.drawString(text, x - 1, y - 1, anchor);
        activeGraphics.drawString(text, x, y - 1, anchor);
        activeGraphics.drawString(text, x + 1, y - 1, anchor);
        activeGraphics.drawString(text, x - 1, y + 1, anchor);
        activeGraphics.drawString(text, x, y + 1, anchor);
        activeGraphics.drawString(text, x + 1, y + 1, anchor);
        activeGraphics.drawString(text, x - 1, y, anchor);
        activeGraphics.drawString(text, x + 1, y, anchor);
        activeGraphics.setColor(fillColor);
        activeGraphics.drawString(text, x, y, anchor);
    }


    private static final void drawBorder() {
        // Border sprites come from leftCrystalSet, so a text screen reached with no level loaded
        // reads them first from /objs.bin, where they are the first set.
        try {
            if (leftCrystalSet.sprites[0].imageBytes == null) {
                dataStream = lock.getClass().getResourceAsStream("/objs.bin");
                loadSpriteSet(leftCrystalSet, false);
                dataStream.close();
                dataStream = null;
            }
        } catch (Exception exception) {
        }
        screenGraphics.setColor(-16772944);
        screenGraphics.fillRect(0, 0, 96, 65);
        activeDirect = directGraphics;
        // Sprite 2 makes the four corners: flags 17 draw it with a mirror at the bottom, 273 draw
        // both flipped at the top. Sprite 1 fills the edges at x 10, 30, 50, 70 and mirrored at
        // 20, 40, 60.
        drawSprite(leftCrystalSet.sprites[2], -12, 49, 85, 49, 17);
        drawSprite(leftCrystalSet.sprites[2], -12, -13, 85, -13, 273);
        for (int idx = 0; idx < 4; idx++) {
            drawSprite(leftCrystalSet.sprites[1], 10 + idx * 20, 57, 0, 0, 1);
            drawSprite(leftCrystalSet.sprites[1], 10 + idx * 20, -12, 0, 0, 257);
        }
        for (int idx = 0; idx < 3; idx++) {
            drawSprite(leftCrystalSet.sprites[1], 0, 0, 20 * (1 + idx), 57, 16);
            drawSprite(leftCrystalSet.sprites[1], 0, 0, 20 * (1 + idx), -12, 272);
        }
    }


    private static final void returnToMainMenu() {
        // The speed values are reset so the bar starts full on the next run.
        maxSpeedLevel = 16;
        speedLevel = 16;
        shownSpeedLevel = 16;
        rockCounter = 0;
        frameDelay = 250;
        // Releases the level graphics and hides play sprites before the title is drawn.
        resetAll();
        hideAll();
        System.gc();
        openMenu(0);
        drawTitle();
        initStep = 0;
        // initStep 0 does not restart loading, because runInitStep runs only in state 8.
        state = 0;
    }


    /**
     * Each call advances one step, 0-5. The call after step 5 ends the sequence, hides sprite 0,
     * shows sprite 3 and resets the step so the sequence can run again. Entries 0-3 must hold
     * sprites before leftHitRunning is set, because the array starts with null entries.
     */
    private static final void updateLeftHit() {
        if (leftHitRunning) {
            if (leftHitStep > 5) {
                leftHitRunning = false;
                leftHitStep = 0;
                leftRider[0].visible = false;
                System.gc();
                leftRider[3].visible = true;
            } else {
                switch (leftHitStep) {
                    case 0:
                        leftRider[0].x = 25;
                        leftRider[0].y = 55;
                        leftRider[0].visible = true;
                        break;
                    case 1:
                        leftRider[0].visible = false;
                        leftRider[1].x = 8;
                        leftRider[1].y = 24;
                        leftRider[1].visible = true;
                        break;
                    case 2:
                        leftRider[1].x = 16;
                        leftRider[1].y = 35;
                        break;
                    case 3:
                        leftRider[1].visible = false;
                        leftRider[2].x = 27;
                        leftRider[2].y = 45;
                        leftRider[2].visible = true;
                        break;
                    case 4:
                        leftRider[2].visible = false;
                        break;
                    case 5:
                        leftRider[0].x = 25;
                        leftRider[0].y = 55;
                        leftRider[0].visible = true;
                        break;
                }
                leftHitStep++;
            }
        }
    }


    /**
     * Mirrors updateLeftHit on the right side of the screen, with x positions 59, 69 and 52 in place
     * of 25, 8 and 27.
     */
    private static final void updateRightHit() {
        if (rightHitRunning) {
            if (rightHitStep > 5) {
                rightHitRunning = false;
                rightHitStep = 0;
                rightRider[0].visible = false;
                System.gc();
                rightRider[3].visible = true;
            } else {
                switch (rightHitStep) {
                    case 0:
                        rightRider[0].x = 59;
                        rightRider[0].y = 55;
                        rightRider[0].visible = true;
                        break;
                    case 1:
                        rightRider[0].visible = false;
                        rightRider[1].x = 69;
                        rightRider[1].y = 24;
                        rightRider[1].visible = true;
                        break;
                    case 2:
                        rightRider[1].x = 59;
                        rightRider[1].y = 35;
                        break;
                    case 3:
                        rightRider[1].visible = false;
                        rightRider[2].x = 52;
                        rightRider[2].y = 45;
                        rightRider[2].visible = true;
                        break;
                    case 4:
                        rightRider[2].visible = false;
                        break;
                    case 5:
                        rightRider[0].x = 59;
                        rightRider[0].y = 55;
                        rightRider[0].visible = true;
                        break;
                }
                rightHitStep++;
            }
        }
    }


    private static final void drawTitle() {
        menuOpen = true;
        if (titleImage == null) {
            seekChunk(titleImage, 0);
            titleImage = loadedImage;
            try {
                dataStream.close();
                dataStream = null;
                System.gc();
            } catch (Exception exception) {}
        }
        screenGraphics.drawImage(titleImage, 0, 0, anchor);
        // rockCounter counts 0, 1, 2, so recordSprite appears on every third call and the counter
        // then restarts at 0.
        if (rockCounter > 1) {
            activeDirect = directGraphics;
            drawSprite(recordSprite, 76, 50, 0, 0, 1);
            rockCounter = 0;
        } else {
            rockCounter++;
        }
    }



    // Resets all per-run state before a level starts.
    public static final void resetLevel() {
        actionType = 0;
        resetRider();
        randomValue = 0;
        snapPending = false;
        rightRider[5].visible = false;
        leftRider[5].visible = false;
        rightRider[4].visible = false;
        leftRider[4].visible = false;
        eventPending = false;
        endingPlaying = false;
        hintDone = false;
        hintShown = false;
        eventActive = false;
        badFlag = false;
        isSlow = false;
        restartFlag = false;
        reverse = false;
        levelEnding = false;
        fadeDone = false;
        fadeSkip = false;
        fading = false;
        crashed = false;
        isLevelEnding = false;
        rightTrack = false;
        leftTrack = false;
        jumping = false;
        ducking = false;
        answered = false;
        leftHudSprite.visible = true;
        recordSprite.visible = true;
        groundSprite.visible = true;
        rightRider[3].visible = true;
        leftRider[3].visible = true;
        backdropVisible = true;
        scoreVisible = true;
        perfect = true;
        // All three stale flags are turned on here. On a retry, keyPressed turns off any flag
        // whose pattern is null after the level restarts.
        layerStale[2] = true;
        layerStale[1] = true;
        layerStale[0] = true;
        effectsOn = true;
        running = true;
        onTrack = true;
        crosshairOn = false;
        bossDefeated = true;
        enemyHealth = 0;
        showHint = false;
        moveTimer = 0;
        cooldownTicks = 0;
        actionQueue.removeAllElements();
        switchTimer = 6;
        deathCause = 0;
        screenOffsetY = -17;
        frameDelay = 20;
        bonusCount = 0;
        tickCounter = 0;
        levelFrame = 0;
        brakeLevel = 0;
        warningTicks = 0;
        flashTimer = 0;
        rightHitStep = 3;
        leftHudSprite.x = 3;
        leftHudSprite.y = 2;
        recordSprite.x = 81;
        recordSprite.y = 3;
        resetActors();
        riderPose = 4;
        animStep = 0;
        fadeTimer = 19;
        segmentIndex = 0;
        stopObstacles();
        introStep = 10;
        // Level 11 (Shooting) gets no start delay, the others 30.
        if (currentLevel == 11) {
            startDelay = 0;
        } else {
            startDelay = 30;
        }
        freeTargetSlots();
        spawnInterval = 15;
        spawnTimer = 0;
        eventCode = 0;
        coinsA = 0;
        cargoCount = 0;
        bellCount = 0;
        eventIndex = 0;
        levelTimer = 0;
        for (int i = 0; i < targetState.length; i++) {
            targetState[i] = 6;
            targetKind[i] = 0;
        }
        // Levels 0 to 2 get 125, 3 to 5 get 100, 6 to 9 get 105, and challenge levels 95.
        if (currentLevel < 3) {
            levelTime = 125;
        } else if (currentLevel < 6) {
            levelTime = 100;
        } else if (currentLevel < 10) {
            levelTime = 105;
        } else {
            levelTime = 95;
        }
        lastTick = 0L;
        flashCounter = 0;
    }


    private static final void resetActors() {
        boulderSet.reset();
        turnSet.reset();
        leftCrystalSet.reset();
        rightCrystalSet.reset();
        emptySet.reset();
        girlSet.reset();
        recordIdSet.reset();
    }


    public static final void openLevelSelect() {
        // The map has ten dots, so a challenge level (10 to 12) comes back as level 9.
        state = 6;
        challengeMode = false;
        if (currentLevel >= 10) {
            currentLevel = 9;
        }
        loadMap();
        levelSelectEnabled = true;
        menuAvailable = false;
    }


    public final void startChallenge(boolean showProgress) {
        // crashFatal makes every crash end the run.
        challengeMode = true;
        crashFatal = true;
        if (showProgress) {
            drawLoadingBar();
            flushScreen();
        }
        resetLevel();
        if (showProgress) {
            drawLoadingBar();
            flushScreen();
        }
        perfect = true;
        eventIndex = 0;
        if (showProgress) {
            drawLoadingBar();
            flushScreen();
        }
        comboTimer = 0;
        // updateGame advances levelFrame only outside challenges, so this height is not reached
        // and the run ends through a crash.
        levelHeight = 400;
        comboStep = 0;
        comboLevel = 0;
        if (showProgress) {
            drawLoadingBar();
            flushScreen();
        }
        mapImage = null;
        titleImage = null;
        System.gc();
        if (showProgress) {
            drawLoadingBar();
            flushScreen();
        }
        // Gives the empty script and the phase reset. Graphics are loaded only when showProgress
        // calls initPlayfield, so a retry keeps the ones already loaded.
        loadChallengeAssets();
        if (showProgress) {
            drawLoadingBar();
            flushScreen();
            initPlayfield();
            drawLoadingBar();
            flushScreen();
        }
        state = 1;
        if (showProgress) {
            drawLoadingBar();
            flushScreen();
        }
        // Play starts on background layer 1 with the pause menu row.
        beginPlay(1);
        menuOpen = false;
    }


    private static final void resetHud() {
        // Puts the HUD sprites back at their play positions, hidden.
        leftHudSprite.x = 3;
        leftHudSprite.y = 2;
        recordSprite.x = 81;
        recordSprite.y = 3;
        leftHudSprite.visible = false;
        recordSprite.visible = false;
    }


    private static final void returnToLevelMap() {
        // Back to the map in its timed mode: updateLevelMap moves the marker to the next level
        // after a second, and shows the story after more than three seconds unless a key comes
        // first.
        targetIndex = 0;
        timerActive = true;
        secondStart = System.currentTimeMillis();
        pendingTick = false;
        // After a level this is false, so the soft keys do not open the menu on the timed map.
        menuAvailable = levelSelectEnabled;
        System.gc();
        loadMap();
        state = 6;
    }


    protected final void handleMenuKey(int keyCode) {
        // Moves with wrap-around, so down from the last entry goes to 0 and up from 0 to the last.
        // The select keys call makeSelection.
        switch (keyCode) {
            case -60:
            case -2:
            case KEY_NUM8:
                cursor++;
                if (cursor >= menuPageSizes[menuIndex]) {
                    cursor = 0;
                }
                break;
            case -59:
            case -1:
            case KEY_NUM2:
                cursor--;
                if (cursor < 0) {
                    cursor = (byte) (menuPageSizes[menuIndex] - 1);
                }
                break;
            case -7:
            case -5:
            case KEY_NUM5:
                makeSelection();
                break;
            default:
                break;
        }
    }


    // Moves on from the text screen currently shown.
    private static final void advanceTextScreen() {
        // State 12 returns through returnPending. keyPressed applies it at its end by restoring
        // previousScreen and savedMenuAvailable.
        if (state == 12) {
            // State 12 is help or about.
            returnPending = true;
        } else if (state == 13) {
            openLevelSelect();
            keyBusy = false;
            menuAvailable = false;
        } else if (state == 10) {
            // Level 9's closing text is followed by the ending block 14. Other levels go to the
            // summary.
            if (currentLevel >= 9) {
                loadPage((byte) 14);
                layoutTextPage();
                state = 33;
            } else {
                releaseLevel();
                prepareSummary();
                state = 5;
            }
            menuAvailable = false;
        } else if (state == 15) {
            showLevelStory();
        }
    }


    protected final void keyPressed(int keyCode) {
        // Any key cancels a snapped crosshair's pending restore (snapPending) and its size, and restarts
        // the idle countdown. keyBusy stays true while the press is handled, and every return path clears it.
        snapPending = false;
        // A key press cancels a snapped crosshair: cursorSize goes back to 4 and snapPending is
        // dropped.
        cursorSize = 4;
        keyBusy = true;
        pressCursorX = cursorX;
        pressCursorY = cursorY;
        keyPressTime = System.currentTimeMillis();
        if (menuOpen) {
            handleMenuKey(keyCode);
            keyBusy = false;
            return;
        }
        // Hint keys count only once drawMessage has shown the hint for two paints (hintTicks above
        // 1).
        if (state == 18 && hintTicks > 1) {
            int hintSolved = 0;
            hintTicks = 0;
            // Hints 30, 31, 71 and 72 ask for no key, and any key clears them. The switch then
            // accepts only the hint's own key: 2 for 1, 8 for 2, 4 for 3 and 5, 5 or 6 for 4 and
            // 6, and 2, 4, 6 or 8 for 70.
            if (messageId == 30 || messageId == 31 || messageId == 71 || messageId == 72) {
                hintSolved = 1;
            }
            switch (keyCode) {
                case KEY_NUM2:
                    if (messageId != 1 && messageId != 70) {
                        break;
                    }
                    hintSolved = 1;
                    break;
                case KEY_NUM4:
                    if (messageId != 3 && messageId != 5 && messageId != 70) {
                        break;
                    }
                    hintSolved = 1;
                    break;
                case KEY_NUM5:
                    if (messageId != 4 && messageId != 6) {
                        break;
                    }
                    hintSolved = 1;
                    break;
                case KEY_NUM6:
                    if (messageId != 4 && messageId != 6 && messageId != 70) {
                        break;
                    }
                    hintSolved = 1;
                    break;
                case KEY_NUM8:
                    if (messageId != 2 && messageId != 70) {
                        break;
                    }
                    hintSolved = 1;
                    break;
                default:
                    break;
            }
            // Clearing a hint resumes play at pausedDelay and shows the HUD again.
            if (hintSolved != 0) {
                mapImage = null;
                titleImage = null;
                System.gc();
                state = 1;
                frameDelay = pausedDelay;
                messageId = 0;
                recordSprite.visible = true;
                leftHudSprite.visible = true;
                menuAvailable = true;
            }
        }
        // A hint cleared above has already set state 1, so the same key drops into the play branch
        // below and performs the jump, duck, turn or collect it asked for.
        if (state != 1 && state != 30) {
            // States 24 and 51 end the run loop on any key.
            if (state != 24 && state != 51) {
                // The first key on a challenge game-over screen scores the run. For example, 3
                // targets, 2 credits, 1 pickup, 4 coins, 0 items and 1 gem give 300 + 1000 + 100 +
                // 200 + 0 + 150 = 1750.
                if (state == 9 && challengeMode && gameOverStep == 0) {
                    speedLevel = savedSpeedLevel;
                    score = bonusCount * 100 + credits * 500 + eventCode * 100 + bellCount * 50 + cargoCount * 100 + coinsA * 150;
                    insertScore();
                    rankedLevel = currentLevel;
                    browseLevel = currentLevel;
                    // When saveRecords returns false, the record screen (state 32) comes before
                    // the summary.
                    if (!saveRecords()) {
                        showLowMemoryMessage();
                        state = 32;
                        keyBusy = false;
                        return;
                    }
                    releaseLevel();
                    prepareSummary();
                    state = 5;
                    menuAvailable = false;
                    keyBusy = false;
                    return;
                }
                // State 17 opens the map on any key.
                if (state == 17) {
                    openLevelSelect();
                    keyBusy = false;
                    return;
                }
                // The key on a story screen (16) starts the level: the loading bar restarts, the
                // map image is dropped, and the start loads script and graphics with progress.
                if (state == 16) {
                    loadProgress = 1;
                    initStep = -1;
                    releaseMap();
                    if (challengeMode) {
                        startChallenge(true);
                    } else {
                        startLevel(true);
                    }
                    keyBusy = false;
                    return;
                }
                // On the timed map a key only sets pendingTick, which updateLevelMap turns into
                // the story screen at its next second. On the browsable map keys move the marker.
                if (state == 6 && !levelSelectEnabled && timerActive) {
                    pendingTick = true;
                } else if (state == 6 && levelSelectEnabled) {
                    switch (keyCode) {
                        case -7:
                        case -6:
                        case KEY_NUM5:
                            showLevelStory();
                            break;
                        case -2:
                        case KEY_NUM4:
                        case KEY_NUM7:
                        case KEY_NUM8:
                        case KEY_NUM9:
                            // Keys 4, 7, 8, 9 and down move one level back. Keys 1, 2, 3, 6 and up
                            // move forward, up to unlockedLevel and at most level 9.
                            if (currentLevel > 0) {
                                currentLevel--;
                                playSound((byte) 21);
                                drawLevelMap();
                            }
                            break;
                        case -1:
                        case KEY_NUM1:
                        case KEY_NUM2:
                        case KEY_NUM3:
                        case KEY_NUM6:
                            if (currentLevel < unlockedLevel && currentLevel < 9) {
                                currentLevel++;
                                playSound((byte) 21);
                                drawLevelMap();
                            }
                            break;
                        default:
                            break;
                    }
                }
            } else {
                running = false;
            }
            // The checks from here on take any key: the ending text (33) goes to the summary, and
            // the summary (5) is left early.
            if (state == 33) {
                releaseLevel();
                prepareSummary();
                state = 5;
                menuAvailable = false;
            } else if (state == 5) {
                resetHud();
                // Clearing timerActive keeps updateTimer from leaving the summary a second time.
                timerActive = false;
                if (currentLevel == 9) {
                    returnToMainMenu();
                } else {
                    if (challengeMode) {
                        gameOverStep = 1;
                        menuAvailable = false;
                        state = 9;
                        keyBusy = false;
                        return;
                    }
                    returnToLevelMap();
                }
            }
            // Game over: every key advances gameOverStep, so the first key leaves the cause screen
            // (0) for the countdown (1). Choices count from the second key, once two seconds have
            // passed since gameOverTime.
            if (state == 9) {
                gameOverStep++;
                // With no credits left the player gets 10 credits back. Progress drops to level 1 and
                // is saved only if more than level 1 was unlocked.
                if (credits <= 0) {
                    gameOverStep = 6;
                    credits = 10;
                    if (unlockedLevel > 1) {
                        unlockedLevel = 1;
                        advanceProgress();
                        currentLevel = 1;
                        saveRecords();
                    }
                } else if (gameOverStep > 1 && System.currentTimeMillis() - gameOverTime >= 2000L) {
                    // -6 is the left soft key under "No" and ends the countdown at once. -7 is the
                    // right soft key under "Yes" and retries.
                    if (keyCode == -6) {
                        gameOverStep = 6;
                    } else if (keyCode == -7) {
                        // A retry costs a credit only on story levels before everything is
                        // unlocked.
                        if (!challengeMode && unlockedLevel < 10) {
                            credits--;
                        }
                        maxSpeedLevel = 16;
                        speedLevel = 16;
                        shownSpeedLevel = 16;
                        // The level's graphics were dropped, so the retry goes to the story screen
                        // (state 16), whose key loads everything again.
                        if (levelReleased) {
                            showEnding();
                            showLevelStory();
                            keyBusy = false;
                            return;
                        }
                        // All 11 level values are restored from basePalette before reloading,
                        // so the retry starts from the same data.
                        System.arraycopy(basePalette, 0, colorBuffer, 0, 11);
                        // reloadLevel reads the script again. startLevel(false) and
                        // startChallenge(false) then restart without reloading graphics.
                        reloadLevel();
                        keyBusy = false;
                        if (!challengeMode) {
                            startLevel(false);
                        } else {
                            startChallenge(false);
                        }
                        // resetLevel turned every stale flag on, so a layer with no pattern has to
                        // be switched off again.
                        if (layerBytes[0] == null) {
                            layerStale[0] = false;
                        }
                        if (layerBytes[1] == null) {
                            layerStale[1] = false;
                        }
                        if (layerBytes[2] == null) {
                            layerStale[2] = false;
                        }
                    }
                }
                keyBusy = false;
                return;
            }
            switch (keyCode) {
                case -7:
                case -5:
                    // Opening the menu stores the current frameDelay in pausedDelay and stops movement.
                    if (menuAvailable) {
                        menuOpen = true;
                        redrawRequested = true;
                        pausedDelay = frameDelay;
                        frameDelay = 0;
                        break;
                    }
                    // In state 25 the soft key ends the run loop.
                    if (state == 25) {
                        running = false;
                        break;
                    }
                    // The soft key leaves the high-score browser for the title.
                    if (state == 4) {
                        resetHud();
                        returnToMainMenu();
                        break;
                    }
                    advanceTextScreen();
                    break;
                case -2:
                case KEY_NUM5:
                    // Paging works only on text screens 10, 12, 13 and 15. In the browser (4) the
                    // key steps through the 13 tables and wraps from 12 to 0.
                    if (state != 12 && state != 10 && state != 13 && state != 15) {
                        if (state == 4) {
                            if (browseLevel < 12) {
                                browseLevel++;
                            } else {
                                browseLevel = 0;
                            }
                            updateBrowser();
                        }
                        break;
                    }
                    // On the last page the key leaves the screen, otherwise it shows the next
                    // page. With blockCount 3, presses show pages 1 and 2, then leave.
                    if (textPage == blockCount - 1) {
                        advanceTextScreen();
                        break;
                    }
                    textPage++;
                    if (textPage >= blockCount) {
                        textPage = blockCount - 1;
                        break;
                    }
                    layoutTextPage();
                    break;
                case -1:
                    // Paging back works only on help and about (state 12). It stops at page 0.
                    if (state == 12) {
                        textPage--;
                        if (textPage < 0) {
                            textPage = 0;
                            break;
                        }
                        layoutTextPage();
                        break;
                    }
                    // In the browser, up steps back through the tables and wraps from 0 to 12.
                    if (state == 4) {
                        if (browseLevel > 0) {
                            browseLevel--;
                        } else {
                            browseLevel = 12;
                        }
                        updateBrowser();
                    }
                    break;
                default:
                    break;
            }
            // State 31 goes to loading (state 8) on any key.
            if (state == 31) {
                state = 8;
            } else if (state == 32) {
                if (challengeMode) {
                    releaseLevel();
                    prepareSummary();
                    state = 5;
                    menuAvailable = false;
                    keyBusy = false;
                    return;
                }
                loadPage((byte) (3 + currentLevel));
                layoutTextPage();
                state = 10;
            }
            if (returnPending) {
                state = previousScreen;
                menuAvailable = savedMenuAvailable;
                returnPending = false;
            }
        } else {
            switch (keyCode) {
                case -7:
                case -5:
                    if (menuAvailable) {
                        menuOpen = true;
                        redrawRequested = true;
                        pausedDelay = frameDelay;
                        frameDelay = 0;
                    }
                    break;
                case KEY_NUM1:
                case KEY_NUM2:
                case KEY_NUM3:
                    // With the crosshair up, digit keys set only a velocity of 12 pixels across
                    // and 10 up or down. updateCursor applies it each frame until keyReleased
                    // clears it. 2 goes straight up, 3 up-right, 1 up-left.
                    if (crosshairOn) {
                        if (keyCode == KEY_NUM2) {
                            cursorDy = -10;
                            cursorDx = 0;
                            break;
                        }
                        if (keyCode == KEY_NUM3) {
                            cursorDx = 12;
                            cursorDy = -10;
                            break;
                        }
                        cursorDx = -12;
                        cursorDy = -10;
                        break;
                    }
                    // A jump starts only when no jump or duck is running and the exit has not
                    // begun.
                    if (!ducking && !jumping && !isLevelEnding) {
                        jumping = true;
                        moveTimer = 0;
                        // The jump answers the waiting obstacle only if the queue's head is
                        // upToken and a jump obstacle (boulderSet or girlSet) is active past step
                        // 0. The token is removed, so the next obstacle needs its own jump.
                        if (!actionQueue.isEmpty()) {
                            if (boulderSet.active && boulderSet.step > 0 && actionQueue.elementAt(0) == upToken) {
                                answered = true;
                                actionType = 3;
                                actionQueue.removeElementAt(0);
                                playSound((byte) 1);
                            }
                            if (girlSet.active && girlSet.step > 0 && actionQueue.elementAt(0) == upToken) {
                                answered = true;
                                actionType = 4;
                                actionQueue.removeElementAt(0);
                                playSound((byte) 1);
                            }
                        }
                    }
                    break;
                case KEY_NUM4:
                    if (crosshairOn) {
                        cursorDx = -12;
                        cursorDy = 0;
                        break;
                    }
                    // A crystal counts once, while its set is active past step 0 and not already
                    // collecting. Four collections raise speed in updateGame.
                    if (leftCrystalSet.active && leftCrystalSet.step > 0 && !leftCrystalSet.cycling) {
                        leftCrystalSet.cycling = true;
                        bonusCount++;
                        tickCounter++;
                        flashTimer = 8;
                        leftHitRunning = true;
                        leftHitStep = 0;
                        leftRider[3].visible = false;
                        updateLeftHit();
                        // The collect sound plays only when no turn is running.
                        if (!leftTrack && !rightTrack) {
                            playSound((byte) 3);
                        }
                    }
                    // During a left turn, 4 answers it while switchTimer is 0 to 5. The sound
                    // plays only for the first press.
                    if (leftTrack && switchTimer >= 0 && switchTimer < 6) {
                        if (!answered) {
                            playSound((byte) 6);
                        }
                        answered = true;
                    }
                    // 4 during a right turn takes back an answer given with 6.
                    if (rightTrack && answered) {
                        answered = false;
                    }
                    break;
                case KEY_NUM6:
                    if (crosshairOn) {
                        cursorDx = 12;
                        cursorDy = 0;
                        break;
                    }
                    if (rightCrystalSet.active && rightCrystalSet.step > 0 && !rightCrystalSet.cycling) {
                        rightCrystalSet.cycling = true;
                        bonusCount++;
                        tickCounter++;
                        flashTimer = 8;
                        rightHitRunning = true;
                        rightHitStep = 0;
                        rightRider[3].visible = false;
                        updateRightHit();
                        if (!leftTrack && !rightTrack) {
                            playSound((byte) 3);
                        }
                    }
                    if (rightTrack && switchTimer >= 0 && switchTimer < 6) {
                        if (!answered) {
                            playSound((byte) 6);
                        }
                        answered = true;
                    }
                    if (leftTrack && answered) {
                        answered = false;
                    }
                    break;
                case KEY_NUM7:
                case KEY_NUM8:
                case KEY_NUM9:
                    if (crosshairOn) {
                        if (keyCode == KEY_NUM8) {
                            cursorDy = 10;
                            cursorDx = 0;
                            break;
                        }
                        if (keyCode == KEY_NUM9) {
                            cursorDx = 12;
                            cursorDy = 10;
                            break;
                        }
                        cursorDx = -12;
                        cursorDy = 10;
                        break;
                    }
                    // A duck also needs stamina above 3 (introStep). Each ducking frame spends one
                    // point in updateStamina.
                    if (!jumping && !ducking && !isLevelEnding && introStep > 3) {
                        ducking = true;
                        moveTimer = 0;
                        playSound((byte) 2);
                        if (!actionQueue.isEmpty()) {
                            // A duck answers the waiting obstacle when the head is downToken and a
                            // duck obstacle (emptySet or recordIdSet) is past step 0.
                            if (emptySet.active && emptySet.step > 0 && actionQueue.elementAt(0) == downToken) {
                                answered = true;
                                actionType = 1;
                                actionQueue.removeElementAt(0);
                            }
                            if (recordIdSet.active && recordIdSet.step > 0 && actionQueue.elementAt(0) == downToken) {
                                answered = true;
                                actionType = 2;
                                actionQueue.removeElementAt(0);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        keyBusy = false;
    }


    private static final void drawLoadingBar() {
        // Each call widens the fill by 9, or 4 on the first load (state 8), until it passes 44.
        if (loadProgress < 45) {
            loadProgress += state == 8 ? 4 : 9;
        }
        int barY = state == 8 ? 41 : 34;
        screenGraphics.setColor(0);
        screenGraphics.fillRect(21, barY, 51, 7);
        screenGraphics.setColor(-460247);
        screenGraphics.fillRect(22, barY + 1, 49, 5);
        screenGraphics.setColor(-14016598);
        screenGraphics.fillRect(23, barY + 2, loadProgress, 3);
        screenGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        if (state == 8) {
            drawOutlinedText("LOADING", 23, barY - 10, -460247, -16772944, false);
        }
        screenGraphics.setColor(-460247);
        screenGraphics.drawString("LOADING", 23, barY - 10, anchor);
    }


    private final void flushScreen() {
        // repaint with serviceRepaints makes paint run now, so the bar drawn by the caller shows
        // between loading steps.
        Mines_Test.game.repaint();
        Mines_Test.game.serviceRepaints();
    }


    private static final void showLevelStory() {
        // Story blocks start at 15: level 3 reads block 18. State 16 waits for the key that starts
        // the level.
        loadPage((byte) (15 + currentLevel));
        layoutTextPage();
        menuAvailable = false;
        state = 16;
    }


    private final void startLevel(boolean showProgress) {
        // resetLevel comes first so the counters are cleared before the loading steps below.
        resetLevel();
        if (showProgress) {
            drawLoadingBar();
            flushScreen();
        }
        eventIndex = 0;
        if (showProgress) {
            drawLoadingBar();
            flushScreen();
        }
        crashFatal = false;
        mapImage = null;
        titleImage = null;
        System.gc();
        if (showProgress) {
            drawLoadingBar();
            flushScreen();
            // The script is read only on a first start (showProgress). A retry has already called
            // reloadLevel.
            loadTable(currentLevel + 1);
            drawLoadingBar();
            flushScreen();
        }
        // Clearing levelSelectEnabled puts the map into its timed mode when the level ends.
        levelSelectEnabled = false;
        if (showProgress) {
            initPlayfield();
            drawLoadingBar();
            flushScreen();
        }
        state = 1;
        if (showProgress) {
            drawLoadingBar();
            flushScreen();
        }
        beginPlay(1);
        menuOpen = false;
    }


    protected final void keyReleased(int keyCode) {
        // A short tap on a digit key moves the cursor only half as far.
        if (state == 1 && crosshairOn && keyCode > 48 && keyCode < 58 && cursorX == pressCursorX && cursorY == pressCursorY) {
            keyReleaseTime = System.currentTimeMillis();
            keyPressTime = keyReleaseTime - keyPressTime;
            if (keyPressTime < 200L) {
                // A tap of 4 under 200 ms moves 6 pixels instead of 12.
                cursorDx /= 2;
                cursorDy /= 2;
            }
            cursorX += cursorDx;
            cursorY += cursorDy;
            keyPressTime = keyReleaseTime;
        }
        // Releasing any key stops crosshair movement.
        cursorDy = 0;
        cursorDx = 0;
    }


    private static final void switchToLeftTrack() {
        // turnSet layout 1 places the markers for a left turn, 0 for a right one. switchTimer 0
        // starts tick's turn steps on the next frame.
        rightTrack = false;
        leftTrack = true;
        switchAnim.start();
        turnSet.setLayout((byte) 1);
        switchTimer = 0;
    }


    private static final void switchToRightTrack() {
        rightTrack = true;
        leftTrack = false;
        switchAnim.start();
        turnSet.setLayout((byte) 0);
        switchTimer = 0;
    }


    private static final void resetRider() {
        // Puts the riders, ground and obstacle layouts back at their start positions without
        // touching counters.
        jumping = false;
        ducking = false;
        moveTimer = 0;
        screenOffsetY = -17;
        groundSprite.x = 0;
        groundSprite.y = 56;
        leftRider[3].x = 21;
        leftRider[3].y = 55;
        rightRider[3].x = 53;
        rightRider[3].y = 55;
        boulderSet.setLayoutB();
        girlSet.setStartPositions();
        recordIdSet.setLayoutD();
        emptySet.setLayoutC();
    }


    /**
     * Rider entries 0 to 4 are hidden. Entry 5 keeps its flag.
     */
    private static final void hideAll() {
        recordSprite.visible = false;
        leftHudSprite.visible = false;
        groundSprite.visible = false;
        mirroredTurnAnim.running = false;
        turnAnim.running = false;
        switchAnim.running = false;
        backdropVisible = false;
        rightHitRunning = false;
        leftHitRunning = false;
        rightHitStep = 0;
        leftHitStep = 0;
        for (int i = 0; i < 5; i++) {
            rightRider[i].visible = false;
            leftRider[i].visible = false;
        }
        resetActors();
    }



    // Moves each 12-bit palette entry (4 bits per channel) two steps towards the target
    // chosen by fadeTarget; fadeDone stays true once every channel has arrived.
    private static final void fadeColors() {
        // fadeDone starts true and any channel still more than 2 away clears it. A channel at 9
        // heading for 2 goes 7, 5, 3, then snaps to 2, so that entry needs four calls.
        fadeDone = true;
        paletteIndex = 0;
        while (paletteIndex < 11) {
            redLevel = (colorBuffer[paletteIndex] & 0xf00) >> 8;
            greenLevel = (colorBuffer[paletteIndex] & 0xf0) >> 4;
            blueLevel = colorBuffer[paletteIndex] & 0xf;
            switch (fadeTarget) {
                case 10:
                    targetRed = (basePalette[paletteIndex] & 0xf00) >> 8;
                    targetGreen = (basePalette[paletteIndex] & 0xf0) >> 4;
                    targetBlue = basePalette[paletteIndex] & 0xf;
                    break;
                case 11:
                    targetRed = (clipColors[paletteIndex] & 0xf00) >> 8;
                    targetGreen = (clipColors[paletteIndex] & 0xf0) >> 4;
                    targetBlue = clipColors[paletteIndex] & 0xf;
                    break;
                case 12:
                    targetRed = 0;
                    targetGreen = 0;
                    targetBlue = 0;
                    break;
                case 13:
                    {
                        // grey scale
                        int grey = (redLevel + greenLevel + blueLevel) / 3;
                        targetBlue = grey;
                        targetGreen = grey;
                        targetRed = grey;
                        break;
                    }
                default:
                    break;
            }
            if (Math.abs(redLevel - targetRed) > 2) {
                redLevel += redLevel < targetRed ? 2 : -2;
                fadeDone = false;
            } else {
                redLevel = targetRed;
            }
            if (Math.abs(greenLevel - targetGreen) > 2) {
                fadeDone = false;
                greenLevel += greenLevel < targetGreen ? 2 : -2;
            } else {
                greenLevel = targetGreen;
            }
            if (Math.abs(blueLevel - targetBlue) > 2) {
                fadeDone = false;
                blueLevel += blueLevel < targetBlue ? 2 : -2;
            } else {
                blueLevel = targetBlue;
            }
            // Only the low 12 bits are rebuilt, so the top four bits of each entry become 0.
            colorBuffer[paletteIndex] = (short) ((redLevel & 0xf) << 8 | (greenLevel & 0xf) << 4 | blueLevel & 0xf);
            paletteIndex++;
        }
    }


    /**
     * Copies the colours listed in paletteMaps[slot] (indexes into colorBuffer) into the slot's
     * target. Slots 0..2 go to layerPalettes, 3..6 to Animation.frameShorts, 7..9 to
     * Animation.altFrameShorts, and other slots do nothing. Each target array must exist and be at
     * least as long as its map.
     */
    static final void applyPalette(int slot) {
        switch (slot) {
            case 0:
            case 1:
            case 2:
                for (int paletteIndex = 0; paletteIndex < paletteMaps[slot].length; paletteIndex++) {
                    layerPalettes[slot][paletteIndex] = colorBuffer[paletteMaps[slot][paletteIndex]];
                }
                break;
            case 3:
            case 4:
            case 5:
            case 6:
                for (int paletteIndex = 0; paletteIndex < paletteMaps[slot].length; paletteIndex++) {
                    Animation.frameShorts[slot - 3][paletteIndex] = colorBuffer[paletteMaps[slot][paletteIndex]];
                }
                break;
            case 7:
            case 8:
            case 9:
                for (int paletteIndex = 0; paletteIndex < paletteMaps[slot].length; paletteIndex++) {
                    Animation.altFrameShorts[slot - 7][paletteIndex] = colorBuffer[paletteMaps[slot][paletteIndex]];
                }
                break;
            default:
                break;
        }
    }


    private static final void drawBackground(boolean advance) {
        try {
            // Nothing is drawn while backdropVisible is clear, so during turn steps 5 and 6
            // backImage keeps the previous picture.
            if (backdropVisible) {
                // layerIndex cycles through 0..2. advance advances it after drawing and this check
                // wraps it on the next call.
                if (layerIndex > 2) {
                    layerIndex = 0;
                }
                System.gc();
                // The whole back image is cleared first, so sprites and text from the previous
                // frame never carry over.
                backGraphics.setColor(-9437184);
                backGraphics.fillRect(0, 0, 111, 90);
                if (fading && !fadeDone && !isLevelEnding) {
                    // The fade advances only on every other call, because fadeSkip toggles each
                    // time.
                    if (fadeSkip) {
                        fadeColors();
                    }
                    fadeSkip = !fadeSkip;
                }
                if (layersReversed) {
                    // 2 - layerIndex swaps slots 0 and 2 and keeps 1. The swap is undone after
                    // drawing, so only this frame's cache and tables are read mirrored.
                    layerIndex = 2 - layerIndex;
                }
                if (!fading || fadeDone) {
                    if (layerPixels[layerIndex] == null) {
                        // The cache is allocated on first use and kept. resetAll drops it.
                        layerPixels[layerIndex] = new short[4320];
                    }
                    if (layerStale[layerIndex]) {
                        // A stale layer is rebuilt with its current palette and cached, so later
                        // frames copy cached pixels and need no expansion.
                        applyPalette(layerIndex);
                        expandNibbles(layerBytes[layerIndex], layerPalettes[layerIndex], 2160);
                        System.arraycopy(frameBuffer, 0, layerPixels[layerIndex], 0, 4320);
                        layerStale[layerIndex] = false;
                        // Parsed as (flags & 0x4000) == 0 || (!onTrack && fadeDone). Once the
                        // source table is dropped, this slot cannot be rebuilt or faded until
                        // layerBytes is loaded again.
                        if ((collisionFlags & 0x4000) == 0 || !onTrack && fadeDone) {
                            layerBytes[layerIndex] = null;
                            System.gc();
                        }
                    }
                }
                // While fading, the frame is rebuilt from layerBytes into frameBuffer on every
                // call and the cache is bypassed, so the table for this slot must still be
                // present.
                if (fading && !fadeDone) {
                    applyPalette(layerIndex);
                    expandNibbles(layerBytes[layerIndex], layerPalettes[layerIndex], 2160);
                }
                if (fading && !fadeDone) {
                    // Each layer holds the left 48 columns. The second call draws the same pixels
                    // mirrored 48 to the right, giving a symmetric 96-column picture from x 15.
                    backDirectGraphics.drawPixels(frameBuffer, false, 0, 48, stripOffsetX + 15, 0, 48, 90, 0, DirectGraphics.TYPE_USHORT_444_RGB);
                    backDirectGraphics.drawPixels(frameBuffer, false, 0, 48, stripOffsetX + 15 + 48, 0, 48, 90, DirectGraphics.FLIP_HORIZONTAL, DirectGraphics.TYPE_USHORT_444_RGB);
                } else {
                    backDirectGraphics.drawPixels(layerPixels[layerIndex], false, 0, 48, stripOffsetX + 15, 0, 48, 90, 0, DirectGraphics.TYPE_USHORT_444_RGB);
                    backDirectGraphics.drawPixels(layerPixels[layerIndex], false, 0, 48, stripOffsetX + 15 + 48, 0, 48, 90, DirectGraphics.FLIP_HORIZONTAL, DirectGraphics.TYPE_USHORT_444_RGB);
                }
                if (layersReversed) {
                    layerIndex = 2 - layerIndex;
                }
                if (advance) {
                    layerIndex++;
                }
            }
        } catch (Exception ignored) {}
    }


    // Drops the level's sprite graphics so the memory can be reclaimed.
    private static final void releaseLevelSprites() {
        // The sets keep their sprite objects and only their image data goes, so drawBorder and
        // initPlayfield can test for null and reload.
        levelReleased = true;
        for (int index = 0; index < 4; index++) {
            leftCrystalSet.sprites[index].imageBytes = rightCrystalSet.sprites[index].imageBytes = boulderSet.sprites[index].imageBytes
                    = emptySet.sprites[index].imageBytes = girlSet.sprites[index].imageBytes
                    = recordIdSet.sprites[index].imageBytes = turnSet.sprites[index].imageBytes = null;
            System.gc();
            leftCrystalSet.sprites[index].imageShorts = rightCrystalSet.sprites[index].imageShorts = boulderSet.sprites[index].imageShorts
                    = emptySet.sprites[index].imageShorts = girlSet.sprites[index].imageShorts
                    = recordIdSet.sprites[index].imageShorts = turnSet.sprites[index].imageShorts = null;
            System.gc();
        }
        for (int index = 0; index < 4; index++) {
            Animation.frameBytes[index] = null;
            actionFrames[index] = null;
            System.gc();
        }
        lineSprite = null;
        for (int index = 0; index < 5; index++) {
            imageSprites[index] = targetFrames[index] = recordSprites[index] = null;
            System.gc();
        }
        for (int index = 0; index < 3; index++) {
            Animation.altFrameBytes[index] = null;
            System.gc();
        }
    }


    public static final void resetAll() {
        // Frees the level sprites, then everything else loaded per level: layers, shooting-stage
        // sprites and tables.
        releaseLevelSprites();
        for (int index = 0; index < 4; index++) {
            Animation.frameBytes[index] = null;
            pixelSprites[index] = heroParts[index] = fillSprites[index] = null;
            System.gc();
        }
        for (int index = 0; index < 5; index++) {
            targetSprites[index] = particleSprites[index] = null;
            System.gc();
        }
        for (int index = 0; index < 3; index++) {
            layerBytes[index] = null;
            layerPixels[index] = null;
            rectSprites[index] = null;
            System.gc();
        }
        textSprites[0] = textSprites[1] = null;
        System.gc();
        wrongWaySprite = null;
        for (int index = 0; index < 2; index++) {
            byteSprites[index] = propSprite = bannerSprite = graphicsSprites[index] = enemyParts[index] = null;
        }
        targetY = null;
        targetX = null;
        actionSequence = null;
        System.gc();
        levelReleased = true;
    }


    private static final void showLowMemoryMessage() {
        // Shown when saveRecords fails. keyPressed moves on from state 32.
        clearTextArea();
        drawText("NOT ENOUGH SPACE TO", 9, 12);
        drawText("SAVE. PLEASE DELETE", 9, 22);
        drawText("AN APPLICATION TO", 12, 32);
        drawText("FREE MORE MEMORY", 13, 42);
    }


    private static final boolean isAnimationRunning() {
        // True while a slot flies in steps 7 to 14, the fade is between 7 and 18, or the stage
        // animation is on a frame from 0 to 14.
        for (byte slot = 0; slot < 3; slot++) {
            if (slotStates[slot] >= 7 && slotStates[slot] < 15) {
                return true;
            }
        }
        return fadeTimer >= 7 && fadeTimer < 19 || animFrame >= 0 && animFrame < 15;
    }


    private static final void updateGame(Graphics screen) {
        try {
            // frameTime marks the start of this frame for run's sleep. Resetting keyPressTime and
            // pressCursor lets keyReleased tell a tap no frame moved.
            frameTime = System.currentTimeMillis();
            tickFrame = !tickFrame;
            keyPressTime = frameTime;
            pressCursorX = cursorX;
            pressCursorY = cursorY;
            if (frameLag() >= 2) {
                isSlow = true;
            } else {
                isSlow = false;
            }
            activeDirect = backDirectGraphics;
            // While this flag is set, only the backdrop and status bar are drawn and game state is
            // frozen. The flag clears when hasPendingSlots returns true or no animation is
            // running.
            if (playFrozen) {
                drawBackground(false);
                drawBackdrop();
                drawSpeedBar();
                if (isAnimationRunning()) {
                    playFrozen = !hasPendingSlots();
                } else {
                    playFrozen = false;
                }
                return;
            }
            score = 0;
            // Trims the delay by 40 each frame while it is above 50: after a crash 250 falls to
            // 210, 170, 130, 90 and stops at 50.
            if (frameDelay > 50) {
                frameDelay -= 40;
            }
            // Challenge scoring in keyPressed reads this value from before any crash of this
            // frame.
            savedSpeedLevel = speedLevel;
            // end of the level reached
            if (levelFrame >= levelHeight && onTrack || !onTrack && bossDefeated && !hasParticles()) {
                frameDelay = 0;
                rankedLevel = currentLevel;
                browseLevel = currentLevel;
                perfect = bonusCount >= levelWidth && perfect;
                recordLevelEnd();
                if (perfect) {
                    // A perfect level with 10 crystals and 3 credits and no other counters scores
                    // 1000 + 500 + 1500 = 3000, stored as 30.
                    score = bonusCount * 100 + 500 + credits * 500 + coinsA * 100 + coinsD * 50 + bellCount * 100 + cargoCount * 150;
                    if (!challengeMode && currentLevel < 10) {
                        // The shift is by currentLevel + 4, so levels 0..9 set bits 4..13 of a short
                        // and never reach the sign bit.
                        records[0] |= 1 << currentLevel + 4;
                    }
                } else {
                    score = bonusCount * 100 + credits * 500 + coinsA * 100 + coinsD * 50 + bellCount * 100 + cargoCount * 150;
                }
                System.gc();
                insertScore();
                advanceProgress();
                // The closing text of the level (block 3 + currentLevel) shows only if the save
                // worked, otherwise the save-failed notice.
                if (saveRecords()) {
                    loadPage((byte) (3 + currentLevel));
                    layoutTextPage();
                    state = 10;
                } else {
                    showLowMemoryMessage();
                    state = 32;
                }
                menuOpen = false;
                // The graphics are released after the text is drawn, since text screens need only
                // the border sprites.
                resetAll();
                System.gc();
                return;
            }
            // drawBackground leaves layerIndex at 3 only after advancing it from 2, and wraps it on its
            // next drawing call. isLevelEnding keeps the ending from starting twice.
            if (onTrack && levelFrame >= levelHeight - 11 && layerIndex == 3 && !isLevelEnding) {
                isLevelEnding = true;
                startEnding();
            }
            // Every time tickCounter reaches 4, speed goes up one step. maxSpeedLevel follows the highest
            // speedLevel reached.
            if (tickCounter >= 4) {
                tickCounter = 0;
                speedLevel++;
                if (speedLevel > maxSpeedLevel) {
                    maxSpeedLevel++;
                }
                if (!leftTrack && !rightTrack) {
                    playSound((byte) 8);
                }
                flashTimer = 8;
            }
            // cooldownTicks counts frames, so every 20 frames frameDelay drops by 40 if it is at
            // least 60.
            if (cooldownTicks >= 20) {
                cooldownTicks = 0;
                if (frameDelay >= 60) {
                    frameDelay -= 40;
                }
            }
            if (onTrack) {
                eventCode = 0;
                // An entry fires only in a frame where levelFrame equals its value. Entries
                // already passed are skipped at one per frame, so cellValues must be ascending.
                // Once the table is used up, or while challengeMode, comboLevel is fed in every
                // frame.
                if (!challengeMode && eventIndex < cellValues.length) {
                    if (levelFrame > cellValues[eventIndex]) {
                        eventIndex++;
                    } else if (levelFrame == cellValues[eventIndex]) {
                        eventCode = cellTypes[eventIndex];
                        eventIndex++;
                    }
                } else {
                    eventCode = comboLevel;
                }
                if (eventCode > 0) {
                    triggerEvent(eventCode);
                }
                // state also holds the screen code set in this method (10, 32, 30, 9).
                // World movement, collisions and drawing run only while it is 1.
                if (state != 1) {
                    return;
                }
                // Each set is placed for this frame first, and updateStamina charges or refills
                // the duck stamina.
                leftCrystalSet.placeStage();
                rightCrystalSet.placeStage();
                boulderSet.nudgeFirstAlt();
                girlSet.nudgeFirst();
                emptySet.showSecond();
                recordIdSet.showSecondAlt();
                updateStamina();
                // While answered, crash handling is skipped. It clears in a frame where an active set
                // has more than 4 hits.
                if (answered) {
                    if (boulderSet.active && boulderSet.step > 4 || emptySet.active && emptySet.step > 4
                            || recordIdSet.active && recordIdSet.step > 4 || girlSet.active && girlSet.step > 4) {
                        answered = false;
                    }
                } else {
                    // At most one set is handled per frame, in the order boulderSet, emptySet,
                    // girlSet, recordIdSet. Each branch returns before positioning, drawing and
                    // the levelFrame step.
                    if (boulderSet.step > 4) {
                        // A jump obstacle left unanswered: fatal in challenges and on level 9 with
                        // cause 2. Otherwise handleCrash costs five steps, and brakeLevel 3 asks
                        // for the shake if more than 1 is left.
                        if (crashFatal || currentLevel == 9) {
                            speedLevel = 0;
                            deathCause = 2;
                        }
                        if (!actionQueue.isEmpty()) {
                            actionQueue.removeElementAt(0);
                        }
                        answered = true;
                        if (speedLevel > 1) {
                            brakeLevel = 3;
                        }
                        handleCrash();
                        return;
                    }
                    if (emptySet.step > 4) {
                        if (crashFatal || currentLevel == 8 || currentLevel == 9) {
                            speedLevel = 0;
                            deathCause = 3;
                        }
                        if (!actionQueue.isEmpty()) {
                            actionQueue.removeElementAt(0);
                        }
                        answered = true;
                        if (speedLevel > 1) {
                            brakeLevel = 3;
                        }
                        handleCrash();
                        return;
                    }
                    if (girlSet.step > 4) {
                        if (crashFatal || currentLevel == 9) {
                            speedLevel = 0;
                            deathCause = 5;
                        }
                        if (!actionQueue.isEmpty()) {
                            actionQueue.removeElementAt(0);
                        }
                        answered = true;
                        if (speedLevel > 1) {
                            brakeLevel = 3;
                        }
                        handleCrash();
                        return;
                    }
                    if (recordIdSet.step > 4) {
                        if (crashFatal || currentLevel == 8 || currentLevel == 9) {
                            speedLevel = 0;
                            deathCause = 6;
                        }
                        if (!actionQueue.isEmpty()) {
                            actionQueue.removeElementAt(0);
                        }
                        answered = true;
                        if (speedLevel > 1) {
                            brakeLevel = 3;
                        }
                        handleCrash();
                        return;
                    }
                }
                // The turn markers scroll with the track only while no turn runs. During a turn
                // tick steps them.
                if (!leftTrack && !rightTrack) {
                    turnSet.advance(turnSet.sprites);
                }
                // On the frame after a switch starts, the first marker is placed at (62, 35) for a
                // left turn or (35, 35) for a right one.
                if (leftTrack && switchTimer == 1) {
                    turnSet.sprites[0].x = 62;
                    turnSet.sprites[0].y = 35;
                } else if (rightTrack && switchTimer == 1) {
                    turnSet.sprites[0].x = 35;
                    turnSet.sprites[0].y = 35;
                }
                boulderSet.advance(boulderSet.sprites);
                // The || short-circuits. When leftCrystalSet.advance returns true,
                // rightCrystalSet.advance is not called this frame, so rightCrystalSet's sprites keep their
                // previous placement.
                pendingTick = leftCrystalSet.advance(leftCrystalSet.sprites) || rightCrystalSet.advance(rightCrystalSet.sprites);
                emptySet.advance(emptySet.sprites);
                girlSet.advance(girlSet.sprites);
                recordIdSet.advance(recordIdSet.sprites);
            }
            // applySprites uses the scrollOffset left by the last updateEffects, so each lift step
            // shows one frame after its table entry.
            applySprites();
            updateEffects();
            randomValue = shakeRandom.nextInt();
            randomValue %= 3;
            // shake the sprites by one pixel while drawing, then put them back
            int savedGroundY = groundSprite.y;
            int savedRiderY = leftRider[3].y;
            // Value 0 draws ground and riders one pixel up and 2 one pixel down. The saved
            // positions are restored after drawing.
            if (randomValue == 0 || randomValue == 2) {
                groundSprite.x = 0;
                groundSprite.y = savedGroundY - 1 + randomValue;
                leftRider[3].x = 21;
                leftRider[3].y = savedRiderY - 1 + randomValue;
                rightRider[3].x = 53;
                rightRider[3].y = savedRiderY - 1 + randomValue;
            }
            if (crosshairOn) {
                stepIntro();
            }
            // drawFrame composes backImage and copies it to the screen. tick then prepares the
            // next frame's background.
            drawFrame();
            // A crash sets brakeLevel and returns, so this runs in a later frame. It saves
            // frameDelay in pausedDelay, zeroes it and switches to screen 30.
            if (brakeLevel > 2) {
                // Outside play the shake request is dropped.
                if (state == 1) {
                    pausedDelay = frameDelay;
                    frameDelay = 0;
                    state = 30;
                } else {
                    brakeLevel = 0;
                }
            }
            groundSprite.x = 0;
            groundSprite.y = savedGroundY;
            leftRider[3].x = 21;
            leftRider[3].y = savedRiderY;
            rightRider[3].x = 53;
            rightRider[3].y = savedRiderY;
            tick();
            // No return follows here, so levelFrame and cooldownTicks still advance in this
            // frame.
            if (pendingTick && (currentLevel == 6 || crashFatal)) {
                deathCause = 1;
                recordLevelEnd();
                playSound((byte) 10);
                System.gc();
                gameOverStep = 0;
                showGameOver();
                state = 9;
                menuOpen = false;
            }
            // Level progress stops while slow, in challenges or when badFlag is set.
            if (!challengeMode && !isSlow && (switchTimer != 0 || layerIndex == 1) && !badFlag) {
                levelFrame++;
            }
            cooldownTicks++;
        } catch (Exception ignored) {}
    }



    private static final void updateSlots() {
        byte i = 0;
        boolean anyRunning = false;

        // Only slots below 15 are placed and drawn. Each copies the twelve layout bytes of its
        // step into hitBoxes, shaped by its kind.
        while (i < 3) {
            if (slotStates[i] < 15) {
                anyRunning = true;
                int off = 0;

                for (int j = 0; j < 12; j++) {
                    switch (slotKinds[i]) {

                        case 0:
                            // Kind 0 uses the stored triples unchanged.
                            hitBoxes[i][j] = layoutData[slotStates[i] * 12 + j];
                            break;

                        // Kind 1 mirrors across x 64: each triple's x becomes 128 - x for the
                        // first three triples. The fourth is moved by twice the distance of the
                        // second triple from 64. Step 1 gives 71 for the second triple and 59 + 14
                        // = 73 for the fourth.
                        case 1:
                            hitBoxes[i][j] = (byte) ((j % 3 == 0)
                                    ? (128 - layoutData[slotStates[i] * 12 + j])
                                    : layoutData[slotStates[i] * 12 + j]);

                            if (j < 9) {
                                if (j == 3) {
                                    off = 2 * (64 - layoutData[slotStates[i] * 12 + 3]);
                                }

                                hitBoxes[i][j] = (byte) ((j % 3 == 0)
                                        ? (128 - layoutData[slotStates[i] * 12 + j])
                                        : layoutData[slotStates[i] * 12 + j]);
                            } else {
                                hitBoxes[i][j] = (byte) (layoutData[slotStates[i] * 12 + j]
                                        + ((j % 3 == 0) ? off : 0));
                            }
                            break;

                        // Kind 2 centres: the first three triples get x 64, and the fourth moves
                        // by 64 minus the second triple's stored x. At step 1 that is 64 - 57 = 7,
                        // so its x becomes 59 + 7 = 66.
                        case 2:
                            if (j < 9) {
                                if (j == 3) {
                                    off = 64 - layoutData[slotStates[i] * 12 + 3];
                                }

                                hitBoxes[i][j] = (byte) ((j % 3 == 0)
                                        ? 64
                                        : layoutData[slotStates[i] * 12 + j]);
                            } else {
                                hitBoxes[i][j] = (byte) (layoutData[slotStates[i] * 12 + j]
                                        + ((j % 3 == 0) ? off : 0));
                            }
                            break;
                    }
                }

                drawSlot(i);
            }
            i++;
        }

        // shootDownInReach runs for all three slots, finished ones included, but only on frames where
        // at least one slot was still animating.
        if (!anyRunning) {
            return;
        }

        for (byte s = 0; s < 3; s++) {
            shootDownInReach(s);
        }
    }


    private static final void drawSlot(byte slot) {
        // Draws back to front: rect frame (column 3), thrown or shot-down object (2), action frame
        // (1), text frame (0). Each uses its triple, and a -1 entry is left out.
        if (slotMap[(slotStates[slot] << 2) + 3] >= 0) {
            int flags = 17;
            // Steps 1, 4, 7 and 10 draw the rect frame flipped vertically.
            if (slotStates[slot] == 1 || slotStates[slot] == 4 || slotStates[slot] == 7 || slotStates[slot] == 10) {
                flags = 273;
            }
            Game.drawSprite(rectSprites[slotMap[(slotStates[slot] << 2) + 3]],
                    hitBoxes[slot][9] - hitBoxes[slot][11],
                    hitBoxes[slot][10], hitBoxes[slot][9], hitBoxes[slot][10], flags);
        }

        if (slotModes[slot] == 0) {
            if (slotMap[(slotStates[slot] << 2) + 2] >= 0) {
                Game.drawSprite(targetFrames[slotMap[(slotStates[slot]
                        << 2) + 2]], hitBoxes[slot][6] - hitBoxes[slot][8],
                        hitBoxes[slot][7], hitBoxes[slot][6], hitBoxes[slot][7],
                        (slotMap[(slotStates[slot] << 2) + 2] != 4 ? 17 : 1));
                deathX = hitBoxes[slot][6];
                deathY = (byte) (hitBoxes[slot][7] + 5);
            }
        } else if (slotMap[(slotStates[slot] << 2) + 2] >= 0) {
            // After step 8 the shot-down object follows the second triple 10 pixels lower, with
            // its left edge one pixel to the right.
            if (slotStates[slot] <= 8) {
                Game.drawSprite(recordSprites[slotMap[(slotStates[slot]
                        << 2) + 2]], hitBoxes[slot][6] - hitBoxes[slot][8],
                        hitBoxes[slot][7], hitBoxes[slot][6], hitBoxes[slot][7], 17);

            } else {
                Game.drawSprite(recordSprites[slotMap[(slotStates[slot]
                        << 2) + 2]], hitBoxes[slot][3] - hitBoxes[slot][5] + 1,
                        hitBoxes[slot][4] + 10, hitBoxes[slot][3], hitBoxes[slot][4] + 10, 17);
            }

        }

        if (slotMap[(slotStates[slot] << 2) + 1] >= 0) {
            Game.drawSprite(actionFrames[slotMap[(slotStates[slot] << 2) + 1]],
                    hitBoxes[slot][3] - hitBoxes[slot][5],
                    hitBoxes[slot][4], hitBoxes[slot][3], hitBoxes[slot][4], 17);
        }

        if (slotMap[slotStates[slot] << 2] >= 0) {
            Game.drawSprite(textSprites[slotMap[slotStates[slot] << 2]],
                    hitBoxes[slot][0] - hitBoxes[slot][2],
                    hitBoxes[slot][1], hitBoxes[slot][0], hitBoxes[slot][1], 17);
        }

        // While playFrozen is set, slots hold their current step.
        if (!playFrozen) {
            slotStates[slot]++;
        }

        // The step reaches 15 only through the increment above, so this block runs once per slot,
        // on the frame it finishes. updateSlots() skips the slot afterwards.
        if (slotStates[slot] == 15) {
            // A thrown object that finished its flight explodes at its last position and counts as
            // a crash. A shot-down one adds a speed step instead.
            if (slotModes[slot] == 0) {
                spawnParticle(deathX, deathY - 6, 0);
                spawnParticle(deathX - 6, deathY + 6, 0);
                spawnParticle(deathX + 6, deathY + 6, 0);

                if (crashFatal || currentLevel == 7 || currentLevel == 9) {
                    // speedLevel is cleared before the check below, so on these levels brakeLevel is
                    // not raised.
                    speedLevel = 0;
                    deathCause = 10;
                    handleCrash();
                }

                if (speedLevel > 1) {
                    brakeLevel = 3;
                }

                playSound((byte) 15);
                flashTimer = 8;
                handleCrash();
            } else {
                speedLevel++;
                // maxSpeedLevel rises by one whenever speedLevel passes it, so it tracks the highest speedLevel
                // reached.
                if (speedLevel > maxSpeedLevel) {
                    maxSpeedLevel++;
                }
            }
        }
    }


    private static final void drawFrame() {
        try {
            // Sets draw before the slots, the stage and the riders, so those cover them.
            recordIdSet.drawLinesAlt();
            leftCrystalSet.drawSprites();
            rightCrystalSet.drawSprites();
            girlSet.drawSprites();
            boulderSet.drawSprites();
            emptySet.drawLinesUp();
            turnSet.drawLinesDown();

            // advanceFade and advanceStage move fadeTimer and animFrame one step each before
            // updateSlots draws. The stage block below adds a second step to animFrame unless
            // frozen or reversing.
            advanceFade();
            advanceStage();
            updateSlots();
            endFreeze();

            if (animFrame < 11) {
                Game.drawSprite(runtimeSprites[animFrame < 11 ? 0 : 1], stageCoords[animFrame << 1],
                        stageCoords[(animFrame << 1) + 1] + 4, 0, 0, 1);
            }

            Game.drawSprite(groundSprite, 15 + groundSprite.x, groundSprite.y - screenOffsetY,
                    63 + groundSprite.x, groundSprite.y - screenOffsetY, 17);

            if (animFrame >= 11 && animFrame < 15) {
                Game.drawSprite(runtimeSprites[animFrame < 11 ? 0 : 1], stageCoords[animFrame << 1],
                        stageCoords[(animFrame << 1) + 1] + 4, 0, 0, 1);
            }

            if (animFrame < 15) {
                if (reverse) {
                    // Reversing steps back five frames at a time and is not held by playFrozen.
                    animFrame -= 5;
                } else if (!playFrozen) {
                    animFrame++;
                }

                if (animFrame < 0) {
                    coinsD++;
                    animFrame = 15;
                    reverse = false;
                    cycleCount = 0;
                } else if (animFrame == 15) {
                    // cycleCount counts returns to frame 11. The fifth arrival at 15 resets it and
                    // returns, which skips the rest of drawFrame, riders and screen copy included,
                    // for that frame.
                    if (cycleCount++ > 3) {
                        cycleCount = 0;
                        return;
                    }
                    animFrame = 11;
                    // handleCrash runs only on the first loop.
                    if (cycleCount == 1) {
                        if (crashFatal || currentLevel == 9) {
                            speedLevel = 0;
                            deathCause = 11;
                        }
                        handleCrash();
                    }
                }
            }

            advanceState();

            if (crosshairOn && !onTrack) {
                drawScene();

                for (byte i = 0; i < targetState.length; i++) {
                    if (targetState[i] < 6) {
                        drawTarget(i);
                    }
                }
            }

            if (eventActive) {
                updateCursor();
                drawParticles(tickFrame);
                // Autofire: on tick frames a shot goes off at Shooting and Ultimate levels, or
                // whenever the crosshair is over a target.
                if (tickFrame && (currentLevel > 10 || hitTarget(false))) {
                    shoot();
                }
            }

            spriteIndex = 0;
            while (spriteIndex < 6) {
                if (leftRider[spriteIndex].visible) {
                    Game.drawSprite(leftRider[spriteIndex], 15 + leftRider[spriteIndex].x,
                            leftRider[spriteIndex].y - screenOffsetY, 0, 0, 1);
                }

                if (rightRider[spriteIndex].visible) {
                    // The right rider is the left rider's image mirrored row by row, drawn 17
                    // pixels right of its x.
                    expandNibblesReversed(leftRider[spriteIndex].imageBytes,
                            leftRider[spriteIndex].imageShorts,
                            leftRider[spriteIndex].pixelCount,
                            leftRider[spriteIndex].w);

                    backDirectGraphics.drawPixels(frameBuffer, true, 0, leftRider[spriteIndex].w,
                            17 + rightRider[spriteIndex].x,
                            rightRider[spriteIndex].y - screenOffsetY,
                            leftRider[spriteIndex].w, leftRider[spriteIndex].h, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                }

                spriteIndex++;
            }

            if (restartFlag) {
                backDirectGraphics.setARGBColor(levelTimer == 0 ? -1694564352 : 1090453504);
                backGraphics.fillRect(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);

                if (levelTimer++ > 1) {
                    restartFlag = false;
                }
            }

            // Copies the composed frame to the screen. At x -15, backImage columns 15 to 110 fill
            // the 96-pixel width.
            directGraphics.drawImage(backImage, -15, screenOffsetY, anchor, 0);
        } catch (Exception e) {
        }
    }


    /**
     * Forces a repaint of the canvas, showing it again first if it was paused.
     */
    public final void start() {
        // When pause has set paused, the canvas is made current again before painting.
        if (paused) {
            // paused is cleared before setCurrent, so run resumes repainting once the canvas shows
            // again.
            paused = false;
            Display.getDisplay(Mines_Test.app).setCurrent(this);
        }

        repaint();
        serviceRepaints();
    }


    public final void pause() {
        // The run loop skips repainting while paused, but keeps looping.
        paused = true;
    }


    public final void destroy()
    {
    }


    private static final void loadSound() {
        try {
            // /big2.bin starts with a sound count byte, then for each sound a two-byte size (low
            // byte first) and that many tone bytes. The count is a signed byte, so at most 127
            // sounds load.
            DataInputStream is = new DataInputStream(lock.getClass().getResourceAsStream(SOUND_RESOURCE));
            soundCount = (byte) is.read();
            soundData = new byte[soundCount][];

            for (int i = 0; i < soundCount; i++) {
                short size = (short) ((is.read() & 0xff) + ((is.read() & 0xff) << 8));
                soundData[i] = new byte[size];
                is.readFully(soundData[i], 0, size);
            }

            // The player is created with the first tone, and each playSound loads another into it.
            sound = new Sound(soundData[0], Sound.FORMAT_TONE);
            sound.setSoundListener(null);
            is.close();
            is = null;
            System.gc();
        } catch (Exception e) {
        }
    }


    public static final void playSound(byte soundNum) {
        if (soundOn) {
            try {
                // One tone at a time: a playing one is stopped before the next is loaded. Errors,
                // including a number past soundCount, are dropped, so such a sound stays silent.
                if (sound.getState() == Sound.SOUND_PLAYING) {
                    sound.stop();
                }

                sound.init(soundData[soundNum], Sound.FORMAT_TONE);
                sound.setGain(255);
                sound.play(1);
            } catch (Exception e) {
            }
        }
    }


    private static final void drawLevelMap() {
        if (mapImage == null) {
            // seekChunk hands its result back through loadedImage. The map image is loaded once
            // and kept.
            seekChunk(mapImage, 3);
            mapImage = loadedImage;
            initStep = 0;
        }

        screenGraphics.drawImage(mapImage, 0, 0, anchor);

        // Levels below unlockedLevel have been passed: a set bit 4 + i in records[0] shows
        // selectSprite there, otherwise a ringed dot.
        for (int i = 0; i < unlockedLevel; i++) {
            if ((records[0] >> (4 + i) & 1) != 0) {
                activeDirect = directGraphics;
                drawSprite(selectSprite, menuPositions[i][0], menuPositions[i][1],
                        0, 0, 1);
            } else {
                screenGraphics.setColor(-987008);
                screenGraphics.fillArc(menuPositions[i][0], menuPositions[i][1], 5, 5, 0, 359);
                screenGraphics.setColor(-16777216);
                screenGraphics.drawArc(menuPositions[i][0] - 1, menuPositions[i][1] - 1, 6, 6, 0, 359);
            }

            if (currentLevel == i) {
                // The marker is placed one pixel lower on passed levels than on open ones, and
                // hidden on every other call.
                if (blink) {
                    recordSprite.x = menuPositions[i][0] - 2;
                    recordSprite.y = menuPositions[i][1] - 1;
                    recordSprite.visible = true;
                } else {
                    recordSprite.visible = false;
                }
            }
        }

        // Levels from unlockedLevel to 9 get a plain dot. unlockedLevel must not exceed 10, the size of
        // menuPositions.
        for (int i = unlockedLevel; i < 10; i++) {
            screenGraphics.setColor(-1415936);
            screenGraphics.fillArc(menuPositions[i][0], menuPositions[i][1], 5, 5, 0, 359);

            if (currentLevel == i) {
                if (blink) {
                    recordSprite.x = menuPositions[i][0] - 2;
                    recordSprite.y = menuPositions[i][1] - 2;
                    recordSprite.visible = true;
                } else {
                    recordSprite.visible = false;
                }
            }
        }

        blink = !blink;
    }


    private static final void updateBrowser() {
        // Redraws the whole browser page on the border background each time the table changes.
        drawBorder();
        activeDirect = directGraphics;

        // A rank is highlighted only on the table for the current rankedLevel.
        if (rank == 1 && browseLevel == rankedLevel) {
            // Five scores in three rows: first place centred, then second and third, then fourth
            // and fifth.
            drawSprite(selectSprite, 26, 30, 0, 0, 1);
        }

        drawText("1", 32, 30);
        // Each level's five scores sit at records[browseLevel * 5 + 1] through records[browseLevel *
        // 5 + 5], after the flag word in records[0]. They are shown times 100, so 37 prints as
        // 3700.
        drawText("" + (100 * records[browseLevel * 5 + 1]), 43, 30);

        if (rank == 2 && browseLevel == rankedLevel) {
            drawSprite(selectSprite, 5, 40, 0, 0, 1);
        }

        drawText("2", 11, 40);
        drawText("" + (100 * records[browseLevel * 5 + 2]), 22, 40);

        if (rank == 3 && browseLevel == rankedLevel) {
            drawSprite(selectSprite, 51, 40, 0, 0, 1);
        }

        drawText("3", 57, 40);
        drawText("" + (100 * records[browseLevel * 5 + 3]), 68, 40);

        if (rank == 4 && browseLevel == rankedLevel) {
            drawSprite(selectSprite, 5, 50, 0, 0, 1);
        }

        drawText("4", 11, 50);
        drawText("" + (100 * records[browseLevel * 5 + 4]), 22, 50);

        if (rank == 5 && browseLevel == rankedLevel) {
            drawSprite(selectSprite, 51, 50, 0, 0, 1);
        }

        drawText("5", 58, 50);
        drawText("" + (100 * records[browseLevel * 5 + 5]), 68, 50);

        // Tables 0 to 9 are story levels, shown numbered from 1. Tables 10 to 12 are the three
        // extra modes.
        if (browseLevel < 10) {
            drawText("LEVEL " + (browseLevel + 1), 32, 8);
        } else {
            switch (browseLevel) {
                case 10:
                    drawText("XTREME LEVEL", 26, 8);
                    break;
                case 11:
                    drawText("SHOOTING", 20, 8);
                    break;
                case 12:
                    drawText("ULTIMATE", 20, 8);
            }
        }
    }


    /**
     * Generates a random number between min and max inclusive.
     *
     * @param min Minimum value (inclusive)
     * @param max Maximum value (inclusive)
     * @return Random integer between min and max
     */
    private static final int randomBetween(int min, int max) {
        // max must be at least min. For the range 1..3 the result is 1 + |n| % 3.
        return min + Math.abs(random.nextInt()) % (max - min + 1);
    }


    public static final void startBossStage() {
        // Puts the boss stage at phase 0 with full health and the idle crosshair pose. drawScene
        // does the one-time drawing on its first call.
        crosshairOn = true;
        bossDefeated = false;
        enemyHealth = 100;
        showHint = true;
        buttonIndex = 0;
        slideStep = 0;
        actionStep = 0;
        bounceCount = 0;
        letterIndex = 0;
        riderPose = 4;
        phase = 0;
        initialized = false;
        introStep = 10;
        startPose = 0;

        // The first wave size for this stage, 2 or 3 attacks with event 63's values.
        enemyCount = (byte) randomBetween(attacksMin, attacksMax);
    }


    public static final void advanceState() {
        // Runs once per drawFrame, only after drawScene has initialised the stage. Phases 2, 3 and
        // 5 are advanced in drawScene.
        if (!initialized || bossDefeated) {
            return;
        }

        if (onTrack)
            return; 

        switch (phase) {
            case 0: {
                attackWait = (byte) randomBetween(1, 3);
                phase = 1;
                actionStep = 0;
                targetLevel = 0;
                break;
            }

            case 1: {
                // Swaps which of pixelSprites 0 and 1 is drawn during the wait.
                buttonIndex = (byte) ((buttonIndex + 1) % 2);

                // This is a post-decrement, so attackWait = 2 fires on the third call.
                if (attackWait-- <= 0) {
                    if (enemyCount == 0) {
                        byte i = 0;

                        // Finds the first target still below 6. The game moves to phase 3 only when
                        // all targets are free and hasParticles() is false.
                        while (i < targetState.length && targetState[i] >= 6) {
                            i++;
                        }

                        if (i < targetState.length || hasParticles()) {
                            break;
                        }

                        phase = 3;
                        slideStep = 1;
                    } else {
                        // A new attack: phase 2 plays actionSequence, which drawScene steps.
                        phase = 2;
                        enemyCount--;
                        attackKind = (byte) randomBetween(0, 5);
                        actionStep = 0;
                        targetLevel = 0;
                    }
                }

                break;
            }

            case 4: {
                // the boss stays for the bossStay calls that drawScene set at the end of its slide-in
                if (--bossStay <= 0) {
                    slideStep = 2;
                    phase = 5;
                }

                break;
            }
        }
    }


    private static final boolean hasPendingSlots() {
        // True when a flying slot (steps 7 to 14) is within the crosshair's reach, or the fade (4
        // to 18) or stage animation is still running.
        for (byte i = 0; i < 3; i++) {
            if (slotStates[i] >= 7 && slotStates[i] < 15) {
                if (slotInReach(i)) {
                    return true;
                }
            }
        }

        return (fadeTimer >= 4 && fadeTimer < 19 && fadeRunning()) || (animFrame >= 0 && animFrame < 15 && stageRunning());
    }


    private static final byte countActive() {
        // Counts what is still animating: each slot below 15, the fade below 19 and the stage
        // below 15. At most 5.
        byte count = 0;

        for (byte i = 0; i < 3; i++) {
            if (slotStates[i] < 15) {
                count++;
            }
        }

        if (fadeTimer < 19) {
            count++;
        }

        if (animFrame < 15) {
            count++;
        }

        return count;
    }


    private static final void updateCursor() {
        // The colour set here is used for the hit mark and the crosshair strokes below.
        backGraphics.setColor(0xFFFFFF);

        // A hit clears playFrozen, so held slots and animation resume.
        if (hintDone || crosshairOnTarget()) {
            hintDone = false;
            playFrozen = false;

            if (riderPose >= 4) {
                riderPose = 0;
                playSound((byte) 12);
                backGraphics.setColor(0xFF0000);
            }

            if (crosshairOnTarget()) {
                drawCursor();
            }
        }

        cursorX += cursorDx;
        cursorY += cursorDy;

        // The crosshair is kept inside 31 to 96 across and 29 to 57 down.
        if (cursorX < 31) {
            cursorX = 31;
        }

        if (cursorX > 96) {
            cursorX = 96;
        }

        if (cursorY < 29) {
            cursorY = 29;
        }

        if (cursorY > 57) {
            cursorY = 57;
        }

        // Draws four corner strokes, each cursorSize away from the centre.
        backGraphics.drawLine(cursorX - cursorSize, cursorY - (cursorSize >> 1),
                cursorX - (cursorSize >> 1), cursorY - cursorSize);
        backGraphics.drawLine(cursorX + cursorSize, cursorY - (cursorSize >> 1),
                cursorX + (cursorSize >> 1), cursorY - cursorSize);
        backGraphics.drawLine(cursorX - cursorSize, cursorY + (cursorSize >> 1),
                cursorX - (cursorSize >> 1), cursorY + cursorSize);
        backGraphics.drawLine(cursorX + cursorSize, cursorY + (cursorSize >> 1),
                cursorX + (cursorSize >> 1), cursorY + cursorSize);

        // Three columns (up to 52, 53 to 69, from 70) times two rows split at 43. A crosshair at
        // (60, 50) gives 2 + 1 = 3.
        if (cursorX <= 52) {
            layout = 0;
        } else if (cursorX >= 70) {
            layout = 4;
        } else {
            layout = 2;
        }

        layout = (byte) (layout + (cursorY <= 43 ? 0 : 1));

        // After a hit, counts 0 to 2 call kickCrosshair. Count 3 draws the HUD and restores any
        // saved cursor position with speed 4. The counter then stays at 4.
        if (riderPose < 4) {
            if (riderPose < 3) {
                kickCrosshair();
            } else {
                drawCursor();

                if (snapPending) {
                    cursorX = restoreX;
                    cursorY = restoreY;
                    snapPending = false;
                    cursorSize = 4;
                }
            }

            riderPose++;
        } else {
            drawCursor();

            if (!playFrozen) {
                startPose = (startPose + 1) % 2;
            }
        }
    }



    private static final void placeRiders() {
        // Places the riders from the pose table for the crosshair's column. The lower row takes y
        // values from posesMiddle. For layout 2 the y values end up 3 larger.
        byte yShift = (byte) -(layout == 2 ? 3 : 0);
        rightRider[5].visible = false;
        leftRider[5].visible = false;
        switch (layout) {
            case 0:
            case 1:
                if (posesLeft[riderPose * 12 + 0] != 0) {
                    leftRider[4].x = posesLeft[riderPose * 12 + 0];
                    leftRider[4].y = layout == 0 ? posesLeft[riderPose * 12 + 1] : posesMiddle[riderPose * 12 + 1];
                }
                if (posesLeft[riderPose * 12 + 10] != 0) {
                    rightRider[4].x = posesLeft[riderPose * 12 + 10];
                    rightRider[4].y = layout == 0 ? posesLeft[riderPose * 12 + 11] : posesMiddle[riderPose * 12 + 11];
                }
                if (posesLeft[riderPose * 12 + 3] != 0) {
                    if (layout == 0) {
                        drawSprite(propSprite, posesLeft[riderPose * 12 + 2], posesLeft[riderPose * 12 + 3], posesLeft[riderPose * 12 + 4], posesLeft[riderPose * 12 + 5], 17);
                        break;
                    }
                    drawSprite(propSprite, posesLeft[riderPose * 12 + 6], posesMiddle[riderPose * 12 + 7], posesLeft[riderPose * 12 + 8], posesMiddle[riderPose * 12 + 9], 17);
                }
                break;
            case 2:
            case 3:
                if (posesMiddle[riderPose * 12 + 0] != 0) {
                    leftRider[4].x = posesMiddle[riderPose * 12 + 0];
                    leftRider[4].y = posesMiddle[riderPose * 12 + 1] - yShift;
                }
                if (posesMiddle[riderPose * 12 + 10] != 0) {
                    rightRider[4].x = posesMiddle[riderPose * 12 + 10];
                    rightRider[4].y = posesMiddle[riderPose * 12 + 11] - yShift;
                }
                if (posesMiddle[riderPose * 12 + 3] != 0) {
                    drawSprite(propSprite, posesMiddle[riderPose * 12 + 6], posesMiddle[riderPose * 12 + 7] - yShift, posesMiddle[riderPose * 12 + 8], posesMiddle[riderPose * 12 + 9] - yShift, 17);
                }
                break;
            case 4:
            case 5:
                if (posesRight[riderPose * 12 + 0] != 0) {
                    leftRider[4].x = posesRight[riderPose * 12 + 0];
                    leftRider[4].y = layout == 4 ? posesRight[riderPose * 12 + 1] : posesMiddle[riderPose * 12 + 1];
                }
                if (posesRight[riderPose * 12 + 10] != 0) {
                    rightRider[4].x = posesRight[riderPose * 12 + 10];
                    rightRider[4].y = layout == 4 ? posesRight[riderPose * 12 + 11] : posesMiddle[riderPose * 12 + 11];
                }
                if (posesRight[riderPose * 12 + 3] != 0) {
                    if (layout == 4) {
                        drawSprite(propSprite, posesRight[riderPose * 12 + 2], posesRight[riderPose * 12 + 3], posesRight[riderPose * 12 + 4], posesRight[riderPose * 12 + 5], 17);
                        break;
                    }
                    drawSprite(propSprite, posesRight[riderPose * 12 + 6], posesMiddle[riderPose * 12 + 7], posesRight[riderPose * 12 + 8], posesMiddle[riderPose * 12 + 9], 17);
                }
                break;
            default:
                break;
        }
        // Pose 0 shows left entry 5 and pose 1 right entry 5, 14 pixels right of and 6 below their
        // rider.
        if (riderPose == 0) {
            leftRider[5].visible = true;
            leftRider[5].x = leftRider[4].x + 14;
            leftRider[5].y = leftRider[4].y + 6;
        } else if (riderPose == 1) {
            rightRider[5].visible = true;
            rightRider[5].x = rightRider[4].x + 14;
            rightRider[5].y = rightRider[4].y + 6;
        }
    }


    private static final void placeRidersAtStart() {
        // Same as placeRiders, but with the two start poses chosen by startPose. For layout 2 the
        // y values are 3 smaller.
        rightRider[5].visible = false;
        leftRider[5].visible = false;
        switch (layout) {
            case 0:
            case 1:
                leftRider[4].x = startPosLeft[startPose * 4 + 0];
                leftRider[4].y = layout == 0 ? startPosLeft[startPose * 4 + 1] : startPosMiddle[startPose * 4 + 1];
                rightRider[4].x = startPosLeft[startPose * 4 + 2];
                rightRider[4].y = layout == 0 ? startPosLeft[startPose * 4 + 3] : startPosMiddle[startPose * 4 + 3];
                break;
            case 2:
            case 3:
                leftRider[4].x = startPosMiddle[startPose * 4 + 0];
                leftRider[4].y = startPosMiddle[startPose * 4 + 1] - (layout == 2 ? 3 : 0);
                rightRider[4].x = startPosMiddle[startPose * 4 + 2];
                rightRider[4].y = startPosMiddle[startPose * 4 + 3] - (layout == 2 ? 3 : 0);
                break;
            case 4:
            case 5:
                leftRider[4].x = startPosRight[startPose * 4 + 0];
                leftRider[4].y = layout == 4 ? startPosRight[startPose * 4 + 1] : startPosMiddle[startPose * 4 + 1];
                rightRider[4].x = startPosRight[startPose * 4 + 2];
                rightRider[4].y = layout == 4 ? startPosRight[startPose * 4 + 3] : startPosMiddle[startPose * 4 + 3];
                break;
            default:
                break;
        }
    }


    public static final void shoot() {
        // While the boss is present, hits are handled by crosshairOnTarget instead.
        if (phase == 4) {
            return;
        }
        // Takes any target under the crosshair out of play, so drawTarget will not explode it.
        hitTarget(true);
        playSound((byte) 14);
        spawnParticle(cursorX, cursorY, 0);
        if (targetLevel > 2) {
            spawnParticle(cursorX - 6, cursorY + 6, -4);
        }
        if (targetLevel > 3) {
            spawnParticle(cursorX + 6, cursorY + 6, -5);
        }
    }


    private static final void clearParticles() {
        // Frees every particle slot, delayed ones included.
        for (int i = 0; i < particleFrame.length; i++) {
            particleFrame[i] = -1;
        }
    }


    private static final boolean hasParticles() {
        for (int i = 0; i < particleFrame.length; i++) {
            if (particleFrame[i] > -1) {
                return true;
            }
        }
        return false;
    }


    public static final boolean crosshairOnTarget() {
        // During a boss visit, a hit is the crosshair within 10 pixels across of the boss's x and
        // inside its height. Elsewhere the targets are checked.
        if (phase == 4) {
            cursorSize = 4;
            if (bossDefeated) {
                return false;
            }
            if (cursorX >= enemyParts[1].x - 10 && cursorX <= enemyParts[1].x + 10 && cursorY >= enemyParts[1].y
                    && cursorY <= enemyParts[1].y + enemyParts[1].h) {
                // Only the first hit records the enemy centre. Later hits leave restoreX and
                // restoreY alone while snapPending stays set.
                if (!snapPending) {
                    restoreX = enemyParts[1].x;
                    restoreY = enemyParts[1].y + enemyParts[1].h / 2;
                    snapPending = true;
                }
                cursorSize = 8;
                enemyHit = true;
                // Looks one hit ahead: the damage itself is taken in drawScene. With 100 health
                // and 10 per hit, the tenth frame on target finds 10 - 10 = 0 and sets off the
                // explosion.
                if (enemyHealth - damagePerHit <= 0) {
                    bossDefeated = true;
                    spawnParticle(50, 34, 0);
                    spawnParticle(44, 46, -4);
                    spawnParticle(56, 46, -5);
                    spawnParticle(70, 34, -6);
                    spawnParticle(64, 46, -7);
                    spawnParticle(76, 46, -8);
                    spawnParticle(60, 44, -9);
                    spawnParticle(54, 56, -10);
                    spawnParticle(66, 56, -11);
                    spawnParticle(60, 24, 0);
                    spawnParticle(54, 36, -4);
                    spawnParticle(66, 36, -5);
                    spawnParticle(70, 34, 0);
                    spawnParticle(64, 46, -4);
                    spawnParticle(76, 46, -5);
                    spawnParticle(60, 44, 0);
                    spawnParticle(54, 56, -4);
                    spawnParticle(66, 56, -5);
                    playSound((byte) 11);
                }
                return true;
            }
            return false;
        }
        return hitTarget(false);
    }


    // flags: 0x1 draws at (x, y), 0x10 draws a horizontally mirrored copy at (mirrorX, mirrorY), 0x100 flips vertically
    static final void drawSprite(Sprite sprite, int x, int y, int mirrorX, int mirrorY, int flags) {
        // Unpacks pixelCount bytes into frameBuffer, so a sprite may hold at most 3120 bytes. Both
        // copies use alpha (4444 ARGB). Flags 273 (0x111) draw both copies flipped vertically.
        expandNibbles(sprite.imageBytes, sprite.imageShorts, sprite.pixelCount);
        if ((flags & 1) != 0) {
            activeDirect.drawPixels(frameBuffer, true, 0, sprite.w, x, y, sprite.w, sprite.h, (flags & 0x100) != 0 ? DirectGraphics.FLIP_VERTICAL : 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        }
        if ((flags & 0x10) != 0) {
            activeDirect.drawPixels(frameBuffer, true, 0, sprite.w, mirrorX, mirrorY, sprite.w, sprite.h, ((flags & 0x100) != 0 ? DirectGraphics.FLIP_VERTICAL : 0) | DirectGraphics.FLIP_HORIZONTAL, DirectGraphics.TYPE_USHORT_4444_ARGB);
        }
    }


    public static final void stepIntro() {
        // Runs once per call while introStep is 3 or less. Going back (onTrack false), the table
        // is read in reverse as 3 - introStep.
        if (introStep > 3) {
            return;
        }
        if (!onTrack) {
            introStep = 3 - introStep;
            // A fade of 19 is left alone, while lower positive levels drop by 5 per backward step.
            // If it stays positive in a crash-fatal mode or on level 9, the run ends (deathCause 12).
            if (actionType > 0 && actionType < 19) {
                actionType -= 5;
                if (actionType > 0 && (crashFatal || currentLevel == 9)) {
                    speedLevel = 0;
                    deathCause = 12;
                    handleCrash();
                }
            }
        }
        // Only entry 4 of each rider shows during the intro.
        for (int i = 0; i < 5; i++) {
            rightRider[i].visible = false;
            leftRider[i].visible = false;
        }
        leftRider[4].visible = true;
        rightRider[4].visible = true;
        leftRider[4].x = introPositions[introStep * 4 + 0];
        leftRider[4].y = introPositions[introStep * 4 + 1];
        rightRider[4].x = introPositions[introStep * 4 + 2];
        rightRider[4].y = introPositions[introStep * 4 + 3];
        if (!onTrack) {
            introStep = 3 - introStep;
        }
        introStep++;
        if (introStep == 4) {
            if (onTrack) {
                playSound((byte) 13);
                cursorX = 62;
                cursorY = 43;
                hintDone = false;
                hintShown = false;
                riderPose = 4;
                clearParticles();
            }
            // levelEnding and crosshairOn follow the direction: true after a forward run, false after a
            // backward one.
            levelEnding = crosshairOn = onTrack;
            if (!onTrack) {
                for (int i = 0; i < 6; i++) {
                    rightRider[i].visible = false;
                    leftRider[i].visible = false;
                }
                rightRider[3].visible = true;
                leftRider[3].visible = true;
                actionType = 19;
                return;
            }
        }
    }


    public static final void drawParticles(boolean redraw) {
        // Slot by slot: frames 0 to 4 move by the step table and draw, 5 frees the slot, and
        // delays below -1 count up. A start of -4 waits two calls and shows frame 0 on the third.
        particleIndex = 0;
        while (particleIndex < particleFrame.length) {
            if (particleFrame[particleIndex] >= 0) {
                if (particleFrame[particleIndex] >= 5) {
                    particleFrame[particleIndex] = -1;
                } else {
                    // From (50, 34), frame 0 draws at x 48 with a copy at 50, frame 1 moves to
                    // (51, 27) and draws at 42 and 51, and frame 2 moves to (44, 26) and draws
                    // once.
                    particleX[particleIndex] += particleSteps[particleFrame[particleIndex] * 3];
                    particleY[particleIndex] += particleSteps[particleFrame[particleIndex] * 3 + 1];
                    expandNibbles(particleSprites[particleFrame[particleIndex]].imageBytes, particleSprites[particleFrame[particleIndex]].imageShorts, particleSprites[particleFrame[particleIndex]].pixelCount);
                    directGraphics.drawPixels(frameBuffer, true, 0, particleSprites[particleFrame[particleIndex]].w, particleX[particleIndex] - particleSteps[particleFrame[particleIndex] * 3 + 2],
                            particleY[particleIndex], particleSprites[particleFrame[particleIndex]].w, particleSprites[particleFrame[particleIndex]].h, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                    if (particleSteps[particleFrame[particleIndex] * 3 + 2] != 0) {
                        // The second copy is mirrored, and frame 1 is also flipped vertically.
                        directGraphics.drawPixels(frameBuffer, true, 0, particleSprites[particleFrame[particleIndex]].w, particleX[particleIndex], particleY[particleIndex], particleSprites[particleFrame[particleIndex]].w,
                                particleSprites[particleFrame[particleIndex]].h, particleFrame[particleIndex] == 1 ? DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL : DirectGraphics.FLIP_HORIZONTAL, DirectGraphics.TYPE_USHORT_4444_ARGB);
                    }
                    particleFrame[particleIndex]++;
                }
            } else if (particleFrame[particleIndex] <= -2) {
                particleFrame[particleIndex]++;
                if (particleFrame[particleIndex] == -2) {
                    particleFrame[particleIndex] = 0;
                }
            }
            particleIndex++;
        }
    }


    private static final void drawHeroAndEnemy() {
        // Hero and enemy bob in opposite directions by bobPhase, each with a mirrored copy beside
        // it.
        drawSprite(heroParts[0], heroParts[0].x, heroParts[0].y + bobPhase, heroParts[0].x + 8, heroParts[0].y + bobPhase, 17);
        drawSprite(enemyParts[0], enemyParts[0].x, enemyParts[0].y - bobPhase, enemyParts[0].x + 3, enemyParts[0].y - bobPhase, 17);
    }


    private static final void spawnParticle(int x, int y, int startFrame) {
        // Takes the first free slot (-1). A delayed slot counts as taken, and with all 20 in use
        // the particle is dropped.
        int slot;
        for (slot = 0; slot < particleFrame.length && particleFrame[slot] != -1; slot++) {}
        if (slot == particleFrame.length) {
            return;
        }
        particleX[slot] = (byte) x;
        particleY[slot] = (byte) y;
        particleFrame[slot] = (byte) startFrame;
    }


    private static final boolean hitTarget(boolean consume) {
        // Checks slots in order and takes the first in stages 0 to 4 whose box, widened by 2
        // pixels on each side and 5 at the top, holds the crosshair. A target at (40, 30) that is
        // 16 by 12 is hit anywhere from x 38 to 58 and y 25 to 44.
        byte slot = 0;
        while (true) {
            if (slot >= targetState.length) {
                return false;
            }
            if (targetState[slot] < 5 && cursorX >= targetX[targetKind[slot] * 5 + targetState[slot]] - 2
                    && cursorX <= targetX[targetKind[slot] * 5 + targetState[slot]] + targetSprites[targetState[slot]].w + 2 && cursorY >= targetY[targetKind[slot] * 5 + targetState[slot]] - 3 - 2
                    && cursorY <= targetY[targetKind[slot] * 5 + targetState[slot]] + targetSprites[targetState[slot]].h + 2) {
                break;
            }
            slot++;
        }
        restoreX = cursorX;
        restoreY = cursorY;
        // The crosshair snaps to the target's centre, (48, 36) in that example, and restoreX and
        // restoreY remember where it was.
        cursorX = targetX[targetKind[slot] * 5 + targetState[slot]] + targetSprites[targetState[slot]].w / 2;
        cursorY = targetY[targetKind[slot] * 5 + targetState[slot]] + targetSprites[targetState[slot]].h / 2;
        snapPending = true;
        cursorSize = 8;
        if (consume) {
            targetState[slot] = 6;
        }
        return true;
    }


    private static final void spawnTarget(byte kind) {
        // Takes the first free slot (stage 6). With three targets live the new one is dropped.
        int slot;
        for (slot = 0; slot < targetState.length && targetState[slot] != 6; slot++) {}
        if (slot == targetState.length) {
            return;
        }
        targetState[slot] = 0;
        targetKind[slot] = kind;
    }


    private static final void drawTarget(byte slot) {
        // Kinds 0 and 1 draw only the mirrored copy, other kinds only the plain one.
        if (targetState[slot] < 5) {
            drawSprite(targetSprites[targetState[slot]], targetX[targetKind[slot] * 5 + targetState[slot]], targetY[targetKind[slot] * 5 + targetState[slot]], targetX[targetKind[slot] * 5 + targetState[slot]],
                    targetY[targetKind[slot] * 5 + targetState[slot]], targetKind[slot] > 1 ? 1 : 16);
        }
        // Stages advance on tick frames only, so a target lasts about 12 frames before it
        // explodes.
        if (tickFrame) {
            targetState[slot]++;
        }
        // A target that reached stage 6 unshot explodes with five staggered particles at its
        // stage-4 spot and counts as a crash.
        if (targetState[slot] == 6) {
            if (speedLevel > 1) {
                targetIndex = 8;
                brakeLevel = 3;
            }
            targetIndex = (byte) (targetKind[slot] * 5 + 4);
            spawnParticle(targetX[targetIndex] + 20, targetY[targetIndex] + 14, 0);
            spawnParticle(targetX[targetIndex] + 14, targetY[targetIndex] + 26, -4);
            spawnParticle(targetX[targetIndex] + 26, targetY[targetIndex] + 26, -5);
            spawnParticle(targetX[targetIndex] + 32, targetY[targetIndex] + 20, -4);
            spawnParticle(targetX[targetIndex] + 8, targetY[targetIndex] + 20, -5);
            targetIndex = 0;
            handleCrash();
        }
    }


    public static final void drawScene() {
        // The hint flag is dropped on the first shooting frame.
        if (crosshairOn && showHint) {
            showHint = false;
        }
        if (!initialized) {
            initialized = true;
            drawSprite(directSprite, 54, 44, 63, 44, 17);
            resetBoss();
            deathFrames = 0;
        }
        // bobPhase is held while the attack animation runs.
        if (phase != 2 || actionStep >= actionSequence.length) {
            bobPhase = bobPhase > 0 ? (byte) 0 : (byte) 1;
        }
        // During the waits and attacks (phases 0 to 2) the background pieces are drawn.
        if (phase < 3) {
            drawSprite(graphicsSprites[0], graphicsSprites[0].x, graphicsSprites[0].y + bobPhase, graphicsSprites[0].x + 4, graphicsSprites[0].y + bobPhase, 17);
            drawSprite(pixelSprites[buttonIndex], pixelSprites[buttonIndex].x, pixelSprites[buttonIndex].y, pixelSprites[buttonIndex].x + 8, pixelSprites[buttonIndex].y, 17);
        }
        switch (phase) {
            case 1:
                drawSprite(fillSprites[0], fillSprites[0].x, fillSprites[0].y + bobPhase, fillSprites[0].x - 21, fillSprites[0].y + bobPhase, 17);
                drawHeroAndEnemy();
                break;
            case 2:
                if (actionStep < actionSequence.length) {
                    byte frame = actionSequence[actionStep];
                    heroParts[0].y = 43 + bobOffsets[(actionStep << 1) + 1];
                    enemyParts[0].y = 40 + bobOffsets[actionStep << 1];
                    drawHeroAndEnemy();
                    flipFlags = actionStep > 2 && actionStep < 5 ? 256 : 0;
                    // Kinds 0 and 1 draw the attack mirrored on the right (x 124 - x - w: 67 with
                    // a width of 10 gives 47), kinds 2 and 3 on both sides, and kinds 4 and 5 on
                    // the left.
                    switch (attackKind) {
                        case 0:
                        case 1:
                            drawSprite(fillSprites[frame], 0, 0, 124 - actionPositions[actionStep << 1] - fillSprites[frame].w,
                                    actionPositions[(actionStep << 1) + 1], 0x10 | flipFlags);
                            drawSprite(fillSprites[0], 124 - actionBasePositions[actionStep << 1] - fillSprites[frame].w, actionBasePositions[(actionStep << 1) + 1], 0, 0, 1);
                            break;
                        case 2:
                        case 3:
                            drawSprite(fillSprites[frame], actionPositions[actionStep << 1], actionPositions[(actionStep << 1) + 1],
                                    124 - actionPositions[actionStep << 1] - fillSprites[frame].w, actionPositions[(actionStep << 1) + 1],
                                    flipFlags | 0x11);
                            break;
                        case 4:
                        case 5:
                            drawSprite(fillSprites[0], 0, 0, actionBasePositions[actionStep << 1], actionBasePositions[(actionStep << 1) + 1], 16);
                            drawSprite(fillSprites[frame], actionPositions[actionStep << 1], actionPositions[(actionStep << 1) + 1], 0, 0, flipFlags | 1);
                            break;
                        default:
                            break;
                    }
                    actionStep++;
                    // After the last step, the first target stage is drawn and a target is spawned
                    // for this kind. Phase 0 then picks the next wait.
                    if (actionStep == actionSequence.length) {
                        heroParts[0].y = 43;
                        enemyParts[0].y = 40;
                        drawSprite(targetSprites[targetLevel], targetX[attackKind * 5 + targetLevel], targetY[attackKind * 5 + targetLevel], targetX[attackKind * 5 + targetLevel], targetY[attackKind * 5 + targetLevel],
                                attackKind > 1 ? 1 : 16);
                        spawnTarget(attackKind);
                        phase = 0;
                    }
                }
                break;
            case 3:
                drawSprite(heroParts[slideStep], heroParts[slideStep].x - (slideStep == 1 ? 19 : 26), heroParts[slideStep].y, heroParts[slideStep].x, heroParts[slideStep].y, 17);
                slideStep = tickFrame ? (byte) (slideStep + 1) : slideStep;
                // Slide frames 1 and 2 advance on tick frames. Then the boss stays for 30 to 40
                // calls with event 63's values.
                if (slideStep > 2) {
                    phase = 4;
                    bossStay = (byte) randomBetween(bossMin, bossMax);
                }
                break;
            case 4:
                drawSprite(graphicsSprites[1], graphicsSprites[1].x - 12, graphicsSprites[1].y + bobPhase, graphicsSprites[1].x, graphicsSprites[1].y + bobPhase,
                        17);
                drawSprite(pixelSprites[2 + bobPhase], pixelSprites[2].x - bobPhase, pixelSprites[2].y, pixelSprites[2].x + bobPhase + 22, pixelSprites[2].y, 17);
                // Once the killing hit is predicted, deathFrames makes the parts disappear in
                // turn: banner after 3 frames, heroParts[3] after 5, the boss after 8.
                if (enemyHealth - damagePerHit > 0 || deathFrames < 5) {
                    drawSprite(heroParts[3], heroParts[3].x - 22, heroParts[3].y - bobPhase, heroParts[3].x, heroParts[3].y - bobPhase, 17);
                }
                // a hit enemy blinks by swapping in the flash palette every other frame
                if (enemyHit) {
                    if (flashCounter % 2 == 0) {
                        savedPalette = enemyParts[1].imageShorts;
                        enemyParts[1].imageShorts = flashPalette;
                    } else {
                        enemyParts[1].imageShorts = savedPalette;
                    }
                    flashCounter++;
                } else {
                    if (flashCounter % 2 != 0) {
                        enemyParts[1].imageShorts = savedPalette;
                    }
                    flashCounter = 0;
                }
                if (enemyHealth - damagePerHit > 0 || deathFrames < 8) {
                    drawSprite(enemyParts[1], enemyParts[1].x - 10, enemyParts[1].y + bobPhase, enemyParts[1].x, enemyParts[1].y + bobPhase,
                            17);
                }
                if (enemyHealth - damagePerHit > 0 || deathFrames < 3) {
                    drawSprite(bannerSprite, bannerSprite.x, bannerSprite.y - bobPhase, bannerSprite.x + 61, bannerSprite.y - bobPhase - 1, 17);
                }
                if (enemyHealth - damagePerHit <= 0) {
                    deathFrames++;
                }
                // The bar is 40 pixels high, and the damaged part grows from the top by (100 -
                // health) * 4 / 10: 70 health gives 12 pixels.
                if (enemyHealth - damagePerHit > 0) {
                    // enemy health bar
                    backGraphics.setColor(-16777216);
                    backGraphics.drawRect(104, 31, 3, 41);
                    backGraphics.setColor(-16715664);
                    backGraphics.fillRect(105, 32, 2, 40);
                    backGraphics.setColor(-1044336);
                    backGraphics.fillRect(105, 32, 2, (100 - enemyHealth) * 4 / 10);
                    if (enemyHit) {
                        backGraphics.setColor(-986992);
                        backGraphics.fillRect(105, 32 + (100 - enemyHealth) * 4 / 10, 2, 2);
                        enemyHealth -= damagePerHit;
                        enemyHit = false;
                    }
                }
                break;
            case 5:
                drawSprite(heroParts[slideStep], heroParts[slideStep].x - (slideStep == 1 ? 19 : 26), heroParts[slideStep].y, heroParts[slideStep].x, heroParts[slideStep].y, 17);
                slideStep = tickFrame ? (byte) (slideStep - 1) : slideStep;
                // Slide-out returns to phase 0 with a fresh enemyCount.
                if (slideStep <= 0) {
                    phase = 0;
                    enemyCount = (byte) randomBetween(attacksMin, attacksMax);
                }
                break;
            default:
                break;
        }
    }



    private static final void openMenu(int row) {
        // Rows 0 to 4 only. Any other value leaves the menu as it was.
        if (row >= 0 && row <= 4) {
            menuIndex = (byte) row;
            cursor = 0;
            menuAvailable = true;
            byte[] mainItems = menuItems[0];
            byte[] pauseItems = menuItems[1];
            int soundLabel = soundOn ? 3 : 2;
            pauseItems[2] = (byte) soundLabel;
            mainItems[2] = (byte) soundLabel;
        }
    }


    private static final void drawOptionsMenu() {
        // In state 0 the title is redrawn under the menu each paint. In play and on the map the
        // menu draws over the last frame.
        if (state == 0) {
            screenGraphics.drawImage(titleImage, 0, 0, anchor);
        }
        // Save the area under the soft-key label
        if (redrawRequested) {
            redrawRequested = false;
            directGraphics.getPixels(pixelBuffer, 0, 40, 56, 57, 40, 7, DirectGraphics.TYPE_USHORT_444_RGB);
        }
        screenGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        directGraphics.setARGBColor(0xFFFF0012);
        screenGraphics.fillRect(5, 2, 87, 53);
        screenGraphics.setColor(0);
        screenGraphics.drawRect(4, 1, 88, 54);
        screenGraphics.drawRect(5, 2, 88, 54);
        screenGraphics.drawLine(4, 15, 92, 15);
        screenGraphics.setColor(0xFF700000);
        screenGraphics.drawString("Options", 7, 4, anchor);
        // Shows the previous, current and next entries with wrap-around. In row 1, cursor 0 shows
        // Exit, then Resume selected, then Main menu.
        int previous = cursor - 1;
        byte current = cursor;
        int next = cursor + 1;
        if (previous < 0) previous = menuPageSizes[menuIndex] - 1;
        if (next >= menuPageSizes[menuIndex]) next = 0;

        screenGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        screenGraphics.drawString(labels[menuItems[menuIndex][previous]], 7, 17, anchor);
        screenGraphics.drawString(labels[menuItems[menuIndex][next]], 7, 44, anchor);
        screenGraphics.setColor(0xFF000000);
        screenGraphics.fillRect(5, 29, 87, 13);
        screenGraphics.setColor(0xFFF8FA29);
        screenGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        screenGraphics.drawString(labels[menuItems[menuIndex][current]], 7, 30, anchor);

        // On the title the area under SELECT is cleared each paint. Elsewhere the saved pixels are
        // put back on blink-off frames.
        if (state == 0) {
            screenGraphics.setColor(0xFF0101C0);
            screenGraphics.fillRect(61, 57, 40, 7);
        }

        // Blink the soft-key label
        if (frameCounter < 8) {
            activeDirect = directGraphics;
            drawSprite(arrowSprite, 88, 58, 0, 0, 1);
            drawText("SELECT", 61, 57);
        } else if (state != 0) {
            directGraphics.drawPixels(pixelBuffer, false, 0, 40, 56, 57, 40, 7, 0, DirectGraphics.TYPE_USHORT_444_RGB);
        }
        if (frameCounter++ >= 16) frameCounter = 0;
    }


    private static final void makeSelection() {
        // frameDelay goes back to the value saved when the menu opened. Entries with no case, such
        // as Resume, only close the menu, which resumes play.
        frameDelay = pausedDelay;
        boolean menuSwitched = false;

        switch (menuItems[menuIndex][cursor]) {
            case 0 -> // Arcade
            {
                frameDelay = 0;
                loadPage((byte) 2);
                layoutTextPage();
                menuAvailable = false;
                state = 13;
                titleImage = null;
                maxSpeedLevel = speedLevel = shownSpeedLevel = 16;
                secondStart = System.currentTimeMillis();
            }
            case 2 -> // Sound is off
            {
                soundOn = true;
                menuItems[1][2] = menuItems[0][2] = 3;
                records[0] |= 1 << 14;
                saveRecords();
            }
            case 3 -> // Sound is on
            {
                soundOn = false;
                menuItems[1][2] = menuItems[0][2] = 2;
                records[0] &= ~(1 << 14);
                saveRecords();
            }
            case 4 -> // Classic
            {
                // Classic loads bits 1 to 32 and 4096 (4159): the track events only.
                challengeMode = true;
                currentLevel = 10;
                collisionFlags = 4159;
                showLevelStory();
            }
            case 5 -> // Shooting
            {
                if (unlockedLevel >= 10) {
                    // Shooting (50112) loads bits 64, 128, 256, 512, 0x4000 and 0x8000: attack
                    // slots and particles, no track events.
                    challengeMode = true;
                    currentLevel = 11;
                    collisionFlags = 50112;
                    showLevelStory();
                }
            }
            case 8 -> // Xtreme
            {
                // Xtreme opens the row of extra modes once all ten levels are done, otherwise
                // shows text block 13.
                if (unlockedLevel >= 10) {
                    maxSpeedLevel = speedLevel = shownSpeedLevel = 16;
                    openMenu(4);
                    menuSwitched = true;
                } else {
                    loadPage((byte) 13);
                    layoutTextPage();
                    state = 11;
                }
            }
            case 9 -> // Highscores
            {
                updateBrowser();
                state = 4;
                menuAvailable = false;
            }
            case 10 -> // Main menu
            {
                returnToMainMenu();
            }
            case 11 -> // Help
            {
                loadPage((byte) 0);
                layoutTextPage();
                // Help and about remember the screen and menu state for the return through
                // returnPending.
                previousScreen = state;
                savedMenuAvailable = menuAvailable;
                state = 11;
            }
            case 12 -> // Exit
            {
                running = false;
            }
            case 13 -> // About
            {
                loadPage((byte) 1);
                layoutTextPage();
                previousScreen = state;
                savedMenuAvailable = menuAvailable;
                state = 11;
            }
            case 14 -> // Ultimate
            {
                if (unlockedLevel >= 10) {
                    // Ultimate (54271) loads bits 1 to 512 together with 4096, 0x4000 and 0x8000.
                    challengeMode = true;
                    currentLevel = 12;
                    collisionFlags = 54271;
                    showLevelStory();
                }
            }
            case 15 -> // Back
            {
                openMenu(0);
                menuSwitched = true;
            }
            default -> {
            }
        }

        // The cursor stays put after a sound toggle so it can be pressed again. It also stays put
        // after a menu switch, since openMenu has already reset it.
        if (menuItems[menuIndex][cursor] != 2 && menuItems[menuIndex][cursor] != 3 && !menuSwitched) {
            cursor = 0;
            menuOpen = false;
            redrawRequested = false;
        }
    }


    private static final void loadSettings() {
        // The defaults come first: sound on, progress 0. If the store cannot be read, they are
        // written back by saveRecords.
        byte[] data = new byte[134];

        try {
            soundOn = true;
            records[0] = 1 << 14;
            RecordStore saveFile = RecordStore.openRecordStore("RRdata", true);
            RecordEnumeration enumeration = saveFile.enumerateRecords(null,
                    null, false);

            if (enumeration.hasNextElement()) {
                data = saveFile.getRecord(enumeration.nextRecordId());
                byte i;
                // Each short is rebuilt from two bytes, low byte first, the same order
                // saveRecords writes. For example, bytes 0x00 and 0x40 give records[0] = 0x4000:
                // sound on, progress 0.
                for (i = 0; i < 67; ++i) {
                    if (data[i << 1] < 0) {
                        data[i << 1] += 256;
                    }

                    if (data[(i << 1) + 1] < 0) {
                        data[(i << 1) + 1] += 256;
                    }

                    // Little-endian pair of unsigned bytes
                    records[i] = (short) ((data[(i << 1) + 1] & 0xFF) << 8 | data[i << 1] & 0xFF);
                }

                soundOn = (records[0] & 1 << 14) != 0;
                // The low four bits hold the unlocked level, 0 to 10.
                unlockedLevel = records[0] & 0xF;
            }

            enumeration.destroy();

            saveFile.closeRecordStore();
            data = null;
            saveFile = null;
            enumeration = null;
            System.gc();
        } catch (Exception e) {
            soundOn = true;
            saveRecords();
        }
    }


    private static final boolean saveRecords() {
        // Stores the 67 shorts low byte first in 134 bytes, replacing the first record, or adding
        // it when the store is empty. false means the write failed.
        byte[] data = new byte[134];
        for (byte i = 0; i < 67; i = (byte) (i + 1)) {
            data[i << 1] = (byte) (records[i] & 255);
            data[(i << 1) + 1] = (byte) ((records[i] >> 8) & 255);
        }
        try {
            RecordStore recordStore = RecordStore.openRecordStore("RRdata", true);
            RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
            if (enumeration.hasNextElement()) {
                recordStore.setRecord(enumeration.nextRecordId(), data, 0, data.length);
            } else {
                recordStore.addRecord(data, 0, data.length);
            }
            enumeration.destroy();
            recordStore.closeRecordStore();
            recordStore = null;
            enumeration = null;
            System.gc();
            return true;
        } catch (Exception e) {
            return false;
        }
    }


    private static final void advanceProgress() {
        // Finishing the newest level unlocks the next. With unlockedLevel and currentLevel both 3
        // it becomes 4, and the low nibble of records[0] becomes 4 while the flags above stay.
        if (unlockedLevel <= 9 && currentLevel == unlockedLevel) {
            ++unlockedLevel;
        }

        records[0] &= -16;
        records[0] = (short) (records[0] | unlockedLevel & 15);
    }


    private static final void insertScore() {
        // Ranks against the current level's five slots. A tie takes the higher place. With 50, 40,
        // 30, 20, 10 and 35 points: rank 3, 30 and 20 move down, 10 drops out.
        int points = score / 100;

        // High scores are stored per level, five slots each
        rank = 0;
        for (int slot = 1; slot < 6; slot++) {
            if (points >= records[currentLevel * 5 + slot]) {
                rank = slot;
                break;
            }
        }

        if (rank > 0) {
            for (int i = 5; i > rank; --i) {
                records[currentLevel * 5 + i] = records[currentLevel * 5 + i - 1];
            }

            records[currentLevel * 5 + rank] = (short) points;
        }
    }


    private static final void recolorBossSprites(boolean recolor) {
        // Level 4 gets a different colouring of the boss sprites. The change is made in the loaded
        // palettes, so it lasts until they are loaded again.
        if (!recolor) {
            return;
        }

        for (byte i = 0; i < 4; ++i) {
            remapSpriteFrames(heroParts[i]);
            remapSpriteFrames(fillSprites[i]);
        }

        for (byte i = 0; i < 2; ++i) {
            remapSpriteFrames(graphicsSprites[i]);
            remapSpriteFrames(enemyParts[i]);
        }

        remapSpriteFrames(bannerSprite);
    }


    // Replaces a fixed set of colours in the sprite's pixel data
    private static final void remapSpriteFrames(Sprite sprite) {
        // Swaps seven palette entries for seven others. A null sprite, as in a slot not loaded, is
        // passed over.
        if (sprite == null) {
            return;
        }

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


    public static final void initPlayfield() {

        try {
            // Every layer must be expanded afresh for the new palette, and all earlier level data
            // is released before loading.
            layerStale[0] = layerStale[1] = layerStale[2] = true;
            tempImage = null;
            System.gc();
            resetAll();

            levelReleased = false;
            dataStream = lock.getClass().getResourceAsStream("/tcycle.bin");
            System.gc();

            int i;
            // /tcycle.bin holds, in order, three layers, four animation frames, one extra frame
            // and two more extra frames. Each part is read or skipped, so the later parts stay
            // aligned.
            for (i = 0; i < 3; ++i) {
                readChunk(false);
                layerPalettes[i] = shortData;
                layerBytes[i] = byteTable;
            }

            // basePalette keeps the layer's colours before selectColorSet replaces colorBuffer.
            System.arraycopy(layerPalettes[0], 0, colorBuffer, 0, 11);
            System.arraycopy(layerPalettes[0], 0, basePalette, 0, 11);
            selectColorSet();
            if ((collisionFlags & 8) != 0) {
                for (i = 0; i < 4; ++i) {
                    readChunk(false);
                    Animation.frameBytes[i] = byteTable;
                    Animation.frameShorts[i] = shortData;
                    Animation.frameLengths[i] = dataLength;
                    Animation.frameWidths[i] = (byte) chunkWidth;
                    Animation.frameHeights[i] = (byte) chunkHeight;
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
            // The second argument follows whether this set already has image data. rightCrystalSet then
            // shares the same sprite array rather than loading its own.
            if (leftCrystalSet.sprites[0].imageBytes == null) {
                loadSpriteSet(leftCrystalSet, false);
            } else {
                loadSpriteSet(leftCrystalSet, true);
            }

            rightCrystalSet.sprites = leftCrystalSet.sprites;
            // The six rider images follow the crystal set in /objs.bin.
            for (i = 0; i < 6; ++i) {
                readChunk(false);
                leftRider[i].loadImage();
            }

            rightRider[5].visible = false;
            leftRider[5].visible = false;
            // Each set reads its chunks or skips them by its collisionFlags bit, keeping the file
            // in step.
            loadSpriteSet(boulderSet, (collisionFlags & 2) == 0);
            loadSpriteSet(emptySet, (collisionFlags & 4) == 0);
            loadSpriteSet(girlSet, (collisionFlags & 16) == 0);
            loadSpriteSet(recordIdSet, (collisionFlags & 32) == 0);
            loadSpriteSet(turnSet, (collisionFlags & 4096) == 0);
            if ((collisionFlags & 4096) != 0) {
                readChunk(false);
                wrongWaySprite = new Sprite();
                wrongWaySprite.loadImage();
            } else {
                readChunk(true);
            }

            if ((collisionFlags & 128) != 0) { // 0b10000000
                for (i = 0; i < 5; ++i) {
                    readChunk(false);
                    imageSprites[i] = new Sprite();
                    imageSprites[i].loadImage();
                }

                readChunk(false);
                lineSprite = new Sprite();
                lineSprite.loadImage();
                readChunk(false);
                resourceSprite = new Sprite();
                resourceSprite.loadImage();
            } else {
                // Skipping seven chunks here matches the five, one and one read above.
                for (i = 0; i < 7; ++i) {
                    readChunk(true);
                }
            }

            // 0x8000 is bit 15. These 14 chunks load when either bit 8 or bit 15 is
            // set.
            if ((collisionFlags & 256) != 0 || (collisionFlags & 0x8000) != 0) {
                for (i = 0; i < 4; ++i) {
                    readChunk(false);
                    actionFrames[i] = new Sprite();
                    actionFrames[i].loadImage();
                }

                for (i = 0; i < 8; ++i) {
                    readChunk(false);
                    rectSprites[i] = new Sprite();
                    rectSprites[i].loadImage();
                }

                for (i = 0; i < 2; ++i) {
                    readChunk(false);
                    textSprites[i] = new Sprite();
                    textSprites[i].loadImage();
                }
            } else {
                // Fourteen chunks: four action frames, eight rect frames and two text frames.
                for (i = 0; i < 14; ++i) {
                    readChunk(true);
                }
            }

            if ((collisionFlags & 256) != 0) {
                for (i = 0; i < 5; ++i) {
                    readChunk(false);
                    targetFrames[i] = new Sprite();
                    targetFrames[i].loadImage();
                }
            } else {
                for (i = 0; i < 5; ++i) {
                    readChunk(true);
                }
            }

            if ((collisionFlags & 0x8000) != 0) {
                for (i = 0; i < 5; ++i) {
                    readChunk(false);
                    recordSprites[i] = new Sprite();
                    recordSprites[i].loadImage();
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
                    heroParts[i] = new Sprite();
                    heroParts[i].loadImage();
                    readChunk(false);
                    fillSprites[i] = new Sprite();
                    fillSprites[i].loadImage();
                }
            } else {
                // Thirteen chunks: directSprite and the four triples of pixel, hero and fill
                // sprites.
                for (i = 0; i < 13; ++i) {
                    readChunk(true);
                }
            }

            if ((collisionFlags & 1024) != 0 || (collisionFlags & 64) != 0) {
                for (i = 0; i < 5; ++i) {
                    if ((collisionFlags & 1024) != 0) {
                        readChunk(false);
                        targetSprites[i] = new Sprite();
                        targetSprites[i].loadImage();
                    } else {
                        readChunk(true);
                    }
                    readChunk(false);
                    particleSprites[i] = new Sprite();
                    particleSprites[i].loadImage();
                }
            } else {
                // Ten chunks: five target sprites and five particle sprites.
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
                        propSprite = new Sprite();
                        propSprite.loadImage();
                        if ((collisionFlags & 1024) != 0) {
                            readChunk(false);
                            bannerSprite = new Sprite();
                            bannerSprite.loadImage();
                        } else {
                            readChunk(true);
                        }
                    }

                    if ((collisionFlags & 1024) != 0) {
                        readChunk(false);
                        graphicsSprites[i] = new Sprite();
                        graphicsSprites[i].loadImage();
                        readChunk(false);
                        enemyParts[i] = new Sprite();
                        enemyParts[i].loadImage();
                    } else {
                        readChunk(true);
                        readChunk(true);
                    }
                }
            }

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
                heroParts[0].x = 54;
                heroParts[0].y = 43;
                heroParts[1].x = 62;
                heroParts[1].y = 32;
                heroParts[2].x = 62;
                heroParts[2].y = 23;
                heroParts[3].x = 62;
                heroParts[3].y = 28;
                enemyParts[0].x = 59;
                enemyParts[0].y = 40;
                enemyParts[1].x = 62;
                enemyParts[1].y = 17;
                fillSprites[0].x = 70;
                fillSprites[0].y = 45;
                bannerSprite.x = 24;
                bannerSprite.y = 34;
                // After the chunks come 68 plain bytes: eight attack frame indexes, then 30 x and
                // 30 y target positions.
                actionSequence = new byte[8];

                for (i = 0; i < 8; ++i) {
                    actionSequence[i] = (byte) dataStream.read();
                }

                targetX = new byte[30];

                for (i = 0; i < 30; ++i) {
                    targetX[i] = (byte) dataStream.read();
                }

                targetY = new byte[30];

                for (i = 0; i < 30; ++i) {
                    targetY[i] = (byte) dataStream.read();
                }

                if (currentLevel == 4) {
                    recolorBossSprites(true);
                }
            }

            dataStream.close();
            dataStream = null;
        } catch (Exception e) {
        }
    }



    /**
     * Per-frame update. Any exception aborts the rest of this frame silently, including the
     * overlay and speed bar.
     */
    private static final void tick() {
        try {
            // tick runs after drawFrame has copied backImage to the screen, so the background it
            // draws becomes the base of the next frame.
            if (!endingPlaying) {
                drawBackground(true);
            }
            // Four-step animation using the position tables
            if (endingPlaying) {
                // Steps 0 to 3 index animIndexes. At 4 the animation stops, layersReversed flips, and
                // the plain scene is redrawn.
                if (animStep >= 4) {
                    endingPlaying = false;
                    animStep = 0;
                    layersReversed = !layersReversed;
                    drawBackground(true);
                } else {
                    applyPalette(7 + animIndexes[animStep]);
                    expandNibbles(Animation.altFrameBytes[animIndexes[animStep]],
                            Animation.altFrameShorts[animIndexes[animStep]], 3120);
                    backDirectGraphics
                            .drawPixels(frameBuffer, false, 0, 96, 15,
                                    0 - screenOffsetY, 96, 64,
                                    animStep > 1 ? DirectGraphics.FLIP_HORIZONTAL : 0, DirectGraphics.TYPE_USHORT_444_RGB);

                    // Each position table holds x,y pairs, so step n reads entries 2n and 2n+1.
                    // For example, step 2 puts groundSprite at (7, 51).
                    groundSprite.x = animPosA[animStep << 1];
                    groundSprite.y = animPosA[(animStep << 1) + 1];
                    leftRider[3].x = animPosB[animStep << 1];
                    leftRider[3].y = animPosB[(animStep << 1) + 1];
                    rightRider[3].x = animPosC[animStep << 1];
                    rightRider[3].y = animPosC[(animStep << 1) + 1];

                    animStep++;
                }
            }
            // On a left turn the steps start once switchTimer is nonzero, or layerIndex is 1, so a
            // turn begins on layer 1. Steps 0 to 4 bring the markers in, 5 shows the result, 6
            // ends the turn.
            if (leftTrack && (switchTimer != 0
                    || layerIndex == 1)) {
                switch (switchTimer) {
                    default :
                        break;

                    case 0 :
                        turnSet.active = true;
                        turnSet.reset();
                        turnSet.advance(turnSet.sprites);
                        delayRaises = 0;
                        playSound((byte) 4);
                        switchAnim.start();
                    // fall through

                    case 1 :
                    case 2 :
                    case 3 :
                    case 4 :
                        if (switchTimer == 1) {
                            switchAnim.frame = 0;
                            turnSet.step = 0;
                        }
                        turnSet.advance(turnSet.sprites);
                        switchAnim.update();
                        // Each step adds 50 ms until frameDelay reaches 200, and delayRaises
                        // counts the raises. Starting from 100: it goes 150, then 200, with
                        // delayRaises 2, and step 5 on the answered path then takes off 40, leaving
                        // 160.
                        if (frameDelay < 200) {
                            frameDelay += 50;
                            delayRaises++;
                        }
                        break;

                    case 5 :
                        turnSet.active = false;
                        for (int i = 0; i < 4; i++) {
                            turnSet.sprites[i].visible = false;
                        }

                        switchAnim.running = false;
                        turnAnim.start();
                        // The turn animation shows mirrored for one update when the turn was
                        // missed.
                        if (!answered) {
                            turnAnim.mirrored = true;
                        }
                        turnAnim.update();
                        turnAnim.mirrored = false;

                        if (!answered) {
                            backdropVisible = false;
                            turnMissed = true;
                            drawSprite(wrongWaySprite, 51, 32 - screenOffsetY, 0,
                                    0, 1);
                        } else {
                            backdropVisible = false;
                            answered = false;
                            // Gives back 20 ms for each 50 ms raise, leaving the run 30 ms slower
                            // per raise.
                            frameDelay -= delayRaises * 20;
                        }
                        break;

                    case 6 :
                        // A missed turn costs five speed steps through handleCrash, with the shake
                        // while more than 1 is left. It is fatal in challenges and on level 9,
                        // with cause 7.
                        if (turnMissed) {
                            if (crashFatal
                                    || currentLevel == 9) {
                                speedLevel = 0;
                                deathCause = 7;
                            }
                            if (speedLevel > 1) {
                                turnAnim.running = false;
                                backdropVisible = false;
                                brakeLevel = 3;
                                mirroredTurnAnim.running = true;
                                mirroredTurnAnim.start();
                                mirroredTurnAnim.frame = 2;
                                mirroredTurnAnim.update();
                            } else {
                                turnAnim.running = false;
                                backdropVisible = true;
                                leftTrack = false;
                            }
                            playSound((byte) 7);
                            handleCrash();
                        } else {
                            turnAnim.frame = 2;
                            turnAnim.update();
                        }
                        leftTrack = false;
                        turnAnim.running = false;
                        backdropVisible = true;
                        turnMissed = false;
                        badFlag = false;
                        break;
                }
                if (brakeLevel == 0) {
                    switchTimer++;
                }
            }
            // Mirrors the sequence above with mirroredTurnAnim and turnAnim in swapped roles, and the
            // record sprite drawn at x 15 instead of 51.
            if (rightTrack && (switchTimer != 0 || layerIndex == 1)) {
                switch (switchTimer) {
                    case 0 :
                        turnSet.active = true;
                        turnSet.reset();
                        turnSet.advance(turnSet.sprites);
                        delayRaises = 0;
                        playSound((byte) 4);
                        switchAnim.start();
                    // fall through

                    case 1 :
                    case 2 :
                    case 3 :
                    case 4 :
                        if (switchTimer == 1) {
                            switchAnim.frame = 0;
                            turnSet.step = 0;
                        }
                        turnSet.advance(turnSet.sprites);
                        switchAnim.update();
                        if (frameDelay < 200) {
                            frameDelay += 50;
                            delayRaises++;
                        }
                        break;

                    case 5 :
                        turnSet.active = false;
                        for (int i = 0; i < 4; i++) {
                            turnSet.sprites[i].visible = false;
                        }

                        switchAnim.running = false;
                        mirroredTurnAnim.start();
                        if (!answered) {
                            mirroredTurnAnim.mirrored = false;
                        }
                        mirroredTurnAnim.update();
                        mirroredTurnAnim.mirrored = true;

                        if (!answered) {
                            backdropVisible = false;
                            turnMissed = true;
                            drawSprite(wrongWaySprite, 15, 32 - screenOffsetY, 0,
                                    0, 1);
                        } else {
                            backdropVisible = false;
                            answered = false;
                            frameDelay -= delayRaises * 20;
                        }
                        break;

                    case 6 :
                        if (turnMissed) {
                            if (crashFatal
                                    || currentLevel == 9) {
                                speedLevel = 0;
                                deathCause = 7;
                            }
                            if (speedLevel > 1) {
                                mirroredTurnAnim.running = false;
                                backdropVisible = false;
                                brakeLevel = 3;
                                turnAnim.running = true;
                                turnAnim.start();
                                turnAnim.frame = 2;
                                turnAnim.update();
                            } else {
                                mirroredTurnAnim.running = false;
                                rightTrack = false;
                                backdropVisible = true;
                            }
                            playSound((byte) 7);
                            handleCrash();
                        } else {
                            mirroredTurnAnim.frame = 2;
                            mirroredTurnAnim.update();
                        }
                        mirroredTurnAnim.running = false;
                        rightTrack = false;
                        backdropVisible = true;
                        turnMissed = false;
                        badFlag = false;
                        break;

                    default :
                        break;
                }
                if (brakeLevel == 0) {
                    switchTimer++;
                }
            }
            // The banner shows on the last four levelFrames. The credit is given only on the first
            // of them, while levelFrame is exactly levelHeight - 4.
            if (isLevelEnding && levelFrame >= levelHeight - 4) {
                if (levelFrame < levelHeight - 3) {
                    playSound((byte) 5);
                    if (perfect) {
                        credits++;
                        // Slot 66 of records is kept equal to credits.
                        records[66] = credits;
                        saveRecords();
                    }
                }
                // Slows each of these frames by a further 400 ms so the banner stays readable.
                frameDelay += 400;
                backGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                drawOutlinedText("Level complete", 25, (perfect ? 15 : 28)
                        - screenOffsetY, 0xfff0f000, 0xff0010b0,
                        true);
                if (perfect) {
                    drawOutlinedText("PERFECT!", 39, 28 - screenOffsetY,
                            0xfff0f000, 0xff0010b0, true);
                    drawOutlinedText("+1", 61, 41 - screenOffsetY, 0xfff0f000,
                            0xff0010b0, true);
                    activeDirect = backDirectGraphics;
                    drawSprite(recordSprite, 50, 43 - screenOffsetY,
                            0, 0, 1);
                }
            }
            showPendingHint();
            drawSpeedBar();
        } catch (Exception _ex) {
        }
    }


    private final static void offsetSpriteSets(int i, int j, int k, int l) {
        int total = 0;
        // Passes the same shift to each obstacle set except the duck obstacle set recordIdSet and
        // turnSet.
        boulderSet.shiftSprite(i, j, k, l, boulderSet.sprites);
        leftCrystalSet.shiftSprite(i, j, k, l, leftCrystalSet.sprites);
        rightCrystalSet.shiftSprite(i, j, k, l, rightCrystalSet.sprites);
        emptySet.shiftSprite(i, j, k, l, emptySet.sprites);
        girlSet.shiftSprite(i, j, k, l, girlSet.sprites);
    }


    private final static void applySprites() {
        // Every jump or duck shifts obstacles by the current lift, and a duck also lowers ground
        // and riders: at lift 5 the ground moves from y 56 to 51.
        if (jumping || ducking) {
            offsetSpriteSets(-scrollOffset, 5, 1, 0);
        }
        if (ducking) {
            groundSprite.x = 0;
            groundSprite.y = 56 - scrollOffset;
            leftRider[3].x = 21;
            leftRider[3].y = 55 - scrollOffset;
            rightRider[3].x = 53;
            rightRider[3].y = 55 - scrollOffset;
        }
    }


    private final static void prepareSummary() {
        // The summary is drawn once here. State 5 then only counts seconds in updateTimer.
        targetIndex = 0;
        timerActive = true;
        secondStart = System.currentTimeMillis();
        showResult();
        leftHudSprite.visible = true;
        recordSprite.visible = true;
        leftHudSprite.x = 12;
        leftHudSprite.y = 31;
        recordSprite.x = 12;
        recordSprite.y = 39;
    }


    private final static void updateTimer() {
        // Leaves the summary on its third second, unless a key has already stopped the timer.
        long l = System.currentTimeMillis();
        if (l - secondStart >= 1000L) {
            secondStart = l;
            targetIndex++;
            if (targetIndex > 2 && timerActive) {
                timerActive = false;
                resetHud();
                if (currentLevel == 9) {
                    returnToMainMenu();
                    return;
                }
                if (challengeMode) {
                    gameOverStep = 1;
                    menuAvailable = false;
                    state = 9;
                    return;
                } else {
                    returnToLevelMap();
                    return;
                }
            }
        }
    }


    private final static void showResult() {
        // Icons at the left, counts in the middle column and points at the right. The top row sums
        // the four item counters, weighted 10, 15, 5 and 10.
        drawBorder();
        activeDirect = directGraphics;
        drawSprite(leftHudSprite, leftHudSprite.x, leftHudSprite.y - 2, 0, 0, 1);
        drawSprite(recordSprite, recordSprite.x, recordSprite.y - 2, 0, 0,
                1);
        drawSprite(destroySprite, 12, 23, 0, 0, 1);
        if (challengeMode) {
            drawText("GAME OVER", 31, 8);
        } else {
            drawText("LEVEL COMPLETE", 21, 8);
        }
        drawText("SCORE:", 12, 50);
        drawText("" + score, 62, 50);
        drawText("" + bonusCount, 28, 30);
        drawText("" + bonusCount * 100, 62, 30);
        drawText("" + credits, 28, 37);
        drawText("" + credits * 500, 62, 37);
        drawText(""
                + (coinsA + cargoCount + coinsD + bellCount), 28, 23);
        drawText(""
                + (coinsA * 10 + cargoCount * 15 + coinsD * 5 + bellCount * 10),
                62, 23);
    }


    public final void paint(Graphics g) {
        // Graphics objects are refreshed each paint, and the static helpers draw through them.
        screenGraphics = g;
        directGraphics = DirectUtils.getDirectGraphics(g);

        // state selects the current screen. State 3 ends the run loop.
        switch (state) {
            default :
                break;

            case 0 :
                if (menuOpen) {
                    drawOptionsMenu();
                } else {
                    drawTitle();
                }
                break;

            case 1 :
                if (menuOpen) {
                    drawOptionsMenu();
                } else {
                    if (challengeMode) {
                        pickChallengeEvent();
                    }
                    updateGame(g);
                }
                break;

            case 3 :
                running = false;
                break;

            case 4 :
            case 12 :
            case 13 :
            case 16 :
                // The arcade intro cycles its arrow over 70 paints, other text screens every 2.
                if (state == 13) {
                    animFrameCount = 70;
                } else {
                    animFrameCount = 2;
                }
                activeDirect = directGraphics;
                drawSprite(leftCrystalSet.sprites[2], 0, 0, 85, 49, 16);
                // Only the story screen redraws its page each paint. The others keep what
                // layoutTextPage or updateBrowser drew.
                if (state == 16 && textScreenFrame >= 0) {
                    int x = 10;
                    int y = 8;
                    int pos = blockOffsets[textPage];
                    // At blockOffsets[textPage] a block is a line-count byte, then for each line
                    // a length byte read as unsigned and that many text bytes. A zero length draws
                    // nothing and consumes no text bytes. A count above 127 reads as negative and
                    // draws no lines.
                    byte lineCount = blockData[pos++];
                    for (int line = 0; line < lineCount; line++) {
                        short length = (short) (blockData[pos++] & 0xff);
                        if (length != 0) {
                            drawGlyphs(blockData, pos, length, x, y + line * 7);
                            pos += length;
                        }
                    }

                    if (currentLevel > 5 && textScreenFrame % 2 == 0) {
                        directGraphics.setARGBColor(0x800010b0);
                        screenGraphics.fillRect(11, 30, 80, 20);
                        if (currentLevel == 9 || currentLevel == 12
                                || currentLevel == 8) {
                            screenGraphics.fillRect(11, 50, 80, 7);
                        }
                    }
                }
                if (textScreenFrame >= animFrameCount / 2) {
                    drawSprite(arrowSprite, 88, 58, 0, 0, 1);
                }
                // textScreenFrame of -1 freezes the cycle.
                if (textScreenFrame == -1) {
                    break;
                }
                if (++textScreenFrame >= animFrameCount) {
                    textScreenFrame = 0;
                }
                break;

            case 5 :
                menuAvailable = false;
                updateTimer();
                break;

            case 6 :
                if (menuOpen) {
                    drawOptionsMenu();
                } else {
                    updateLevelMap();
                }
                break;

            case 8 :
                runInitStep(g);
                break;

            case 9 :
                drawGameOver();
                break;

            case 11 :
                // Help and about switch to state 12 one paint later, when the menu is no longer
                // available.
                menuAvailable = false;
                state = 12;
                break;

            case 18 :
                // Hints that need a key stay up until answered. The others close by themselves
                // after their highlight has shown four times.
                if (messageId != 30 && messageId != 31
                        && messageId != 71 && messageId != 72
                        || messageTimer <= 3) {
                    drawMessage();
                } else {
                    state = 1;
                    frameDelay = pausedDelay;
                    messageId = 0;
                    recordSprite.visible = true;
                    leftHudSprite.visible = true;
                    menuAvailable = true;
                    messageTimer = 0;
                }
                break;

            case 30 :
                drawCountdown(g);
                break;

            case 100 :
                // If loading throws, splashImage stays null and the load is retried on the next
                // paint.
                if (splashImage == null) {
                    try {
                        seekChunk(splashImage, 4);
                        splashImage = loadedImage;
                        dataStream.close();
                        dataStream = null;
                        splashStart = System.currentTimeMillis();
                    } catch (Exception _ex) {}
                } else {
                    g.setColor(0xffffffff);
                    g.fillRect(0, 0, 96, 65);
                    g.drawImage(splashImage, 1, 22, anchor);
                    // After two seconds the splash is released and loading starts.
                    if (System.currentTimeMillis() - splashStart >= 2000L) {
                        splashImage = null;
                        System.gc();
                        state = 8;
                    }
                }
                break;
        }
    }


    private final static void updateLevelMap() {
        // The map redraws every 250 ms so the marker blinks.
        frameDelay = 250;
        drawLevelMap();
        drawText((new StringBuffer()).append("").append(currentLevel + 1)
                .toString(), 42, 57);
        if (recordSprite.visible) {
            activeDirect = directGraphics;
            drawSprite(recordSprite, recordSprite.x, recordSprite.y, 0,
                    0, 1);
        }
        recordSprite.visible = false;
        long l = System.currentTimeMillis();
        if (l - secondStart >= 1000L) {
            // In timed mode the first second moves the marker to the next level, showing where
            // play goes next.
            if (targetIndex == 0 && timerActive && !challengeMode
                    && currentLevel < 9) {
                currentLevel++;
            }
            if (targetIndex > 0 && pendingTick) {
                timerActive = false;
                showLevelStory();
                pendingTick = false;
            }
            secondStart = l;
            targetIndex++;
            // showLevelStory runs at most once: either on the pending tick or after more than three
            // seconds.
            if (targetIndex > 3 && timerActive) {
                timerActive = false;
                showLevelStory();
                pendingTick = false;
            }
        }
    }


    private final static void drawCountdown(Graphics g) {
        // Three paints draw the frame at x -18, -12 and -15, 3 pixels left, 3 right, then in
        // place, before play resumes at the saved delay.
        if (brakeLevel == 3) {
            g.drawImage(backImage, -18, screenOffsetY, anchor);
            drawSpeedBar();
            brakeLevel--;
        } else if (brakeLevel == 2) {
            g.drawImage(backImage, -12, screenOffsetY, anchor);
            drawSpeedBar();
            brakeLevel--;
        } else if (brakeLevel == 1) {
            g.drawImage(backImage, -15, screenOffsetY, anchor);
            drawSpeedBar();
            brakeLevel--;
            frameDelay = pausedDelay;
            System.gc();
            state = 1;
        }
    }


    private final static void drawSpeedBar() {
        // Hidden while a hint is pending or shown.
        if (messageId != 0) {
            return;
        }
        if (speedLevel > 0) {
            screenGraphics.setColor(0xff000000);
            // The frame is maxSpeedLevel * 2 + 2 wide from x 9. At 16 the fill runs from 10 to 42.
            screenGraphics.drawRect(9, 2, maxSpeedLevel * 2 + 2, 3);
            screenGraphics.setColor(0xff00ffff);
            screenGraphics.drawLine(10, 3, 10 + shownSpeedLevel * 2, 3);
            screenGraphics.setColor(0xff009cff);
            screenGraphics.drawLine(10, 4, 10 + shownSpeedLevel * 2, 4);
            // The bar is 2 px per unit starting at x 10. With shownSpeedLevel 3 and maxSpeedLevel 5, cyan runs
            // to x 16 and red from 16 to 20.
            if (shownSpeedLevel < maxSpeedLevel) {
                screenGraphics.setColor(0xffff0000);
                screenGraphics.drawLine(10 + shownSpeedLevel * 2, 3, 10 + maxSpeedLevel * 2, 3);
                screenGraphics.drawLine(10 + shownSpeedLevel * 2, 4, 10 + maxSpeedLevel * 2, 4);
            }
            // Blink the changed part of the bar
            if (shownSpeedLevel != speedLevel) {
                if (speedBarBlink == 0) {
                    directGraphics.setARGBColor(0x9affff00);
                } else {
                    directGraphics.setARGBColor(0x40ffff00);
                }
            }
            if (shownSpeedLevel > speedLevel) {
                screenGraphics.drawRect(10 + speedLevel * 2, 2, (shownSpeedLevel - speedLevel) * 2, 3);
            } else if (shownSpeedLevel < speedLevel) {
                screenGraphics.drawRect(10 + shownSpeedLevel * 2, 2, (speedLevel - shownSpeedLevel) * 2, 3);
            }
            // Each lagging call blocks painting for 75 ms. After three calls shownSpeedLevel snaps to
            // speedLevel.
            if (shownSpeedLevel != speedLevel) {
                try {
                    Thread.sleep(75L);
                } catch (Exception _ex) {
                }
                speedBarBlink++;
                if (speedBarBlink > 2) {
                    shownSpeedLevel = speedLevel;
                    speedBarBlink = 0;
                }
            }
            activeDirect = directGraphics;
            drawSprite(recordSprite, 0, 0, 0, 0, 1);
            drawSprite(leftHudSprite, 10 + maxSpeedLevel * 2, -1, 0, 0, 1);
            activeDirect = directGraphics;
            drawSprite(arrowSprite, 88, 58, 0, 0, 1);
        }
    }


    public final void run() {
        // Each round repaints unless paused or a key is being handled, and turns the backlight on.
        while (running) {
            if (!paused && !keyBusy) {
                repaint();
                serviceRepaints();
                DeviceControl.setLights(0, 100);
                System.gc();
                if (state == 1) {
                    try {
                        frameStart = System.currentTimeMillis();
                        // Sleeps frameDelay + 250 ms minus the time since updateGame began: 50 ms
                        // of delay with 120 ms spent gives 180. A negative value makes sleep
                        // throw, and frameLag reads it as lateness.
                        sleepTime = frameDelay - frameStart + frameTime + 250L;
                        lastSleepStamp = System.currentTimeMillis();
                        nextStamp = lastSleepStamp;
                        Thread.sleep(sleepTime);
                        frameStart = System.currentTimeMillis();
                    } catch (Exception _ex) {}
                }
            }
            // In play with no menu the loop goes straight round. Other screens also wait
            // frameDelay.
            if (state == 1 && !menuOpen && !paused) {
                continue;
            }
            try {
                Thread.sleep(frameDelay);
            } catch (Exception _ex) {}
        }
        // Reached once running is cleared, from a key, the menu or state 3.
        Mines_Test.app.destroyApp(true);
    }


    private static final void drawMessage() {
        // Counts to 2 so keyPressed knows the hint has been seen.
        if (hintTicks < 2) {
            hintTicks++;
        }
        screenGraphics.setColor(0xff000000);
        screenGraphics.fillRect(16, 4, 64, 57);
        screenGraphics.setColor(0xffff0012);
        screenGraphics.fillRect(17, 5, 62, 55);
        if (messageId != 30) {
            // Hints 30, 31, 71 and 72 show no keypad. Hint 70 leaves out key 5.
            if (messageId != 31 && messageId != 71 && messageId != 72) {
                screenGraphics.setColor(0xff000000);
                screenGraphics.fillArc(43, 7, 11, 10, 0, 359);
                drawText("2", 46, 8);
                screenGraphics.fillArc(30, 20, 11, 10, 0, 359);
                drawText("4", 33, 21);
                if (messageId != 70) {
                    screenGraphics.fillArc(43, 20, 11, 10, 0, 359);
                    drawText("5", 46, 21);
                }
                screenGraphics.fillArc(56, 20, 11, 10, 0, 359);
                drawText("6", 59, 21);
                screenGraphics.fillArc(43, 33, 11, 10, 0, 359);
                drawText("8", 46, 34);
            }
        }
        // Alternate frames: highlight the keys to press, then show the hint text
        if (messageToggle) {
            screenGraphics.setColor(0xffff0012);
            messageTimer++;
            if (messageId != 30 && messageId != 31
                    && messageId != 71 && messageId != 72) {
                switch (messageId) {
                    default :
                        break;

                    case 2 :
                        screenGraphics.fillArc(43, 33, 11, 10, 0, 359);
                        break;

                    case 1 :
                        screenGraphics.fillArc(43, 7, 11, 10, 0, 359);
                        break;

                    case 4 :
                    case 6 :
                        screenGraphics.fillArc(56, 20, 11, 10, 0, 359);
                        break;

                    case 3 :
                    case 5 :
                        screenGraphics.fillArc(30, 20, 11, 10, 0, 359);
                        break;

                    case 71:
                        screenGraphics.fillArc(43, 20, 11, 10, 0, 359);
                        break;

                    case 70:
                        screenGraphics.fillArc(30, 20, 11, 10, 0, 359);
                        screenGraphics.fillArc(43, 7, 11, 10, 0, 359);
                        screenGraphics.fillArc(43, 33, 11, 10, 0, 359);
                        screenGraphics.fillArc(56, 20, 11, 10, 0, 359);
                        break;
                }
            }
            messageToggle = false;
        } else {
            switch (messageId) {
                default :
                    break;

                case 2 :
                    drawText("DUCK!", 37, 47);
                    break;

                case 1 :
                    drawText("JUMP!", 37, 47);
                    break;

                case 4 :
                    drawText("TURN RIGHT!", 24, 47);
                    break;

                case 3 :
                    drawText("TURN LEFT!", 27, 47);
                    break;

                case 5 :
                    drawText("COLLECT CRYSTAL", 17, 43);
                    drawText("ON THE LEFT!", 23, 51);
                    break;

                case 6 :
                    drawText("COLLECT CRYSTAL", 17, 43);
                    drawText("ON THE RIGHT!", 23, 51);
                    break;

                case 70:
                    drawText("AIM THE BAT", 23, 43);
                    drawText("AUTOFIRE IS ON!", 18, 51);
                    break;

                case 71:
                    drawText("COLLECT 4", 30, 19);
                    drawText("CRYSTALS TO", 26, 29);
                    drawText("GAIN 1 LIFE!", 25, 39);
                    break;

                case 72:
                    drawText("DON'T YOU", 29, 19);
                    drawText("JUST LOVE", 29, 29);
                    drawText("SPEED ?", 34, 39);
                    break;

                case 30 :
                    drawText("TURN AROUND!", 23, 23);
                    drawText("ENEMY BEHIND!", 21, 33);
                    break;

                case 31 :
                    drawText("OBSTACLES ON", 22, 23);
                    drawText("THE TRACK!", 26, 33);
                    break;
            }
            messageToggle = true;
        }
    }



    /**
     * Loading ends on the title screen with the main menu open (openMenu(0) ran just before).
     */
    private static final void finishLoading() {
        // drawTitle sets menuOpen on the first title paint, so from the second paint on the
        // options menu shows over the title.
        state = 0;
    }

    /**
     * The map image (chunk 3) replaces the title image, which is dropped first.
     */
    private static final void loadMap() {
        // Also closes the stream seekChunk opened, once the image is read.
        titleImage = null;
        System.gc();
        if (mapImage == null) {
            seekChunk(mapImage, 3);
            mapImage = loadedImage;
            try {
                dataStream.close();
                dataStream = null;
            } catch (Exception exception) {}
        }
    }

    // the map image is not needed while a level is loaded and played
    private static final void releaseMap() {
        mapImage = null;
        System.gc();
    }

    // drops the level script before the result screen
    private static final void releaseLevel() {
        // A retry therefore reads the script again through reloadLevel.
        cellTypes = null;
        cellValues = null;
        System.gc();
    }

    // a retry plays the same level script again from its start; a challenge has none and keeps its collisionFlags
    private static final void reloadLevel() {
        if (!challengeMode) {
            loadTable(currentLevel + 1);
        }
    }

    /**
     * A retry after the level's graphics were dropped goes through the story screen, which loads
     * them again.
     */
    private static final void showEnding() {
        // textScreenFrame 0 restarts the arrow blink of the story screen that follows.
        textScreenFrame = 0;
        releaseLevel();
    }

    /**
     * Challenge levels have no script: the picker (pickChallengeEvent) feeds them until the player
     * dies.
     */
    private static final void loadChallengeAssets() {
        // Empty arrays give updateGame nothing to read if the script branch is reached.
        cellTypes = new byte[0];
        cellValues = new int[0];
        phase = 0; // a boss stage cleared before leaves its phase, in which shoot() fires nothing
    }

    /**
     * Play starts at the given speed step: frame timing from now, the speed bar at 16, the track
     * scrolling and the soft keys opening the pause menu.
     */
    private final void beginPlay(int step) {
        // frameTime starts here so run measures its first sleep from the start of play.
        layerIndex = step;
        speedLevel = 16;
        maxSpeedLevel = 16;
        savedSpeedLevel = 16;
        frameDelay = 250;
        frameTime = System.currentTimeMillis();
        openMenu(1);
    }

    // the level's obstacle sequences stop (resetLevel has already cleared the progress counters)
    private static final void stopObstacles() {
        // Each set is stopped so no obstacle from the last run is active at the start.
        boulderSet.stop();
        leftCrystalSet.stop();
        rightCrystalSet.stop();
        emptySet.stop();
        girlSet.stop();
        turnSet.stop();
        recordIdSet.stop();
    }

    // shooting levels start with three free target slots and no spawn pending
    private static final void freeTargetSlots() {
        // 15 is the idle value updateSlots and triggerEvent test for, and animFrame 15 keeps the
        // stage animation off.
        for (byte i = 0; i < 3; i++) {
            slotStates[i] = 15;
        }
        animFrame = 15;
        comboLevel = 0;
    }

    /**
     * Starts what a script node (or a challenge pick) names: 1/12 a crystal on the left/right
     * (keys 4/6), 2/32 a boulder and 5 a girl to jump over (1-3), 3/33 and 4 a low ceiling to duck
     * under (7-9), 6/7 a turn to the left/right, 50-52 an attacker in target slot 0-2 (its thrown
     * thing is shot down with the crosshair), 63 the target/boss stage that ends the level. On the
     * first level each kind shows its hint once.
     */
    private static final void triggerEvent(short type) {
        // hint picks the hint for the event: 1 jump, 2 duck, 3 and 4 turns, 5 and 6 crystals.
        byte hint = 0;
        switch (type) {
            case 1:
                leftCrystalSet.reset();
                hint = 5;
                break;
            case 12:
                rightCrystalSet.reset();
                hint = 6;
                break;
            case 2:
            case 32:
                boulderSet.reset();
                actionQueue.addElement(upToken);
                hint = 1;
                break;
            case 5:
                girlSet.reset();
                actionQueue.addElement(upToken);
                hint = 1;
                break;
            case 3:
            case 33:
                emptySet.reset();
                actionQueue.addElement(downToken);
                hint = 2;
                break;
            case 4:
                recordIdSet.reset();
                actionQueue.addElement(downToken);
                hint = 2;
                break;
            case 6:
                switchToLeftTrack();
                hint = 3;
                break;
            case 7:
                switchToRightTrack();
                hint = 4;
                break;
            case 50:
            case 51:
            case 52:
                // on the left, the right or in the middle (slot kind 0-2)
                if (slotStates[type - 50] == 15) {
                    slotStates[type - 50] = 0;
                    slotKinds[type - 50] = (byte) (type - 50);
                    slotModes[type - 50] = 0;
                }
                break;
            case 63:
                // the target/boss stage: 2-3 attacks
                // between the boss's visits, the boss stays 30-40 frames and falls after 10 frames on target
                attacksMin = 2;
                attacksMax = 3;
                bossMin = 30;
                bossMax = 40;
                damagePerHit = 10;
                onTrack = false;
                startBossStage();
                eventActive = true;
                break;
            default:
                break;
        }
        // counters[hint - 1] marks the hint as shown. The first jump obstacle on level 0 sets
        // counters[0] and messageId 1, JUMP!.
        if (currentLevel == 0 && hint > 0 && counters[hint - 1] == 0) {
            counters[hint - 1] = 1;
            messageId = hint;
        }
    }

    /**
     * Shows a pending hint a tick after its event (hintTicks, 0 in play, counts it), once the obstacle's
     * set has left step 0 and the hint's key answers it too: play stops in state 18 until that key.
     */
    private static final void showPendingHint() {
        // The first call after the event only counts. The second stops play in state 18 with
        // frameDelay saved.
        if (messageId == 0 || state != 1 || hintTicks++ == 0) {
            return;
        }
        pausedDelay = frameDelay;
        frameDelay = 0;
        hintTicks = 0;
        menuAvailable = false;
        state = 18;
    }

    /**
     * In a challenge every frame feeds one pick to comboLevel: 0 most of the time, a random
     * event once the gap (shorter as the run goes on) has passed, of those whose graphics the
     * mode's collisionFlags loaded. The crosshair (keys 1-9) is up in Shooting, and in Ultimate
     * while an attacker runs; track events wait while it is up.
     */
    private static final void pickChallengeEvent() {
        comboLevel = 0;
        // Nothing is picked while the boss stage has the crosshair.
        if (crosshairOn && !onTrack) {
            return;
        }
        crosshairOn = eventActive = currentLevel == 11
                || currentLevel == 12 && slotStates[0] + slotStates[1] + slotStates[2] < 45;
        // Picks come only after the gap, 16 frames at first and 8 once comboStep reaches 32.
        if (++comboTimer < 16 - (comboStep >> 2)) {
            return;
        }
        comboTimer = 0;
        if (comboStep < 32) {
            comboStep++;
        }
        int pick;
        // Retries until the pick's bit is in collisionFlags. Classic draws only track events,
        // Shooting only the slots 50 to 52, Ultimate any.
        do {
            pick = randomBetween(0, challengeEvents.length - 1);
        } while ((collisionFlags & challengeBits[pick]) == 0);
        // A pick is dropped while an obstacle is queued or a turn runs, and track events also
        // while the crosshair is up.
        if (actionQueue.isEmpty() && !leftTrack && !rightTrack && (challengeEvents[pick] >= 50 || !crosshairOn)) {
            comboLevel = challengeEvents[pick];
        }
    }

    static byte[] challengeEvents = {1, 12, 2, 5, 3, 4, 6, 7, 50, 51, 52};
    static short[] challengeBits = {1, 1, 2, 16, 4, 32, 8, 8, 256, 256, 256};

    // ducking costs stamina each frame; it comes back one point every fourth frame
    private static final void updateStamina() {
        // From 10, a six-frame duck leaves 4. A point comes back when levelFrame is a multiple of
        // 4, and in challenges, where levelFrame stays 0, on every frame.
        if (ducking && introStep > 0) {
            introStep--;
        } else if (!ducking && introStep < 10 && (levelFrame & 3) == 0) {
            introStep++;
        }
    }

    /**
     * A crash that was not avoided costs 5 of the 16 speed steps; at speed 1 or less (or in a mode where any
     * crash is fatal) the game is over and deathCause tells why.
     */
    private static final void handleCrash() {
        // speedLevel 4 drops to 1, the floor. The next crash at 1 ends the run and shows the cause
        // screen (gameOverStep 0).
        playSound((byte) 5);
        if (speedLevel > 1) {
            speedLevel = (short) Math.max(speedLevel - 5, 1);
            frameDelay = 250;
            return;
        }
        recordLevelEnd();
        gameOverStep = 0;
        showGameOver();
        state = 9;
        menuOpen = false;
    }

    // the time the run ended; the restart question waits two seconds from it
    private static final void recordLevelEnd() {
        // Clearing the queue stops tokens from the lost run being answered in the retry.
        gameOverTime = System.currentTimeMillis();
        actionQueue.removeAllElements();
    }

    // the game-over screen: the level stays loaded for a retry
    private static final void showGameOver() {
        // The menu is shut off and the game-over tone plays.
        menuAvailable = false;
        playSound((byte) 11);
    }

    // the exit sequence (four 96 by 64 frames) plays during the level's last frames
    private static final void startEnding() {
        // tick plays the four exit steps from step 0.
        endingPlaying = true;
        animStep = 0;
    }

    static byte[] liftSteps = {2, 4, 5, 5, 4, 2};

    // a jump or a duck lifts the view for six frames, then the rider is free again
    private static final void updateEffects() {
        // Lifts by 2, 4, 5, 5, 4, 2 over six frames, then clears both moves.
        if (jumping || ducking) {
            scrollOffset = liftSteps[moveTimer];
            if (++moveTimer >= liftSteps.length) {
                jumping = false;
                ducking = false;
                moveTimer = 0;
                scrollOffset = 0;
            }
        }
    }

    /**
     * How many frame periods late the run loop was: it sleeps the period less the time the last
     * frame took, so a negative sleep time is lateness.
     */
    private static final int frameLag() {
        // A sleepTime of -600 with frameDelay 50 gives 600 / 300 = 2, which sets isSlow.
        return (int) (-sleepTime / (frameDelay + 250));
    }

    // while play is frozen the last frame stays, dimmed
    private static final void drawBackdrop() {
        // Shows the last composed frame again at the same place drawFrame uses.
        directGraphics.drawImage(backImage, -15, screenOffsetY, anchor, 0);
    }

    private static final void clearTextArea() {
        // Fills the screen before the save-failed text is drawn.
        screenGraphics.setColor(-16772944);
        screenGraphics.fillRect(0, 0, 96, 65);
    }

    // the first shooting frame: the boss stage starts
    private static final void resetBoss() {
        // Full health for the boss when a shooting stage starts.
        bossDefeated = false;
        enemyHealth = 100;
    }

    // drawSlot steps the slot; the autofire shot of a tick frame takes down a thrown thing in reach
    private static final void shootDownInReach(byte slot) {
        // On tick frames, a flying thrown object in reach is shot down. drawSlot then shows its
        // shot-down form, and it adds speed when it finishes.
        if (tickFrame && slotStates[slot] >= 7 && slotStates[slot] < 15 && slotModes[slot] == 0 && slotInReach(slot)) {
            slotModes[slot] = 1;
        }
    }

    // a slot in steps 7 to 14 is in reach of the crosshair
    private static final boolean slotInReach(byte slot) {
        // Reach is horizontal only: the crosshair between the left edge and the join x of the
        // fourth triple.
        return cursorX >= hitBoxes[slot][9] - hitBoxes[slot][11] && cursorX <= hitBoxes[slot][9];
    }

    private static final boolean fadeRunning() {
        return fadeTimer < 19;
    }

    private static final boolean stageRunning() {
        return animFrame < 15;
    }

    // the fade and the stage animation move on one step per frame
    private static final void advanceFade() {
        // fadeTimer runs up to 19 and then stays.
        if (fadeTimer < 19) {
            fadeTimer++;
        }
    }

    private static final void advanceStage() {
        // animFrame runs up to 15 and then stays.
        if (animFrame < 15) {
            animFrame++;
        }
    }

    private static final void endFreeze() {
        // Play unfreezes once both the stage animation and the fade are finished.
        if (animFrame >= 15 && fadeTimer >= 19) {
            playFrozen = false;
        }
    }

    // marks a hit at the crosshair in the colour set for it
    private static final void drawCursor() {
        // A 3 by 3 mark centred on the crosshair.
        backGraphics.fillRect(cursorX - 1, cursorY - 1, 3, 3);
    }

    // the crosshair kicks up for the three frames after a shot
    private static final void kickCrosshair() {
        // Moves the crosshair 2 pixels up per call.
        cursorY -= 2;
    }

}
