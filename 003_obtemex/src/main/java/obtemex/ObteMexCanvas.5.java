package obtemex;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game state is static, so every instance of the canvas shares it.
 */
class ObteMexCanvas extends FullCanvas implements Runnable {

    static Image image;

    static Sprite selectSprite   = new Sprite();
    static Sprite cursorSprite   = new Sprite();
    static Sprite labelSprite    = new Sprite();
    static Sprite markerSprite   = new Sprite();

    // Sprite arrays for various UI elements
    static Sprite[] bannerSprites  = new Sprite[6];
    static Sprite[] effectSprites  = new Sprite[6];
    static Sprite[] pieceSprites   = new Sprite[5];
    static Sprite lineSprite;
    static Sprite[] pixelSprites   = new Sprite[4];
    static Sprite[] rectSprites    = new Sprite[8];
    static Sprite[] textSprites    = new Sprite[2];
    static Sprite[] elementSprites = new Sprite[5];
    static Sprite[] recordSprites  = new Sprite[5];
    static Sprite[] arcSprites     = new Sprite[4];

    static Sprite recordSprite    = new Sprite();
    static Sprite resourceSprite  = new Sprite();
    static Sprite[] runtimeSprites = new Sprite[2];
    static SpriteSet stateSet;
    static SpriteSet elementSet;
    static SpriteSet initSet;
    static SpriteSet emptySet;
    static SpriteSet lengthSet;
    static SpriteSet intSet;
    static SpriteSet recordSet;

    static Animation openAnimation;
    static Animation playAnimation;

    static byte printValue;
    static byte readValue;
    static byte[] scoreOffsets = {7, 4, 4, 3, 4};

    // Menu labels
    static final String[] labels = {
        "Arcade",       // 0
        "Start",        // 1
        "Sound is off", // 2
        "Sound is on",  // 3
        "Classic",      // 4
        "Shooting",     // 5
        "Restart",      // 6
        "Resume",       // 7
        "Xtreme",       // 8
        "Highscores",   // 9
        "Main menu",    // 10
        "Help",         // 11
        "Exit",         // 12
        "About",        // 13
        "Ultimate",     // 14
        "Back"      	// 15
    };

    static boolean altFlag = false;

    static short[] clipValues = {-3063, -3833, -3550, -2548, -2034, -3032, -1777, -1715, -1521, -2518, -2730};
    static short[] colorValues = new short[11];
    static byte[] fontValues = {0, 0, 2, 1, -7, 9, -7, -1, 0, 8, -1, 9, -5, 0, 0};
    static byte[] gainValues = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    static byte[] lightValues = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    static byte[] recordValues = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    static byte[] sleepValues = {1, 1, 3, 2, 1, 1, -2, -1, -3, 0, -2, 1, -3, 0, -2, -1};

    static String SOUND_RESOURCE = "/big2.bin";

    static short[] pixelBuffer = new short[280];
    static int anchor = 20;
    static Graphics graphics;

    static boolean animating;
    static boolean gameOver;
    static boolean isFinished;
    static int frameCounter2;
    static byte brakeLevel;
    static short streak;
    static short energy;

    static boolean soundOn = true;
    static boolean paused = false;
    static byte difficulty;
    static byte levelIndex;
    static short[] frameBuffer = new short[6240];
    static int rank;
    static boolean creditsHidden;
    static int screenOffsetY;

    static byte flashTimer = 0;
    static byte cursorPos;
    static boolean fullSpeed;
    static DirectGraphics directGraphics;

    static Object lock = new Object();
    static DirectGraphics directGraphics2;
    static Graphics altGraphics;
    static Image backImage;

    static int animFrame2 = 0;
    static Image loadedImage;
    static int prevTouchX;
    static int prevTouchY;
    static boolean hasCursorSaved;
    static boolean restartFlag;
    static byte fadeTimer;
    static byte[][] hitBoxes = new byte[3][15];
    // per-slot animation step; 15 means the slot is done
    static byte[] slotStates = new byte[3];
    // layout variant per slot; selects how layoutData[] is interpreted
    static byte[] slotKinds = new byte[3];
    // per-slot mode; 0 ends with effects and a sound, otherwise it adds to the streak
    static byte[] slotModes = new byte[3];
    static byte animFrame;
    static byte[] stageCoords = { 57, 62, 57, 54, 57, 48, 57, 46, 57, 44, 57, 42, 57, 40, 57, 39, 57, 38, 57, 33, 57, 49, 56, 69, 54, 63, 50, 56, 56, 69 };

