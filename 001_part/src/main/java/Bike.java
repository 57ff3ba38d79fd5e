// The player's bike as the other vehicles see it. Game copies it from the player's PlayerSprite every tick,
// and CarState changes speed and bounceSpeed when a bike touches it.
public class Bike {
	public int x; // position across the road, whose centre is at 64; the bike is drawn at the screen's centre
	public int y; // screen y of the bottom of the sprite
	public int speed; // forward speed, the sprite's height
	public int jumpState; // below 0 while the bike is in the air (bouncing on a bump)
	public short bounceSpeed; // sideways push from a bike, handed to the sprite as a kick
	public int sideSpeed; // sideways speed
	public boolean steering; // left or right is held
}
