package app.device.NAV;

import app.device.AudioPlayer;
import app.device.Settings;
import app.device.RecordStorage;
import app.device.RunnableThread;
import app.device.ScreenManager;
import app.device.Strings;
import app.device.TimerJob;
import app.device.TimerListener;
import app.device.Utils;
import app.device.ADR.Address;
import app.device.GPS.GpsFix;
import app.device.GPS.GpsTracker;
import app.device.IO.ConnectionListener;
import app.device.IO.HttpTask;
import app.device.UI.Dialog;
import app.device.UI.DialogListener;
import math.GeoPoint;
import math.ProjectedPoint;
import math.Trig;
import math.Vec2;

import java.util.Timer;

public final class Navigator implements ConnectionListener, DialogListener, TimerListener, Runnable {
   
    public int routeLength;
    public int maxSpeed;
    public int startTime;          // recorded route start (timeStamp)
    public int elapsedSeconds;
    public int segmentCount; 
    public int[] segmentDistances;
    public int[] segmentTimes;
    private AudioPlayer service;
    public int lastResultTime;
    private boolean reminderGiven;
    private int lastStepIndex;
    private  int anchorX;
    private int anchorY;
    private boolean anchorSet;
    private int anchorTime;
    public int delaySeconds;
    public boolean timeoutFired;
    public int alertDeadline;
    private int startX;
    private int startY;
    private int blockDistance;
    private int blockedCount;
    private int[] blockedX;
    private int[] blockedY;
    public Address origin;
    public Address destination;
    public int heading;
    
    public Vec2 position;
    public int speed;
    public int gpsAlert;
    private boolean trackDownloaded;
    private HttpTask trackDownload;
    private boolean replayDownload;
    private int endX;
    private int endY;
    public boolean arrivalNotified;
    private boolean rerouteRequested;
    public int routeType;
    private GpsFix gpsFix;
    private boolean hasFix;
    private boolean bearingCached;
    private boolean distanceCached;
    private boolean fresh;
    private boolean moving;
    public boolean simulated;
    public int stoppedSince;
    public int arrivalTime;
    public int lastAlert;
    private int lastX;
    private int lastY;
    public long lastWeakFixTime;
    public long lastUnreliableTime;
    public int rerouteTime;
    private Dialog dialog;
    private int dialogKind; 
    private static Navigator instance;
    private byte[] routeBytes;
    private int routeBytesLen;
    public int pendingTime;
    private int timeoutDeadline;
    public RouteGuide route;
    private byte[] buffer;
    private boolean lastPacked;
    private int lastRecordSpeed;
    private int lastRecordTick;
    private int lastRecordTime;
    private int lastRecordLon;
    private int lastRecordLat;
    private int writeOffset;
    private HttpTask routeRequest;
    private boolean simulating;
    private GpsFix simFix;
    private long simElapsed;
    private boolean simEnded;
    private Vec2 simPosition;
    public long tickDelay;
    public int simSpeed;
    private int simState;
    private boolean simPaused;
    public int stepCount;
    private boolean simFinished;
    private int readOffset;
    private int catchUpSteps;
    private boolean replayActive;
    private int replaySpeed;
    private int simStamp;
    private int simX;
    private int simY;
    private int timeOffset;
    private Timer simTimer;
    public int state;
    public int zoneIndex;
    public int zoneHits;
    public Vec2 destinationPos;          // guide target (map units, /10)
	private int bearingCache;
	private long distanceCache;
    
    private Dialog progressDialog;
    private Object lock = new Object();
    private HttpTask uploadRequest;
	int lastTick;

    
    public Navigator() {
        position = new Vec2();
        destinationPos = new Vec2();
        state = 0;
        route = new RouteGuide();
        segmentTimes = new int[16];
        segmentDistances = new int[16];
        simSpeed = 250;
        simPosition = new Vec2();
        simFix = new GpsFix();
        simState = 0;
        if (Settings.hasMediaApi){
        	service = AudioPlayer.getInstance();
        }
        gpsFix = GpsTracker.getInstance().gpsState;
    }

    public final boolean isActive() {
        return state != 0;
    }

    /** True while startSimulation drives the position along the route. */
    public final boolean isSimulating() {
        return simulating;
    }

    private void writeByte(int value) {
        if (!RecordStorage.trackLogEnabled || writeOffset == 0 || replayActive) return;
        if (writeOffset + 32 > buffer.length) return;
        buffer[writeOffset++] = (byte) value;
    }

    private void recordFix(GpsFix fix) {
        if (!RecordStorage.trackLogEnabled || writeOffset == 0 || replayActive) return;
        if (writeOffset + 32 > buffer.length) return;

        int lon = fix.position.getLongitude();
        int lat = fix.position.getLatitude();
        int speedRaw = fix.speed; // speed measurement
        int now = Utils.timeStamp();

        int dLon = lon - lastRecordLon;
        int dLat = lat - lastRecordLat;
        int dSpeed = speedRaw - lastRecordSpeed;
        int dTime = now - lastRecordTime;

        if (dLon < -32768 || dLon > 32767 || dLat < -32768 || dLat > 32767 || dSpeed < -32768 || dSpeed > 32767 || dTime < -32768 || dTime > 32767 || !lastPacked) {
            lastPacked = false;
            dTime = 0;
            dSpeed = 0;
            dLat = 0;
            dLon = 0;
        }

        byte flags = (byte) (fix.fixQuality + (fix.isReliable() ? 16 : 0));
        if (!lastPacked) {
            // absolute record: position, speed and time
            buffer[writeOffset] = (byte) 250;
            HttpTask.writeIntLE(buffer, writeOffset + 1, lon);
            HttpTask.writeIntLE(buffer, writeOffset + 5, lat);
            HttpTask.writeIntLE(buffer, writeOffset + 9, speedRaw);
            HttpTask.writeIntLE(buffer, writeOffset + 13, now);
            writeOffset += 17;
        }

        buffer[writeOffset + 0] = flags;
        HttpTask.writeShort(buffer, writeOffset + 1, dSpeed);
        HttpTask.writeShort(buffer, writeOffset + 3, fix.getHeading());
        HttpTask.writeShort(buffer, writeOffset + 5, dLon);
        HttpTask.writeShort(buffer, writeOffset + 7, dLat);
        HttpTask.writeShort(buffer, writeOffset + 9, dTime);
        writeOffset += 11;

        lastRecordLon = lon;
        lastRecordLat = lat;
        lastRecordSpeed = speedRaw;
        lastRecordTime = now;
        lastPacked = true;

        HttpTask.writeIntLE(buffer, 2, writeOffset);
        if (lastRecordTick == 0 || Utils.timeStamp() - lastRecordTick > 5000) {
            flushBuffer();
            lastRecordTick = Utils.timeStamp();
        }
    }

