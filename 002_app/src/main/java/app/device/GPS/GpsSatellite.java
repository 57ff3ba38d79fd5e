package app.device.GPS;

/**
 * One satellite in view. Azimuth and elevation are in hundredths of a degree; elevation 9000 is
 * straight overhead.
 */
public final class GpsSatellite {
    public int id;
    public int azimuth;
    public int elevation;
}
