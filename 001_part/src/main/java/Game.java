import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;

/**
 * The game screen and its thread. Screen 12 is the first screen, a key starts the race, and a death or the
 * finish leads to screen 5, from where a key goes back to screen 12. Everything is drawn on the 128x128 area
 * at the top left, where ImageBank clips.
 */
public class Game extends FullCanvas implements Runnable {

	static final int RACE = 1; // screen id of the race
	static final int ROWS = 60; // road rows
	static final int HORIZON = 27; // screen y where the road starts: roadLines[0]+25-roadShift-(25-roadShift)/2
	static final int DEPTH = 128 - HORIZON; // rows of screen below the horizon

	int screenState, nextScreen;

	// road: row i is drawn from roadLines[i] to roadLines[i+1]; rowAt maps a screen y back to its row
	int[] roadLines = new int[ROWS], roadLeft = new int[ROWS], roadWidths = new int[ROWS];
	int roadShift = 31, scrollX;
	static int distance, scrollY;
	int sectionDistance, surface; // surface 0 dirt, 1 asphalt, 2 ice; it applies after 1200 into a section
	boolean trackFrozen;
	int wind, waveStep; // wind is the bend of the road (>0 to the right), waveStep counts bumps on dirt

	// player and the other vehicles
	Bike player = new Bike();
	PlayerSprite rider, opponent; // opponent is only used in versus mode
	CarState[] cars = new CarState[6]; // 0 and 1 carry bikes, the others cars
	boolean bikeHeld, raceStarted, offPlatform;
	int collisionSide, hitTimer, bikesPassed, fallCount;
	int[] platformX = new int[ROWS], platformWidth = new int[ROWS], platformLength = new int[ROWS]; // [59]: the road under the player
	static short activeTurn;
	static int turnRequest;
	static boolean boostActive;
	int difficulty;

	static int soundEnabled = 1; // 1: sounds play

	// input
	int leftKey, rightKey, verticalInput = 2; // verticalInput 0 speeds up, 1 brakes
	int keyCode, keyCooldown; // keyCode: the number key held (0-9); keyCooldown counts ticks down to 0
	boolean controlsEnabled;
	static int inputMode;

	int gameMode = 2; // 2: each bike pushed off the road refills the turbo
	boolean versusMode, distanceMode;
	int attempts, bonus, bonusTime; // the score of a distance-mode run
	short hitRate;
	static Settings settings = new Settings();
	int paletteSet;

	Random random = new Random();
	int raceTime, spawnTimer, bend, skyX, turbo, killTimer;
	boolean fireHeld;

	Game(SpeedDevils m) {
	}

	// Loads the images, builds the vehicles and the fixed road rows.
	void init() {
		ImageBank bank = new ImageBank(this);
		for (int i = 0; i < ImageBank.images.length; i++)
			bank.loadImageByIndex(i);
		rider = new PlayerSprite(this);
		for (int i = 0; i < cars.length; i++)
			cars[i] = new CarState(this);
		for (int i = 0; i < ROWS; i++)
			roadLines[i] = (i + 12) * 5 / 2;
		platformLength[59] = 40000; // race length
	}

	// Road row for a screen y, as CarState finds it for a sprite 8 pixels high.
	int rowAt(int y) {
		int top = roadLines[0] + 63 + 25 - roadShift;
		int i = 71 + y * 2 / 5;
		if (i < top)
			i = top;
		i += 4 - top;
		return i < 0 ? 0 : (i >= ROWS ? ROWS - 1 : i);
	}

	void onBikePassed() {
		turbo = turbo > 60 ? 100 : turbo + 40;
		killTimer = 20;
	}

	static void playSound(int id) {
		if (soundEnabled != 1)
			return;
		try {
			Manager.playTone(60 + id, 120, 70);
		} catch (Exception e) { }
	}

	void startRace() {
		screenState = RACE;
		nextScreen = 0;
		distance = sectionDistance = scrollY = 0;
		surface = 1;
		wind = bend = waveStep = 0;
		raceTime = bikesPassed = hitTimer = killTimer = spawnTimer = 0;
		raceStarted = controlsEnabled = false;
		turbo = 100;
		activeTurn = 1;
		turnRequest = 0;
		leftKey = rightKey = keyCode = 0;
		verticalInput = 2;
		fireHeld = false;
		for (int i = 0; i < cars.length; i++)
			cars[i].state = 2;
		rider.state = 0;
		rider.update();
		buildRoad();
		follow();
	}

	// Road edges of every row for the current bend: the far end leans into the bend.
	void buildRoad() {
		for (int i = 0; i < ROWS; i++) {
			int d = roadLines[i] - HORIZON;
			if (d < 1)
				d = 1;
			int e = d < DEPTH ? DEPTH - d : 0;
			roadWidths[i] = d * 150 / DEPTH;
			roadLeft[i] = 64 + wind * e * e / (4 * DEPTH * DEPTH) - roadWidths[i] / 2;
		}
		scrollX = wind / 12;
	}

