package app.device.ADR;

import app.device.Strings;
import app.device.TokenReader;
import app.device.Utils;
import app.device.IO.HttpTask;

import java.util.Vector;

import math.ProjectedPoint;

/**
 * A place: what the server returns, what favourites (store 3) and history (store 4) keep, and
 * what an SMS carries. Coordinates are 1e-5 degrees.
 */
public class Address {
    public ProjectedPoint point;
    /** country or zone id (strings section 3) */
    public int country;
    public int region;
    /** 1-4 home/work/slot 3/4, 5 received by SMS, 8 "what is here" */
    public int kind;
    public int municipalityType;
    public int areaType;
    public int extraType;
    public int extentX;
    public int extentY;
    public int cachedIndex;
    public int typeCode;
    public int flags;
    /** RMS record id, -1 while unsaved */
    public int recordId = -1;
    public int level;
    public int priority;
    public int status;
    public int distanceM;
    public long timestamp;
    public boolean savePrompted;
    public String label;
    public String city = "";
    public String municipality = "";
    public String area = "";
    public String extraName = "";
    public String street = "";
    public String streetCode = "";
    public String houseNumber = "";
    public String postcode = "";
    public String extraText = "";
    public String extraTitle;
    public String phone = "";
    public String phoneNumber = "";
    public String altName = "";
    public String altCode = "";
    public String shortName = "";
    public String sortKey = "";
    public String memo;
    public String comment = "";
    public String tag = "";
    public String notes;
    public String sender;
    public String title;
    public String subtitle;
    public String caption;
    public String[] infoLines;

    public Address() {
        this.point = new ProjectedPoint();
    }

    public Address(int longitude, int latitude) {
        this();
        this.point.setCoordinates(longitude, latitude);
    }

    public Address(Address other) {
        this();
        this.copyFrom(other);
    }

    public void copyFrom(Address o) {
        point.setCoordinates(o.point.getLongitude(), o.point.getLatitude());
        country = o.country; region = o.region; kind = o.kind; municipalityType = o.municipalityType;
        areaType = o.areaType; extraType = o.extraType; extentX = o.extentX; extentY = o.extentY;
        cachedIndex = o.cachedIndex; typeCode = o.typeCode; flags = o.flags; recordId = o.recordId;
        level = o.level; priority = o.priority; status = o.status; distanceM = o.distanceM;
        timestamp = o.timestamp; savePrompted = o.savePrompted;
        label = o.label; city = o.city; municipality = o.municipality; area = o.area; extraName = o.extraName;
        street = o.street; streetCode = o.streetCode; houseNumber = o.houseNumber; postcode = o.postcode;
        extraText = o.extraText;
        extraTitle = o.extraTitle; phone = o.phone; phoneNumber = o.phoneNumber; altName = o.altName;
        altCode = o.altCode; shortName = o.shortName; sortKey = o.sortKey; memo = o.memo; comment = o.comment;
        tag = o.tag; notes = o.notes; sender = o.sender; title = o.title; subtitle = o.subtitle;
        caption = o.caption; infoLines = o.infoLines;
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }

    /** Street and house number. */
    public String detailLine() {
        return Utils.isNotEmpty(houseNumber) ? text(street) + " " + houseNumber : text(street);
    }

    public String nameLine() {
        return text(city);
    }

    public String zoneName() {
        return Strings.getStringByIndex(country, true);
    }

    /** Street and house number, then city. */
    public String subtitle() {
        String line = detailLine();
        if (!Utils.isNotEmpty(city)) {
            return line;
        }
        return line.length() > 0 ? line + ", " + city : city;
    }

    /** The label if there is one, else street and city. */
    public String summary() {
        return Utils.isNotEmpty(label) ? label : subtitle();
    }

    /** The popup text of a place: all details when full, else the summary; a map shape (it always has a subtitle) shows its name and place. */
    public String getLabel(boolean full) {
        if (subtitle != null) return subtitle.trim().length() > 0 ? text(title) + "\n" + subtitle : text(title);
        return full ? detail() : summary();
    }

    /** A profile sent by the server: one line of serialize tokens. */
    public boolean readFrom(HttpTask task) {
        String line = task.readLine();
        return line != null && parse(new TokenReader(line));
    }

    public String getName() {
        return summary();
    }

    public String getStreet() {
        return detailLine();
    }

    public String getCity() {
        return text(city);
    }

    /** Text of the map's place dialog, the same as the POI dialog's. */
    public String getTitle() {
        return poiDetail();
    }

    /** Several lines: label, street, postcode and city, phone, server info lines. */
    public String detail() {
        StringBuffer b = new StringBuffer();
        if (Utils.isNotEmpty(label)) b.append(label).append('\n');
        b.append(formatField(1, true));
        if (Utils.isNotEmpty(phone)) b.append('\n').append(phone);
        if (infoLines != null) {
            for (int i = 0; i < infoLines.length; i++) {
                if (Utils.isNotEmpty(infoLines[i])) b.append('\n').append(infoLines[i]);
            }
        }
        return b.toString();
    }

