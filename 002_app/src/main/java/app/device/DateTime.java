package app.device;

/**
 * A UTC date and time as read from the GPS (GpsFix.parseDateTime).
 */
public final class DateTime {
	public int year;
	public int month;
	public int day;
	public int hour;
	public int minute;
	public int second;
	public int millis;

	/** yyyy-mm-dd hh:mm:ss */
	public String format() {
		return year + "-" + Utils.formatPadded(month, 2, 0) + "-" + Utils.formatPadded(day, 2, 0) + " "
				+ Utils.formatPadded(hour, 2, 0) + ":" + Utils.formatPadded(minute, 2, 0) + ":"
				+ Utils.formatPadded(second, 2, 0);
	}

	/** Milliseconds since midnight. */
	public int getTimeOfDay() {
		return ((hour * 60 + minute) * 60 + second) * 1000 + millis;
	}

	/**
	 * Seconds as h:mm (below zero as 0:00), or as a time of day hh:mm, wrapping at midnight, when
	 * clock is true.
	 */
	public static String formatTime(int seconds, boolean clock) {
		if (clock) {
			seconds = (seconds % 86400 + 86400) % 86400;
		} else if (seconds < 0) {
			seconds = 0;
		}
		return Utils.formatPadded(seconds / 3600, clock ? 2 : 1, 0) + ":" + Utils.formatPadded(seconds / 60 % 60, 2, 0);
	}
}
