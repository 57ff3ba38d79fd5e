/*
 * Formats Angle values in each coordinate format chosen by RecordStorage.coordinateFormat. The
 * static format is reset to 2 after every test.
 */
package math;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

import app.device.RecordStorage;

/** An angle as text in the coordinate formats (RecordStorage.coordinateFormat). */
public class AngleTest {

	@After
	public void defaultFormat() {
		RecordStorage.coordinateFormat = 2;
	}

	@Test
	public void degreesMinutesSecondsShowTheirFractionAsDecimalDegrees() {
		Angle a = new Angle(true);
		// 52° 9' 22" is 52 + 9/60 + 22/3600 = 52.156111, shown as 52.15611.
		a.setFromDms(52, 9, 22, 'N');
		RecordStorage.coordinateFormat = 2;
		assertEquals("052.15611 N", a.toString());
	}

	@Test
	public void aCompactValueShowsDegreesAndMinutes() {
		Angle a = new Angle(true);
		a.setFromCompact(52093650, "N"); // 52 degrees, 9.3650 minutes
		RecordStorage.coordinateFormat = 2;
		assertEquals("052.15608 N", a.toString());
		RecordStorage.coordinateFormat = 1;
		// 0.15608 × 60 = 9.3648, so the minutes match the decimal value shown above rather than
		// the 9.3650 passed in.
		assertEquals("052\u00b009.3648' N", a.toString());
	}

	@Test
	public void signedDecimalKeepsTheMinusSign() {
		RecordStorage.coordinateFormat = 3;
		// Format 3 keeps the sign; -50000 shows as -0.5 and -5250000 as -52.5.
		assertEquals("-000.50000", new Angle(-50000, false).toString());
		assertEquals("-052.50000", new Angle(-5250000, false).toString());
	}
}
