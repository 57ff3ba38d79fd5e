/*
 * Paints a GPS status page and a polar sky plot of visible satellites from the tracker's shared
 * GpsFix. onShow starts tracking and sets backlight level 3, and onHide saves the tracker state
 * and sets level 4. tick and reload only trigger repaints, so the page reflects whatever the
 * tracker has put in the fix at paint time. paintContent lays out rows top-down, sizes the plot
 * from the space left beside the text, and holds the fix's lock while it reads the fix.
 */
package app.device.SCR;

import app.device.BacklightController;
import app.device.RecordStorage;
import app.device.Strings;
import app.device.Utils;
import app.device.GPS.GpsFix;
import app.device.GPS.GpsTracker;
import app.device.UI.BitmapFont;
import app.device.UI.ScreenCanvas;
import math.Trig;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class SatelliteScreen extends ScreenCanvas {

    private int ticks;

    /**
     * Restores backlight level 4 on leaving, undoing the level 3 set in onShow, after saving the
     * tracker state.
     */
    protected final void onHide() {
        GpsTracker.getInstance();
        GpsTracker.saveState();
        BacklightController.applyLevel(4, 0);
    }

    protected final void handleKey(int keyCode, boolean repeat) {
        // The base class gets the key first; when it consumes it as a back key, the digit handling
        // below is skipped.
        if (handleBackKey(keyCode)) {
            return;
        }
        // Keys 1 to 3 write that number into the static RecordStorage.bannerIndex, and every other
        // key is ignored. The repeat flag is not checked, so a held key just rewrites the same
        // value.
        switch (keyCode) {
            case Canvas.KEY_NUM1:
                RecordStorage.bannerIndex = 1;
                return;
            case Canvas.KEY_NUM2:
                RecordStorage.bannerIndex = 2;
                return;
            case Canvas.KEY_NUM3:
                RecordStorage.bannerIndex = 3;
                return;
            default:
                return;
        }
    }

    /**
     * Every tick forces a repaint so the page follows changes in the fix without any key input.
     */
    public final void tick() {
        ticks++;
        refresh();
    }

    protected final void paintContent(Graphics g) {
        GpsTracker.getInstance();
        String deviceName = GpsTracker.getDeviceName();
        GpsFix fix = GpsTracker.getInstance().gpsState;
        int w = getWidth();
        int h = getHeight();
        int centerX = w / 2;

        // The pale background covers the whole canvas before anything else is drawn, including on
        // the early return below.
        g.setColor(0xFFFFA0);
        g.fillRect(0, 0, w, h);

        Font satFont = BitmapFont.getSmallPlainFont();
        g.setFont(satFont);
        int rowHeight = satFont.getHeight();

        // With no device name only label 32 is drawn, in red, and the status rows and the sky plot
        // are skipped entirely.
        if (deviceName == null) {
            g.setColor(0xFF0000);
            g.drawString(Strings.getLabel(32), centerX, 2, Graphics.TOP | Graphics.HCENTER);
            return;
        }

        // noPosition blanks position, speed, altitude and precision with "---"; noSatellites
        // blanks the satellite, mode and last rows and suppresses the plot dots.
        boolean noPosition = !fix.isLocked();
        boolean noSatellites = !fix.hasFix();

        g.setColor(0x0000FF);
        g.drawString(deviceName, centerX, 2, Graphics.TOP | Graphics.HCENTER);
        // Each row advances by the font height plus one pixel, starting 2 pixels from the top.
        int y = 2 + (rowHeight + 1);

        // The rest of the painting holds the fix's monitor, so all fields come from one consistent
        // state for any updater that locks the same object.
        synchronized (fix) {
            String status;
            int statusColor;
            // Status 1 and 5 show amber, with 1 adding an ellipsis. Status 2 splits on ready and
            // isReliable into amber, green or red. Status 3, 4, 6 and any unknown code show red.
            switch (fix.status) {
                case 1:
                    status = Strings.getLabel(36) + "...";
                    statusColor = 0x808000;
                    break;
                case 2:
                    if (fix.ready) {
                        if (!fix.isReliable()) {
                            status = Strings.getLabel(33);
                            statusColor = 0x808000;
                            break;
                        }
                        status = Strings.getLabel(34);
                        statusColor = 0x008000;
                        break;
                    }
                    status = Strings.getLabel(35);
                    statusColor = 0xFF0000;
                    break;
                case 3:
                    status = Strings.getLabel(38);
                    statusColor = 0xFF0000;
                    break;
                case 4:
                    status = Strings.getLabel(39);
                    statusColor = 0xFF0000;
                    break;
                case 5:
                    status = Strings.getLabel(36);
                    statusColor = 0x808000;
                    break;
                case 6:
                    status = Strings.getLabel(40);
                    statusColor = 0xFF0000;
                    break;
                default:
                    status = Strings.getLabel(41);
                    statusColor = 0xFF0000;
                    break;
            }
            String statusLine = Strings.getLabel(42) + " " + status;
            g.setColor(statusColor);
            g.drawString(statusLine, centerX, y, Graphics.TOP | Graphics.HCENTER);
            y += rowHeight + 1;

            String line;
            // With status 4 and a message, the message replaces the time. It has no separator
            // above it and keeps the red status colour, because the colour is only reset to black
            // in the else branch.
            if (fix.status == 4 && fix.text != null) {
                line = fix.text;
            } else {
                g.setColor(0xC0C080);
                // Separators sit 2 pixels above a row's top, inside the one-pixel gap left between
                // rows.
                g.drawLine(0, y - 2, w, y - 2);
                g.setColor(0);
                line = fix.getTimeText();
            }
            g.drawString(line, centerX, y, Graphics.TOP | Graphics.HCENTER);
            y += rowHeight + 1;

            g.setColor(0xC0C080);
            g.drawLine(0, y - 2, w, y - 2);
            g.setColor(0);
            // Latitude starts at x = 4 and longitude at the screen centre, giving two columns on
            // one row.
            g.drawString(noPosition ? "---" : fix.position.getLatitudeString(), 4, y, Graphics.TOP | Graphics.LEFT);
            g.drawString(noPosition ? "---" : fix.position.getLongitudeString(), centerX, y, Graphics.TOP | Graphics.LEFT);
            y += rowHeight + 1;

            g.setColor(0xC0C080);
            g.drawLine(0, y - 2, w, y - 2);
            g.setColor(0);

            String speed = Strings.getLabel(43) + " " + (noPosition ? "---" : fix.getSpeedText());
            // These six rows are stacked at y + n·rowHeight without the extra pixel. Each row's
            // width is measured so the widest one can bound the plot.
            g.drawString(speed, 4, y + 0 * rowHeight, Graphics.TOP | Graphics.LEFT);
            int maxTextWidth = satFont.stringWidth(speed);

            String altitude = Strings.getLabel(44) + " "
                    + (noPosition ? "---" : (fix.altitude / 1000) + " m");
            int altitudeWidth = satFont.stringWidth(altitude);
            g.drawString(altitude, 4, y + 1 * rowHeight, Graphics.TOP | Graphics.LEFT);

            String precision = Strings.getLabel(45) + " "
                    + (noPosition ? "---"
                    : Utils.formatDecimal(fix.precision, 100, 1) + " ("
                    + Utils.formatDecimal(fix.age, 100, 1) + ")");
            g.drawString(precision, 4, y + 2 * rowHeight, Graphics.TOP | Graphics.LEFT);
            int precisionWidth = satFont.stringWidth(precision);

            String satellites = Strings.getLabel(46) + " "
                    + (noSatellites ? "---" : fix.satellitesUsed + " / " + fix.satellitesInView);
            g.drawString(satellites, 4, y + 3 * rowHeight, Graphics.TOP | Graphics.LEFT);
            int satellitesWidth = satFont.stringWidth(satellites);

            String fixMode = Strings.getLabel(47) + " " + (noSatellites ? "---" : "" + fix.mode);
            g.drawString(fixMode, 4, y + 4 * rowHeight, Graphics.TOP | Graphics.LEFT);
            int fixModeWidth = satFont.stringWidth(fixMode);

            String fixStatus = Strings.getLabel(48) + " "
                    + (noSatellites ? "---" : Utils.formatDecimal(fix.status, 1000, 1) + " m");
            g.drawString(fixStatus, 4, y + 5 * rowHeight, Graphics.TOP | Graphics.LEFT);
            int fixStatusWidth = satFont.stringWidth(fixStatus);

            // After these checks maxTextWidth is the widest of the six rows, which limits how wide
            // the plot can be.
            if (maxTextWidth < altitudeWidth) {
                maxTextWidth = altitudeWidth;
            }
            if (maxTextWidth < precisionWidth) {
                maxTextWidth = precisionWidth;
            }
            if (maxTextWidth < satellitesWidth) {
                maxTextWidth = satellitesWidth;
            }
            if (maxTextWidth < fixModeWidth) {
                maxTextWidth = fixModeWidth;
            }
            if (maxTextWidth < fixStatusWidth) {
                maxTextWidth = fixStatusWidth;
            }

            // Sky plot size: limited by the free area beside the text, but may overlap the last text rows
            int plotSize = h - y - 8;
            // The plot may grow over the last four text rows. For example, with h = 320, y = 60
            // and rowHeight = 15, plotSize is 252 and minPlotSize is 192. With w = 240 and text
            // width 130, freeWidth is 102. Since 102 < 192, the outer radius becomes 96 and the
            // plot overlaps the text.
            int minPlotSize = plotSize - 4 * rowHeight;
            int freeWidth = w - maxTextWidth - 8;
            if (plotSize > freeWidth) {
                plotSize = freeWidth;
            }
            int outerRadius = (plotSize > minPlotSize ? plotSize : minPlotSize) / 2;
            int innerRadius = outerRadius / 2;
            // 707/1000 approximates cos 45°, so the diagonals end on the outer circle; a radius of
            // 96 gives 67.
            int diagonal = 707 * outerRadius / 1000;
            // The centre keeps the outer circle 4 pixels from the right and bottom edges.
            int cx = w - outerRadius - 4;
            int cy = h - outerRadius - 4;

            g.setColor(0xC0C080);
            // The frame is an L drawn 4 pixels outside the circle's bounding box and runs on to
            // the right and bottom screen edges.
            int frameX = cx - outerRadius - 4;
            int frameY = cy - outerRadius - 4;
            g.drawLine(frameX, frameY, frameX, h);
            g.drawLine(frameX, frameY, w, frameY);
            g.drawArc(cx - outerRadius, cy - outerRadius, 2 * outerRadius, 2 * outerRadius, 0, 360);
            g.drawArc(cx - innerRadius, cy - innerRadius, 2 * innerRadius, 2 * innerRadius, 0, 360);
            g.drawLine(cx - outerRadius, cy, cx + outerRadius, cy);
            g.drawLine(cx, cy - outerRadius, cx, cy + outerRadius);
            g.drawLine(cx - diagonal, cy - diagonal, cx + diagonal, cy + diagonal);
            g.drawLine(cx - diagonal, cy + diagonal, cx + diagonal, cy - diagonal);

            if (!noSatellites) {
                // Visible satellites; those whose id is in the used list are drawn red
                for (int i = 0; i < fix.satellitesInView; i++) {
                    // Elevation 9000 maps to the centre and 0 to the outer circle. For example,
                    // radius 96 and elevation 4500 give dist 48, which lands on the inner ring.
                    // The azimuth is shifted by 9000 before it is handed to Trig.
                    int angle = fix.satellites[i].azimuth + 9000;
                    int dist = outerRadius * (9000 - fix.satellites[i].elevation) / 9000;
                    int dx = Trig.cos(angle, dist, false);
                    int dy = Trig.sin(angle, dist, false);
                    g.setColor(0x8080FF);
                    // The first satellitesUsed entries of satelliteIds hold the used satellite ids. A dot turns
                    // red if its id appears among them.
                    for (int k = 0; k < fix.satellitesUsed; k++) {
                        if (fix.satelliteIds[k] == fix.satellites[i].id) {
                            g.setColor(0xFF0000);
                        }
                    }
                    // A 4×4 dot is centred on the computed offset from the plot centre.
                    g.fillArc(cx + dx - 2, cy + dy - 2, 4, 4, 0, 360);
                }
            }
        }
    }

    protected final void onShow() {
        // Starting the tracker here pairs with saveState in onHide; backlight level 3 holds while
        // the page is visible.
        GpsTracker.getInstance().startTracking();
        BacklightController.applyLevel(3, 0);
    }

    /**
     * Reloading only repaints, because every value is read afresh from the fix during painting.
     */
    public final void reload() {
        refresh();
    }
}
