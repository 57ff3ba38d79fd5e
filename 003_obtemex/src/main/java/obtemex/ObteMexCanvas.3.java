package obtemex;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game canvas that keeps all its state in static fields. The int state picks the screen, and
 * keyPressed treats states 1 and 30 as play.
 */
class ObteMexCanvas extends FullCanvas implements Runnable {
    static Image backdropImage;
    static Image overlayImage;
    static Image panelImage;
    static Sprite auxSprite = new Sprite();
    static Sprite leftHudSprite = new Sprite();
    static Sprite rightHudSprite = new Sprite();
    static Sprite groundSprite = new Sprite();
    static Sprite[] leftSprites = new Sprite[6];
    static Sprite[] rightSprites = new Sprite[6];
    static Sprite pointerSprite;
    static Sprite[] frameSprites = new Sprite[4];
    static Sprite[] arrowSprites = new Sprite[2];
    static Sprite[] menuSprites = new Sprite[5];
    static Sprite[] panelSprites = new Sprite[5];
    static Sprite[] bonusSprites = new Sprite[4];
    static Sprite[] digitSprites = new Sprite[5];
    static Sprite[] lifeSprites = new Sprite[2];
    static Sprite playerSprite = new Sprite();
    static Sprite[] signalSprites = new Sprite[2];
    static Sprite[] effectSprites = new Sprite[4];
    static Sprite[] flagSprites = new Sprite[2];
    static Sprite[] sparkSprites = new Sprite[4];
    static Sprite bannerSprite = new Sprite();
    static Sprite logoSprite = new Sprite();
    static Sprite[] buttonSprites = new Sprite[2];
    static Actor upperFirst;
    static Actor leftTarget;
    static Actor rightTarget;
    static Actor lowerFirst;
    static Actor upperSecond;
    static Actor rider;
    static Actor lowerSecond;
    static Effect sideSwitchEffect;
    static Effect hitEffect;
    static Effect bonusEffect;
    static byte menuPage;
    static byte menuSelection;
    /**
     * Each row's length must equal the matching entry in menuPageSizes (7, 4, 4, 3, 4).
     * handleMenuKey wraps the selection by that size.
     */
    static byte[][] menuPageItems = {{0, 8, 3, 9, 11, 13, 12}, {7, 10, 3, 12}, {1, 7, 10, 12}, {6, 10, 12},
            {4, 5, 14, 15}};
    static byte[] menuPageSizes = {7, 4, 4, 3, 4};
    static boolean menuOpen = false;
    static boolean menuAvailable = false;
    static short[] levelData = new short[11];
    static byte[] layoutOffsets = {0, 0, 2, 1, -7, 9, -7, -1, 0, 8, -1, 9, -5, 0, 0};
    static short[] trackData = new short[280];
    static int textAnchor = 20;
    static Graphics graphics;
    static byte hintTicks;
    static boolean leftTrack;
    static boolean rightTrack;
    static byte switchTimer;
    static int distance;
    static boolean actionActive;
    static byte hitCount;
    static boolean looping = true;
    static boolean jumping;
    static boolean ducking;
    static int moveTimer;
    static int speed;
    static short targetsHit;
    static short gaugeShown;
    static short gaugeValue;
    static short gaugeSaved;
    static byte comboCount = 0;
    static int scrollX;
    static long stateStartTime = System.currentTimeMillis();
    static int bonusTicks = 0;
    static int levelScore;
    static int state = 100;
    static int returnState = 0;
    static byte savedLevel;
    static byte browseLevel;
    static boolean showTrack;
    static int countdown;
    static int leftHitTimer;
    static boolean leftHitShown;
    static int rightHitTimer;
    static boolean rightHitShown;
    static boolean stunned;
    static int tick = 0;
    static boolean challengeMode;
    static boolean hudVisible;
    static int jumpOffset;
    static boolean keyBusy = false;
    static byte loadProgress = 1;
    static int pausedSpeed;
    static boolean returnMenuAvailable;
    static boolean returnPending;
    static byte introStep = 0;
    static boolean introRunning = false;
    static boolean effectsOn = true;
    static byte flashTimer = 0;
    static boolean scoreVisible = true;
    static byte warningTicks = 0;
    static boolean levelSelectEnabled = true;
    static boolean introSkipped = false;
    static boolean crashed = false;
    static byte laneIndex;
    static boolean challengeLoaded;
    static byte comboLevel;
    static byte comboStep;
    static byte comboTimer;
    static int textPage;
    static byte textPageCount;
    static byte hintId;
    static int highlightIndex = 0;
    static int levelTime;
    static byte[][] bonusPatterns = new byte[3][];
    static byte gameOverStep;
    static long elapsedTime;
    static byte lives;
    static long gameOverTime;
    static boolean gameFinished;
    static int pressCursorX;
    static int pressCursorY;
    static boolean demoMode;
    static long keyPressTime;
    static long keyReleaseTime;
    static byte actionType;
    static boolean boosting;
    static short gaugeStart;
    static int startDelay = 0;
    static boolean levelEnding = false;
    static byte segmentCount;
    static byte segmentIndex;
    static byte spawnInterval;
    static byte spawnTimer;
    static boolean braking;
    static boolean eventPending = false;
    static boolean eventActive = false;
    static Vector actionQueue = new Vector<>();
    /**
     * The queue holds these two shared objects and keyPressed compares them by reference, so only
     * these instances match a queued token.
     */
    static Byte downToken = new Byte((byte) 1);
    static Byte upToken = new Byte((byte) 2);
    static boolean gateClosed = false;
    static boolean gateOpening = false;
    static boolean gateOpen = false;
    static short[] levelDataBackup = new short[11];
    static boolean[] bonusEnabled = {false, false, false};
    static byte pickupCount;
    static byte gemCount;
    static byte itemCount;
    static byte coinCount;
    static boolean warningLeft;
    static boolean warningRight;
    static boolean shaking = false;
    static byte animFrame = 0;
    static byte bonusStep;
    static byte[][] levelMap = null;
    static Image titleImage;
    static byte level;
    static int unlockedLevel;
    static boolean cursorMode = false;
    static boolean freshStart = false;
    static int fadeLevel = 100;
    static boolean fading = true;
    static int speedStep = 4;
    static int cursorX = 62;
    static int cursorY = 43;
    static int cursorDx = 0;
    static int cursorDy = 0;
    static boolean hintShown;
    static boolean hintDone;
    static int stamina = 4;
    static byte idleCountdown = 4;
    public static boolean fullRedraw = true;
    static byte[] slotTimers = {6, 6, 6};
    static byte[] slotStates = {0, 0, 0};
    static byte stageIndex;
    static boolean menuJustOpened = false;

