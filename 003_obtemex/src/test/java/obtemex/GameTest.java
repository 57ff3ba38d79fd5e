package obtemex;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

// The MIDlet runs on MicroEmulator's headless device with the record store in memory. Its run loop
// is paused through pauseApp, and the test paints the frames and presses the keys itself. Exit ends
// the run loop, so its test runs last.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    static Mines_Test midlet;
    static Graphics g;

    @BeforeClass
    public static void device() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--rms", "memory"});
        midlet = new Mines_Test();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        // the display shows another screen, so that only the test paints the game, into its own image
        Display.getDisplay(midlet).setCurrent(new Form(""));
        // the game's own thread may still be in a loading step: wait until it has stopped
        for (int step = -1; step != Game.initStep; Thread.sleep(300)) {
            step = Game.initStep;
        }
        // The game draws a little outside its 96x65 screen, as a phone display clips it.
        g = Image.createImage(200, 160).getGraphics();
        g.translate(40, 40);
        frames(1);
        // the splash stays two seconds
        Game.splashStart -= 2000;
        frames(20);
    }

    // each test starts on the title screen with its menu open
    @Before
    public void title() {
        Game.state = 0;
        Game.menuOpen = true;
        Game.challengeMode = false;
        Game.credits = 10;
        Game.menuIndex = 0;
        Game.cursor = 0;
        Game.menuAvailable = true;
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            Mines_Test.game.paint(g);
        }
    }

    static void key(int code) {
        Mines_Test.game.keyPressed(code);
        Mines_Test.game.keyReleased(code);
    }

    // picks item i of the open menu with the down and select keys
    static void choose(int i) {
        for (int k = 0; k < i; k++) {
            key(-2);
        }
        key(-5);
    }

    static short[] saved() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("RRdata", false);
        byte[] b = rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId());
        rs.closeRecordStore();
        short[] r = new short[67];
        for (int i = 0; i < 67; i++) {
            r[i] = (short) ((b[2 * i + 1] & 255) << 8 | b[2 * i] & 255);
        }
        return r;
    }

    // from the title: Arcade, its intro text, the map, level 1's story, then the load into play
    static void startLevelOne() {
        startLevel(0);
    }

    static void startLevel(int level) {
        choose(0);
        assertEquals(13, Game.state);
        key(53);
        assertEquals(6, Game.state);
        Game.currentLevel = (byte) level;
        key(53);
        assertEquals(16, Game.state);
        key(53);
        assertEquals(1, Game.state);
    }

    // answers every obstacle, crystal, turn and hint the way the keys are read
    static void playWell() {
        if (Game.state == 18) {
            int[] keys = {0, 50, 56, 52, 54, 52, 54};
            Game.hintTicks = 2;
            key(keys[Game.messageId]);
            // that one press also answers the hinted boulder, ceiling (answered) or crystal (cycling)
            assertTrue(Game.answered || Game.leftCrystalSet.cycling || Game.rightCrystalSet.cycling);
        } else if (!Game.actionQueue.isEmpty() && Game.boulderSet.step + Game.girlSet.step + Game.emptySet.step + Game.recordIdSet.step > 0) {
            key(Game.actionQueue.elementAt(0) == Game.upToken ? 50 : 56);
        }
        if (Game.leftCrystalSet.active && Game.leftCrystalSet.step > 0 && !Game.leftCrystalSet.cycling) {
            key(52);
        }
        if (Game.rightCrystalSet.active && Game.rightCrystalSet.step > 0 && !Game.rightCrystalSet.cycling) {
            key(54);
        }
        if (Game.leftTrack && Game.switchTimer < 6 && !Game.answered) {
            key(52);
        }
        if (Game.rightTrack && Game.switchTimer < 6 && !Game.answered) {
            key(54);
        }
        // the target/boss stage: the crosshair (2/4/6/8) waits where a thrown target's flight ends, or is on the boss
        for (int k = 0, x = Game.cursorX, y = Game.cursorY; k < 2 && !Game.onTrack && Game.state == 1; k++) {
            for (byte t = 0; t < 3; t++) {
                if (Game.targetState[t] < 5) {
                    x = Game.targetX[Game.targetKind[t] * 5 + 4] + 4;
                    y = Game.targetY[Game.targetKind[t] * 5 + 4] + 4;
                }
            }
            if (Game.phase == 4) {
                x = Game.enemyParts[1].x;
                y = Game.enemyParts[1].y + Game.enemyParts[1].h / 2;
            }
            key(x > Game.cursorX + 3 ? 54 : x < Game.cursorX - 3 ? 52 : y > Game.cursorY + 3 ? 56 : y < Game.cursorY - 3 ? 50 : 0);
        }
    }

    @Test
    public void loadingEndsOnTheTitleMenu() {
        assertNotNull(Game.fontImage);
        assertEquals(22, Game.soundData.length);
        assertEquals(28, Game.headerCount);
    }

    // the font has upper case letters only: lower case text draws with the same glyphs
    @Test
    public void lowerCaseTextDrawsAsUpperCase() {
        Graphics screen = Game.screenGraphics;
        String[] text = {"Bad deck!", "BAD DECK!"};
        int[][] pixels = new int[2][96 * 65];
        for (int i = 0; i < 2; i++) {
            Image image = Image.createImage(96, 65);
            Game.screenGraphics = image.getGraphics();
            Game.screenGraphics.fillRect(0, 0, 96, 65);
            Game.drawGlyphs(text[i].getBytes(), 0, text[i].length(), 0, 0);
            image.getRGB(pixels[i], 0, 96, 0, 0, 96, 65);
        }
        Game.screenGraphics = screen;
        assertArrayEquals(pixels[1], pixels[0]);
    }

    // the full (not compact) animation has three frames: the update after them ends it
    @Test
    public void fullAnimationEndsAfterItsThreeFrames() {
        startLevelOne();
        Animation animation = new Animation();
        animation.start();
        for (int i = 0; i < 4; i++) {
            animation.update();
        }
        assertFalse(animation.running);
    }

    @Test
    public void arcadeLevelOnePlayedToItsEndIsSaved() throws Exception {
        short[] old = {50, 40, 30, 20, 10};
        System.arraycopy(old, 0, Game.records, 1, 5);
        startLevelOne();
        for (int i = 0; i < 400 && Game.state != 10; i++) {
            frames(1);
            playWell();
        }
        assertEquals(10, Game.state);
        // PERFECT: the banner's +1 credit is given and saved
        assertEquals(11, Game.credits);
        short[] r = saved();
        assertEquals(11, r[66]);
        assertTrue((r[0] & 15) >= 1);
        assertTrue(r[1] > 50);
        assertEquals(50, r[2]);
        assertEquals(20, r[5]);
        key(53);
        assertEquals(5, Game.state);
    }

    // levels 4 and 5 have left and right crystals and a turn, level 5 ends with the target/boss stage: taking
    // the crystals and shooting the targets and the boss down, each runs to its end with PERFECT
    @Test
    public void crystalsAndATurnRunToThePerfectEnd() {
        for (int level = 3; level < 5; level++) {
            title();
            startLevel(level);
            boolean turned = false;
            boolean stage = false;
            for (int i = 0; i < 500 && Game.state != 10; i++) {
                frames(1);
                playWell();
                turned |= Game.leftTrack || Game.rightTrack;
                stage |= !Game.onTrack;
            }
            assertTrue(turned);
            assertEquals(level == 4, stage);
            assertEquals(10, Game.state);
            assertTrue(stage ? Game.enemyHealth - Game.damagePerHit <= 0 : Game.levelFrame >= Game.levelHeight);
            assertEquals(Game.levelWidth, Game.bonusCount);
            assertTrue((Game.records[0] & 1 << 4 + level) != 0);
        }
    }

    // level 5: the boss is hit once, then the player moves the crosshair down off it and stops aiming, and a
    // thrown target ends the run; Restart? Yes plays the level again (a hit's crosshair snap does not mark the
    // level's graphics as dropped)
    @Test
    public void bossHitThenLostRestartsTheLevel() {
        startLevel(4);
        for (int i = 0; i < 500 && !(Game.phase == 4 && Game.enemyHit); i++) {
            frames(1);
            playWell();
        }
        assertTrue(Game.enemyHit);
        key(56);
        key(56);
        for (int i = 0; i < 1000 && Game.state != 9; i++) {
            frames(1);
        }
        assertEquals(9, Game.state);
        Game.gameOverTime -= 3000;
        key(53);
        key(-7);
        assertEquals(1, Game.state);
    }

    // Shooting: the crosshair (4/6) is put on each attacker and the autofire takes it down; once the
    // player stops aiming, an attacker that comes through ends the run, and Yes plays Shooting again
    @Test
    public void shootingAttackersAreShotDownUntilOneIsMissed() {
        Game.unlockedLevel = 10;
        choose(1);
        choose(1);
        key(53);
        assertEquals(1, Game.state);
        int shot = 0;
        boolean fired = false; // the autofire's shot leaves a particle
        for (int i = 0; i < 600 && Game.state == 1 && shot < 3; i++) {
            frames(1);
            fired |= Game.particleFrame[0] != -1;
            for (byte k = 0; k < 3; k++) {
                if (Game.slotStates[k] < 15 && Game.slotModes[k] == 0) {
                    int aim = Game.hitBoxes[k][9] - Game.hitBoxes[k][11] / 2;
                    key(aim > Game.cursorX + 5 ? 54 : aim < Game.cursorX - 5 ? 52 : 0);
                }
                shot += Game.slotStates[k] == 14 && Game.slotModes[k] == 1 ? 1 : 0;
            }
        }
        assertEquals(1, Game.state);
        assertTrue(shot >= 3);
        assertTrue(fired);
        for (int i = 0; i < 400 && Game.state == 1; i++) {
            frames(1);
        }
        assertEquals(9, Game.state);
        assertEquals(10, Game.deathCause);
        // the score, the restart question, Yes
        Game.gameOverTime -= 3000;
        key(53);
        key(-7);
        key(-7);
        assertEquals(1, Game.state);
        assertEquals(50112, Game.collisionFlags);
    }

    @Test
    public void crashesEndInGameOverWithARestartQuestion() {
        startLevelOne();
        java.util.Arrays.fill(Game.counters, (byte) 1);
        for (int i = 0; i < 400 && Game.state != 9; i++) {
            frames(1);
            if (Game.state == 30) {
                frames(3);
            }
        }
        assertEquals(9, Game.state);
        assertEquals(0, Game.gameOverStep);
        Game.gameOverTime -= 3000;
        key(53);
        assertEquals(1, Game.gameOverStep);
        key(-7);
        assertEquals(9, Game.credits);
        assertEquals(1, Game.state);
    }

    @Test
    public void pauseMenuResumesAndReturnsToTheTitle() {
        startLevelOne();
        frames(2);
        key(-7);
        assertTrue(Game.menuOpen);
        frames(1);
        choose(0);
        assertFalse(Game.menuOpen);
        assertEquals(1, Game.state);
        key(-7);
        choose(1);
        assertEquals(0, Game.state);
    }

    // with the MIDlet paused in play, the run loop sleeps between its turns instead of spinning
    @Test
    public void pausedPlayLoopSleeps() throws Exception {
        Thread loop = null;
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement f : e.getValue()) {
                if (f.getClassName().equals("obtemex.Game") && f.getMethodName().equals("run")) {
                    loop = e.getKey();
                }
            }
        }
        Game.state = 1;
        Game.menuOpen = false;
        Game.frameDelay = 100;
        int busy = 0;
        for (int i = 0; i < 50; i++, Thread.sleep(10)) {
            busy += loop.getState() == Thread.State.RUNNABLE ? 1 : 0;
        }
        assertTrue(busy < 10);
    }

    @Test
    public void soundToggleIsSaved() throws Exception {
        boolean on = Game.soundOn;
        choose(2);
        assertEquals(!on, Game.soundOn);
        assertEquals(!on, (saved()[0] & 1 << 14) != 0);
        key(-5);
        assertEquals(on, (saved()[0] & 1 << 14) != 0);
    }

    @Test
    public void helpPagesThroughAndReturns() {
        choose(4);
        frames(1);
        assertEquals(12, Game.state);
        assertEquals(3, Game.blockCount);
        key(-2);
        key(-2);
        assertEquals(2, Game.textPage);
        key(-1);
        assertEquals(1, Game.textPage);
        key(-2);
        key(-2);
        assertEquals(0, Game.state);
    }

    @Test
    public void highscoresCycleThroughThirteenTables() {
        Game.records[1] = 12;
        Game.browseLevel = 0;
        choose(3);
        assertEquals(4, Game.state);
        key(-1);
        assertEquals(12, Game.browseLevel);
        key(-2);
        assertEquals(0, Game.browseLevel);
        key(-5);
        assertEquals(0, Game.state);
    }

    @Test
    public void xtremeNeedsAllTenLevels() {
        Game.unlockedLevel = 3;
        choose(1);
        frames(1);
        assertEquals(12, Game.state);
        assertEquals(13, Game.currentBlock);
    }

    @Test
    public void zExitEndsTheRunLoop() {
        // the run loop ends on this and hands over to destroyApp
        choose(6);
        assertFalse(Game.running);
    }
}
