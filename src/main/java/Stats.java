/** The player's hearts and score, and the rooms visited and items collected in this game. */
public class Stats {
	public int health, maxHealth, score, faceFrame;
	private int visited, collected;

	public Stats(int hearts) {
		health = maxHealth = hearts;
	}

	public boolean hasVisited(int room) {
		return (visited >> room & 1) != 0;
	}

	public void visit(int room) {
		// One bit per room in an int, so room ids must stay below 32; the game has 25.
		visited |= 1 << room;
	}

	public int visitedCount() {
		int count = 0;
		// The shift is unsigned, so a set top bit still lets the loop end.
		for (int bits = visited; bits != 0; bits >>>= 1) {
			count += bits & 1;
		}
		return count;
	}

	public boolean isCollected(int item) {
		return (collected >> item & 1) != 0;
	}

	public void collect(int item) {
		collected |= 1 << item;
	}
}
