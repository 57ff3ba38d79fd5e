package obtemex;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class ObteMexCanvas extends FullCanvas implements Runnable {

    static Image headerImage;
    static Image footerImage;

    static Sprite playerSprite = new Sprite();
    static Sprite enemySprite = new Sprite();
    static Sprite bulletSprite = new Sprite();
    static Sprite ballSprite = new Sprite();
    static Sprite paddleSprite = new Sprite();
    static Sprite coinSprite = new Sprite();

    static Sprite[] ringSprites = new Sprite[6];
    static Sprite[] arcSprites = new Sprite[6];
    static Sprite[] imageSprites = new Sprite[5];
    static Sprite lineSprite;
    static Sprite[] pixelSprites = new Sprite[4];
    static Sprite[] rectSprites = new Sprite[8];
    static Sprite[] stringSprites = new Sprite[2];
    static Sprite[] elementSprites = new Sprite[5];
    static Sprite[] recordSprites = new Sprite[5];
    static Sprite[] fillArcSprites = new Sprite[4];
    static Sprite[] fillRectSprites = new Sprite[5];
    static Sprite[] lampSprites = new Sprite[5];
    static Sprite[] byteSprites = new Sprite[2];
    static Sprite classSprite;
    static Sprite[] displaySprites = new Sprite[2];
    static Sprite[] fontSprites = new Sprite[4];
    static Sprite[] graphicsSprites = new Sprite[2];
    static Sprite[] altPixelSprites = new Sprite[4];
    static Sprite recordSprite = new Sprite();
    static SpriteSet stateSet;
    static SpriteSet nextElementSet;
    static SpriteSet initSet;
    static SpriteSet emptySet;
    static SpriteSet lengthSet;
    static SpriteSet intSet;
    static SpriteSet recordIdSet;
    static Animation animation;
    static byte printCode;
    static boolean resetPending = false;
    static short[] clipColors = {-3063, -3833, -3550, -2548, -2034, -3032, -1777, -1715, -1521, -2518, -2730};
    static short[] currentColors = new short[11];
    static byte[] emptyMarks = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    static byte[] soundTable = {67, 45, 66, 48, 68, 45, 67, 38, 69, 38, 69, 36, 70, 42, 70, 44};
    static byte[] skipTable = {50, 44, 50, 45, 49, 45, 49, 46, 50, 47, 49, 47, 49, 46, 49, 45};
    static byte[] sleepTable = {1, 1, 3, 2, 1, 1, -2, -1, -3, 0, -2, 1, -3, 0, -2, -1};
    static short[] pixelBuffer = new short[280];
    static Graphics graphics;
    static boolean animating;
    static boolean gameOver;
    static boolean isFinished;
    static byte actionStep;
    static int frameCounter2;
    static boolean dirty;
    static byte brakeLevel;
    static boolean isBoosting;
    static boolean inGame;
    static int delayTicks;
    static short bonusCount;
    static short speedLevel;
    static short energy;
    static short lastSpeedLevel;
    static byte tickCounter = 0;
    static Random random2;
    static int randomValue;
    static int cooldownTicks = 0;
    static int distance;
    static int frameCounter3 = 100;
    static byte difficulty;
    static byte levelIndex;
    static short[] frameBuffer = new short[6240];
    static boolean gameOver2;
    static int levelWidth;
    static int levelHeight;
    static boolean isLevelEnding;
    static byte[] cellTypes;
    static int[] cellValues;
    static int eventIndex = 0;
    static boolean creditsHidden;
    static boolean isRenderReady;
    static int stripOffsetY;
    static int autoStart;
    static int currentScreen;
    static byte flashTimer = 0;
    static boolean hasWarning = false;
    static byte cursorPos;
    static boolean fullSpeed;
    static byte currentCode;
    static DirectGraphics directGraphics2;
    static Graphics altGraphics;
    static long frameTime;
    static byte[][] byteTables = new byte[3][];
    static short[][] paletteSlotsA = new short[3][];
    static short[][] frameSlotsB = new short[3][];
    static int collisionFlags = 0;
    static byte gameMode;
    static byte coinCount;
    static boolean isStopped;
    static int lastTimeX;
    static int lastTimeY;
    static long lastFrameTime;
    static byte fadeTimer;
    static byte[] slotStates = new byte[3];
    static byte animFrame;
    static boolean isSoundOn = false;
    static Vector eventQueue = new Vector();
    static int redLevel;
    static int greenLevel;
    static int blueLevel;
    static int targetRed;
    static int targetGreen;
    static int targetBlue;
    static int paletteIndex;
    static boolean clearFlag = false;
    static boolean isBlinking = false;
    static boolean isTransition = false;
    static boolean introShown = false;
    static short[] basePalette = new short[11];
    static short colorCount = 0;
    static boolean[] frameDirty = {false, false, false};
    static byte eventCode;
    static byte coinsA;
    static byte cargoCount;
    static byte bellCount;
    static byte coinsD;
    static boolean isSlow;
    static boolean badFlag;
    static byte[][] levelData = null;
    static short[] records;
    static byte levelCode;
    static boolean introDone = false;
    static boolean arcadeStarted = false;
    static Sprite fontSprite;
    static byte[] headerData;
    static byte[] buttonX;
    static byte[] buttonY;
    static int cursorX = 62;
    static int cursorY = 43;
    static DirectGraphics activeDirect;
    public static boolean debugMode = false;
    public static boolean isAutoPlay = true;

    // Moves each 12-bit palette entry (4 bits per channel) two steps towards the target
    // chosen by colorCount; clearFlag stays true once every channel has arrived.
    private static final void fadeColors() {
        clearFlag = true;
        paletteIndex = 0;
        while (paletteIndex < 11) {
            redLevel = (currentColors[paletteIndex] & 0xf00) >> 8;
            greenLevel = (currentColors[paletteIndex] & 0xf0) >> 4;
            blueLevel = currentColors[paletteIndex] & 0xf;
            switch (colorCount) {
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
                // Other values leave the targets as set for the previous entry or call.
                default:
                    break;
            }
            // A channel moves 2 steps per call and snaps once within 2. Example: 9 towards 2 goes
            // 9, 7, 5, 3, 2.
            if (Math.abs(redLevel - targetRed) > 2) {
                redLevel += redLevel < targetRed ? 2 : -2;
                clearFlag = false;
            } else {
                redLevel = targetRed;
            }
            if (Math.abs(greenLevel - targetGreen) > 2) {
                clearFlag = false;
                greenLevel += greenLevel < targetGreen ? 2 : -2;
            } else {
                greenLevel = targetGreen;
            }
            if (Math.abs(blueLevel - targetBlue) > 2) {
                clearFlag = false;
                blueLevel += blueLevel < targetBlue ? 2 : -2;
            } else {
                blueLevel = targetBlue;
            }
            // Only the low 12 bits survive, so any high nibble of the source entries is written
            // back as 0.
            currentColors[paletteIndex] = (short) ((redLevel & 0xf) << 8 | (greenLevel & 0xf) << 4 | blueLevel & 0xf);
            paletteIndex++;
        }
    }

    /**
     * Copies the colours listed in paletteMaps[slot] (indexes into currentColors) into the slot's
     * target. Slots 0..2 go to paletteSlotsA, 3..6 to Animation.frameShorts, 7..9 to
     * Animation.altFrameShorts, and other slots do nothing. Each target array must exist and be at
     * least as long as its map.
     */
    static final void applyPalette(int slot) {
        switch (slot) {
            case 0:
            case 1:
            case 2:
                for (int paletteIndex = 0; paletteIndex < paletteMaps[slot].length; paletteIndex++) {
                    paletteSlotsA[slot][paletteIndex] = currentColors[paletteMaps[slot][paletteIndex]];
                }
                break;
            case 3:
            case 4:
            case 5:
            case 6:
                for (int paletteIndex = 0; paletteIndex < paletteMaps[slot].length; paletteIndex++) {
                    Animation.frameShorts[slot - 3][paletteIndex] = currentColors[paletteMaps[slot][paletteIndex]];
                }
                break;
            case 7:
            case 8:
            case 9:
                for (int paletteIndex = 0; paletteIndex < paletteMaps[slot].length; paletteIndex++) {
                    Animation.altFrameShorts[slot - 7][paletteIndex] = currentColors[paletteMaps[slot][paletteIndex]];
                }
                break;
            default:
                break;
        }
    }

    private static final void checkPause(boolean bl2) {
        try {
            if (isRenderReady) {
                // autoStart cycles through 0..2. bl2 advances it after drawing and this check
                // wraps it on the next call.
                if (autoStart > 2) {
                    autoStart = 0;
                }
                System.gc();
                altGraphics.setColor(-9437184);
                altGraphics.fillRect(0, 0, 111, 90);
                if (isTransition && !clearFlag && !isLevelEnding) {
                    // The fade advances only on every other call, because isBlinking toggles each
                    // time.
                    if (isBlinking) {
                        fadeColors();
                    }
                    isBlinking = !isBlinking;
                }
                if (introShown) {
                    // 2 - autoStart swaps slots 0 and 2 and keeps 1. The swap is undone after
                    // drawing, so only this frame's cache and tables are read mirrored.
                    autoStart = 2 - autoStart;
                }
                if (!isTransition || clearFlag) {
                    // Allocated on first use and kept until resetAll.
                    if (frameSlotsB[autoStart] == null) {
                        frameSlotsB[autoStart] = new short[4320];
                    }
                    if (frameDirty[autoStart]) {
                        applyPalette(autoStart);
                        expandNibbles(byteTables[autoStart], paletteSlotsA[autoStart], 2160);
                        System.arraycopy(frameBuffer, 0, frameSlotsB[autoStart], 0, 4320);
                        frameDirty[autoStart] = false;
                        // Parsed as (flags & 0x4000) == 0 || (!isAutoPlay && clearFlag). Once the
                        // source table is dropped, this slot cannot be rebuilt or faded until
                        // byteTables is loaded again.
                        if ((collisionFlags & 0x4000) == 0 || !isAutoPlay && clearFlag) {
                            byteTables[autoStart] = null;
                            System.gc();
                        }
                    }
                }
                // While fading, the frame is rebuilt from byteTables into frameBuffer on every
                // call and the cache is bypassed, so the table for this slot must still be
                // present.
                if (isTransition && !clearFlag) {
                    applyPalette(autoStart);
                    expandNibbles(byteTables[autoStart], paletteSlotsA[autoStart], 2160);
                }
                if (isTransition && !clearFlag) {
                    // A 48-pixel-wide, 90-row block of 4-4-4 RGB shorts (48 * 90 = 4320, the size
                    // of each cached slot). The second call draws the same block 48 pixels further
                    // right with manipulation 8192, the horizontal flip, so the backdrop is
                    // mirrored about its centre.
                    directGraphics2.drawPixels(frameBuffer, false, 0, 48, stripOffsetY + 15, 0, 48, 90, 0, 444);
                    directGraphics2.drawPixels(frameBuffer, false, 0, 48, stripOffsetY + 15 + 48, 0, 48, 90, 8192, 444);
                } else {
                    directGraphics2.drawPixels(frameSlotsB[autoStart], false, 0, 48, stripOffsetY + 15, 0, 48, 90, 0, 444);
                    directGraphics2.drawPixels(frameSlotsB[autoStart], false, 0, 48, stripOffsetY + 15 + 48, 0, 48, 90, 8192, 444);
                }
                if (introShown) {
                    autoStart = 2 - autoStart;
                }
                if (bl2) {
                    autoStart++;
                }
            }
        } catch (Exception ignored) {}
    }

    // Drops the level's sprite graphics so the memory can be reclaimed.
    private static final void releaseLevelSprites() {
        // The first four sprites of all seven sets must exist. The sets themselves stay; only
        // their images and pixel data are dropped.
        isStopped = true;
        for (int index = 0; index < 4; index++) {
            nextElementSet.sprites[index].image = initSet.sprites[index].image = stateSet.sprites[index].image
                    = emptySet.sprites[index].image = lengthSet.sprites[index].image
                    = recordIdSet.sprites[index].image = intSet.sprites[index].image = null;
            System.gc();
            nextElementSet.sprites[index].pixels = initSet.sprites[index].pixels = stateSet.sprites[index].pixels
                    = emptySet.sprites[index].pixels = lengthSet.sprites[index].pixels
                    = recordIdSet.sprites[index].pixels = intSet.sprites[index].pixels = null;
            System.gc();
        }
        for (int index = 0; index < 4; index++) {
            Animation.frameData[index] = null;
            pixelSprites[index] = null;
            System.gc();
        }
        lineSprite = null;
        for (int index = 0; index < 5; index++) {
            imageSprites[index] = elementSprites[index] = recordSprites[index] = null;
            System.gc();
        }
        for (int index = 0; index < 3; index++) {
            Animation.stripData[index] = null;
            System.gc();
        }
    }

    public static final void resetAll() {
        releaseLevelSprites();
        for (int index = 0; index < 4; index++) {
            Animation.frameData[index] = null;
            altPixelSprites[index] = fontSprites[index] = fillArcSprites[index] = null;
            System.gc();
        }
        for (int index = 0; index < 5; index++) {
            fillRectSprites[index] = lampSprites[index] = null;
            System.gc();
        }
        for (int index = 0; index < 3; index++) {
            byteTables[index] = null;
            frameSlotsB[index] = null;
            rectSprites[index] = null;
            System.gc();
        }
        stringSprites[0] = stringSprites[1] = null;
        System.gc();
        recordSprite = null;
        for (int index = 0; index < 2; index++) {
            byteSprites[index] = classSprite = fontSprite = graphicsSprites[index] = displaySprites[index] = null;
        }
        buttonY = null;
        buttonX = null;
        headerData = null;
        System.gc();
        isStopped = true;
    }

    private static final void showLowMemoryMessage() {
        clearTextArea();
        drawMessageLine("NOT ENOUGH SPACE TO", 9, 12);
        drawMessageLine("SAVE. PLEASE DELETE", 9, 22);
        drawMessageLine("AN APPLICATION TO", 12, 32);
        drawMessageLine("FREE MORE MEMORY", 13, 42);
    }

    /**
     * A slot state of 7..14, fadeTimer 7..18 or animFrame 0..14 counts as running.
     */
    private static final boolean isAnimationRunning() {
        for (byte slot = 0; slot < 3; slot++) {
            if (slotStates[slot] >= 7 && slotStates[slot] < 15) {
                return true;
            }
        }
        return fadeTimer >= 7 && fadeTimer < 19 || animFrame >= 0 && animFrame < 15;
    }

    private static final void updateGame(Graphics screen) {
        try {
            frameTime = System.currentTimeMillis();
            debugMode = !debugMode;
            lastFrameTime = frameTime;
            lastTimeX = cursorX;
            lastTimeY = cursorY;
            if (frameLag() >= 2) {
                isSlow = true;
            } else {
                isSlow = false;
            }
            activeDirect = directGraphics2;
            // While this flag is set, only the backdrop and status bar are drawn and game state is
            // frozen. The flag clears when advanceAnimation returns true or no animation is
            // running.
            if (isSoundOn) {
                checkPause(false);
                drawBackdrop();
                drawStatusBar();
                if (isAnimationRunning()) {
                    isSoundOn = !advanceAnimation();
                } else {
                    isSoundOn = false;
                }
                return;
            }
            distance = 0;
            // Each frame, a value above 50 drops by 40, e.g. 130, 90, 50.
            if (delayTicks > 50) {
                delayTicks -= 40;
            }
            lastSpeedLevel = speedLevel;
            // end of the level reached
            if (frameCounter2 >= levelHeight && isAutoPlay || !isAutoPlay && arcadeStarted && !isReplayRunning()) {
                delayTicks = 0;
                difficulty = levelCode;
                levelIndex = levelCode;
                // A completed level counts only if bonusCount has reached levelWidth.
                gameOver2 = bonusCount >= levelWidth && gameOver2;
                recordLevelEnd();
                if (gameOver2) {
                    // Example: 12 bonus, 1 coin, coinsA 2, coinsD 3, one bell and 2 cargo give
                    // 1200 + 500 + 500 + 200 + 150 + 100 + 300 = 2950. Without the flat 500 of a
                    // completed level (the else branch) it is 2450.
                    distance = bonusCount * 100 + 500 + coinCount * 500 + coinsA * 100 + coinsD * 50 + bellCount * 100 + cargoCount * 150;
                    if (!creditsHidden && levelCode < 10) {
                        // The shift is by levelCode + 4, so levels 0..9 set bits 4..13 of a short
                        // and never reach the sign bit.
                        records[0] |= 1 << levelCode + 4;
                    }
                } else {
                    distance = bonusCount * 100 + coinCount * 500 + coinsA * 100 + coinsD * 50 + bellCount * 100 + cargoCount * 150;
                }
                System.gc();
                applyLevelScore();
                applyLevelUnlocks();
                if (saveGame()) {
                    loadScreen((byte) (3 + levelCode));
                    showResultScreen();
                    frameCounter3 = 10;
                } else {
                    showLowMemoryMessage();
                    frameCounter3 = 32;
                }
                resetPending = false;
                // Every sprite and frame table is dropped after the result screen, so the next
                // level has to load them again.
                resetAll();
                System.gc();
                return;
            }
            // checkPause leaves autoStart at 3 only after advancing it from 2, and wraps it on its
            // next drawing call. isLevelEnding keeps the ending from starting twice.
            if (isAutoPlay && frameCounter2 >= levelHeight - 11 && autoStart == 3 && !isLevelEnding) {
                isLevelEnding = true;
                startEnding();
            }
            // Every time tickCounter reaches 4, speed goes up one step. energy follows the highest
            // speedLevel reached.
            if (tickCounter >= 4) {
                tickCounter = 0;
                speedLevel++;
                if (speedLevel > energy) {
                    energy++;
                }
                if (!gameOver && !isFinished) {
                    playSound((byte) 8);
                }
                flashTimer = 8;
            }
            // cooldownTicks counts frames, so every 20 frames delayTicks drops by 40 if it is at
            // least 60.
            if (cooldownTicks >= 20) {
                cooldownTicks = 0;
                if (delayTicks >= 60) {
                    delayTicks -= 40;
                }
            }
            if (isAutoPlay) {
                eventCode = 0;
                // An entry fires only in a frame where frameCounter2 equals its value. Entries
                // already passed are skipped at one per frame, so cellValues must be ascending.
                // Once the table is used up, or while creditsHidden, currentCode is fed in every
                // frame.
                if (!creditsHidden && eventIndex < cellValues.length) {
                    if (frameCounter2 > cellValues[eventIndex]) {
                        eventIndex++;
                    } else if (frameCounter2 == cellValues[eventIndex]) {
                        eventCode = cellTypes[eventIndex];
                        eventIndex++;
                    }
                } else {
                    eventCode = currentCode;
                }
                if (eventCode > 0) {
                    triggerEvent((short) eventCode);
                }
                // frameCounter3 also holds the screen code set in this method (10, 32, 30, 9).
                // World movement, collisions and drawing run only while it is 1.
                if (frameCounter3 != 1) {
                    return;
                }
                nextElementSet.advance();
                initSet.advance();
                stateSet.scroll();
                lengthSet.drift();
                emptySet.approach();
                recordIdSet.cycle();
                checkCollisions();
                // While dirty, crash handling is skipped. It clears in a frame where an active set
                // has more than 4 hits.
                if (dirty) {
                    if (stateSet.active && stateSet.hitCount > 4 || emptySet.active && emptySet.hitCount > 4
                            || recordIdSet.active && recordIdSet.hitCount > 4 || lengthSet.active && lengthSet.hitCount > 4) {
                        dirty = false;
                    }
                } else {
                    // At most one set is handled per frame, in the order stateSet, emptySet,
                    // lengthSet, recordIdSet. Each branch returns before positioning, drawing and
                    // the frameCounter2 step.
                    if (stateSet.hitCount > 4) {
                        if (fullSpeed || levelCode == 9) {
                            speedLevel = 0;
                            cursorPos = 2;
                        }
                        if (!eventQueue.isEmpty()) {
                            eventQueue.removeElementAt(0);
                        }
                        dirty = true;
                        // speedLevel may have just been zeroed above, and then brakeLevel is not
                        // raised.
                        if (speedLevel > 1) {
                            brakeLevel = 3;
                        }
                        handleCrash();
                        return;
                    }
                    if (emptySet.hitCount > 4) {
                        if (fullSpeed || levelCode == 8 || levelCode == 9) {
                            speedLevel = 0;
                            cursorPos = 3;
                        }
                        if (!eventQueue.isEmpty()) {
                            eventQueue.removeElementAt(0);
                        }
                        dirty = true;
                        if (speedLevel > 1) {
                            brakeLevel = 3;
                        }
                        handleCrash();
                        return;
                    }
                    if (lengthSet.hitCount > 4) {
                        if (fullSpeed || levelCode == 9) {
                            speedLevel = 0;
                            cursorPos = 5;
                        }
                        if (!eventQueue.isEmpty()) {
                            eventQueue.removeElementAt(0);
                        }
                        dirty = true;
                        if (speedLevel > 1) {
                            brakeLevel = 3;
                        }
                        handleCrash();
                        return;
                    }
                    if (recordIdSet.hitCount > 4) {
                        if (fullSpeed || levelCode == 8 || levelCode == 9) {
                            speedLevel = 0;
                            cursorPos = 6;
                        }
                        if (!eventQueue.isEmpty()) {
                            eventQueue.removeElementAt(0);
                        }
                        dirty = true;
                        if (speedLevel > 1) {
                            brakeLevel = 3;
                        }
                        handleCrash();
                        return;
                    }
                }
                // At actionStep 1 the fixed positions below override the player sprite's
                // placement.
                if (!gameOver && !isFinished) {
                    intSet.position(intSet.sprites);
                }
                if (gameOver && actionStep == 1) {
                    intSet.sprites[0].x = 62;
                    intSet.sprites[0].y = 35;
                } else if (isFinished && actionStep == 1) {
                    intSet.sprites[0].x = 35;
                    intSet.sprites[0].y = 35;
                }
                stateSet.position(stateSet.sprites);
                // The || short-circuits. When nextElementSet.position returns true,
                // initSet.position is not called this frame, so initSet's sprites keep their
                // previous placement.
                hasWarning = nextElementSet.position(nextElementSet.sprites) || initSet.position(initSet.sprites);
                emptySet.position(emptySet.sprites);
                lengthSet.position(lengthSet.sprites);
                recordIdSet.position(recordIdSet.sprites);
            }
            updateScenery();
            updateEffects();
            randomValue = random2.nextInt();
            // nextInt can be negative and % keeps the sign, so randomValue is -2..2. Only 0 and 2
            // shake the sprites, by -1 and +1 pixel; the other three values leave them still.
            randomValue %= 3;
            // shake the sprites by one pixel while drawing, then put them back
            int savedPaddleY = paddleSprite.y;
            int savedRingY = ringSprites[3].y;
            if (randomValue == 0 || randomValue == 2) {
                paddleSprite.x = 0;
                paddleSprite.y = savedPaddleY - 1 + randomValue;
                ringSprites[3].x = 21;
                ringSprites[3].y = savedRingY - 1 + randomValue;
                arcSprites[3].x = 53;
                arcSprites[3].y = savedRingY - 1 + randomValue;
            }
            if (introDone) {
                updateIntro();
            }
            drawLevel();
            // A crash sets brakeLevel and returns, so this runs in a later frame. It saves
            // delayTicks in currentScreen, zeroes it and switches to screen 30.
            if (brakeLevel > 2) {
                if (frameCounter3 == 1) {
                    currentScreen = delayTicks;
                    delayTicks = 0;
                    frameCounter3 = 30;
                } else {
                    brakeLevel = 0;
                }
            }
            paddleSprite.x = 0;
            paddleSprite.y = savedPaddleY;
            ringSprites[3].x = 21;
            ringSprites[3].y = savedRingY;
            arcSprites[3].x = 53;
            arcSprites[3].y = savedRingY;
            drawForeground();
            // No return follows here, so frameCounter2 and cooldownTicks still advance in this
            // frame.
            if (hasWarning && (levelCode == 6 || fullSpeed)) {
                cursorPos = 1;
                recordLevelEnd();
                playSound((byte) 10);
                System.gc();
                gameMode = 0;
                showLevelComplete();
                frameCounter3 = 9;
                resetPending = false;
            }
            // Level progress stops while slow, during credits or when badFlag is set.
            if (!creditsHidden && !isSlow && (actionStep != 0 || autoStart == 1) && !badFlag) {
                frameCounter2++;
            }
            // Any exception ends the frame early and skips this count.
            cooldownTicks++;
        } catch (Exception ignored) {}
    }
}
