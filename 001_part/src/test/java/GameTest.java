/*
 * Drives Game's step() directly, without its thread, on a headless emulated device set up once
 * before the tests. race() and straightRace() build a started race, and each test then places the
 * rider or a car by hand and steps the game until a state is reached. Every such loop has a step
 * limit, so a state that never comes fails an assertion instead of hanging. Because Game.distance
 * is static, each game is reset by the startRace call that race() triggers.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

// Game's steps are driven here without its thread, on MicroEmulator's headless device.
public class GameTest {

	@BeforeClass
	public static void device() {
		org.microemu.app.Headless.main(new String[0]);
		// With soundEnabled not 1, playSound returns before calling Manager.playTone.
		Game.soundEnabled = 0;
	}

	// A game on screen 12 as SpeedDevils leaves it, started by a key, with the throttle held.
	static Game race() {
		Game g = new Game(null);
		// Screen 12 makes the first key call startRace. init must come before that key, because
		// keyPressed ignores keys while rider is null.
		g.screenState = 12;
		g.init();
		g.keyPressed(g.getKeyCode(Canvas.FIRE));
		// The race screen is up now, so this release goes through key() and clears fireHeld;
		// holding UP then sets verticalInput to 0.
		g.keyReleased(g.getKeyCode(Canvas.FIRE));
		g.keyPressed(g.getKeyCode(Canvas.UP));
		return g;
	}

	/** A race on a straight asphalt road, 40 steps in, with no car launched by itself. */
	static Game straightRace() {
		Game g = race();
		// spawnTimer counts down once per step, so 1000 outlasts every test and step never
		// launches a car.
		g.spawnTimer = 1000;
		// This keeps sectionDistance under 4000, so surface and bend never change, and under 1200,
		// so drawRace keeps showing asphalt. startRace left wind at 0.
		g.sectionDistance = -1000000;
		// raceStarted and controlsEnabled turn on when raceTime reaches 40.
		steps(g, 40);
		return g;
	}

	static void steps(Game g, int n) {
		for (int i = 0; i < n; i++)
			g.step();
	}

	@Test
	public void aRaceRuns() {
		Game g = race();
		// raceStarted turns on at step 40, which leaves 20 steps of racing.
		steps(g, 60);
		assertEquals(Game.RACE, g.screenState);
		assertTrue(g.raceStarted);
		assertTrue(g.player.speed > 30);
		assertTrue(Game.distance > 0);
		boolean coming = false;
		for (int i = 0; i < g.cars.length; i++)
			coming |= g.cars[i].state == 1 && g.cars[i].countdown < 500;
		assertTrue(coming);
	}

	@Test
	public void aCarInTheOtherLanePassesAndOneAheadCrashesThePlayerUntilScreen5AndBack() {
		Game g = straightRace();
		// follow copies posX into player.x, which step compares with a car's x around 64.
		g.rider.posX = 64;
		CarState c = g.cars[2];
		c.carType = 1;
		c.startTrackPosition = 90;
		c.state = 0;
		for (int n = 0; c.state != 2 && n < 200; n++)
			g.step();
		assertEquals(1, g.rider.state);
		c.startTrackPosition = 50;
		c.state = 0;
		for (int n = 0; c.state != 3 && n < 200; n++)
			g.step();
		assertEquals(2, g.rider.state);
		// After the crash, the rider needs these steps before the game moves to screen 5.
		steps(g, 15);
		assertEquals(5, g.screenState);
		g.keyPressed(g.getKeyCode(Canvas.FIRE));
		// step set keyCooldown to 20 on reaching screen 5, so this key is ignored.
		assertEquals(5, g.screenState);
		// After 20 steps the cooldown is 0, and the next key moves to screen 12.
		steps(g, 20);
		g.keyPressed(g.getKeyCode(Canvas.FIRE));
		assertEquals(12, g.screenState);
	}

	@Test
	public void aBikePushedOffTheRoadIsCountedAndItsSlotServesTheNextBike() {
		Game g = straightRace();
		CarState b = g.cars[0];
		for (int k = 1; k <= 2; k++) {
			g.rider.posX = 16;
			b.carType = 5;
			b.startTrackPosition = 12;
			b.state = 0;
			for (int n = 0; g.bikesPassed < k && n < 300; n++)
				g.step();
			assertEquals(k, g.bikesPassed);
			assertTrue(g.rider.posX > 16); // pushed away from the bike
			for (int n = 0; b.state != 2 && n < 50; n++)
				g.step();
			assertEquals(2, b.state);
		}
	}

	@Test
	public void aHeldBikeLevelWithThePlayerAtTheRoadsLeftEdgeStaysThere() {
		Game g = straightRace();
		g.bikeHeld = true;
		g.hitTimer = 1000; // no contact with the player
		CarState b = g.cars[0];
		b.carType = 5;
		b.startTrackPosition = 5;
		b.state = 0;
		g.step();
		for (int n = 0; b.countdown != 0 && n < 300; n++)
			g.step();
		steps(g, 3);
		assertEquals(5, b.trackPosition);
	}

	@Test
	public void inVersusModeAnOpponentOnTheRightLetsThePlayerSteerLeft() {
		Game g = straightRace();
		steps(g, 10); // fast enough to steer
		g.versusMode = true;
		g.opponent = new PlayerSprite(g);
		g.opponent.update();
		g.rider.posX = 40;
		g.opponent.posX = 60;
		g.keyPressed(g.getKeyCode(Canvas.LEFT));
		steps(g, 3);
		assertTrue(g.rider.posX < 40);
	}

	@Test
	public void aDistanceRunEndingWithBonusTime45KeepsItsBonus() {
		Game g = straightRace();
		g.distanceMode = true;
		g.bonusTime = 45;
		g.bonus = 10;
		// This is half of the race length of 40000, so the finish check in step does not fire.
		Game.distance = g.platformLength[59] / 2;
		g.rider.posX = -100; // off the road
		g.step();
		assertTrue(g.rider.dead);
		assertEquals(40, g.bonus);
	}

	@Test
	public void aResumedMidletKeepsItsOneGame() throws Exception {
		SpeedDevils m = new SpeedDevils();
		MIDletBridge.getMIDletAccess(m).startApp();
		Object game = Display.getDisplay(m).getCurrent();
		assertTrue(game instanceof Game);
		// A second startApp, as on resume, must leave the same Game as the current displayable.
		MIDletBridge.getMIDletAccess(m).startApp();
		assertSame(game, Display.getDisplay(m).getCurrent());
	}
}
