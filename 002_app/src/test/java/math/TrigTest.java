/*
 * Checks the fixed-point helpers in Trig. Angles are hundredths of a degree and results are scaled
 * by the second argument; headings count clockwise with the first coordinate as north, and the
 * segment tests work on Vec2 points.
 */
package math;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TrigTest {

	private static Vec2 v(long x, long y) {
		Vec2 p = new Vec2();
		p.x = x;
		p.y = y;
		return p;
	}

	@Test
	public void sinCosAndDivide() {
		// 3000 is 30 degrees: sin 30° = 0.5 scaled by 1000 gives 500, and cos 30° gives 866.
		assertEquals(500, Trig.sin(3000, 1000, false));
		assertEquals(866, Trig.cos(3000, 1000, false));
		assertEquals(-1000, Trig.sin(-9000, 1000, false));
		// With the last argument true the scale is divided by cos 60° = 0.5 instead of multiplied,
		// giving 2000.
		assertEquals(2000, Trig.cos(6000, 1000, true));
		// between table entries
		assertEquals(713, Trig.sin(4550, 1000, false));
	}

	@Test
	public void headingIsClockwiseFromNorthInEveryQuadrant() {
		assertEquals(0, Trig.heading(100, 0));
		assertEquals(9000, Trig.heading(0, 100));
		assertEquals(13500, Trig.heading(-100, 100));
		assertEquals(18000, Trig.heading(-100, 0));
		assertEquals(27000, Trig.heading(0, -100));
		// 100/173 is about tan 30°, so the heading is near 3000; the delta of 5 leaves room for
		// rounding.
		assertEquals(3000, Trig.heading(173, 100), 5);
		assertEquals(0, Trig.heading(0, 0));
	}

	@Test
	public void headingDiffWrapsAround() {
		// The gap between 350° and 10° is the short 20 degrees across north, not 340; swapping the
		// two angles flips the sign.
		assertEquals(-2000, Trig.headingDiff(35000, 1000));
		assertEquals(2000, Trig.headingDiff(1000, 35000));
	}

	@Test
	public void bearingPointsUpWhenTargetIsAhead() {
		// heading east, target east: straight ahead; target north: to the left
		assertEquals(9000, Trig.bearing(v(0, 0), v(100, 0), 9000));
		assertEquals(18000, Trig.bearing(v(0, 0), v(0, 100), 9000));
	}

	@Test
	public void distanceAndNearestPointOnSegment() {
		// (1,2) to (4,6) is a 3-4-5 triangle, so the distance is 5 and its square 25.
		assertEquals(5, Trig.distance(v(1, 2), v(4, 6)));
		assertEquals(25, Trig.distanceSquared(v(1, 2), v(4, 6)));
		Vec2 out = new Vec2();
		// (5,7) drops straight down onto the segment at (5,0).
		Trig.projectOnSegment(v(5, 7), v(0, 0), v(10, 0), out);
		assertEquals(5, out.x);
		assertEquals(0, out.y);
		// beyond either end the end point is nearest
		Trig.projectOnSegment(v(-3, 1), v(0, 0), v(10, 0), out);
		assertEquals(0, out.x);
		Trig.projectOnSegment(v(13, 1), v(0, 0), v(10, 0), out);
		assertEquals(10, out.x);
	}
}
