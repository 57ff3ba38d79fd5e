package app.device;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Fixed-point numbers as text and back. */
public class UtilsTest {

	@Test
	public void ratioKeepsTheFractionsLeadingZeros() {
		assertEquals("1.05", Utils.formatRatio(105, 100, 1, 2));
	}

	@Test
	public void negativeDecimalsParseWholly() {
		assertEquals(-12500, Utils.parseScaled("-12.5", 1000)); // a GPS altitude below sea level
		assertEquals(-500, Utils.parseScaled("-0.5", 1000));
	}
}
