/*
 * Drives the screen backlight through one of several device APIs, chosen in the constructor and
 * stored in backlightMode, and turns the light off once a deadline passes. Callers go through
 * static methods on a singleton that init creates, and runDeviceCheck, startSelfTest and
 * runSelfTest use that instance without a null check, so init must run first. processState reports
 * each activity to requestLevel as state 5, with a duration that depends on the current screen.
 * requestLevel sets the deadline and picks a day or night brightness, and a repeating timer
 * calling onTimer switches the light off or dims it. Mode 0 sends the level as text to a local
 * socket, and requestLevel and onTimer share their fields under synchronized(this).
 */
package app.device;

import com.motorola.multimedia.Lighting;
import com.nokia.mid.ui.DeviceControl;
import com.samsung.util.LCDLight;
import com.siemens.mp.game.Light;

import app.device.GPS.GpsFix;
import app.device.GPS.GpsTracker;
import app.device.SCR.MapScreen;
import app.device.SCR.RouteScreen;
import app.device.UI.Dialog;
import app.device.UI.DialogListener;
import app.device.UI.ScreenCanvas;

import java.io.OutputStream;
import java.util.Timer;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Displayable;

public final class BacklightController implements TimerListener, DialogListener {

    private boolean isOn;
    /**
     * -1 means no usable API, which makes requestLevel and processState do nothing. Values 0 to 4
     * pick the branch taken in applyBacklight.
     */
    public static int backlightMode = -1;
    /**
     * Timestamp after which onTimer may switch the light off; requestLevel sets it to now plus
     * duration.
     */
    private int nextActionTime;
    /**
     * Time of the last activity or applied change; the autoCycle logic in onTimer measures its
     * 80000 ms interval from here.
     */
    private int lastActionTime;
    /**
     * Set to 1000 ms ahead when processState sees the light off; while it is still ahead and the
     * light is on, processState returns -1.
     */
    private int offWindowEnd;
    /**
     * Set by query code 0 when the light was off, then read by code 1, which treats the light as
     * off; code 2 clears it.
     */
    private boolean offRecorded;
    /**
     * The state last applied by requestLevel after all remapping. onTimer never switches the light
     * off in state 3.
     */
    private int currentState;
    private boolean isNokiaOrSeries5;
    private Timer timer;
    private boolean autoCycle;
    private boolean wasPaused;
    /**
     * 0 means no attempt yet, 1 means the last socket write succeeded and -1 means it failed.
     */
    private int socketState;
    /**
     * While true, scheduleBacklight sends nothing, so the socket stays idle while the startup
     * prompt is open.
     */
    private boolean dialogShown;
    /**
     * Timestamp of the last socket failure, and 0 when none is pending; it drives the 60000 ms
     * back-off in scheduleBacklight.
     */
    private int lastFailTime;
    /**
     * The level written to the socket by connectSocket; scheduleBacklight updates it before any
     * early return.
     */
    private int targetLevel;
    /**
     * Level in percent applied while the light is on: 10 times the stored day or night brightness.
     */
    public int brightnessLevel = 100;

    private static BacklightController instance;
    private static boolean testRunning;
    private static ScreenCanvas testScreen;

    public BacklightController() {
        this.targetLevel = 100;
        this.isNokiaOrSeries5 = (Settings.isNokia || Settings.isSeries5);
        this.autoCycle = Settings.isSonyEricsson;
        // This runs last, after the flags it reads from Settings are copied, so it only sees
        // vendor flags already set when init is called.
        this.chooseBacklightMode();
    }

    private void showPrompt() {
        this.dialogShown = true;
        Dialog.open(Strings.getLabel(582), Strings.getLabel(581), 1057, this);
    }

