/*
 * Checks DateTime's text forms: a GPS timestamp with its time of day in milliseconds, and
 * formatTime as a duration or a 24-hour clock.
 */
package app.device;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DateTimeTest {

	@Test
	public void formatsGpsTime() {
		DateTime t = new DateTime();
		t.year = 2007;
		t.month = 3;
		t.day = 9;
		t.hour = 7;
		t.minute = 5;
		t.second = 4;
		t.millis = 250;
		assertEquals("2007-03-09 07:05:04", t.format());
		// 7*3600000 + 5*60000 + 4*1000 + 250 = 25504250 ms.
		assertEquals(25504250, t.getTimeOfDay());
	}

	@Test
	public void formatTimeAsDurationOrClock() {
		// 3900 s is 1 h 5 min; as a duration a negative time reads 0:00.
		assertEquals("1:05", DateTime.formatTime(3900, false));
		assertEquals("0:00", DateTime.formatTime(-60, false));
		// As a clock the time wraps at 86400 s: 90300 s gives 01:05 and -60 s gives 23:59.
		assertEquals("01:05", DateTime.formatTime(86400 + 3900, true));
		assertEquals("23:59", DateTime.formatTime(-60, true));
	}
}
