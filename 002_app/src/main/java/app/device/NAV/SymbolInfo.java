package app.device.NAV;

import app.device.Utils;

/**
 * One route step (turn instruction) of a GEOVROUT route, filled by RouteGuide.parseTurns.
 */
public final class SymbolInfo {
    // read from the route data
    public int type, subType, flags, attrA, attrB, distanceMark, rawCost, altitudeField, startIndex;
    public int exitNumber, laneCount, exitAngle, laneEnd, laneWidth, laneFlags;
    public int signA, signB, signC, signD, refSpeed, zoneCount;
    public int[] exitAngles, exitA, exitB, zoneDistances, zoneStarts, zoneLengths;
    public char[] laneChars;
    public String nameRef, nameLocal, nameShort, nameLong, nameAlt, signNameA, signNameB, viaName;
    public String[] exitNames;
    public boolean hasBridge, hasTunnel, isFerry, isMotorway, isRamp, isJunction, isTollRoad, isRoundabout;
    public boolean hasLaneLeft, hasLaneRight, hasNamesA, hasNamesB, hasSigns, signFlag;
    // worked out by RouteGuide; the lane counts from laneChars, drawn by SymbolPainter
    public int displayType, segmentLength, distanceAfter, distanceMarkDelta, nodeX, nodeY;
    public int bottomCount, leftCount, rightCount;
    public boolean lengthDone;
    /** the user asked to avoid this step */
    public boolean blocked;
    // read by RouteScreen and AudioPlayer; no field of the route data is known to hold them
    public int alertRange;
    public boolean hasAlert, hasWarning;
    public boolean hasTone;
    public int toneIndex;

    /** Transport steps (53, 54) end a chain of announcements. */
    public static boolean blocksChaining(int type) {
        return type == 53 || type == 54;
    }

    public static boolean allowsChaining(int type) {
        return !blocksChaining(type);
    }

    public int getMarkerValue() {
        return distanceMark;
    }

    /** The road number, e.g. of a motorway. */
    public String getRoadNumber() {
        return Utils.isNotEmpty(nameRef) ? nameRef : null;
    }

    /** The prefix and the shortest name the step has, or null. */
    public String getShortLabel(String prefix) {
        String name = Utils.isNotEmpty(nameShort) ? nameShort : Utils.isNotEmpty(nameLocal) ? nameLocal : Utils.isNotEmpty(nameLong) ? nameLong : getRoadNumber();
        return name == null ? null : prefix + name;
    }

    /** The prefix, the road name with its number and, when full, the signposted direction; or null. */
    public String getDescription(boolean full, String prefix) {
        String name = Utils.isNotEmpty(nameLong) ? nameLong : Utils.isNotEmpty(nameLocal) ? nameLocal : nameShort;
        StringBuffer b = new StringBuffer(prefix);
        if (Utils.isNotEmpty(name)) b.append(name);
        if (Utils.isNotEmpty(nameRef)) b.append(Utils.isNotEmpty(name) ? " (" + nameRef + ")" : nameRef);
        if (full && Utils.isNotEmpty(signNameA)) b.append(b.length() > prefix.length() ? ", " : "").append(signNameA);
        if (full && Utils.isNotEmpty(viaName)) b.append(b.length() > prefix.length() ? ", " : "").append(viaName);
        return b.length() > prefix.length() ? b.toString() : null;
    }
}
