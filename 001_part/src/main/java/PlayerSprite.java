/**
 * Advances one player sprite by one frame per update call, as a state machine kept in state: 0
 * resets the fields and moves to 1, 1 runs play, and 2 hides the sprite and then either sets the
 * owner's next screen to 5 or returns to play. Play reads the owner's keys, wind, wave step and
 * platform arrays (entry 59 is the platform checked for standing), moves the sprite, and writes
 * shared static values such as Game.activeTurn and Game.scrollY back. In versus mode it also
 * pushes against owner.opponent.
 */
public class PlayerSprite {

	private Game owner;

	public short state;
	/**
	 * Upper bound for height. Its base is 39 (difficulty 0) or 47; boost, the wind side and
	 * falling off the platform change it each tick.
	 */
	public short jumpLimit;
	private short upperLimit;
	private short lowerLimit;
	public short baseY, posX, posY, velocity, drift, height, direction, offsetY, pendingKick;
	public boolean rising;
	public short hideCounter, shadowY;
	public short recoil;
	/**
	 * Counts every update; state 2 uses its parity to slow the hide count.
	 */
	private int tick;
	public short animFrame, frameDelay, frameIndex;
	public boolean dead, recovering;
	private short resetCounter, fallTimer;
	public boolean landed, sideHit, finished;
	private boolean bouncing;
	public short bounceVelocity, bounceStage;
	/**
	 * Integer division, so wind 200 gives 2 and any wind from -89 to 89 gives 0.
	 */
	private short windSpeed;
	/**
	 * Working copy of Game.activeTurn for this tick; the turn keys toggle it before it is written
	 * back.
	 */
	private short turnFlag;

	PlayerSprite(Game owner) {

		this.owner = owner;
		this.state = 0;

	}

