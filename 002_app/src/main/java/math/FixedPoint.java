package math;

/**
 * A decimal number mantissa * 10^exponent in integer arithmetic, for ProjectedPoint's series.
 * Mantissas are cut down (losing the lowest digits) where a product or sum would overflow a long.
 */
public final class FixedPoint {
	// below sqrt(Long.MAX_VALUE), so a product of two such mantissas fits
	private static final long PRODUCT_LIMIT = 3000000000L;
	// mantissas are scaled up at most to ten times this before adding, so the sum fits
	private static final long SUM_LIMIT = 100000000000000000L;
	private long mantissa;
	private int exponent;

	public FixedPoint() {
	}

	public FixedPoint(long mantissa, long exponent) {
		this.mantissa = mantissa;
		this.exponent = (int) exponent;
	}

	public void set(long value) {
		mantissa = value;
		exponent = 0;
	}

	public void copyFrom(FixedPoint other) {
		mantissa = other.mantissa;
		exponent = other.exponent;
	}

	public void multiply(FixedPoint other) {
		long m = other.mantissa;
		int e = other.exponent;
		while (mantissa > PRODUCT_LIMIT || mantissa < -PRODUCT_LIMIT) {
			mantissa /= 10;
			exponent++;
		}
		while (m > PRODUCT_LIMIT || m < -PRODUCT_LIMIT) {
			m /= 10;
			e++;
		}
		mantissa *= m;
		exponent += e;
	}

	public void add(FixedPoint other) {
		long m = other.mantissa;
		int e = other.exponent;
		while (mantissa >= SUM_LIMIT || mantissa <= -SUM_LIMIT) {
			mantissa /= 10;
			exponent++;
		}
		while (m >= SUM_LIMIT || m <= -SUM_LIMIT) {
			m /= 10;
			e++;
		}
		// scale the coarser one up while it fits, then cut the finer one down to match
		while (exponent > e && mantissa < SUM_LIMIT && mantissa > -SUM_LIMIT) {
			mantissa *= 10;
			exponent--;
		}
		while (e > exponent && m < SUM_LIMIT && m > -SUM_LIMIT) {
			m *= 10;
			e--;
		}
		for (; exponent < e; exponent++) mantissa /= 10;
		for (; e < exponent; e++) m /= 10;
		mantissa += m;
	}

	/** The value truncated toward zero. */
	public long longValue() {
		long v = mantissa;
		for (int e = exponent; e < 0 && v != 0; e++) v /= 10;
		for (int e = exponent; e > 0; e--) v *= 10;
		return v;
	}
}