    private void writeEndMarker() {
        writeByte(254);
    }

    private void writePauseMarker() {
        writeByte(252);
    }

    private void writeResumeMarker() {
        writeByte(251);
    }

    private void writeStopMarker() {
        writeByte(255);
    }

    private void writeStartMarker() {
        writeByte(253);
    }

    private void showRouteSummary() {
        if (replayActive) return;
        StringBuffer buffer = new StringBuffer();
        if (state == 10) {
            buffer.append("\u0005" + Strings.getLabel(587) + "\u0006\n");
        }
        if (origin != null) {
            buffer.append("\u0002" + Strings.getLabel(169) + "\u0004 " 
                          + origin.summary() + "\n" 
                          + "\u0002" + Strings.getLabel(170) + "\u0004 ");
        } else {
            buffer.append("\u0002\n");
        }
        buffer.append(destination.summary());
        String title = Strings.getLabel(origin != null ? 174 : 157);
        dialogKind = 2;
        dialog = Dialog.open(buffer.toString(), title, 2058, this);
    }

    private void checkReminder(int code) {
        if (moving && !route.isNearDestination()) {
            if (reminderGiven) return;
            if (anchorSet) {
                int elapsed = Utils.timeStamp() - anchorTime;
                int dx = (int) position.x - anchorX;
                int dy = (int) position.y - anchorY;
                int distSq = dx * dx + dy * dy;
                if (elapsed < 30000) return;
                if (route.currentIndex == lastStepIndex) {
                    if (elapsed < (route.isCurrentRamp() ? 300000 : 60000)) return;
                    if (distSq < 10000) return;
                    if (route.getGuide(true) == 11 && route.isCurrentRamp()) return;
                }
            }
            anchorTime = Utils.timeStamp();
            lastStepIndex = route.currentIndex;
            anchorX = (int) position.x;
            anchorY = (int) position.y;
            anchorSet = true;
            reminderGiven = true;
            if ((code & 2) == 0) {
                announce(true);
            }
        } else {
            if (reminderGiven) {
                anchorTime = Utils.timeStamp();
            }
            reminderGiven = false;
        }
    }

    public final void startRoute(int distance) {
    	if (state == 0) return;
        stopDownload();
        blockDistance = distance;
        state = 7;
        if (RecordStorage.bonusUnlocked){
        	 System.out.println("force");
             startFinalRoute(598648, 5236770);
        }
    }

    public final boolean avoidBlockedSteps() {
        if (state == 0) return false;
        stopDownload();
        int count = 0;
        int seg;
        for (seg = 0; seg < route.segmentCount; seg++) {
            if (route.segments[seg].blocked) count++;
        }
        if (count == 0) return false;
        blockedX = new int[2 * count];
        blockedY = new int[2 * count];
        int wp = 0;
        for (seg = 0; seg < route.segmentCount; seg++) {
            if (route.segments[seg].blocked) {
                int startIdx = route.segments[seg].startIndex;
                int endIdx = route.segments[seg + 1].startIndex;
                if (seg == 0 || !route.segments[seg - 1].blocked) {
                    blockedX[wp] = route.pointXs[startIdx];
                    blockedY[wp] = route.pointYs[startIdx];
                    wp += 2;
                }
                blockedX[wp - 1] = route.pointXs[endIdx];
                blockedY[wp - 1] = route.pointYs[endIdx];
            }
        }
        blockedCount = wp;
        state = 7;
        
        if (RecordStorage.bonusUnlocked){
        	 System.out.println("force");
             startFinalRoute(598648, 5236770);
        }
        return true;
    }

    public final void cancelRoute() {
        blockDistance = 0;
        blockedCount = 0;
        if (state == 7 || state == 8) {
            stopDownload();
            state = 1;
            notifyState(128);
        }
    }

    private void cancelIfWaiting() {
        if (state == 3) {
            stopDownload();
            state = 1;
            notifyState(128);
        }
    }

    private void stopDownload() {
        if (routeRequest != null) {
            routeRequest.cancel();
            writeEndMarker();
            recordTransfer(2, routeRequest);
            routeRequest = null;
        }
    }

    private void checkTimeouts() {
        if (!route.hasArrived()) return;
        if (arrivalTime == 0) {
            arrivalTime = Utils.timeStamp();
            elapsedSeconds = (arrivalTime - startTime) / 1000;
            saveState();
        } else if (!arrivalNotified && Utils.timeStamp() - arrivalTime >= 5000) {
            arrivalNotified = true;
            if (!simulated) {
                notifyState(1024);
            }
        }
        if (RecordStorage.standstillMinutes != 0) {
            if (speed >= 20000) {
                stoppedSince = 0;
                return;
            }
            if (stoppedSince == 0) {
                stoppedSince = Utils.timeStamp();
                return;
            }
            if (!timeoutFired && Utils.timeStamp() - stoppedSince >= RecordStorage.standstillMinutes * 60000) {
                timeoutFired = true;
                notifyState(2048);
            }
        }
    }

    private void checkSpeedWarning() {
        if (!RecordStorage.vibrate) return;
        if (route.currentGuide != 500) return;
        boolean overdue;
        if ((overdue = isOverSpeedLimit()) && (rerouteTime == 0 || Utils.timeStamp() - rerouteTime > 60000)) {
            if (service != null) service.playById(991);
            rerouteTime = Utils.timeStamp();
        }
    }

    public final void retryRoute() {
        if (state == 8) {
            synchronized (lock) {
                loadRoute(0);
            }
        }
    }

    public final void onRouteButton() {
        if (RecordStorage.homeItem != null && (state == 0 || simulated || state == 12)) {
            clearRoute();
            calculateRoute(null, RecordStorage.homeItem, true, false, false);
            return;
        }
        ScreenManager.showRouteScreen();
    }

