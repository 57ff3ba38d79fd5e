package app.device.SCR;

import app.device.AudioPlayer;
import app.device.BacklightController;
import app.device.DateTime;
import app.device.Settings;
import app.device.RecordStorage;
import app.device.ScreenManager;
import app.device.Strings;
import app.device.TimerJob;
import app.device.TimerListener;
import app.device.Utils;
import app.device.GPS.GpsTracker;
import app.device.NAV.Navigator;
import app.device.NAV.RouteGuide;
import app.device.NAV.SymbolInfo;
import app.device.NAV.SymbolPainter;
import app.device.UI.BitmapFont;
import app.device.UI.Dialog;
import app.device.UI.Menu;
import app.device.UI.MenuCommand;
import app.device.UI.ScreenCanvas;
import math.GeoPoint;

import java.util.Timer;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RouteScreen extends ScreenCanvas implements TimerListener {
    private int bgColor = 0xFFFFFF;
    private int barColor = 0xA0;
    private int listCount, listIndex;
    private int screenMode;
    private int scrollOffset;
    private int scrollMax;
    private Image fbImage;
    private GpsTracker gpsService;
    private boolean overlayShown;
    private int overlayEnd;
    private Timer overlayTimer;
    private int timeout;
    private int mapAlign;
    private int mapH;
    private int mapFullW;
    private int mapW;
    private int mapX;
    private int mapY;
    public Menu mainMenu;
    private Menu navMenu;
    public Menu secondaryMenu;
    private int tintedBg;
    private int brightness;
    private boolean showArrow;
    private boolean detailMode = false;
    private Menu stepsMenu;
    private int valueColumn;
    private int selectedSymbol;
    private int lastRouteKey;
    private int scrollStart;
    private int listTop, cursor;
    private int nextMapH, mapRightX, nextMapW;
    private int nextMapX, nextMapY, bottomY;
    private boolean wideScreen;
    private int footerH, headerH, mapAreaH;
    private int statusType;
    private boolean statusShowSub;
    private boolean alarmActive;
    private String statusText, statusSubText;
    private SymbolPainter renderer;
    private Navigator navigator;
    private Timer popupTimer, speedTimer;

    public RouteScreen() {
        buildNavMenu();
        buildSecondaryMenu();
        buildMainMenu();
        buildSettingsMenu();
        this.menu = navMenu;
        this.renderer = new SymbolPainter();
        this.navigator = Navigator.getInstance();
        this.gpsService = GpsTracker.getInstance();
    }

    private void startOverlay() {
        if (overlayShown) overlayTimer.cancel();
        overlayShown = true;
        overlayEnd = Utils.timeStamp() + 8000;
        overlayTimer = TimerJob.scheduleRepeating(this, 500, 500);
        repaint();
    }

    private void avoidFlaggedSteps() {
        if (!navigator.avoidBlockedSteps()) Dialog.showInfo(Strings.getLabel(279));
    }

    private void startNavigation() {
        if (navigator.simulated) return;
        navigator.startRoute(RecordStorage.recalcDistance);
    }

    protected final void buttonPressed(int index) {
        switch (index) {
        case 3:
            if (screenMode == 5) {
                changeMode(0);
                return;
            }
            commitMenu();
            return;
        case 11:
            if (screenMode == 1) {
                showStepsMenu();
                return;
            }
            commitMenu();
            return;
        case 16:
            invokeCommand(250);
            break;
        case 18:
            changeMode(5);
            return;
        }
    }

    protected final void onKeyIntercepted() {
        if (!navigator.simulated) navigator.announce(true);
    }

    protected final void handleKey(int keyCode, boolean isRepeat) {
        navigator.resetTimers();
        if (stopOverlay(true)) return;
        if (keyCode <= 0) {
            switch (getGameAction(keyCode)) {
            case UP:
                moveCursor(-1);
                break;
            case DOWN:
                moveCursor(1);
                break;
            case RIGHT:
                changeScreen(1);
                break;
            case LEFT:
                changeScreen(-1);
                break;
            }
        }
        if (isRepeat) return;
        if (handleMenuKey(keyCode)) {
            return;
        }
        switch (keyCode) {
        case KEY_POUND:
            if (screenMode == 1) {
                valueColumn++;
                if (valueColumn > 6) valueColumn = 0;
                repaint();
                return;
            }
            startPopupTimer();
            navigator.announce(false);
            return;
        case KEY_STAR:
            if (screenMode == 1) {
                detailMode = !detailMode;
                repaint();
                return;
            }
            showArrow = !showArrow;
            repaint();
            return;
        case KEY_NUM0:
            invokeCommand(67);
            return;
        case KEY_NUM1:
            setRouteOption(0);
            return;
        case KEY_NUM2:
            setRouteOption(1);
            return;
        case KEY_NUM3:
            setRouteOption(2);
            return;
        case KEY_NUM4:
            setRouteOption(3);
            return;
        case KEY_NUM5:
            setRouteOption(4);
            return;
        case KEY_NUM6:
            setRouteOption(5);
            return;
        case KEY_NUM7:
            invokeCommand(49);
            return;
        case KEY_NUM8:
            if (ScreenManager.showComingSoon()) return;
            switch (screenMode) {
            case 0:
                invokeCommand(79);
                return;
            case 1:
                invokeCommand(52);
                break;
            }
            return;
        case KEY_NUM9:
            navigator.toggleSimulation();
            return;
        default:
            if (keyCode == Settings.callKey && screenMode == 1) {
                toggleRouteFlag();
            }
            break;
        }
    }

    protected final void beforeCommit() {
        if (navigator.simulated) updateMenuItems(secondaryMenu);
    }

    private void moveCursor(int delta) {
        // while the volume popup is shown, up/down change the volume
        if (popupTimer != null) {
            changeVolume(-delta);
            return;
        }
        switch (screenMode) {
        case 0:
            if (!navigator.simulated) {
                RecordStorage.statusLineMode += delta;
                if (RecordStorage.statusLineMode > 1) RecordStorage.statusLineMode = 0;
                if (RecordStorage.statusLineMode < 0) RecordStorage.statusLineMode = 1;
                RecordStorage.saveSettings();
                break;
            }
            if (navigator.hasTimerRunning()) changeSimSpeed(delta);
            break;
        case 1:
            if (cursor > 0 || delta > 0) cursor += delta;
            break;
        case 2:
            listIndex += delta;
            if (listIndex < 0) listIndex = listCount - 1;
            if (listIndex > listCount) listIndex = 0;
            break;
        case 3:
            scrollSymbols(delta);
            break;
        case 4:
            scrollOffset += delta;
            if (scrollOffset < 0) scrollOffset = scrollMax - 1;
            if (scrollOffset > scrollMax) scrollOffset = 0;
            break;
        }
        repaint();
    }

    private void changeSimSpeed(int delta) {
        int v = navigator.simSpeed;
        if (delta < 0) {
            if (v < 200) v += 10;
            else if (v < 500) v += 50;
            else v += 100;
        } else {
            if (v > 500) v -= 100;
            else if (v > 200) v -= 50;
            else v -= 10;
        }
        if (v < 10) v = 10;
        if (v > 10000) v = 10000;
        navigator.simSpeed = v;
        speedTimer = TimerJob.scheduleOnce(this, 5000);
        repaint();
    }

    private void changeScreen(int dir) {
        // while the volume popup is shown, left/right change the volume
        if (popupTimer != null) {
            changeVolume(dir);
            return;
        }
        if (dir > 0) {
            switch (++screenMode) {
            case 3:
                if (RecordStorage.helpOn) break;
                ++screenMode;
            case 4:
                if (navigator.simulated) break;
                ++screenMode;
                screenMode = 0;
                break;
            case 5:
                screenMode = 0;
                break;
            }
        } else {
            switch (--screenMode) {
            case -1:
                screenMode = 4;
            case 4:
                if (navigator.simulated) {
                    updateSoftKeys();
                    repaint();
                    return;
                }
                --screenMode;
                break;
            case 3:
                break;
            default:
                updateSoftKeys();
                repaint();
                return;
            }
            if (!RecordStorage.helpOn) --screenMode;
        }
        updateSoftKeys();
        repaint();
    }

    private void changeVolume(int step) {
        int v = RecordStorage.maxLevel + step * 10;
        if (v < 0) v = 0;
        if (v > 100) v = 100;
        RecordStorage.maxLevel = v;
        RecordStorage.saveSettings();
        startPopupTimer();
    }

    private void scrollSymbols(int delta) {
        selectedSymbol += delta;
        if (selectedSymbol < 0) selectedSymbol = renderer.symbolCount - 1;
        if (selectedSymbol >= renderer.symbolCount) selectedSymbol = 0;
    }

    public final void onCommand(MenuCommand cmd) {
        int mode;
        switch (cmd.type) {
        case 1:
            ScreenManager.updateOverview();
            return;
        case 49:
            ScreenManager.showAddress(navigator.destination, true);
            return;
        case 52:
            if (!ScreenManager.showComingSoon()) {
                avoidFlaggedSteps();
                return;
            }
            return;
        case 60:
            showMainMenu();
            return;
        case 64:
            mode = 2;
            break;
        case 66:
            navigator.stopNavigation();
            return;
        case 67:
            ScreenManager.showCurrentPosition();
            return;
        case 68:
            mode = 1;
            break;
        case 79:
            if (!ScreenManager.showComingSoon()) {
                startNavigation();
                return;
            }
            return;
        case 243:
            mode = -2;
            break;
        case 250:
            mode = -1;
            break;
        case 251:
            mode = 4;
            break;
        case 253:
            mode = -1;
            break;
        case 277:
        case 278:
            detailMode = cmd.type == 277;
            repaint();
            return;
        case 395:
        case 396:
        case 397:
        case 398:
        case 399:
        case 400:
        case 401:
            valueColumn = cmd.type - 395;
            repaint();
            return;
        default:
            return;
        }
        changeMode(mode);
    }

    private void setRouteOption(int i) {
        if (navigator.simulated) return;
        navigator.setRouteType(i);
        repaint();
    }

    private void changeMode(int mode) {
        boolean autoStart = false;
        if (mode == -2) {
            autoStart = true;
            mode = 0;
        }
        if (mode >= 0) {
            this.screenMode = mode;
            updateSoftKeys();
            ScreenManager.show(this);
        }
        if (autoStart) {
            if (RecordStorage.showCatalogPrompt) AudioPlayer.getInstance().playStartSound();
            navigator.startSimulation();
            repaint();
        } else {
            navigator.stopSimulation();
            repaint();
        }
        listIndex = 0;
        listCount = 0;
        scrollOffset = 0;
        scrollMax = 0;
        if (mode == -1) {
            if (screenMode == 1) {
                SymbolInfo step = cursorStep();
                if (step == null) return;
                GeoPoint pt = new GeoPoint(step.nodeX, step.nodeY);
                ScreenManager.showLocation(pt, -1);
                return;
            }
            ScreenManager.showCurrentRoute();
        }
    }

    private void showStepsMenu() {
        stepsMenu.selectItem(395 + valueColumn, true);
        stepsMenu.selectItem(detailMode ? 277 : 278, false);
        stepsMenu.show();
    }

    private void startPopupTimer() {
        popupTimer = TimerJob.scheduleOnce(this, 5000);
        repaint();
    }

    public final void onTimer(Timer t) {
        if (t == popupTimer) {
            popupTimer = null;
            refresh();
        }
        if (t == speedTimer) {
            speedTimer = null;
            refresh();
        }
        if (t == overlayTimer) {
            if (overlayEnd - Utils.timeStamp() < 0) {
                stopOverlay(false);
                return;
            }
            repaint();
        }
    }

    private boolean stopOverlay(boolean retry) {
        if (!overlayShown) return false;
        overlayShown = false;
        overlayTimer.cancel();
        repaint();
        if (retry) {
            navigator.retryRoute();
        } else {
            navigator.cancelRoute();
        }
        return true;
    }

    private void toggleRouteFlag() {
        SymbolInfo step = cursorStep();
        if (step == null) return;
        step.blocked = !step.blocked;
        repaint();
    }

    private void updateSoftKeys() {
        if (navigator.simulated) {
            if (screenMode != 2) {
                this.leftCmd = 3;
                this.rightCmd = 0;
            } else {
                this.leftCmd = 11;
                this.rightCmd = 0;
            }
        } else {
            this.leftCmd = 0;
            this.rightCmd = 0;
            if (screenMode != 0) this.leftCmd = 3;
            if (navigator.hasArrived() && screenMode == 0) this.rightCmd = 18;
        }
        if (screenMode == 1) this.rightCmd = 11;
    }

    public final void onFlags(int events) {
        if (!isShown()) return;
        updateBacklight(true, (events & 0x1000) != 0);
        if ((events & 0x400) != 0) {
            changeMode(5);
        }
        if ((events & 0x800) != 0) {
            ScreenManager.refreshOverview();
        }
        if ((events & 0x100) != 0) {
            startOverlay();
        }
        if (events != 0) repaint();
    }

    // picks the backlight level and the backlight timeout for the current state
    private void updateBacklight(boolean resetTimeout, boolean force) {
        int level;
        int duration = 0;
        if (!isShown() && resetTimeout || screenMode != 0) {
            level = 4;
            this.timeout = 4000;
        } else if (!overlayShown && navigator.getDisplaySymbol() != 2 && !navigator.isNearDestination() && !navigator.simulated) {
            boolean moving = navigator.isMoving();
            boolean needUpdates = navigator.getCurrentGuide() != 500;
            int interval;
            if (RecordStorage.backlightSetting == 1) {
                interval = 10000;
            } else {
                interval = 120000;
                needUpdates |= navigator.getDisplaySymbol() != 210;
            }
            if (needUpdates) {
                level = !moving && !force ? 4 : 1;
                duration = interval;
                this.timeout = interval;
            } else {
                level = 4;
                duration = 5000;
                this.timeout = 4000;
            }
        } else {
            level = 3;
            this.timeout = 4000;
        }
        if (level != 0 && resetTimeout) BacklightController.applyLevel(level, duration);
    }

    protected final void paintContent(Graphics g) {
        int pct = 100;
        if (Settings.isSonyEricsson && !navigator.simulated && screenMode == 0) {
            pct = BacklightController.getBrightness();
        }
        brightness = pct;
        tintedBg = blendColor(bgColor, pct);
        g.setColor(tintedBg);
        g.fillRect(0, 0, getWidth(), getHeight());
        updateBarHeights();
        if (bottomBarHeight > 0) bottomBarHeight += 3;
        if (!drawOverlay(g)) {
            switch (screenMode) {
            case 0:
                drawNavigation(g);
                break;
            case 1:
                drawRouteList(g);
                break;
            case 2:
                drawRouteInfo(g);
                break;
            case 3:
                drawSymbolTest(g);
                break;
            case 4:
                drawSegmentTimes(g);
                break;
            case 5:
                drawTripInfo(g);
                break;
            }
        }
        if ((leftCmd | rightCmd) != 0) {
            if (navigator.state == 1 || screenMode != 2) {
                if (screenMode != 0 || rightCmd != 0) {
                    paintSoftKeys(g);
                    if (screenMode != 0) {
                        g.setColor(0);
                        g.drawLine(0, getHeight() - bottomBarHeight, getWidth(), getHeight() - bottomBarHeight);
                    }
                }
            }
        }
    }

    private boolean drawOverlay(Graphics g) {
        if (!overlayShown) return false;
        int w = getWidth();
        int h = getHeight();
        Font titleFont = BitmapFont.getLargeBoldFont();
        BitmapFont delayFont = BitmapFont.getInstance(6);
        paintFrame(g, true, barColor);
        g.setFont(titleFont);
        g.setColor(0x00FFFFFF);
        BitmapFont.drawCenteredString(titleFont, g, 2, Strings.getLabel(354), w / 2, 20);
        int sec = navigator.delaySeconds % 60;
        int min = navigator.delaySeconds / 60;
        String delayText = "+" + Utils.formatPadded(min, 2, 0) + ":" + Utils.formatPadded(sec, 2, 0) + " H";
        delayFont.drawString(g, delayText, w / 2 - delayFont.textWidth(delayText) / 2, h / 2, 0);
        int seconds = (overlayEnd - Utils.timeStamp() + 500) / 1000;
        if (seconds < 1) seconds = 1;
        String countdown = Integer.toString(seconds);
        g.drawString(countdown, 10, h - 10, Graphics.BOTTOM | Graphics.LEFT);
        return true;
    }

    private void drawNavigation(Graphics g) {
        int segType = 0;
        boolean isArrival = false;
        boolean isStep = false;
        resetStatus();
        layoutHeader();
        drawFooterBackground(g);
        if (navigator.hasAllSteps()) {
            segType = navigator.getDisplaySymbol();
            switch (segType) {
            case 2:
            case 208:
            case 308:
                isArrival = true;
                break;
            default:
                isStep = true;
                break;
            }
        } else if (navigator.state == 22 || navigator.state == 23 || navigator.state == 9 || navigator.state == 10) {
            if (navigator.hasGpsFix()) isArrival = true;
        }
        if (!isArrival && !isStep) {
            if (navigator.isBusy()) drawSpinner(g);
        } else if (isArrival) {
            int heading = navigator.getBearing();
            int distance = (int) navigator.getDistance();
            layoutMap(false);
            drawDistance(g, distance, segType == 2);
            drawArrow(g, heading);
        } else {
            int stepDistance = (int) navigator.getStepDistance();
            if (stepDistance >= 10 && stepDistance < 300) stepDistance -= 10;
            SymbolInfo current = navigator.getNextStep();
            if (current == null) return;
            SymbolInfo next = navigator.getStepAfter();
            layoutMap(next != null);
            drawDistance(g, stepDistance, segType == 2);
            drawSegment(g, segType, current);
            if (next != null) drawNextStep(g, next);
            if (RecordStorage.showHeadingPointer) drawHeadingPointer(g);
            if (showArrow) drawArrow(g, navigator.getBearing());
            if (current.isFerry) {
                drawLogo(g);
            } else {
                drawBadge(g);
            }
        }
        drawStatus(g);
        drawRecordDot(g);
        drawMessage(g);
    }

    private void drawRouteList(Graphics g) {
        Font numberFont = null;
        Font labelFont = null;
        BitmapFont fb = null;
        BitmapFont fs = null;
        String valueText = null;
        drawTitleBar(g, Strings.getLabel(357), 1);
        int headerHeight = getFontLineHeight(1);
        RouteGuide rg = navigator.getRoute();
        if (rg == null) {
            drawMessage(g);
            return;
        }
        String prefix = Strings.getLabel(580) + " ";
        int width = getWidth();
        int height = getHeight() - headerHeight - bottomBarHeight;
        int iconSize, iconPad, extraH, numWidth;
        if (detailMode) {
            iconSize = 16;
            fb = BitmapFont.getInstance(3);
            fs = BitmapFont.getInstance(4);
            iconPad = 0;
            extraH = 0;
            numWidth = fb.textWidth("999999");
        } else {
            iconSize = 19;
            numberFont = BitmapFont.getSmallPlainFont();
            labelFont = BitmapFont.getSmallBoldFont();
            iconPad = 2;
            extraH = labelFont.getHeight() + 3;
            numWidth = numberFont.stringWidth("999");
        }
        int iconBox = iconSize + 2 * iconPad;
        int itemCount = height / (iconBox + extraH);
        int rowH = height / itemCount;
        int textH = rowH - iconBox;
        if (detailMode) iconSize = rowH;
        int scroll = listTop;
        int cursorPos = cursor;
        if (lastRouteKey != RouteGuide.loadCount) {
            scroll = 0;
            cursorPos = 0;
            scrollStart = 0;
            lastRouteKey = RouteGuide.loadCount;
        }
        if (rg.currentSegment >= 0) scrollStart = rg.currentSegment;
        int scrollBase = scrollStart;
        if (navigator.simulated) scrollBase = 0;
        // one extra row for the end of the route
        int totalItems = rg.segmentsLoaded + 1;
        int totalRange = totalItems - itemCount;
        if (totalRange < 0) totalRange = 0;
        if (cursorPos >= 0) {
            if (cursorPos > totalItems - 1) cursorPos = totalItems - 1;
            if (cursorPos < scrollBase) cursorPos = scrollBase;
            if (cursorPos < scroll) scroll = cursorPos;
            if (cursorPos > scroll + itemCount - 1) scroll = cursorPos - itemCount + 1;
        }
        if (scroll >= totalRange) scroll = totalRange;
        if (scroll < scrollBase) scroll = scrollBase;
        listTop = scroll;
        cursor = cursorPos;
        int scrollPos = scroll - scrollBase;
        int scrollMaxAdj = totalRange - scrollBase;
        int cursorPosAdj = cursorPos - scrollBase;
        int totalItemsAdj = totalItems - scrollBase;
        int rowTop = headerHeight;
        int valueX = numWidth + iconSize + 4 * iconPad;
        if (!rg.positionReceived) {
            g.setColor(0x00FFFFFF);
            g.fillRect(0, rowTop, width, rowH);
            g.setFont(BitmapFont.getSmallBoldFont());
            g.setColor(0);
            g.drawString(Strings.getLabel(392), 4, rowTop + 8, Graphics.TOP | Graphics.LEFT);
            itemCount = 0;
        }
        for (int i = 0; i < itemCount && i + scrollPos < totalItemsAdj; i++) {
            int cellY = rowTop + 1;
            int textY = cellY + iconBox + 1;
            if (detailMode) cellY--;
            int symbolType;
            SymbolInfo item;
            int distance, length, time, duration;
            boolean flagged;
            String label;
            String roadNumber;
            int segIndex = i + scrollPos + scrollBase;
            if (segIndex >= rg.segmentsLoaded) {
                symbolType = 308;
                item = null;
                distance = 0;
                length = 0;
                time = 0;
                duration = 0;
                flagged = false;
                label = Strings.getLabel(408);
                roadNumber = null;
            } else {
                item = rg.segments[segIndex];
                symbolType = item.displayType;
                distance = item.distanceAfter;
                length = item.segmentLength;
                time = item.distanceMark;
                duration = item.distanceMarkDelta;
                flagged = item.blocked;
                String road;
                if (detailMode) {
                    label = item.getShortLabel(prefix);
                    road = item.getRoadNumber();
                } else {
                    label = item.getDescription(true, prefix);
                    road = null;
                }
                roadNumber = road;
                if (label == null && (item.displayType == 53 || item.displayType == 54) && segIndex > 0) {
                    if (detailMode) {
                        label = rg.segments[segIndex - 1].getShortLabel(prefix);
                        roadNumber = rg.segments[segIndex - 1].getRoadNumber();
                    } else {
                        label = rg.segments[segIndex - 1].getDescription(true, prefix);
                    }
                }
                if (label == null) {
                    label = Utils.isNotEmpty(item.nameAlt) ? item.nameAlt : "";
                }
            }
            switch (valueColumn) {
            case 0:
                valueText = distanceText(length);
                break;
            case 1:
                valueText = DateTime.formatTime(duration, false);
                break;
            case 2:
                valueText = distanceText(rg.totalDistance - distance);
                break;
            case 3:
                valueText = DateTime.formatTime(rg.routeSeconds - (time - duration), false);
                break;
            case 4:
                valueText = distanceText(distance);
                break;
            case 5:
                valueText = DateTime.formatTime(time - duration, false);
                break;
            case 6:
                valueText = DateTime.formatTime(rg.totalMark - time, true);
                break;
            }
            int bg;
            if (i + scrollPos == cursorPosAdj) {
                bg = flagged ? 0x00FF9090 : 0x008080F0;
            } else {
                bg = flagged ? 0x00FF6060 : 0x00FFFFFF;
            }
            g.setColor(bg);
            g.fillRect(0, rowTop, width, rowH);
            g.setColor(0x80);
            g.fillRect(numWidth, cellY, iconSize + 2 * iconPad, iconSize + 2 * iconPad);
            renderer.drawByType(g, symbolType, item, numWidth + iconPad, cellY + iconPad, iconSize, iconSize, 0, 0x00FFFFFF, 0x80, 0, 2);
            g.setColor(0);
            if (detailMode) {
                int fbH = fb.getCellHeight();
                int xPos = valueX + 6;
                int centerY = cellY + rowH / 2;
                if (roadNumber != null && roadNumber.length() > 0) {
                    int labelBg;
                    switch (roadNumber.charAt(0)) {
                    case 'A':
                        labelBg = 0x00C00000;
                        break;
                    case 'E':
                        labelBg = 0x0000C000;
                        break;
                    default:
                        labelBg = 0x000000C0;
                        break;
                    }
                    int labelW = fs.textWidth(roadNumber) + 8;
                    int labelH = iconSize - 4;
                    g.setColor(labelBg);
                    g.fillRoundRect(xPos, centerY - labelH / 2, labelW, labelH, 4, 4);
                    fs.drawString(g, roadNumber, xPos + 4, centerY - fbH / 2 + 1, 0);
                    xPos += labelW + 4;
                }
                fb.drawString(g, label, xPos, centerY - fbH / 2 + 1, 0);
                fb.drawString(g, valueText, 2, centerY - fbH / 2 + 1, 0);
            } else {
                g.setFont(labelFont);
                g.drawString(label, numWidth, textY + (textH - labelFont.getHeight()) / 2 - 1, Graphics.TOP | Graphics.LEFT);
                g.setFont(numberFont);
                g.drawString(valueText, width - 4 - 8, cellY + iconBox - 1, Graphics.BOTTOM | Graphics.RIGHT);
                g.setFont(numberFont);
                g.drawString(Integer.toString(i + scrollPos + 1), 2, cellY + 1, Graphics.TOP | Graphics.LEFT);
                if (i + 1 < itemCount) g.drawLine(0, rowTop + rowH - 1, width, rowTop + rowH - 1);
            }
            rowTop += rowH;
        }
        drawScrollbar(g, scrollPos, scrollMaxAdj);
        paintScrollArrows(g, cursorPosAdj, totalItems - 1);
        drawMessage(g);
    }

    private void drawRouteInfo(Graphics g) {
        drawTitleBar(g, Strings.getLabel(navigator.simulated ? 371 : 355), 1);
        Font plainFont = BitmapFont.getMediumPlainFont();
        Font boldFont = BitmapFont.getMediumBoldFont();
        int lineH = plainFont.getHeight();
        int textTop = getFontLineHeight(1) + 2;
        int ypos = textTop;
        int width = getWidth();
        int height = getHeight() - bottomBarHeight;
        int start = 4;
        int textW = width - 8;
        int textH = height - ypos;
        if (listIndex > listCount) listIndex = listCount;
        if (listIndex < 0) listIndex = 0;
        g.setColor(0);
        boolean hasIssue = navigator.state != 1;
        if (hasIssue) {
            resetStatus();
        }
        if (listIndex == 0) {
            StringBuffer buf = new StringBuffer();
            buf.append("\u0002");
            if (navigator.origin != null) {
                buf.append(Strings.getLabel(169) + " " + navigator.origin.getName() + "\n");
            }
            buf.append(Strings.getLabel(170) + " " + navigator.destination.getName());
            buf.append("\u0004");
            String text = buf.toString();
            BitmapFont bf = new BitmapFont(plainFont, boldFont, start, ypos, textW, textH, text, false);
            ypos = bf.paint(g);
            if (ypos + lineH * 4 > height && !hasIssue) {
                listCount = 1;
            } else {
                listCount = 0;
                listIndex = 0;
            }
            if (listCount == 0) {
                ypos += 2;
                g.drawLine(4, ypos, start + textW, ypos);
                ypos += 2;
            }
        }
        if ((listIndex == 1 || listCount == 0) && !hasIssue) {
            String routeLength = distanceText(navigator.getRemainingMetres());
            String drivingTime = new StringBuffer().append(DateTime.formatTime(navigator.getRemainingSeconds(), false)).append("h").toString();
            String speed = formatSpeed(navigator.getRouteSpeed());
            String timeLabel = Strings.getLabel(374);
            String distanceLabel = Strings.getLabel(389);
            String speedLabel = Strings.getLabel(391);
            int maxw = boldFont.stringWidth(timeLabel);
            int distanceW = boldFont.stringWidth(distanceLabel);
            int speedW = boldFont.stringWidth(speedLabel);
            if (maxw < distanceW) maxw = distanceW;
            if (maxw < speedW) maxw = speedW;
            int dataStart = start + maxw + boldFont.stringWidth(" ");
            g.setFont(boldFont);
            g.drawString(timeLabel, start, ypos, Graphics.TOP | Graphics.LEFT);
            g.drawString(drivingTime, dataStart, ypos, Graphics.TOP | Graphics.LEFT);
            ypos += lineH;
            g.drawString(distanceLabel, start, ypos, Graphics.TOP | Graphics.LEFT);
            g.drawString(routeLength, dataStart, ypos, Graphics.TOP | Graphics.LEFT);
            ypos += lineH;
            g.drawString(speedLabel, start, ypos, Graphics.TOP | Graphics.LEFT);
            g.drawString(speed, dataStart, ypos, Graphics.TOP | Graphics.LEFT);
        }
        if (hasIssue) {
            if (alarmActive) drawTitleBar(g, statusText, null, 0x00FF0000, 0x00FFFFFF, 1, false, true);
            else drawTitleBar(g, statusText, null, 0x000000A0, 0x00FFFFFF, 1, false, true);
            return;
        }
        drawScrollbar(g, listIndex, listCount);
        paintScrollArrows(g, listIndex, listCount);
    }

    private void drawTripInfo(Graphics g) {
        drawTitleBar(g, Strings.getLabel(372), 1);
        Font plainFont = BitmapFont.getSmallPlainFont();
        Font boldFont = BitmapFont.getSmallBoldFont();
        int lineH = plainFont.getHeight();
        int ypos = getFontLineHeight(1) + 2;
        int start = 4 + boldFont.stringWidth(Strings.getLabel(402)) + 8;
        g.setFont(boldFont);
        g.setColor(0);
        String street = navigator.destination.getStreet();
        String city = navigator.destination.getCity();
        g.drawString(Strings.getLabel(402), 4, ypos, Graphics.TOP | Graphics.LEFT);
        ypos += lineH;
        g.drawString(street, 4, ypos, Graphics.TOP | Graphics.LEFT);
        ypos += lineH;
        g.drawString(city, 4, ypos, Graphics.TOP | Graphics.LEFT);
        ypos += lineH;
        g.drawString(Strings.getLabel(403), 4, ypos, Graphics.TOP | Graphics.LEFT);
        g.drawString(Strings.getLabel(439 + navigator.routeType), start, ypos, Graphics.TOP | Graphics.LEFT);
        ypos += lineH;
        String driveTime = new StringBuffer().append(DateTime.formatTime(navigator.getElapsed(), false)).append("h").toString();
        String distance = distanceText(navigator.getRouteMetres());
        String averageSpeed = formatSpeed(navigator.getAverageSpeed());
        String maxSpeed = formatSpeed(navigator.getMaxSpeed());
        g.drawString(Strings.getLabel(404), 4, ypos, Graphics.TOP | Graphics.LEFT);
        g.drawString(driveTime, start, ypos, Graphics.TOP | Graphics.LEFT);
        ypos += lineH;
        g.drawString(Strings.getLabel(405), 4, ypos, Graphics.TOP | Graphics.LEFT);
        g.drawString(distance, start, ypos, Graphics.TOP | Graphics.LEFT);
        ypos += lineH;
        g.drawString(Strings.getLabel(406), 4, ypos, Graphics.TOP | Graphics.LEFT);
        g.drawString(averageSpeed, start, ypos, Graphics.TOP | Graphics.LEFT);
        ypos += lineH;
        g.drawString(Strings.getLabel(407), 4, ypos, Graphics.TOP | Graphics.LEFT);
        g.drawString(maxSpeed, start, ypos, Graphics.TOP | Graphics.LEFT);
    }

    private void drawSymbolTest(Graphics g) {
        layoutHeader();
        layoutMap(false);
        renderer.reset();
        renderer.drawFromData(g, selectedSymbol, 0, null, mapX, mapY, mapW, mapH, mapAlign, 0);
    }

    private void drawSegmentTimes(Graphics g) {
        drawTitleBar(g, Strings.getLabel(373), 1);
        Font font = BitmapFont.getMediumPlainFont();
        int lineH = font.getHeight();
        int ypos = getFontLineHeight(1) + 2;
        int height = getHeight();
        int boxH = height - ypos - bottomBarHeight;
        int max = boxH / lineH;
        int nMax = 9 - max;
        if (nMax < 0) nMax = 0;
        if (scrollMax != nMax) {
            scrollMax = nMax;
            scrollOffset = 0;
        }
        if (scrollOffset >= scrollMax) scrollOffset = scrollMax;
        if (scrollOffset < 0) scrollOffset = 0;
        int current;
        String time;
        String dist;
        g.setColor(0);
        for (int i = 0; i < max; i++) {
            current = i + scrollOffset;
            if (current >= 9) break;
            if (current < navigator.segmentCount) {
                time = DateTime.formatTime(navigator.segmentTimes[current], false);
                dist = distanceText(navigator.segmentDistances[current]);
            } else {
                time = "---";
                dist = "---";
            }
            g.drawString("F" + (current + 1) + ":  " + time + " hrs    " + dist, 4, ypos, Graphics.TOP | Graphics.LEFT);
            ypos += lineH;
        }
        drawScrollbar(g, scrollOffset, scrollMax);
        paintScrollArrows(g, scrollOffset, scrollMax);
    }

    private void drawFooterBackground(Graphics g) {
        int height = getHeight();
        g.setColor(barColor);
        g.fillRect(0, height - footerH, getWidth(), footerH);
    }

    private void drawMessage(Graphics g) {
        String message = null;
        switch (navigator.state) {
        case 13:
            message = Strings.getLabel(76);
            break;
        case 14:
            message = Strings.getLabel(259);
            break;
        case 15:
            message = Strings.getLabel(264);
            break;
        case 16:
            message = Strings.getLabel(267);
            break;
        case 17:
            message = Strings.getLabel(276);
            break;
        case 18:
            message = Strings.getLabel(209);
            break;
        case 19:
            message = Strings.getLabel(77);
            break;
        case 20:
            message = Strings.getLabel(274) + "*";
            break;
        case 21:
            message = Strings.getLabel(585);
            break;
        case 24:
            message = Strings.getLabel(276) + "*";
            break;
        case 25:
            message = Strings.getLabel(275);
            break;
        case 26:
            message = Strings.getLabel(274);
            break;
        }
        if (message == null) {
            if (navigator.zoneHits != 0) return;
            if (navigator.gpsAlert != 3 || navigator.simulated) return;
            message = gpsService.gpsState.getStatusMessage();
        }
        if (message == null) return;
        int w = getWidth();
        int h = getHeight();
        int boxW = 75 * w / 100;
        int boxH = 75 * h / 100;
        if (boxH > boxW / 2) boxH = boxW / 2;
        int boxX = (w - boxW) / 2;
        int boxY = (h - boxH) / 2;
        g.setColor(0x00FF0000);
        g.fillRoundRect(boxX, boxY, boxW, boxH, 16, 16);
        g.setColor(0);
        g.drawRoundRect(boxX, boxY, boxW, boxH, 16, 16);
        Font font = BitmapFont.getLargeBoldFont();
        int fontH = font.getHeight();
        int nLines = BitmapFont.countLines(message, font, boxW);
        g.setColor(0x00FFFFFF);
        g.setFont(font);
        int yPos = boxY + boxH / 2 - nLines * fontH / 2;
        BitmapFont.wrapText(message, g, font, boxX + boxW / 2, yPos, boxW, 0, 0, null, Graphics.HCENTER | Graphics.TOP, false);
    }

    private void drawLogo(Graphics g) {
        if (fbImage == null) fbImage = Utils.loadResource("fb.png");
        if (fbImage == null) return;
        g.drawImage(fbImage, 4, headerH + 4, Graphics.TOP | Graphics.LEFT);
    }

    private void drawRecordDot(Graphics g) {
        int indicatorY;
        if (navigator.zoneHits != 0) return;
        if (navigator.simulated) return;
        int state = navigator.gpsAlert;
        if (state != 2 && state != 1) return;
        int color = state == 2 ? 0x00FF0000 : 0x000000FF;
        indicatorY = getHeight() - footerH - 20;
        g.setColor(color);
        g.fillArc(4, indicatorY, 16, 16, 0, 360);
    }

    private void drawArrow(Graphics g, int angle) {
        renderer.drawPointer(g, false, angle, mapX + mapW / 2, mapY + mapH / 2, mapW / 2, blendColor(0x8080FF, brightness));
    }

    private void drawSegment(Graphics g, int type, SymbolInfo info) {
        int fg = navigator.isInWarningZone() ? 0x00FF0000 : 0;
        renderer.drawByType(g, type, info, mapX, mapY, mapW, mapH, mapFullW, fg, tintedBg, mapAlign, 0);
    }

    private void drawStatus(Graphics g) {
        if (statusText != null) {
            if (alarmActive) {
                drawTitleBar(g, statusText, statusSubText, 0x00FF0000, 0x00FFFFFF, statusType, statusShowSub, false);
                return;
            }
            drawTitleBar(g, statusText, statusSubText, statusType, statusShowSub);
        }
    }

    private void drawHeadingPointer(Graphics g) {
        int y = 16 + headerH + 2;
        int angle = navigator.getHeadingDiff();
        renderer.drawPointer(g, true, angle, 18, y, 16, 0);
    }

    private void drawNextStep(Graphics g, SymbolInfo info) {
        int type = navigator.getStepSymbol(info);
        BitmapFont fb = BitmapFont.getInstance(6);
        int fh = fb.getCellHeight();
        int boxColor = blendColor(0xD0D0FF, brightness);
        g.setColor(boxColor);
        g.fillRect(nextMapX - 1, nextMapY - 1, nextMapW + 2, nextMapH + 2);
        g.setColor(barColor);
        g.drawRect(nextMapX - 1, nextMapY - 1, nextMapW + 1, nextMapH + 1);
        g.fillRect(nextMapX - 1, nextMapY + nextMapH + 1, nextMapW + 2, fh + 3);
        String distance = roundToFive(info.getMarkerValue());
        fb.drawString(g, distance, nextMapX + nextMapW / 2 - fb.textWidth(distance) / 2, nextMapY + nextMapH + 2, 0);
        renderer.drawByType(g, type, info, nextMapX, nextMapY, nextMapW, nextMapH, mapRightX, 0, boxColor, 0, 1);
    }

    private void drawScrollbar(Graphics g, int pos, int max) {
        if (max <= 0) return;
        int top = getFontLineHeight(1);
        int width = getWidth();
        int barH = getHeight() - top - bottomBarHeight;
        int thumbH = barH / (max + 1);
        int thumbY = pos * barH / (max + 1);
        int x = width - 4 - 1;
        g.setColor(bgColor);
        g.fillRoundRect(x, top, 4, barH, 8, 8);
        g.setColor(0);
        g.drawRoundRect(x, top, 4, barH, 8, 8);
        g.setColor(ScreenCanvas.dimColor);
        g.fillRoundRect(x, top + thumbY, 5, thumbH + 1, 8, 8);
        g.setColor(0);
        g.drawRoundRect(x, top + thumbY, 4, thumbH, 8, 8);
    }

    private void drawBadge(Graphics g) {
        int count = navigator.getSpeedLimit();
        boolean timeExceeded = navigator.isOverSpeedLimit();
        if (count <= 0) return;
        if (RecordStorage.badgeMode == 1 || (RecordStorage.badgeMode == 0 && !timeExceeded)) return;
        Font f = BitmapFont.getLargeBoldFont();
        String text = Integer.toString(count);
        int w = f.stringWidth(text);
        int h = f.getHeight();
        int innerR = w / 2 + 4;
        int outerR = innerR + 8;
        int centerX = outerR + 2;
        int centerY = outerR + headerH + 2;
        g.setColor(0x00FF0000);
        g.fillArc(centerX - outerR, centerY - outerR, 2 * outerR, 2 * outerR, 0, 360);
        g.setColor(0x00FFFFFF);
        g.fillArc(centerX - innerR, centerY - innerR, 2 * innerR, 2 * innerR, 0, 360);
        g.setFont(f);
        g.setColor(0);
        g.drawString(text, centerX - w / 2, centerY - h / 2, Graphics.TOP | Graphics.LEFT);
    }

    private void drawDistance(Graphics g, int meters, boolean arrival) {
        if (meters < 0) return;
        String distance = navigator.state != 9 && navigator.state != 10 ? shorten(meters) : formatDistance(meters);
        BitmapFont numFont = BitmapFont.getInstance(arrival ? 7 : 6);
        int center = getWidth() / 2;
        int top = getHeight() - footerH;
        int pad = wideScreen ? 0 : 2;
        int x = center - numFont.textWidth(distance) / 2;
        int textY = top + (footerH - pad - numFont.getCellHeight()) / 2;
        numFont.drawString(g, distance, x, textY, 0);
        if (navigator.routeType != 0) {
            String label = "F" + (navigator.routeType + 1);
            g.setColor(0x00FFFFFF);
            g.setFont(BitmapFont.getLargeBoldFont());
            g.drawString(label, getWidth() - 1, textY + 4, Graphics.TOP | Graphics.RIGHT);
        }
    }

    private void drawSpinner(Graphics g) {
        Dialog.drawIcon(g, 80, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    private static String distanceText(int meters) {
        if (meters < 1000) return new StringBuffer().append(meters).append(" m").toString();
        else if (meters < 2000) return new StringBuffer().append((meters + 50) / 1000).append(".").append((meters + 50) % 1000 / 100).append(" km").toString();
        else return new StringBuffer().append((meters + 500) / 1000).append(" km").toString();
    }

    private static String kmText(int dist) {
        if (dist < 950) return new StringBuffer().append("0.").append((dist + 50) / 100).append(" km").toString();
        else return new StringBuffer().append((dist + 500) / 1000).append(" km").toString();
    }

    private static String formatDistance(int dist) {
        if (dist >= 2000) return new StringBuffer().append((dist + 500) / 1000).append(" km").toString();
        else return new StringBuffer().append(dist).append(" m").toString();
    }

    private static String shorten(int distMeters) {
        if (distMeters < 1000) return new StringBuffer().append(distMeters).append(" m").toString();
        if (distMeters < 4000) return new StringBuffer().append((distMeters + 50) / 1000).append(".").append((distMeters + 50) % 1000 / 100).append(" km").toString();
        return new StringBuffer().append((distMeters + 500) / 1000).append(" km").toString();
    }

    private static String roundToFive(int n) {
        return new StringBuffer().append("").append(5 * ((n + 4) / 5)).toString();
    }

    private static String formatSpeed(int value) {
        if (value < 0) return "---";
        return new StringBuffer().append("").append((value + 500) / 1000).append(" kmh").toString();
    }

    public final int getTimeout() {
        if (navigator.simulated || screenMode != 0 || navigator.state != 1) return 0;
        updateBacklight(false, false);
        return timeout;
    }

    private void layoutHeader() {
        int bonus;
        BitmapFont fb = BitmapFont.getInstance(5);
        footerH = fb.getCellHeight();
        wideScreen = getWidth() > 128;
        if (wideScreen) {
            bonus = 4;
        } else {
            bonus = 10;
        }
        this.footerH += bonus;
        if (statusText == null) {
            headerH = 0;
        } else if (statusType == 2) {
            headerH = getFontLineHeight(statusType);
        }
        bottomY = getHeight() - (footerH + headerH);
        mapAreaH = getHeight() - 2 * footerH;
        if (statusShowSub) {
            bottomY -= headerH;
            mapAreaH -= headerH;
        }
    }

    private void resetStatus() {
        statusText = null;
        statusSubText = null;
        statusType = 0;
        statusShowSub = false;
        alarmActive = false;
        if (showVolumeStatus()) return;
        if (showSpeedTimer()) return;
        if (navigator.state != 1) {
            showStateMessage();
            return;
        }
        if (showDestination()) return;
        if (showAlert()) return;
        if (showRouteName()) return;
        showRemaining();
    }

    private void showRemaining() {
        if (RecordStorage.statusLineMode == 1 && !navigator.simulated) {
            RouteGuide rg = navigator.getRoute();
            if (rg != null && rg.positionReceived) {
                int left = (int) rg.remainingDistance;
                int right = rg.currentMark;
                if (right < 0) return;
                String rightStr = DateTime.formatTime(right, true);
                String leftStr = left >= 100 ? kmText(left) : "";
                statusText = rightStr;
                statusSubText = leftStr;
                statusType = 2;
            }
        }
    }

    private boolean showSpeedTimer() {
        if (speedTimer == null) return false;
        statusText = new StringBuffer().append(Strings.getLabel(336)).append("  ").append(navigator.simSpeed).append(" %").toString();
        statusType = 2;
        return true;
    }

    private boolean showVolumeStatus() {
        if (popupTimer == null) return false;
        statusText = new StringBuffer().append(Strings.getLabel(352)).append(" ").append(RecordStorage.maxLevel).append(" %").toString();
        statusType = 2;
        return true;
    }

    private boolean showDestination() {
        if (!navigator.isNearDestination() && navigator.state != 9 && navigator.state != 10) return false;
        statusText = navigator.destination.summary();
        statusType = 2;
        statusShowSub = true;
        return true;
    }

    private void showStateMessage() {
        switch (navigator.state) {
        case 2:
        case 3:
        case 4:
        case 6:
        case 8:
            statusText = Strings.getLabel(350);
            return;
        case 5:
        case 7:
            statusText = Strings.getLabel(351);
            return;
        case 9:
        case 10:
            showDestination();
            break;
        case 11:
            statusText = Strings.getLabel(578);
            return;
        case 22:
            statusText = Strings.getLabel(78);
            alarmActive = true;
            return;
        case 23:
            statusText = Strings.getLabel(307);
            alarmActive = true;
            return;
        }
    }

    private boolean showAlert() {
        String text = null;
        if (!navigator.isInWarningZone()) return false;
        SymbolInfo s = navigator.getNextStep();
        if (s == null || s.alertRange <= 0) return false;
        if (s.hasAlert) {
            text = Strings.getLabel(74);
        } else if (s.hasWarning) {
            text = Strings.getLabel(75);
        }
        if (text == null) return false;
        statusText = text;
        alarmActive = true;
        statusType = 2;
        return true;
    }

    private boolean showRouteName() {
        String text = null;
        SymbolInfo prev = navigator.getSignpostStep();
        if (prev == null) return false;
        text = prev.getDescription(navigator.isSignpostVisible(prev), "");
        if (text == null) return false;
        statusText = text;
        statusType = 2;
        return true;
    }

    private void layoutMap(boolean horizontal) {
        int maxW = getWidth();
        int maxH = mapAreaH;
        int pct;
        if (RecordStorage.mapSizePercent > 0) {
            pct = RecordStorage.mapSizePercent;
        } else {
            pct = getWidth() == getHeight() ? 80 : 10400 / Settings.screenDpi;
        }
        int fitW = pct * maxW / 100;
        int fitH = pct * maxH / 100;
        if (fitW > fitH) fitW = fitH;
        else fitH = fitW;
        int y = getHeight() - footerH - mapAreaH + (mapAreaH - fitH) / 2;
        int x;
        if (horizontal) {
            mapAlign = 4;
            x = 3;
        } else {
            mapAlign = 1;
            x = (maxW - fitW) / 2;
        }
        mapX = x;
        mapY = y;
        mapW = fitW;
        mapH = fitH;
        mapFullW = maxW;
        if (horizontal) {
            int screenW = getWidth();
            int areaH = bottomY;
            int nextPct = RecordStorage.sideWidthPercent > 0 ? RecordStorage.sideWidthPercent : 50;
            int nextW = nextPct * screenW / 100;
            int nextH = areaH - footerH - areaH / 10;
            if (nextW > nextH) nextW = nextH;
            else nextH = nextW;
            int nextX = screenW - nextW - 2;
            int nextY = headerH + 2;
            nextMapX = nextX;
            nextMapY = nextY;
            nextMapW = nextW;
            nextMapH = nextH;
            mapRightX = nextX + nextW;
        }
    }

    private SymbolInfo cursorStep() {
        if (cursor < 0) return null;
        RouteGuide rg = navigator.getRoute();
        if (rg == null) return null;
        if (lastRouteKey != RouteGuide.loadCount) return null;
        if (cursor >= rg.segmentsLoaded) return null;
        return rg.segments[cursor];
    }

    // scales each RGB channel of color by pct percent
    private static int blendColor(int color, int pct) {
        if (pct == 100) return color;
        int r = (color / 0x00010000) & 0xFF;
        int g = (color / 0x0100) & 0xFF;
        int b = color & 0xFF;
        return (pct * r / 100) * 0x00010000 + (pct * g / 100) * 0x0100 + (pct * b) / 100;
    }

    public final void resetScreen() {
        if (navigator.simulated) {
            screenMode = 2;
            valueColumn = 0;
            this.menu = secondaryMenu;
        } else {
            this.screenMode = 0;
            valueColumn = 0;
            this.menu = navMenu;
            this.leftCmd = 0;
            this.rightCmd = 0;
        }
        updateSoftKeys();
        listIndex = 0;
        listCount = 0;
        scrollOffset = 0;
        scrollMax = 0;
    }

    protected final void onHide() {
        GpsTracker.saveState();
        navigator.setSimPaused(true);
        navigator.resetTimers();
        updateBacklight(true, false);
    }

    protected final void onShow() {
        gpsService.startTracking();
        navigator.setSimPaused(false);
        navigator.resetTimers();
        updateBacklight(true, false);
    }

    public final void onShownChanged(boolean changed) {
        if (!isShown()) return;
        if (!changed) return;
        repaint();
    }

    private void buildMainMenu() {
        mainMenu = new Menu(60, this);
        mainMenu.addItem(new MenuCommand(64));
        mainMenu.addItem(new MenuCommand(68));
        mainMenu.addItem(new MenuCommand(243));
        mainMenu.addItem(new MenuCommand(250));
        mainMenu.addItem(new MenuCommand(251, 256));
    }

    private void buildNavMenu() {
        navMenu = new Menu(65, this);
        navMenu.addItem(new MenuCommand(66));
        navMenu.addItem(new MenuCommand(60, 64));
        navMenu.addItem(new MenuCommand(67));
        navMenu.addItem(new MenuCommand(49));
        navMenu.addItem(new MenuCommand(79));
        navMenu.addItem(new MenuCommand(52));
        navMenu.addItem(new MenuCommand(1));
    }

    private void buildSecondaryMenu() {
        secondaryMenu = new Menu(60, this);
        secondaryMenu.addItem(new MenuCommand(64));
        secondaryMenu.addItem(new MenuCommand(68));
        secondaryMenu.addItem(new MenuCommand(243));
        secondaryMenu.addItem(new MenuCommand(250));
        secondaryMenu.addItem(new MenuCommand(251, 256));
        secondaryMenu.addItem(new MenuCommand(1));
    }

    private void buildSettingsMenu() {
        stepsMenu = new Menu(252, this);
        stepsMenu.addItem(new MenuCommand(253));
        Menu sub = new Menu(254);
        sub.addItem(new MenuCommand(395, 0x8002));
        sub.addItem(new MenuCommand(396, 0x8022));
        sub.addItem(new MenuCommand(397, 0x8002));
        sub.addItem(new MenuCommand(398, 0x8022));
        sub.addItem(new MenuCommand(399, 0x8002));
        sub.addItem(new MenuCommand(400, 0x8022));
        sub.addItem(new MenuCommand(401, 0x8032));
        sub.addItem(new MenuCommand(277, 0x8002));
        sub.addItem(new MenuCommand(278, 0x8002));
        stepsMenu.addItem(new MenuCommand(sub));
        stepsMenu.addItem(new MenuCommand(1));
    }

    public final void showMainMenu() {
        updateMenuItems(mainMenu);
        mainMenu.show();
    }

    public final void showSecondaryMenu() {
        updateMenuItems(secondaryMenu);
        secondaryMenu.show();
    }

    private void updateMenuItems(Menu target) {
        boolean enabled = navigator.isRouteReady();
        target.setItemEnabled(64, enabled);
        target.setItemEnabled(68, enabled);
        target.setItemEnabled(243, enabled);
        target.setItemEnabled(250, enabled);
        target.setItemEnabled(251, enabled);
        if (!navigator.simulated) target.setItemEnabled(251, false);
    }
}
