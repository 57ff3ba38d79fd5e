/*
 * Draws a scrollable map canvas with a movable cursor, place dots, a route, GPS and friend
 * markers, a scale bar and a zoom picker. It turns keys and menu commands into map moves, zooms
 * and place lookups. SpriteMap does the tiling and coordinate conversion and calls back
 * onLoadStarted, onLoadProgress and onMapLoaded. Before a zoom or move request the cursor position
 * is saved, so that onMapLoaded can re-center the cursor if it has not moved since. A repeating
 * TimerJob calls onTimer, which advances marker blinking, follows the GPS or friend position,
 * expires popups and fires deferred redraws. Following pauses while needsRefresh or the wait
 * overlay is set, which lasts from load start until the map reports ready.
 */
package app.device.SCR;

import app.device.BacklightController;
import app.device.Settings;
import app.device.LineDrawer;
import app.device.RecordStorage;
import app.device.ScreenManager;
import app.device.Strings;
import app.device.TimerJob;
import app.device.TimerListener;
import app.device.Utils;
import app.device.ADR.Address;
import app.device.ADR.AddressService;
import app.device.GPS.GpsFix;
import app.device.GPS.GpsTracker;
import app.device.IO.SmsMessenger;
import app.device.KRT.SpriteMap;
import app.device.NAV.Navigator;
import app.device.UI.BitmapFont;
import app.device.UI.Dialog;
import app.device.UI.DialogListener;
import app.device.UI.Menu;
import app.device.UI.MenuCommand;
import app.device.UI.ScreenCanvas;
import math.GeoPoint;
import math.ProjectedPoint;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScreen extends ScreenCanvas
        implements DialogListener, TimerListener {

    /**
     * Shared map singleton; this screen registers itself as its listener in the constructor and
     * reads all screen-to-grid conversions from it.
     */
    public SpriteMap mapView;

    /**
     * Cursor position is in screen pixels. hitRadius (10) sets the cursor step size, the half-size
     * of hit boxes around dots and the width of the edge band that triggers scrolling.
     */
    private int cursorX, cursorY, hitRadius;
    private Navigator navigator;
    /**
     * Cursor position captured just before a zoom or move request; recenterPending tells
     * onMapLoaded to compare against it once.
     */
    private int savedX, savedY;
    private boolean recenterPending;

    /**
     * The selected place and its projected point are set together; the point is null exactly when
     * the place is null.
     */
    private ProjectedPoint selectedPoint;
    private Address selectedPlace;
    /**
     * Result of the last address lookup at the cursor, filled by onAddressResult and cleared by
     * requestDataAtCursor.
     */
    private ProjectedPoint nearestPoint;
    private Address nearestPlace;

    /**
     * Popup fields are written under lock, which showPopup creates on first use; popupExpiry is an
     * absolute Utils.timeStamp value.
     */
    private boolean popupActive;
    private Object lock;
    private int popupExpiry;
    private String popupText;
    private Address popupPlace;

    private boolean friendEnabled;
    private boolean gpsEnabled;

    /**
     * While true, updateFollow does nothing; onLoadStarted sets it and markRefreshed clears it
     * once the map is ready.
     */
    private boolean needsRefresh;
    private String statusText;
    private Dialog infoDialog;

    /**
     * Set by markNeedsReload and consumed by onShow, which reloads the map once.
     */
    private boolean pendingReload;
    private Address pendingPlace;
    private Dialog placeDialog;

    private boolean showCursor;
    private boolean showOverlay;

    /**
     * blinkPhase cycles 0, 1, 2 on each timer tick while blinking is on; drawDot paints only in
     * phases 0 and 1, so dots show for two ticks and vanish for one.
     */
    private boolean blinkEnabled;
    private int blinkPhase;
    /**
     * True while GPS or friend following is on; updateNeedsUpdate resets the follow state only on
     * the switch from false to true.
     */
    private boolean needsUpdate;
    /**
     * Makes the next follow run even when no source is dirty, and lets it jump instead of scroll.
     */
    private boolean firstFollow;
    /**
     * Set when a GPS update arrives and cleared once a reliable GPS fix has been used as the
     * anchor.
     */
    private boolean gpsUpdated;

    /**
     * Friend position count seen at the last follow; a different count marks the friend source
     * dirty.
     */
    private int lastSeenCount;
    /**
     * Time of the last follow scroll or map refresh. Zero disables the five-second rate limit in
     * updateFollow.
     */
    private int lastScanTime;
    /**
     * Stamped at the start and end of each paint; scheduleRedraw measures delays from the end of
     * the last frame.
     */
    private int frameTime;

    /**
     * At most one deferred redraw is pending; scheduleRedraw keeps the earlier deadline and
     * flushRedraw fires it from the timer.
     */
    private boolean redrawPending;
    private int redrawDeadline;

    public boolean showPlaces;
    private boolean showNavigation;

    /**
     * Chooses which pair of step methods keys 7 and 9 call on the map.
     */
    private boolean stepKeysZoom = true;
    /**
     * Zoom levels for number keys 1 to 6, one table per projection; both hold six entries to match
     * the six slots.
     */
    private int[] zoomLevels;
    private int[] altZoomLevels;

    public boolean navigating;

    private Menu zoomMenu;
    /**
     * The zoom panel edits zoomIndex in the range -2 to 7 and applies it only on commit.
     */
    private boolean zoomPanelOpen;
    private int zoomIndex;

    public MapScreen() {
        this.showOverlay = false;
        this.showPlaces = true;
        this.showNavigation = true;
        this.hitRadius = 10;
        this.showCursor = true;
        this.altZoomLevels = new int[] { 0, 1, 3, 5, 7, 9 };
        this.zoomLevels = new int[] { -2, -1, 0, 1, 8, 9 };

        // Main menu; its item 55 opens zoomMenu via onCommand, and beforeCommit enables items and
        // sets check marks before the menu is shown.
        menu = new Menu(50, this);
        menu.addItem(new MenuCommand(53));
        menu.addItem(new MenuCommand(51, 64));
        menu.addItem(new MenuCommand(268, 64));
        menu.addItem(new MenuCommand(269, 64));
        menu.addItem(new MenuCommand(570));
        menu.addItem(new MenuCommand(571, 256));

        // Each item picks one map type; onCommand and beforeCommit use the same pairing of command
        // to map type in opposite directions.
        zoomMenu = new Menu(55, this);
        zoomMenu.addItem(new MenuCommand(280, 2));
        zoomMenu.addItem(new MenuCommand(281, 34));
        zoomMenu.addItem(new MenuCommand(282, 2));
        zoomMenu.addItem(new MenuCommand(283, 2));
        zoomMenu.addItem(new MenuCommand(284, 2));
        zoomMenu.addItem(new MenuCommand(285, 2));
        menu.addItem(new MenuCommand(55, 64));

        menu.addItem(new MenuCommand(61, 32769));
        menu.addItem(new MenuCommand(572));
        menu.addItem(new MenuCommand(1));

        // Registration must come before centerCursor and the timer, because both read mapView.
        this.navigator = Navigator.getInstance();
        this.mapView = SpriteMap.getInstance();
        this.mapView.setListener(this);
        centerCursor();
        updateMenuCommands();
        this.frameTime = Utils.timeStamp();

        // From here on onTimer runs repeatedly, but it returns early while the screen is not
        // shown.
        TimerJob.scheduleRepeating(this, 1000, 1000);
    }

    public final void onMapLoaded() {
        showOverlay = false;
        statusText = null;
        // Only a text popup is closed on load; a place popup stays until it expires.
        if (popupText != null)
            closePopup();
        dismissInfoDialog();
        recenterIfAtSaved();
        refresh();
        // A load that is not ready keeps needsRefresh set, so following stays paused; without a
        // cache the overview is updated as well.
        if (!mapView.isReady()) {
            requestRefresh();
            if (!mapView.hasCache())
                ScreenManager.updateOverview();
            Dialog.showInfo(Strings.getLabel(203));
            return;
        }
        // A successful load clears needsRefresh and restarts the five-second follow rate limit
        // from now.
        markRefreshed();
    }

    public final void onLoadProgress(int count, int current, int total) {
        // The percentage uses integer division and is 0 when total is 0; for example current 3 and
        // total 8 give 37 percent.
        statusText = (count == 3
                ? Strings.getLabel(58)
                : Strings.getLabel(59)
                        + " (" + (total > 0 ? 100 * current / total : 0) + "%)");
        refresh();
    }

    /**
     * Shows the wait icon, closes any open zoom panel and pauses following until onMapLoaded
     * reports a ready map.
     */
    public final void onLoadStarted(int type) {
        showOverlay = true;
        closeZoomPanel();
        statusText = type == 3
                ? Strings.getLabel(58)
                : Strings.getLabel(59);
        refresh();
        requestRefresh();
    }

    public final void setShowPlaces(boolean enabled) {
        showPlaces = enabled;
        updateBlinkState();
    }

    public final void setGpsEnabled(boolean enabled) {
        // GPS can be turned on only when an account exists; otherwise the flag stays false
        // whatever is passed.
        gpsEnabled = enabled & RecordStorage.hasAccount;
        updateNeedsUpdate();
    }

    /**
     * Reload is deferred to the next onShow; navigation mode ends at once, so FIRE no longer sends
     * the cursor point.
     */
    public final void markNeedsReload() {
        pendingReload = true;
        navigating = false;
    }

    /**
     * A null place clears the selection, and showPopup then returns without opening a popup
     * because both its arguments are null.
     */
    public final void setSelectedPlace(Address place, boolean centerOnSelection) {
        selectedPlace = place;
        selectedPoint = place == null ? null : new ProjectedPoint(selectedPlace.point);
        showPlacePopup(selectedPlace);
        updateBlinkState();
        if (centerOnSelection)
            centerOn(selectedPoint);
    }

    /**
     * Does nothing when the map already shows that grid cell at the given zoom and type.
     */
    public final void showLocation(int gridX, int gridY, int zoomLevel, int mapType) {
        if (!mapView.isShowing(gridX, gridY, zoomLevel, mapType))
            moveToLocation(gridX, gridY, zoomLevel, mapType);
    }

    private void moveToLocation(int gridX, int gridY, int zoomLevel, int mapType) {
        int screenX = mapView.toScreenX(gridX);
        int screenY = mapView.toScreenY(gridY);
        // A target inside the edge band, or a different map type or zoom, needs a map move; the
        // cursor is saved so it can be re-centered after the load.
        if (isAtEdge(screenX, screenY) ||
                mapView.getMapType() != mapType || mapView.getZoom() != zoomLevel) {
            saveCursorPosition();
            mapView.moveTo(gridX, gridY, zoomLevel, mapType, 2);
            return;
        }
        // Otherwise the map stays put and only the cursor jumps to the target's screen position.
        cursorX = screenX;
        cursorY = screenY;
        nudgeCursorFromSelection();
        refresh();
    }

    public final void requestPlaceUpdate(boolean synchronous) {
        // The OR keeps an earlier true value, so a later false request does not clear a pending
        // GPS update.
        gpsUpdated |= synchronous;
        scheduleRedraw(1000);
    }

    private void centerOn(GeoPoint point) {
        int mapType;
        boolean altProjection;
        // A point that is not precise is shown on map type 8 in the alternate projection; a
        // precise one keeps the current type and projection.
        if (!point.isPrecise()) {
            mapType = 8;
            altProjection = true;
        } else {
            mapType = mapView.getMapType();
            altProjection = mapView.isAltProjection();
        }
        ProjectedPoint projected = new ProjectedPoint(point);
        showLocation(projected.getX(altProjection), projected.getY(altProjection),
                mapView.getDefaultZoom(mapType), mapType);
    }

    /**
     * With no destination this only centers on the origin; otherwise the map changes only when the
     * two points do not already fit on map type 8.
     */
    public final void showRoute(GeoPoint origin, GeoPoint destination) {
        if (destination == null) {
            centerOn(origin);
            return;
        }

        ProjectedPoint from = new ProjectedPoint(origin);
        ProjectedPoint to = new ProjectedPoint(destination);
        // Both endpoints use alternate-projection coordinates, matching map type 8 passed to
        // containsRange and fitRange.
        int fromX = from.getX(true);
        int fromY = from.getY(true);
        int toX = to.getX(true);
        int toY = to.getY(true);
        if (!mapView.containsRange(fromX, fromY, toX, toY, 8))
            mapView.fitRange(fromX, fromY, toX, toY, 0, 8, 1);
    }

    private void requestRefresh() {
        needsRefresh = true;
    }

    /**
     * Saves the GPS tracker state when the screen is hidden, but only for an account holder.
     */
    protected final void onHide() {
        if (RecordStorage.hasAccount) {
            GpsTracker.getInstance();
            GpsTracker.saveState();
        }
    }

    /**
     * Tracking resumes on show, and a reload requested by markNeedsReload runs here once before
     * follow state is rechecked.
     */
    protected final void onShow() {
        if (RecordStorage.hasAccount)
            GpsTracker.getInstance().startTracking();
        BacklightController.queryState(-1);
        if (pendingReload) {
            pendingReload = false;
            mapView.reload();
        }
        updateNeedsUpdate();
    }

    /**
     * The order per tick is blink phase, follow scroll, popup expiry, then any deferred redraw, so
     * one flushed refresh can cover the changes made before it.
     */
    public final void onTimer(Timer timer) {
        if (!isShown())
            return;
        advanceBlink();
        updateFollow();
        expirePopup();
        flushRedraw();
    }

    public final void onResult(Dialog dialog, int cmd) {
        if (dialog == placeDialog) {
            // A place dialog result only dials on command 19; other dialogs, such as the busy
            // dialog, can cancel loading with command 22.
            if (cmd == 19)
                ScreenManager.getMainScreen().dialPhone(pendingPlace);
            return;
        }
        if (cmd == 22)
            mapView.cancelLoading();
    }

    /**
     * The soft key values match leftCmd and rightCmd set by updateMenuCommands: 3 and 6 while the
     * zoom panel is open, 11 otherwise.
     */
    protected final void buttonPressed(int softKey) {
        switch (softKey) {
            case 3:
                closeZoomPanel();
                return;
            case 6:
                commitZoomSelection();
                break;
            case 11:
                commitMenu();
                return;
        }
    }

    public final void onCommand(MenuCommand cmd) {
        switch (cmd.type) {
            case 1:
                ScreenManager.updateOverview();
                return;
            case 51:
                ScreenManager.updateStatus(0, 1);
                return;
            case 53:
                ScreenManager.showRouteScreen();
                return;
            case 54:
                // Toggling goes through setGpsEnabled, so it still respects the account check and
                // resets follow state when following starts.
                setGpsEnabled(!gpsEnabled);
                return;
            case 55:
                zoomMenu.show();
                return;
            case 61:
                setFriendEnabled(!friendEnabled);
                return;
            case 268:
                ScreenManager.showRouteSecondaryMenu();
                return;
            case 269:
                ScreenManager.getMainScreen().showPoiActions();
                return;
            // Each map-type command switches the map, which then reports back through the load
            // callbacks.
            case 280:
                mapView.setMapType(8);
                return;
            case 281:
                mapView.setMapType(5);
                return;
            case 282:
                mapView.setMapType(0);
                return;
            case 283:
                mapView.setMapType(4);
                return;
            case 284:
                mapView.setMapType(2);
                return;
            case 285:
                mapView.setMapType(6);
                return;
            case 570:
                toggleZoomPanel();
                return;
            case 571:
                showHelpDialog();
                break;
            case 572:
                ScreenManager.setOverviewMode(211);
                return;
        }
    }

    protected final void handleKey(int keyCode, boolean repeating) {
        if (repeating)
            return;

        // A busy map swallows the key and opens a dialog, which onMapLoaded later closes through
        // infoDialog.
        if (showBusyDialog())
            return;

        // Codes of zero or less are treated as game actions; positive codes are the phone's digit
        // and symbol keys.
        if (keyCode <= 0) {
            handleGameAction(keyCode);
            return;
        }

        switch (keyCode) {
            case Canvas.KEY_POUND:
                zoomByStep(1);
                return;
            case Canvas.KEY_STAR:
                zoomByStep(-1);
                return;
            case Canvas.KEY_NUM0:
                invokeCommand(53);
                return;
            // Keys 1 to 6 pick a slot from the zoom table
            case Canvas.KEY_NUM1:
                zoomToSlot(0);
                return;
            case Canvas.KEY_NUM2:
                zoomToSlot(1);
                return;
            case Canvas.KEY_NUM3:
                zoomToSlot(2);
                return;
            case Canvas.KEY_NUM4:
                zoomToSlot(3);
                return;
            case Canvas.KEY_NUM5:
                zoomToSlot(4);
                return;
            case Canvas.KEY_NUM6:
                zoomToSlot(5);
                return;
            case Canvas.KEY_NUM7:
                if (stepKeysZoom)
                    mapView.stepBackward();
                else
                    mapView.stepBackwardAlt();
                return;
            case Canvas.KEY_NUM9:
                if (stepKeysZoom)
                    mapView.stepForward();
                else
                    mapView.stepForwardAlt();
                return;
            default:
                return;
        }
    }

    /**
     * While the zoom panel is open the arrows change zoomIndex (up and right lower it, down and
     * left raise it); otherwise they move the cursor one step.
     */
    private void handleGameAction(int keyCode) {
        switch (getGameAction(keyCode)) {
            case Canvas.UP:
                if (!zoomOut())
                    moveCursor(0, -1);
                return;
            case Canvas.DOWN:
                if (!zoomIn())
                    moveCursor(0, 1);
                return;
            case Canvas.LEFT:
                if (!zoomIn())
                    moveCursor(-1, 0);
                return;
            case Canvas.RIGHT:
                if (!zoomOut())
                    moveCursor(1, 0);
                return;
            // FIRE first commits an open zoom panel, then sends the cursor point while navigating,
            // and only otherwise asks for address data at the cursor.
            case Canvas.FIRE:
                if (!commitZoomSelection() &&
                        !navigateToCursor())
                    requestDataAtCursor();
                return;
            default:
                // Any other game action falls through here, and the raw key code is compared with
                // the configured call key.
                if (keyCode == Settings.callKey)
                    openPlaceDialog();
        }
    }

    // ===================== Rendering =====================

    protected final void paintContent(Graphics g) {
        // Layers are painted bottom to top: map, route, place dots, markers, title bar or popup,
        // then cursor, wait icon and zoom panel on top.
        frameTime = Utils.timeStamp();
        updateBarHeights();

        mapView.paint(g);

        drawNavigation(g);
        drawPlaces(g);

        drawPointMarker(g, selectedPoint, 0x00ffffff);
        drawPointMarker(g, nearestPoint, 0x00ff00ff);

        drawStatusText(g);
        // A status text takes the title area, so the popup is hidden while a load or lookup
        // message is shown.
        if (statusText != null) {
            drawTitleBar(g, statusText);
        } else {
            drawPopup(g);
        }

        drawGpsMarker(g);
        drawFriendMarker(g);
        drawScaleBar(g);
        drawCursor(g);
        drawOverlayImage(g);
        drawZoomPanel(g);
        paintSoftKeys(g);

        // The end-of-frame stamp is what scheduleRedraw measures from, and clearing redrawPending
        // drops any deferred redraw this paint already covers.
        frameTime = Utils.timeStamp();
        redrawPending = false;
    }

    /**
     * Paints the map's own status text in a white box at the top left, sized to the text plus a
     * 1-pixel margin.
     */
    private void drawStatusText(Graphics g) {
        String text = mapView.getStatusText();
        if (text == null)
            return;

        Font f = BitmapFont.getSmallPlainFont();
        int h = f.getHeight() + 2;
        int w = f.stringWidth(text) + 2;

        g.setColor(0x00ffffff);
        g.fillRect(0, 0, w, h);
        g.setColor(0);
        g.setFont(f);
        g.drawString(text, 1, 1, Graphics.TOP | Graphics.LEFT);
    }

    private void drawCursor(Graphics g) {
        if (!showCursor)
            return;
        Image cursorIcon = Utils.getArrowIcon();
        if (cursorIcon == null)
            return;
        g.drawImage(cursorIcon, cursorX, cursorY, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Dots are hidden during blink phase 2; when blinking is off the phase stays 0, so dots always
     * show.
     */
    private void drawDot(Graphics g, int x, int y, int color) {
        if (blinkPhase < 2) {
            g.setColor(color);
            g.fillArc(x - 5, y - 5, 9, 9, 0, 360);
            g.setColor(0);
            g.drawArc(x - 5, y - 5, 9, 9, 0, 360);
        }
    }

    /**
     * Draws nothing until the map is ready, because the screen conversion depends on the loaded
     * view.
     */
    private void drawPointMarker(Graphics g, ProjectedPoint point, int color) {
        if (!mapView.isReady() || point == null)
            return;

        boolean altProjection = mapView.isAltProjection();
        drawDot(g, mapView.toScreenX(point.getX(altProjection)),
                mapView.toScreenY(point.getY(altProjection)), color);
    }

    private void drawGpsMarker(Graphics g) {
        if (!RecordStorage.hasAccount)
            return;

        GpsFix fix = GpsTracker.getInstance().gpsState;
        // The pointer appears only for a fix with status 2 that is ready.
        if (fix.status != 2 || !fix.ready)
            return;

        // The angle passed is 9000 minus the heading; for example, heading 2500 gives 6500.
        int angle = -fix.getHeading() + 9000;
        boolean altProjection = mapView.isAltProjection();
        LineDrawer.drawPointer(g,
                mapView.toScreenX(fix.position.getX(altProjection)),
                mapView.toScreenY(fix.position.getY(altProjection)),
                angle, 0xff);
    }

    /**
     * The friend dot is red and is drawn at the last position received by SMS, once at least one
     * has arrived.
     */
    private void drawFriendMarker(Graphics g) {
        if (!friendEnabled)
            return;

        SmsMessenger sms = SmsMessenger.getInstance();
        if (sms.positionCount > 0) {
            boolean altProjection = mapView.isAltProjection();
            drawDot(g,
                    mapView.toScreenX(sms.position.getX(altProjection)),
                    mapView.toScreenY(sms.position.getY(altProjection)),
                    0x00ff0000);
        }
    }

    /**
     * Result points are drawn as blue dots; points whose screen position falls outside the canvas
     * are skipped.
     */
    private void drawPlaces(Graphics g) {
        if (!mapView.isReady() || !showPlaces) {
            return;
        }

        ProjectedPoint[] points = AddressService.getInstance().getResultPoints();
        if (points == null)
            return;

        int w = getWidth(), h = getHeight();
        boolean altProjection = mapView.isAltProjection();
        for (int i = 0; i < points.length; i++) {
            int sx = mapView.toScreenX(points[i].getX(altProjection));
            int sy = mapView.toScreenY(points[i].getY(altProjection));
            if (sx < 0 || sx > w || sy < 0 || sy > h)
                continue;

            drawDot(g, sx, sy, 0xff);
        }
    }

    private void drawNavigation(Graphics g) {
        if (!navigator.isRouteReady() || !showNavigation)
            return;

        navigator.route.drawRoute(g, mapView);
    }

    /**
     * The bar shows the longest round length from the 1-2-3-5 series that fits, with alternating
     * black and white segments. It is not drawn in the alternate projection.
     */
    private void drawScaleBar(Graphics g) {
        int[] scale = new int[] { 1, 2, 3, 5 };
        int[] subdiv = new int[] { 5, 4, 3, 5 };

        if (mapView.isAltProjection())
            return;
        int barPx = 40;
        // The value is a tenth of the distance covered by 40 pixels; below 1 no bar is drawn.
        int metersPerPixel = mapView.distanceForPixels(barPx) / 10;
        if (metersPerPixel < 1)
            return;

        // Walk the 1-2-3-5 series until the next step would exceed the target length
        int magnitude = 1;
        int pos = 0;
        while (true) {
            int next;
            int nextMagnitude;
            // After 5 the series wraps to 1 and the magnitude grows tenfold, so it runs 1, 2, 3,
            // 5, 10, 20, 30, 50 and so on. For example, a value of 47 stops at 30, because 50 is
            // too large.
            if (pos + 1 >= scale.length) {
                next = 0;
                nextMagnitude = 10 * magnitude;
            } else {
                next = pos + 1;
                nextMagnitude = magnitude;
            }
            if (scale[next] * nextMagnitude > metersPerPixel)
                break;
            pos = next;
            magnitude = nextMagnitude;
        }

        // For a value of 47 this gives meters 30 and barWidth 30 * 40 / 47 = 25, which is trimmed
        // to 24 for 3 steps, giving stepWidth 8.
        int meters = scale[pos] * magnitude;
        int barWidth = (meters * barPx) / metersPerPixel;
        int steps = subdiv[pos];
        barWidth -= barWidth % steps;
        // With an even step count one pixel is added, as in 24 becoming 25 for 4 steps, which
        // gives stepWidth 6.
        if ((steps & 1) == 0)
            barWidth++;
        int stepWidth = barWidth / steps;

        String label = Utils.formatMeters(meters);
        BitmapFont fnt = BitmapFont.getInstance(3);
        int fntH = fnt.getCellHeight();
        int textW = fnt.textWidth(label);
        int boxH = fntH - fnt.getAscent() + 7;
        int boxW = barWidth + 2;
        if (textW + 2 > boxW)
            boxW = textW + 2;

        int oX = 0;
        int oY = getHeight() - boxH;
        g.setColor(0x00ffffff);
        g.fillRect(oX, oY, boxW, boxH);

        int barX = oX + (boxW - barWidth) / 2;
        g.setColor(0);
        g.fillRect(barX, oY + boxH - 5, barWidth, 4);
        g.setColor(0x00ffffff);
        // Segments at odd indices are whitened inside the black bar, so black and white alternate
        // and the first segment stays black.
        for (int i = 1; i < steps; i += 2) {
            g.fillRect(barX + i * stepWidth, oY + boxH - 4, stepWidth, 2);
        }

        fnt.drawString(g, label, oX + (boxW - textW) / 2, oY + 1, 0);
    }

    /**
     * A text popup takes precedence over a place popup; either one shows only while popupActive is
     * set.
     */
    private void drawPopup(Graphics g) {
        if (!popupActive)
            return;

        if (popupText != null) {
            drawTitleBar(g, popupText, 0x00ffff80, 0);
        } else if (popupPlace != null) {
            drawPlaceLabel(g, popupPlace);
        }
    }

    private void drawPlaceLabel(Graphics g, Address place) {
        String text = place.getLabel(RecordStorage.fullPlaceLabels);
        int bgColor = 0x00ffff80;
        Font font = BitmapFont.getSmallPlainFont();
        int lineH = font.getHeight();
        int w = getWidth() - Settings.cornerWidth;
        // The line count is taken with the same width as wrapText, so the yellow box height
        // matches the wrapped text.
        int lines = BitmapFont.countLines(text, font, w - 1);
        int h = lines * lineH;

        g.setColor(bgColor);
        // The background and the bottom line span the full width, but the text starts just after
        // the corner area.
        g.fillRect(0, 0, w + Settings.cornerWidth, h);
        g.setColor(0);
        g.setFont(font);
        BitmapFont.wrapText(text, g, font,
                Settings.cornerWidth + 1, 1, w - 1, h,
                0, null, Graphics.TOP | Graphics.LEFT, false);
        g.drawLine(0, h, w + Settings.cornerWidth, h);
    }

    /**
     * The wait icon is drawn at the top right while a load is running, from onLoadStarted until
     * onMapLoaded.
     */
    private void drawOverlayImage(Graphics g) {
        if (!showOverlay)
            return;
        g.drawImage(Utils.getWaitIcon(), getWidth(), 0, Graphics.RIGHT | Graphics.TOP);
    }

    private void drawZoomPanel(Graphics g) {
        if (!zoomPanelOpen)
            return;

        int screenHeight = getHeight();
        Font font = BitmapFont.getSmallBoldFont();
        int lineH = font.getHeight();
        // Four text lines plus 8 pixels are reserved for the labels, and the rest is split over
        // ten zoom cells with a minimum height of 3. For example, height 320 and line height 16
        // give usable height 248, cellH 24, cellW 48 and panelY 40.
        int usableH = screenHeight - lineH * 4 - 8;
        int cellH = usableH / 10;
        if (cellH < 3)
            cellH = 3;
        int cellW = cellH * 2;

        int panelY = (screenHeight - cellH * 10) / 2;
        int panelW = cellW * 2 + font.stringWidth("+99") + 2;
        int labelW = font.stringWidth(" ZOOM UIT ");
        if (panelW < labelW)
            panelW = labelW;

        // The label for the highlighted zoom is centered in the space to the right of the cell
        // column.
        int slotRight = panelW - cellW - (cellW / 2) - 1;

        g.setColor(ScreenCanvas.lightBgColor);
        g.fillRect(0, 0, panelW, screenHeight);

        g.setColor(0x333399);
        g.setFont(font);
        g.drawString("ZOOM IN", panelW / 2, 1, Graphics.HCENTER | Graphics.TOP);
        g.drawString("(*)", panelW / 2, 1 + lineH, Graphics.HCENTER | Graphics.TOP);
        g.drawString("ZOOM UIT", panelW / 2, screenHeight - 1 - lineH, Graphics.HCENTER | Graphics.BOTTOM);
        g.drawString("(#)", panelW / 2, screenHeight - 1, Graphics.HCENTER | Graphics.BOTTOM);

        g.drawLine(panelW, 0, panelW, screenHeight);
        g.setColor(0x111166);
        g.drawLine(panelW + 1, 0, panelW + 1, screenHeight);

        int x = 1 + cellW / 2;
        int y = panelY;
        // The loop covers the same range, -2 to 7, that zoomIn and zoomOut keep zoomIndex within.
        for (int z = -2; z <= 7; z++) {
            // The cell being picked is dark, the map's current zoom is light, and every other
            // level is pale blue.
            g.setColor(z == zoomIndex ? 0x333399
                    : z == mapView.getZoom() ? 0xefefff
                            : 0x00ccccff);
            g.fillRect(x + 1, y + 2, cellW - 2 + 1, cellH - 4 + 1);

            g.setColor(0x00ffffff);
            g.drawLine(x, y + cellH - 1, x, y + 1);
            g.drawLine(x + cellW, y + 1, x, y + 1);
            g.setColor(0);
            g.drawLine(x + cellW, y + 2, x + cellW, y + cellH - 1);
            g.drawLine(x + 1, y + cellH - 1, x + cellW, y + cellH - 1);

            if (z == zoomIndex) {
                g.setColor(0x333399);
                g.drawString("" + z, panelW - (slotRight / 2),
                        y + cellH / 2 - lineH / 2, Graphics.HCENTER | Graphics.TOP);
            }
            y += cellH;
        }
    }

    /**
     * Moves the cursor 2 * hitRadius pixels down, so it does not sit on the selected point's dot.
     * The move is skipped when the point is at least hitRadius away on either axis.
     */
    private void nudgeCursorFromSelection() {
        if (selectedPoint == null || !mapView.isReady())
            return;
        boolean altProjection = mapView.isAltProjection();
        int sx = mapView.toScreenX(selectedPoint.getX(altProjection));
        int sy = mapView.toScreenY(selectedPoint.getY(altProjection));

        // With hitRadius 10, a dot at (120, 160) and the cursor at (125, 155) are within range on
        // both axes, so the cursor moves to y 175.
        if (Math.abs(sx - cursorX) >= hitRadius ||
                Math.abs(sy - cursorY) >= hitRadius)
            return;
        cursorY += hitRadius * 2;
    }

    private void markRefreshed() {
        // lastScanTime is set to now, so following waits five seconds after each ready map load.
        lastScanTime = Utils.timeStamp();
        needsRefresh = false;
    }

    // ===================== Cursor, popup, and hit testing =====================

    private GeoPoint getCursorPoint() {
        // The cursor's grid values go into lat/lon fields in the alternate projection and into
        // grid fields otherwise.
        int mapX = getCursorGridX();
        int mapY = getCursorGridY();
        ProjectedPoint point = new ProjectedPoint();
        if (mapView.isAltProjection())
            point.setLatLon(mapX, mapY);
        else
            point.setGrid(mapX, mapY);
        return point;
    }

    private int getCursorGridX() {
        return mapView.toGridX(cursorX);
    }

    private int getCursorGridY() {
        return mapView.toGridY(cursorY);
    }

    private void recenterIfAtSaved() {
        if (!recenterPending)
            return;
        recenterPending = false;
        // The cursor re-centers only if it has not moved since the save; a cursor the user moved
        // during the load stays where it is.
        if (savedX == cursorX && savedY == cursorY)
            centerCursor();
    }

    private void saveCursorPosition() {
        savedX = cursorX;
        savedY = cursorY;
        recenterPending = true;
    }

    private void centerCursor() {
        // Centering also nudges the cursor off the selected dot, as moveToLocation does.
        cursorX = getWidth() / 2;
        cursorY = getHeight() / 2;
        nudgeCursorFromSelection();
    }

    private void closePopup() {
        if (!popupActive)
            return;
        // closePopup keeps popupText and popupPlace, so openPlaceDialog and drawPopup see them
        // only while popupActive is true.
        synchronized (lock) {
            popupActive = false;
            mapView.clearHighlight();
            refresh();
        }
    }

    private void showPopup(String text, Address place) {
        if (text == null && place == null)
            return;
        // The lock is created on the first popup. closePopup and expirePopup use it only after
        // popupActive is true, which happens after the lock exists.
        if (lock == null)
            lock = new Object();
        synchronized (lock) {
            popupText = text;
            popupPlace = place;
            // A place popup stays for 20000 timestamp units and a text popup for 5000.
            int ttlMs = place != null ? 20000 : 5000;
            popupExpiry = Utils.timeStamp() + ttlMs;
            popupActive = true;
            refresh();
        }
    }

    private void showPlacePopup(Address place) {
        showPopup(null, place);
    }

    /**
     * The hit box is a square reaching hitRadius pixels from the point on each axis, with edges
     * included.
     */
    private boolean isNearPoint(int rawX, int rawY, ProjectedPoint point) {
        if (!mapView.isReady() || point == null)
            return false;
        boolean altProjection = mapView.isAltProjection();
        int sx = mapView.toScreenX(point.getX(altProjection));
        int sy = mapView.toScreenY(point.getY(altProjection));
        return rawX >= sx - hitRadius && rawX <= sx + hitRadius
                && rawY >= sy - hitRadius && rawY <= sy + hitRadius;
    }

    /**
     * Picks the result point with the smallest squared screen distance, skipping points 100 or
     * more pixels away on either axis. It accepts the winner only within hitRadius squared; with
     * radius 10, offsets (6, 8) give 100 and pass, while (7, 8) give 113 and fail.
     */
    private Address findNearestPlace(int x, int y) {
        Address result = null;
        if (!showPlaces)
            return null;
        ProjectedPoint[] points = AddressService.getInstance().getResultPoints();
        if (points == null)
            return null;
        boolean altProjection = mapView.isAltProjection();
        int bestDist2 = -1;
        int bestIndex = -1;
        for (int i = 0; i < points.length; i++) {
            int px = mapView.toScreenX(points[i].getX(altProjection));
            int py = mapView.toScreenY(points[i].getY(altProjection));
            int dx = px - x;
            int dy = py - y;
            if (Math.abs(dx) >= 100 || Math.abs(dy) >= 100)
                continue;
            int dist2 = dx * dx + dy * dy;
            if (bestDist2 < 0 || dist2 < bestDist2) {
                bestDist2 = dist2;
                bestIndex = i;
            }
        }
        if (bestDist2 >= 0 && bestDist2 <= hitRadius * hitRadius)
            result = AddressService.getInstance().results[bestIndex];
        return result;
    }

    private boolean isOffScreen(int x, int y) {
        // Off-screen means more than one full screen width or height beyond any side of the
        // canvas.
        return x < -getWidth() || x > 2 * getWidth()
                || y < -getHeight() || y > 2 * getHeight();
    }

    private boolean isAtEdge(int sx, int sy) {
        return getHorizontalEdge(sx) != 0 || getVerticalEdge(sy) != 0;
    }

    /**
     * Returns -1 or 1 inside the left or right band of width hitRadius and 0 elsewhere;
     * getVerticalEdge does the same for top and bottom.
     */
    private int getHorizontalEdge(int x) {
        if (x < hitRadius)
            return -1;
        if (x > getWidth() - hitRadius)
            return 1;
        return 0;
    }

    private int getVerticalEdge(int y) {
        if (y < hitRadius)
            return -1;
        if (y > getHeight() - hitRadius)
            return 1;
        return 0;
    }

    // ===================== Internal event ticking =====================

    private void updateFollow() {
        // Runs only while following is on, the map is shown and settled, and a source is dirty or
        // the first follow is due. It is also rate limited to one scroll every 5000 units after
        // lastScanTime.
        int targetRawX = 0, targetRawY = 0;
        boolean foundAnchor = false;
        if (!needsUpdate)
            return;
        if (!isShown() || needsRefresh || showOverlay)
            return;
        boolean gpsDirty = gpsEnabled && gpsUpdated;
        boolean friendDirty = friendEnabled
                && lastSeenCount != SmsMessenger.getInstance().positionCount;
        if (!gpsDirty && !friendDirty && !firstFollow)
            return;

        boolean altProjection = mapView.isAltProjection();
        int now = Utils.timeStamp();
        // A lastScanTime of zero, as set by updateNeedsUpdate, lets the first follow run at once.
        if (lastScanTime != 0 && lastScanTime + 5000 >= now)
            return;

        if (gpsEnabled) {
            GpsFix fix = GpsTracker.getInstance().gpsState;
            // gpsUpdated is cleared only when a reliable fix is used, so an unreliable fix leaves
            // GPS dirty for the next tick.
            if (fix.isReliable()) {
                targetRawX = fix.position.getX(altProjection);
                targetRawY = fix.position.getY(altProjection);
                foundAnchor = true;
                gpsUpdated = false;
            }
        }
        // This runs after the GPS block, so when both sources give a position the friend position
        // wins.
        if (friendEnabled) {
            SmsMessenger sms = SmsMessenger.getInstance();
            if (sms.positionCount > 0) {
                targetRawX = sms.position.getX(altProjection);
                targetRawY = sms.position.getY(altProjection);
                foundAnchor = true;
                lastSeenCount = sms.positionCount;
            }
        }
        if (!foundAnchor)
            return;

        // firstFollow is passed as the jump flag, so the first follow after tracking is
        // enabled can jump instead of scrolling. False means the anchor is not near a screen edge;
        // no scroll happens and the rate limit is not restarted.
        if (followPosition(targetRawX, targetRawY, firstFollow)) {
            firstFollow = false;
            lastScanTime = now;
            return;
        }
        // The friend position changed but needed no scroll, so only the marker has to be redrawn.
        if (friendDirty)
            scheduleRedraw(1000);
    }

    private void expirePopup() {
        if (!popupActive)
            return;
        synchronized (lock) {
            // The expiry check uses the sign of the difference, so it stays correct if the int
            // timestamp wraps; Java monitors are reentrant, so closePopup can lock again inside
            // this block.
            if (Utils.timeStamp() - popupExpiry >= 0)
                closePopup();
        }
    }

    /**
     * The phase cycles 0, 1, 2 on each timer tick, and a redraw is requested half a unit-second
     * after the last frame.
     */
    private void advanceBlink() {
        if (!blinkEnabled)
            return;
        blinkPhase++;
        if (blinkPhase > 2)
            blinkPhase = 0;
        scheduleRedraw(500);
    }

    // ===================== Camera, zoom, and frame loop helpers =====================

    private void scheduleRedraw(int delayMs) {
        // If the deadline measured from the last frame has already passed, the canvas refreshes at
        // once. Otherwise the earlier of the new and the pending deadline is kept. For example,
        // frameTime 10000 and delay 1000 give target 11000; if now is 10300, flushRedraw refreshes
        // on a tick at or after 11000.
        int now = Utils.timeStamp();
        int target = frameTime + delayMs;
        if (target - now <= 0) {
            redrawPending = false;
        } else if (!redrawPending || target - redrawDeadline < 0) {
            redrawPending = true;
            redrawDeadline = target;
        }
        if (!redrawPending)
            refresh();
    }

    private void flushRedraw() {
        if (!redrawPending)
            return;
        if (Utils.timeStamp() - redrawDeadline >= 0) {
            redrawPending = false;
            refresh();
        }
    }

    /**
     * Returns false when the anchor is away from every edge band. A first follow on a map that is
     * not animating jumps instantly, an anchor far off screen jumps without the instant flag, and
     * any other case scrolls toward it with the vertical sign flipped.
     */
    private boolean followPosition(int rawX, int rawY, boolean jump) {
        int screenX = mapView.toScreenX(rawX);
        int screenY = mapView.toScreenY(rawY);
        int vx = getHorizontalEdge(screenX);
        int vy = getVerticalEdge(screenY);
        if (vx == 0 && vy == 0) {
            return false;
        }

        boolean offScreen = isOffScreen(screenX, screenY);
        boolean instant = jump && !mapView.isAnimating();
        if (instant || offScreen) {
            mapView.jumpTo(rawX, rawY, instant);
        } else {
            mapView.scrollToward(rawX, rawY, vx, -vy);
        }
        return true;
    }

    private void moveCursor(int dx, int dy) {
        if (!showCursor)
            return;
        // Each step moves hitRadius pixels. An axis whose target lands in the edge band keeps its
        // old coordinate, while the other axis still moves.
        int targetX = cursorX + hitRadius * dx;
        int targetY = cursorY + hitRadius * dy;
        int vx = getHorizontalEdge(targetX);
        int vy = getVerticalEdge(targetY);
        if (vx == 0)
            cursorX = targetX;
        if (vy == 0)
            cursorY = targetY;
        // Reaching an edge scrolls the map instead and turns off GPS and friend following, so the
        // next tick does not pull the view back.
        if (vx != 0 || vy != 0) {
            setGpsEnabled(false);
            setFriendEnabled(false);
            mapView.scrollBy(vx, -vy, RecordStorage.progressEnabled);
            return;
        }

        // Popup priority is the selected place, then the last looked-up place, then the nearest
        // result place, and finally whatever the map's own hit test finds.
        if (isNearPoint(targetX, targetY, selectedPoint))
            showPlacePopup(selectedPlace);
        else if (isNearPoint(targetX, targetY, nearestPoint))
            showPlacePopup(nearestPlace);
        else {
            Address hit = findNearestPlace(targetX, targetY);
            if (hit != null)
                showPlacePopup(hit);
            else if (mapView.hitTest(targetX, targetY))
                showPlacePopup(mapView.getHitAddress());
        }
        repaint();
    }

    private boolean navigateToCursor() {
        if (!navigating)
            return false;

        // The point goes to the main screen only in navigation mode; the return value tells FIRE
        // handling to stop there.
        ScreenManager.getMainScreen().onPointSelected(getCursorPoint());
        return true;
    }

    private void requestDataAtCursor() {
        // The old lookup result is cleared before the request, and the status text stays in the
        // title bar until onAddressResult clears it.
        nearestPoint = null;
        nearestPlace = null;
        statusText = "gegevens opvragen...";
        repaint();
        GeoPoint point = getCursorPoint();
        // Longitude is passed before latitude.
        AddressService.getInstance().requestInfo(
                point.getLongitude(), point.getLatitude(), 91);
    }

    /**
     * The zoom is anchored at the cursor's grid position, or at the selected place when the cursor
     * sits nudged below it, so that repeated zooms stay on the place.
     */
    private int[] zoomAnchor() {
        boolean altProjection = mapView.isAltProjection();
        // The test looks hitRadius * 2 pixels above the cursor, which is where
        // nudgeCursorFromSelection leaves the selected dot.
        return isNearPoint(cursorX, cursorY - hitRadius * 2, selectedPoint)
                ? new int[] {selectedPoint.getX(altProjection), selectedPoint.getY(altProjection)}
                : new int[] {getCursorGridX(), getCursorGridY()};
    }

    private void zoomByStep(int delta) {
        int[] anchor = zoomAnchor();
        // The cursor is saved after the anchor is read, so onMapLoaded can re-center it if it has
        // not moved.
        saveCursorPosition();
        mapView.zoomBy(delta, anchor[0], anchor[1]);
    }

    private boolean zoomIn() {
        if (!zoomPanelOpen)
            return false;
        // zoomIn and zoomOut return true whenever the panel is open, even at the range limit, so
        // the arrow key never falls through to cursor movement.
        if (zoomIndex < 7) {
            zoomIndex++;
            repaint();
        }
        return true;
    }

    private boolean zoomOut() {
        if (!zoomPanelOpen)
            return false;
        if (zoomIndex > -2) {
            zoomIndex--;
            repaint();
        }
        return true;
    }

    private boolean commitZoomSelection() {
        if (!zoomPanelOpen)
            return false;
        // The panel closes before the zoom is applied. A level equal to the current zoom causes no
        // map request, but the call still returns true so FIRE stops here.
        closeZoomPanel();
        if (zoomIndex != mapView.getZoom()) {
            int[] anchor = zoomAnchor();
            saveCursorPosition();
            mapView.setZoom(zoomIndex, anchor[0], anchor[1]);
        }
        return true;
    }

    private boolean closeZoomPanel() {
        if (!zoomPanelOpen)
            return false;
        setZoomPanelOpen(false);
        return true;
    }

    private void zoomToSlot(int slot) {
        // The table follows the current projection; for example, slot 2 gives zoom 0 normally and
        // 3 in the alternate projection.
        int[] table = mapView.isAltProjection() ? altZoomLevels : zoomLevels;
        int targetZoom = table[slot];
        if (targetZoom != mapView.getZoom()) {
            int[] anchor = zoomAnchor();
            saveCursorPosition();
            mapView.setZoom(targetZoom, anchor[0], anchor[1]);
        }
    }

    private void dismissInfoDialog() {
        // Closes the busy dialog opened by showBusyDialog, if one is still open, and forgets it.
        if (infoDialog != null) {
            infoDialog.close();
            infoDialog = null;
        }
    }

    /**
     * A dialog opens only for a place popup whose details are non-empty. pendingPlace keeps the
     * place for onResult.
     */
    private void openPlaceDialog() {
        if (!popupActive) {
            return;
        }
        pendingPlace = popupPlace;
        if (pendingPlace == null || !Utils.isNotEmpty(pendingPlace.phone)) {
            return;
        }
        // onResult recognizes this dialog by identity through placeDialog, and pendingPlace
        // supplies the number to dial.
        placeDialog = Dialog.open(pendingPlace.getTitle(),
                Strings.getLabel(510),
                2059,
                this);
    }

    private boolean showBusyDialog() {
        if (!mapView.isBusy())
            return false;
        // The dialog is kept in infoDialog so a finished load can close it; its results reach
        // onResult, where command 22 cancels loading.
        infoDialog = Dialog.open(Strings.getLabel(57),
                Strings.getLabel(56),
                33,
                this);
        return true;
    }

    // ===================== Toggles, menu, and option propagation =====================

    private void setFriendEnabled(boolean enabled) {
        // Turning the friend source on or off can start or stop following and changes whether
        // markers blink.
        friendEnabled = enabled;
        updateNeedsUpdate();
        updateBlinkState();
    }

    /**
     * Opening seeds the index from the current zoom, so the panel starts on the active level. The
     * soft keys switch to 3 and 6, which buttonPressed handles.
     */
    private void setZoomPanelOpen(boolean open) {
        if (zoomPanelOpen == open)
            return;
        zoomPanelOpen = open;
        updateMenuCommands();
        if (zoomPanelOpen) {
            zoomIndex = mapView.getZoom();
            // The dialog result is not stored, so any command it returns reaches onResult through
            // the non-place path.
            Dialog.open(Strings.getLabel(598),
                    Strings.getLabel(570),
                    2101,
                    this);
        }
        repaint();
    }

    private void toggleZoomPanel() {
        setZoomPanelOpen(!zoomPanelOpen);
    }

    private void updateMenuCommands() {
        if (zoomPanelOpen) {
            // These soft-key values are the ones buttonPressed handles.
            leftCmd = 3;
            rightCmd = 6;
        } else {
            leftCmd = 11;
            rightCmd = 0;
        }
    }

    /**
     * When places are shown and points of interest exist, blinking depends only on
     * showSpeed. Resetting the phase to 0 makes markers visible at once.
     */
    private void updateBlinkState() {
        // Blinking is on whenever something is selected, looked up or followed. When places with
        // POIs are shown, the stored setting alone decides.
        blinkEnabled = selectedPlace != null
                || nearestPlace != null
                || friendEnabled;
        if (showPlaces && AddressService.getInstance().hasPois) {
            blinkEnabled = RecordStorage.blinkPlaces;
        }
        blinkPhase = 0;
    }

    private void updateNeedsUpdate() {
        // Turning on the first source resets the follow state: firstFollow forces one follow,
        // lastScanTime 0 lifts the rate limit, and lastSeenCount 0 treats any friend position as
        // new. Turning on a second source while following is already on changes nothing.
        if (gpsEnabled || friendEnabled) {
            if (needsUpdate)
                return;
            firstFollow = true;
            lastScanTime = 0;
            needsRefresh = false;
            gpsUpdated = true;
            lastSeenCount = 0;
            needsUpdate = true;
            return;
        }
        needsUpdate = false;
    }

    protected final void beforeCommit() {
        // Item 53 needs an active navigator that is not simulated, while item 268 is enabled only
        // for a simulated one.
        menu.setItemEnabled(53, navigator.isActive() && !navigator.simulated);
        menu.setItemEnabled(268, navigator.simulated);
        menu.setItemEnabled(269, ScreenManager.getMainScreen().isPoiActionMenu());

        int selectedCommand;
        // This is the reverse of the map-type commands in onCommand, so the zoom menu marks the
        // active type; an unknown type selects 0.
        switch (mapView.getMapType()) {
            case 0:
                selectedCommand = 282;
                break;
            case 2:
                selectedCommand = 284;
                break;
            case 4:
                selectedCommand = 283;
                break;
            case 5:
                selectedCommand = 281;
                break;
            case 6:
                selectedCommand = 285;
                break;
            case 8:
                selectedCommand = 280;
                break;
            default:
                selectedCommand = 0;
                break;
        }
        zoomMenu.selectItem(selectedCommand, true);
        menu.updateChecked(54, gpsEnabled);
        menu.updateChecked(61, friendEnabled);
    }

    /**
     * Opens without a listener, so its result is not handled here.
     */
    private static void showHelpDialog() {
        Dialog.open(Strings.getLabel(573),
                Strings.getLabel(571),
                2096,
                null);
    }

    /**
     * Handles the reply to requestDataAtCursor: it clears the lookup status text, then shows the
     * found place as a popup or shows an info message when nothing was found.
     */
    public final void onAddressResult() {
        statusText = null;
        nearestPlace = AddressService.getInstance().getCurrent();
        nearestPoint = nearestPlace == null ? null : new ProjectedPoint(nearestPlace.point);
        if (nearestPlace == null)
            Dialog.showInfo(Strings.getLabel(377));
        else
            showPlacePopup(nearestPlace);
        updateBlinkState();
    }
}
