import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/** Runs the real MIDlet in MicroEmulator and drives it by keys and touches, as a user would. */
class Phone {
	/**
	 * Negative codes stand for the arrows, fire and soft keys. Keypad digits are passed as their
	 * characters, such as '8'.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	final GameCanvas game;

	Phone() {
		// With the system class loader, the MIDlet's classes are the test's own, so the cast to
		// GameCanvas works and statics such as Partner.active can be read.
		Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "360", "640", "Main"});
		GameCanvas canvas = null;
		// This polls up to 500 × 20 ms, 10 s, for the canvas. If it never appears, game stays
		// null.
		for (int wait = 0; canvas == null && wait < 500; wait++) {
			sleep(20);
			canvas = (GameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
		}
		game = canvas;
	}

	/** Waits, up to 20 s, until the condition holds between two ticks. */
	void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			// The condition is read under the game lock, but the sleep is outside it so ticks can
			// run between checks.
			synchronized (game) {
				if (condition.getAsBoolean()) {
					return;
				}
			}
			sleep(20);
		}
		assertTrue("timed out waiting for " + what, false);
	}

	void waitForMenu(int menu) {
		waitFor("menu " + menu, () -> game.state == 81 && game.currentMenu == menu && game.layoutDone);
	}

	/** Presses and releases a key, then lets a tick run it. */
	void key(int code) {
		game.keyPressed(code);
		game.keyReleased(code);
		// 120 ms gives at least one tick a chance to handle the key.
		sleep(120);
	}

	void tap(int x, int y) {
		game.pointerPressed(x, y);
		game.pointerReleased(x, y);
		sleep(120);
	}

	/** Taps the middle of the touch region with this type and parameter. */
	void tapRegion(int type, int param) {
		int id = region(type, param);
		tap(game.regionX[id] + game.regionW[id] / 2, game.regionY[id] + game.regionH[id] / 2);
	}

	int region(int type, int param) {
		synchronized (game) {
			for (int id = 0; id < game.regionCount; id++) {
				if (game.regionType[id] == type && game.regionParam[id] == param) {
					return id;
				}
			}
		}
		throw new AssertionError("no region " + type + "/" + param + " in state " + game.state);
	}

	/** Chooses a menu row by touch. */
	void choose(int row) {
		tapRegion(1, row);
	}

	/** Chooses the row showing this menu label. */
	void chooseLabel(int label) {
		for (int row = 0; row < game.itemCount; row++) {
			if (game.itemIds[row] == label) {
				choose(row);
				return;
			}
		}
		throw new AssertionError("no row " + label + " in menu " + game.currentMenu);
	}

	/** Chooses the row showing this label, which opens that menu. */
	void open(int label, int menu) {
		chooseLabel(label);
		waitForMenu(menu);
	}

	/** The right soft key, back to that menu. */
	void back(int menu) {
		key(RIGHT_SOFT);
		waitForMenu(menu);
	}

	/** From the start: English, no power saving, the splashes, a key on the third; menu 0. */
	Phone start() {
		waitForMenu(8);
		choose(0);
		waitForMenu(6);
		chooseLabel(17);
		waitFor("the third splash", () -> game.state == 91);
		key(FIRE);
		waitForMenu(0);
		return this;
	}

	/** The main menu, offering a new game. */
	void mainMenu() {
		synchronized (game) {
			// canContinue is cleared so row 0 offers a new game rather than resuming.
			game.canContinue = false;
			game.openMenu(0);
		}
		waitForMenu(0);
	}

	/** A new game from the main menu, past its intro: play. */
	void play() {
		mainMenu();
		chooseLabel(2);
		waitFor("the intro", () -> game.state == 60);
		for (int i = 0; i < 30 && game.getSoftKey(1) != 7; i++) {
			key(FIRE);
		}
		key(RIGHT_SOFT);
		waitFor("play", () -> game.state == 0 && game.layoutDone);
	}

	void waitForCell(int x, int y) {
		waitFor("cell " + x + "," + y, () -> game.room.getCellX() == x && game.room.getCellY() == y);
	}

	/** A private field of the screen layer, such as the text it shows. */
	Object field(String name) {
		try {
			// getDeclaredField finds only fields declared on GameScreen itself, not inherited
			// ones.
			java.lang.reflect.Field field = GameScreen.class.getDeclaredField(name);
			field.setAccessible(true);
			synchronized (game) {
				return field.get(game);
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The colour the screen shows at x, y. */
	int pixel(int x, int y) {
		// The screen is painted into an image the size of the 360×640 device. The alpha byte is
		// masked off the pixel read back.
		javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(360, 640);
		game.paint(image.getGraphics());
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