    // Resets all per-run state before a level starts.
    public static final void resetLevel() {
        actionType = 0;
        resetRider();
        scrollX = 0;
        Sprite leftSprite4 = leftSprites[4];
        Sprite rightSprite4 = rightSprites[4];
        Sprite leftSprite5 = leftSprites[5];
        Sprite rightSprite5 = rightSprites[5];
        demoMode = false;
        rightSprite5.visible = false;
        leftSprite5.visible = false;
        rightSprite4.visible = false;
        leftSprite4.visible = false;
        eventPending = false;
        shaking = false;
        hintDone = false;
        hintShown = false;
        eventActive = false;
        warningRight = false;
        warningLeft = false;
        boosting = false;
        braking = false;
        levelEnding = false;
        gateClosed = false;
        gateOpening = false;
        gateOpen = false;
        crashed = false;
        stunned = false;
        rightTrack = false;
        leftTrack = false;
        jumping = false;
        ducking = false;
        actionActive = false;
        boolean[] bonusFlags0 = bonusEnabled;
        boolean[] bonusFlags1 = bonusEnabled;
        boolean[] bonusFlags2 = bonusEnabled;
        Sprite leftSprite3 = leftSprites[3];
        Sprite rightSprite3 = rightSprites[3];
        Sprite ground = groundSprite;
        Sprite rightHud = rightHudSprite;
        leftHudSprite.visible = true;
        rightHud.visible = true;
        ground.visible = true;
        rightSprite3.visible = true;
        leftSprite3.visible = true;
        hudVisible = true;
        scoreVisible = true;
        showTrack = true;
        // All three bonus flags are turned on here. On a retry, keyPressed turns off any flag
        // whose pattern is null after the level restarts.
        bonusFlags2[2] = true;
        bonusFlags1[1] = true;
        bonusFlags0[0] = true;
        effectsOn = true;
        looping = true;
        fullRedraw = true;
        cursorMode = false;
        freshStart = true;
        fadeLevel = 0;
        fading = false;
        moveTimer = 0;
        bonusTicks = 0;
        actionQueue.removeAllElements();
        // Starting at 6 keeps switchTimer outside the 0..5 window, so a same-side key starts no
        // track action until a switch resets it to 0.
        switchTimer = 6;
        laneIndex = 0;
        // Same value as resetRider sets.
        jumpOffset = -17;
        speed = 20;
        targetsHit = 0;
        comboCount = 0;
        distance = 0;
        hitCount = 0;
        warningTicks = 0;
        flashTimer = 0;
        rightHitTimer = 3;
        leftHudSprite.x = 3;
        leftHudSprite.y = 2;
        rightHudSprite.x = 81;
        rightHudSprite.y = 3;
        resetActors();
        speedStep = 4;
        animFrame = 0;
        segmentCount = 19;
        segmentIndex = 0;
        resetTrain();
        // Ducking needs stamina above 3, so a fresh level always allows it.
        stamina = 10;
        // Level 11 starts without the 30-tick start delay.
        if (level == 11) {
            startDelay = 0;
        } else {
            startDelay = 30;
        }
        buildTrack();
        spawnInterval = 15;
        spawnTimer = 0;
        pickupCount = 0;
        gemCount = 0;
        itemCount = 0;
        coinCount = 0;
        tick = 0;
        bonusStep = 0;
        for (int i = 0; i < slotTimers.length; i++) {
            slotTimers[i] = 6;
            slotStates[i] = 0;
        }
        // Time limit by level band: 0–2 get 125, 3–5 get 100, 6–9 get 105, 10 and above get 95.
        if (level < 3) {
            levelTime = 125;
        } else if (level < 6) {
            levelTime = 100;
        } else if (level < 10) {
            levelTime = 105;
        } else {
            levelTime = 95;
        }
        elapsedTime = 0L;
        stageIndex = 0;
    }

