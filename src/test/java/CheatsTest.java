import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CheatsTest {
	@Test
	public void cheatsChangeTheGame() {
		Phone phone = new Phone().start();
		GameCanvas game = phone.game;
		game.showCheats = true;
		phone.mainMenu();
		phone.open(7, 7);
		// extra hearts 2, walls, double points, all awards, partner, whole map, speed 5
		int[] presses = {2, 1, 1, 1, 1, 1, 5};
		for (int row = 0; row < 7; row++) {
			for (int i = 0; i < presses[row]; i++) {
				// Each choose steps that row's setting by one level.
				phone.choose(row);
			}
		}
		phone.waitFor("speed 5", () -> game.getSetting(6) == 5);
		phone.play();
		// Setting 0 at 2 adds two hearts to the base of 3.
		assertEquals(5, game.stats.maxHealth);
		assertEquals(5, game.stats.health);
		assertTrue(Partner.active);
		assertTrue(game.isUnlocked(3));

		phone.key('6');
		phone.key(Phone.FIRE);
		// With setting 2 on, one pick-up scores 10000.
		phone.waitFor("double points", () -> game.stats.score == 10000);
		for (int i = 0; i < 7; i++) {
			phone.key('4');
		}
		phone.waitForCell(0, 12);

		// a step a tick: down to the bottom edge, where no room lies below
		game.keyPressed('8');
		// 500 ms is about ten 50 ms ticks, more than the five steps from row 12 to row 17 need at
		// speed 5.
		Phone.sleep(500);
		game.keyReleased('8');
		phone.waitForCell(0, 17);

		phone.key('0');
		phone.waitFor("the map", () -> game.state == 3);
		// room 3, above the start, not visited but shown in its colour
		int camY = (Integer) phone.field("camY");
		assertEquals(0x343152, phone.pixel(132 + 20, 7 * 73 + 28 - camY + 30));
	}
}
