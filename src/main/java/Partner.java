/** The rescued alien that follows the player, shown on the HUD with its lives. */
public class Partner {
	/**
	 * Static, and replaced with a fresh partner on each rescue and each new game.
	 */
	public static boolean active;
	public static Partner current;
	public int lives = 3;
}
