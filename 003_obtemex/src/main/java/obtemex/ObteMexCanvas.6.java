package obtemex;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

class ObteMexCanvas extends FullCanvas implements Runnable {

    // sprites
    static Sprite spareSprite = new Sprite();
    static Sprite[] leftRider = new Sprite[6];
    static Sprite[] rightRider = new Sprite[6];
    static Sprite[] actionFrames = new Sprite[4];
    static Sprite[] targetFrames = new Sprite[5];
    static Sprite[] particleSprites = new Sprite[5];
    static Sprite propSprite;
    static Sprite introSprite = new Sprite();
    static Sprite[] enemyParts = new Sprite[2];
    static Sprite[] heroParts = new Sprite[4];
    static Sprite[] bodyParts = new Sprite[2];
    static Sprite[] headFrames = new Sprite[4];
    static Animation animation;
    static byte currentItem;
    static final String[] menuLabels = {"Arcade", "Start", "Sound is off", "Sound is on", "Classic", "Shooting", "Restart",
            "Resume", "Xtreme", "Highscores", "Main menu", "Help", "Exit", "About", "Ultimate", "Back"};
    // per particle frame: x step, y step, offset of the mirrored copy
    static byte[] particleSteps = {0, 0, 2, 1, -7, 9, -7, -1, 0, 8, -1, 9, -5, 0, 0};
    /**
     * There are twenty particle slots; particleX, particleY and particleFrame must keep the same
     * length.
     */
    static byte[] particleX = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    static byte[] particleY = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    // -1 = free slot, <= -2 = delayed start, 0..4 = animation frame
    static byte[] particleFrame = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    /**
     * These are (x, y) pairs per action step, for at most 8 steps.
     */
    static byte[] actionPositions = {67, 45, 66, 48, 68, 45, 67, 38, 69, 38, 69, 36, 70, 42, 70, 44};
    static byte[] actionBasePositions = {50, 44, 50, 45, 49, 45, 49, 46, 50, 47, 49, 47, 49, 46, 49, 45};
    /**
     * These are (enemy y, hero y) offset pairs per action step.
     */
    static byte[] bobOffsets = {1, 1, 3, 2, 1, 1, -2, -1, -3, 0, -2, 1, -3, 0, -2, -1};
    static short[] colorTable = new short[280];
    static Graphics screenGraphics;
    static byte screenMode;
    static boolean isRunning;
    static boolean isShown;
    static boolean isSoundOn;
    static byte difficulty;
    static int score;
    static byte comboLevel;
    static short comboCount;
    // pixel buffer that images are decoded into
    static short[] pixelBuffer = new short[6240];
    static byte targetIndex = 0;
    static byte statusCode;
    static boolean bonusActive;
    static DirectGraphics particleGraphics;
    static Graphics hudGraphics;
    static int prevCursorX;
    static int prevCursorY;
    static boolean cursorSnapped;
    static byte fadeLevel;
    static boolean inputEnabled = false;
    static byte gameState;
    static boolean gameStarted = false;
    static boolean bossDefeated = false;
    static int enemyHealth = 100;
    static byte damagePerHit;
    static boolean showHint = true;
    static byte bobPhase = 0;
    static byte headFrame = 0;
    static byte slideStep = 0;
    static byte actionStep = 0;
    static Sprite bannerSprite;
    static byte[] actionSequence;
    /**
     * targetX and targetY hold five frame positions per target kind, indexed kind * 5 + frame.
     */
    static byte[] targetX;
    static byte[] targetY;
    static byte targetLevel = 0;
    static int riderPose = 4;
    static int startPose;
    static byte[] startPosMiddle = {-5, 40, 53, 42, -5, 41, 53, 41};
    static byte[] startPosLeft = {-17, 23, 34, 38, -17, 22, 36, 39};
    static byte[] startPosRight = {13, 38, 64, 23, 13, 39, 64, 22};
    static byte[] posesMiddle = {-13, 49, 42, 61, 49, 61, 46, 56, 53, 56, 0, 0, -9, 44, 68, 54, 75, 54, 72, 59, 79, 59, 64, 48,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 57, 44};
    static byte[] posesLeft = {-26, 31, 30, 41, 37, 41, 34, 36, 41, 36, 0, 0, -20, 26, 54, 56, 61, 56, 51, 52, 58, 52, 43, 46,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 39, 43};
    static byte[] posesRight = {4, 46, 59, 56, 66, 56, 62, 52, 69, 52, 0, 0, 9, 42, 83, 41, 90, 41, 79, 36, 86, 36, 74, 31, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 66, 25};
    static byte calmMin;
    static byte calmMax;
    static byte calmValue = (byte) randomBetween(calmMin, calmMax);
    static byte bossMin;
    static byte bossMax;
    static byte bossValue;
    static byte phase = 0;
    static byte actionType = 0;
    static int cursorX = 62;
    static int cursorY = 43;
    static boolean cursorLocked;
    static boolean shotPending;
    static int introStep = 4;
    /**
     * There are four intro records of (left x, left y, right x, right y).
     */
    static byte[] introPositions = {-18, 58, 61, 55, -12, 51, 53, 41, -5, 41, 49, 38, -2, 38, 52, 41};
    static byte layout;
    /**
     * The size is 4 normally and 8 while snapped to a target or the boss.
     */
    static byte cursorSize = 4;
    static DirectGraphics spriteGraphics;
    static boolean enemyHit = false;
    public static boolean tick = false;
    public static boolean introShown = false;
    static boolean introForward = true;
    static byte particleIndex;
    static int flipFlags;
    static byte deathFrames;
    // 0..4 = animation frame, 5 = finished, 6 = free slot
    static byte[] targetState = {6, 6, 6};
    static byte[] targetKind = {0, 0, 0};
    static byte flashCounter;
    /**
     * This palette replaces the enemy's own on flash frames.
     */
    static short[] flashPalette = {3855, -256, -256, -256, -256, -256, -256, -256, -256};