    public final void downloadTrack(boolean replay) {
        if (trackDownload != null && progressDialog != null) {
            progressDialog.show();
            return;
        }
        trackDownloaded = false;
        replayDownload = replay;
        progressDialog = Dialog.open(
                Strings.getLabel(187),
                Strings.getLabel(186),
                354,
                this);
        trackDownload = new HttpTask("/uploadroute/route.dat", null, false, this);
        trackDownload.start();
    }

    public final boolean isOverSpeedLimit() {
        if (!isRouteReady()) return false;
        if (route.speedLimit <= 0) return false;
        if (speed / 1000 > route.speedLimit + 10) return true;
        return false;
    }

    private void requestRouteRefresh() {
        notifyState(256);
    }

  
    private boolean loadRoute(int code) {
        boolean wasFresh = false;
        try {
            if (code == 0) {
                route.load(routeBytes, routeBytesLen);
            }
            if (code == 0 && route.routeValid) {
                wasFresh = fresh;
                fresh = false;
                if (!wasFresh) {
                    lastResultTime = Utils.timeStamp();
                }
                state = route.segmentCount > 0 ? 1 : 22;
                if (state == 1 && route.pointsComplete && !simulated) {
                    persistRoute();
                }
                if (wasFresh && dialogKind == 0 && !showTollDialog()) {
                    showFerryDialog();
                }
                if (routeLength == 0) {
                    routeLength = route.routeLength;
                    saveState();
                }
            } else {
                timeoutDeadline = Utils.timeStamp() + 10000;
                if (route.rawData != null && !route.pointsComplete) {
                    RecordStorage.partTwoFailures++;
                }
                switch (code) {
                    case 30: case 31: case 32: state = 22; break;
                    case 33: state = 25; break;
                    case 34: state = 23; break;
                    case 100: state = 19; break;
                    case 500: state = 24; break;
                    case 10001: state = 13; break;
                    case 10003: state = 20; break;
                    case 10004: state = 18; break;
                    case 10005: state = 14; break;
                    case 10006: state = 15; break;
                    case 10007: state = 16; break;
                    case 10009: state = 17; break;
                    case 10010: state = 21; break;
                    default: state = 26;
                }
            }
            notifyState((wasFresh ? 4096 : 0) | 16);
            updatePosition(true);
        } catch (Throwable e) {
            state = 27;
        }
        return state == 1 || state == 22;
    }

    private void onTrackDownloaded(int result) {
        if (result == 0) {
            trackDownloaded = true;
            if (replayDownload) {
                startReplay();
            } else {
                Dialog.open(Strings.getLabel(188), Strings.getLabel(186), 48, this);
            }
        } else {
            Dialog.showDialog(Strings.getLabel(199), this);
        }
        if (progressDialog != null) {
            progressDialog.close();
            progressDialog = null;
        }
        trackDownload = null;
    }

    private void onRouteResult(int result) {
        if (result == 10002) return;
        synchronized (lock) {
            writeResumeMarker();
            routeRequest = null;
            boolean retryFlag = result == 30;
            if (state == 8 && result == 0 && !retryFlag) {
                requestRouteRefresh();
            } else {
                loadRoute(result);
            }
        }
    }

    private void onUploadResult(HttpTask task, int code) {
        String message;
        if ((message = task == null ? Strings.getLabel(99) : (code != 0 ? Strings.getLabel(182) + " " + task.getStatusText() : null)) == null) {
            Dialog.open(Strings.getLabel(183), Strings.getLabel(97), 48, this);
        } else {
            Dialog.showDialog(message, this);
        }
        if (progressDialog != null) {
            progressDialog.close();
            progressDialog = null;
        }
        uploadRequest = null;
    }

    
    private void requestRecalc() {
        rerouteRequested = true;
        updatePosition(true);
    }

    public final int getAverageSpeed() {
        if (!isRouteReady()) return -1;
        return elapsedSeconds > 0 ? routeLength * 360 / elapsedSeconds : -1;
    }

    public final int getMaxSpeed() {
        return !isRouteReady() ? -1 : maxSpeed;
    }

    public final int getRouteMetres() {
        return !isRouteReady() ? -1 : routeLength / 10;
    }

    public final int getElapsed() {
        return !isRouteReady() ? -1 : elapsedSeconds;
    }

    public final int getCurrentGuide() {
        return !isRouteReady() ? 0 : route.currentGuide;
    }

    private void appendRouteParams(StringBuffer buffer) {
        int prevX = 0;
        int prevY = 0;
        buffer.append("&gt=").append(HttpTask.urlEncode(gpsFix.dateTime.format()));
        if (gpsFix.directionSet) {
            buffer.append("&hc=1&cs=").append(gpsFix.getCourse() / 100);
        }
        buffer.append("&sp=").append(gpsFix.speed);
        GpsTracker.getInstance().appendSamples(buffer);
        if (isRouteReady()) {
            synchronized (route) {
                int pointIndex = route.currentIndex;
                int rxCount = 3;
                int pointCount = route.pointsLoaded;
                if (3 > pointCount) {
                    rxCount = pointCount;
                }
                if (pointIndex + 1 < rxCount) {
                    rxCount = pointIndex + 1;
                }
                int idx = 0;
                while (idx < rxCount) {
                    int rx = route.pointXs[pointIndex];
                    int ry = route.pointYs[pointIndex];
                    if (idx == 0) {
                        buffer.append("&rx").append(idx).append("=").append(rx).append("&ry").append(idx).append("=").append(ry);
                    } else {
                        buffer.append("&rx").append(idx).append("=").append(rx - prevX).append("&ry").append(idx).append("=").append(ry - prevY);
                    }
                    prevX = rx;
                    prevY = ry;
                    idx++;
                    pointIndex--;
                }
                buffer.append("&rxyn=").append(rxCount);
            }
        }
    }

    public final int getBearing() {
        if (!bearingCached) {
            bearingCache = Trig.bearing(position, destinationPos, heading);
            bearingCached = true;
        }
        return bearingCache;
    }

    public final long getDistance() {
        if (!distanceCached) {
            distanceCache = Trig.distance(destinationPos, position);
            distanceCached = true;
        }
        return distanceCache;
    }

    public final int getDisplaySymbol() {
        return !isRouteReady() ? 0 : route.displaySymbol;
    }