    static byte cycleCount;
    static boolean reverse;
    static byte deathX;
    static byte deathY;
    static boolean menuReady = false;
    static boolean isSoundOn = false;
    static byte coinsD;
    static int spriteIndex;
    static byte levelTimer;
    static int soundCount;
    static byte[][] levelData = null;
    static Sound sound = null;
    static short[] records;

    static Image menuImage;

    static int[][] menuPositions = {{52, 46}, {22, 48}, {18, 37}, {40, 31}, {58, 29}, {75, 27}, {74, 12}, {53, 19},
            {33, 10}, {16, 14}};

    static byte levelIndex2;
    static int coinCount2;
    static boolean blink;
    
    static boolean introDone = false;
    static boolean arcadeStarted = false;
    static int energy2 = 100;

    static boolean ready = true;
    static byte buttonIndex = 0;
    static byte pulseCount = 0;
    static byte transitionIndex = 0;
    static byte bounceCount = 0;
    static byte letterIndex = 0;
    static byte menuCount = 0;
    static int hitCooldown = 4;

    static int blinkToggle;

    static Random random = new Random();
    static byte timerA;
    static byte labelIndexA;
    static byte labelIndexB;
    /**
     * random is declared above so it exists when this initializer runs. labelIndexA and
     * labelIndexB are still 0 here, so enemyCount starts at 0.
     */
    static byte enemyCount = (byte) randomBetween(labelIndexA, labelIndexB);
    static byte selectedLabel;
    static byte state = 0;
    static byte submode = 0;
    static int cursorX = 62;
    static int animStep = 4;
    static DirectGraphics activeDirect;

    // Size constants
    public static final int CANVAS_WIDTH = 111;
    public static final int CANVAS_HEIGHT = 90;

    public static boolean debugMode = false;

    public static boolean initialized = false;

    public static boolean isAutoPlay = true;

    /**
     * A life below 6 is updated each frame by updateLife. advanceState waits for all three to be
     * back at 6.
     */
    static byte[] lives = {6, 6, 6};