	// Copies the player's sprite to the bike the cars see.
	void follow() {
		player.x = rider.posX;
		player.y = rider.posY + 70;
		player.speed = rider.height;
		player.sideSpeed = rider.velocity;
		player.jumpState = rider.offsetY < 0 ? -1 : 0;
		player.steering = leftKey == 1 || rightKey == 1;
	}

	// One tick of the game.
	void step() {
		if (keyCooldown > 0)
			keyCooldown--;
		if (screenState != RACE)
			return;
		if (hitTimer > 0)
			hitTimer--;
		if (killTimer > 0)
			killTimer--;
		if (++raceTime == 40)
			raceStarted = controlsEnabled = true;
		trackFrozen = !raceStarted || rider.state == 2;
		boostActive = fireHeld && turbo > 0 && raceStarted;
		if (boostActive)
			turbo--;

		distance += player.speed;
		sectionDistance += player.speed;
		if (sectionDistance > 4000) {
			sectionDistance = 0;
			surface = random.nextInt(3);
			bend = (random.nextInt(5) - 2) * 90;
		}
		if (wind != bend)
			wind += wind < bend ? 6 : -6;
		waveStep = (surface == 0 && sectionDistance > 1200) ? (waveStep + 1) % 16 : 0;
		skyX += wind / 45;
		buildRoad();

		int row = rowAt(player.y);
		platformX[59] = roadLeft[row] - scrollX;
		platformWidth[59] = roadWidths[row];
		rider.update();
		follow();

		if (raceStarted && --spawnTimer <= 0) {
			spawnTimer = 20 + random.nextInt(30);
			int i = random.nextInt(cars.length);
			CarState c = cars[i];
			if (c.state == 2) {
				c.carType = (short) (i < 2 ? 5 : 1 + 3 * random.nextInt(2));
				// type 4 leaves to the left when hit, so it drives on the left half
				c.startTrackPosition = c.carType == 5 ? 20 + random.nextInt(61) : (c.carType == 1 ? 70 : 30);
				c.state = 0;
			}
		}

		// a bike level with the player and touching him is pushed away: 5 when it is on his left
		collisionSide = 0;
		for (int i = 0; i < cars.length; i++) {
			CarState c = cars[i];
			if (c.state == 1 && c.carType == 5 && c.countdown == 0 && !c.finished && Math.abs(c.x - 64) < 16)
				collisionSide = c.x < 64 ? 5 : 6;
		}
		int before = player.speed;
		for (int i = 0; i < cars.length; i++) {
			CarState c = cars[i];
			// a car the player reaches this tick crashes him unless it is beside him
			if (c.state == 1 && c.carType != 5 && rider.state == 1 && c.countdown <= player.speed / 2
					&& Math.abs(c.x - 64) < c.hitboxWidth / 2 + 6) {
				c.state = 3;
				c.crashed = true;
				rider.state = 2;
				hitTimer = 30;
				playSound(12);
			}
			c.update();
		}
		if (player.bounceSpeed != 0) {
			rider.pendingKick = player.bounceSpeed;
			player.bounceSpeed = 0;
		}
		if (player.speed < before) {
			rider.height = (short) (player.speed > 0 ? player.speed : 0);
			hitTimer = 15;
			playSound(3);
		}
		if (distance >= platformLength[59])
			nextScreen = 5;
		if (nextScreen == 5) {
			screenState = 5;
			nextScreen = 0;
			keyCooldown = 20;
		}
	}

	public void run() {
		while (true) {
			long t = System.currentTimeMillis();
			step();
			repaint();
			serviceRepaints();
			t = 50 - (System.currentTimeMillis() - t);
			try {
				Thread.sleep(t > 5 ? t : 5);
			} catch (InterruptedException e) { }
		}
	}

	protected void keyPressed(int k) {
		if (screenState != RACE) {
			if (keyCooldown == 0 && rider != null) {
				if (screenState == 12)
					startRace();
				else
					screenState = 12;
				keyCooldown = 5;
			}
			return;
		}
		if (k >= KEY_NUM0 && k <= KEY_NUM9)
			keyCode = k - KEY_NUM0;
		key(getGameAction(k), true);
	}

	protected void keyReleased(int k) {
		keyCode = 0;
		key(getGameAction(k), false);
	}

	void key(int action, boolean down) {
		switch (action) {
		case UP:
			verticalInput = down ? 0 : 2;
			break;
		case DOWN:
			verticalInput = down ? 1 : 2;
			break;
		case LEFT:
			leftKey = down ? 1 : 0;
			break;
		case RIGHT:
			rightKey = down ? 1 : 0;
			break;
		case FIRE:
			fireHeld = down;
			break;
		}
	}