    /**
     * Code 101 is tested before isNokia because applyDeviceFlags also marks 101 as isNokia
     * (101/100 = 1); otherwise 101 would get mode 1.
     */
    private void chooseBacklightMode() {
        if (Settings.deviceCode == 101) {
            BacklightController.backlightMode = 0;
        }
        else if (Settings.isNokia || Settings.isSonyEricsson || Settings.deviceCode == 401) {
            BacklightController.backlightMode = 1;
        }
        else if (Settings.isSeries5) {
            BacklightController.backlightMode = 2;
        }
        else if (Settings.isSamsung) {
            BacklightController.backlightMode = 3;
        }
        else if (Settings.isSiemens) {
            BacklightController.backlightMode = 4;
        }
        // Mode 0 is not probed here. Modes 1 to 4 are tried once at full level, and if the vendor
        // call throws, the mode falls back to -1 and the backlight stays untouched.
        if (BacklightController.backlightMode > 0 &&
                !this.applyBacklight(100)) {
            BacklightController.backlightMode = -1;
        }
    }

    public static int getBrightness() {
        // Returns 100 before init has run.
        return (BacklightController.instance == null) ? 100 : BacklightController.instance.brightnessLevel;
    }

    public static void openVendorSite() {
        try {
            Utils.sleep(2000);
            // The 2000 ms sleep comes first, so the second dialog opened in onResult is already
            // shown when the platform request leaves the app; any error is ignored.
            CMidlet.instance.platformRequest("http://www.vendor.example/mobile/lighting.sis");
        }
        catch (final Throwable t) {
        }
    }

    public static void init() {
        BacklightController.instance = new BacklightController();
    }

    /**
     * Either advances startup at once or opens the prompt, in which case onResult advances startup
     * once the dialog is answered.
     */
    public static void runDeviceCheck() {
        if (!BacklightController.instance.canRunTest()) {
            CMidlet.advanceStartup();
            return;
        }
        BacklightController.instance.showPrompt();
    }

    public static void applyLevel(final int state, final int duration) {
        if (BacklightController.instance != null) {
            BacklightController.instance.requestLevel(state, duration);
        }
    }

