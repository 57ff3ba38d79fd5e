package app.device.GPS;

import app.device.CMidlet;
import app.device.RecordStorage;
import app.device.ScreenManager;
import app.device.Strings;
import app.device.TimerJob;
import app.device.TimerListener;
import app.device.Utils;
import app.device.IO.HttpTask;
import app.device.IO.SmsMessenger;
import app.device.NAV.Navigator;
import app.device.UI.CommandHandler;
import app.device.UI.Dialog;
import app.device.UI.DialogListener;
import app.device.UI.Menu;
import app.device.UI.MenuCommand;

import java.util.Timer;

import math.GeoPoint;

/**
 * The GPS source: choosing the receiver (Bluetooth search, serial port, track replay), keeping
 * its reader running and handing positions on to the screens.
 */
public final class GpsTracker implements DialogListener, CommandHandler, TimerListener {
    private static GpsTracker instance;
    private static GeoPoint lastPoint;
    public final GpsFix gpsState = new GpsFix();
    private DeviceScanner scanner;
    private GpsReader reader;
    private boolean inStartup;
    private boolean fixRequested;
    private int lastCourse = -1;
    private final int[] samples = new int[10];
    private int sampleCount;
    private String[] ports;
    private Timer followTimer;

    public static GpsTracker getInstance() {
        if (instance == null) {
            instance = new GpsTracker();
        }
        return instance;
    }

    /** Start-up step 4: without a stored receiver a Bluetooth search is offered. */
    public static void checkSettings() {
        GpsTracker t = getInstance();
        t.inStartup = true;
        if (RecordStorage.hasAccount) {
            t.finish(false);
        } else {
            t.startBluetooth(true);
        }
    }

    public static void reset() {
        if (instance != null) {
            instance.stop();
            if (instance.scanner != null) instance.scanner.cancelSearch();
        }
    }

    public static void saveState() {
        if (instance != null && instance.gpsState.hasFix()) {
            lastPoint = new GeoPoint(instance.gpsState.position.getLongitude(), instance.gpsState.position.getLatitude());
        }
    }

    public static void stopRequest() {
        getInstance().fixRequested = false;
    }

    public static String getDeviceName() {
        if (!RecordStorage.hasAccount) return null;
        return RecordStorage.accountB != null ? RecordStorage.accountB : "GPS";
    }

    /** The last position known, or null. */
    public static GeoPoint lastPosition() {
        saveState();
        return lastPoint;
    }

    /** Connects the receiver and (re)starts the follow-me sender of form 255. */
    public final void start() {
        startTracking();
        if (followTimer != null) followTimer.cancel();
        int period = RecordStorage.followMeInterval * 1000;
        followTimer = RecordStorage.followMeEnabled ? TimerJob.scheduleRepeating(this, period, period) : null;
    }

    /** Follow-me: the current position to the phone (as the app's FM message) and to the page. */
    public final void onTimer(Timer timer) {
        GpsFix fix = getFix();
        if (fix == null) return;
        String xy = fix.position.getLongitude() + "," + fix.position.getLatitude();
        if (Utils.isNotEmpty(RecordStorage.followMeNumber)) {
            new SmsMessenger(RecordStorage.followMeNumber, "N4AFM," + xy, true, null).start();
        }
        if (Utils.isNotEmpty(RecordStorage.followMeUrl)) {
            new HttpTask(RecordStorage.followMeUrl, "x=" + fix.position.getLongitude() + "&y=" + fix.position.getLatitude(), false, null).start();
        }
    }

    /** Connects to the stored receiver unless a reader already runs. */
    public final void startTracking() {
        if (reader != null || !RecordStorage.hasAccount || !Utils.isNotEmpty(RecordStorage.accountA)) {
            return;
        }
        reader = new GpsReader(RecordStorage.accountA, gpsState);
        reader.start();
    }

    private void stop() {
        if (reader != null) {
            reader.close();
            reader = null;
        }
    }

    /** null without a current fix */
    public final GpsFix getFix() {
        return gpsState.hasFix() ? gpsState : null;
    }

    public final void requestFix() {
        fixRequested = true;
        startTracking();
    }

    /** Adds the last positions (1e-5 degrees) to a route request. */
    public final void appendSamples(StringBuffer b) {
        for (int i = 0; i < sampleCount; i++) {
            b.append("&gx").append(i).append('=').append(samples[2 * i]).append("&gy").append(i).append('=').append(samples[2 * i + 1]);
        }
    }

    public final void startBluetooth(boolean fromStart) {
        // a receiver takes one link at a time: the running reader lets go so the search can probe it
        stop();
        scanner = new DeviceScanner(this);
        scanner.startDiscovery();
    }

    public final void startComPort(boolean fromStart) {
        String list = System.getProperty("microedition.commports");
        if (!Utils.isNotEmpty(list)) {
            Dialog.showDialog(Strings.getLabel(129), this);
            return;
        }
        ports = GpsReader.split(list);
        Menu menu = new Menu(126, this);
        for (int i = 0; i < ports.length; i++) {
            menu.addItem(new MenuCommand(9500 + i, ports[i] = ports[i].trim()));
        }
        menu.show();
    }

    /** Replays the downloaded track as the position source. */
    public final void replay(boolean fromStart) {
        Navigator.getInstance().startReplay();
    }

    /** Ends the receiver choice: back to the start-up sequence or the previous screen. */
    public final void onClose(boolean cancelled) {
        finish(true);
    }

    private void finish(boolean restore) {
        if (inStartup) {
            inStartup = false;
            CMidlet.advanceStartup();
        } else if (restore) {
            ScreenManager.restoreLast();
        }
    }

    /** A receiver was chosen (RecordStorage.accountA-D set): store it and connect. */
    public final void showStatus() {
        RecordStorage.saveUserInfo();
        stop();
        Dialog.showDialog(Strings.getLabel(135) + "\n" + getDeviceName(), this);
        startTracking();
    }

    final void onProbeResult(boolean ok, boolean transientFailure) {
        if (scanner != null) scanner.onConnectResult(ok, transientFailure);
    }

    /** From the reader: a new RMC position (or a lost connection when fresh is false). */
    final void onFix(GpsFix fix, boolean fresh) {
        boolean located = fresh && fix.hasFix();
        boolean turned = located && fix.getCourse() != lastCourse;
        if (located) {
            lastCourse = fix.getCourse();
            if (sampleCount == 5) System.arraycopy(samples, 2, samples, 0, 8);
            int n = sampleCount < 5 ? sampleCount++ : 4;
            samples[2 * n] = fix.position.getLongitude();
            samples[2 * n + 1] = fix.position.getLatitude();
        }
        ScreenManager.refreshAll(located, turned);
        if (located && fixRequested) {
            ScreenManager.getMainScreen().onGpsStatus(true);
        }
    }

    public final void onResult(Dialog dialog, int resultCode) {
        if (scanner != null) scanner.reset();
        // the search screen is no dialog, so a closing dialog has no screen of the menus to go back to
        finish(true);
        startTracking();
    }

    public final void onCommand(MenuCommand cmd) {
        if (cmd.type >= 9500 && ports != null) {
            RecordStorage.accountA = "comm:" + ports[cmd.type - 9500] + ";baudrate=4800";
            RecordStorage.accountB = ports[cmd.type - 9500];
            RecordStorage.accountC = "";
            RecordStorage.accountD = "";
            showStatus();
        } else if (cmd.type >= 9000 && scanner != null) {
            scanner.connectDevice(cmd.type - 9000);
        } else {
            finish(true);
        }
    }
}
