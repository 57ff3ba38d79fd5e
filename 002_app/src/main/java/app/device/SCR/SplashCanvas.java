/*
 * Shows the startup splash while the app initialises, then hands control on when the user presses
 * a key or taps, or by timer in debug mode. The first showNotify schedules onTimer. On MIDP-2
 * devices onTimer first switches to full screen and waits another 200 ms, so the size read
 * afterwards is the full-screen one. initDisplay then records screen metrics, runs the app-wide
 * initialisation and sets started. finishSplash advances startup only once started is set, and a
 * press that comes earlier is kept in pressed and handled at the end of initDisplay. The image
 * comes from record 6 of the record store, and loadSplash downloads and caches one when none is
 * valid.
 */
package app.device.SCR;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.device.BacklightController;
import app.device.CMidlet;
import app.device.Settings;
import app.device.RecordStorage;
import app.device.Strings;
import app.device.TimerJob;
import app.device.TimerListener;
import app.device.Utils;
import app.device.IO.ConnectionListener;
import app.device.IO.HttpTask;
import app.device.UI.BitmapFont;

public final class SplashCanvas extends Canvas implements TimerListener, ConnectionListener {

    private Image splashImage;
    /**
     * Raw bytes of the splash file, header included; paint uses its nullness to choose between the
     * image and the text title.
     */
    private byte[] splashData;
    /**
     * Header int read by isValidSplash and passed to createImage.
     */
    private int splashParam;
    private Timer timer;
    /**
     * Set once by initDisplay; until then presses are only recorded.
     */
    private boolean started;
    private boolean shownOnce;
    private String statusText;
    private String message;
    private int progress;
    private int total;
    private boolean loading;

    public SplashCanvas() {
        this.loadSplashData();
        this.timer = new Timer();
    }

    public final void loadSplash() {
        if (this.splashData == null) {
            this.loading = true;
            this.setStatus(Strings.getLabel(589));
            int width = this.getWidth();
            int height = this.getHeight();
            // A 640-pixel-wide screen asks for the 320-wide file, e.g. 640x360 requests
            // splash_320x360.dat.
            if (width == 640) {
                width = 320;
            }

            String path = "/n4adata/splash_" + width + "x" + height + ".dat";

            HttpTask task;
            // The task reports back through onProgress and onReady. A payload is kept only if it
            // passes validation, and it is then written to record 6, slot 0, where the constructor
            // looks on the next start; an invalid one is dropped, so paint shows the text title.
            if ((task = new HttpTask(path, null, false, this)).fetch()) {
                if (!this.hasValidSplash()) {
                    this.splashData = null;
                } else {
                    RecordStorage.writeRecord(6, 0, this.splashData);
                }
            }

            this.loading = false;
            this.setStatus(null);
        }

    }

    private synchronized void finishSplash() {
        // The press is recorded first, so one that arrives before initDisplay finishes is still
        // handled there. Once started, the timer is cancelled, the "..." label is painted at once
        // and startup advances.
        this.pressed = true;
        if (this.started) {
            this.timer.cancel();
            this.repaint();
            this.serviceRepaints();
            CMidlet.advanceStartup();
        }
    }

    private void initDisplay() {
        Settings.screenWidth = this.getWidth();
        Settings.screenHeight = this.getHeight();
        if (!this.hasPointerEvents()) {
            this.hasPointerMotionEvents();
        }

        int w = this.getWidth();
        Settings.wideScreen = w >= 640;
        // DPI guess from the screen size
        switch (1000 * Settings.screenWidth + Settings.screenHeight) {
        case 128128:
            w = 108;
            break;
        case 176208:
            w = 130;
            break;
        case 176220:
            w = 160;
            break;
        case 208208:
            w = 176;
            break;
        case 240320:
            w = 180;
            break;
        default:
            w = 130;
        }
        Settings.screenDpi = w;
        CMidlet.initAll();
        this.fullScreenPending = false;
        this.started = true;
        // A press recorded earlier advances startup at once. With debugFlag, a timer tick reaches
        // finishSplash after 100 ms without any input. Otherwise the screen repaints and waits for
        // a press.
        if (this.pressed) {
            this.timer.cancel();
            this.repaint();
            this.serviceRepaints();
            CMidlet.advanceStartup();
        } else if (RecordStorage.debugFlag) {
            TimerJob.scheduleTask(this.timer, this, 100);
        } else {
            this.repaint();
            this.serviceRepaints();
            BacklightController.applyLevel(1, 30000);
        }

    }

    private boolean fullScreenPending;

    protected final void keyPressed(int keyCode) {
        this.finishSplash();
    }

    private void loadSplashData() {
        // A missing or mismatched cached splash is discarded here, so paint falls back to the text
        // title.
        this.splashData = RecordStorage.readRecord(6, 0);
        if (!this.hasValidSplash()) {
            this.splashData = null;
        }

    }

    protected final void paint(Graphics graphics) {
        int width = this.getWidth();
        int height = this.getHeight();
        Font plainFont;
        int lineHeight = (plainFont = BitmapFont.getSmallPlainFont()).getHeight() + 2;
        graphics.setFont(plainFont);
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, height);
        int textX;
        int textAnchor;
        // textAnchor is the horizontal anchor: RIGHT at width - 8 on wide screens, HCENTER at the
        // middle otherwise.
        if (width >= 640) {
            textX = width - 8;
            textAnchor = Graphics.RIGHT;
        } else {
            textX = width / 2;
            textAnchor = Graphics.HCENTER;
        }

