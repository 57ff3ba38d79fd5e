/*
 * Feeds NMEA sentences to GpsReader.parse and checks the GpsFix it fills: position, speed, course,
 * altitude, satellites and date, plus checksum rejection, void fixes and hemisphere signs. The fix
 * is shared by the reader and the test, so assertions read the fields the reader wrote.
 */
package app.device.GPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GpsReaderTest {
    private final GpsFix fix = new GpsFix();
    // a probe reader: its fix is not the tracker's, so nothing is handed on to the screens
    private final GpsReader reader = new GpsReader("btspp://0B1000000A01:1", fix);

    @Test
    public void fillsFixFromNmea() {
        // The sentences fill one fix in turn: RMC gives position, speed, course and date, GGA
        // altitude and the count of satellites used, GSA the 3D fix type and satellite ids, GSV
        // the satellites in view.
        assertTrue(reader.parse("$GPRMC,040349.95,A,5205.5467,N,00507.4934,E,32.4,50.9,171226,,,A*5A"));
        assertTrue(reader.parse("$GPGGA,040349.95,5205.5467,N,00507.4934,E,1,08,0.9,12.0,M,46.0,M,,*50"));
        assertTrue(reader.parse("$GPGSA,A,3,03,06,09,14,17,19,22,28,,,,,1.8,0.9,1.5*3B"));
        assertTrue(reader.parse("$GPGSV,2,2,08,17,51,180,34,19,60,225,35,22,69,270,36,28,78,315,37*79"));
        assertTrue(fix.hasFix());
        // 52 + 5.5467/60 = 52.09244 degrees, kept in hundred-thousandths; the longitude 5 +
        // 7.4934/60 = 5.12489 gives 512489.
        assertEquals(5209244, fix.position.getLatitude());
        assertEquals(512489, fix.position.getLongitude());
        // 32.4 knots * 1.852 = 60.0048 km/h, kept in thousandths as 60004.
        assertEquals(60004, fix.speed);
        // the satellite screen shows one decimal of the km/h: 60.004 is 60.0, not 60.4
        assertEquals("60.0 kmh", fix.getSpeedText());
        // Course, azimuth and elevation are kept in hundredths of a degree: 50.9 gives 5090 and
        // 180 gives 18000; altitude 12.0 m is kept in millimetres as 12000.
        assertEquals(5090, fix.getCourse());
        assertEquals(8, fix.satellitesUsed);
        assertEquals(3, fix.fixQuality);
        assertEquals(12000, fix.altitude);
        assertEquals(28, fix.satelliteIds[7]);
        assertEquals(8, fix.satellitesInView);
        assertEquals(17, fix.satellites[4].id);
        assertEquals(18000, fix.satellites[4].azimuth);
        assertEquals(5100, fix.satellites[4].elevation);
        assertEquals(4, fix.dateTime.hour);
        assertEquals(2026, fix.dateTime.year);
    }

    @Test
    public void rejectsBadChecksumAndKeepsVoidFixOff() {
        // The checksum 5B does not match the sentence, and a line without the leading $ is refused
        // too.
        assertFalse(reader.parse("$GPRMC,040349.95,A,5205.5467,N,00507.4934,E,32.4,50.9,171226,,,A*5B"));
        assertFalse(reader.parse("GPRMC,040349.95,A*5A"));
        assertFalse(fix.hasFix());
        // An RMC with status V parses but leaves the fix off.
        assertTrue(reader.parse("$GPRMC,040349.95,V,,,,,,,171226,,,N*7A"));
        assertFalse(fix.hasFix());
    }

    @Test
    public void southAndWestAreNegative() {
        // 33 degrees 30 minutes south is -33.5 degrees, giving -3350000; 70 degrees 15 minutes
        // west is -70.25, giving -7025000.
        assertEquals(-3350000, GpsReader.toDegrees("3330.0000", "S"));
        assertEquals(-7025000, GpsReader.toDegrees("07015.0000", "W"));
    }
}