	final void update() {

		// Height at the start of the tick, compared at the end to set rising.
		int previousHeight = 0;
		tick++;
		switch (state) {

		// Initial state
		case 0:

			velocity = 0;
			drift = 0;
			height = 0;
			pendingKick = 0;
			offsetY = 0;
			hideCounter = 0;
			posY = 52;
			posX = 48;
			baseY = 52;
			shadowY = 52;
			recoil = 0;
			if (owner.difficulty == 0)
				jumpLimit = 39;
			else
				jumpLimit = 47;
			landed = false;
			sideHit = false;
			recovering = false;
			resetCounter = 0;
			dead = false;
			direction = 2;
			fallTimer = 0;
			bouncing = false;
			bounceVelocity = 0;
			bounceStage = 0;
			animFrame = 22;
			frameDelay = 3;
			frameIndex = 0;
			pendingKick = 0;
			// Reset runs only once; the next update goes straight to play.
			state = 1;
			finished = false;
			rising = false;

			break;

		// Standard gameplay state
		case 1:

			previousHeight = height;
			rising = false;
			windSpeed = (short) (owner.wind / 90);
			turnFlag = Game.activeTurn;
			landed = false;
			finished = false;
			// With boost the limit becomes 69 or 83, and the wind cap further down is skipped, so
			// that value holds.
			if (Game.boostActive) {
				if (owner.difficulty == 0)
					jumpLimit = 51 + 18;
				else
					jumpLimit = 59 + 24;
			}
			upperLimit = 250;
			lowerLimit = -250;
			// Climbing adds 2 per tick up to jumpLimit. Steering needs height above 10 and adds 3
			// only while velocity is inside ±12.
			if (posY >= 50 && owner.controlsEnabled) {
				if (owner.verticalInput == 0 && height < jumpLimit)
					height += 2;
				else if (owner.verticalInput == 1 && height > 0)
					height -= ((Game.settings.gentleDescent) ? 1 : 4);
				if (owner.leftKey == 1 && velocity > -12 && height > 10)
					velocity -= 3;
				else if (owner.rightKey == 1 && velocity < 12 && height > 10)
					velocity += 3;
			}
			// With no horizontal key, velocity halves toward zero: 12, 6, 3, 1, 0.
			if (owner.leftKey == 0 && owner.rightKey == 0)
				velocity /= 2;
			// A descent of 4 from a height of 1 to 3 would go below zero.
			if (height < 0)
				height = 0;
			// In versus mode the sprite never leaves platform 59: it is put back 20 inside the
			// edge, the key is released and velocity pushes it back.
			if (owner.versusMode == true) {
				if (posX < owner.platformX[59] + 20) {
					posX = (short) (owner.platformX[59] + 20);
					owner.leftKey = 0;
					velocity = 4;
				} else if (posX > owner.platformX[59] + owner.platformWidth[59] - 20) {
					posX = (short) (owner.platformX[59] + owner.platformWidth[59] - 20);
					owner.rightKey = 0;
					velocity = -4;
				}
			} else if (posX >= owner.platformX[59] && posX <= owner.platformX[59] + owner.platformWidth[59]) {
				// Back on the platform after a fall, the fall counters and the base jump limit are
				// restored.
				if (recovering == true) {
					resetCounter = 0;
					owner.fallCount = 0;
					if (owner.difficulty == 0)
						jumpLimit = 39;
					else
						jumpLimit = 47;
					fallTimer = 0;
					owner.offPlatform = false;
					recovering = false;
				}
			} else {
				// Off the platform in distance mode, past half the platform length, the run ends.
				// It enters state 2 only below 90 percent of the length. Above that, dead is set
				// but the state stays 1, and return skips all movement.
				if(owner.distanceMode && Game.distance >= owner.platformLength[59] / 2)
				{
					if(Game.distance < 9*owner.platformLength[59] / 10)
					{
						state = 2;
					}
					dead = true;
                    if (owner.attempts != 0)
                        owner.hitRate = (short) (100 * owner.hitRate / owner.attempts);
                    else
                        owner.hitRate = 0;
                    // With bonusTime 60 the bonus is halved and then multiplied by 4. A bonusTime
                    // below 40 gives a negative divisor, and the clamp below turns that result
                    // into 0. From 40 to 49 the divisor would be 0, and the bonus is kept as from
                    // 50 to 59.
                    owner.bonus /= (owner.bonusTime/10-4 != 0) ? owner.bonusTime/10-4 : 1;
                    owner.bonus *= 4;
                    if(owner.bonus < 0)
                        owner.bonus = 0;
					return;
				}
				else
				{
					// Otherwise each tick off the platform counts toward 40, where the sprite is
					// reset to x 64 and marked finished. The first tick sets the recovering flags,
					// and jumpLimit drops 2 per tick until it reaches 15.
					fallTimer++;
					if (fallTimer == 40)
					{
						posX = 64;
						velocity = 0;
						height = 0;
						direction = 0;
						offsetY = 0;
						drift = 0;
						finished = true;
					}
					else if (recovering == false) {
						owner.offPlatform = true;
						recovering = true;
					}
					if (Game.soundEnabled == 1)
					{
						Game.playSound(8);
					}
					if (jumpLimit > 15)
						jumpLimit -= 2;
				}
			}
			// The shift rounds toward negative infinity, so a windSpeed of -3 adds 2 to drift.
			drift += velocity;
			if (height > 10)
				drift -= windSpeed >> 1;
			// Below, posX is pushed against windSpeed, so this is the half the wind pushes back
			// toward the centre. There the limit is raised to at least 49 (57). Elsewhere, without
			// boost, it is capped at 39 (47).
			if (((windSpeed > 0 && posX > owner.platformX[59] + owner.platformWidth[59] / 2) || (windSpeed < 0 && posX < owner.platformX[59]
					+ owner.platformWidth[59] / 2))
					&& recovering == false) {
				if (owner.difficulty == 0) {
					if (jumpLimit < 51 - 2)
						jumpLimit = 51 - 2;
				} else if (jumpLimit < 59 - 2)
					jumpLimit = 59 - 2;
			} else if (!Game.boostActive) {
				if (owner.difficulty == 0) {
					if (jumpLimit > 51 - 12)
						jumpLimit = 51 - 12;
				} else if (jumpLimit > 59 - 12)
					jumpLimit = 59 - 12;
			}
			// Final clamp, after the boost and wind adjustments.
			if (height > jumpLimit)
				height = jumpLimit;
			// While the wave step is 8 to 12 and the sprite is over the platform, one bounce
			// starts with an upward velocity that shrinks by 1 each tick and is added to offsetY.
			// The camera follows when the turn flag is 1.
			if (owner.waveStep >= 8 && owner.waveStep <= 12) {
				if (posX > owner.platformX[59] && posX < owner.platformWidth[59] + owner.platformX[59]) {
					if (!bouncing) {
						if (owner.difficulty == 0) {
							bounceVelocity = -6;
							if (Game.boostActive)
								bounceVelocity = -10;
						} else {
							bounceVelocity = -8;
							if (Game.boostActive)
								bounceVelocity = -12;
						}
						bouncing = true;
					}
					if (owner.waveStep == 10) {
						if (bounceVelocity < 0)
							bounceVelocity++;
						if (turnFlag == 1)
							Game.scrollY += bounceVelocity;
						offsetY += bounceVelocity;
						shadowY += bounceVelocity;
					} else {
						if (bounceVelocity < 0)
							bounceVelocity++;
						if (turnFlag == 1)
							Game.scrollY += bounceVelocity;
						offsetY += bounceVelocity;
					}
				}
			} else {
				// After the wave, stage 1 speeds the sprite back down by 2 per tick. Then stage 2
				// adds a hop of -6 that shrinks by 3 per tick, and offsetY is snapped to 0. From
				// offsetY -21, stage 1 gives -19, -15, -9, -1, then stage 2 gives -7, -10, -10 and
				// 0.
				if (bouncing) {
					bouncing = false;
					bounceStage = 1;
					bounceVelocity = 0;
				}
				if (bounceStage == 1) {
					bounceVelocity += 2;
					if (offsetY >= -2) {
						bounceStage = 2;
						bounceVelocity = -6;
					}
					if (turnFlag == 1)
						Game.scrollY += bounceVelocity;
					offsetY += bounceVelocity;
				} else if (bounceStage == 2) {
					if (bounceVelocity < 0)
						bounceVelocity += 3;
					else
						offsetY = 0;
					offsetY += bounceVelocity;
					if (turnFlag == 1) {
						Game.scrollY += bounceVelocity;
					}
				}
				// Negative recoil returns to zero by 4 per tick, positive by 1.
				if (recoil < 0)
					recoil += 4;
				else if (recoil > 0)
					recoil--;
			}
			shadowY = (short) (baseY + 6 + recoil);
			// The sprite draws one pixel lower while moving faster than 3.
			if (Math.abs(velocity) > 3)
				posY = (short) (baseY + offsetY + 1);
			else
				posY = (short) (baseY + offsetY);
			if (Game.inputMode == 0) {
				// A key code ending in 5 or 6 toggles the turn. It switches from 1 to 2 only if
				// Game.turnRequest is 1. keyCooldown 5 stops repeats, and code 5 otherwise clears
				// the request.
				if (owner.keyCode % 10 == 5) {
					if (owner.keyCooldown == 0) {
						if (turnFlag == 1 && Game.turnRequest == 1)
							turnFlag = 2;
						else if (turnFlag == 2)
							turnFlag = 1;
						else
							Game.turnRequest = 0;
						owner.keyCooldown = 5;
					}
				} else if (owner.keyCode % 10 == 6) {
					if (owner.keyCooldown == 0) {
						if (turnFlag == 1 && Game.turnRequest == 1)
							turnFlag = 2;
						else if (turnFlag == 2)
							turnFlag = 1;
						owner.keyCooldown = 5;
					}
				} else if (owner.keyCode == 7) {
					// Code 7 costs 10 height on every tick it is held, even while the cooldown
					// blocks the toggle.
					if (height > 10) {
						height -= 10;
						if (owner.keyCooldown == 0) {
							if (turnFlag == 1)
								turnFlag = 2;
							else if (turnFlag == 2)
								turnFlag = 1;
							owner.keyCooldown = 5;
						}
					}
				}
			}
			// A kick overrides velocity and shrinks by 2 per tick after the move. A kick of 5
			// gives 3, then 1, then clamps to 0 and stops the sprite.
			if (pendingKick != 0)
				velocity = pendingKick;
			Game.activeTurn = turnFlag;
			boolean blocked = false;
			if (owner.versusMode) {
				// Within 5 vertically and 38 horizontally, pushing into the opponent stops this
				// sprite. On the left side below x 64, it can also shove the opponent to j/2 and
				// place this sprite 20 to its right.
				if (Math.abs(posY - owner.opponent.posY) < 5
						&& posX - owner.opponent.posX < 38 && posX < 64
						&& owner.leftKey == 1 && posX > owner.opponent.posX) {
					int j = owner.platformX[0];
					if (owner.wind < 100)
						j = (64 - posX) + owner.platformX[0] - (owner.platformWidth[0] >> 2);
					if (j > owner.opponent.posX) {

						if (owner.opponent.posX < j / 2 - 1) {
							owner.opponent.posX = (short) (j / 2);
							posX = (short) (j / 2 + 20);
						}
					}
					direction = 0;
					velocity = 0;
					blocked = true;
				}
				if (Math.abs(posY - owner.opponent.posY) < 5 && owner.opponent.posX - posX < 38
						&& owner.rightKey == 1 && posX < owner.opponent.posX) {
					direction = 2;
					velocity = 0;
					blocked = true;
				}
			}
			// Java division truncates, so a velocity of 12 moves 9 and a velocity of -3 moves -2.
			// Wind 2 at height 39 takes away 78/75 = 1 pixel.
			posX += 3 * velocity / 4;
			posX -= windSpeed * height / 75;
			if (pendingKick > 0) {
				pendingKick -= 2;
				if (pendingKick < 0) {
					pendingKick = 0;
					velocity = 0;
				}
			} else if (pendingKick < 0) {
				pendingKick += 2;
				if (pendingKick > 0) {
					pendingKick = 0;
					velocity = 0;
				}
			}
			// A blocked sprite keeps the facing set above, and rising stays false.
			if (blocked)
				break;
			// Facing is 2 right, 0 left and 1 otherwise, split at a speed of 3.
			if (velocity > 3) {
				direction = 2;
				animFrame = 18;
			} else if (velocity < -3) {
				direction = 0;
				animFrame = 18;
			} else {
				direction = 1;
				animFrame = 18;
			}
			rising = height > previousHeight;

			break;

		// Player is dead
		case 2:

			rising = false;
			height = 0;
			// hideCounter reaches 5 after about 10 ticks. Then a dead sprite, or one whose last
			// turn flag is 1, asks for screen 5. Any other sprite is restored and goes back to
			// play.
			if (hideCounter < 5 && tick % 2 == 0) {
				hideCounter++;
			} else if (hideCounter >= 5) {
				if (dead) {
					owner.nextScreen = 5;
					if (Game.soundEnabled == 1)
						Game.playSound(5);

				} else if (turnFlag == 1) {
					owner.nextScreen = 5;
					if (Game.soundEnabled == 1)
						Game.playSound(5);
				} else {
					if (owner.difficulty == 0)
						jumpLimit = 39;
					else
						jumpLimit = 47;
					velocity = 0;
					height = 0;
					direction = 0;
					offsetY = 0;
					drift = 0;
					hideCounter = 0;
					state = 1;
				}
			}

			break;

		}
	}

}