    /**
     * The actors are static and must exist before this runs, or reset() throws
     * NullPointerException.
     */
    private static final void resetActors() {
        upperFirst.reset();
        rider.reset();
        leftTarget.reset();
        rightTarget.reset();
        lowerFirst.reset();
        upperSecond.reset();
        lowerSecond.reset();
    }

    public static final void openLevelSelect() {
        state = 6;
        challengeMode = false;
        // Level select only offers levels 0..9, so a higher level is clamped to 9 before the menu
        // assets load.
        if (level >= 10) {
            level = 9;
        }
        loadMenuAssets();
        levelSelectEnabled = true;
        menuAvailable = false;
    }

    /**
     * showProgress is true on the first load. Each step then redraws the loading bar, and
     * initPlayfield runs only in that case. The retry path passes false and keeps the playfield
     * already set up.
     */
    public final void startChallenge(boolean showProgress) {
        challengeMode = true;
        challengeLoaded = true;
        if (showProgress) {
            drawLoadingBar();
            flushScreen();
        }
        resetLevel();
        if (showProgress) {
            drawLoadingBar();
            flushScreen();
        }
        showTrack = true;
        tick = 0;
        if (showProgress) {
            drawLoadingBar();
            flushScreen();
        }
        comboTimer = 0;
        countdown = 400;
        comboStep = 0;
        comboLevel = 0;
        if (showProgress) {
            drawLoadingBar();
            flushScreen();
        }
        // The title and backdrop images are dropped and collection requested before loading
        // challenge assets, so both sets are not held at once.
        titleImage = null;
        backdropImage = null;
        System.gc();
        if (showProgress) {
            drawLoadingBar();
            flushScreen();
        }
        loadChallengeAssets();
        if (showProgress) {
            drawLoadingBar();
            flushScreen();
            initPlayfield();
            drawLoadingBar();
            flushScreen();
        }
        // state must be 1 before beginPlay. menuOpen is cleared afterwards so play begins with no
        // menu shown.
        state = 1;
        if (showProgress) {
            drawLoadingBar();
            flushScreen();
        }
        beginPlay(1);
        menuOpen = false;
    }

