package math;

/**
 * Integer trigonometry. Angles are in hundredths of a degree. sin and cos take the usual angle
 * from the x axis, counter-clockwise; heading gives a compass direction, clockwise from north
 * (grid y). Values are scaled by 65536 internally and looked up in a table of whole degrees.
 */
public final class Trig {
	private static final int ONE = 65536;
	private static final int[] SIN = {
		0, 1144, 2287, 3430, 4572, 5712, 6850, 7987, 9121, 10252, 11380, 12505, 13626, 14742, 15855,
		16962, 18064, 19161, 20252, 21336, 22415, 23486, 24550, 25607, 26656, 27697, 28729, 29753, 30767,
		31772, 32768, 33754, 34729, 35693, 36647, 37590, 38521, 39441, 40348, 41243, 42126, 42995, 43852,
		44695, 45525, 46341, 47143, 47930, 48703, 49461, 50203, 50931, 51643, 52339, 53020, 53684, 54332,
		54963, 55578, 56175, 56756, 57319, 57865, 58393, 58903, 59396, 59870, 60326, 60764, 61183, 61584,
		61966, 62328, 62672, 62997, 63303, 63589, 63856, 64104, 64332, 64540, 64729, 64898, 65048, 65177,
		65287, 65376, 65446, 65496, 65526, 65536 };

	private Trig() {
	}

	/** The angle brought into 0..35999. */
	private static int normalize(int a) {
		a %= 36000;
		return a < 0 ? a + 36000 : a;
	}

	/** sin(a) * 65536 */
	private static int sinScaled(int a) {
		a = normalize(a);
		int sign = 1;
		if (a >= 18000) {
			a -= 18000;
			sign = -1;
		}
		if (a > 9000) {
			a = 18000 - a;
		}
		int i = a / 100;
		int v = i == 90 ? ONE : SIN[i] + (SIN[i + 1] - SIN[i]) * (a % 100) / 100;
		return sign * v;
	}

	/** r * f, or r / f when divide is true, rounded; f is scaled by 65536. */
	private static int scale(int r, int f, boolean divide) {
		long p = divide ? (long) r * ONE * 2 / f : (long) r * f * 2 / ONE;
		return (int) ((p + (p < 0 ? -1 : 1)) / 2);
	}

	/** r * sin(a), or r / sin(a) when divide is true. */
	public static int sin(int a, int r, boolean divide) {
		return scale(r, sinScaled(a), divide);
	}

	/** r * cos(a), or r / cos(a) when divide is true. */
	public static int cos(int a, int r, boolean divide) {
		return scale(r, sinScaled(9000 - a), divide);
	}

	/**
	 * The compass direction of the vector (dx, dy), with dy pointing north: 0 is north and 9000
	 * east. A zero vector gives 0.
	 */
	public static int heading(int dy, int dx) {
		long x = Math.abs((long) dx);
		long y = Math.abs((long) dy);
		long lo = Math.min(x, y);
		long hi = Math.max(x, y);
		if (hi == 0) return 0;
		// the largest angle in 0..4500 whose tangent is at most lo / hi
		int a = 0;
		int b = 4500;
		while (a < b) {
			int m = (a + b + 1) / 2;
			if (sinScaled(m) * hi <= sinScaled(9000 - m) * lo) a = m;
			else b = m - 1;
		}
		// angle from the x axis in the first quadrant, then in the vector's quadrant
		int fromX = x >= y ? a : 9000 - a;
		if (dx < 0) fromX = 18000 - fromX;
		if (dy < 0) fromX = -fromX;
		return normalize(9000 - fromX);
	}

	/** a - b brought into -18000..17999. */
	public static int headingDiff(int a, int b) {
		return normalize(a - b + 18000) - 18000;
	}

	/**
	 * The direction from one point to another relative to the given heading, as an angle from the
	 * x axis for drawing: 9000 when the target lies straight ahead, 0 when it is to the right.
	 */
	public static int bearing(Vec2 from, Vec2 to, int heading) {
		return normalize(9000 - heading((int) (to.y - from.y), (int) (to.x - from.x)) + heading);
	}

	public static long distanceSquared(Vec2 p, Vec2 q) {
		long dx = p.x - q.x;
		long dy = p.y - q.y;
		return dx * dx + dy * dy;
	}

	/** The distance rounded down. */
	public static long distance(Vec2 p, Vec2 q) {
		long n = distanceSquared(p, q);
		if (n <= 0) return 0;
		long r = n;
		long s = (r + 1) / 2;
		while (s < r) {
			r = s;
			s = (r + n / r) / 2;
		}
		return r;
	}

	/** Writes into out the point of the segment a-b that is nearest to p. */
	public static void projectOnSegment(Vec2 p, Vec2 a, Vec2 b, Vec2 out) {
		long dx = b.x - a.x;
		long dy = b.y - a.y;
		long len = dx * dx + dy * dy;
		long dot = (p.x - a.x) * dx + (p.y - a.y) * dy;
		if (len == 0 || dot <= 0) {
			out.x = a.x;
			out.y = a.y;
		} else if (dot >= len) {
			out.x = b.x;
			out.y = b.y;
		} else {
			out.x = a.x + dx * dot / len;
			out.y = a.y + dy * dot / len;
		}
	}
}