    public final long getStepDistance() {
        if (!isRouteReady()) return -1L;
        return zoneHits != 0 && route.currentSymbol != null
                ? route.currentSymbol.zoneDistances[zoneIndex]
                : route.getDistance();
    }

    public final int getStepSymbol(SymbolInfo step) {
        return !isRouteReady() ? -1 : route.getSymbol(step);
    }

    public final int getGuide(boolean changed) {
        return !isRouteReady() ? 0 : route.getGuide(changed);
    }

    public final SymbolInfo getNextStep() {
        return !isRouteReady() ? null : route.currentSymbol;
    }

    public final SymbolInfo getSignpostStep() {
        return !isRouteReady() ? null : route.getSignpost();
    }

    public final int getSpeedLimit() {
        return !isRouteReady() ? 0 : route.speedLimit;
    }

    public static synchronized Navigator getInstance() {
        if (instance == null) {
            instance = new Navigator();
        }
        return instance;
    }

    public final SymbolInfo getStepAfter() {
        return !isRouteReady() ? null : route.getPreviewSymbol();
    }

    public final int getHeadingDiff() {
        return !isRouteReady() ? 0 : route.getHeadingDiff();
    }

    public final SymbolInfo getChainedStep() {
        return !isRouteReady() ? null : route.getChainedSymbol();
    }

    public final int getRouteSpeed() {
        if (!isRouteReady()) return -1;
        return route.routeSeconds > 0 ? (int) (360L * route.routeLength / route.routeSeconds) : -1;
    }

    public final int getRemainingMetres() {
        return !isRouteReady() ? -1 : route.routeLength / 10;
    }

    public final int getRemainingSeconds() {
        return !isRouteReady() ? -1 : route.routeSeconds;
    }

    public final RouteGuide getRoute() {
        return !isRouteReady() ? null : route;
    }

    public final GeoPoint getOrigin() {
        return !isRouteReady() ? null : new GeoPoint(route.originLon, route.originLat);
    }

    public final GeoPoint getDestination() {
        return !isRouteReady() ? null : new GeoPoint(route.destinationLon, route.destinationLat);
    }

    private void startRouteRequest(int x, int y) {
        stopDownload();
        state = 2;
        startX = x;
        startY = y;
        arrivalTime = 0;
        stoppedSince = 0;
        arrivalNotified = false;
        this.timeoutFired = false;
        routeType = RecordStorage.routeType;
        rerouteRequested = false;
        initRouteBuffer();
        notifyState(16);
        sendRouteRequest();
    }

    public final boolean hasGpsFix() {
        return hasFix;
    }

    public final boolean isRouteReady() {
        if (state != 1 && state != 3 && state != 7 && state != 8 && state != 4 && state != 12) {
            return false;
        }
        return route.routeValid;
    }

    public final boolean hasAllSteps() {
        return isRouteReady() && route.segmentsComplete;
    }

    public final boolean isInWarningZone() {
        return zoneHits > 0;
    }

    public final boolean isNearDestination() {
        return !isRouteReady() ? false : route.isNearDestination();
    }

    public final boolean hasArrived() {
        return !isRouteReady() ? false : route.hasArrived();
    }

    public final boolean isMoving() {
        return moving;
    }

    public final boolean isBusy() {
        return state == 2 || state == 5 || state == 7 || state == 8;
    }

    public final boolean hasTimerRunning() {
        return simTimer != null;
    }

    public final void onResult(Dialog d, int code) {
        if (d == progressDialog) {
            if (uploadRequest != null) {
                uploadRequest.cancel();
            }
            if (trackDownload != null) {
                trackDownload.cancel();
            }
            return;
        }
        if (d == this.dialog) {
            switch (dialogKind) {
                case 1:
                    if (code == 22) {
                        clearRoute();
                        ScreenManager.refreshOverview();
                    }
                    break;
                case 2:
                    switch (code) {
                        case 4:
                            if (!showFerryDialog() && !showTollDialog()) {
                                ScreenManager.showRouteScreen();
                            }
                            break;
                        case 21:
                            clearRoute();
                            ScreenManager.refreshOverview();
                            break;
                    }
                    break;
                case 3:
                    ScreenManager.showRouteScreen();
                    break;
                case 4:
                    ScreenManager.refreshOverview();
                    break;
            }
            if (this.dialog == d) {
                dialogKind = 0;
                this.dialog = null;
            }
        }
    }

    public final void calculateRoute(Address start, Address end, boolean resume, boolean beeLine, boolean simulate) {
        boolean arrived = false;
        if (!RecordStorage.hasAccount && !RecordStorage.bonusUnlocked && !replayActive && start == null) {
            Dialog.showInfo(Strings.getLabel(104));
            return;
        }
        GpsTracker.getInstance().startTracking();
        if (!resume) {
            clearRoute();
            maxSpeed = 0;
            routeLength = 0;
            elapsedSeconds = 0;
            startTime = Utils.timeStamp();
            saveState();
        } else {
            pendingTime = Utils.timeStamp();
            loadStoredState();
        }
        blockedCount = 0;
        blockDistance = 0;
        routeType = RecordStorage.routeType;
        anchorSet = false;
        reminderGiven = false;
        lastWeakFixTime = 0L;
        lastUnreliableTime = 0L;
        this.destination = end;
        this.origin = start;
        this.simulated = simulate;
        endX = end.point.getLongitude();
        endY = end.point.getLatitude();
        ProjectedPoint proj = new ProjectedPoint(end.point);
        destinationPos.x = proj.getEasting() / 10;
        destinationPos.y = proj.getNorthing() / 10;
        bearingCached = false;
        distanceCached = false;
        fresh = true;
        if (resume && hasFix && getDistance() <= 20L) {
            arrived = true;
            if (service != null) service.playById(308);
        }
        if (!beeLine && !arrived) {
            if (resume) {
                fresh = false;
                state = 11;
                RunnableThread.newThread(this).start();
            } else if (start != null) {
                startRouteRequest(start.point.getLongitude(), start.point.getLatitude());
            } else {
            	if ( RecordStorage.bonusUnlocked && !replayActive){
	            		gpsFix.position.setCoordinates ( 598648,5236770);	
	            	    gpsFix.setReady(true);
                }
                if (gpsFix.isReliable()) {
                    startRouteRequest(gpsFix.position.getLongitude(), gpsFix.position.getLatitude());
                } else {
                    state = 5;
                    notifyState(16);
                }
            }
        } else {
            this.state = arrived ? 10 : 9;
            notifyState(4112);
        }
        if (this.simulated) {
            ScreenManager.showRouteScreen();
            return;
        }
        showRouteSummary();
    }

