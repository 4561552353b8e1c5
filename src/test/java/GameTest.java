/*
 * Drives one emulated game through its intro, pad movement by key and touch, leaving a room, a gem
 * and an alien, the pause menu, the map and the ending. Each test but the first begins with
 * phone.play(), a new game past the intro, so none relies on another's room or score. Writes to
 * game fields are made while holding the game's lock, as Phone.waitFor's reads are.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Room 0: the ship (and the start) at 5,12, a gem at 6,12, alien 0 at 5,3, walls on the edges. */
public class GameTest {
	static Phone phone;
	static GameCanvas game;

	/**
	 * One emulator and one game serve the whole class; Phone.start leaves them on the main menu,
	 * past the language, power saving and splash screens.
	 */
	@BeforeClass
	public static void start() {
		phone = new Phone().start();
		game = phone.game;
	}

	@Test
	public void newGameTypesTheIntroAndSoftKey7StartsPlay() {
		phone.mainMenu();
		phone.chooseLabel(2);
		// Waiting for more than two typed characters, then asserting fewer than the whole line,
		// means the FIRE below must finish the line rather than find it already done.
		phone.waitFor("the intro typing", () -> game.state == 60 && (Integer) phone.field("textPos") > 2);
		String first = (String) phone.field("currentText");
		assertTrue((Integer) phone.field("textPos") < first.length());
		assertEquals(6, game.getSoftKey(1));
		phone.key(Phone.FIRE);
		phone.waitFor("the whole line", () -> (Integer) phone.field("textPos") == first.length());
		phone.tapRegion(0, 6);
		// This is a reference comparison, so it holds as soon as currentText is another String
		// object.
		phone.waitFor("the second line", () -> phone.field("currentText") != first);
		for (int i = 0; i < 6; i++) {
			phone.key(Phone.FIRE);
		}
		phone.waitFor("the end of the intro", () -> game.dialogueDone && game.getSoftKey(1) == 7);
		phone.key(Phone.RIGHT_SOFT);
		phone.waitFor("play", () -> game.state == 0 && game.layoutDone);
		assertEquals(3, game.stats.health);
		assertEquals(0, game.stats.score);
		assertEquals(1, game.getSoftKey(0));
		assertEquals(5, game.getSoftKey(1));
		assertFalse(Partner.active);
	}

	@Test
	public void padKeysAndTouchesMoveThePlayerAndWallsStopIt() {
		phone.play();
		phone.waitForCell(5, 12);
		phone.key('8');
		phone.waitForCell(5, 13);
		phone.key(Phone.UP);
		phone.waitForCell(5, 12);
		phone.key('1');
		phone.waitForCell(4, 11);
		phone.key('9');
		phone.waitForCell(5, 12);
		phone.key(Phone.LEFT);
		phone.waitForCell(4, 12);
		// Pressed without a release, '4' stays held and repeats: in 700 ms the player goes from
		// 4,12 to 1,12 and stops there, since the edges are walls.
		game.keyPressed('4');
		phone.waitForCell(1, 12);
		Phone.sleep(700);
		game.keyReleased('4');
		phone.waitForCell(1, 12);

		// Pad regions are type 2, with the key code as their parameter; dragging from '6' onto '8'
		// turns the same press downward.
		int right = phone.region(2, '6'), down = phone.region(2, '8');
		game.pointerPressed(game.regionX[right] + 20, game.regionY[right] + 20);
		phone.waitForCell(2, 12);
		game.pointerDragged(game.regionX[down] + 20, game.regionY[down] + 20);
		phone.waitForCell(2, 13);
		game.pointerReleased(game.regionX[down] + 20, game.regionY[down] + 20);
		phone.waitFor("the pad released", () -> game.getPadDirection() < 0);
	}

	@Test
	public void walkingOutThroughAnOpeningEntersTheNeighbourRoom() {
		phone.play();
		// Twelve presses of '2' take the player from row 12 to row 0; the thirteenth walks out and
		// starts the sweep.
		for (int i = 0; i < 12; i++) {
			phone.key('2');
		}
		phone.waitForCell(5, 0);
		phone.key('2');
		phone.waitFor("the sweep", game::isScrolling);
		synchronized (game) {
			assertTrue(game.isScrolling());
			// a dialogue closed now: its HUD slide is painted before any tick
			game.resetDialogue();
			phone.pixel(0, 0);
		}
		phone.waitFor("the room above", () -> game.currentRoom == 3 && !game.isScrolling() && game.layoutDone);
		phone.waitForCell(5, 17);
		assertTrue(game.stats.hasVisited(3));
		assertEquals(2, game.stats.visitedCount());
		assertEquals(1, game.getSoftKey(0));
	}

