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
		StringBuffer sb = new StringBuffer().append(year);
		pad(sb.append('-'), month);
		pad(sb.append('-'), day);
		pad(sb.append(' '), hour);
		pad(sb.append(':'), minute);
		pad(sb.append(':'), second);
		return sb.toString();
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
		StringBuffer sb = new StringBuffer();
		if (clock && seconds < 36000) sb.append('0');
		pad(sb.append(seconds / 3600).append(':'), seconds / 60 % 60);
		return sb.toString();
	}

	private static void pad(StringBuffer sb, int value) {
		if (value < 10) sb.append('0');
		sb.append(value);
	}
}