    private void calculateRouteXY(int x1, int y1, int x2, int y2) {
        calculateRoute(new Address(x1, y1), new Address(x2, y2), false, false, false);
    }

    public final void startDefaultRoute() {
        calculateRouteXY(598931, 5235710, 602363, 5235958);
    }

    private void updateSimPosition() {
        if (!route.pointAtDistance(simElapsed, simPosition)) {
            simEnded = true;
        }
    }

    private boolean readTrackRecords(boolean wait) {
        boolean gotRecord = false;
        String name = null;
        String city = null;
        int headingVal = 0;
        byte flags = 0;
        if (readOffset == 0) {
            int magic = HttpTask.readUnsignedShort(buffer, 0);
            int lonVal = HttpTask.readIntLE(buffer, 14);
            int latVal = HttpTask.readIntLE(buffer, 18);
            int nameLen = HttpTask.readUnsignedByte(buffer, 22);
            int cityLen = HttpTask.readUnsignedByte(buffer, 23);
            name = HttpTask.readString(buffer, 24, nameLen);
            city = HttpTask.readString(buffer, 24 + nameLen, cityLen);
            if (magic != 258) return false;
            readOffset += 24 + nameLen + cityLen;
            destination = new Address();
            destination.street = name;
            destination.city = city;
            destination.point.setCoordinates(lonVal, latVal);
        } else {
            int deadline = Utils.timeStamp() + timeOffset;
            if (simStamp - deadline > 0 && !wait) return false;
        }
        int curX = simX;
        int curY = simY;
        int curSpeed = replaySpeed;
        int curStamp = simStamp;
        while (!gotRecord && readOffset < buffer.length) {
            int marker;
            if ((marker = HttpTask.readUnsignedByte(buffer, readOffset)) > 250) {
                readOffset++;
                continue;
            }
            if (marker == 250) {
                curX = HttpTask.readIntLE(buffer, readOffset + 1);
                curY = HttpTask.readIntLE(buffer, readOffset + 5);
                curSpeed = HttpTask.readIntLE(buffer, readOffset + 9);
                curStamp = HttpTask.readIntLE(buffer, readOffset + 13);
                readOffset += 17;
                continue;
            }
            flags = buffer[readOffset + 0];
            curSpeed += HttpTask.readShort(buffer, readOffset + 1);
            headingVal = HttpTask.readShort(buffer, readOffset + 3);
            curX += HttpTask.readShort(buffer, readOffset + 5);
            curY += HttpTask.readShort(buffer, readOffset + 7);
            curStamp += HttpTask.readShort(buffer, readOffset + 9);
            readOffset += 11;
            gotRecord = true;
        }
        if (!gotRecord) {
            simEnded = true;
        } else {
            this.simX = curX;
            this.simY = curY;
            this.replaySpeed = curSpeed;
            this.simStamp = curStamp;
            stepCount++;
            simFix.position.setCoordinates(curX, curY);
            simFix.speed = curSpeed;
            simFix.fixQuality = flags & 0xF;
            simFix.setDirection(headingVal);
            simFix.setReady((flags & 0x10) != 0);
            if (wait) {
                timeOffset = curStamp - Utils.timeStamp();
            } else if (!simFinished) {
                simFinished = true;
                timeOffset = curStamp - Utils.timeStamp();
                ScreenManager.showRouteScreen();
                calculateRoute(null, destination, false, false, false);
            }
        }
        return true;
    }

    public final void updatePosition(boolean force) {
        if (hasTimerRunning() || simulated || state == 12) return;
        onLocationUpdate(gpsFix, force);
    }

    public final void setSimPaused(boolean paused) {
        simPaused = paused;
    }

    private boolean readTrackFile() {
        buffer = trackDownload.readPayload();
        if (buffer == null) return false;
        writeOffset = buffer.length;
        return true;
    }

    private boolean parseRouteFile(HttpTask task) {
        task.readLine();
        task.readLine();
        task.readLineAsInt(0);
        delaySeconds = task.readLineAsInt(0);
        int count = task.readLineAsInt(0);
        if (count < 0 || count > segmentDistances.length || count > segmentTimes.length) return false;
        segmentCount = count;
        for (int idx = 0; idx < segmentCount; idx++) {
            segmentDistances[idx] = task.readLineAsInt(0);
            segmentTimes[idx] = task.readLineAsInt(0);
        }
        for (int skip = 0; skip < 9; skip++) {
            task.readLine();
        }
        int totalLen;
        if ((totalLen = task.getRemaining()) < 135) return false;
        byte[] bytes = new byte[totalLen];
        if (!task.readFully(bytes, 0, 135)) return false;
        if (!route.checkHeader(bytes)) {
            if (!route.formatSupported) {
                task.setErrorCode(100);
            }
            return false;
        }
        if (route.dataStart < 135 || route.dataStart > totalLen) return false;
        routeBytes = bytes;
        if (!task.readFully(bytes, 135, route.dataStart - 135)) return false;
        recordTransfer(0, task);
        routeBytesLen = route.dataStart;
        if (state != 8) {
            synchronized (lock) {
                writePauseMarker();
                if (!loadRoute(0)) return false;
            }
        }
        if (route.dataLength > route.dataStart) {
            if (route.dataLength > totalLen) return false;
            if (!task.readFully(bytes, routeBytesLen, route.dataLength - routeBytesLen)) return false;
            routeBytesLen = route.dataLength;
            if (state != 8) {
                synchronized (lock) {
                    if (!loadRoute(0)) return false;
                }
            }
        }
        if (!task.readFully(bytes, routeBytesLen, totalLen - routeBytesLen)) return false;
        recordTransfer(1, task);
        routeBytesLen = totalLen;
        RecordStorage.bufferSize += totalLen;
        return true;
    }

    private static boolean isUploadReady() {
        return true;
    }

