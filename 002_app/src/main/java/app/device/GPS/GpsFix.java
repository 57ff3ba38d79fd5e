/*
 * Holds the state of one GPS reading (position, heading, course, speed, altitude, satellites and
 * UTC time) and turns it into checks and display text. status, ready and fixQuality together drive
 * hasFix, isReliable, getAlertCode and getStatusMessage, and setReady forces a state that passes
 * all of them. Direction is stored inverted as 9000 minus the value. parseDateTime fills dateTime
 * from the time and date strings.
 */
package app.device.GPS;

import app.device.DateTime;
import app.device.Strings;
import app.device.Utils;
import math.ProjectedPoint;

public final class GpsFix {
    public int mode;
    public ProjectedPoint position;
    // stored as 9000 minus the value passed to setDirection
    public int headingAngle;
    public String text;
    public int fixQuality;
    public boolean directionSet;
    // stored as 9000 minus the value passed to setDirection
    public int courseAngle;
    public int altitude;
    public int course;
    public int precision;
    public int satellitesUsed;
    /**
     * Both arrays hold 12 entries, the same count that setReady assigns to satellitesUsed.
     */
    public int[] satelliteIds;
    public int satellitesInView;
    public GpsSatellite[] satellites;
    public int speed;
    public int status = 0;
    public DateTime dateTime;
    public int age;
    public boolean ready;
    public boolean timeValid;

    public GpsFix() {
        this.position = new ProjectedPoint();
        this.dateTime = new DateTime();
        this.satelliteIds = new int[12];
        this.satellites = new GpsSatellite[12];
    }

    /**
     * status 2 counts as a fix only once ready is set; isLocked checks status alone.
     */
    public final boolean hasFix() {
        return this.ready && this.status == 2;
    }

    public final boolean isReliable() {
        return this.hasFix() && this.fixQuality >= 2;
    }

    public final boolean isLocked() {
        return this.status == 2;
    }

    public final boolean isLowLevel() {
        return this.satellitesUsed <= 3;
    }

    /**
     * Example: setDirection(120) stores 8880 in both fields and getHeading returns 120.
     */
    public final void setDirection(int direction) {
        this.headingAngle = this.courseAngle = 9000 - direction;
        this.directionSet = true;
    }

    public final int getHeading() {
        return 9000 - this.headingAngle;
    }

    public final int getCourse() {
        return 9000 - this.courseAngle;
    }

    /**
     * Codes run from worst to best: 4 when status is 0, 3 without a reliable fix, and then by
     * satellites used. A reliable fix with 3 satellites gives 2, with 4 gives 1, and with 5 or
     * more gives 0.
     */
    public final int getAlertCode() {
        if (this.status == 0) {
            return 4;
        }
        if (!this.isReliable()) {
            return 3;
        }
        if (this.satellitesUsed < 4) {
            return 2;
        }
        if (this.satellitesUsed < 5) {
            return 1;
        }
        return 0;
    }

    public final String getSpeedText() {
        return new StringBuffer().append(Utils.formatDecimal(this.speed, 1000, 1)).append(" kmh").toString();
    }

    /**
     * status 2 falls through to the status 1 message unless the fix is reliable, in which case the
     * break leads to null. Statuses 0 and 5, and any other value, also give null.
     */
    public final String getStatusMessage() {
        switch (this.status) {
            case 4: {
                return Strings.getLabel(140);
            }
            case 3: {
                return Strings.getLabel(141);
            }
            case 2: {
                if (this.isReliable()) break;
            }
            case 1: {
                return Strings.getLabel(143);
            }
            case 6: {
                return Strings.getLabel(142);
            }
        }
        return null;
    }

    public final String getTimeText() {
        if (this.timeValid) {
            return new StringBuffer().append(this.dateTime.format()).append(" GMT+0").toString();
        }
        return "---";
    }

    // time is hhmmss with fractional seconds, date is ddmmyy
    public final void parseDateTime(String time, String date) {
        // Example: if parseScaled gives 123456789 for "123456.789", millis is 789, second 56,
        // minute 34 and hour 12.
        int scaledTime = Utils.parseScaled(time, 1000);
        int millis = scaledTime % 1000;
        int hhmmss = scaledTime / 1000;
        int second = hhmmss % 100;
        int minute = hhmmss / 100 % 100;
        int hour = hhmmss / 10000 % 100;
        int ddmmyy = Utils.parseInt(date);
        int shortYear = ddmmyy % 100;
        int month = ddmmyy / 100 % 100;
        int day = ddmmyy / 10000 % 100;
        // Two-digit years below 50 go into the 2000s and the rest into the 1900s.
        int year = shortYear < 50 ? 2000 : 1900;
        year += shortYear;
        // An out-of-range field leaves dateTime untouched and only clears timeValid, so
        // getTimeText then shows dashes. Days are checked against 31 for every month.
        if (month < 1 || month > 12 || day < 1 || day > 31 || hour < 0 || hour > 23 || minute < 0 || minute > 59 || second < 0 || second > 59) {
            this.timeValid = false;
            return;
        }
        this.timeValid = true;
        this.dateTime.millis = millis;
        this.dateTime.second = second;
        this.dateTime.minute = minute;
        this.dateTime.hour = hour;
        this.dateTime.day = day;
        this.dateTime.month = month;
        this.dateTime.year = year;
    }

    public final void setReady(boolean ready) {
        // Forces values that make hasFix and isReliable true and getAlertCode return 0.
        if (ready) {
            this.ready = true;
            this.status = 2;
            this.fixQuality = 3;
            this.satellitesUsed = 12;
            return;
        }
        this.ready = false;
    }
}