	@Test
	public void aGemScoresAndAnAlienIsRescued() {
		phone.play();
		phone.key('6');
		phone.waitForCell(6, 12);
		// 7500 plus the gem's 5000 is 12500, the first award's cost, so collecting the gem also
		// shows Gem finder.
		synchronized (game) {
			game.stats.score = 7500;
		}
		phone.key(Phone.FIRE);
		phone.waitFor("the gem", () -> game.stats.score == 12500);
		assertTrue(game.isCollected(4));
		assertEquals("Award: Gem finder", phone.field("currentText"));
		phone.waitFor("the HUD to count up", () -> game.pendingScore == 0);

		// '1' steps from 6,12 to 5,11, and eight presses of '2' reach alien 0 at 5,3; region 2/-5
		// is the pad's FIRE.
		phone.key('1');
		for (int i = 0; i < 8; i++) {
			phone.key('2');
		}
		phone.waitForCell(5, 3);
		phone.tapRegion(2, -5);
		phone.waitFor("the alien's dialogue", () -> game.state == 2 && phone.field("portraitImage") != null);
		assertEquals(1, phone.field("dialogueId"));
		assertTrue(Partner.active);
		assertTrue(game.isCollected(0));
		for (int i = 0; i < 6 && !game.dialogueDone; i++) {
			phone.key(Phone.LEFT_SOFT);
		}
		phone.waitFor("the end of the dialogue", () -> game.getSoftKey(1) == 7);
		phone.key(Phone.RIGHT_SOFT);
		phone.waitFor("play", () -> game.state == 0);
	}

	@Test
	public void pauseMenuResumesShowsTheMapAndLeavesForTheMainMenu() {
		phone.play();
		Stats stats = game.stats;
		phone.key('6');
		phone.waitForCell(6, 12);
		// Region 0/5 is soft key 1, whose value is 5 in play, and it opens pause menu 1.
		phone.tapRegion(0, 5);
		phone.waitForMenu(1);
		phone.chooseLabel(9);
		phone.waitFor("play", () -> game.state == 0);
		phone.back(1);
		phone.chooseLabel(10);
		phone.waitFor("the map", () -> game.state == 3);
		phone.back(1);
		phone.open(12, 3);
		phone.back(1);
		phone.open(11, 4);
		phone.open(1, 1);
		phone.open(11, 4);
		phone.open(0, 0);
		// With a game in progress, the main menu starts with label 9; choosing it resumes with the
		// same Stats object and the same cell.
		assertEquals(9, game.itemIds[0]);
		phone.choose(0);
		phone.waitFor("the same game", () -> game.state == 0);
		assertSame(stats, game.stats);
		assertEquals(6, game.room.getCellX());
	}

	@Test
	public void theMapPansByKeysAndDrag() {
		phone.play();
		phone.key('0');
		phone.waitFor("the map", () -> game.state == 3);
		// '2' pans camY by 4 and the 30-pixel drag by 30 more, so camY goes top, top - 4, top -
		// 34.
		int top = (Integer) phone.field("camY");
		assertTrue(top > 40);
		phone.key('2');
		phone.waitFor("a cell up", () -> (Integer) phone.field("camY") == top - 4);
		game.pointerPressed(180, 300);
		game.pointerDragged(180, 330);
		phone.waitFor("dragged", () -> (Integer) phone.field("camY") == top - 34);
		game.pointerReleased(180, 330);
		// room 3, above the start, is not visited yet: a grey block
		assertEquals(0x222222, phone.pixel(132 + 20, 7 * 73 + 28 - (top - 34) + 30));
		phone.key(Phone.LEFT_SOFT);
		phone.waitFor("play", () -> game.state == 0);
	}

	@Test
	public void theShipEndsTheGameOnceAllFourAliensAreAboard() {
		phone.play();
		phone.key(Phone.FIRE);
		phone.waitFor("the message", () -> "Find the aliens first!".equals(phone.field("currentText")));
		synchronized (game) {
			// Items 0 to 3 are the four aliens; once they are collected, FIRE at the ship plays
			// the outro.
			for (int i = 0; i < 4; i++) {
				game.stats.collect(i);
			}
		}
		phone.key(Phone.FIRE);
		phone.waitFor("the outro", () -> game.state == 61);
		assertNotNull(phone.field("introImage"));
		for (int i = 0; i < 8 && game.getSoftKey(1) != 7; i++) {
			phone.key(Phone.FIRE);
		}
		// Once the outro has been seen, the main menu lists cheats as label 7 in row 5.
		phone.back(0);
		assertTrue(game.showCheats);
		assertEquals(2, game.itemIds[0]);
		assertEquals(7, game.itemIds[5]);
	}
}
