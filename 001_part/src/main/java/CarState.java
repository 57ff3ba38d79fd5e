// instant status of player or an opponent car
public class CarState {

	public short state; // 0 launch, 1 moving, 2 inactive, 3 moving off the screen
	public int distanceIndex; // index of the car image to draw, chosen by distance
	public int startTrackPosition; // track position when the car is launched
	public int slot;
	public int x; //!< instant x position of the car on the screen
	public int y; //!< instant y position of the car on the screen
	public int gearCounter;
	public int frameCount;
	public int lateralSpeed;//!< speed across the road
	public int scoreValue;
	public int trackPosition;//!< position across the road, in percent of its width
	public int prevX; //!< x position of the car before it moves on the screen
	public int countdown;//!< distance ahead of the player
	public int bounced;//!< does it bounce ?
	public int bounceOffset;//!< vertical offset of the car on the screen
	public int hitboxWidth;
	public int hitboxHeight;
	public int bounceCount; // animation step after the bike left the road
	public boolean finished;//!< has the bike left the road?
	public boolean crashed;//!< crash state
	public int row;//!< row in which the car is
	public short trailState;
	public short startY;
	public short loops;
	public short carType;
	public boolean running = false;
	
	/**
	 * distanceIndex counts the thresholds reached, giving 0 to 4. For example, 100 gives 2.
	 * computeTrackPosition uses it to pick the height of image 17+distanceIndex.
	 */
	private  static int []  distanceThresholds={ 25,     95,  160,     360};
	private  static Game game;
	private int tickSpeed;
	private short frameLimit;
	private short tickCount;
	private short flag;
	private boolean exploded;
	private short finishFlag;
	private short lapTimer;
	private short speedMode;
	
	
	boolean offTrack; // set when the car leaves the screen

	/**
	 * A new car stays inactive until state is set to 0.
	 */
	CarState(Game g) {
		game=g;
		state=2;
	}
	