    /**
     * Poses are 12-byte records: [0,1] left rider x, y; [2..5] prop x, y and mirrored x, y for
     * layouts 0 and 4; [6..9] the same for layouts 1 and 5; [10,11] right rider x, y. Each array
     * holds three records, so riderPose must be 0..2 here.
     */
    private static final void placeRiders() {
        // yShift is -3 for layout 2, so its y values come out 3 greater than layout 3's.
        byte yShift = (byte) -(layout == 2 ? 3 : 0);
        Sprite leftMarker = leftRider[5];
        rightRider[5].visible = false;
        leftMarker.visible = false;
        switch (layout) {
            case 0:
            case 1:
                // An x of 0 leaves that rider where it is, and a y of 0 at [3] skips the prop.
                if (posesLeft[riderPose * 12 + 0] != 0) {
                    leftRider[4].x = posesLeft[riderPose * 12 + 0];
                    // Layouts 1 and 5 take their y values from posesMiddle.
                    leftRider[4].y = layout == 0 ? (int) posesLeft[riderPose * 12 + 1] : (int) posesMiddle[riderPose * 12 + 1];
                }
                if (posesLeft[riderPose * 12 + 10] != 0) {
                    rightRider[4].x = posesLeft[riderPose * 12 + 10];
                    rightRider[4].y = layout == 0 ? (int) posesLeft[riderPose * 12 + 11] : (int) posesMiddle[riderPose * 12 + 11];
                }
                if (posesLeft[riderPose * 12 + 3] != 0) {
                    if (layout == 0) {
                        drawSprite(propSprite, posesLeft[riderPose * 12 + 2], posesLeft[riderPose * 12 + 3], posesLeft[riderPose * 12 + 4], posesLeft[riderPose * 12 + 5], 17);
                        // break skips the layout-1 prop draw below.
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
                    leftRider[4].y = layout == 4 ? (int) posesRight[riderPose * 12 + 1] : (int) posesMiddle[riderPose * 12 + 1];
                }
                if (posesRight[riderPose * 12 + 10] != 0) {
                    rightRider[4].x = posesRight[riderPose * 12 + 10];
                    rightRider[4].y = layout == 4 ? (int) posesRight[riderPose * 12 + 11] : (int) posesMiddle[riderPose * 12 + 11];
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
        // This must follow the switch, because the slot-5 marker sits 14 right and 6 below the
        // slot-4 sprite as just placed. Pose 0 marks the left rider, pose 1 the right, and other
        // poses neither.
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

    /**
     * Start positions use 4-byte records (left x, y, right x, y). Two records per array means
     * startPose is 0 or 1. Layout 2 uses y minus 3 against layout 3.
     */
    private static final void placeRidersAtStart() {
        Sprite leftMarker = leftRider[5];
        rightRider[5].visible = false;
        leftMarker.visible = false;
        switch (layout) {
            case 0:
            case 1:
                leftRider[4].x = startPosLeft[startPose * 4 + 0];
                leftRider[4].y = layout == 0 ? (int) startPosLeft[startPose * 4 + 1] : (int) startPosMiddle[startPose * 4 + 1];
                rightRider[4].x = startPosLeft[startPose * 4 + 2];
                rightRider[4].y = layout == 0 ? (int) startPosLeft[startPose * 4 + 3] : (int) startPosMiddle[startPose * 4 + 3];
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
                leftRider[4].y = layout == 4 ? (int) startPosRight[startPose * 4 + 1] : (int) startPosMiddle[startPose * 4 + 1];
                rightRider[4].x = startPosRight[startPose * 4 + 2];
                rightRider[4].y = layout == 4 ? (int) startPosRight[startPose * 4 + 3] : (int) startPosMiddle[startPose * 4 + 3];
                break;
            default:
                break;
        }
    }

    public static final void shoot() {
        if (phase == 4) {
            return;
        }
        hitTarget(true);
        playSound((byte) 14);
        spawnParticle(cursorX, cursorY, 0);
        // A higher targetLevel adds side puffs below the shot, delayed by 2 and 3 calls.
        if (targetLevel > 2) {
            spawnParticle(cursorX - 6, cursorY + 6, -4);
        }
        if (targetLevel > 3) {
            spawnParticle(cursorX + 6, cursorY + 6, -5);
        }
    }

    private static final void clearParticles() {
        for (int i = 0; i < particleFrame.length; i++) {
            particleFrame[i] = -1;
        }
    }

    private static final boolean hasParticles() {
        for (int i = 0; i < particleFrame.length; i++) {
            // Only particles showing a frame count; delayed ones do not.
            if (particleFrame[i] > -1) {
                return true;
            }
        }
        return false;
    }

    public static final boolean checkEnemyHit() {
        if (phase == 4) {
            // cursorSize falls back to 4 on every boss-phase check and becomes 8 only on a hit.
            cursorSize = 4;
            if (bossDefeated) {
                return false;
            }
            if (cursorX >= enemyParts[1].x - 10 && cursorX <= enemyParts[1].x + 10 && cursorY >= enemyParts[1].y
                    && cursorY <= enemyParts[1].y + enemyParts[1].h) {
                // Only the first hit records the enemy centre. Later hits leave prevCursorX and
                // prevCursorY alone while cursorSnapped stays set.
                if (!cursorSnapped) {
                    prevCursorX = enemyParts[1].x;
                    prevCursorY = enemyParts[1].y + enemyParts[1].h / 2;
                    cursorSnapped = true;
                    cursorSize = 8;
                }
                enemyHit = true;
                // Defeat is judged from health minus one hit because enemyHealth itself is only
                // lowered when drawScene next draws the boss. drawScene uses the same test as its
                // alive check.
                if (enemyHealth - damagePerHit <= 0) {
                    bossDefeated = true;
                    // Eighteen particles fill most of the 20 slots. spawnParticle drops any that
                    // find no free slot, so particles already on screen can cut this burst short.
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
        // Every draw decodes into the shared pixelBuffer before drawing. 4444 selects 16-bit ARGB
        // 4444 pixels, 0x2000 is a horizontal flip and 16384 a vertical flip.
        loadImage(sprite.pixels, sprite.palette, sprite.format);
        if ((flags & 1) != 0) {
            spriteGraphics.drawPixels(pixelBuffer, true, 0, sprite.w, x, y, sprite.w, sprite.h, (flags & 0x100) != 0 ? 16384 : 0, 4444);
        }
        if ((flags & 0x10) != 0) {
            spriteGraphics.drawPixels(pixelBuffer, true, 0, sprite.w, mirrorX, mirrorY, sprite.w, sprite.h, ((flags & 0x100) != 0 ? 16384 : 0) | 0x2000, 4444);
        }
    }

    /**
     * introPositions is played one record per call for steps 0..3; a value above 3 means idle.
     * Backward runs read records 3..0 by mirroring the index, so step 1 reads record 2.
     */
    public static final void stepIntro() {
        if (introStep > 3) {
            return;
        }
        if (!introForward) {
            introStep = 3 - introStep;
            // A fade of 19 is left alone, while lower positive levels drop by 5 per backward step.
            // If the level stays positive during a bonus or in gameState 9, the combo is reset.
            if (fadeLevel > 0 && fadeLevel < 19) {
                fadeLevel -= 5;
                if (fadeLevel > 0 && (bonusActive || gameState == 9)) {
                    comboCount = 0;
                    statusCode = 12;
                    updateStatus();
                }
            }
        }
        for (int i = 0; i < 5; i++) {
            Sprite leftPart = leftRider[i];
            rightRider[i].visible = false;
            leftPart.visible = false;
        }
        leftRider[4].visible = true;
        rightRider[4].visible = true;
        leftRider[4].x = introPositions[introStep * 4 + 0];
        leftRider[4].y = introPositions[introStep * 4 + 1];
        rightRider[4].x = introPositions[introStep * 4 + 2];
        rightRider[4].y = introPositions[introStep * 4 + 3];
        if (!introForward) {
            // The mirror is undone before the increment, so introStep always counts up and stops
            // at 4 in both directions.
            introStep = 3 - introStep;
        }
        introStep++;
        if (introStep == 4) {
            if (introForward) {
                playSound((byte) 13);
                cursorX = 62;
                cursorY = 43;
                shotPending = false;
                cursorLocked = false;
                riderPose = 4;
                clearParticles();
            }
            // Input and gameStarted follow the direction: true after a forward run, false after a
            // backward one.
            inputEnabled = gameStarted = introForward;
            if (!introForward) {
                // At the end of a backward run, all six parts of both riders are hidden except
                // slot 3, and the fade is set to 19.
                for (int i = 0; i < 6; i++) {
                    Sprite leftPart = leftRider[i];
                    rightRider[i].visible = false;
                    leftPart.visible = false;
                }
                Sprite leftPart = leftRider[3];
                rightRider[3].visible = true;
                leftPart.visible = true;
                fadeLevel = 19;
                return;
            }
        }
    }

    public static final void drawParticles(boolean redraw) {
        particleIndex = 0;
        while (particleIndex < particleFrame.length) {
            if (particleFrame[particleIndex] >= 0) {
                // Frame 5 means all five frames have been drawn. The slot is freed here without
                // drawing, so each particle shows for exactly five calls.
                if (particleFrame[particleIndex] >= 5) {
                    particleFrame[particleIndex] = -1;
                } else {
                    particleX[particleIndex] += particleSteps[particleFrame[particleIndex] * 3];
                    particleY[particleIndex] += particleSteps[particleFrame[particleIndex] * 3 + 1];
                    loadImage(particleSprites[particleFrame[particleIndex]].pixels, particleSprites[particleFrame[particleIndex]].palette, particleSprites[particleFrame[particleIndex]].format);
                    // The primary copy is drawn shifted left by the frame's mirror offset, and the
                    // mirrored copy at the particle's own x. With offset 0 only the primary is
                    // drawn.
                    particleGraphics.drawPixels(pixelBuffer, true, 0, particleSprites[particleFrame[particleIndex]].w, particleX[particleIndex] - particleSteps[particleFrame[particleIndex] * 3 + 2],
                            particleY[particleIndex], particleSprites[particleFrame[particleIndex]].w, particleSprites[particleFrame[particleIndex]].h, 0, 4444);
                    if (particleSteps[particleFrame[particleIndex] * 3 + 2] != 0) {
                        // 8192 is a horizontal flip; frame 1 uses 24576, which adds the vertical
                        // flip.
                        particleGraphics.drawPixels(pixelBuffer, true, 0, particleSprites[particleFrame[particleIndex]].w, particleX[particleIndex], particleY[particleIndex], particleSprites[particleFrame[particleIndex]].w,
                                particleSprites[particleFrame[particleIndex]].h, particleFrame[particleIndex] == 1 ? 24576 : 8192, 4444);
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
        drawSprite(heroParts[0], heroParts[0].x, heroParts[0].y + bobPhase, heroParts[0].x + 8, heroParts[0].y + bobPhase, 17);
        drawSprite(enemyParts[0], enemyParts[0].x, enemyParts[0].y - bobPhase, enemyParts[0].x + 3, enemyParts[0].y - bobPhase, 17);
    }

    private static final void spawnParticle(int x, int y, int startFrame) {
        int slot;
        // Only free slots (-1) are taken, not delayed or live ones. With all 20 busy, the particle
        // is dropped.
        for (slot = 0; slot < particleFrame.length && particleFrame[slot] != -1; slot++) {}
        if (slot == particleFrame.length) {
            return;
        }
        // Coordinates are stored as bytes, so values outside -128..127 wrap.
        particleX[slot] = (byte) x;
        particleY[slot] = (byte) y;
        particleFrame[slot] = (byte) startFrame;
    }

    private static final boolean hitTarget(boolean consume) {
        byte slot = 0;
        while (true) {
            if (slot >= targetState.length) {
                return false;
            }
            // A live target (state below 5) is hit with 2 pixels of slack left, right and below,
            // and 5 above. The lowest matching slot wins.
            if (targetState[slot] < 5 && cursorX >= targetX[targetKind[slot] * 5 + targetState[slot]] - 2
                    && cursorX <= targetX[targetKind[slot] * 5 + targetState[slot]] + targetFrames[targetState[slot]].w + 2 && cursorY >= targetY[targetKind[slot] * 5 + targetState[slot]] - 3 - 2
                    && cursorY <= targetY[targetKind[slot] * 5 + targetState[slot]] + targetFrames[targetState[slot]].h + 2) {
                break;
            }
            slot++;
        }
        prevCursorX = cursorX;
        prevCursorY = cursorY;
        // Snap to the centre of the target's current frame. For example, a frame at x 40 with
        // width 20 puts the cursor at x 50.
        cursorX = targetX[targetKind[slot] * 5 + targetState[slot]] + targetFrames[targetState[slot]].w / 2;
        cursorY = targetY[targetKind[slot] * 5 + targetState[slot]] + targetFrames[targetState[slot]].h / 2;
        cursorSnapped = true;
        cursorSize = 8;
        // With consume false this only snaps the cursor. shoot passes true, so the hit target's
        // slot is freed at once.
        if (consume) {
            targetState[slot] = 6;
        }
        return true;
    }

    private static final void spawnTarget(byte kind) {
        int slot;
        // Only slots at 6 are free. With all three in use, the new target is dropped.
        for (slot = 0; slot < targetState.length && targetState[slot] != 6; slot++) {}
        if (slot == targetState.length) {
            return;
        }
        targetState[slot] = 0;
        targetKind[slot] = kind;
    }

    private static final void drawTarget(byte slot) {
        if (targetState[slot] < 5) {
            // Kinds 0 and 1 draw the mirrored copy (flag 16) at the given spot, and other kinds
            // draw the plain copy (flag 1).
            drawSprite(targetFrames[targetState[slot]], targetX[targetKind[slot] * 5 + targetState[slot]], targetY[targetKind[slot] * 5 + targetState[slot]], targetX[targetKind[slot] * 5 + targetState[slot]],
                    targetY[targetKind[slot] * 5 + targetState[slot]], targetKind[slot] > 1 ? 1 : 16);
        }
        // State advances only on tick frames: 0..4 are visible, 5 is hidden, and 6 triggers the
        // burst below.
        if (tick) {
            targetState[slot]++;
        }
        if (targetState[slot] == 6) {
            if (comboCount > 1) {
                targetIndex = 8;
                comboLevel = 3;
            }
            // The burst is placed from the kind's frame-4 position, and targetIndex goes back to 0
            // afterwards.
            targetIndex = (byte) (targetKind[slot] * 5 + 4);
            spawnParticle(targetX[targetIndex] + 20, targetY[targetIndex] + 14, 0);
            spawnParticle(targetX[targetIndex] + 14, targetY[targetIndex] + 26, -4);
            spawnParticle(targetX[targetIndex] + 26, targetY[targetIndex] + 26, -5);
            spawnParticle(targetX[targetIndex] + 32, targetY[targetIndex] + 20, -4);
            spawnParticle(targetX[targetIndex] + 8, targetY[targetIndex] + 20, -5);
            targetIndex = 0;
            updateStatus();
        }
    }

    public static final void drawScene() {
        if (gameStarted && showHint) {
            showHint = false;
        }
        if (!introShown) {
            introShown = true;
            drawSprite(introSprite, 54, 44, 63, 44, 17);
            onIntroShown();
            deathFrames = 0;
        }
        // Bob toggles between 0 and 1 on every call, except while an action sequence is still
        // playing, when bobOffsets moves the hero and enemy instead.
        if (phase != 2 || actionStep >= actionSequence.length) {
            bobPhase = bobPhase > 0 ? (byte) 0 : (byte) 1;
        }
        if (phase < 3) {
            drawSprite(bodyParts[0], bodyParts[0].x, bodyParts[0].y + bobPhase, bodyParts[0].x + 4, bodyParts[0].y + bobPhase, 17);
            drawSprite(headFrames[headFrame], headFrames[headFrame].x, headFrames[headFrame].y, headFrames[headFrame].x + 8, headFrames[headFrame].y, 17);
        }
        switch (phase) {
            case 1:
                drawSprite(actionFrames[0], actionFrames[0].x, actionFrames[0].y + bobPhase, actionFrames[0].x - 21, actionFrames[0].y + bobPhase, 17);
                drawHeroAndEnemy();
                break;
            case 2:
                if (actionStep < actionSequence.length) {
                    byte frame = actionSequence[actionStep];
                    // Each step reads one pair from bobOffsets and the position tables. They hold
                    // 8 pairs, so an actionSequence longer than 8 steps runs past them.
                    heroParts[0].y = 43 + bobOffsets[(actionStep << 1) + 1];
                    enemyParts[0].y = 40 + bobOffsets[actionStep << 1];
                    drawHeroAndEnemy();
                    // This is drawSprite's 0x100 bit, so steps 3 and 4 are drawn upside down.
                    flipFlags = actionStep > 2 && actionStep < 5 ? 256 : 0;
                    switch (actionType) {
                        case 0:
                        case 1:
                            // 124 - x - w mirrors a sprite of width w about x = 62. For example, x
                            // 67 and width 10 give 47.
                            drawSprite(actionFrames[frame], 0, 0, 124 - actionPositions[actionStep << 1] - actionFrames[frame].w,
                                    actionPositions[(actionStep << 1) + 1], 0x10 | flipFlags);
                            drawSprite(actionFrames[0], 124 - actionBasePositions[actionStep << 1] - actionFrames[frame].w, actionBasePositions[(actionStep << 1) + 1], 0, 0, 1);
                            break;
                        case 2:
                        case 3:
                            drawSprite(actionFrames[frame], actionPositions[actionStep << 1], actionPositions[(actionStep << 1) + 1],
                                    124 - actionPositions[actionStep << 1] - actionFrames[frame].w, actionPositions[(actionStep << 1) + 1],
                                    flipFlags | 0x11);
                            break;
                        case 4:
                        case 5:
                            drawSprite(actionFrames[0], 0, 0, actionBasePositions[actionStep << 1], actionBasePositions[(actionStep << 1) + 1], 16);
                            drawSprite(actionFrames[frame], actionPositions[actionStep << 1], actionPositions[(actionStep << 1) + 1], 0, 0, flipFlags | 1);
                            break;
                        default:
                            break;
                    }
                    actionStep++;
                    // After the last step, hero and enemy return to rows 43 and 40, frame
                    // targetLevel of this kind is shown, and a live target of kind actionType
                    // starts.
                    if (actionStep == actionSequence.length) {
                        heroParts[0].y = 43;
                        enemyParts[0].y = 40;
                        drawSprite(targetFrames[targetLevel], targetX[actionType * 5 + targetLevel], targetY[actionType * 5 + targetLevel], targetX[actionType * 5 + targetLevel], targetY[actionType * 5 + targetLevel],
                                actionType > 1 ? 1 : 16);
                        spawnTarget(actionType);
                        phase = 0;
                    }
                }
                break;
            case 3:
                drawSprite(heroParts[slideStep], heroParts[slideStep].x - (slideStep == 1 ? 19 : 26), heroParts[slideStep].y, heroParts[slideStep].x, heroParts[slideStep].y, 17);
                // slideStep moves only on frames where tick is set.
                slideStep = tick ? (byte) (slideStep + 1) : slideStep;
                // Slide-in ends once slideStep passes 2. Phase 4 then draws heroParts[3].
                if (slideStep > 2) {
                    phase = 4;
                    bossValue = (byte) randomBetween(bossMin, bossMax);
                }
                break;
            case 4:
                drawSprite(bodyParts[1], bodyParts[1].x - 12, bodyParts[1].y + bobPhase, bodyParts[1].x, bodyParts[1].y + bobPhase,
                        17);
                drawSprite(headFrames[2 + bobPhase], headFrames[2].x - bobPhase, headFrames[2].y, headFrames[2].x + bobPhase + 22, headFrames[2].y, 17);
                // After defeat, deathFrames counts frames: the banner is dropped after 3,
                // heroParts[3] after 5 and the enemy after 8.
                if (enemyHealth - damagePerHit > 0 || deathFrames < 5) {
                    drawSprite(heroParts[3], heroParts[3].x - 22, heroParts[3].y - bobPhase, heroParts[3].x, heroParts[3].y - bobPhase, 17);
                }
                // a hit enemy blinks by swapping in the flash palette every other frame
                if (enemyHit) {
                    if (flashCounter % 2 == 0) {
                        savedPalette = enemyParts[1].palette;
                        enemyParts[1].palette = flashPalette;
                    } else {
                        enemyParts[1].palette = savedPalette;
                    }
                    flashCounter++;
                } else {
                    // If the hit ends while the flash palette is swapped in (odd count), the saved
                    // palette is put back first, or the enemy would keep the flash colours.
                    if (flashCounter % 2 != 0) {
                        enemyParts[1].palette = savedPalette;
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
                if (enemyHealth - damagePerHit > 0) {
                    // enemy health bar
                    hudGraphics.setColor(-16777216);
                    hudGraphics.drawRect(104, 31, 3, 41);
                    hudGraphics.setColor(-16715664);
                    hudGraphics.fillRect(105, 32, 2, 40);
                    hudGraphics.setColor(-1044336);
                    // The bar is 40 pixels tall for 100 health, and the red part is the share
                    // already lost. For example, health 75 gives (100 - 75) * 4 / 10 = 10 pixels.
                    // Integer division means a loss under 3 health shows as 0 pixels.
                    hudGraphics.fillRect(105, 32, 2, (100 - enemyHealth) * 4 / 10);
                    if (enemyHit) {
                        hudGraphics.setColor(-986992);
                        hudGraphics.fillRect(105, 32 + (100 - enemyHealth) * 4 / 10, 2, 2);
                        // Health drops here, after the bar is drawn, so the bar shows a hit one
                        // frame late. Clearing enemyHit makes each registered hit cost
                        // damagePerHit once.
                        enemyHealth -= damagePerHit;
                        enemyHit = false;
                    }
                }
                break;
            case 5:
                drawSprite(heroParts[slideStep], heroParts[slideStep].x - (slideStep == 1 ? 19 : 26), heroParts[slideStep].y, heroParts[slideStep].x, heroParts[slideStep].y, 17);
                slideStep = tick ? (byte) (slideStep - 1) : slideStep;
                // Slide-out returns to phase 0 with a fresh calmValue.
                if (slideStep <= 0) {
                    phase = 0;
                    calmValue = (byte) randomBetween(calmMin, calmMax);
                }
                break;
            default:
                break;
        }
    }
}
