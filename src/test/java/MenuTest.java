/*
 * Walks the menus of one emulated game: selection by keys and touch, help pages, awards, language,
 * power saving, cheats and an interrupt. The tests share the one Phone started for the class.
 * Menus are reached by label through Phone.open and left with the right soft key through
 * Phone.back.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Each test starts and ends on the main menu. */
public class MenuTest {
	static Phone phone;
	static GameCanvas game;

	@BeforeClass
	public static void start() {
		phone = new Phone().start();
		game = phone.game;
	}

	/**
	 * Lets the scroll come to rest before FIRE or a soft key acts on the selected row.
	 */
	void settle() {
		phone.waitFor("the menu to settle", () -> (Integer) phone.field("menuScroll") == 0);
	}

	@Test
	public void keysAndTouchesChooseRowsAndBackReturns() {
		assertEquals(0, game.selectedItem);
		// UP from row 0 wraps to the last row; four DOWNs then wrap to 0 and go on to 1, 2 and 3.
		phone.key(Phone.UP);
		phone.waitFor("the last row", () -> game.selectedItem == game.itemCount - 1);
		phone.key(Phone.DOWN);
		phone.key(Phone.DOWN);
		phone.key(Phone.DOWN);
		phone.key(Phone.DOWN);
		phone.waitFor("row 3", () -> game.selectedItem == 3);
		assertEquals(5, game.itemIds[3]);
		settle();
		phone.key(Phone.FIRE);
		phone.waitForMenu(2);
		phone.open(12, 3);
		// Region 0/4 is a soft key that goes back from menu 3 to menu 2, with row 0 selected.
		phone.tapRegion(0, 4);
		phone.waitForMenu(2);
		assertEquals(0, game.selectedItem);
		settle();
		phone.key(Phone.LEFT_SOFT);
		phone.waitForMenu(3);
		phone.back(2);
		phone.back(0);
	}

	@Test
	public void helpPagesScrollByKeysAndThumbAndGoBack() {
		phone.chooseLabel(6);
		phone.waitFor("About", () -> game.state == 82 && game.helpPage == 0);
		String about = ((String[]) phone.field("helpText"))[0];
		assertFalse(about, about.indexOf("%version%") >= 0);
		phone.back(0);

		phone.chooseLabel(4);
		phone.waitFor("Controls", () -> game.state == 82 && game.helpPage == 2);
		phone.tapRegion(0, 0);
		phone.waitForMenu(0);

		phone.open(5, 2);
		phone.chooseLabel(15);
		phone.waitFor("How to play", () -> game.state == 82 && game.helpPage == 1 && game.layoutDone);
		assertTrue(game.helpTextHeight > game.helpViewHeight);
		phone.key(Phone.DOWN);
		phone.key(Phone.DOWN);
		// Each DOWN scrolls 12 pixels: two DOWNs give 24, and one UP brings it back to 12.
		phone.waitFor("two lines down", () -> game.getHelpScroll() == 24);
		phone.key(Phone.UP);
		phone.waitFor("a line up", () -> game.getHelpScroll() == 12);
		// The thumb is the region of type -1 whose parameter equals region 0's. A 1000-pixel drag
		// is clamped to the last scroll position, helpTextHeight - helpViewHeight.
		int thumb = phone.region(-1, game.regionParam[0]);
		int x = game.regionX[thumb] + 5, y = game.regionY[thumb] + 5;
		game.pointerPressed(x, y);
		game.pointerDragged(x, y + 1000);
		phone.waitFor("the end of the text", () -> game.getHelpScroll() == game.helpTextHeight - game.helpViewHeight);
		game.pointerDragged(x, y);
		game.pointerReleased(x, y);
		phone.waitFor("the top", () -> game.getHelpScroll() == 0);
		phone.back(2);
		phone.back(0);
	}

