/*
 * Runs the game on its own thread. After the assets load and either the language menu opens or the
 * single locale is chosen, a loop of about 50 ms ticks runs under the canvas lock: it drains
 * queued input, updates, handles drags and steps the current state, then repaints outside the
 * lock. Keys are kept as one bit per digit in keyBits, which the pad logic reads to repeat held
 * moves. Menu choices go through handleMenuKey by item id. Help text is wrapped into an int layout
 * by wrapText and drawn clipped and scrolled by drawText. Packs are read as length-prefixed blocks
 * through one open stream.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The one concrete screen and the game: the loop, input, soft keys, packs, text and menus. */
public class GameCanvas extends GameScreen implements Runnable {
	// the touch pad's buttons press the keys 1, 2, 3, 4, 6, 7, 8 and 9
	public static int[] padKeyCodes = {KEY_NUM1, KEY_NUM2, KEY_NUM3, KEY_NUM4, KEY_NUM6, KEY_NUM7, KEY_NUM8, KEY_NUM9};

	public boolean layoutDone;
	public int width, height, centerX, centerY, currentMenu, helpPage, itemCount, selectedItem,
		powerSaving, helpViewHeight, helpTextHeight;
	public int[] itemIds;
	public String[] itemLabels;
	boolean running = true;

	private int[] softKeys = {-1, -1};
	/**
	 * repeat counts ticks until a held pad key moves again; exitDir holds the edge Room.move
	 * returned until the scroll finishes; tickState is the state at the start of the tick.
	 */
	private int keyBits, repeat, exitDir = -1, tickState;
	private DataInputStream pack;
	private BitmapFont helpFont;
	private String helpString;
	private int[] helpLayout;
	private int helpTextWidth, helpScroll, helpDrag;
	private String[] locales;
	/**
	 * One value per setting id; menu items 26 and up cycle settings[item - 26].
	 */
	private int[] settings = new int[7];
	// the best score reached, which unlocks the awards
	int bestScore;
	// the menu that back returns to, -1 for play
	private int backMenu;

	public GameCanvas(Main main, Display display) {
		super(main, display);
		logoSpeed = 50;
	}

	public void run() {
		// Loading holds the lock, so the synchronized paint cannot run on half-loaded data.
		synchronized (this) {
			loadGameAssets();
			languageNames = loadStrings("/langs.bin");
			locales = loadStrings("/locales.bin");
			if (locales.length > 1) {
				openMenu(8);
			} else {
				chooseLocale(0);
				openMenu(6);
			}
		}
		while (running) {
			long start = System.currentTimeMillis();
			synchronized (this) {
				// Taken before input, so step() can tell a state that was already in place from
				// one entered during this tick.
				tickState = state;
				processInput();
				update();
				handleDrag();
				step();
				++animFrame;
			}
			repaint();
			try {
				// Sleeps what is left of 50 ms, but at least 1 ms: a 12 ms tick sleeps 38 ms and a
				// 70 ms tick sleeps 1 ms.
				Thread.sleep(Math.max(1, start + 50 - System.currentTimeMillis()));
			} catch (InterruptedException e) {
			}
		}
	}

	private void step() {
		// a transition runs on under an interrupt too
		if (transitionDone) {
			// Once the outward scroll ends, the neighbour room is built at the entry cell, marked
			// visited and scrolled in with -1.
			if (exitDir >= 0) {
				currentRoom = room.next;
				room = new Room(this, currentRoom, room.nextX, room.nextY);
				stats.visit(currentRoom);
				startScroll(-1, exitDir);
				exitDir = -1;
			} else {
				updateButtons();
			}
		}
		switch (state) {
		case 0:
		case 3:
			// A held pad key moves again each time repeat, set by move(), counts down to 0.
			if (getPadDirection() >= 0 && !isScrolling() && --repeat <= 0) {
				move(getPadDirection());
			}
			break;
		case 92:
			// one tick after each splash, and after the loading line has been shown
			if (tickState == 92) {
				if (showLoading) {
					loadUiAssets();
					openPack("/rooms.bin");
					// Reads 25 length-prefixed blocks in pack order, so block i is room i;
					// Room.move searches these same 25.
					for (int i = 0; i < 25; i++) {
						roomData[i] = readBytes();
					}
					closePack();
				}
				if (nextLogo()) {
					showLoading = state == 91;
				} else {
					openMenu(0);
				}
			}
			break;
		default:
			break;
		}
	}