	/**
	 * Static, so every car shares one bounce countdown.
	 */
	static short bounceTimer;
	
//	compute the trackPosition from a screen x position
	final void computeTrackPosition(int cx){
		int i;

		int lineY=(71+(((short)y*2)/5));
		if(lineY<(game.roadLines[0]+63+25-game.roadShift))
			lineY=(game.roadLines[0]+63+25-game.roadShift);
		// The screen row is clamped to the top of the road band and offset by half the sprite
		// height. The result is clamped to a valid roadLines index.
		i = (short)(lineY+((short)((ImageBank.imageInfo[3*(17+distanceIndex)+1])/2))-(game.roadLines[0]+63+25-game.roadShift));
		if(i<0) i=0;
		if(i>=game.roadLines.length) i=game.roadLines.length-1;
		// Offset from the road's left edge as a percent of its width. For example, 30 pixels into
		// a road 60 wide gives 50.
		trackPosition=((cx+game.scrollX-game.roadLeft[i]-(64-game.player.x))*100/game.roadWidths[i]);
	}
	
//	update the current situation of the car
	final void update() {
		prevX = x;
	
		switch (state) {
		case 0: // launch ==============================================
			switch ( carType) {
			case 0:
				distanceIndex = 4;
				frameCount=0;
				hitboxWidth = 159;
				hitboxHeight =10;
				break;
			case 1: // player
				distanceIndex = 4;
				frameCount=0;
				hitboxWidth = 14;
				hitboxHeight = 6;
				break;
			case 3: // left-crash
				distanceIndex = 4;
				frameCount=0;
				hitboxWidth = 14;
				hitboxHeight = 6;
				break;
			case 4: // right-crash
				distanceIndex = 4;
				frameCount=0;
				hitboxWidth = 14;
				hitboxHeight = 6;
				break;
			case 5: // bike ==================
				System.gc();
				distanceIndex = 4;
				startY=58;
				loops=0;
				exploded = false;
				lapTimer=0;
				running = true;
				speedMode=0;
				scoreValue=0;
				hitboxWidth = 17;
				hitboxHeight = 7;
				trailState=0;
				tickSpeed=25;
				lateralSpeed=0;
				frameCount=25;
				bounceOffset=0;
				crashed=false;
				bounced=0;
				row=0;
				bounceCount=0;
				offTrack=false; // set to true when the bike is partly outside of the screen
				break;
			case 6:
				bounceOffset=0;
				hitboxWidth = 22;
				hitboxHeight = 1;
				break;
			default:
				break;
			}
			// These resets apply to every car type after the type-specific setup.
			bounceOffset=0;
			countdown = 500;
			gearCounter = 0;
			trackPosition = startTrackPosition; 
	
			// car 3
			if (carType==3) {
				// Start tweaks for type 3: -10 becomes 10, 10 becomes 100, and 0 becomes 60.
				switch (startTrackPosition) {
				case -10:
					trackPosition+=20;
					break;
				case 10:
					trackPosition=startTrackPosition*10;
					break;
				case 0:
					trackPosition=60;
					break;
				default:
					break;
				}
			}
	
			flag = 0;
			frameLimit = 14;
			tickCount = 1;
			finished=false;
			finishFlag=0;
			// Launch takes a single update, and movement starts on the next call.
			state = 1;
	
			break;
	
		case 1: // moving ===============================================
			int effectiveDistance;
			
			row=game.rowAt(y);
	
			if (carType > 0 && carType<5) {
				// Other cars close in by half the player's speed and go inactive once countdown
				// reaches 0.
				countdown -= game.player.speed/2;
				if (countdown <= 0) {
					state = 2;
					running = false;
					break;
				}
			} else // ============================================================================
				if (carType== 5) { 
				tickCount++;
	
				// A player slower than 30 makes countdown grow, up to the cap of 500.
				tickSpeed= (game.player.speed - 30 );
	
				// For the bike, countdown 0 means it is level with the player.
				if (countdown == 0 && (!finished)) {
					if (trackPosition>5 && trackPosition<95 ){
	
						if ((game.collisionSide==5 || game.collisionSide==6) && game.player.jumpState>=0 ) {
							bounced = 1;
							// The new bounce speed of the player depends on the lateral speed of the bike
							game.player.bounceSpeed=(short)(java.lang.Math.abs(lateralSpeed*45 / 100));
							if(game.player.bounceSpeed<5) game.player.bounceSpeed=5;
							if (!game.bikeHeld) {
								lateralSpeed=java.lang.Math.abs(game.player.sideSpeed*45/100);
	
								if(lateralSpeed<7) lateralSpeed=7;	
								// Side 5 pushes the bike negative. Otherwise the player's bounce
								// is negated, so the two always move apart.
								if (game.collisionSide==5){
									lateralSpeed=-lateralSpeed;
								}
								else
									game.player.bounceSpeed=(short)-game.player.bounceSpeed;
								bounceTimer=10;							 
	
							} else {
								lateralSpeed = 0 ; 
								if( game.collisionSide==6)
									game.player.bounceSpeed=(short)-game.player.bounceSpeed;
								bounceTimer = 0;
							}
						} else  {
							// Lateral speed decays by 3 per update, and the timer only counts down
							// once it reaches 0.
							if (bounceTimer != 0) {
								// slow down the bounce before counting down
								if (lateralSpeed != 0) {
									if (lateralSpeed > 0 ) {
										lateralSpeed -=3;
										if (lateralSpeed < 0 )
											lateralSpeed = 0;
									
									} else
										if (lateralSpeed < 0 ) {
											lateralSpeed +=3;
											if (lateralSpeed > 0 )
												lateralSpeed = 0;
									
										}
								} 
								if (lateralSpeed == 0) 
									bounceTimer --;
									
							}
							else {
								// With no steering or hold, the bike drifts toward the screen
								// center at x 64.
								if (!(game.player.steering || game.bikeHeld)) {
									if (64< x)
										lateralSpeed-=3;
									else 
										lateralSpeed+=3;
								}
							}
							if (trackPosition<5 ||
									trackPosition>95) lateralSpeed=0;
						}
						if (lateralSpeed < -10) lateralSpeed = -10;
						if (lateralSpeed > 10) lateralSpeed = 10;
						
						if (!game.bikeHeld) 
							if (!game.trackFrozen)
								trackPosition+=lateralSpeed;
					} // the bike is outside of the road
					else  {
						if (game.bikeHeld) {
							if (trackPosition<= 5)
								trackPosition = 5;
							else trackPosition = 95;
						}
					else {
				 		if (!finished) {
				 				if ( Game.soundEnabled==1){ 
				 					game.playSound(20);
				 				}
				 			finished = true;
		
				 			bounceCount=0;
				 			game.bikesPassed++;
	
				 			if (game.gameMode == 2) 
				 				game.onBikePassed();
				 			// This leaves the switch, so position and distanceIndex are not updated
				 			// this frame.
				 			break;
				 		}
					}
	
					}
				}
				else {
					countdown -= tickSpeed;
				}
			} else if (carType == 0 || carType == 6) { //=======================================================================
				countdown -= game.player.speed/2;
						
				// Types 0 and 6 stay active at countdown 0 while hitTimer is nonzero.
				if (countdown <= 0)			
					if (game.hitTimer == 0) {	
						state = 2;
						running = false;
						break;
					}
			}
	
			if (countdown > 500) {
				countdown = 500;
			}
	
			if (countdown < 0) {
				countdown = 0;
			}
	
	
			// Contact close to the player costs the player 30 speed.
			if (countdown<=10 && game.raceStarted && carType==5&& game.hitTimer<=0 && !finished) {
				if (y-game.player.y>=-7 && java.lang.Math.abs(x-game.player.x)<25) { 
					game.player.speed-= 30;
					bounceOffset-=3;
					computeTrackPosition(x);
				} else	bounceOffset+=5;
			
			}
			if (countdown<=20 &&  carType==5 && game.player.jumpState<0 && !finished) bounceOffset+=7;
			
			// Perspective: countdown 0 gives the full offset t. At 500 it gives t/11 for other
			// cars (50t/550) and t/6 for the bike (100t/600).
			int t=128-(game.roadLines[0]+25-game.roadShift);
			if (carType!=5 )
				y=128-t-(25-game.roadShift)/2+(50*t)/(50+countdown)+bounceOffset;
			else 
				y=128-t-(25-game.roadShift)/2+(100*t)/(100+countdown)+bounceOffset;

			if ((y>=128) || ((x<=0 || x>=128 ) && game.raceStarted )) 
				offTrack = true;
			if (y>128 ) y=128;			
			
			int lineY=((71+(((short)y*2)/5)));
			if(lineY<(game.roadLines[0]+63+25-game.roadShift))
				lineY=(game.roadLines[0]+63+25-game.roadShift);
			int line = (short)(lineY+((short)((ImageBank.imageInfo[3*(17+distanceIndex)+1])/2))-(game.roadLines[0]+63+25-game.roadShift));
			if(line<0) line=0;
			if(line>=game.roadLines.length) line=game.roadLines.length-1;
			// Near the start, at distance 600 or less, road row 0 is replaced by row 2.
			if(line==0 && game.distance<=600) line=2;

			
			if (finished ) {
				// the bike falls off the screen
				y+= bounceCount*((game.player.speed)/5);
				// The fall speeds up every second tick, and the car deactivates once bounceCount
				// reaches 5 while finishFlag is 0.
				if (bounceCount <5 && tickCount%2==0) {
						bounceCount++;
						} else {
							if (bounceCount >= 5 ) {
								if(finishFlag==0) {
									finishFlag=1;
									running = false;
									finished=false;
									state = 2;
								}
								offTrack = true;
							}
					}
				}
			// Inverse of computeTrackPosition: the percent across the road row becomes a screen x.
			x = game.roadLeft[line] + ((game.roadWidths[line] * trackPosition)/100) + (64-game.player.x) - game.scrollX;
			effectiveDistance = countdown;
			// Dirt lowers the effective distance by 30%, and ice raises it by 20%. For example,
			// countdown 200 on dirt gives 140, which is index 1.
			if (game.surface == 0 && game.sectionDistance>1200) // dirt 30%
				effectiveDistance-=countdown*30/100;
			else if (game.surface == 2 && game.sectionDistance>1200)  // ice 20%
				effectiveDistance+=countdown*20/100;
	
			distanceIndex = 0;
			while (distanceIndex < distanceThresholds.length && effectiveDistance >= distanceThresholds[distanceIndex])
				distanceIndex++;
			
			// The car counts as running only while it is nearer than the maximum countdown of 500.
			running = (countdown < 500);
			break;
	
			default:
				break;
		case 2: // inactive ================
			running = false;
			break;
	
		// Only types 1 and 4 move out diagonally. Other types stay in state 3 unchanged.
		case 3: // moving off the screen ===============================
			if (carType==1){
				x+=8;
				y-=12;
				if( x>120 || y<-63 ) state = 2;
			} else if (carType==4) {
				x-=8;
				y-=12;
				if(x<8 || y<-63) state = 2;
			}
			break;
		}
	}
}