    /** Field 0 is the label, 1 the postal address (on two lines when multiline), 2 the phone. */
    public String formatField(int field, boolean multiline) {
        switch (field) {
            case 0:
                return text(label);
            case 2:
                return text(phone);
        }
        String place = Utils.isNotEmpty(postcode) ? postcode + " " + text(city) : text(city);
        String line = detailLine();
        if (line.length() == 0 || place.length() == 0) {
            return line + place;
        }
        return line + (multiline ? "\n" : ", ") + place;
    }

    public String poiDetail() {
        StringBuffer b = new StringBuffer(text(label)).append('\n').append(formatField(1, true));
        if (Utils.isNotEmpty(phone)) b.append('\n').append(phone);
        if (infoLines != null) {
            if (Utils.isNotEmpty(extraTitle)) b.append('\n').append(extraTitle);
            for (int i = 0; i < infoLines.length; i++) b.append('\n').append(text(infoLines[i]));
        }
        return b.toString();
    }

    /** Comma-separated tokens read back by parse; commas inside fields become spaces. */
    public String serialize() {
        String[] f = {label, city, street, houseNumber, postcode, phone};
        StringBuffer b = new StringBuffer().append(country).append(',').append(point.getLongitude()).append(',').append(point.getLatitude());
        for (int i = 0; i < f.length; i++) {
            b.append(',').append(text(f[i]).replace(',', ' '));
        }
        return b.toString();
    }

    public boolean parse(TokenReader tr) {
        country = tr.nextInt();
        int lon = tr.nextInt();
        int lat = tr.nextInt();
        label = tr.nextToken();
        city = tr.nextToken();
        street = tr.nextToken();
        houseNumber = tr.nextToken();
        postcode = tr.nextToken();
        phone = tr.nextToken();
        if (lon == 0 && lat == 0) {
            return false;
        }
        point.setCoordinates(lon, lat);
        return true;
    }

    public int comparePosition(Address o) {
        if (o == null) return 1;
        int d = point.getLongitude() - o.point.getLongitude();
        return d != 0 ? d : point.getLatitude() - o.point.getLatitude();
    }

    private static int compareText(String a, String b) {
        return text(a).toLowerCase().compareTo(text(b).toLowerCase());
    }

    /** 0 for places in the same zone and city; lists are grouped by this. */
    public int compareTo(Address o) {
        int d = country - o.country;
        return d != 0 ? d : compareText(city, o.city);
    }

    /** 0 for the same address: zone, city, street, district, house number and label (the history keeps one entry for it). */
    public int compareFull(Address o) {
        int d = compareTo(o);
        if (d == 0) d = compareText(street, o.street);
        if (d == 0) d = compareText(area, o.area);
        if (d == 0) d = compareText(houseNumber, o.houseNumber);
        return d != 0 ? d : compareText(label, o.label);
    }

    /** Sorts by zone, city, street, district, house number and label. */
    public static void sort(Vector list) {
        for (int i = 1; i < list.size(); i++) {
            Address a = (Address) list.elementAt(i);
            int j = i;
            while (j > 0 && ((Address) list.elementAt(j - 1)).compareFull(a) > 0) {
                list.setElementAt(list.elementAt(j - 1), j);
                j--;
            }
            list.setElementAt(a, j);
        }
    }

    /** POI results by name, or (byName false) by distance. */
    private static void sortArray(Address[] list, boolean byName) {
        for (int i = 1; i < list.length; i++) {
            Address a = list[i];
            int j = i;
            while (j > 0 && (byName ? compareText(list[j - 1].label, a.label) : list[j - 1].distanceM - a.distanceM) > 0) {
                list[j] = list[j - 1];
                j--;
            }
            list[j] = a;
        }
    }

    public static void sortByName(Address[] list) {
        sortArray(list, true);
    }

    public static void sortByDistance(Address[] list) {
        sortArray(list, false);
    }

    /** Drops entries of a sorted list that repeat the one before at the same position. */
    public static void dropDuplicates(Vector list) {
        for (int i = list.size() - 1; i > 0; i--) {
            Address a = (Address) list.elementAt(i);
            Address b = (Address) list.elementAt(i - 1);
            if (a.compareFull(b) == 0 && a.comparePosition(b) == 0) {
                list.removeElementAt(i);
            }
        }
    }

    /** A phone number: digits, an optional leading '+'. */
    public static boolean isValidPhone(String s) {
        if (s == null || s.length() == 0) return false;
        for (int i = s.charAt(0) == '+' ? 1 : 0; i < s.length(); i++) {
            if (s.charAt(i) < '0' || s.charAt(i) > '9') return false;
        }
        return s.length() > (s.charAt(0) == '+' ? 1 : 0);
    }

    public static String normalizeUrl(String s) {
        return s.indexOf("://") < 0 ? "http://" + s : s;
    }

    /** A host or URL without spaces, with a host after the scheme. */
    public static boolean isValidUrl(String s) {
        if (s == null || s.length() == 0 || s.indexOf(' ') >= 0) return false;
        int i = s.indexOf("://");
        return i < 0 || (i > 0 && s.length() > i + 3);
    }
}