    /**
     * State 5 is activity and is mapped to 1 or dropped. 3 keeps the light on, 0 and 4 may only
     * bring the deadline closer, and 1 to 3 set a new deadline duration ahead.
     */
    private void requestLevel(int state, int duration) {
        // Every request is dropped while no API is available or while the self-test owns the
        // light.
        if (BacklightController.backlightMode < 0 || BacklightController.testRunning) {
            return;
        }
        // backlightSetting 2 forces state 3; 3 forces state 4 unless this is an activity call.
        if (RecordStorage.backlightSetting == 2) {
            state = 3;
        }
        else if (RecordStorage.backlightSetting == 3 && state != 5) {
            state = 4;
        }
        if (state == 5) {
            this.lastActionTime = Utils.timeStamp();
            if (this.isOn && this.currentState != 0 && this.currentState != 4) {
                switch (this.currentState) {
                    case 0:
                    case 4: {
                        state = 1;
                        break;
                    }
                    case 1:
                    case 2: {
                        // While the light is on in state 1 or 2, activity only extends the
                        // deadline when no more than duration remains.
                        if (this.nextActionTime - this.lastActionTime <= duration) {
                            state = 1;
                            break;
                        }
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            else {
                state = 1;
            }
        }
        // While a form is showing and lightOnInForms is set, the light is held on. wasPaused
        // remembers this so that the first state-0 request after the form closes turns into state
        // 1 for 30000 ms instead of switching the light off.
        if (RecordStorage.lightOnInForms && ScreenManager.isFormShowing()) {
            if (!this.wasPaused) {
                this.wasPaused = true;
            }
            state = 3;
        }
        else if (this.wasPaused) {
            this.wasPaused = false;
            if (state == 0) {
                state = 1;
                duration = 30000;
            }
        }
        synchronized (this) {
            // Taken before currentState is overwritten. A 0 or 4 request that follows another 0 or
            // 4 leaves the deadline and brightness alone.
            final boolean previousZeroOrFour = this.currentState == 0 || this.currentState == 4;
            switch (this.currentState = state) {
                case 0:
                case 4: {
                    if (previousZeroOrFour) {
                        break;
                    }
                    // A zero duration for state 0 or 4 falls back to 10000 ms.
                    if (duration == 0) {
                        duration = 10000;
                    }
                    // State 0 or 4 moves the deadline to now+duration only when more than duration remains. With
                    // 25000 left and duration=10000, the deadline becomes 10000 away.
                    if (this.currentState != 3 && this.nextActionTime - Utils.timeStamp() < duration) {
                        break;
                    }
                }
                // States 0 and 4 fall through to here unless they broke out above, so they share
                // the deadline and brightness code.
                case 1:
                case 2:
                case 3: {
                    this.nextActionTime = Utils.timeStamp() + duration;
                    // The backlight API is only called when the light is off or the level changed.
                    // Equal repeated requests just move the deadline.
                    final int previousLevel = this.brightnessLevel;
                    // 8 in dayBrightness gives level 80. nightBrightness is used instead when the
                    // time of day divided by 60000 falls outside dayStartMinutes to dayEndMinutes.
                    this.brightnessLevel = 10 * RecordStorage.dayBrightness;

                    final GpsFix gpsState = GpsTracker.getInstance().gpsState;
                    if (gpsState != null && gpsState.isReliable()) {
                        final int timeOfDay = gpsState.dateTime.getTimeOfDay();
                        if (timeOfDay / 60000 < RecordStorage.dayStartMinutes || timeOfDay / 60000 > RecordStorage.dayEndMinutes) {
                            this.brightnessLevel = 10 * RecordStorage.nightBrightness;
                        }
                    }

                    if (!this.isOn || previousLevel != this.brightnessLevel) {
                        this.applyBacklight(this.brightnessLevel);
                        this.lastActionTime = Utils.timeStamp();
                        this.isOn = true;
                        break;
                    }
                    break;
                }
            }
        }
        // The 5000 ms polling timer starts on the first request that gets past the early guards.
        // Because of this polling, the light goes off up to 5 s after the deadline.
        if (this.timer == null) {
            this.lastActionTime = Utils.timeStamp();
            this.timer = TimerJob.scheduleRepeating(this, 5000, 5000);
        }
    }

    @Override
    public final void onResult(final Dialog dialog, final int result) {
        // Result 23 or 4 closes the prompt path and continues startup; 22 opens a second dialog
        // and starts a thread for openVendorSite; any other result does nothing.
        switch (result) {
            case 23:
            case 4: {
                this.dialogShown = false;
                CMidlet.advanceStartup();
                break;
            }
            case 22: {
                // serviceRepaints runs before the thread starts, so the dialog is drawn before
                // openVendorSite begins its sleep.
                Dialog.open(Strings.getLabel(583), Strings.getLabel(581), 53, this).serviceRepaints();
                RunnableThread.newThread(new Runnable() {

                    @Override
                    public final void run() {
                        BacklightController.openVendorSite();
                    }
                }).start();
                break;
            }
        }
    }

    /**
     * True only in mode 0 when the socket is not known to work. The first call connects
     * synchronously, so success (socketState 1) skips the prompt, and failure (-1) leads
     * runDeviceCheck to show it.
     */
    private boolean canRunTest() {
        if (backlightMode != 0) {
            return false;
        }
        if (this.socketState == 0) {
            BacklightController.instance.connectSocket();
        }
        return this.socketState <= 0;
    }

    private boolean connectSocket() {
        StreamConnection connection = null;
        OutputStream outputStream = null;
        try {
            connection = (StreamConnection) Connector.open("socket://127.0.0.1:8100", Connector.READ_WRITE);
            outputStream = connection.openOutputStream();
            // Writes targetLevel as decimal text, for example 80 as the two bytes "80".
            outputStream.write(Integer.toString(this.targetLevel).getBytes());
            outputStream.close();
            connection.close();
            this.socketState = 1;
            return true;
        }
        catch (final Throwable t) {
            // The socket stays open while its stream is open.
            if (outputStream != null) {
                try {
                    outputStream.close();
                }
                catch (final Throwable t2) {
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                }
                catch (final Throwable t2) {
                }
            }
            // Any error in open or write leads here. The failure time starts the 60000 ms back-off
            // in scheduleBacklight.
            this.lastFailTime = Utils.timeStamp();
            this.socketState = -1;
            return false;
        }
    }

    /**
     * Returns false only when the vendor call throws. Only modes 0 and 1 pass the level on; modes
     * 2 to 4 just switch on when level > 0 and off otherwise. In mode 0, scheduleBacklight's
     * result is ignored, so the method still returns true.
     */
    private boolean applyBacklight(final int level) {
        try {
            switch (BacklightController.backlightMode) {
                case 0: {
                    this.scheduleBacklight(level);
                    break;
                }
                case 1: {
                    DeviceControl.setLights(0, level);
                    break;
                }
                case 2: {
                    if (level > 0) {
                        Lighting.backlightOn();
                        break;
                    }
                    Lighting.backlightOff();
                    break;
                }
                case 3: {
                    if (level > 0) {
                        LCDLight.on(86400);
                        break;
                    }
                    LCDLight.off();
                    break;
                }
                case 4: {
                    if (level > 0) {
                        Light.setLightOn();
                        break;
                    }
                    Light.setLightOff();
                    break;
                }
            }
            return true;
        }
        catch (final Throwable t) {
            return false;
        }
    }

    private boolean scheduleBacklight(final int targetLevel) {
        this.targetLevel = targetLevel;
        if (this.dialogShown) {
            return false;
        }
        // After a failure at time 100000, every request until 159999 is skipped; at 160000 the
        // difference is 60000, which is not below the limit, so sending resumes.
        if (this.lastFailTime != 0 && Utils.timeStamp() - this.lastFailTime < 60000) {
            return false;
        }
        this.lastFailTime = 0;
        // The socket write runs on its own thread, so callers such as requestLevel and onTimer do
        // not block on the connection while holding the monitor.
        RunnableThread.newThread(new Runnable() {

            @Override
            public final void run() {
                BacklightController.this.connectSocket();
            }
        }).start();
        return true;
    }

    public static void startSelfTest() {
        // A non-null testScreen means a test is already running, so a second start is ignored.
        // testRunning blocks requestLevel until the run ends.
        if (BacklightController.testScreen != null) {
            return;
        }
        BacklightController.testRunning = true;
        ScreenManager.show(BacklightController.testScreen = new ScreenCanvas());
        RunnableThread.newThread(new Runnable() {
            @Override
            public void run() {
                runSelfTest();
            }
        }).start();
    }

    public static void runSelfTest() {
        // Each step shows its label and then the boolean result of applyBacklight, and the sleep
        // holds that level. Clearing both statics at the end lets the test be started again.
        BacklightController.testScreen.addHint("API: " + BacklightController.backlightMode);
        BacklightController.testScreen.addHint("A - 100% for 10 sec.");
        BacklightController.testScreen.addHint(" " + BacklightController.instance.applyBacklight(100));
        Utils.sleep(10000);
        BacklightController.testScreen.addHint("B - 0% for 10 sec.");
        BacklightController.testScreen.addHint(" " + BacklightController.instance.applyBacklight(0));
        Utils.sleep(10000);
        BacklightController.testScreen.addHint("C - 100% for 30 sec.");
        BacklightController.testScreen.addHint(" " + BacklightController.instance.applyBacklight(100));
        Utils.sleep(30000);
        BacklightController.testScreen.addHint("D - 0% for 30 sec.");
        BacklightController.testScreen.addHint(" " + BacklightController.instance.applyBacklight(0));
        Utils.sleep(30000);
        BacklightController.testScreen.addHint("E - 50% for 30 sec.");
        BacklightController.testScreen.addHint(" " + BacklightController.instance.applyBacklight(50));
        Utils.sleep(30000);
        BacklightController.testScreen.addHint("E - 100% for 180 sec.");
        BacklightController.testScreen.addHint(" " + BacklightController.instance.applyBacklight(100));
        Utils.sleep(30000);
        BacklightController.testScreen.addHint("F - 0% for 180 sec.");
        BacklightController.testScreen.addHint(" " + BacklightController.instance.applyBacklight(0));
        Utils.sleep(30000);
        BacklightController.testScreen = null;
        BacklightController.testRunning = false;
    }

    @Override
    public final void onTimer(final Timer timer) {
        synchronized (this) {
            // Ticks from any timer other than the one this instance started are ignored.
            if (timer == this.timer) {
                // When the deadline has passed and the state is not 3, the light goes off, except
                // in state 2 on isNokiaOrSeries5 devices, where it dims to 50. isOn becomes false
                // in both cases.
                if (this.isOn && this.nextActionTime < Utils.timeStamp() && this.currentState != 3) {
                    if (this.currentState == 2 && this.isNokiaOrSeries5) {
                        this.applyBacklight(50);
                    }
                    else {
                        this.applyBacklight(0);
                    }
                    this.isOn = false;
                }
                if (this.autoCycle) {
                    // Periodically toggle the light so the device does not switch it off on its own.
                    if (lastActionTime + 80000 < Utils.timeStamp()) {
                        // If the light is on, it is briefly switched off and then back to
                        // brightnessLevel. If it is off and no form is showing, it is briefly
                        // switched on and then back off.
                        if (isOn) {
                            applyBacklight(0);
                            applyBacklight(brightnessLevel);
                        }
                        else if (!ScreenManager.isFormShowing()) {
                            applyBacklight(brightnessLevel);
                            applyBacklight(0);
                        }
                        lastActionTime = Utils.timeStamp();
                    }
                    else if (isOn) {
                        // Between cycles, the level is applied again on every 5000 ms tick while
                        // the light is on.
                        applyBacklight(brightnessLevel);
                    }
                }
            }
        }
    }

    public static int queryState(final int code) {
        return (BacklightController.instance == null) ? 0 : BacklightController.instance.processState(code);
    }

    /**
     * Returns 1 when the light counts as off (code 1 also counts an off recorded by code 0), -1
     * when it is on but was seen off within the last 1000 ms, and 0 otherwise. Each call also
     * reports activity.
     */
    private int processState(final int code) {
        int inOffWindow = 0;
        if (BacklightController.backlightMode < 0) {
            return 0;
        }
        boolean isOn = this.isOn;
        switch (code) {
            case 0: {
                this.offRecorded = !isOn;
                break;
            }
            case 1: {
                isOn &= !this.offRecorded;
                break;
            }
            case 2: {
                this.offRecorded = false;
                break;
            }
        }
        // For example, a call that sees the light off at time t sets the window to t+1000, and a
        // call at t+400 that finds the light on returns -1.
        if (this.offWindowEnd != 0 && isOn) {
            if (this.offWindowEnd - Utils.timeStamp() > 0) {
                inOffWindow = 1;
            }
            else {
                this.offWindowEnd = 0;
            }
        }
        if (!isOn) {
            this.offWindowEnd = Utils.timeStamp() + 1000;
        }
        final Displayable current = ScreenManager.getCurrent();
        int timeout = 0;
        if (current != null && current instanceof RouteScreen) {
            timeout = ((RouteScreen)current).getTimeout();
        }
        int duration;
        // The duration is the route screen's timeout if positive, otherwise 25000 for a map screen
        // or any showing form, and otherwise 10000.
        if (timeout > 0) {
            duration = timeout;
        }
        else if (current != null && current instanceof MapScreen || ScreenManager.isFormShowing()) {
            duration = 25000;
        }
        else {
            duration = 10000;
        }
        // The activity is reported after isOn was read, so the result reflects the light as it was
        // before this call turned it on.
        applyLevel(5, duration);
        if (!isOn) {
            return 1;
        }
        if (inOffWindow != 0) {
            return -1;
        }
        return 0;
    }
}