        if (this.splashData != null) {
            if (this.splashImage != null) {
                // The anchor centres the image. splashImage may still be
                // null if decoding failed, leaving the area black.
                graphics.drawImage(this.splashImage, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
        } else {
            graphics.setColor(16777215);
            graphics.drawString("Waymark", textX, height / 4, textAnchor | Graphics.TOP);
        }

        String statusLabel;
        // "..." appears once a press is handled after start. Label 200 shows before start and in
        // debug mode, and label 210 shows while waiting for a press.
        if (this.pressed && this.started) {
            statusLabel = "...";
        } else {
            statusLabel = Strings.getLabel(
                    !this.started || RecordStorage.debugFlag ? 200 : 210);
        }

        graphics.setColor(16744192);
        graphics.drawString(statusLabel, 2, height - 2, Graphics.BOTTOM | Graphics.LEFT);
        String versionText = Settings.appVersion;
        graphics.setColor(8421504);
        graphics.drawString(versionText, width - 8, height - 2, Graphics.BOTTOM | Graphics.RIGHT);
        if (this.message != null) {
            graphics.drawString(this.message, textX, 3 * lineHeight / 2, textAnchor | Graphics.TOP);
        } else if (this.statusText != null) {
            graphics.drawString(this.statusText, textX, 3 * lineHeight / 2, textAnchor | Graphics.TOP);
        }

        if (this.loading) {
            int barWidth = width / 2;
            int barX = (width - barWidth) / 2;
            int barY = (height - 8) / 2;
            // The fill is proportional: on a 240-wide screen the bar is 120 pixels at x 60, and 30
            // of 60 units fills 60 pixels. A total of 0 leaves it empty instead of dividing by
            // zero.
            int progressWidth = this.total > 0 ? barWidth * this.progress / this.total : 0;
            graphics.setColor(255);
            graphics.drawRect(barX, barY, barWidth, 8);
            graphics.fillRect(barX, barY, progressWidth, 8);
        }

    }

    private boolean pressed;

    protected final void pointerPressed(int x, int y) {
        this.finishSplash();
    }

    private void setStatus(String status) {
        this.message = status;
        // Repaints only while shown; otherwise the new text waits for the next paint.
        if (this.isShown()) {
            this.repaint();
            this.serviceRepaints();
        }

    }

    protected final void showNotify() {
        // Later showNotify calls, such as on returning to this canvas, do not restart the startup
        // sequence.
        if (!this.shownOnce) {
            TimerJob.scheduleTask(this.timer, this, 100);
            this.shownOnce = true;
        }

    }

    /**
     * Before start, the MIDP-2 path takes two ticks: the first requests full screen and
     * reschedules, and the second finds fullScreenPending set and calls initDisplay. After start,
     * a tick acts like a press.
     */
    public final void onTimer(Timer timer) {
        if (!this.started) {
            if (this.fullScreenPending) {
                this.initDisplay();
            } else if (Settings.supportsMidp2) {
                this.setFullScreenMode(true);
                this.fullScreenPending = true;
                this.serviceRepaints();
                TimerJob.scheduleTask(this.timer, this, 200);
            } else {
                this.initDisplay();
            }
        } else {
            this.finishSplash();
        }

    }

    private boolean hasValidSplash() {
        if (this.splashData == null) {
            return false;
        } else if (!this.isValidSplash(this.splashData)) {
            return false;
        } else {
            // Decoding starts after the 18-byte header and uses splashParam, which isValidSplash
            // must have set first.
            this.splashImage = Utils.createImage(this.splashData, 18, this.splashParam);
            return true;
        }
    }

    // header: "GSPL", format 0.1, 8-byte version string, int at offset 14
    private boolean isValidSplash(byte[] data) {
        // Rejects data shorter than the header, wrong leading or format bytes, and any version
        // string that differs from the AppSplashVersion property. If that property is missing,
        // every file is rejected, since equals(null) is false.
        if (data == null) {
            return false;
        } else if (data.length == 0) {
            return false;
        } else if (data.length < 18) {
            return false;
        } else if (data[0] != 71 || data[1] != 83 || data[2] != 80 || data[3] != 76) {
            return false;
        } else if (data[4] != 0 || data[5] != 1) {
            return false;
        } else {
            String version;
            if (!(version = Utils.readString(data, 6, 8)).equals(
                    CMidlet.instance.getAppProperty("AppSplashVersion"))) {
                return false;
            } else {
                this.splashParam = HttpTask.readIntLE(data, 14);
                return true;
            }
        }
    }

    public final void onResult(HttpTask task, int result) {
    }

    public final boolean onReady(HttpTask task) {
        // Reports whether a payload was read; loadSplash validates it afterwards.
        this.splashData = task.readPayload();
        return this.splashData != null;
    }

    public final boolean onProgress(HttpTask task, int progress, int total) {
        this.progress = progress;
        this.total = total;
        // Repaints at once on each report so the bar follows the download, and returns true every
        // time.
        this.repaint();
        this.serviceRepaints();
        return true;
    }

}