    private static final void process() {
        byte i = 0;
        boolean created = false;

        while (i < 3) {
            if (slotStates[i] < 15) {
                created = true;
                int off = 0;

                for (int j = 0; j < 12; j++) {
                    switch (slotKinds[i]) {

                        case 0:
                            // Each step owns 12 bytes of layoutData starting at step * 12, read as
                            // four triples (x, y, width) for the text, pixel, element and rect
                            // sprites. An index with j % 3 == 0 is always an x.
                            hitBoxes[i][j] = layoutData[slotStates[i] * 12 + j];
                            break;

                        case 1:
                            // Kind 1 mirrors each x about 128, so an x of 50 becomes 78.
                            hitBoxes[i][j] = (byte) ((j % 3 == 0)
                                    ? (128 - layoutData[slotStates[i] * 12 + j])
                                    : layoutData[slotStates[i] * 12 + j]);

                            if (j < 9) {
                                if (j == 3) {
                                    // off must be set at j == 3 because the loop runs upward and
                                    // reuses it for j >= 9. With row[3] = 50, off = 28, so an x of
                                    // 50 at index 9 lands on 78, the same place as the mirrored
                                    // index 3.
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

                        case 2:
                            if (j < 9) {
                                if (j == 3) {
                                    // Kind 2 pins x to 64 for the first three triples and shifts
                                    // the rect triple by the same amount. With row[3] = 50, off =
                                    // 14, so an index-9 x of 50 becomes 64.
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

        // applyLayout runs for all three slots, finished ones included, but only on frames where
        // at least one slot was still animating.
        if (!created) {
            return;
        }

        for (byte s = 0; s < 3; s++) {
            applyLayout(s);
        }
    }

    private static final void drawSlot(byte slot) {
        // slotMap holds four entries per step: text, pixel, element or record, and rect sprite
        // indexes. A negative entry draws nothing. Rect is drawn first and text last, so text ends
        // up on top.
        if (slotMap[(slotStates[slot] << 2) + 3] >= 0) {
            int flags = 17;
            if (slotStates[slot] == 1 || slotStates[slot] == 4 || slotStates[slot] == 7 || slotStates[slot] == 10) {
                flags = 273;
            }
            ObteMexCanvas.drawSprite(rectSprites[slotMap[(slotStates[slot] << 2) + 3]],
                    hitBoxes[slot][9] - hitBoxes[slot][11],
                    hitBoxes[slot][10], hitBoxes[slot][9], hitBoxes[slot][10], flags);
        }

        if (slotModes[slot] == 0) {
            if (slotMap[(slotStates[slot] << 2) + 2] >= 0) {
                ObteMexCanvas.drawSprite(elementSprites[slotMap[(slotStates[slot]
                        << 2) + 2]], hitBoxes[slot][6] - hitBoxes[slot][8],
                        hitBoxes[slot][7], hitBoxes[slot][6], hitBoxes[slot][7],
                        (slotMap[(slotStates[slot] << 2) + 2] != 4 ? 17 : 1));
                // deathX and deathY are shared by all slots. The last mode-0 slot that drew an
                // element decides where the end effects appear, and a step with no element keeps
                // the previous position.
                deathX = hitBoxes[slot][6];
                deathY = (byte) (hitBoxes[slot][7] + 5);
            }
        } else if (slotMap[(slotStates[slot] << 2) + 2] >= 0) {
            // From step 9 on, the record sprite follows the pixel triple instead, one pixel right
            // and ten down.
            if (slotStates[slot] <= 8) {
                ObteMexCanvas.drawSprite(recordSprites[slotMap[(slotStates[slot]
                        << 2) + 2]], hitBoxes[slot][6] - hitBoxes[slot][8],
                        hitBoxes[slot][7], hitBoxes[slot][6], hitBoxes[slot][7], 17);

            } else {
                ObteMexCanvas.drawSprite(recordSprites[slotMap[(slotStates[slot]
                        << 2) + 2]], hitBoxes[slot][3] - hitBoxes[slot][5] + 1,
                        hitBoxes[slot][4] + 10, hitBoxes[slot][3], hitBoxes[slot][4] + 10, 17);
            }

        }

        if (slotMap[(slotStates[slot] << 2) + 1] >= 0) {
            ObteMexCanvas.drawSprite(pixelSprites[slotMap[(slotStates[slot] << 2) + 1]],
                    hitBoxes[slot][3] - hitBoxes[slot][5],
                    hitBoxes[slot][4], hitBoxes[slot][3], hitBoxes[slot][4], 17);
        }

        if (slotMap[slotStates[slot] << 2] >= 0) {
            ObteMexCanvas.drawSprite(textSprites[slotMap[slotStates[slot] << 2]],
                    hitBoxes[slot][0] - hitBoxes[slot][2],
                    hitBoxes[slot][1], hitBoxes[slot][0], hitBoxes[slot][1], 17);
        }

        // While isSoundOn is set, slots hold their current step.
        if (!isSoundOn) {
            slotStates[slot]++;
        }

        // The step reaches 15 only through the increment above, so this block runs once per slot,
        // on the frame it finishes. process() skips the slot afterwards.
        if (slotStates[slot] == 15) {
            if (slotModes[slot] == 0) {
                // With deathX = 40 and deathY = 25, the effects go to (40, 19), (34, 31) and (46,
                // 31).
                addEffect(deathX, deathY - 6, 0);
                addEffect(deathX - 6, deathY + 6, 0);
                addEffect(deathX + 6, deathY + 6, 0);

                if (fullSpeed || levelIndex2 == 7 || levelIndex2 == 9) {
                    // streak is cleared before the check below, so on these levels brakeLevel is
                    // not raised.
                    streak = 0;
                    cursorPos = 10;
                    openRecords();
                }

                if (streak > 1) {
                    brakeLevel = 3;
                }

                playSound((byte) 15);
                flashTimer = 8;
                openRecords();
            } else {
                streak++;
                // energy rises by one whenever streak passes it, so it tracks the highest streak
                // reached.
                if (streak > energy) {
                    energy++;
                }
            }
        }
    }

    private static final void drawFrame() {
        // Any exception ends the frame silently, and the final copy of backImage to the screen is
        // skipped.
        try {
            // Call order is paint order: later sets are drawn over earlier ones.
            recordSet.drawLinesAlt();
            elementSet.drawSprites();
            initSet.drawSprites();
            lengthSet.drawSprites();
            stateSet.drawSprites();
            emptySet.drawLinesUp();
            intSet.drawLinesDown();

            layoutFonts();
            layoutLights();
            process();
            layoutClips();

            // Frames 0 to 10 are painted behind the label sprite and frames 11 to 14 in front of
            // it. stageCoords holds one x, y pair per frame.
            if (animFrame < 11) {
                ObteMexCanvas.drawSprite(runtimeSprites[animFrame < 11 ? 0 : 1], stageCoords[animFrame << 1],
                        stageCoords[(animFrame << 1) + 1] + 4, 0, 0, 1);
            }

            ObteMexCanvas.drawSprite(labelSprite, 15 + labelSprite.x, labelSprite.y - screenOffsetY,
                    63 + labelSprite.x, labelSprite.y - screenOffsetY, 17);

            if (animFrame >= 11 && animFrame < 15) {
                ObteMexCanvas.drawSprite(runtimeSprites[animFrame < 11 ? 0 : 1], stageCoords[animFrame << 1],
                        stageCoords[(animFrame << 1) + 1] + 4, 0, 0, 1);
            }

            if (animFrame < 15) {
                if (reverse) {
                    // Reversing steps back five frames at a time and is not held by isSoundOn.
                    animFrame -= 5;
                } else if (!isSoundOn) {
                    animFrame++;
                }

                if (animFrame < 0) {
                    coinsD++;
                    animFrame = 15;
                    reverse = false;
                    cycleCount = 0;
                } else if (animFrame == 15) {
                    // Frames 11 to 14 play once and then loop four more times. The fifth arrival
                    // at 15 resets cycleCount and leaves animFrame at 15. The return skips the
                    // rest of this frame, including the copy to the screen.
                    if (cycleCount++ > 3) {
                        cycleCount = 0;
                        return;
                    }
                    animFrame = 11;
                    // openRecords runs only on the first loop.
                    if (cycleCount == 1) {
                        if (fullSpeed || levelIndex2 == 9) {
                            streak = 0;
                            cursorPos = 11;
                        }
                        openRecords();
                    }
                }
            }

            updateAnimation();

            if (introDone && !isAutoPlay) {
                renderFrame();

                for (byte i = 0; i < lives.length; i++) {
                    if (lives[i] < 6) {
                        updateLife(i);
                    }
                }
            }

            if (menuReady) {
                updateCursor();
                updateEffects(debugMode);
            }

            spriteIndex = 0;
            while (spriteIndex < 6) {
                if (bannerSprites[spriteIndex].visible) {
                    ObteMexCanvas.drawSprite(bannerSprites[spriteIndex], 15 + bannerSprites[spriteIndex].x,
                            bannerSprites[spriteIndex].y - screenOffsetY, 0, 0, 1);
                }

                if (effectSprites[spriteIndex].visible) {
                    // A visible effect sprite is painted with the image data of the banner sprite
                    // in the same slot. That data is unpacked into frameBuffer, which must hold w
                    // * h shorts, at most 6240.
                    fillPixels(bannerSprites[spriteIndex].imageBytes,
                            bannerSprites[spriteIndex].imageShorts,
                            bannerSprites[spriteIndex].pixelCount,
                            bannerSprites[spriteIndex].w);

                    // 4444 is DirectGraphics.TYPE_USHORT_4444_ARGB, matching the short[] pixel
                    // data.
                    directGraphics2.drawPixels(frameBuffer, true, 0, bannerSprites[spriteIndex].w,
                            17 + effectSprites[spriteIndex].x,
                            effectSprites[spriteIndex].y - screenOffsetY,
                            bannerSprites[spriteIndex].w, bannerSprites[spriteIndex].h, 0, 4444);
                }

                spriteIndex++;
            }

            if (restartFlag) {
                // The overlay covers three frames: levelTimer 0 uses the first colour, then 1 and
                // 2 use the second. It expects levelTimer to be 0 when restartFlag is set.
                directGraphics2.setARGBColor(levelTimer == 0 ? -1694564352 : 1090453504);
                altGraphics.fillRect(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);

                if (levelTimer++ > 1) {
                    restartFlag = false;
                }
            }

            // Off-screen drawing is shifted 15 pixels right, so backImage is copied back at x =
            // -15.
            directGraphics.drawImage(backImage, -15, screenOffsetY, anchor, 0);
        } catch (Exception e) {
        }
    }

    /**
     * Forces a repaint of the canvas, showing it again first if it was paused.
     */
    public final void refresh() {
        // When requestRepaint has set paused, the canvas is made current again before painting.
        if (paused) {
            paused = false;
            Display.getDisplay(Mines_Test.app).setCurrent(this);
        }

        repaint();
        serviceRepaints();
    }

    public final void requestRepaint() {
        paused = true;
    }

    public final void onHide()
    {
    }

    private static final void loadSound() {
        try {
            // Resource layout: one count byte, then for each entry a little-endian 16-bit length
            // and that many bytes. For example, 0x10 0x01 gives 272.
            InputStream is = lock.getClass().getResourceAsStream(SOUND_RESOURCE);
            soundCount = (byte) is.read();
            levelData = new byte[soundCount][];

            for (int i = 0; i < soundCount; i++) {
                // Lengths above 32767 turn negative as a short. The array allocation then throws,
                // ending the load in the catch below.
                short size = (short) ((is.read() & 0xff) + ((is.read() & 0xff) << 8));
                levelData[i] = new byte[size];
                is.read(levelData[i], 0, size);
            }

            // The Sound object is created from entry 0 and re-initialised on every call to
            // playSound.
            sound = new Sound(levelData[0], Sound.FORMAT_TONE);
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
                // Stopping first lets a new tone replace one still playing. If loading failed,
                // sound is null and the exception is swallowed below, so playback stays silent.
                if (sound.getState() == Sound.SOUND_PLAYING) {
                    sound.stop();
                }

                sound.init(levelData[soundNum], Sound.FORMAT_TONE);
                // 255 is the top of the Sound gain range.
                sound.setGain(255);
                sound.play(1);
            } catch (Exception e) {
            }
        }
    }

    private static final void drawMenu() {
        if (menuImage == null) {
            // loadImage hands its result back through loadedImage. The menu image is loaded once
            // and kept.
            loadImage(menuImage, 3);
            menuImage = loadedImage;
            animFrame2 = 0;
        }

        graphics.drawImage(menuImage, 0, 0, anchor);

        for (int i = 0; i < coinCount2; i++) {
            // Bit 4 + i of records[0] marks level i. Marked levels get selectSprite, others a
            // filled circle with an outline.
            if ((records[0] >> (4 + i) & 1) != 0) {
                activeDirect = directGraphics;
                drawSprite(selectSprite, menuPositions[i][0], menuPositions[i][1],
                        0, 0, 1);
            } else {
                graphics.setColor(-987008);
                graphics.fillArc(menuPositions[i][0], menuPositions[i][1], 5, 5, 0, 359);
                graphics.setColor(-16777216);
                graphics.drawArc(menuPositions[i][0] - 1, menuPositions[i][1] - 1, 6, 6, 0, 359);
            }

            if (levelIndex2 == i) {
                if (blink) {
                    cursorSprite.x = menuPositions[i][0] - 2;
                    cursorSprite.y = menuPositions[i][1] - 1;
                    cursorSprite.visible = true;
                } else {
                    cursorSprite.visible = false;
                }
            }
        }

        // Levels from coinCount2 to 9 get a plain dot. coinCount2 must not exceed 10, the size of
        // menuPositions.
        for (int i = coinCount2; i < 10; i++) {
            graphics.setColor(-1415936);
            graphics.fillArc(menuPositions[i][0], menuPositions[i][1], 5, 5, 0, 359);

            if (levelIndex2 == i) {
                if (blink) {
                    cursorSprite.x = menuPositions[i][0] - 2;
                    cursorSprite.y = menuPositions[i][1] - 2;
                    cursorSprite.visible = true;
                } else {
                    cursorSprite.visible = false;
                }
            }
        }

        // Toggling on each call makes the cursor show on every other frame.
        blink = !blink;
    }

    private static final void drawScoreboard() {
        drawElements();
        activeDirect = directGraphics;

        // A rank is highlighted only on the table for the current difficulty.
        if (rank == 1 && levelIndex == difficulty) {
            drawSprite(selectSprite, 26, 30, 0, 0, 1);
        }

        drawText("1", 32, 30);
        // Each level's five scores sit at records[levelIndex * 5 + 1] through records[levelIndex *
        // 5 + 5], after the flag word in records[0]. They are shown times 100, so 37 prints as
        // 3700.
        drawText("" + (100 * records[levelIndex * 5 + 1]), 43, 30);

        if (rank == 2 && levelIndex == difficulty) {
            drawSprite(selectSprite, 5, 40, 0, 0, 1);
        }

        drawText("2", 11, 40);
        drawText("" + (100 * records[levelIndex * 5 + 2]), 22, 40);

        if (rank == 3 && levelIndex == difficulty) {
            drawSprite(selectSprite, 51, 40, 0, 0, 1);
        }

        drawText("3", 57, 40);
        drawText("" + (100 * records[levelIndex * 5 + 3]), 68, 40);

        if (rank == 4 && levelIndex == difficulty) {
            drawSprite(selectSprite, 5, 50, 0, 0, 1);
        }

        drawText("4", 11, 50);
        drawText("" + (100 * records[levelIndex * 5 + 4]), 22, 50);

        if (rank == 5 && levelIndex == difficulty) {
            drawSprite(selectSprite, 51, 50, 0, 0, 1);
        }

        drawText("5", 58, 50);
        drawText("" + (100 * records[levelIndex * 5 + 5]), 68, 50);

        // Only indexes 10, 11 and 12 have a title beyond the numbered levels. A larger index shows
        // none.
        if (levelIndex < 10) {
            drawText("LEVEL " + (levelIndex + 1), 32, 8);
        } else {
            switch (levelIndex) {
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
     * Generates a random number between range1 and range2 inclusive.
     *
     * @param range1 Minimum value (inclusive)
     * @param range2 Maximum value (inclusive)
     * @return Random integer between range1 and range2
     */
    private static final int randomBetween(int range1, int range2) {
        // range2 must be at least range1. For the range 1..3 the result is 1 + |n| % 3.
        int range = range1 + Math.abs(random.nextInt()) % (range2 - range1 + 1);
        return range;
    }

    public static final void resetGame() {
        introDone = true;
        arcadeStarted = false;
        energy2 = 100;
        ready = true;
        buttonIndex = 0;
        pulseCount = 0;
        transitionIndex = 0;
        bounceCount = 0;
        letterIndex = 0;
        hitCooldown = 4;
        state = 0;
        // With initialized false, advanceState does nothing until it is set again.
        initialized = false;
        animStep = 10;
        blinkToggle = 0;

        enemyCount = (byte) randomBetween(labelIndexA, labelIndexB);
    }

    public static final void advanceState() {
        if (!initialized || arcadeStarted) {
            return;
        }

        if (isAutoPlay)
            return; 

        // States 2, 3 and 5 are entered here but advanced elsewhere.
        switch (state) {
            case 0: {
                timerA = (byte) randomBetween(1, 3);
                state = 1;
                letterIndex = 0;
                menuCount = 0;
                break;
            }

            case 1: {
                buttonIndex = (byte) ((buttonIndex + 1) % 2);

                // This is a post-decrement, so timerA = 2 fires on the third call.
                if (timerA-- <= 0) {
                    if (enemyCount == 0) {
                        byte i = 0;

                        // Finds the first life still below 6. The game moves to state 3 only when
                        // all lives are full and hasRecords() is false.
                        while (i < lives.length && lives[i] >= 6) {
                            i++;
                        }

                        if (i < lives.length || hasRecords()) {
                            break;
                        }

                        state = 3;
                        transitionIndex = 1;
                    } else {
                        state = 2;
                        enemyCount--;
                        submode = (byte) randomBetween(0, 5);
                        letterIndex = 0;
                        menuCount = 0;
                    }
                }

                break;
            }

            case 4: {
                // This is a pre-decrement, so a selectedLabel of 3 moves on at the third call.
                if (--selectedLabel <= 0) {
                    transitionIndex = 2;
                    state = 5;
                }

                break;
            }
        }
    }

    private static final boolean hasPendingSlots() {
        for (byte i = 0; i < 3; i++) {
            // Only slots in steps 7 to 14 are tested. The fade and animation checks run only when
            // no slot matches.
            if (slotStates[i] >= 7 && slotStates[i] < 15) {
                if (checkSlot(i)) {
                    return true;
                }
            }
        }

        return (fadeTimer >= 4 && fadeTimer < 19 && checkGain()) || (animFrame >= 0 && animFrame < 15 && checkAlt());
    }

    /**
     * Counts up to five running items: each unfinished slot, the fade while fadeTimer < 19, and
     * the stage animation while animFrame < 15.
     */
    private static final byte countActive() {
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
        // White is the default colour. A hit frame switches to red before the corner lines below
        // are drawn.
        altGraphics.setColor(0xFFFFFF);

        // A hit clears isSoundOn, so held slots and animation resume.
        if (shakeFlag || handlePointer()) {
            shakeFlag = false;
            isSoundOn = false;

            // The hit sound plays only once the cooldown has run out.
            if (hitCooldown >= 4) {
                hitCooldown = 0;
                playSound((byte) 12);
                altGraphics.setColor(0xFF0000);
            }

            if (handlePointer()) {
                drawCursor();
            }
        }

        cursorX += driftX;
        cursorY += driftY;

        // Keeps the cursor within x 31..96 and y 29..57.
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

        // Draws four corner strokes, each cursorSpeed away from the centre.
        altGraphics.drawLine(cursorX - cursorSpeed, cursorY - (cursorSpeed >> 1),
                cursorX - (cursorSpeed >> 1), cursorY - cursorSpeed);
        altGraphics.drawLine(cursorX + cursorSpeed, cursorY - (cursorSpeed >> 1),
                cursorX + (cursorSpeed >> 1), cursorY - cursorSpeed);
        altGraphics.drawLine(cursorX - cursorSpeed, cursorY + (cursorSpeed >> 1),
                cursorX - (cursorSpeed >> 1), cursorY + cursorSpeed);
        altGraphics.drawLine(cursorX + cursorSpeed, cursorY + (cursorSpeed >> 1),
                cursorX + (cursorSpeed >> 1), cursorY + cursorSpeed);

        if (cursorX <= 52) {
            lane = 0;
        } else if (cursorX >= 70) {
            lane = 4;
        } else {
            lane = 2;
        }

        // Lanes are 0, 2 or 4 by x, plus 1 below y 43. For example, x = 60, y = 50 gives lane 3.
        lane = (byte) (lane + (cursorY <= 43 ? 0 : 1));

        // After a hit, counts 0 to 2 call resetSelection. Count 3 draws the HUD and restores any
        // saved cursor position with speed 4. The counter then stays at 4.
        if (hitCooldown < 4) {
            if (hitCooldown < 3) {
                resetSelection();
            } else {
                drawHud();

                if (hasCursorSaved) {
                    cursorX = prevTouchX;
                    cursorY = prevTouchY;
                    hasCursorSaved = false;
                    cursorSpeed = 4;
                }
            }

            hitCooldown++;
        } else {
            drawHud();

            if (!isSoundOn) {
                blinkToggle = (blinkToggle + 1) % 2;
            }
        }
    }

}