	@Test
	public void awardsUnlockAtTheirCostAndResetLocksThem() {
		phone.chooseLabel(3);
		phone.waitFor("the awards", () -> game.state == 50 && game.layoutDone);
		assertEquals("Locked: score 12500", phone.field("currentText"));
		assertEquals("locked: palette blanked", 0, phone.pixel(180, 305));
		phone.key(Phone.RIGHT);
		phone.waitFor("award 2", () -> "Locked: score 37500".equals(phone.field("currentText")));
		// Region 2/-4 carries the RIGHT code, so three taps go from award 2 to award 4. Two LEFTs
		// and region 2/-3 then bring it back to award 1.
		phone.tapRegion(2, -4);
		phone.tapRegion(2, -4);
		phone.tapRegion(2, -4);
		phone.waitFor("award 4", () -> "Locked: score 70000".equals(phone.field("currentText")));
		phone.key(Phone.LEFT);
		phone.key(Phone.LEFT);
		phone.tapRegion(2, -3);
		phone.waitFor("award 1", () -> (Integer) phone.field("awardIndex") == 0);
		phone.back(0);
		assertNull(phone.field("awardImage"));

		// A best score exactly equal to the 12500 cost unlocks award 1 and paints its colours;
		// award 2, at 37500, stays locked.
		game.bestScore = 12500;
		phone.chooseLabel(3);
		phone.waitFor("the awards", () -> game.state == 50 && game.layoutDone);
		assertEquals("You scored 12500 points in one game.", phone.field("currentText"));
		assertEquals(0xe0b040, phone.pixel(180, 305));
		phone.key(Phone.RIGHT);
		phone.waitFor("award 2", () -> "Locked: score 37500".equals(phone.field("currentText")));
		phone.back(0);

		phone.open(5, 2);
		phone.chooseLabel(14);
		phone.waitFor("award 1 locked", () -> !game.isUnlocked(0));
		phone.back(0);
	}

	@Test
	public void languageReloadsTheStrings() {
		phone.open(5, 2);
		// Menu 9 lists the languages, with Italian in row 1; choosing one reloads the menu labels
		// and the misc strings.
		phone.open(13, 9);
		assertEquals("English", game.getItemLabel(0));
		phone.choose(1);
		phone.waitForMenu(2);
		assertEquals("Risparmio energia", game.getItemLabel(0));
		assertEquals("Premi un tasto", ((String[]) phone.field("miscText"))[3]);
		assertEquals("Come si gioca", game.getItemLabel(3));
		phone.open(13, 9);
		phone.choose(0);
		phone.waitForMenu(2);
		assertEquals("Power saving", game.getItemLabel(0));
		phone.back(0);
	}

	@Test
	public void powerSavingToggles() {
		phone.open(5, 2);
		phone.open(12, 3);
		assertEquals("Power saving: off", game.getItemLabel(0));
		// Menu animation is on while power saving is off, and it follows each toggle.
		assertTrue(game.menuAnimating);
		phone.choose(0);
		phone.waitFor("on", () -> game.powerSaving == 1 && game.layoutDone);
		assertEquals("Power saving: on", game.getItemLabel(0));
		assertFalse(game.menuAnimating);
		phone.choose(0);
		phone.waitFor("off", () -> game.powerSaving == 0 && game.layoutDone);
		assertTrue(game.menuAnimating);
		phone.back(2);
		phone.back(0);
	}

	@Test
	public void cheatsAreListedOnceTheOutroIsSeenAndCycle() {
		for (int row = 0; row < game.itemCount; row++) {
			assertTrue(game.itemIds[row] != 7);
		}
		// showCheats takes effect once the main menu is built again, here by a visit to menu 2;
		// label 7 then opens cheats menu 7.
		game.showCheats = true;
		phone.open(5, 2);
		phone.back(0);
		phone.open(7, 7);
		assertEquals("Speed 0", game.getItemLabel(6));
		phone.choose(6);
		phone.waitFor("speed 1", () -> game.getSetting(6) == 1);
		assertEquals("Speed 1", game.getItemLabel(6));
		// Row 6 cycles through six speeds: one choice gives 1, and five more give 2 to 5 and then
		// wrap to 0.
		for (int i = 1; i < 6; i++) {
			phone.choose(6);
		}
		phone.waitFor("back to 0 after 6 values", () -> game.getSetting(6) == 0);
		phone.back(0);
	}

	@Test
	public void anInterruptPausesUntilAKeyOrTouch() {
		// hideNotify pauses into state 93 and records menu state 81; a key or a tap returns to
		// menu 0.
		game.hideNotify();
		phone.waitFor("the interrupt", () -> game.state == 93);
		assertEquals(81, game.lastState);
		phone.key(Phone.FIRE);
		phone.waitForMenu(0);
		game.hideNotify();
		phone.tap(10, 10);
		phone.waitForMenu(0);
	}
}
