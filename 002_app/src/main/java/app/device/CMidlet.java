/*
 * Runs the MIDlet lifecycle and a staged startup. startApp calls initDisplay once. initDisplay
 * sets the shared instance and display, runs the first settings, storage and string setup, and
 * shows the splash canvas. initAll does the heavier second phase, advanceStartup walks the
 * remaining steps one per call, and resumeSession ends startup by starting GPS tracking when an
 * account exists and showing the main menu. Each stage writes a timestamp into stageTimes, and
 * shutdown resets GPS and saves counters before clearing instance and notifying the platform.
 */
package app.device;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import app.device.GPS.GpsTracker;
import app.device.UI.ScreenCanvas;
import app.device.SCR.SplashCanvas;
import app.device.IO.SmsMessenger;

public class CMidlet extends MIDlet {
	/**
	 * Set by initDisplay and cleared by shutdown; requestShutdown and destroyIfRunning act only
	 * while it is non-null.
	 */
	public static CMidlet instance;
	/**
	 * Case number the next advanceStartup call runs; some cases also bump it themselves to skip
	 * steps.
	 */
	private static int startupStep = 0;
	/**
	 * Keeps startApp from repeating initDisplay when the platform resumes the MIDlet after
	 * pauseApp.
	 */
	private boolean started = false;
	private static SplashCanvas splash;
	// startup stage timestamps
	public static int[] stageTimes = new int[32];
	public static int[] timestamps = new int[32];
	public static int[] startupTimes = new int[32];
	public static int[] loadTimes = new int[32];
	public static int[] initTimes = new int[32];
	public static int[] entryTimes = new int[32];
	public static int[] bufferTimes = new int[32];
	public static int[] storageTimes = new int[32];
	
	public void destroyApp(boolean unconditional) {
		shutdown();
	}
	
	public final void shutdown() {
		GpsTracker.reset();
		RecordStorage.saveCounters();
		instance = null;
		notifyDestroyed();
	}
	
	public static void requestShutdown() {
		if (instance != null) instance.shutdown();
	}
	
	public static void resumeSession() {
		stageTimes[18] = Utils.timeStamp();
		if (RecordStorage.hasAccount) {
			GpsTracker.getInstance().startTracking();
			GpsTracker.getInstance().start();
		}
		stageTimes[19] = Utils.timeStamp();//Start GPS
		ScreenCanvas.exitOnHold = true;
		RecordStorage.startupDone = true;

		// loading main menu
		ScreenManager.updateOverview(); 
		stageTimes[20] = Utils.timeStamp();
	}
	
	public static Display display; 
	public final void initDisplay() {
		instance = this;
		stageTimes[0] = Utils.timeStamp();
		display = Display.getDisplay(this);
		stageTimes[1] = Utils.timeStamp();
		Settings.initStageOne();
		stageTimes[2] = Utils.timeStamp();
		RecordStorage.initStores();
		stageTimes[3] = Utils.timeStamp();
		Strings.initialize();
		stageTimes[4] = Utils.timeStamp();
		splash = new SplashCanvas();
		display.setCurrent(splash);
	}

	public static void destroyIfRunning() {
		if (instance != null) instance.notifyDestroyed();
	}
	// Runs the next startup step on each call.
	public static void advanceStartup() {
		
		// Post-increment, so the switch sees the old step. Case 0 bumps again, so the next call
		// runs case 2. Cases 3 and 4 bump before falling through when their API is absent, so with
		// neither the media nor the GPS API one call ends in case 5 and the following call reaches
		// resumeSession.
		switch (startupStep++) {
		case 0:
			stageTimes[13] = Utils.timeStamp();
			startupStep++;
			break;
		case 1:
			break;
		case 2:
			stageTimes[15] = Utils.timeStamp();
			Strings.getInstance().checkStart();
			return;

		case 3:
			stageTimes[16] = Utils.timeStamp();
			if (Settings.hasMediaApi) {
				AudioPlayer.begin();
				return;
			}
			startupStep++;
		case 4:
			stageTimes[17] = Utils.timeStamp();
			if (Settings.hasGpsApi) {
				GpsTracker.checkSettings();
				return;
			}
			startupStep++;
		case 5:
			Strings.getInstance().onCancel();
			return;
		default:
			resumeSession();
			return;
		}
		// Only the cases that break, 0 and 1, get here; every other case returns.
		stageTimes[14] = Utils.timeStamp();
		BacklightController.runDeviceCheck();
	}
	
	public void pauseApp() {
		notifyPaused();
	}
	public void startApp() {
		if (started) return;
		started = true;
		initDisplay();
	}

	
	public static void initAll() {
		stageTimes[5] = Utils.timeStamp();
		Settings.initStageTwo();
		stageTimes[6] = Utils.timeStamp();
		RecordStorage.loadAll();
		stageTimes[7] = Utils.timeStamp();
		splash.loadSplash(); 
		stageTimes[8] = Utils.timeStamp(); // get Splash Image
		BacklightController.init();
		stageTimes[9] = Utils.timeStamp();
		ScreenManager.createOverview();
		stageTimes[10] = Utils.timeStamp();
		AudioPlayer.reload();
		stageTimes[11] = Utils.timeStamp();
		SmsMessenger.startReceiver();
		stageTimes[12] = Utils.timeStamp();
		
	}
}
