/*
 * Runs start-up by hand on a fresh Phone instead of through Phone.start: it picks Italian and
 * power saving on, then checks the splashes and an Italian main menu.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StartUpTest {
	@Test
	public void startUpAsksLanguageAndPowerSavingThenShowsTheMainMenuInThatLanguage() {
		Phone phone = new Phone();
		GameCanvas game = phone.game;
		phone.waitForMenu(8);
		assertEquals("Italiano", game.getItemLabel(1));
		// keys: down to Italiano, fire once the row has settled
		phone.key(Phone.DOWN);
		phone.key(Phone.DOWN);
		phone.waitFor("row 1", () -> game.selectedItem == 1);
		Phone.sleep(300);
		phone.key(Phone.FIRE);
		phone.waitForMenu(6);
		assertEquals("it", game.localePrefix);
		assertEquals("Risparmio energia: sì", game.getItemLabel(0));
		// Label 16 turns power saving on, where Phone.start picks 17; this also stops menu
		// animation.
		phone.chooseLabel(16);
		phone.waitFor("a timed splash", () -> game.state == 90);
		assertEquals(1, game.powerSaving);
		assertFalse(game.menuAnimating);
		// The third splash, state 91, waits for input: it is still showing after 500 ms and is
		// left by a tap.
		phone.waitFor("the third splash", () -> game.state == 91);
		Phone.sleep(500);
		assertEquals(91, game.state);
		phone.tap(180, 320);
		phone.waitForMenu(0);
		assertTrue(game.showLoading);
		assertEquals("Nuova partita", game.getItemLabel(0));
		assertEquals("Esci", game.getItemLabel(game.itemCount - 1));
	}
}
