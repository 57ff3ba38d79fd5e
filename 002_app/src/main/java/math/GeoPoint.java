/*
 * Holds a longitude and a latitude as plain ints, which Angle treats as 1e-5 degrees, with
 * getters, setters and a copy into another point. Text output builds a fresh Angle per axis, so it
 * follows the coordinate format that Angle reads at each call. isPrecise tests the values against
 * a fixed box. The fields are protected, so subclasses such as ProjectedPoint read and write them
 * directly.
 */
package math;

public class GeoPoint
{
	protected int longitude;
	protected int latitude;

	public GeoPoint(int longitude, int latitude)
	{
		this.longitude = longitude;
		this.latitude = latitude;
	}

//-----------------------------------------------------------------construct
	public GeoPoint()
	{
	}

//-----------------------------------------------------------------construct
	public final void copyTo(GeoPoint other)
	{
		// Copies only the two protected fields, so extra state in a subclass, such as
		// ProjectedPoint's grid values, is not carried over.
		other.longitude = this.longitude;
		other.latitude = this.latitude;
	}

//-----------------------------------------------------------------copyTo
	public final Angle getLatitudeAngle()
	{
		// A new Angle is built on each call, so changing the returned object never changes this
		// point.
		return new Angle(latitude, true);
	}

//-----------------------------------------------------------------getLatitudeAngle
	public final Angle getLongitudeAngle()
	{
		return new Angle(longitude, false);
	}

//-----------------------------------------------------------------getLongitudeAngle
	public int getLongitude()
	{
		return longitude;
	}

//-----------------------------------------------------------------getLongitude
	public int getLatitude()
	{
		return latitude;
	}

//-----------------------------------------------------------------getLatitude
	public final boolean isPrecise()
	{
		// True only when longitude lies in -100000 to 800000 and latitude lies in 5000000 to
		// 6000000, bounds included. In Angle's units that is -1 to 8 degrees and 50 to 60 degrees.
		// Each failed test returns at once.
		if (longitude < -100000)
			return false;
		if (longitude > 800000)
			return false;
		if (latitude < 5000000)
			return false;
		if (latitude > 6000000)
			return false;
		return true;
	}

//-----------------------------------------------------------------isPrecise
	public void setCoordinates(int longitude, int latitude)
	{
		this.longitude = longitude;
		this.latitude = latitude;
	}

//-----------------------------------------------------------------setCoordinates
	public void setLongitude(int longitude)
	{
		this.longitude = longitude;
	}

//-----------------------------------------------------------------setLongitude
	public void setLatitude(int latitude)
	{
		this.latitude = latitude;
	}

//-----------------------------------------------------------------setLatitude
	public String toString()
	{
		// Longitude comes first, then latitude, separated by one space, each in the current Angle
		// format.
		return getLongitudeString() + " " + getLatitudeString();
	}

//-----------------------------------------------------------------toString
	public final String getLatitudeString()
	{
		return getLatitudeAngle().toString();
	}

//-----------------------------------------------------------------getLatitudeString
	public final String getLongitudeString()
	{
		return getLongitudeAngle().toString();
	}

//-----------------------------------------------------------------getLongitudeString
}
