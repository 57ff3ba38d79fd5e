/*
 * Converts a point between latitude/longitude in 1e-5 degrees, inherited from GeoPoint, and a grid
 * of easting and northing. The side set last is the source, and the other side is filled in when
 * needed. Going to the grid, latLonToOffsets applies a linear correction to the angles, then
 * offsetsToGrid evaluates two polynomial series around a fixed origin. Going back, gridToOffsets
 * evaluates the reverse series and offsetsToLatLon undoes the correction. The flags latLonValid
 * and gridValid record which side is current, and the getters call ensureGrid or ensureLatLon
 * before reading. All series work runs in FixedPoint scratch fields owned by the instance, which
 * each conversion overwrites.
 */
package math;

public final class ProjectedPoint extends GeoPoint
{
	// Series origin, in 1e-5 degrees
	private static final FixedPoint NEG_LON_ORIGIN = new FixedPoint(-5387638889L, -4L);
	/**
	 * The negated origins are added to subtract the origin before the forward series, and the
	 * positive ones are added back after the reverse series.
	 */
	private static final FixedPoint NEG_LAT_ORIGIN = new FixedPoint(-52156160556L, -4L);
	private static final FixedPoint LON_ORIGIN = new FixedPoint(5387638889L, -4L);
	private static final FixedPoint LAT_ORIGIN = new FixedPoint(52156160556L, -4L);
	// Lat/lon to grid coefficients; the digits are the powers of the latitude and longitude offsets
	private static final FixedPoint COEF_EAST_01 = new FixedPoint(19006698903L, -5L);
	private static final FixedPoint COEF_EAST_11 = new FixedPoint(-1183085831L, -5L);
	private static final FixedPoint COEF_EAST_21 = new FixedPoint(-11419754L, -5L);
	private static final FixedPoint COEF_EAST_03 = new FixedPoint(-3238360L, -5L);
	private static final FixedPoint COEF_EAST_31 = new FixedPoint(-234078L, -5L);
	private static final FixedPoint COEF_EAST_13 = new FixedPoint(-60639L, -5L);
	private static final FixedPoint COEF_EAST_23 = new FixedPoint(15774L, -5L);
	private static final FixedPoint COEF_EAST_41 = new FixedPoint(-4158L, -5L);
	private static final FixedPoint COEF_EAST_05 = new FixedPoint(-661L, -5L);
	/**
	 * In the forward series the easting sums only odd powers of the longitude argument and the
	 * northing only even ones. Apart from rounding, flipping the sign of that argument therefore
	 * mirrors the easting about 155000 and leaves the northing unchanged.
	 */
	private static final FixedPoint COEF_NORTH_10 = new FixedPoint(30902031810L, -5L);
	private static final FixedPoint COEF_NORTH_02 = new FixedPoint(363836193L, -5L);
	private static final FixedPoint COEF_NORTH_12 = new FixedPoint(-15795222L, -5L);
	private static final FixedPoint COEF_NORTH_20 = new FixedPoint(7297141L, -5L);
	private static final FixedPoint COEF_NORTH_30 = new FixedPoint(5979734L, -5L);
	private static final FixedPoint COEF_NORTH_22 = new FixedPoint(-643481L, -5L);
	private static final FixedPoint COEF_NORTH_04 = new FixedPoint(9351L, -5L);
	private static final FixedPoint COEF_NORTH_32 = new FixedPoint(-7379L, -5L);
	private static final FixedPoint COEF_NORTH_14 = new FixedPoint(-5419L, -5L);
	private static final FixedPoint COEF_NORTH_40 = new FixedPoint(-3444L, -5L);
	// Unit conversions between stored values and series arguments
	private static final FixedPoint ANGLE_TO_SERIES = new FixedPoint(36L, -7L);
	/**
	 * ANGLE_TO_SERIES turns an offset in 1e-5 degrees into a forward-series argument, and
	 * SERIES_TO_ANGLE turns a reverse-series result back into 1e-5 degrees. GRID_TO_SERIES does
	 * the first job for scaled grid offsets.
	 */
	private static final FixedPoint SERIES_TO_ANGLE = new FixedPoint(27777777778L, -9L);
	private static final FixedPoint GRID_TO_SERIES = new FixedPoint(1L, -5L);
	// Grid to lat/lon coefficients; the digits are the powers of the easting and northing offsets
	private static final FixedPoint COEF_LAT_01 = new FixedPoint(32360331637L, -7L);
	/**
	 * In the reverse series the longitude sums only odd powers of the easting argument and the
	 * latitude only even ones.
	 */
	private static final FixedPoint COEF_LAT_20 = new FixedPoint(-325915821L, -7L);
	private static final FixedPoint COEF_LAT_02 = new FixedPoint(-2472814L, -7L);
	private static final FixedPoint COEF_LAT_21 = new FixedPoint(-8501341L, -7L);
	private static final FixedPoint COEF_LAT_03 = new FixedPoint(-655238L, -7L);
	private static final FixedPoint COEF_LAT_22 = new FixedPoint(-171137L, -7L);
	private static final FixedPoint COEF_LAT_40 = new FixedPoint(52771L, -7L);
	private static final FixedPoint COEF_LAT_23 = new FixedPoint(-3859L, -7L);
	private static final FixedPoint COEF_LAT_41 = new FixedPoint(3314L, -7L);
	private static final FixedPoint COEF_LAT_04 = new FixedPoint(371L, -7L);
	private static final FixedPoint COEF_LAT_42 = new FixedPoint(143L, -7L);
	private static final FixedPoint COEF_LAT_24 = new FixedPoint(-90L, -7L);
	private static final FixedPoint COEF_LON_10 = new FixedPoint(52613028966L, -7L);
	private static final FixedPoint COEF_LON_11 = new FixedPoint(1059780241L, -7L);
	private static final FixedPoint COEF_LON_12 = new FixedPoint(24576469L, -7L);
	private static final FixedPoint COEF_LON_30 = new FixedPoint(-8192156L, -7L);
	private static final FixedPoint COEF_LON_31 = new FixedPoint(-560092L, -7L);
	private static final FixedPoint COEF_LON_13 = new FixedPoint(560089L, -7L);
	private static final FixedPoint COEF_LON_32 = new FixedPoint(-25614L, -7L);
	private static final FixedPoint COEF_LON_14 = new FixedPoint(12770L, -7L);
	private static final FixedPoint COEF_LON_50 = new FixedPoint(2574L, -7L);
	private static final FixedPoint COEF_LON_33 = new FixedPoint(-973L, -7L);
	private static final FixedPoint COEF_LON_51 = new FixedPoint(293L, -7L);
	private static final FixedPoint COEF_LON_15 = new FixedPoint(291L, -7L);
	/**
	 * Angles in 1e-5 degrees after the linear correction, passed between the two halves of each
	 * conversion. latLonToOffsets and gridToOffsets write them; offsetsToGrid and offsetsToLatLon
	 * read them.
	 */
	private long latOffset, lonOffset;
	/**
	 * Powers one to five of the series arguments, rebuilt by every conversion. In the reverse
	 * direction the lon fields hold powers of the easting argument and the lat fields hold powers
	 * of the northing argument.
	 */
	private FixedPoint latPow1, latPow2, latPow3, latPow4, latPow5;
	private FixedPoint lonPow1;
	private FixedPoint lonPow2;
	private FixedPoint lonPow3;
	private FixedPoint lonPow4;
	private FixedPoint lonPow5;
	/**
	 * A setter marks its own side valid and the other side stale. A getter on a stale side
	 * recomputes it from the valid side and then marks it valid.
	 */
	public boolean latLonValid;
	private boolean gridValid;
	/**
	 * Created on first use by the DMS or compact setters and reused afterwards; only the signed
	 * total it returns is kept.
	 */
	private Angle latitudeConverter;
	private Angle longitudeConverter;
	/**
	 * Grid values divided by 10, the units to which the series offsets 155000 and 463000 apply.
	 */
	private long gridEastingScaled;
	private long gridNorthingScaled;
	/**
	 * Series accumulators; after gridToOffsets they hold longitude and latitude, not grid values.
	 */
	private FixedPoint eastingSeries;
	private FixedPoint northingSeries;
	/**
	 * Scratch for one series term, reused for every term of every series.
	 */
	private FixedPoint seriesTerm = new FixedPoint();
	/**
	 * Grid values in full units; when derived from lat/lon they are always multiples of 10.
	 */
	private int easting;
	private int northing;

