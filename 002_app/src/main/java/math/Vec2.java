package math;

/**
 * A mutable point or vector in grid units, as used by the route and map code.
 */
public final class Vec2 {
	public long x;
	public long y;
}