    /**
     * Puts both HUD sprites back at the start positions resetLevel uses, but hides them.
     */
    private static final void resetHud() {
        leftHudSprite.x = 3;
        leftHudSprite.y = 2;
        rightHudSprite.x = 81;
        rightHudSprite.y = 3;
        leftHudSprite.visible = false;
        rightHudSprite.visible = false;
    }

    private static final void startIntro() {
        introStep = 0;
        introRunning = true;
        stateStartTime = System.currentTimeMillis();
        introSkipped = false;
        // During the intro the menu is reachable only if level select is enabled.
        menuAvailable = levelSelectEnabled;
        System.gc();
        loadMenuAssets();
        state = 6;
    }

    /**
     * Up and down move through the current page with wrap-around. On page 1 (4 items), down from 3
     * gives 0 and up from 0 gives 3. The select keys act on the highlighted item.
     */
    protected final void handleMenuKey(int keyCode) {
        switch (keyCode) {
            case -60:
            case -2:
            case 56:
                menuSelection++;
                if (menuSelection >= menuPageSizes[menuPage]) {
                    menuSelection = 0;
                }
                break;
            case -59:
            case -1:
            case 50:
                menuSelection--;
                if (menuSelection < 0) {
                    menuSelection = (byte) (menuPageSizes[menuPage] - 1);
                }
                break;
            case -7:
            case -5:
            case 53:
                selectMenuItem();
                break;
            default:
                break;
        }
    }

