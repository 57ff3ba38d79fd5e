package math;

import app.device.RecordStorage;
import app.device.Utils;

/**
 * Angle in 1e-5 degrees (total) with a cached breakdown into hemisphere, degrees, minutes and
 * seconds. decomposed says whether that breakdown matches total; writing the public fields
 * directly does not update it.
 */
public final class Angle
{
	public boolean isLatitude;
	private boolean decomposed;
	public int total;
	public char hemisphere;
	public int sign;
	public int degrees;
	public int degreeFraction;
	public int minutes;
	public int minuteFraction;
	public int seconds;
	public int secondFraction;

	public Angle(int total, boolean isLatitude)
	{
		this.isLatitude = isLatitude;
		setTotal(total);
	}

//-----------------------------------------------------------------construct
	public Angle(boolean isLatitude)
	{
		this.isLatitude = isLatitude;
	}

//-----------------------------------------------------------------construct
	private char hemisphereLetter()
	{
		if (total < 0)
			return isLatitude ? 'S' : 'W';
		else 
			return isLatitude ? 'N' : 'E';
	}

//-----------------------------------------------------------------hemisphereLetter
	private void decompose()
	{
		if (!decomposed)
		{
			final int SCALE = 100000;
			hemisphere = hemisphereLetter();
			degrees = total / SCALE;
			degreeFraction = total % SCALE;
			// Java / and % truncate toward zero, so both parts of a negative total come out
			// negative and are flipped here. For -123456 this gives sign -1, degrees 1,
			// degreeFraction 23456, then 14 minutes and 4 seconds, with secondFraction 41600.
			if (total < 0)
			{
				sign = -1;
				degrees = -degrees;
				degreeFraction = -degreeFraction;
			}
			else 
				sign = 1;
			minutes = 60 * degreeFraction;
			minuteFraction = minutes % SCALE;
			minutes = minutes / SCALE;
			seconds = 60 * minuteFraction;
			secondFraction = seconds % SCALE;
			seconds = seconds / SCALE;
			decomposed = true;
		}
	}

//-----------------------------------------------------------------decompose
	public final int setFromDms(int deg, int min, int sec, char hemi)
	{
		degrees = deg;
		minutes = min;
		seconds = sec;
		degreeFraction = min * 100000 / 60 + sec * 100000 / 3600;
		minuteFraction = sec * 100000 / 60;
		secondFraction = 0;
		hemisphere = hemi;
		sign = hemisphere == 'W' || hemisphere == 'S' ? -1 : 1;
		final int SCALE = 100000;
		// Each term is truncated separately, so 52°9'22" gives 5200000 + 15000 + 611 = 5215611.
		// secondFraction is 0, so the last term adds nothing. Any hemi other than W or S counts as
		// positive, and hemi is stored as given.
		total = degrees * SCALE + minutes * SCALE / 60 + seconds * SCALE / 3600
				+ secondFraction * SCALE / 360000;
		total *= sign;
		decomposed = true;
		return total;
	}

//-----------------------------------------------------------------setFromDms
	public final int setFromCompact(int compact, String hemiStr)
	{
		// Degrees sit above 1e6 and minutes with four decimals sit below. For 52093650: 52°,
		// 9.3650', 21.90" gives 5215608. Here degreeFraction keeps this packed remainder, not a
		// fraction of a degree, so the breakdown is marked stale and toString redoes it.
		int degreeFraction = compact % 1000000;
		int degrees = compact / 1000000;
		int minuteFraction = degreeFraction % 10000;
		int minutes = degreeFraction / 10000;
		int secondsTimes100 = 6000 * minuteFraction / 10000;
		int secondFraction = secondsTimes100 % 100;
		int seconds = secondsTimes100 / 100;
		this.degrees = degrees;
		this.minutes = minutes;
		this.seconds = seconds;
		this.degreeFraction = degreeFraction;
		this.minuteFraction = minuteFraction;
		this.secondFraction = secondFraction;
		// An empty string, or any letter but S (latitude) or W (longitude), falls back to N or E.
		// A null string throws.
		hemisphere = hemiStr.length() > 0 ? hemiStr.charAt(0) : '\0';
		if (isLatitude)
		{
			if (hemisphere != 'S')
				hemisphere = 'N';
		}
		else if (hemisphere != 'W')
			hemisphere = 'E';
		sign = hemisphere == 'W' || hemisphere == 'S' ? -1 : 1;
		final int SCALE = 100000;
		total = degrees * SCALE + minutes * SCALE / 60 + seconds * SCALE / 3600
				+ secondFraction * SCALE / 360000;
		total *= sign;
		decomposed = false;
		return total;
	}

//-----------------------------------------------------------------setFromCompact
	private int setTotal(int total)
	{
		this.total = total;
		decomposed = false;
		return this.total;
	}

//-----------------------------------------------------------------setTotal
	private String formatAs(int format)
	{
		decompose();
		switch (format)
		{
		case 0:
		{
			// secondFraction is in 1e-5 seconds, so dividing by 10000 leaves one decimal. Dividing
			// minuteFraction by 10 leaves four.
			return Utils.formatPadded(degrees, 3, 0) + "\u00b0" + Utils.formatPadded(minutes, 2, 0)
					+ "'" + Utils.formatPadded(seconds, 2, 0) + "."
					+ Utils.formatPadded(secondFraction / 10000, 1, 0) + "\" " + hemisphere;
		}
		case 1:
		{
			return Utils.formatPadded(degrees, 3, 0) + "\u00b0" + Utils.formatPadded(minutes, 2, 0)
					+ "." + Utils.formatPadded(minuteFraction / 10, 4, 0) + "' " + hemisphere;
		}
		case 2:
		{
			return Utils.formatPadded(degrees, 3, 0) + "." + Utils.formatPadded(degreeFraction, 5, 0)
					+ " " + hemisphere;
		}
		case 3:
		{
			return (sign < 0 ? "-" : "") + Utils.formatPadded(degrees, 3, 0) + "."
					+ Utils.formatPadded(degreeFraction, 5, 0);
		}
		default:
		{
			return "ERR";
		}
		}
	}

//-----------------------------------------------------------------formatAs
	public final String toString()
	{
		// The format is read from RecordStorage.coordinateFormat on every call. Values outside 0 to
		// 3 give "ERR".
		return formatAs(RecordStorage.coordinateFormat);
	}

//-----------------------------------------------------------------toString
}

//=============================================================Angle