	protected void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		if (rider == null)
			return;
		if (screenState == 12) {
			for (int k = 0; k < 4; k++) // in strips: ImageBank draws at most 5500 pixels at once
				ImageBank.drawImage(g, 31, 0, 0, 0, 32 * k, 128, 32);
			text(g, "PRESS A KEY", 100);
		} else {
			drawRace(g);
			if (screenState == 5) {
				draw(g, 32, 16, 40, 96, 48);
				text(g, distance >= platformLength[59] ? "FINISH" : "CRASHED", 46);
				drawNumber(g, bikesPassed, 58, 68);
			}
		}
	}

	void text(Graphics g, String s, int y) {
		g.setClip(0, 0, 128, 128);
		g.setColor(0xffffff);
		g.drawString(s, 64, y, Graphics.HCENTER | Graphics.TOP);
	}

	// Draws the part w x h of image n at x,y that lies on the screen: ImageBank takes the region's screen
	// position apart from the image's, and only cuts the region to the image.
	static void draw(Graphics g, int n, int x, int y, int w, int h) {
		int rx = x < 0 ? 0 : x, ry = y < 0 ? 0 : y;
		ImageBank.drawImage(g, n, x, y, rx, ry, (x + w > 128 ? 128 : x + w) - rx, (y + h > 128 ? 128 : y + h) - ry);
	}

	// Digits come from the strip /number, 5x7 pixels each.
	void drawNumber(Graphics g, int n, int x, int y) {
		do {
			int d = n % 10;
			ImageBank.drawImage(g, 14, x - 5 * d, y, x, y, 5, 7);
			x -= 6;
			n /= 10;
		} while (n > 0);
	}

	void drawRace(Graphics g) {
		int s = sectionDistance > 1200 ? surface : 1;
		g.setClip(0, 0, 128, 128);
		g.setColor(0x5080d0);
		g.fillRect(0, 0, 128, HORIZON + 3);
		int sx = -(((skyX % 128) + 128) % 128);
		draw(g, 5, sx, 12, 128, 18);
		draw(g, 5, sx + 128, 12, 128, 18);
		g.setClip(0, 0, 128, 128);
		for (int i = 0; i < ROWS - 1 && roadLines[i] < 128; i++) {
			int y = roadLines[i], h = roadLines[i + 1] - y, d = y - HORIZON;
			boolean band = ((3000 / (d + 3) + distance / 8) / 40 & 1) == 0;
			int x = roadLeft[i] + 64 - player.x - scrollX, w = roadWidths[i], k = w / 12 + 1;
			g.setColor(band ? 0x3c8c28 : 0x32781e);
			g.fillRect(0, y, 128, h);
			g.setColor(s == 0 ? 0x8c6c3c : (s == 1 ? 0x646464 : 0xc8e0f0));
			g.fillRect(x, y, w, h);
			g.setColor(band ? 0xd02020 : 0xffffff);
			g.fillRect(x, y, k, h);
			g.fillRect(x + w - k, y, k, h);
			if (band) {
				g.setColor(0xffffff);
				g.fillRect(x + w / 2 - k / 2, y, k / 2 + 1, h);
			}
		}
		// far vehicles first
		for (int row = 0; row < ROWS; row++)
			for (int i = 0; i < cars.length; i++) {
				CarState c = cars[i];
				if (c.row == row && (c.state == 3 || (c.state == 1 && (c.countdown < 500 || c.finished)))) {
					int n = c.distanceIndex, w = ImageBank.imageInfo[3 * n], h = ImageBank.imageInfo[3 * n + 1];
					ImageBank.paletteShift = (byte) (c.carType == 5 ? 0 : 1);
					draw(g, n, c.x - w / 2, c.y - h, w, h);
				}
			}
		ImageBank.paletteShift = 0;
		if (rider.state == 2) {
			int n = 24 + (rider.hideCounter < 5 ? rider.hideCounter : 5);
			int w = ImageBank.imageInfo[3 * n];
			draw(g, n, 64 - w / 2, player.y - w, w, w);
		} else {
			if (boostActive)
				draw(g, 34, 60, player.y - 4, 8, 10);
			draw(g, 15, 56, player.y - 22, 16, 22);
		}
		draw(g, 9, 0, 0, 128, 12);
		drawNumber(g, player.speed, 16, 3);
		draw(g, 16, 24, 4, turbo * 40 / 100, 4);
		drawNumber(g, bikesPassed, 80, 3);
		drawNumber(g, distance < platformLength[59] ? (platformLength[59] - distance) / 1000 : 0, 120, 3);
		if (!raceStarted)
			drawNumber(g, 3 - raceTime / 14, 66, 60);
		if (killTimer > 0)
			draw(g, 33, 40, 40, 48, 12);
	}
}
