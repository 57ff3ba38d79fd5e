import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SpeedDevils extends MIDlet {
	private Display   display;
	private Game game;
	private boolean initialized=true;
	
	static long checkValue=21735507;
	
	//This method is just the constructor for Speed Devils since 
	//all initial data is submitted in startGame
	public SpeedDevils() {
		initialized=false;
	}

	// The midlet is about to be started, we let the game do the
	// work for us.  Show the display.
	protected final void startApp() {
		if ( display == null )
			display = Display.getDisplay(this);

		try {
			if (!initialized)
				startGame();
			// Exceptions from setup or display are discarded, so a failure leaves the current
			// screen as it is.
			display.setCurrent(game);
		} catch( Exception e ) { }	
	}
	
	protected final void pauseApp() { }

	protected final void destroyApp(boolean unconditional) {
		// Tells the platform that the MIDlet has finished.
		notifyDestroyed();
	}
	
	//Creates the game, shows it and starts its thread
	private void startGame() {
		
		// Game is used both as the displayed screen and as the Runnable for the game thread.
		game = new Game(this);
		display.setCurrent(game);
		game.screenState = 12;

		game.init();
			
		new Thread (game).start();
		initialized=true;
	}
}
