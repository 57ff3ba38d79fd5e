// Player options read during the race.
public class Settings {
	public boolean gentleDescent; // braking takes 1 off the speed per tick instead of 4
}