    private void startRouteTask(int x, int y) {
        state = rerouteRequested ? 4 : 3;
        notifyState(16);
        startX = x;
        startY = y;
        sendRouteRequest();
    }

    private void startFinalRoute(int x, int y) {
        state = 8;
        notifyState(16);
        startX = x;
        startY = y;
        sendRouteRequest();
    }

    private boolean loadSavedRoute() {
        byte[] bytes;
        if ((bytes = RecordStorage.readRecord(5, 0)) == null) return false;
        route.load(bytes, bytes.length);
        return route.routeValid;
    }

    public final void announce(boolean changed) {
        if (service != null) {
            service.navigate(changed);
        }
    }

    private void sendRouteRequest() {
        StringBuffer buffer = new StringBuffer();
        stopDownload();
        writeStopMarker();
        String path = "/j2me/J2MERoute.asp";
        buffer.append( "bx=").append(startX).append("&by=").append(startY
                      ).append("&ex=").append(endX).append("&ey=").append(endY
                      );
        buffer.append( "&as=")
                .append(HttpTask.urlEncode(destination.street))
                .append("&ap=")
                .append(HttpTask.urlEncode(destination.city))
                .append("&vt=")
                .append(RecordStorage.vehicleType)
                .append("&bd=")
                .append(blockDistance)
                .append("&brn=")
                .append(blockedCount);
        for (int i = 0; i < blockedCount; i++) {
            buffer.append("&brx").append(i).append("=").append(blockedX[i]).append("&bry").append(i).append("=").append(blockedY[i]);
        }
        blockDistance = 0;
        appendRouteParams(buffer );
        int flags = RecordStorage.avoidFlags;
        if (state == 3 || state == 4) {
            flags |= 524352;
        }
        int requestFlags = flags | 65536;
        if (RecordStorage.adsDisabled) {
            requestFlags |= 131072;
        }
        if (simulated) {
            requestFlags |= 32;
        }
        buffer.append("&tt=").append(this.routeType);
        buffer.append("&f=").append(Integer.toString(requestFlags, 16));
        routeRequest = new HttpTask(path, buffer.toString(), true, this);
        routeRequest.start();
    }

    private void initRouteBuffer() {
        lastRecordTick = 0;
        writeOffset = 0;
        lastPacked = false;
        lastRecordLon = 0;
        lastRecordLat = 0;
        lastRecordSpeed = 0;
        lastRecordTime = 0;
        if (!RecordStorage.trackLogEnabled || replayActive) return;
        RecordStorage.clearRecord(5, 1);
        if (buffer == null) {
            buffer = new byte[40000];
        }
        int nameLen = destination.street.length();
        int cityLen = destination.city.length();
        HttpTask.writeShort(buffer, 0, 258);
        HttpTask.writeIntLE(buffer, 2, 0);
        HttpTask.writeIntLE(buffer, 6, startX);
        HttpTask.writeIntLE(buffer, 10, startY);
        HttpTask.writeIntLE(buffer, 14, endX);
        HttpTask.writeIntLE(buffer, 18, endY);
        buffer[22] = (byte) nameLen;
        buffer[23] = (byte) cityLen;
        HttpTask.writeString(buffer, 24, destination.street, nameLen);
        HttpTask.writeString(buffer, 24 + nameLen, destination.city, cityLen);
        writeOffset = 24 + nameLen + cityLen;
        flushBuffer();
    }

    public final void resetTimers() {
        arrivalTime = 0;
        stoppedSince = 0;
    }

    private void loadStoredState() {
        RecordStorage store;
        (store = new RecordStorage()).openRecord(5, 2, false);
        maxSpeed = store.readInt();
        routeLength = store.readInt();
        elapsedSeconds = store.readInt();
        startTime = store.readInt();
        store.commit();
    }

    private void startBackgroundRoute(int x, int y) {
        state = 6;
        notifyState(16);
        startX = x;
        startY = y;
        sendRouteRequest();
    }

    public final void run() {
        synchronized (lock) {
            byte[] bytes = RecordStorage.readRecord(5, 0);
            if (state != 11) {
                return;
            }
            if (bytes == null) {
                state = 5;
                return;
            }
            route.load(bytes, bytes.length);
            if (!route.routeValid) {
                state = 5;
                return;
            }
            state = route.segmentCount > 0 ? 1 : 22;
            notifyState(4112);
        }
    }

    public final void setRouteType(int type) {
        if (type == this.routeType) return;
        if (route.isNearDestination()) return;
        this.routeType = type;
        requestRecalc();
    }

    public final boolean isSignpostVisible(SymbolInfo step) {
        return !isRouteReady() ? false : route.isSignpostVisible(step);
    }

    public final void reloadRoute() {
        if (state == 0 || simulated) {
            if (!loadSavedRoute() || RecordStorage.homeItem == null) {
                Dialog.showInfo("Fout bij het terugladen van de route.");
                return;
            }
            destination = RecordStorage.homeItem;
            origin = null;
            simulated = false;
            ProjectedPoint proj = new ProjectedPoint(destination.point);
            destinationPos.x = proj.getEasting() / 10;
            destinationPos.y = proj.getNorthing() / 10;
            state = 12;
        }
        ScreenManager.showRouteScreen();
    }

    public final void startSimulation() {
        cancelTimer();
        if (isRouteReady()) {
            simState = 0;
            startSimTimer();
            tickDelay = 100L;
            simSpeed = 250;
            simulating = true;
        }
    }

    // replays a downloaded track through the simulation timer
    public final void startReplay() {
        cancelTimer();
        if (!trackDownloaded) return;
        showFerryDialog();
        gpsFix = simFix;
        simulating = false;
        simEnded = false;
        simPaused = false;
        tickDelay = 1L;
        simState = 2;
        readOffset = 0;
        stepCount = 0;
        simFinished = false;
        replayActive = true;
        catchUpSteps = 560;
        simTimer = TimerJob.scheduleRepeating(this, 100, 100);
    }

    private void startSimTimer() {
        simulating = false;
        simEnded = false;
        simPaused = false;
        simElapsed = 0L;
        simState = 0;
        replayActive = false;
        route.refresh();
        route.resetPosition();
        tickDelay = 50L;
        simTimer = TimerJob.scheduleRepeating(this, 500, 500);
    }

    public final void stopSimulation() {
        cancelTimer();
    }