    // Moves on from the text screen currently shown.
    private static final void advanceTextScreen() {
        // State 12 returns through returnPending. keyPressed applies it at its end by restoring
        // returnState and returnMenuAvailable.
        if (state == 12) {
            returnPending = true;
        } else if (state == 13) {
            openLevelSelect();
            keyBusy = false;
            menuAvailable = false;
        } else if (state == 10) {
            // From level 9 up, text 14 in state 33 comes before the summary.
            if (level >= 9) {
                loadText((byte) 14);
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
        // Any key cancels demo mode and restarts the idle countdown. keyBusy stays true while the
        // press is handled, and every return path clears it.
        demoMode = false;
        idleCountdown = 4;
        keyBusy = true;
        pressCursorX = cursorX;
        pressCursorY = cursorY;
        keyPressTime = System.currentTimeMillis();
        // While the menu is open, keys go to the menu and nowhere else.
        if (menuOpen) {
            handleMenuKey(keyCode);
            keyBusy = false;
            return;
        }
        // Keys count for a hint only once hintTicks is above 1. Hints 30, 31, 71 and 72 clear on
        // any key. The others clear only on their listed digit keys, and hint 70 accepts 2, 4, 6
        // or 8.
        if (state == 18 && hintTicks > 1) {
            int hintSolved = 0;
            hintTicks = 0;
            if (hintId == 30 || hintId == 31 || hintId == 71 || hintId == 72) {
                hintSolved = 1;
            }
            switch (keyCode) {
                case 50:
                    if (hintId != 1 && hintId != 70) {
                        break;
                    }
                    hintSolved = 1;
                    break;
                case 52:
                    if (hintId != 3 && hintId != 5 && hintId != 70) {
                        break;
                    }
                    hintSolved = 1;
                    break;
                case 53:
                    if (hintId != 4 && hintId != 6) {
                        break;
                    }
                    hintSolved = 1;
                    break;
                case 54:
                    if (hintId != 4 && hintId != 6 && hintId != 70) {
                        break;
                    }
                    hintSolved = 1;
                    break;
                case 56:
                    if (hintId != 2 && hintId != 70) {
                        break;
                    }
                    hintSolved = 1;
                    break;
                default:
                    break;
            }
            // Clearing a hint resumes play at pausedSpeed and shows the HUD again.
            if (hintSolved != 0) {
                titleImage = null;
                backdropImage = null;
                System.gc();
                state = 1;
                speed = pausedSpeed;
                hintId = 0;
                rightHudSprite.visible = true;
                leftHudSprite.visible = true;
                menuAvailable = true;
            }
        }
        if (state != 1 && state != 30) {
            if (state != 24 && state != 51) {
                // The first key on a challenge game-over screen scores the run. For example, 3
                // targets, 2 lives, 1 pickup, 4 coins, 0 items and 1 gem give 300 + 1000 + 100 +
                // 200 + 0 + 150 = 1750.
                if (state == 9 && challengeMode && gameOverStep == 0) {
                    gaugeShown = gaugeSaved;
                    levelScore = targetsHit * 100 + lives * 500 + pickupCount * 100 + coinCount * 50 + itemCount * 100 + gemCount * 150;
                    updateHighScore();
                    savedLevel = level;
                    browseLevel = level;
                    // When saveProgress returns false, the record screen (state 32) comes before
                    // the summary.
                    if (!saveProgress()) {
                        showNewRecord();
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
                if (state == 17) {
                    openLevelSelect();
                    keyBusy = false;
                    return;
                }
                if (state == 16) {
                    loadProgress = 1;
                    highlightIndex = -1;
                    releaseText();
                    if (challengeMode) {
                        startChallenge(true);
                    } else {
                        startLevel(true);
                    }
                    keyBusy = false;
                    return;
                }
                // While the intro runs without level select, a key only marks it skipped.
                if (state == 6 && !levelSelectEnabled && introRunning) {
                    introSkipped = true;
                } else if (state == 6 && levelSelectEnabled) {
                    switch (keyCode) {
                        case -7:
                        case -6:
                        case 53:
                            showLevelStory();
                            break;
                        case -2:
                        case 52:
                        case 55:
                        case 56:
                        case 57:
                            // level stays between 0 and the lower of unlockedLevel and 9.
                            if (level > 0) {
                                level--;
                                playSound((byte) 21);
                                updateLevelPreview();
                            }
                            break;
                        case -1:
                        case 49:
                        case 50:
                        case 51:
                        case 54:
                            if (level < unlockedLevel && level < 9) {
                                level++;
                                playSound((byte) 21);
                                updateLevelPreview();
                            }
                            break;
                        default:
                            break;
                    }
                }
            } else {
                // In states 24 and 51 any key ends the main loop.
                looping = false;
            }
            if (state == 33) {
                releaseLevel();
                prepareSummary();
                state = 5;
                menuAvailable = false;
            } else if (state == 5) {
                resetHud();
                introRunning = false;
                // After level 9's summary the game returns to the main menu. In challenge mode it
                // goes to game-over step 1 instead of the intro.
                if (level == 9) {
                    returnToMenu();
                } else {
                    if (challengeMode) {
                        gameOverStep = 1;
                        menuAvailable = false;
                        state = 9;
                        keyBusy = false;
                        return;
                    }
                    startIntro();
                }
            }
            if (state == 9) {
                gameOverStep++;
                // With no lives left the player gets 10 lives back. Progress drops to level 1 and
                // is saved only if more than level 1 was unlocked.
                if (lives <= 0) {
                    gameOverStep = 6;
                    lives = 10;
                    if (unlockedLevel > 1) {
                        unlockedLevel = 1;
                        resetProgress();
                        level = 1;
                        saveProgress();
                    }
                } else if (gameOverStep > 1 && System.currentTimeMillis() - gameOverTime >= 2000L) {
                    if (keyCode == -6) {
                        gameOverStep = 6;
                    } else if (keyCode == -7) {
                        // A retry costs a life only in normal mode and while fewer than 10 levels
                        // are unlocked.
                        if (!challengeMode && unlockedLevel < 10) {
                            lives--;
                        }
                        gaugeValue = 16;
                        gaugeShown = 16;
                        gaugeStart = 16;
                        if (gameFinished) {
                            showEnding();
                            showLevelStory();
                            keyBusy = false;
                            return;
                        }
                        // All 11 level values are restored from levelDataBackup before reloading,
                        // so the retry starts from the same data.
                        System.arraycopy(levelDataBackup, 0, levelData, 0, 11);
                        reloadLevel();
                        keyBusy = false;
                        if (!challengeMode) {
                            startLevel(false);
                        } else {
                            startChallenge(false);
                        }
                        // resetLevel turned every bonus flag on, so a bonus with no pattern has to
                        // be switched off again.
                        if (bonusPatterns[0] == null) {
                            bonusEnabled[0] = false;
                        }
                        if (bonusPatterns[1] == null) {
                            bonusEnabled[1] = false;
                        }
                        if (bonusPatterns[2] == null) {
                            bonusEnabled[2] = false;
                        }
                    }
                }
                keyBusy = false;
                return;
            }
            switch (keyCode) {
                case -7:
                case -5:
                    // Opening the menu stores the current speed in pausedSpeed and stops movement.
                    if (menuAvailable) {
                        menuOpen = true;
                        menuJustOpened = true;
                        pausedSpeed = speed;
                        speed = 0;
                        break;
                    }
                    if (state == 25) {
                        looping = false;
                        break;
                    }
                    if (state == 4) {
                        resetHud();
                        returnToMenu();
                        break;
                    }
                    advanceTextScreen();
                    break;
                case -2:
                case 53:
                    // Down turns pages only on text screens 10, 12, 13 and 15, and on the last
                    // page it leaves the screen. In the browser (state 4) it steps browseLevel
                    // through 0..12 with wrap-around.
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
                    if (textPage == textPageCount - 1) {
                        advanceTextScreen();
                        break;
                    }
                    textPage++;
                    // Keeps textPage on the last page if it overshoots.
                    if (textPage >= textPageCount) {
                        textPage = textPageCount - 1;
                        break;
                    }
                    layoutTextPage();
                    break;
                case -1:
                    // Up turns pages back only in state 12 and stops at page 0.
                    if (state == 12) {
                        textPage--;
                        if (textPage < 0) {
                            textPage = 0;
                            break;
                        }
                        layoutTextPage();
                        break;
                    }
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
            // Any key moves state 31 to state 8. State 32 leads to the level text (3 + level) in
            // state 10, or straight to the summary in challenge mode.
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
                loadText((byte) (3 + level));
                layoutTextPage();
                state = 10;
            }
            // This is applied last, after every other transition of this press.
            if (returnPending) {
                state = returnState;
                menuAvailable = returnMenuAvailable;
                returnPending = false;
            }
        } else {
            switch (keyCode) {
                case -7:
                case -5:
                    if (menuAvailable) {
                        menuOpen = true;
                        menuJustOpened = true;
                        pausedSpeed = speed;
                        speed = 0;
                    }
                    break;
                case 49:
                case 50:
                case 51:
                    // In cursor mode, digits 1–9 set a cursor step instead of a play action: 12
                    // across, 10 up or down, and diagonals combining both. keyReleased applies the
                    // step.
                    if (cursorMode) {
                        if (keyCode == 50) {
                            cursorDy = -10;
                            cursorDx = 0;
                            break;
                        }
                        if (keyCode == 51) {
                            cursorDx = 12;
                            cursorDy = -10;
                            break;
                        }
                        cursorDx = -12;
                        cursorDy = -10;
                        break;
                    }
                    // A jump cannot start while ducking, jumping or stunned.
                    if (!ducking && !jumping && !stunned) {
                        jumping = true;
                        moveTimer = 0;
                        if (!actionQueue.isEmpty()) {
                            // Both checks run in turn. If both upper actors match, one press
                            // consumes two tokens and actionType ends as 4.
                            if (upperFirst.active && upperFirst.count > 0 && actionQueue.elementAt(0) == upToken) {
                                actionActive = true;
                                actionType = 3;
                                actionQueue.removeElementAt(0);
                                playSound((byte) 1);
                            }
                            if (upperSecond.active && upperSecond.count > 0 && actionQueue.elementAt(0) == upToken) {
                                actionActive = true;
                                actionType = 4;
                                actionQueue.removeElementAt(0);
                                playSound((byte) 1);
                            }
                        }
                    }
                    break;
                case 52:
                    if (cursorMode) {
                        cursorDx = -12;
                        cursorDy = 0;
                        break;
                    }
                    // The hit flag keeps a target from being counted twice. The hit sound plays
                    // only when not on a side track.
                    if (leftTarget.active && leftTarget.count > 0 && !leftTarget.hit) {
                        leftTarget.hit = true;
                        targetsHit++;
                        comboCount++;
                        flashTimer = 8;
                        leftHitShown = true;
                        leftHitTimer = 0;
                        leftSprites[3].visible = false;
                        spawnLeftHit();
                        if (!leftTrack && !rightTrack) {
                            playSound((byte) 3);
                        }
                    }
                    // On the left track, this key starts the action while switchTimer is 0..5,
                    // with the sound only on the first press. On the right track it cancels the
                    // action instead.
                    if (leftTrack && switchTimer >= 0 && switchTimer < 6) {
                        if (!actionActive) {
                            playSound((byte) 6);
                        }
                        actionActive = true;
                    }
                    if (rightTrack && actionActive) {
                        actionActive = false;
                    }
                    break;
                case 54:
                    if (cursorMode) {
                        cursorDx = 12;
                        cursorDy = 0;
                        break;
                    }
                    if (rightTarget.active && rightTarget.count > 0 && !rightTarget.hit) {
                        rightTarget.hit = true;
                        targetsHit++;
                        comboCount++;
                        flashTimer = 8;
                        rightHitShown = true;
                        rightHitTimer = 0;
                        rightSprites[3].visible = false;
                        spawnRightHit();
                        if (!leftTrack && !rightTrack) {
                            playSound((byte) 3);
                        }
                    }
                    // Mirror of the left-track rule in the 4-key branch above.
                    if (rightTrack && switchTimer >= 0 && switchTimer < 6) {
                        if (!actionActive) {
                            playSound((byte) 6);
                        }
                        actionActive = true;
                    }
                    if (leftTrack && actionActive) {
                        actionActive = false;
                    }
                    break;
                case 55:
                case 56:
                case 57:
                    if (cursorMode) {
                        if (keyCode == 56) {
                            cursorDy = 10;
                            cursorDx = 0;
                            break;
                        }
                        if (keyCode == 57) {
                            cursorDx = 12;
                            cursorDy = 10;
                            break;
                        }
                        cursorDx = -12;
                        cursorDy = 10;
                        break;
                    }
                    // Ducking also needs stamina above 3.
                    if (!jumping && !ducking && !stunned && stamina > 3) {
                        ducking = true;
                        moveTimer = 0;
                        playSound((byte) 2);
                        if (!actionQueue.isEmpty()) {
                            if (lowerFirst.active && lowerFirst.count > 0 && actionQueue.elementAt(0) == downToken) {
                                actionActive = true;
                                actionType = 1;
                                actionQueue.removeElementAt(0);
                            }
                            if (lowerSecond.active && lowerSecond.count > 0 && actionQueue.elementAt(0) == downToken) {
                                actionActive = true;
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
        // loadProgress stops growing once it reaches 45. Steps of 9 go 1, 10, … 46, and steps of 4
        // in state 8 go 1, 5, … 45. At 46 the fill ends at x 69, inside the inner box that ends at
        // x 71.
        if (loadProgress < 45) {
            loadProgress += state == 8 ? 4 : 9;
        }
        int barY = state == 8 ? 41 : 34;
        graphics.setColor(0);
        graphics.fillRect(21, barY, 51, 7);
        graphics.setColor(-460247);
        graphics.fillRect(22, barY + 1, 49, 5);
        graphics.setColor(-14016598);
        graphics.fillRect(23, barY + 2, loadProgress, 3);
        graphics.setFont(Font.getFont(0, 1, 0));
        // In state 8 the label is outlined first, and the plain text is then drawn over it.
        if (state == 8) {
            drawOutlinedText("LOADING", 23, barY - 10, -460247, -16772944, false);
        }
        graphics.setColor(-460247);
        graphics.drawString("LOADING", 23, barY - 10, textAnchor);
    }

    /**
     * repaint followed by serviceRepaints forces the paint right away, so the bar shows between
     * blocking load steps.
     */
    private final void flushScreen() {
        ((Canvas) Mines_Test.game).repaint();
        ((Canvas) Mines_Test.game).serviceRepaints();
    }

    private static final void showLevelStory() {
        loadText((byte) (15 + level));
        layoutTextPage();
        menuAvailable = false;
        state = 16;
    }

    /**
     * Same flow as startChallenge. Level assets load as level + 1 and only on the first load,
     * because a retry passes false.
     */
    private final void startLevel(boolean showProgress) {
        resetLevel();
        if (showProgress) {
            drawLoadingBar();
            flushScreen();
        }
        tick = 0;
        if (showProgress) {
            drawLoadingBar();
            flushScreen();
        }
        challengeLoaded = false;
        titleImage = null;
        backdropImage = null;
        System.gc();
        if (showProgress) {
            drawLoadingBar();
            flushScreen();
            loadLevelAssets(level + 1);
            drawLoadingBar();
            flushScreen();
        }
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
        if (state == 1 && cursorMode && keyCode > 48 && keyCode < 58 && cursorX == pressCursorX && cursorY == pressCursorY) {
            keyReleaseTime = System.currentTimeMillis();
            // keyPressTime briefly holds the press duration, then is set to the release time.
            keyPressTime = keyReleaseTime - keyPressTime;
            // A press under 200 ms counts as a tap. Integer division turns 12 into 6 and -10 into
            // -5.
            if (keyPressTime < 200L) {
                cursorDx /= 2;
                cursorDy /= 2;
            }
            cursorX += cursorDx;
            cursorY += cursorDy;
            keyPressTime = keyReleaseTime;
        }
        // The step is cleared on every release, so a later release without a new press moves
        // nothing.
        cursorDy = 0;
        cursorDx = 0;
    }

    private static final void switchToLeftTrack() {
        rightTrack = false;
        leftTrack = true;
        sideSwitchEffect.restart();
        rider.setSide((byte) 1);
        // switchTimer 0 opens the window in which the same-side key starts the track action.
        switchTimer = 0;
    }

    private static final void switchToRightTrack() {
        rightTrack = true;
        leftTrack = false;
        sideSwitchEffect.restart();
        rider.setSide((byte) 0);
        switchTimer = 0;
    }

    private static final void resetRider() {
        jumping = false;
        ducking = false;
        moveTimer = 0;
        jumpOffset = -17;
        groundSprite.x = 0;
        groundSprite.y = 56;
        leftSprites[3].x = 21;
        leftSprites[3].y = 55;
        rightSprites[3].x = 53;
        rightSprites[3].y = 55;
        upperFirst.placeUpperFirst();
        upperSecond.placeUpperSecond();
        lowerSecond.placeLowerSecond();
        lowerFirst.placeLowerFirst();
    }

    private static final void hideAll() {
        Effect switchEffect = sideSwitchEffect;
        Effect hit = hitEffect;
        Effect bonus = bonusEffect;
        Sprite ground = groundSprite;
        Sprite leftHud = leftHudSprite;
        rightHudSprite.visible = false;
        leftHud.visible = false;
        ground.visible = false;
        bonus.active = false;
        hit.active = false;
        switchEffect.active = false;
        hudVisible = false;
        rightHitShown = false;
        leftHitShown = false;
        rightHitTimer = 0;
        leftHitTimer = 0;
        // Only indices 0..4 are hidden, so index 5 sprites keep their visibility. resetLevel hides
        // 4 and 5 itself.
        for (int i = 0; i < 5; i++) {
            Sprite leftSprite = leftSprites[i];
            rightSprites[i].visible = false;
            leftSprite.visible = false;
        }
        resetActors();
    }
}