	private boolean nextLogo() {
		try {
			return openLogo();
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
	}

	protected synchronized void paint(Graphics g) {
		// width stays 0 until initLayout runs, so nothing paints before layout.
		if (width > 0) {
			paintScreen(g);
		}
	}

	protected synchronized void hideNotify() {
		// Saved only once, so a second hide while in 93 cannot overwrite lastState with 93.
		if (state != 93) {
			lastState = state;
			changeScreen(93);
		}
	}

	protected void onAction(int type, int param) {
		if (type < 0) {
			if (state == 93) {
				changeScreen(lastState);
			}
		} else if (type == 0) {
			onSoftKey(param);
		} else {
			onMenuKey(6, param);
		}
	}

	protected void onKey(int code, boolean down) {
		// Any key pressed in state 93 only restores the saved state; the key itself is not
		// handled.
		if (down && state == 93) {
			changeScreen(lastState);
			return;
		}
		if (code == -6 || code == -7) {
			if (down) {
				// -6 maps to slot 0 and -7 to slot 1.
				onSoftKey(getSoftKey(-6 - code));
			}
			return;
		}
		// digits are their own bits; up, down, left and right share those of 2, 8, 4 and 6; fire is 14
		int digit = code >= KEY_NUM0 && code <= KEY_NUM9 ? code - KEY_NUM0
			: code == -1 ? 2 : code == -2 ? 8 : code == -3 ? 4 : code == -4 ? 6 : code == -5 ? 14 : -1;
		if (digit < 0) {
			return;
		}
		// A release only clears the key's bit; everything else runs on the press.
		if (!down) {
			keyBits &= ~(1 << digit);
			return;
		}
		keyBits |= 1 << digit;
		boolean fire = digit == 14 || digit == 5;
		switch (state) {
		case 0:
			if (isScrolling()) {
				break;
			}
			// Fire acts and then falls through, but neither 5 nor 14 is a pad key, so no move
			// follows. Digit 0 opens the map, and back then returns to play.
			if (fire) {
				act();
			} else if (digit == 0) {
				backMenu = -1;
				enterState(3);
				break;
			}
			// fall through
		case 3:
			// The first step happens on the press; step() repeats it while the key is held.
			if (padButton(1 << digit) >= 0) {
				move(padButton(1 << digit));
			}
			break;
		case 2:
		case 60:
		case 61:
			if (fire) {
				skipDialogue();
			}
			break;
		case 50:
			if (digit == 4 || digit == 6) {
				// Digit 4 gives -1 and digit 6 gives +1.
				showAward(digit - 5);
			}
			break;
		case 81:
			if (digit == 2 || digit == 8) {
				onMenuKey(digit == 2 ? 0 : 1, 0);
			} else if (fire) {
				onMenuKey(5, 0);
			}
			break;
		case 82:
			if (digit == 2 || digit == 8) {
				// Clamped to the range 0 to text minus view height, one line per press. With 60 px
				// of text in a 120 px view the upper bound is -60, so the result is 0.
				helpScroll = Math.max(0, Math.min(helpTextHeight - helpViewHeight,
					helpScroll + (digit == 2 ? -1 : 1) * helpFont.lineHeight));
			}
			break;
		case 91:
			decLogoTimer();
			break;
		default:
			break;
		}
	}

	private void onSoftKey(int id) {
		switch (id) {
		case 0:
			if (state == 81) {
				onMenuKey(5, 0);
				return;
			}
			break;
		case 1:
			if (state == 0) {
				act();
				return;
			}
			if (state == 2) {
				skipDialogue();
				return;
			}
			break;
		case 5:
			openMenu(1);
			return;
		case 6:
			skipDialogue();
			return;
		case 7:
			if (state == 61) {
				clearIntro();
				showCheats = true;
				canContinue = false;
				openMenu(0);
			} else {
				enterState(0);
				resetDialogue();
			}
			return;
		default:
			break;
		}
		// Any other non-negative id goes back; -1, an empty slot, does nothing.
		if (id >= 0) {
			back();
		}
	}

	private void back() {
		if (state == 50) {
			clearAwardImage();
			clearText();
		}
		// Back from state 81 goes to menu 0 unless menu 3 is open; otherwise it goes to backMenu,
		// where -1 means play.
		int to = state == 81 && currentMenu != 3 ? 0 : backMenu;
		if (to < 0) {
			enterState(0);
		} else {
			openMenu(to);
		}
	}

	/** Moves the player, or the map in state 3, one step the way the pad button points. */
	private void move(int button) {
		// Speed 0 moves every 6 ticks while held; speed 5 sets repeat to 1, so it moves every
		// tick.
		repeat = 6 - getSetting(6);
		// The pad's keys 1 to 9 form a 3x3 grid of digits 0 to 8. Button 1 (key 2) gives digit 1,
		// so dx 0, dy -1. Button 7 (key 9) gives digit 8, so dx 1, dy 1.
		int digit = padKeyCodes[button] - KEY_NUM1;
		int dx = digit % 3 - 1, dy = digit / 3 - 1;
		if (state == 3) {
			scrollBy(dx, dy);
		} else {
			// Setting 1 lets the player walk through walls.
			exitDir = room.move(dx, dy, getSetting(1) > 0);
			if (exitDir >= 0) {
				startScroll(1, exitDir);
			}
		}
	}

	/** A on the player's cell: a gem scores, an alien is rescued, the ship ends the game. */
	private void act() {
		int item = room.itemAt();
		if (item >= 4) {
			int before = stats.score, points = getSetting(2) > 0 ? 10000 : 5000;
			stats.collect(item);
			stats.score += points;
			pendingScore += points;
			bestScore = Math.max(bestScore, stats.score);
			resetHint();
			for (int i = 0; i < 4; i++) {
				// Shows a message for every award threshold this collection crossed, so one gem
				// can show several.
				if (before < awardCosts[i] && stats.score >= awardCosts[i]) {
					showMessage(24, i);
				}
			}
		} else if (item >= 0) {
			stats.collect(item);
			showMessage(23, item);
			Partner.current = new Partner();
			Partner.active = true;
			startDialogue(1 + item);
		} else if (room.onShip()) {
			// The ship ends the game only once items 0 to 3 are all collected.
			if (stats.isCollected(0) && stats.isCollected(1) && stats.isCollected(2) && stats.isCollected(3)) {
				openOutro();
			} else {
				showMessage(22, 0);
			}
		}
	}

	private void chooseLocale(int index) {
		localePrefix = locales[index];
		loadMenus();
	}

	public void handleMenuKey(int action, int param) {
		if (action < 2) {
			// Up and down wrap around, and with nothing selected both go to row 0. With 4 rows, up
			// from row 0 gives (0 + 3) % 4 = 3.
			selectedItem = selectedItem < 0 ? 0 : (selectedItem + (action == 0 ? itemCount - 1 : 1)) % itemCount;
			return;
		}
		if (action == 5) {
			// Action 5 uses the current row and is ignored when nothing is selected.
			if (selectedItem < 0) {
				return;
			}
			param = selectedItem;
		}
		selectedItem = param;
		int item = itemIds[param];
		// Menus 4, 5, 8 and 9 handle their items and return. Menu 3 leaves backMenu unchanged, and
		// every other menu records itself as the place back returns to.
		switch (currentMenu) {
		case 4:
			canContinue = item == 0;
			openMenu(item == 0 ? 0 : 1);
			return;
		case 5:
			if (item == 0) {
				main.destroyApp(true);
				main.notifyDestroyed();
			} else {
				openMenu(0);
			}
			return;
		case 8:
		case 9:
			chooseLocale(param);
			if (currentMenu == 8) {
				openMenu(6);
			} else {
				openMenu(2);
			}
			return;
		case 3:
			break;
		default:
			backMenu = currentMenu;
			break;
		}
		switch (item) {
		case 2:
			// A new game: 3 hearts plus setting 0, the partner as setting 4 says, and room 0 with
			// the player on its ship (x of -1).
			stats = new Stats(3 + getSetting(0));
			Partner.active = getSetting(4) > 0;
			Partner.current = new Partner();
			currentRoom = 0;
			room = new Room(this, 0, -1, -1);
			stats.visit(0);
			canContinue = false;
			openIntro();
			break;
		case 3:
			enterState(50);
			break;
		case 4:
			openHelp(2);
			break;
		case 5:
			openMenu(2);
			break;
		case 6:
			openHelp(0);
			break;
		case 7:
			openMenu(7);
			break;
		case 8:
			openMenu(5);
			break;
		case 9:
			enterState(0);
			break;
		case 10:
			enterState(3);
			break;
		case 11:
			openMenu(4);
			break;
		case 12:
			openMenu(3);
			break;
		case 13:
			openMenu(9);
			break;
		case 14:
			bestScore = 0;
			break;
		case 15:
			openHelp(1);
			break;
		case 16:
		case 17:
			// menu 6 asks once at start-up, menu 3 toggles
			powerSaving = (currentMenu == 6 ? item == 16 : powerSaving == 0) ? 1 : 0;
			menuAnimating = powerSaving == 0;
			if (currentMenu == 6) {
				nextLogo();
			} else {
				openMenu(3);
			}
			break;
		default:
			// Cycles through 0 to levelCounts - 1 and wraps back to 0.
			settings[item - 26] = (settings[item - 26] + 1) % levelCounts[item - 26];
			break;
		}
	}

	public String getItemLabel(int item) {
		if (itemLabels != null) {
			return itemLabels[item];
		}
		// Without itemLabels the label comes from menuLabels by item id; in menu 7 the setting's
		// value is appended, as in "speed 5".
		String label = menuLabels[itemIds[item]];
		if (currentMenu == 7) {
			return new StringBuffer(label).append(' ').append(settings[itemIds[item] - 26]).toString();
		}
		return label;
	}

	public int getSetting(int id) {
		return settings[id];
	}

	public boolean isUnlocked(int award) {
		// Setting 3 unlocks every award, whatever the best score.
		return settings[3] > 0 || bestScore >= awardCosts[award];
	}

	public boolean isCollected(int item) {
		return stats.isCollected(item);
	}

	public void setMenu(int menu, int[] items, int count) {
		currentMenu = menu;
		itemIds = items;
		itemCount = count;
		selectedItem = 0;
	}

	public void clearSelection() {
		selectedItem = -1;
	}

	public void clearSoftKeys() {
		softKeys[0] = softKeys[1] = -1;
	}

	public void addSoftKey(int id) {
		softKeys[1] = id;
	}

	public void setDefaultKey(int id, int slot) {
		softKeys[slot] = id;
	}

	public int getSoftKey(int slot) {
		return softKeys[slot];
	}

	public void resetInput() {
		keyBits = 0;
	}

	public boolean isKeyDown(int bits) {
		return (keyBits & bits) != 0;
	}

	public int getPadDirection() {
		return padButton(keyBits);
	}

	private static int padButton(int bits) {
		for (int i = 0; i < 8; i++) {
			// Buttons are tested in order, so the first held one wins: holding 1 and 3 gives
			// button 0.
			if ((bits >> padKeyCodes[i] - KEY_NUM0 & 1) != 0) {
				return i;
			}
		}
		return -1;
	}

	public void initLayout() {
		width = getWidth();
		height = getHeight();
		centerX = width >> 1;
		centerY = height >> 1;
	}

	public void resetClip(Graphics g) {
		g.setClip(0, 0, width, height);
	}

	public void openPack(String name) {
		// Only one pack is open at a time; opening another replaces the stream.
		pack = new DataInputStream(getClass().getResourceAsStream(name));
	}

	public byte[] readBytes() {
		try {
			// A block is a big-endian int length followed by that many bytes.
			byte[] data = new byte[pack.readInt()];
			pack.readFully(data);
			return data;
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
	}

	public Image readImage() {
		byte[] data = readBytes();
		return Image.createImage(data, 0, data.length);
	}

	public Sprite readSprite(int frameW, int frameH) {
		return new Sprite(readImage(), frameW, frameH);
	}

	public void closePack() {
		try {
			pack.close();
		} catch (IOException e) {
		}
		pack = null;
	}

	public void setHelpText(int page, BitmapFont font, String text, int[] layout, int width, int lines) {
		helpPage = page;
		helpFont = font;
		helpString = text;
		helpLayout = layout;
		helpTextWidth = width;
		wrapText(font, text, width, layout);
		helpTextHeight = layout[1];
		helpViewHeight = font.linesHeight(lines);
		helpScroll = helpDrag = 0;
	}

	public int getHelpScroll() {
		return helpScroll;
	}

	/** The dragged thumb, drag pixels of range, scrolls the text; only a new drag moves it. */
	public void setHelpScroll(int drag, int range) {
		if (drag != helpDrag && range > 0) {
			helpDrag = drag;
			// Maps the thumb linearly onto the scroll range: with range 100, text 300 and view
			// 120, a drag of 50 gives 50 * 180 / 100 = 90.
			helpScroll = drag * (helpTextHeight - helpViewHeight) / range;
		}
	}

	public void paintHelpText(Graphics g, int x, int y, int anchor) {
		// clipRect narrows the current clip, so the caller restores it afterwards, for example
		// with resetClip.
		g.clipRect(0, y, width, helpViewHeight);
		// With HCENTER, x is the text box's left edge and the centre is worked out here.
		drawText(g, helpFont, helpString, helpLayout, -1, anchor == Graphics.HCENTER ? x + (helpTextWidth >> 1) : x,
			y - helpScroll, anchor, false);
	}

	/** Breaks text into lines no wider than width: layout[0] lines, layout[1] pixels, then each line's start and end. */
	public static void wrapText(BitmapFont font, String text, int width, int[] layout) {
		int lines = 0, start = 0, length = text.length();
		// Stops when layout has no room for another start and end pair; any text left over is not
		// laid out.
		while (start < length && 3 + 2 * lines < layout.length) {
			int end = start, lineWidth = 0, space = -1;
			while (end < length && text.charAt(end) != '\n') {
				// Measured one character at a time, so each character counts its one-pixel gap.
				lineWidth += font.stringWidth(text.substring(end, end + 1));
				if (lineWidth > width) {
					break;
				}
				if (text.charAt(end) == ' ') {
					space = end;
				}
				end++;
			}
			// When the width ran out, the line ends at its last space. With no space it ends at
			// the overflow point, but always after at least one character so the loop advances.
			if (end < length && text.charAt(end) != '\n') {
				end = space > start ? space : Math.max(end, start + 1);
			}
			layout[2 + 2 * lines] = start;
			layout[3 + 2 * lines] = end;
			lines++;
			// Skips the space or newline that ended the line, so the next line doesn't begin with
			// it.
			start = end < length && (text.charAt(end) == ' ' || text.charAt(end) == '\n') ? end + 1 : end;
		}
		layout[0] = lines;
		layout[1] = font.linesHeight(lines);
	}

	/** Draws the lines wrapText laid out, the first maxChars characters only (-1 all); anchor HCENTER centres them on x, LEFT puts them at x. */
	public static void drawText(Graphics g, BitmapFont font, String text, int[] layout, int maxChars,
			int x, int y, int anchor, boolean flag) {
		for (int i = 0; i < layout[0]; i++) {
			int start = layout[2 + 2 * i], end = layout[3 + 2 * i];
			// maxChars is an index into the whole text, so lines that start past it draw nothing.
			if (maxChars >= 0 && end > maxChars) {
				end = maxChars;
			}
			if (end > start) {
				font.drawString(g, text.substring(start, end), x, y, Graphics.TOP | anchor);
			}
			y += font.lineHeight;
		}
	}

	public static String replaceText(String text, String key, String value) {
		StringBuffer result = new StringBuffer();
		int start = 0;
		// Matches don't overlap and are found left to right; key must not be empty, or start never
		// advances.
		for (int at; (at = text.indexOf(key, start)) >= 0; start = at + key.length()) {
			result.append(text.substring(start, at)).append(value);
		}
		return result.append(text.substring(start)).toString();
	}

	public static String replaceNumber(String text, String key, int n) {
		return replaceText(text, key, String.valueOf(n));
	}

	public static String replaceNumbers(String text, String[] keys, int[] values) {
		for (int i = 0; i < keys.length; i++) {
			// Keys are applied in order, so text from an earlier value can be matched by a later
			// key.
			text = replaceNumber(text, keys[i], values[i]);
		}
		return text;
	}
}