    private void clearRoute() {
        if (state != 0) {
            state = 0;
            stopDownload();
        }
        route.invalidate();
        pendingTime = 0;
    }

    private void cancelTimer() {
        if (simTimer != null) {
            simTimer.cancel();
            simTimer = null;
        }
        replayActive = false;
        gpsFix = GpsTracker.getInstance().gpsState;
    }

    public final void stopNavigation() {
        if (state == 0) {
            ScreenManager.refreshOverview();
            return;
        }
        if (hasArrived()) {
            clearRoute();
            ScreenManager.refreshOverview();
            return;
        }
        dialogKind = 1;
        dialog = Dialog.open(Strings.getLabel(156), Strings.getLabel(155), 65, this);
    }

    private void saveState() {
        RecordStorage store;
        if ((store = new RecordStorage()).openRecord(5, 2, true)) {
            store.writeInt(maxSpeed);
            store.writeInt(routeLength);
            store.writeInt(elapsedSeconds);
            store.writeInt(startTime);
            store.commit();
        }
    }

    private boolean persistRoute() {
        RecordStorage.homeItem = destination;
        RecordStorage.saveHomeItem();
        return RecordStorage.writeRecord(5, 0, route.rawData);
    }

    private void flushBuffer() {
        RecordStorage.writeRecordRange(5, 1, buffer, 0, writeOffset);
    }

    public final void onTimer(Timer timer) {
        if (simPaused) return;
        if (!simEnded) {
            if (simState == 2) {
                if (stepCount == 0) {
                    for (int i = 0; i < catchUpSteps; i++) {
                        readTrackRecords(true);
                    }
                }
                if (!readTrackRecords(false) && !simEnded) return;
            } else {
                int step;
                if ((step = (int) tickDelay * simSpeed / 100) < 10) {
                    step = 10;
                }
                if (step > 1650) {
                    step = 1650;
                }
                int remaining = (int) instance.getStepDistance();
                if (simulating && tickDelay > 20L) {
                    if (remaining - 2 * step / 10 < 1000 && step > 300) {
                        step = 300;
                    }
                    if (remaining - step < 100 && step > 50) {
                        step = 100;
                    }
                    if (remaining - step < 100 && step > 50) {
                        step = 50;
                    } else if (instance.getCurrentGuide() != 500 && step > 150) {
                        step = 150;
                    }
                }
                simElapsed += step;
                updateSimPosition();
                simFix.position.setGridRaw((int) simPosition.x, (int) simPosition.y);
                simFix.setReady(true);
                if (simElapsed <= step) {
                    simFix.speed = 0;
                } else {
                    simFix.speed = 7200 * step / 10;
                    if (remaining > 100) {
                        simFix.speed *= 2;
                    }
                    if (simFix.speed > 105000) {
                        simFix.speed = 105000;
                    }
                }
            }
            if (simEnded) {
                System.out.println("end of simulation");
            }
        }
        if (lastTick == 0) {
            lastTick = Utils.timeStamp();
        }
        int sinceStart;
        if ((sinceStart = Utils.timeStamp() - lastTick) > 10000 && sinceStart < 50000) {
            simFix.speed = 0;
        }
        onLocationUpdate(simFix, true);
    }

    public final void toggleSimulation() {
        if (simTimer == null) {
            if (simState != 2 && !isRouteReady()) return;
            startSimTimer();
            return;
        }
        cancelTimer();
    }

    private void updateGpsAlert(GpsFix fix) {
        int alert = fix.getAlertCode();
        int prevCount = gpsAlert;
        if (alert != 0) {
            if (lastAlert == 0) {
                int delay;
                if (!isRouteReady()) {
                    delay = 10;
                } else if ((delay = route.startDelay) > 60) {
                    delay = 60;
                }
                alertDeadline = Utils.timeStamp() + delay * 1000;
            } else if (gpsAlert == 0 && alertDeadline < Utils.timeStamp()) {
                gpsAlert = lastAlert;
            }
        } else {
            gpsAlert = 0;
        }
        lastAlert = alert;
        if (prevCount != gpsAlert) {
            notifyState(32);
        }
    }

    // transfer statistics, bucketed by duration
    private void recordTransfer(int kind, HttpTask task) {
        int elapsed = (Utils.timeStamp() - task.startTime) / 1000;
        int bucket = elapsed <= 1 ? 0 : elapsed <= 3 ? 1 : elapsed <= 5 ? 2 : elapsed <= 10 ? 3 : 4;
        int[] times;
        if (kind == 2) {
            RecordStorage.cancelledCount++;
            times = RecordStorage.cancelledTimes;
        } else if (state != 3 && state != 4) {
            if (kind == 0) {
                RecordStorage.headerCount++;
                RecordStorage.headerTimes[bucket]++;
                RecordStorage.headerBytes += task.bytesRead;
                return;
            }
            times = RecordStorage.routeTimes;
        } else {
            if (kind == 0) {
                RecordStorage.rerouteHeaderCount++;
                RecordStorage.rerouteHeaderTimes[bucket]++;
                RecordStorage.rerouteHeaderBytes += task.bytesRead;
                return;
            }
            times = RecordStorage.rerouteTimes;
        }
        times[bucket]++;
    }

    private void notifyState(int code) {
        try {
            ScreenManager.notifyRouteScreen(code);
            if (dialog == null && (lastResultTime == 0 || Utils.timeStamp() - lastResultTime >= 2000)) {
                lastResultTime = 0;
                if (service != null && (code & 2) != 0) {
                	service.rewind();
                }
            }
        } catch (Throwable e) {
        }
    }

