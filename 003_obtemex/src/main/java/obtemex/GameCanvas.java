package obtemex;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends FullCanvas implements Runnable {

	static Sprite arrowSprite = new Sprite();
	static Sprite closeSprite = new Sprite();
	static Sprite recordSprite = new Sprite();
	static Sprite imageSprite = new Sprite();
	static Sprite timeSprite = new Sprite();
	static Sprite destroySprite = new Sprite();

	static Sprite[] cursorSprites = new Sprite[6];
	static Sprite[] arcSprites = new Sprite[6];
	static Sprite[] imageSprites = new Sprite[5];
	static Sprite lineSprite;
	static Sprite[] pixelSprites = new Sprite[4];
	static Sprite[] rectSprites = new Sprite[8];
	static Sprite[] stringSprites = new Sprite[2];
	static Sprite[] elementSprites = new Sprite[5];
	static Sprite[] recordSprites = new Sprite[5];
	static Sprite[] arcFillSprites = new Sprite[4];
	static Sprite[] rectFillSprites = new Sprite[5];
	static Sprite[] lampSprites = new Sprite[5];
	static Sprite directSprite = new Sprite();
	static Sprite[] fontSprites = new Sprite[4];
	static Sprite[] graphicsSprites = new Sprite[2];
	static Sprite[] pixelSprites2 = new Sprite[4];
	static Sprite recordSprite2 = new Sprite();

	static SpriteSet stateSet;
	static SpriteSet hasNextSet;
	static SpriteSet initSet;
	static SpriteSet emptySet;
	static SpriteSet lengthSet;
	static SpriteSet nextIntSet;
	static SpriteSet nextRecordSet;
	static Animation recordAnim;
	static Animation outAnim;
	static Animation playAnim;

	static byte printCode;
	static byte readCode;
	static boolean paused = false;
	static boolean argbFlag = false;

	static short[] colorTable = new short[11];
	static byte[] sleepTable = {
		1, 1, 3, 2,
		1, 1, -2, -1,
		-3, 0, -2, 1,
		-3, 0, -2, -1
	};

	static int anchor = Graphics.TOP | Graphics.LEFT;

	static Graphics graphics;

	static byte phase;
	static boolean animating;
	static boolean gameOver;

	static boolean altGameOver;
	static byte actionStep;
	static int delayTicks;
	static boolean dirty;
	static byte brakeLevel;

	static boolean running = true;
	static boolean isBoosting;
	static boolean inGame;
	static int frameDelay;
	static short bonusCount;
	static short targetBar;
	static short energy;
	static long startTime2 = System.currentTimeMillis();
	static boolean suspended = false;
	static int scrollOffset = 0;

	static int distance;
	static int frameCounter3 = 100;

	// Pixel buffer for drawPixels
	static short[] frameBuffer = new short['\u1860'];

	static boolean gameOver2;

	static int levelHeight;
	static boolean isLevelEnding;
	static boolean creditsHidden;
	static boolean isRenderReady;
	static int screenOffsetY;

	static int autoStart;
	static InputStream dataStream;

	static boolean pauseRequested = false;

	static int currentScreen;

	static byte secondCounter = 0;
	static boolean timerActive = false;
	static boolean pendingTick = false;

	static byte cursorPos;

	static boolean fullSpeed;

	static int blockIndex;

	// Track block data
	static short[] blockOffsets = new short[7];
	static byte[] blockData = new byte[1100];

	static byte messageId;
	static boolean messageToggle;
	static DirectGraphics directGraphics;
	static DirectGraphics directGraphics2Ref;
	static Graphics altGraphics;
	static Image backImage;
	static long frameTime;
	static long frameStart;
	static long sleepTime;
	static long lastSleepStamp;
	static long nextStamp;
	static int animFrame2 = 0;
	static int animFrameCount = 6;
	static Image fadeImage;
	static long fadeStart;
	static int levelProgress = 0;
	static Image loadedImage;
	static byte gameMode;
	static byte coinCount;
	static short cellSize;
	static boolean introShown = false;
	static byte coinsA;
	static byte cargoCount;
	static byte bellCount;
	static byte coinsD;
	static boolean badFlag;
	static boolean animating2 = false;
	static byte animStep = 0;
	static byte animIndexes[] = {
		2, 1, 1, 2
	};
	static byte animPosA[] = {
		2, 52, 8, 48, 7, 51, -7, 48, -3, 48,
		-3, 48
	};
	static byte animPosB[] = {
		23, 51, 28, 47, 29, 50, 12, 47, 16, 47,
		16, 47
	};
	static byte animPosC[] = {
		53, 50, 68, 46, 67, 49, 53, 46, 57, 48,
		57, 48
	};
	static byte energyAnimStep = 0;
	static byte messageTimer = 0;
	static short[] records;
	static byte levelIndex2;
	static DirectGraphics activeDirect;

	/**
	 * Per-frame update. Any exception aborts the rest of this frame silently, including the
	 * overlay and energy bar.
	 */
	private static final void tick() {
		try {
			if (!animating2) {
				drawScene(true);
			}
			// Four-step animation using the position tables
			if (animating2) {
				// Steps 0 to 3 index animIndexes. At 4 the animation stops, introShown flips, and
				// the plain scene is redrawn.
				if (animStep >= 4) {
					animating2 = false;
					animStep = 0;
					introShown = !introShown;
					drawScene(true);
				} else {
					applyPalette(7 + animIndexes[animStep]);
					addEffect(Animation.effectX[animIndexes[animStep]],
							Animation.effectY[animIndexes[animStep]], 3120);
					// Horizontal flip (8192) applies on steps 2 and 3 only. frameBuffer holds
					// 4-4-4 RGB shorts with scan length 96, so it must hold at least 96*64 = 6144
					// entries for this 96x64 draw.
					directGraphics2Ref
							.drawPixels(frameBuffer, false, 0, 96, 15,
									0 - screenOffsetY, 96, 64,
									animStep > 1 ? 8192 : 0, 444);

					// Each position table holds x,y pairs, so step n reads entries 2n and 2n+1.
					// For example, step 2 puts timeSprite at (7, 51).
					timeSprite.x = animPosA[animStep << 1];
					timeSprite.y = animPosA[(animStep << 1) + 1];
					cursorSprites[3].x = animPosB[animStep << 1];
					cursorSprites[3].y = animPosB[(animStep << 1) + 1];
					arcSprites[3].x = animPosC[animStep << 1];
					arcSprites[3].y = animPosC[(animStep << 1) + 1];

					animStep++;
				}
			}
			// Step 0 falls through into the shared body of steps 1 to 4. The step only advances
			// while brakeLevel is 0, so when step 6 sets brakeLevel to 3, the sequence holds until
			// drawCountdown counts it back to 0.
			if (gameOver && (actionStep != 0
					|| autoStart == 1)) {
				switch (actionStep) {
					default :
						break;

					case 0 :
						nextIntSet.active = true;
						nextIntSet.reset();
						nextIntSet.update(nextIntSet.sprites);
						levelProgress = 0;
						playSound((byte) 4);
						recordAnim.start();
					// fall through

					case 1 :
					case 2 :
					case 3 :
					case 4 :
						if (actionStep == 1) {
							recordAnim.frame = 0;
							nextIntSet.frameIndex = 0;
						}
						nextIntSet.update(nextIntSet.sprites);
						recordAnim.advance();
						// Each step adds 50 ms until frameDelay reaches 200, and levelProgress
						// counts the raises. Starting from 100: it goes 150, then 200, with
						// levelProgress 2, and step 5 on the dirty path then takes off 40, leaving
						// 160.
						if (frameDelay < 200) {
							frameDelay += 50;
							levelProgress++;
						}
						break;

					case 5 :
						nextIntSet.active = false;
						for (int i1 = 0; i1 < 4; i1++) {
							nextIntSet.sprites[i1].visible = false;
						}

						recordAnim.playing = false;
						outAnim.start();
						if (!dirty) {
							outAnim.visible = true;
						}
						outAnim.advance();
						outAnim.visible = false;

						if (!dirty) {
							isRenderReady = false;
							animating = true;
							drawSprite(recordSprite2, 51, 32 - screenOffsetY, 0,
									0, 1);
						} else {
							isRenderReady = false;
							dirty = false;
							frameDelay -= levelProgress * 20;
						}
						break;

					case 6 :
						if (animating) {
							if (fullSpeed
									|| levelIndex2 == 9) {
								targetBar = 0;
								cursorPos = 7;
							}
							if (targetBar > 1) {
								outAnim.playing = false;
								isRenderReady = false;
								brakeLevel = 3;
								playAnim.playing = true;
								playAnim.start();
								playAnim.frame = 2;
								playAnim.advance();
							} else {
								outAnim.playing = false;
								isRenderReady = true;
								gameOver = false;
							}
							playSound((byte) 7);
							startRecording();
						} else {
							outAnim.frame = 2;
							outAnim.advance();
						}
						gameOver = false;
						outAnim.playing = false;
						isRenderReady = true;
						animating = false;
						badFlag = false;
						break;
				}
				if (brakeLevel == 0) {
					actionStep++;
				}
			}
			// Mirrors the sequence above with playAnim and outAnim in swapped roles, and the
			// record sprite drawn at x 15 instead of 51.
			if (altGameOver && (actionStep != 0 || autoStart == 1)) {
				switch (actionStep) {
					case 0 :
						nextIntSet.active = true;
						nextIntSet.reset();
						nextIntSet.update(nextIntSet.sprites);
						levelProgress = 0;
						playSound((byte) 4);
						recordAnim.start();
					// fall through

					case 1 :
					case 2 :
					case 3 :
					case 4 :
						if (actionStep == 1) {
							recordAnim.frame = 0;
							nextIntSet.frameIndex = 0;
						}
						nextIntSet.update(nextIntSet.sprites);
						recordAnim.advance();
						if (frameDelay < 200) {
							frameDelay += 50;
							levelProgress++;
						}
						break;

					case 5 :
						nextIntSet.active = false;
						for (int i = 0; i < 4; i++) {
							nextIntSet.sprites[i].visible = false;
						}

						recordAnim.playing = false;
						playAnim.start();
						if (!dirty) {
							playAnim.visible = false;
						}
						playAnim.advance();
						playAnim.visible = true;

						if (!dirty) {
							isRenderReady = false;
							animating = true;
							drawSprite(recordSprite2, 15, 32 - screenOffsetY, 0,
									0, 1);
						} else {
							isRenderReady = false;
							dirty = false;
							frameDelay -= levelProgress * 20;
						}
						break;

					case 6 :
						if (animating) {
							if (fullSpeed
									|| levelIndex2 == 9) {
								targetBar = 0;
								cursorPos = 7;
							}
							if (targetBar > 1) {
								playAnim.playing = false;
								isRenderReady = false;
								brakeLevel = 3;
								outAnim.playing = true;
								outAnim.start();
								outAnim.frame = 2;
								outAnim.advance();
							} else {
								playAnim.playing = false;
								altGameOver = false;
								isRenderReady = true;
							}
							playSound((byte) 7);
							startRecording();
						} else {
							playAnim.frame = 2;
							playAnim.advance();
						}
						playAnim.playing = false;
						altGameOver = false;
						isRenderReady = true;
						animating = false;
						badFlag = false;
						break;

					default :
						break;
				}
				if (brakeLevel == 0) {
					actionStep++;
				}
			}
			if (isLevelEnding && delayTicks >= levelHeight - 4) {
				// The only whole number in [levelHeight-4, levelHeight-3) is levelHeight-4, so the
				// sound and the coin award run on that one tick. Every tick in the range still
				// adds 400 ms to frameDelay.
				if (delayTicks < levelHeight - 3) {
					playSound((byte) 5);
					if (gameOver2) {
						coinCount++;
						// Slot 66 of records is kept equal to coinCount.
						records[66] = (short) coinCount;
						hasCollision();
					}
				}
				frameDelay += 400;
				altGraphics.setFont(Font.getFont(0, 1, 8));
				drawString("Level complete", 25, (gameOver2 ? 15 : 28)
						- screenOffsetY, 0xfff0f000, 0xff0010b0,
						true);
				if (gameOver2) {
					drawString("PERFECT!", 39, 28 - screenOffsetY,
							0xfff0f000, 0xff0010b0, true);
					drawString("+1", 61, 41 - screenOffsetY, 0xfff0f000,
							0xff0010b0, true);
					activeDirect = directGraphics2Ref;
					drawSprite(recordSprite, 50, 43 - screenOffsetY,
							0, 0, 1);
				}
			}
			drawOverlay();
			drawEnergyBar();
		} catch (Exception _ex) {
		}
	}

	/**
	 * The same move is applied to all five sprite sets.
	 */
	private final static void offsetSpriteSets(int i, int j, int k, int l) {
		int total = 0;
		stateSet.move(i, j, k, l, stateSet.sprites);
		hasNextSet.move(i, j, k, l, hasNextSet.sprites);
		initSet.move(i, j, k, l, initSet.sprites);
		emptySet.move(i, j, k, l, emptySet.sprites);
		lengthSet.move(i, j, k, l, lengthSet.sprites);
	}

	private final static void applySprites() {
		if (isBoosting || inGame) {
			offsetSpriteSets(-scrollOffset, 5, 1, 0);
		}
		if (inGame) {
			timeSprite.x = 0;
			timeSprite.y = 56 - scrollOffset;
			cursorSprites[3].x = 21;
			cursorSprites[3].y = 55 - scrollOffset;
			arcSprites[3].x = 53;
			arcSprites[3].y = 55 - scrollOffset;
		}
	}

	private final static void resetState() {
		secondCounter = 0;
		timerActive = true;
		startTime2 = System.currentTimeMillis();
		prepareResultScreen();
		closeSprite.visible = true;
		recordSprite.visible = true;
		closeSprite.x = 12;
		closeSprite.y = 31;
		recordSprite.x = 12;
		recordSprite.y = 39;
	}

	private final static void updateTimer() {
		long l = System.currentTimeMillis();
		if (l - startTime2 >= 1000L) {
			startTime2 = l;
			secondCounter++;
			// timerActive is cleared first, so the load and branch run once, on the first tick
			// after three seconds.
			if (secondCounter > 2 && timerActive) {
				timerActive = false;
				loadGraphics();
				if (levelIndex2 == 9) {
					loadRecords();
					return;
				}
				if (creditsHidden) {
					gameMode = 1;
					argbFlag = false;
					frameCounter3 = 9;
					return;
				} else {
					loadPixels();
					return;
				}
			}
		}
	}

	/**
	 * Scoring uses bonus ×100 and coins ×500, while item points are weighted 10/15/5/10. For
	 * example, 2 coinsA and 1 cargo show a count of 3 and 35 points.
	 */
	private final static void showResult() {
		loadElements();
		activeDirect = directGraphics;
		drawSprite(closeSprite, closeSprite.x, closeSprite.y - 2, 0, 0, 1);
		drawSprite(recordSprite, recordSprite.x, recordSprite.y - 2, 0, 0,
				1);
		drawSprite(destroySprite, 12, 23, 0, 0, 1);
		if (creditsHidden) {
			drawText("GAME OVER", 31, 8);
		} else {
			drawText("LEVEL COMPLETE", 21, 8);
		}
		drawText("SCORE:", 12, 50);
		drawText("" + distance, 62, 50);
		drawText("" + bonusCount, 28, 30);
		drawText("" + bonusCount * 100, 62, 30);
		drawText("" + coinCount, 28, 37);
		drawText("" + coinCount * 500, 62, 37);
		drawText(""
				+ (coinsA + cargoCount + coinsD + bellCount), 28, 23);
		drawText(""
				+ (coinsA * 10 + cargoCount * 15 + coinsD * 5 + bellCount * 10),
				62, 23);
	}

	public final void paint(Graphics g) {
		graphics = g;
		directGraphics = DirectUtils.getDirectGraphics(g);

		// frameCounter3 selects the current screen. State 3 ends the run loop.
		switch (frameCounter3) {
			default :
				break;

			case 0 :
				if (paused) {
					requestRepaintFrame();
				} else {
					drawSprites();
				}
				break;

			case 1 :
				if (paused) {
					requestRepaintFrame();
				} else {
					if (creditsHidden) {
						showResultPanel();
					}
					drawPlayScreen(g);
				}
				break;

			case 3 :
				running = false;
				break;

			case 4 :
			case 12 :
			case 13 :
			case 16 :
				// State 13 cycles over 70 frames, the others over 2. The arrow appears in the
				// second half of the cycle, from frame 35 or frame 1.
				if (frameCounter3 == 13) {
					animFrameCount = 70;
				} else {
					animFrameCount = 2;
				}
				activeDirect = directGraphics;
				drawSprite(hasNextSet.sprites[2], 0, 0, 85, 49, 16);
				if (frameCounter3 == 16 && animFrame2 >= 0) {
					int x = 10;
					int y = 8;
					int pos = blockOffsets[blockIndex];
					// At blockOffsets[blockIndex] a block is a line-count byte, then for each line
					// a length byte read as unsigned and that many text bytes. A zero length draws
					// nothing and consumes no text bytes. A count above 127 reads as negative and
					// draws no lines.
					byte lineCount = blockData[pos++];
					for (int line = 0; line < lineCount; line++) {
						short length = (short) (blockData[pos++] & 0xff);
						if (length != 0) {
							drawEncodedText(blockData, pos, length, x, y + line * 7);
							pos += length;
						}
					}

					// On even frames from level index 6, a half-transparent fill covers the text
					// rows, with one more row for levels 8, 9 and 12.
					if (levelIndex2 > 5 && animFrame2 % 2 == 0) {
						directGraphics.setARGBColor(0x800010b0);
						graphics.fillRect(11, 30, 80, 20);
						if (levelIndex2 == 9 || levelIndex2 == 12
								|| levelIndex2 == 8) {
							graphics.fillRect(11, 50, 80, 7);
						}
					}
				}
				if (animFrame2 >= animFrameCount / 2) {
					drawSprite(arrowSprite, 88, 58, 0, 0, 1);
				}
				// animFrame2 of -1 freezes the cycle.
				if (animFrame2 == -1) {
					break;
				}
				if (++animFrame2 >= animFrameCount) {
					animFrame2 = 0;
				}
				break;

			case 5 :
				argbFlag = false;
				updateTimer();
				break;

			case 6 :
				if (paused) {
					requestRepaintFrame();
				} else {
					updateTimerPixels();
				}
				break;

			case 8 :
				drawMainScreen(g);
				break;

			case 9 :
				drawHearts();
				break;

			case 11 :
				argbFlag = false;
				frameCounter3 = 12;
				break;

			case 18 :
				// && binds tighter than ||. Messages other than 30, 31, 71 and 72 keep drawing,
				// while those four close once messageTimer passes 3. Since the timer rises only on
				// highlight frames, that is about four highlight/text pairs.
				if (messageId != 30 && messageId != 31
						&& messageId != 71 && messageId != 72
						|| messageTimer <= 3) {
					drawMessage();
				} else {
					// Closing the message restores the saved frame delay and returns to state 1.
					frameCounter3 = 1;
					frameDelay = currentScreen;
					messageId = 0;
					recordSprite.visible = true;
					closeSprite.visible = true;
					argbFlag = true;
					messageTimer = 0;
				}
				break;

			case 30 :
				drawCountdown(g);
				break;

			case 100 :
				// If loading throws, fadeImage stays null and the load is retried on the next
				// paint.
				if (fadeImage == null) {
					try {
						loadImage(fadeImage, 4);
						fadeImage = loadedImage;
						dataStream.close();
						dataStream = null;
						fadeStart = System.currentTimeMillis();
					} catch (Exception _ex) {}
				} else {
					g.setColor(0xffffffff);
					g.fillRect(0, 0, 96, 65);
					g.drawImage(fadeImage, 1, 22, anchor);
					// The image stays up for two seconds before moving on to state 8.
					if (System.currentTimeMillis() - fadeStart >= 2000L) {
						fadeImage = null;
						System.gc();
						frameCounter3 = 8;
					}
				}
				break;
		}
	}

	private final static void updateTimerPixels() {
		frameDelay = 250;
		readInput();
		drawText((new StringBuffer()).append("").append(levelIndex2 + 1)
				.toString(), 42, 57);
		if (recordSprite.visible) {
			activeDirect = directGraphics;
			drawSprite(recordSprite, recordSprite.x, recordSprite.y, 0,
					0, 1);
		}
		recordSprite.visible = false;
		long l = System.currentTimeMillis();
		if (l - startTime2 >= 1000L) {
			// In the first second the level index rises once, but never past 9.
			if (secondCounter == 0 && timerActive && !creditsHidden
					&& levelIndex2 < 9) {
				levelIndex2++;
			}
			if (secondCounter > 0 && pendingTick) {
				timerActive = false;
				nextFrame();
				pendingTick = false;
			}
			startTime2 = l;
			secondCounter++;
			// nextFrame runs at most once: either on the pending tick or after more than three
			// seconds.
			if (secondCounter > 3 && timerActive) {
				timerActive = false;
				nextFrame();
				pendingTick = false;
			}
		}
	}

	/**
	 * Three successive frames shake the background (x -18, -12, -15), then the saved frame delay
	 * is restored and play resumes in state 1.
	 */
	private final static void drawCountdown(Graphics g) {
		if (brakeLevel == 3) {
			g.drawImage(backImage, -18, screenOffsetY, anchor);
			drawEnergyBar();
			brakeLevel--;
		} else if (brakeLevel == 2) {
			g.drawImage(backImage, -12, screenOffsetY, anchor);
			drawEnergyBar();
			brakeLevel--;
		} else if (brakeLevel == 1) {
			g.drawImage(backImage, -15, screenOffsetY, anchor);
			drawEnergyBar();
			brakeLevel--;
			frameDelay = currentScreen;
			System.gc();
			frameCounter3 = 1;
		}
	}

	private final static void drawEnergyBar() {
		// The bar is hidden while any message is showing.
		if (messageId != 0) {
			return;
		}
		if (targetBar > 0) {
			graphics.setColor(0xff000000);
			graphics.drawRect(9, 2, energy * 2 + 2, 3);
			graphics.setColor(0xff00ffff);
			graphics.drawLine(10, 3, 10 + cellSize * 2, 3);
			graphics.setColor(0xff009cff);
			graphics.drawLine(10, 4, 10 + cellSize * 2, 4);
			// The bar is 2 px per unit starting at x 10. With cellSize 3 and energy 5, cyan runs
			// to x 16 and red from 16 to 20.
			if (cellSize < energy) {
				graphics.setColor(0xffff0000);
				graphics.drawLine(10 + cellSize * 2, 3, 10 + energy * 2, 3);
				graphics.drawLine(10 + cellSize * 2, 4, 10 + energy * 2, 4);
			}
			// Blink the changed part of the bar
			if (cellSize != targetBar) {
				if (energyAnimStep == 0) {
					directGraphics.setARGBColor(0x9affff00);
				} else {
					directGraphics.setARGBColor(0x40ffff00);
				}
			}
			if (cellSize > targetBar) {
				graphics.drawRect(10 + targetBar * 2, 2, (cellSize - targetBar) * 2, 3);
			} else if (cellSize < targetBar) {
				graphics.drawRect(10 + cellSize * 2, 2, (targetBar - cellSize) * 2, 3);
			}
			// Each lagging call blocks painting for 75 ms. After three calls cellSize snaps to
			// targetBar.
			if (cellSize != targetBar) {
				try {
					Thread.sleep(75L);
				} catch (Exception _ex) {
				}
				energyAnimStep++;
				if (energyAnimStep > 2) {
					cellSize = targetBar;
					energyAnimStep = 0;
				}
			}
			activeDirect = directGraphics;
			drawSprite(recordSprite, 0, 0, 0, 0, 1);
			drawSprite(closeSprite, 10 + energy * 2, -1, 0, 0, 1);
			activeDirect = directGraphics;
			drawSprite(arrowSprite, 88, 58, 0, 0, 1);
		}
	}

	public final void run() {
		while (running) {
			if (!suspended && !pauseRequested) {
				repaint();
				serviceRepaints();
				// The backlight is set to full on every drawn frame.
				DeviceControl.setLights(0, 100);
				System.gc();
				if (frameCounter3 == 1) {
					try {
						frameStart = System.currentTimeMillis();
						// In state 1 the frame sleeps for frameDelay + 250 ms less the time since
						// frameTime; for example, frameDelay 250 with frameTime equal to
						// frameStart sleeps 500 ms. If the result is negative, Thread.sleep throws
						// IllegalArgumentException, the catch swallows it, and the frame runs with
						// no wait.
						sleepTime = frameDelay - frameStart + frameTime + 250L;
						lastSleepStamp = System.currentTimeMillis();
						nextStamp = lastSleepStamp;
						Thread.sleep(sleepTime);
						frameStart = System.currentTimeMillis();
					} catch (Exception _ex) {}
				}
			}
			// Unless paused, state 1 has already slept above, so it skips the frameDelay sleep at
			// the bottom of the loop.
			if (frameCounter3 == 1 && !paused) {
				continue;
			}
			try {
				Thread.sleep(frameDelay);
			} catch (Exception _ex) {}
		}
		// The app is destroyed only after running is cleared (state 3).
		Mines_Test.app.destroyApp(true);
	}

	private static final void drawMessage() {
		if (phase < 2) {
			phase++;
		}
		graphics.setColor(0xff000000);
		graphics.fillRect(16, 4, 64, 57);
		graphics.setColor(0xffff0012);
		graphics.fillRect(17, 5, 62, 55);
		// Messages 30, 31, 71 and 72 show no key circles. Message 70 omits key 5.
		if (messageId != 30) {
			if (messageId != 31 && messageId != 71 && messageId != 72) {
				graphics.setColor(0xff000000);
				graphics.fillArc(43, 7, 11, 10, 0, 359);
				drawText("2", 46, 8);
				graphics.fillArc(30, 20, 11, 10, 0, 359);
				drawText("4", 33, 21);
				if (messageId != 70) {
					graphics.fillArc(43, 20, 11, 10, 0, 359);
					drawText("5", 46, 21);
				}
				graphics.fillArc(56, 20, 11, 10, 0, 359);
				drawText("6", 59, 21);
				graphics.fillArc(43, 33, 11, 10, 0, 359);
				drawText("8", 46, 34);
			}
		}
		// Alternate frames: highlight the keys to press, then show the hint text
		if (messageToggle) {
			graphics.setColor(0xffff0012);
			messageTimer++;
			if (messageId != 30 && messageId != 31
					&& messageId != 71 && messageId != 72) {
				switch (messageId) {
					default :
						break;

					case 2 :
						graphics.fillArc(43, 33, 11, 10, 0, 359);
						break;

					case 1 :
						graphics.fillArc(43, 7, 11, 10, 0, 359);
						break;

					case 4 :
					case 6 :
						graphics.fillArc(56, 20, 11, 10, 0, 359);
						break;

					case 3 :
					case 5 :
						graphics.fillArc(30, 20, 11, 10, 0, 359);
						break;

					case 71:
						graphics.fillArc(43, 20, 11, 10, 0, 359);
						break;

					case 70:
						graphics.fillArc(30, 20, 11, 10, 0, 359);
						graphics.fillArc(43, 7, 11, 10, 0, 359);
						graphics.fillArc(43, 33, 11, 10, 0, 359);
						graphics.fillArc(56, 20, 11, 10, 0, 359);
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
}