	/**
	 * Takes the other point's angles as the source and leaves the grid to be computed by the first
	 * grid getter.
	 */
	public ProjectedPoint(GeoPoint other)
	{
		eastingSeries = new FixedPoint();
		northingSeries = new FixedPoint();
		latPow1 = new FixedPoint();
		latPow2 = new FixedPoint();
		latPow3 = new FixedPoint();
		latPow4 = new FixedPoint();
		latPow5 = new FixedPoint();
		lonPow1 = new FixedPoint();
		lonPow2 = new FixedPoint();
		lonPow3 = new FixedPoint();
		lonPow4 = new FixedPoint();
		lonPow5 = new FixedPoint();
		longitude = other.longitude;
		latitude = other.latitude;
		gridValid = false;
		latLonValid = true;
	}

//-----------------------------------------------------------------construct

	public ProjectedPoint()
	{
		// Neither side is valid, so the first getter on either side converts from the other side's
		// zero defaults. getEasting converts from longitude and latitude 0, and getLongitude from
		// easting and northing 0.
		eastingSeries = new FixedPoint();
		northingSeries = new FixedPoint();
		latPow1 = new FixedPoint();
		latPow2 = new FixedPoint();
		latPow3 = new FixedPoint();
		latPow4 = new FixedPoint();
		latPow5 = new FixedPoint();
		lonPow1 = new FixedPoint();
		lonPow2 = new FixedPoint();
		lonPow3 = new FixedPoint();
		lonPow4 = new FixedPoint();
		lonPow5 = new FixedPoint();
		gridValid = false;
		latLonValid = false;
	}

//-----------------------------------------------------------------construct
	private void offsetsToGrid()
	{
		// Forward argument: subtract the origin from each offset, then scale into series units.
		lonPow1.set(lonOffset);
		lonPow1.add(NEG_LON_ORIGIN);
		lonPow1.multiply(ANGLE_TO_SERIES);
		latPow1.set(latOffset);
		latPow1.add(NEG_LAT_ORIGIN);
		latPow1.multiply(ANGLE_TO_SERIES);
		// Each power multiplies the one before it, so this order must hold. The latitude powers
		// stop at four, the highest this series uses.
		lonPow2.copyFrom(lonPow1);
		lonPow2.multiply(lonPow1);
		lonPow3.copyFrom(lonPow2);
		lonPow3.multiply(lonPow1);
		lonPow4.copyFrom(lonPow3);
		lonPow4.multiply(lonPow1);
		lonPow5.copyFrom(lonPow4);
		lonPow5.multiply(lonPow1);
		latPow2.copyFrom(latPow1);
		latPow2.multiply(latPow1);
		latPow3.copyFrom(latPow2);
		latPow3.multiply(latPow1);
		latPow4.copyFrom(latPow3);
		latPow4.multiply(latPow1);
		eastingSeries.set(0L);
		// multiply changes seriesTerm in place, so each shared static coefficient is copied in
		// first and is never multiplied itself. The sum restarts from 0 on every call.
		seriesTerm.copyFrom(COEF_EAST_01);
		seriesTerm.multiply(lonPow1);
		eastingSeries.add(seriesTerm);
		seriesTerm.copyFrom(COEF_EAST_11);
		seriesTerm.multiply(latPow1);
		seriesTerm.multiply(lonPow1);
		eastingSeries.add(seriesTerm);
		seriesTerm.copyFrom(COEF_EAST_21);
		seriesTerm.multiply(latPow2);
		seriesTerm.multiply(lonPow1);
		eastingSeries.add(seriesTerm);
		seriesTerm.copyFrom(COEF_EAST_03);
		seriesTerm.multiply(lonPow3);
		eastingSeries.add(seriesTerm);
		seriesTerm.copyFrom(COEF_EAST_31);
		seriesTerm.multiply(latPow3);
		seriesTerm.multiply(lonPow1);
		eastingSeries.add(seriesTerm);
		seriesTerm.copyFrom(COEF_EAST_13);
		seriesTerm.multiply(latPow1);
		seriesTerm.multiply(lonPow3);
		eastingSeries.add(seriesTerm);
		seriesTerm.copyFrom(COEF_EAST_23);
		seriesTerm.multiply(latPow2);
		seriesTerm.multiply(lonPow3);
		eastingSeries.add(seriesTerm);
		seriesTerm.copyFrom(COEF_EAST_41);
		seriesTerm.multiply(latPow4);
		seriesTerm.multiply(lonPow1);
		eastingSeries.add(seriesTerm);
		seriesTerm.copyFrom(COEF_EAST_05);
		seriesTerm.multiply(lonPow5);
		eastingSeries.add(seriesTerm);
		northingSeries.set(0L);
		seriesTerm.copyFrom(COEF_NORTH_10);
		seriesTerm.multiply(latPow1);
		northingSeries.add(seriesTerm);
		seriesTerm.copyFrom(COEF_NORTH_20);
		seriesTerm.multiply(latPow2);
		northingSeries.add(seriesTerm);
		seriesTerm.copyFrom(COEF_NORTH_02);
		seriesTerm.multiply(lonPow2);
		northingSeries.add(seriesTerm);
		seriesTerm.copyFrom(COEF_NORTH_12);
		seriesTerm.multiply(latPow1);
		seriesTerm.multiply(lonPow2);
		northingSeries.add(seriesTerm);
		seriesTerm.copyFrom(COEF_NORTH_30);
		seriesTerm.multiply(latPow3);
		northingSeries.add(seriesTerm);
		seriesTerm.copyFrom(COEF_NORTH_22);
		seriesTerm.multiply(latPow2);
		seriesTerm.multiply(lonPow2);
		northingSeries.add(seriesTerm);
		seriesTerm.copyFrom(COEF_NORTH_40);
		seriesTerm.multiply(latPow4);
		northingSeries.add(seriesTerm);
		seriesTerm.copyFrom(COEF_NORTH_04);
		seriesTerm.multiply(lonPow4);
		northingSeries.add(seriesTerm);
		seriesTerm.copyFrom(COEF_NORTH_32);
		seriesTerm.multiply(latPow3);
		seriesTerm.multiply(lonPow2);
		northingSeries.add(seriesTerm);
		seriesTerm.copyFrom(COEF_NORTH_14);
		seriesTerm.multiply(latPow1);
		seriesTerm.multiply(lonPow4);
		northingSeries.add(seriesTerm);
		// The series results, taken as longs, are added to the fixed grid offsets and are still in
		// divided-by-10 grid units.
		gridEastingScaled = 155000L + eastingSeries.longValue();
		gridNorthingScaled = 463000L + northingSeries.longValue();
	}

//-----------------------------------------------------------------offsetsToGrid
	private void offsetsToLatLon()
	{
		// Adds back the same linear correction that latLonToOffsets subtracted, but evaluated at
		// the offset angles rather than the original ones. For offsets 500037 and 5200096 the
		// corrections are -3790711095 and -9687329169, which truncate to -37 and -96 and give back
		// longitude 500000 and latitude 5200000.
		long lonOff = lonOffset;
		long latOff = latOffset;
		long scale = 100000;
		longitude = (int) (lonOff + (-37902 * scale - 14667 * (lonOff - 5 * scale) + 329 * (latOff - 52 * scale))
				/ 100000000L);
		latitude = (int) (latOff + (-96862 * scale - 125 * (lonOff - 5 * scale) - 11714 * (latOff - 52 * scale))
				/ 100000000L);
	}

//-----------------------------------------------------------------offsetsToLatLon
	private void gridToOffsets()
	{
		// Reverse argument: grid offsets from the fixed grid origin, scaled into series units.
		// Unlike the forward direction, all five latitude powers are needed here.
		lonPow1.set(gridEastingScaled - 155000L);
		lonPow1.multiply(GRID_TO_SERIES);
		latPow1.set(gridNorthingScaled - 463000L);
		latPow1.multiply(GRID_TO_SERIES);
		lonPow2.copyFrom(lonPow1);
		lonPow2.multiply(lonPow1);
		lonPow3.copyFrom(lonPow2);
		lonPow3.multiply(lonPow1);
		lonPow4.copyFrom(lonPow3);
		lonPow4.multiply(lonPow1);
		lonPow5.copyFrom(lonPow4);
		lonPow5.multiply(lonPow1);
		latPow2.copyFrom(latPow1);
		latPow2.multiply(latPow1);
		latPow3.copyFrom(latPow2);
		latPow3.multiply(latPow1);
		latPow4.copyFrom(latPow3);
		latPow4.multiply(latPow1);
		latPow5.copyFrom(latPow4);
		latPow5.multiply(latPow1);
		eastingSeries.set(0L);
		seriesTerm.copyFrom(COEF_LON_10);
		seriesTerm.multiply(lonPow1);
		eastingSeries.add(seriesTerm);
		seriesTerm.copyFrom(COEF_LON_11);
		seriesTerm.multiply(lonPow1);
		seriesTerm.multiply(latPow1);
		eastingSeries.add(seriesTerm);
		seriesTerm.copyFrom(COEF_LON_30);
		seriesTerm.multiply(lonPow3);
		eastingSeries.add(seriesTerm);
		seriesTerm.copyFrom(COEF_LON_12);
		seriesTerm.multiply(lonPow1);
		seriesTerm.multiply(latPow2);
		eastingSeries.add(seriesTerm);
		seriesTerm.copyFrom(COEF_LON_31);
		seriesTerm.multiply(lonPow3);
		seriesTerm.multiply(latPow1);
		eastingSeries.add(seriesTerm);
		seriesTerm.copyFrom(COEF_LON_13);
		seriesTerm.multiply(lonPow1);
		seriesTerm.multiply(latPow3);
		eastingSeries.add(seriesTerm);
		seriesTerm.copyFrom(COEF_LON_50);
		seriesTerm.multiply(lonPow5);
		eastingSeries.add(seriesTerm);
		seriesTerm.copyFrom(COEF_LON_32);
		seriesTerm.multiply(lonPow3);
		seriesTerm.multiply(latPow2);
		eastingSeries.add(seriesTerm);
		seriesTerm.copyFrom(COEF_LON_14);
		seriesTerm.multiply(lonPow1);
		seriesTerm.multiply(latPow4);
		eastingSeries.add(seriesTerm);
		seriesTerm.copyFrom(COEF_LON_51);
		seriesTerm.multiply(lonPow5);
		seriesTerm.multiply(latPow1);
		eastingSeries.add(seriesTerm);
		seriesTerm.copyFrom(COEF_LON_33);
		seriesTerm.multiply(lonPow3);
		seriesTerm.multiply(latPow3);
		eastingSeries.add(seriesTerm);
		seriesTerm.copyFrom(COEF_LON_15);
		seriesTerm.multiply(lonPow1);
		seriesTerm.multiply(latPow5);
		eastingSeries.add(seriesTerm);
		northingSeries.set(0L);
		seriesTerm.copyFrom(COEF_LAT_01);
		seriesTerm.multiply(latPow1);
		northingSeries.add(seriesTerm);
		seriesTerm.copyFrom(COEF_LAT_20);
		seriesTerm.multiply(lonPow2);
		northingSeries.add(seriesTerm);
		seriesTerm.copyFrom(COEF_LAT_02);
		seriesTerm.multiply(latPow2);
		northingSeries.add(seriesTerm);
		seriesTerm.copyFrom(COEF_LAT_21);
		seriesTerm.multiply(lonPow2);
		seriesTerm.multiply(latPow1);
		northingSeries.add(seriesTerm);
		seriesTerm.copyFrom(COEF_LAT_03);
		seriesTerm.multiply(latPow3);
		northingSeries.add(seriesTerm);
		seriesTerm.copyFrom(COEF_LAT_40);
		seriesTerm.multiply(lonPow4);
		northingSeries.add(seriesTerm);
		seriesTerm.copyFrom(COEF_LAT_22);
		seriesTerm.multiply(lonPow2);
		seriesTerm.multiply(latPow2);
		northingSeries.add(seriesTerm);
		seriesTerm.copyFrom(COEF_LAT_04);
		seriesTerm.multiply(latPow4);
		northingSeries.add(seriesTerm);
		seriesTerm.copyFrom(COEF_LAT_41);
		seriesTerm.multiply(lonPow4);
		seriesTerm.multiply(latPow1);
		northingSeries.add(seriesTerm);
		seriesTerm.copyFrom(COEF_LAT_23);
		seriesTerm.multiply(lonPow2);
		seriesTerm.multiply(latPow3);
		northingSeries.add(seriesTerm);
		seriesTerm.copyFrom(COEF_LAT_42);
		seriesTerm.multiply(lonPow4);
		seriesTerm.multiply(latPow2);
		northingSeries.add(seriesTerm);
		seriesTerm.copyFrom(COEF_LAT_24);
		seriesTerm.multiply(lonPow2);
		seriesTerm.multiply(latPow4);
		northingSeries.add(seriesTerm);
		// Scales both sums back to 1e-5 degrees and adds the origin. The results are offset angles
		// that offsetsToLatLon still has to correct.
		eastingSeries.multiply(SERIES_TO_ANGLE);
		eastingSeries.add(LON_ORIGIN);
		northingSeries.multiply(SERIES_TO_ANGLE);
		northingSeries.add(LAT_ORIGIN);
		lonOffset = eastingSeries.longValue();
		latOffset = northingSeries.longValue();
	}

//-----------------------------------------------------------------gridToOffsets
	private void latLonToOffsets()
	{
		long lon = longitude;
		long lat = latitude;
		long scale = 100000;
		// scale is a long, so the products stay in long arithmetic; -96862 times 100000 alone is
		// beyond int range. Division truncates toward zero. For example, longitude 500000 and
		// latitude 5200000 give corrections -3790200000 and -9686200000, which divide to -37 and
		// -96, so the offsets are 500037 and 5200096.
		lonOffset = lon - (-37902 * scale - 14667 * (lon - 5 * scale) + 329 * (lat - 52 * scale))
				/ 100000000L;
		latOffset = lat - (-96862 * scale - 125 * (lon - 5 * scale) - 11714 * (lat - 52 * scale))
				/ 100000000L;
	}

//-----------------------------------------------------------------latLonToOffsets
	public final void setGrid(int gridEasting, int gridNorthing)
	{
		// Stores the grid as the source and converts to lat/lon at once rather than on first read.
		easting = gridEasting;
		northing = gridNorthing;
		gridValid = true;
		latLonValid = false;
		ensureLatLon();
	}

//-----------------------------------------------------------------setGrid
	public final void setLatLon(int lon, int lat)
	{
		// Works like setGrid in the other direction: the grid is computed immediately.
		longitude = lon;
		latitude = lat;
		gridValid = false;
		latLonValid = true;
		ensureGrid();
	}

//-----------------------------------------------------------------setLatLon
	public final int getEasting()
	{
		// Recomputes the grid first if a lat/lon setter left it stale.
		ensureGrid();
		return easting;
	}

//-----------------------------------------------------------------getEasting
	public final int getNorthing()
	{
		ensureGrid();
		return northing;
	}

//-----------------------------------------------------------------getNorthing
	public final int getLongitude()
	{
		ensureLatLon();
		return longitude;
	}

//-----------------------------------------------------------------getLongitude
	public final int getLatitude()
	{
		ensureLatLon();
		return latitude;
	}

//-----------------------------------------------------------------getLatitude
	public final int getX(boolean latLon)
	{
		// Chooses between the angle axes and the grid axes; each goes through its getter, so a
		// stale side is brought up to date.
		if (latLon)
			return getLongitude();
		else
			return getEasting();
	}

//-----------------------------------------------------------------getX
	public final int getY(boolean latLon)
	{
		if (latLon)
			return getLatitude();
		else
			return getNorthing();
	}

//-----------------------------------------------------------------getY
	public final void setLatitudeDms(int deg, int min, int sec, char hemi)
	{
		// The converter's returned total takes its sign from the hemisphere letter, with S giving
		// a negative latitude. Only the latitude is replaced; the longitude is kept, and the grid
		// is marked stale without being recomputed.
		if (latitudeConverter == null)
			latitudeConverter = new Angle(true);
		latitude = latitudeConverter.setFromDms(deg, min, sec, hemi);
		gridValid = false;
		latLonValid = true;
	}

//-----------------------------------------------------------------setLatitudeDms
	public final void setLatitudeCompact(int compact, String hemiStr)
	{
		if (latitudeConverter == null)
			latitudeConverter = new Angle(true);
		// Any hemisphere string not starting with S, including an empty one, gives a positive
		// latitude.
		latitude = latitudeConverter.setFromCompact(compact, hemiStr);
		gridValid = false;
		latLonValid = true;
	}

//-----------------------------------------------------------------setLatitudeCompact
	public final void setLongitudeDms(int deg, int min, int sec, char hemi)
	{
		if (longitudeConverter == null)
			longitudeConverter = new Angle(false);
		longitude = longitudeConverter.setFromDms(deg, min, sec, hemi);
		gridValid = false;
		latLonValid = true;
	}

//-----------------------------------------------------------------setLongitudeDms
	public final void setLongitudeCompact(int compact, String hemiStr)
	{
		if (longitudeConverter == null)
			longitudeConverter = new Angle(false);
		// For longitude, only a leading W gives a negative value.
		longitude = longitudeConverter.setFromCompact(compact, hemiStr);
		gridValid = false;
		latLonValid = true;
	}

//-----------------------------------------------------------------setLongitudeCompact
	public final void setCoordinates(int longitude, int latitude)
	{
		// Unlike GeoPoint's version, this also marks the grid stale so the next grid getter
		// recomputes it; nothing is converted here.
		this.longitude = longitude;
		this.latitude = latitude;
		gridValid = false;
		latLonValid = true;
	}

//-----------------------------------------------------------------setCoordinates
	public final void setLongitude(int longitude)
	{
		this.longitude = longitude;
		gridValid = false;
		latLonValid = true;
	}

//-----------------------------------------------------------------setLongitude
	public final void setLatitude(int latitude)
	{
		this.latitude = latitude;
		gridValid = false;
		latLonValid = true;
	}

//-----------------------------------------------------------------setLatitude
	private void ensureLatLon()
	{
		// Converts from the stored grid when lat/lon is stale: scale down, run the reverse series,
		// then undo the linear correction.
		if (latLonValid)
			return;
		else
		{
			// Integer division drops the last digit, so easting 1550007 and 1550000 both give
			// 155000. That value is the grid origin and makes the first series argument 0.
			gridEastingScaled = easting / 10;
			gridNorthingScaled = northing / 10;
			gridToOffsets();
			offsetsToLatLon();
			latLonValid = true;
		}
	}

//-----------------------------------------------------------------ensureLatLon
	private void ensureGrid()
	{
		if (gridValid)
			return;
		else
		{
			// The correction must run before the series, because offsetsToGrid reads the offsets
			// it writes.
			latLonToOffsets();
			offsetsToGrid();
			// The factor 10 restores full grid units, so derived grid values always end in 0.
			easting = (int) gridEastingScaled * 10;
			northing = (int) gridNorthingScaled * 10;
			gridValid = true;
		}
	}

//-----------------------------------------------------------------ensureGrid
	public final void setGridRaw(int gridEasting, int gridNorthing)
	{
		// Stores the grid without converting; lat/lon is left stale and is worked out by the first
		// lat/lon getter.
		easting = gridEasting;
		northing = gridNorthing;
		gridValid = true;
		latLonValid = false;
	}

//-----------------------------------------------------------------setGridRaw
}

//=============================================================ProjectedPoint