    private void onLocationUpdate( GpsFix fix, boolean force) {
        synchronized (lock) {
            int recordFlags;
            if (state != 0) {
               recordFix(fix);
            }
            this.speed = fix.speed;
            checkTimeouts();
            if (!updateWarningZone(fix)) {
               updateGpsAlert(fix);
            }
            if (!fix.isReliable()) {
                lastUnreliableTime = Utils.timeStamp();
                return;
            }
            if (fix.isLowLevel()) {
                lastWeakFixTime = Utils.timeStamp();
            }
            if (fix.mode < RecordStorage.minSignalStrength) {
                lastWeakFixTime = Utils.timeStamp();
                return;
            }
            if (lastUnreliableTime == 0) {
                lastUnreliableTime = Utils.timeStamp();
            }
            if (lastWeakFixTime == 0) {
                lastWeakFixTime = Utils.timeStamp();
            }
            long reliableFor = Utils.timeStamp() - lastUnreliableTime;
            long strongFor = Utils.timeStamp() - lastWeakFixTime;
            int lon = fix.position.getLongitude();
            int lat = fix.position.getLatitude();
            int easting = fix.position.getEasting();
            int northing = fix.position.getNorthing();
            int headingVal = fix.getHeading();
            this.position.x = easting / 10L;
            this.position.y = northing / 10L;
            this.hasFix = true;
            this.bearingCached = false;
            this.distanceCached = false;
            this.heading = headingVal;
            if (route.routeValid && (state == 1 || state == 3)) {
                if (speed > maxSpeed) {
                    maxSpeed = speed;
                    saveState();
                }
                if (force) {
                    if (pendingTime != 0 && Utils.timeStamp() - pendingTime >= 60000) {
                        pendingTime = 0;
                    }
                    recordFlags = route.setPosition(lon, lat, easting, northing, headingVal, speed, pendingTime != 0, reliableFor, strongFor);
                    updateWarningZone(fix);
                    boolean wasMoving = moving;
                    moving = this.speed >= 5000;
                    if (wasMoving != moving) {
                    	recordFlags |= 512;
                    }
                    this.notifyState(recordFlags);
                    checkReminder(recordFlags);
                    checkSpeedWarning();
                }
                if (!route.isOffRoute() && !rerouteRequested) {
                    if (state == 3 && route.pointsComplete) {
                        cancelIfWaiting();
                    }
                } else if (state == 1) {
                    writeStartMarker();
                    if (RecordStorage.autoRecenter && origin == null) {
                        startRouteTask(lon, lat);
                        rerouteRequested = false;
                    }
                }
            } else if (state == 9 || state == 10 || state == 1) {
                notifyState(8);
            }
            if (state == 7) {
                startFinalRoute(lon, lat);
            }
            if (state == 5) {
                startRouteRequest(lon, lat);
            }
            switch (state) {
                case 13: case 14: case 15: case 16: case 17:
                case 18: case 19: case 21: case 22: case 25:
                case 26: case 27:
                    if ((Math.abs(easting - lastX) > 100 || Math.abs(northing - lastY) > 100) && timeoutDeadline < Utils.timeStamp()) {
                        lastX = easting;
                        lastY = northing;
                        startBackgroundRoute(lon, lat);
                    }
                    break;
            }
        }
    }

    private boolean updateWarningZone( GpsFix fix) {
        if (state == 1 && route.routeValid) {
            if (route.currentSymbol != null && route.currentSymbol.zoneCount != 0) {
                boolean hit = false;
                int offset = route.currentSymbol.segmentLength - (int) route.distanceToSegmentEnd;
                int idx;
                for (idx = 0; idx < route.currentSymbol.zoneCount; idx++) {
                    if (hit = offset > route.currentSymbol.zoneStarts[idx] && offset < route.currentSymbol.zoneStarts[idx] + route.currentSymbol.zoneLengths[idx]) break;
                }
                if (!hit && !fix.isReliable()) {
                    for (idx = 0; idx < route.currentSymbol.zoneCount; idx++) {
                        if (hit = offset > route.currentSymbol.zoneStarts[idx] - 1000 && offset < route.currentSymbol.zoneStarts[idx] + route.currentSymbol.zoneLengths[idx] + 1000) break;
                    }
                }
                if (zoneHits == 0 && hit) {
                    zoneHits++;
                    zoneIndex = idx;
                    notifyState(64);
                }
                if (!hit && zoneHits == 1 && fix.isReliable()) {
                    zoneHits = 0;
                }
                if (zoneHits != 0) return true;
            } else {
                zoneHits = 0;
            }
        }
        return false;
    }
    
    public final void uploadRouteTo(String toName) {
        if (uploadRequest != null && progressDialog != null) {
            progressDialog.show();
            return;
        }
        if (buffer == null) {
            buffer = RecordStorage.readRecord(5, 1);
            if (buffer == null || buffer.length == 0) {
                onUploadResult(null, -1);
                return;
            }
            writeOffset = buffer.length;
        }
        if (writeOffset == 0) {
            onUploadResult(null, -1);
            return;
        }
        progressDialog = Dialog.open(Strings.getLabel(98)
                + " (" + writeOffset + " byte)",
                Strings.getLabel(97),
                354,
                this);
        String query;
        if (toName != null) {
            query = "cmd=1&to=" + HttpTask.urlEncode(toName);
            if (RecordStorage.userProfile != null) {
                query = query + "&from=" + HttpTask.urlEncode(RecordStorage.cryptSuffix);
            }
        } else {
            query = "cmd=0";
        }
        uploadRequest = new HttpTask("/j2me/J2MEUploadRoute2.asp", query, true, this);
        uploadRequest.setPostData(buffer, writeOffset);
        uploadRequest.start();
    }

    private boolean showFerryDialog() {
        if (route.routeValid && route.hasFerries) {
            dialogKind = 3;
            dialog = Dialog.open(Strings.getLabel(180), Strings.getLabel(37), 32, this);
            return true;
        }
        return false;
    }

    private boolean showTollDialog() {
        if (route.routeValid && route.hasTolls) {
            dialogKind = 4;
            dialog = Dialog.open(
                    Strings.getLabel(588) + route.tollRate / 1000 + " km",
                    Strings.getLabel(37),
                    32,
                    this);
            return true;
        }
        return false;
    }
    
    public final void onResult(HttpTask task, int code) {
        if (task == uploadRequest) {
            onUploadResult(task, code);
            return;
        }
        if (task == trackDownload) {
            onTrackDownloaded(code);
            return;
        }
        if (task == routeRequest) {
            onRouteResult(code);
            return;
        }
    }

    public final boolean onReady(HttpTask task) {
        if (task == uploadRequest) return isUploadReady();
        if (task == trackDownload) return readTrackFile();
        if (task == routeRequest) return parseRouteFile(task);
        return false;
    }

    public final boolean onProgress(HttpTask task, int done, int total) {
        if (progressDialog != null) {
            progressDialog.setProgress(done, total);
        }
        return true;
    }
}
