/*
 * Runs the game's screens as a state machine on a touch canvas: the numeric state decides what
 * update() advances each tick, which soft keys and touch regions exist, and what paintScreen()
 * draws. enterScreen() and enterState() switch state, clear input and regions, and recompute
 * layout. The regions and soft keys are then rebuilt lazily by rebuildView() once layoutDone is
 * false, mostly from the next update(). The toast, dialogue, award and hint displays all share
 * currentText, textLayout and textPos, so only one of them holds text at a time. loadGameAssets(),
 * loadUiAssets() and loadMenus() must run before any screen that uses their fonts, images or
 * strings is entered or painted.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Subclasses supply item labels, settings, unlock and collection checks, and menu key handling.
 * Every ((GameCanvas) this) cast needs the runtime object to be a GameCanvas, or it throws
 * ClassCastException.
 */
public abstract class GameScreen extends TouchCanvas {
	private static String lastKey = null;
	/**
	 * When non-null, loadStrings() puts this prefix in front of localized file names, so prefix
	 * "xx" turns "/menu.bin" into "/xx_menu.bin".
	 */
	public String localePrefix;
	public static final int[]
		dirSwap = {1, 0};
	/**
	 * Each maps a parameter 0..3 to a miscText index. showMessage() uses alienIndex and
	 * awardTextIndex for its placeholders, and showAward() uses awardMsgIndex for unlocked awards.
	 */
	private static int[]
			alienIndex = {6, 7, 8, 9},
			awardTextIndex = {14, 15, 16, 17},
			awardMsgIndex = {18, 19, 20, 21};

	/**
	 * Item ids for each menu index, which openMenu() filters and substitutes. The ids index
	 * menuLabels. Menus 8 and 9 ignore their rows and list languageNames instead.
	 */
	private static int[][]
		menuItems = {
			{2, 3, 4, 5, 6, 7, 8},
			{9, 10, 12, 11},
			{12, 13, 14, 15},
			{17, 19},
			{0, 1},
			{0, 1},
			{16, 17},
			{26, 27, 28, 29, 30, 31, 32},
			{0, 1},
			{0, 1}};

	// title label per menu
	private static final int[] menuTitleIndex = {
		11, 21, 5, 12, 22, 23, 20, 7, 13, 13
	};
	// hint label per menu, -1 for none
	private static int[] menuHintIndex = {-1, -1, -1, -1, 24, 25, -1, -1, -1, -1};
	// whether the menu gets a back soft key
	private static boolean[] menuHasBack = {
		false, false, true, true, false, false, false, true, false, false
	};
	/**
	 * Only menus 0, 2 and 3 keep a selection cursor and get a default key. For every other menu,
	 * openMenu() clears the selection.
	 */
	private static boolean[] menuSelectable = {true, false, true, true, false, false, false, false, false, false};
	/**
	 * menuLabels index of the title for each help page, read by enterScreen(82).
	 */
	private static final int[] helpTitleIndex = {6, 15, 4};
	/**
	 * Indexed by a room's colour byte, data[0]: the room's fill on the map and the colour of its
	 * wall cells.
	 */
	private static final int[] fillColors = {0x364a43, 0x612a28, 0x343152};
	private static final int[] outlineColors = {0x455e56, 0x8a3b38, 0x44406b};
	/**
	 * Cost per award 0..3, put into the locked-award text in place of %n%.
	 */
	public static final int[] awardCosts = {12500, 37500, 50000, 70000};
	/**
	 * Unit steps for direction indexes 0 up, 1 down, 2 right, 3 left, with screen y growing
	 * downward.
	 */
	private static int[]
		dirX = {0, 0, 1, -1},
		dirY = {-1, 1, 0, 0};
	public static final int[]
		stepA = {1, 3, 1, 2, 1, 3},
		stepB = {1, 2, 3, 5, 5, 7},
		stepC = {0, 1, 3, 0, 3, 2},
		sizeTable = {288, 144, 192, 192, 384, 720},
		levelCounts = {5, 2, 2, 2, 2, 2, 6};
	/**
	 * Button sprite frame for each soft key id, used for both soft-key buttons at the end of
	 * paintScreen().
	 */
	private static final int[] softKeyIcon = {0, 0, 0, 2, 1, 3, 4, 5};
	/**
	 * Paired by index with scoreDecrements: when pendingScore reaches a threshold, update() takes
	 * off the matching decrement. The larger the backlog, the faster the displayed score catches
	 * up.
	 */
	private static final int[] scoreThresholds = {5, 50, 100, 200, 1000};
	private static final int[] scoreDecrements = {5, 10, 50, 100, 500};

	public Main main;
	/**
	 * State numbers handled here: 0 and 1 play field with pad, 2 dialogue, 3 map, 50 awards, 60
	 * intro, 61 outro, 81 menu, 82 help, 90 and 91 logos, 92 loading, 93 a black text screen.
	 */
	public int state;
	public boolean showCheats = false;
	public int lastState, logoSpeed;
	public boolean showLoading, menuAnimating;
	/**
	 * Starts at -1 so that the first openLogo() call loads logo 0.
	 */
	private int logoIndex = -1, logoTimer;
	public int animFrame, titleIndex;
	private int hintIndex, bgOffsetY;
	public int scrollRange;
	/**
	 * Pixel geometry. Screen-wide values are fixed in loadGameAssets(), and panel, menu and scroll
	 * bar values are recomputed per state in layoutScreen().
	 */
	private int bottomY, headerH, buttonY, panelBottom, midY,
		textWidth, helpWidth, scrollContent, dialogueWidth, minTextHeight, introY,
		scrollBarX, scrollBarY, scrollBarH, thumbRange, thumbX, thumbY,
		panelX, panelY, panelW, panelH,
		prevButtonX, nextButtonX, awardButtonY,
		padX, padY, buttonAX, buttonAY, buttonBX, buttonBY;
	private boolean hasBack;
	private int menuX, menuY, menuTextW, menuTotalH, menuAnim, menuAnimDelay;
	private BitmapFont smallFont, largeFont;
	public String[] menuLabels;
	private String[] miscText, helpText, dialogueText;
	public String[] helpLabels, languageNames;
	/**
	 * Wrap output shared by every text display. Index 1 is read everywhere as the wrapped block's
	 * height, so the most recent wrapText() call decides what all drawText() calls see.
	 */
	private int[] textLayout = new int[256];
	private String currentText;
	/**
	 * Count of currentText characters revealed in dialogue. It equals the length once the whole
	 * line is shown.
	 */
	private int textPos;
	public boolean dialogueDone;
	/**
	 * Toast state: toastX is the text's right edge as it slides left, and toastHeight is the black
	 * bar height, growing from negative up to 16.
	 */
	private int toastHeight, toastX, toastY, toastW;
	/**
	 * 4-byte dialogue records read from the UI pack, scanned by advanceDialogue().
	 */
	private byte[] dialogueData;
	private int dialogueId, dialogueOffset, portraitId, portraitSlide, awardIndex;
	private boolean awardLocked;
	/**
	 * Pixel offset applied to the menu cursor. onMenuKey() sets it one row away, and update()
	 * eases it back to 0 by 8px per tick.
	 */
	private int menuScroll, hudSlide;
	private Animation hudStatusAnim = new Animation();
	private int blinkTick;
	/**
	 * Transition state. scrollPos is the base square size of the screen-wipe grid, stepped between
	 * scrollMin and scrollMax, and scrollDir is 1, -1 or 0 when idle.
	 */
	private int gridStartX, gridStartY, gridCols, gridRows,
		scrollPos, scrollMin, scrollMax, scrollDir, scrollDirIndex;
	/**
	 * True only during the one update() call in which a transition finishes.
	 */
	public boolean transitionDone;
	public boolean canContinue, isLocked;
	public Room room;
	public Stats stats, otherStats;
	public int pendingScore;
	/**
	 * One map record per room slot, or null. Bytes 0..3 are colour, visited id, column and row.
	 * Bytes 4..30 are the wall bitmap, byte 31 is the item count, and item and marker lists
	 * follow.
	 */
	public byte[][] roomData = new byte[26][];
	/**
	 * Map camera in pixels, clamped to minCamX..maxCamX and 0..maxCamY. dragStart holds the camera
	 * position at the start of a drag.
	 */
	private int camX, camY, minCamX, maxCamX, maxCamY, dragStartX, dragStartY;
	public int inputMode, currentRoom, savedRoom;
	private Image
		splashImage,
		menuBackground,
		menuFrame,
		menuIcon,
		cursorImage;
	private Sprite
		menuAnimSprite,
		cursorEnds;
	private Image
			portraitImage;
	private Sprite
		tooltipSprite;
	private Image
		headerImage;
	private Sprite
		scrollTrack,
		buttonSprite,
		buttonSpritePressed;
	private Image
			hudImage,
			hudBarImage;
	private Sprite
		hudStatus,
		hudIcons,
		hudDots,
		hudDigits,
		dotSprite;
	private Image
			awardImage,
			introImage,
			padImage;
	private Sprite
		padPressedSprite,
		actionButtonA,
		actionButtonB;
	/**
	 * Touch region ids returned by addRegion(), kept so that painting and dragging can query the
	 * same regions again.
	 */
	private int softKeyLeftId,
		softKeyRightId,
		mapViewId,
		scrollBarId,
		prevButtonId,
		nextButtonId,
		menuId = 0;

	public GameScreen(
			Main main, Display display) {
		super(display);
		this.main = main;
	}

	/**
	 * Advances one tick. While a transition runs, nothing else updates. Going forward, the end
	 * test comes before the step, so scrollPos ends 3 past the first value at or above scrollMax.
	 * Going backward, it stops at the first value at or below scrollMin.
	 */
	public final void update() {
		transitionDone = false;
		if (scrollDir > 0) {
			if (scrollPos >= scrollMax) {
				scrollDir = 0;
				transitionDone = true;
			}
			scrollPos += 3;
			return;
		}
		if (scrollDir < 0) {
			scrollPos -= 3;
			if (scrollPos <= scrollMin) {
				scrollDir = 0;
				transitionDone = true;
			}
			return;
		}
		// A 12-tick cycle, 11 down to 0, which paintScreen() turns into blinking.
		if (--blinkTick < 0) {
			blinkTick = 11;
		}

		switch (state) {
		case 0:
		case 1: {
			if (currentText != null) {
				// The toast bar grows 3px per tick up to 16. The text then slides left 8px per
				// tick until toastX goes negative, meaning the text has fully left the screen. The
				// text is then dropped and the bar shrinks by 3 per tick.
				if (toastHeight < 16) {
					toastHeight += 3;
					if (toastHeight > 16) {
						toastHeight = 16;
					}
				} else if (toastX < 0) {
					currentText = null;
				} else {
					toastX -= 8;
				}
			} else if (toastHeight > 0) {
				toastHeight -= 3;
			}

			// let the displayed score catch up in the largest step that fits
			int step = scoreThresholds.length;
			while (--step >= 0) {
				if (pendingScore >= scoreThresholds[step]) {
					pendingScore -= scoreDecrements[step];
					break;
				}
			}

			if (hudSlide > 0) {
				--hudSlide;
			}

			hudStatusAnim.update();
			// A state change leaves layoutDone false. The soft keys and touch regions for the new
			// state are built here on the next tick, not inside enterScreen().
			if (!((GameCanvas) this).layoutDone) {
				rebuildView();
			}
			break;
		}
		case 2:
		case 60:
		case 61:
			if (!dialogueDone) {
				// The portrait slides in as portraitSlide counts down through the slideOffsets
				// positions.
				if (portraitSlide > 0) {
					--portraitSlide;
				}

				// No line on screen yet, either at the start or after the last line: fetch the
				// next record, which may end the dialogue.
				if (currentText == null) {
					advanceDialogue();
					return;
				}

				if (textPos < currentText.length()) {
					// reveal the next character, skipping over spaces
					int pos = textPos;
					do {
						pos++;
					} while (pos < currentText.length() && currentText.charAt(pos) == ' ');
					textPos = pos;
				}

				if (!((GameCanvas) this).layoutDone) {
					rebuildView();
				}
			}
			break;
		case 3:
		case 50:
		case 82:
			if (!((GameCanvas) this).layoutDone) {
				rebuildView();
			}
			break;
		case 81:
			// While menuAnimating is set, the menu sprite steps one frame per tick through all its
			// frames, then waits 40 ticks before playing again.
			if (menuAnimDelay > 0) {
				--menuAnimDelay;
			} else if (menuAnimating) {
				++menuAnim;
				if (menuAnim >= menuAnimSprite.frameCount()) {
					menuAnim = 0;
					menuAnimDelay = 40;
				}
			}

			// Eases the cursor offset toward 0 by 8px per tick from either side, clamping so that
			// it never overshoots past 0.
			if (menuScroll > 0) {
				menuScroll -= 8;
				if (menuScroll < 0) {
					menuScroll = 0;
				}
			} else if (menuScroll < 0) {
				menuScroll += 8;
				if (menuScroll > 0) {
					menuScroll = 0;
				}
			}

			if (!((GameCanvas) this).layoutDone) {
				rebuildView();
			}
			break;
		case 90:
			// In state 90 the timer drains by logoSpeed each tick. State 91 falls through without
			// draining, so its timer drops only through decLogoTimer(). Either state moves on to
			// loading (92) once the timer is negative.
			if (logoTimer >= 0) {
				logoTimer -= logoSpeed;
			}
			// fall through
		case 91:
			if (logoTimer < 0) {
				enterScreen(92, true);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Replays the flash animation on the HUD status and restarts the face icon's slide from the
	 * last slideOffsets position.
	 */
	public final void resetDialogue() {
		hudStatusAnim.play(Consts.flashFrames, 2, 1);
		hudSlide = Consts.slideOffsets.length - 1;
	}

	public final void resetHint() {
		hudStatusAnim.play(Consts.blinkFrames, 2, 1);
	}

	/**
	 * Starts a screen-wipe transition: direction 1 fills the screen with black squares and -1
	 * clears them. dirIndex chooses the sweep axis, and a negative dirIndex makes every square the
	 * same size. Example with 10 columns sweeping right: scrollPos runs from 0 and the transition
	 * ends past 34. Column k gets size scrollPos minus k, capped at 24, so the last column fills
	 * once scrollPos is 33.
	 */
	public final void startScroll(int direction, int dirIndex) {
		scrollDir = direction;
		scrollDirIndex = dirIndex;
		scrollMin = 0;
		scrollMax = 24;
		int dx = dirIndex < 0 ? 0 : dirX[dirIndex];
		int dy = dirIndex < 0 ? 0 : dirY[dirIndex];
		int start = 0;
		int cells = dx != 0 ? gridCols : gridRows;

		if (dx <= 0 && dy <= 0) {
			if (dx < 0 || dy < 0) {
				start = 4 - cells;
			}
		} else {
			start = 0;
			scrollMin = 1 - cells;
			scrollMax = cells + 24;
		}

		// Forward starts from start and grows. Backward starts from the mirrored value 24 - start
		// and shrinks toward scrollMin.
		if (scrollDir > 0) {
			scrollPos = start;
		} else {
			scrollPos = 24 - start;
		}

		// Clears the soft keys and regions of the current state. update() returns early while the
		// transition runs, so no controls exist until it ends and the next tick rebuilds them.
		setScreenState(state);
	}

	public final boolean isScrolling() {
		return scrollDir != 0;
	}

	/**
	 * Switches state with a full reset, then applies the per-state setup that must not repeat on
	 * every enterScreen().
	 */
	public final void enterState(int newState) {
		enterScreen(newState, true);
		switch (newState) {
		case 0:
			currentText = null;
			toastHeight = 0;
			pendingScore = 0;
			return;
		case 3:
			// The camera is zeroed first because getPlayerX() and getPlayerY() subtract it. The
			// results are then screen offsets that centre the player, and scrollBy(0, 0) clamps
			// them to the map bounds.
			camX = 0;
			camY = 0;
			camX = getPlayerX() - (((GameCanvas) this).width >> 1);
			camY = getPlayerY() - (((GameCanvas) this).height >> 1);
			scrollBy(0, 0);
			return;
		case 50:
			// Opens on the first award. showAward(0) loads its image and wraps its text.
			awardIndex = 0;
			showAward(0);
			return;
		case 81:
			menuAnimDelay = 0;
			menuAnim = 0;
			break;
		default:
			break;
		}
	}

	/**
	 * Rebuilds soft keys before controls because createControls() places soft-key regions from the
	 * keys just added.
	 */
	private void rebuildView() {
		updateSoftKeys();
		createControls();
		((GameCanvas) this).layoutDone = true;
	}

	/**
	 * Leaves nothing from the previous state: soft keys, touch regions and input are cleared, and
	 * layoutDone is reset so that update() rebuilds them.
	 */
	private void setScreenState(int state) {
		this.state = state;
		((GameCanvas) this).clearSoftKeys();
		clearRegions();
		((GameCanvas) this).resetInput();
		((GameCanvas) this).layoutDone = false;
	}

	public final void changeScreen(int newState) {
		enterScreen(newState, true);
	}

	/**
	 * With reset false only the state number changes, keeping the current regions, soft keys and
	 * input. Either way the title, hint, layout and default key are recomputed.
	 */
	public final void enterScreen(int newState, boolean reset) {
		if (reset) {
			setScreenState(newState);
			((GameCanvas) this).resetInput();
		} else {
			state = newState;
		}

		titleIndex = -1;
		hintIndex = -1;
		switch (newState) {
		case 50:
			titleIndex = 3;
			break;
		case 81:
			// Reads currentMenu, so the menu must already be set before entering 81, which
			// openMenu() does by calling setMenu() first.
			titleIndex = menuTitleIndex[((GameCanvas) this).currentMenu];
			hintIndex = menuHintIndex[((GameCanvas) this).currentMenu];
			break;
		case 82:
			titleIndex = helpTitleIndex[((GameCanvas) this).helpPage];
			break;
		case 91:
			currentText = miscText[3];
			blinkTick = 11;
			break;
		case 92:
			if (showLoading) {
				currentText = miscText[5];
			}
			break;
		default:
			break;
		}

		layoutScreen();
		updateButtons();
	}

	/**
	 * Picks the key that selection activates by default: the input mode's soft key set for play,
	 * dialogue and map states, but none while a transition runs. Awards and help use key 0, and
	 * menus use key 0 only when selectable and unlocked.
	 */
	public final void updateButtons() {
		int key = -1;

		switch (state) {
		case 0:
		case 1:
		case 2:
		case 3:
			if (!isScrolling()) {
				key = Consts.softKeySets[inputMode];
			}
			break;
		case 50:
		case 82:
			key = 0;
			break;
		case 81:
			if (menuSelectable[((GameCanvas) this).currentMenu] && !isLocked) {
				key = 0;
			}
			break;
		default:
			break;
		}

		if (key >= 0) {
			((GameCanvas) this).setDefaultKey(key, 0);
		}
	}

	/**
	 * Adds the state's soft keys. Dialogue always gets 7 and also gets 6 while lines remain. Menus
	 * with a back key and help both reach the final addSoftKey(4).
	 */
	private void updateSoftKeys() {
		switch (state) {
		case 0:
			((GameCanvas) this).addSoftKey(5);
			return;
		case 2:
		case 60:
		case 61:
			((GameCanvas) this).addSoftKey(7);
			if (!dialogueDone) {
				((GameCanvas) this).addSoftKey(6);
			}
			return;
		case 3:
		case 50:
			((GameCanvas) this).addSoftKey(4);
			return;
		case 81:
			if (hasBack) {
				break;
			}
			return;
		case 82:
			break;
		default:
			return;
		}
		((GameCanvas) this).addSoftKey(4);
	}

	private void layoutScreen() {
		switch (state) {
		// Dialogue panel spans the width minus 6px margins. It is at least minTextHeight tall
		// (four lines) plus 4px padding above and below.
		case 2: {
			int textHeight = currentText == null ? 0 : textLayout[1];
			if (textHeight < minTextHeight) {
				textHeight = minTextHeight;
			}

			panelW = ((GameCanvas) this).width - 12;
			panelH = textHeight + 8;
			panelX = 6;
			panelY = bgOffsetY + 6;
			return;
		}
		case 50: {
			panelW = textWidth;
			// Room for a title line and two text lines, with 8px of padding or spacing added
			// twice. The panel sits 6px above panelBottom.
			panelH = smallFont.lineHeight + smallFont.linesHeight(2) + 8 + 8;
			panelX = ((GameCanvas) this).centerX - (panelW >> 1);
			panelY = panelBottom - (panelH + 6);
			// The shift binds after the addition, so imageY is the midpoint between y=60 and the
			// panel top. The buttons are centred on it with 13, about half their 27px height.
			int imageY = panelY + 60 >> 1;
			prevButtonX = 3;
			nextButtonX = ((GameCanvas) this).width - 29;
			awardButtonY = imageY - 13;
			return;
		}
		case 60:
		case 61: {
			introY = midY - (introImage.getHeight() >> 1);
			// Pushes the picture down so it does not cover the top text box, which is minTextHeight
			// plus a 4px margin on each side.
			int overlap = 8 + minTextHeight - introY;
			if (overlap > 0) {
				introY += overlap;
			}
			return;
		}
		case 81: {
			// Finds the widest label. Language menus measure itemLabels, and other menus measure
			// menuLabels through the item ids.
			menuTextW = 0;
			int item = ((GameCanvas) this).itemCount;
			while (--item >= 0) {
				int labelWidth;
				if (menuId != 8 && menuId != 9) {
					labelWidth = smallFont.stringWidth(menuLabels[((GameCanvas) this).itemIds[item]]);
				} else {
					labelWidth = smallFont.stringWidth(((GameCanvas) this).itemLabels[item]);
				}

				if (labelWidth > menuTextW) {
					menuTextW = labelWidth;
				}
			}

			// Height is the item count times lineHeight, plus 4px between items. For example, 4
			// items at lineHeight 10 give 40 + 12 = 52, so menuY = 117 - 26 = 91.
			menuTotalH = ((GameCanvas) this).itemCount * smallFont.lineHeight + (((GameCanvas) this).itemCount - 1 << 2);
			menuX = ((GameCanvas) this).centerX + (131 - menuTextW >> 1);
			menuY = 117 - (menuTotalH >> 1);
			if (hintIndex >= 0) {
				// The hint is wrapped into textLayout so that paintScreen() can draw it with the
				// hint's line breaks.
				GameCanvas.wrapText(smallFont, menuLabels[hintIndex], ((GameCanvas) this).width - 64, textLayout);
				return;
			}
			break;
		}
		case 82:
			panelW = textWidth;
			panelH = ((GameCanvas) this).helpViewHeight + 8;
			panelX = ((GameCanvas) this).centerX - (panelW >> 1);
			panelY = ((GameCanvas) this).centerY + 30 - (menuFrame.getHeight() + panelH >> 1);
			// A positive value means the help text is taller than its view and can scroll.
			// thumbRange is the bar height minus 39px reserved for the track ends and thumb.
			scrollContent = ((GameCanvas) this).helpTextHeight - ((GameCanvas) this).helpViewHeight;
			scrollBarX = panelX + panelW - 21;
			scrollBarY = panelY + 3;
			thumbX = scrollBarX + 2;
			thumbY = scrollBarY + 11 + 1;
			scrollBarH = panelH - 6;
			thumbRange = scrollBarH - 39;
			break;
		default:
			break;
		}
	}

	/**
	 * Registers the touch regions for the state, then the soft-key buttons. Action type 2 regions
	 * carry key codes, type 1 carries a menu item index and type 0 carries a soft key id.
	 */
	private void createControls() {
		switch (state) {
		case 0:
		case 1: {
			int button = 8;
			// Eight pad buttons, 49px square each, at offsets from Consts, each sending its key
			// code from padKeyCodes.
			while (--button >= 0) {
				int region = addRegion(padX + Consts.padButtonX[button], padY + Consts.padButtonY[button], 49, 49);
				setRegionAction(region, 2, GameCanvas.padKeyCodes[button]);
				makeSelectable(region);
			}

			setRegionAction(addRegion(buttonAX, buttonAY, 69, 69), 2, -5);
			setRegionAction(addRegion(buttonBX, buttonBY, 26, 27), 2, KEY_NUM0);
			commitRegions();
			break;
		}
		case 3:
			mapViewId = addRegion(0, 0, ((GameCanvas) this).width, panelBottom);
			break;
		case 50:
			prevButtonId = addRegion(prevButtonX, awardButtonY, 26, 27);
			setRegionAction(prevButtonId, 2, -3);
			nextButtonId = addRegion(nextButtonX, awardButtonY, 26, 27);
			setRegionAction(nextButtonId, 2, -4);
			break;
		case 81: {
			// Each item region starts 31px left of the text plus 8, matching the cursor rectangle
			// painted in state 81. Regions step by lineHeight plus 4px.
			int x = menuX + 8 - 31;
			int width = menuTextW + 31;
			int y = menuY - 3;
			for (int item = 0; item < ((GameCanvas) this).itemCount; item++) {
				int region = addRegion(x, y, width, 17);
				setRegionAction(region, 1, item);
				makeSelectable(region);
				y += smallFont.lineHeight + 4;
			}
			break;
		}
		case 82:
			// The thumb is draggable only when there is content to scroll. Otherwise the id is -1
			// so that handleDrag() ignores it.
			if (scrollContent > 0) {
				scrollBarId = addRegion(thumbX, thumbY, 14, 15);
				setDragRange(scrollBarId, 0, thumbRange);
				break;
			}
			scrollBarId = -1;
			break;
		case 91:
			setRegionAction(addRegion(0, 0, ((GameCanvas) this).width, ((GameCanvas) this).height), 2, -5);
			break;
		default:
			break;
		}

		int leftKey = ((GameCanvas) this).getSoftKey(0);
		int rightKey = ((GameCanvas) this).getSoftKey(1);
		// Both soft-key buttons are 26x27 and sit 30px above the bottom edge, at x=3 and at width
		// minus 29.
		int keyY = ((GameCanvas) this).height - 30;
		if (leftKey >= 0) {
			softKeyLeftId = addRegion(3, keyY, 26, 27);
			setRegionAction(softKeyLeftId, 0, leftKey);
		}

		if (rightKey >= 0) {
			softKeyRightId = addRegion(((GameCanvas) this).width - 29, keyY, 26, 27);
			setRegionAction(softKeyRightId, 0, rightKey);
		}
	}

	/**
	 * Shows the next of three logos and returns true, or returns false once all are done. Calls
	 * one to three show logos 0, 1 and 2, and the fourth returns false. The last logo enters state
	 * 91 and builds its full-screen tap region at once.
	 */
	public final boolean openLogo() throws IOException {
		System.out.println(new StringBuffer().append("openLogo() logo = ").append(logoIndex).append(" ").append(DeviceInfo.model).toString());
		splashImage = null;

		boolean finished = ++logoIndex >= 3;
		if (!finished) {
			splashImage = Image.createImage(Consts.logoFiles[logoIndex]);
			logoTimer = Consts.logoDurations[logoIndex];
			if (logoIndex == 2) {
				enterScreen(91, true);
				rebuildView();
			} else {
				enterScreen(90, true);
			}
		}

		return !finished;
	}

	public final void decLogoTimer() {
		--logoTimer;
	}

	/**
	 * Builds the visible item list for a menu and enters state 81. items is sized to the source,
	 * and count holds how many survive the filtering.
	 */
	public final void openMenu(int menuIndex) {
		this.menuId = menuIndex;
		System.out.println(new StringBuffer().append("openMenu(").append(menuIndex).append(")").toString());
		hasBack = menuHasBack[menuIndex];
		int[] source = null;
		if (menuIndex != 8 && menuIndex != 9) {
			source = menuItems[menuIndex];
			((GameCanvas) this).itemLabels = null;
		} else if (languageNames != null && languageNames.length > 1) {
			// Language menus (8 and 9) list the language names themselves. When one or no name exists,
			// source stays null and the length read below fails.
			source = new int[languageNames.length];
			((GameCanvas) this).itemLabels = new String[languageNames.length];
		}

		int length = source.length;
		int[] items = new int[length];
		int count = 0;

		for (int i = 0; i < length; i++) {
			int item = source[i];
			if (menuIndex == 8 || menuIndex == 9) {
				((GameCanvas) this).itemLabels[i] = languageNames[i];
			}

			switch (item) {
			// Item 2 is replaced by item 9 when a saved game can be continued. Item 7 appears only
			// with cheats shown, item 13 only when there is more than one language, and item 19 is
			// always dropped.
			case 2:
				if (canContinue) {
					item = 9;
				}
				break;
			case 7:
				if (!showCheats) {
					continue;
				}
				break;
			case 13:
				if (languageNames == null || languageNames.length <= 1) {
					continue;
				}
				break;
			case 17:
				// Item 17 becomes 16 outside menu 6 once powerSaving is above zero.
				if (menuIndex != 6 && ((GameCanvas) this).powerSaving > 0) {
					item = 16;
				}
				break;
			case 19:
				continue;
			default:
				break;
			}

			items[count++] = item;
		}

		((GameCanvas) this).setMenu(menuIndex, items, count);
		// Unless the menu is selectable and unlocked it shows no selection, matching updateButtons(),
		// which then sets no default key.
		if (!(menuSelectable[((GameCanvas) this).currentMenu] && !isLocked)) {
			((GameCanvas) this).clearSelection();
		}

		enterState(81);
	}

	/**
	 * Wraps the page's text to helpWidth in the help view before entering state 82, which reads
	 * its heights during layout.
	 */
	public final void openHelp(int page) {
		((GameCanvas) this).setHelpText(page, smallFont, helpText[page], textLayout, helpWidth, 11);
		enterState(82);
	}

	/**
	 * Moves by step, where -1, 0 and 1 are used here, through awards 0..3. An out-of-range result
	 * leaves the current award unchanged. It reloads the image and text. A locked award's PNG has
	 * its palette bytes zeroed before decoding, and any load failure is swallowed.
	 */
	public final void showAward(int step) {
		int index = awardIndex + step;
		if (index >= 0 && index < 4) {
			awardIndex = index;
			awardLocked = !isUnlocked(awardIndex);

			try {
				byte[] png = ((GameCanvas) this).readResource(new StringBuffer().append("/award").append(awardIndex).append(".png").toString());
				if (awardLocked) {
					// blank the palette so a locked award shows as a silhouette
					byte[] palette = Main.pngChunk("PLTE", png, null);
					int i = 0;
					while (i < palette.length) {
						palette[i++] = 0;
					}
					Main.pngChunk("PLTE", png, palette);
				}

				awardImage = Image.createImage(png, 0, png.length);
			} catch (Exception e) {
			}

			if (awardLocked) {
				// A locked award shows its cost in place of %n%, and an unlocked one shows its own
				// message.
				currentText = GameCanvas.replaceNumber(miscText[12], "%n%", awardCosts[awardIndex]);
			} else {
				currentText = miscText[awardMsgIndex[awardIndex]];
			}

			GameCanvas.wrapText(smallFont, currentText, textWidth - 8, textLayout);
		}
	}

	public final void clearAwardImage() {
		awardImage = null;
	}

	/**
	 * Each unit moves the camera 4px, one map cell, and then clamps it to the map bounds.
	 */
	public final void scrollBy(int dx, int dy) {
		camX += dx << 2;
		camY += dy << 2;
		if (camX < minCamX) {
			camX = minCamX;
		} else if (camX > maxCamX) {
			camX = maxCamX;
		}

		if (camY < 0) {
			camY = 0;
			return;
		}
		if (camY > maxCamY) {
			camY = maxCamY;
		}
	}

	public final void clearText() {
		currentText = null;
	}

	/**
	 * Starts a toast. toastX begins at width plus text width, and the text is drawn at toastX
	 * minus its width, so it enters at the right edge. The loop takes toastHeight from 16 to -2,
	 * and update() grows it back to 16 in 6 ticks.
	 */
	public final void showMessage(int message, int param) {
		currentText = miscText[message];
		if (message == 23) {
			currentText = GameCanvas.replaceText(currentText, "%alien%", miscText[alienIndex[param]]);
		} else if (message == 24) {
			currentText = GameCanvas.replaceText(currentText, "%award%", miscText[awardTextIndex[param]]);
		}

		toastW = smallFont.stringWidth(currentText);
		toastX = ((GameCanvas) this).width + toastW;
		toastY = panelBottom - 20;
		toastHeight = 16;
		while (toastHeight > 0) {
			toastHeight -= 3;
		}
	}

	/**
	 * Resets the dialogue cursor to the start of the data. portraitSlide starts one past the last
	 * offset so the portrait stays hidden until update() counts it down. The null text makes the
	 * next update() fetch the first line.
	 */
	private void initDialogue(int id, int newState) {
		dialogueId = id;
		dialogueOffset = 0;
		portraitId = -1;
		portraitSlide = Consts.slideOffsets.length;
		dialogueDone = false;
		currentText = null;
		portraitImage = null;
		enterState(newState);
	}

	public final void startDialogue(int id) {
		initDialogue(id, 2);
	}

	public final void openIntro() {
		try {
			introImage = Image.createImage("/intro.png");
		} catch (Exception e) {
		}

		// The intro plays dialogue id 0 and the outro plays id 17. If an image fails to load, the
		// dialogue still runs.
		initDialogue(0, 60);
	}

	public final void openOutro() {
		try {
			introImage = Image.createImage("/outro.png");
		} catch (Exception e) {
		}

		initDialogue(17, 61);
	}

	public final void clearIntro() {
		introImage = null;
	}

	// dialogue records are 4 bytes: dialogue id, portrait, unused, line index
	private void advanceDialogue() {
		dialogueDone = true;
		int start = dialogueOffset;

		// The first call, at offset 0, scans forward in 4-byte steps to the first record for this
		// dialogue. Later calls only test the record at the current offset. A dialogue's lines
		// must therefore be consecutive records, and the first foreign record or the end of the
		// data finishes it.
		while (dialogueOffset < dialogueData.length) {
			if ((dialogueData[dialogueOffset] & 0xff) == dialogueId) {
				dialogueDone = false;
				break;
			}

			if (start > 0) {
				break;
			}

			dialogueOffset += 4;
		}

		if (dialogueDone) {
			completeDialogue();
			return;
		}

		textPos = 0;
		// The portrait byte is read signed, while the line index below is masked to 0..255.
		portraitId = dialogueData[dialogueOffset + 1];
		// portraitImage is only loaded while null, which initDialogue() ensures once per dialogue.
		// The first record's portrait therefore stays for all later lines.
		if (portraitImage == null) {
			try {
				portraitImage = Image.createImage(new StringBuffer().append("/portrait").append(portraitId).append(".png").toString());
			} catch (Exception e) {
			}
		}

		int line = dialogueData[dialogueOffset + 3] & 0xff;
		currentText = dialogueText[line];
		GameCanvas.wrapText(smallFont, currentText, dialogueWidth, textLayout);
		layoutScreen();
		// Steps past the shown record so that the next call tests the one after it.
		dialogueOffset += 4;
	}

	/**
	 * The first press reveals the rest of the line at once. A press on a fully shown line moves to
	 * the next record.
	 */
	public final void skipDialogue() {
		if (currentText == null) {
			return;
		}

		boolean revealing = textPos < currentText.length();
		textPos = currentText.length();
		if (!revealing) {
			advanceDialogue();
		}
	}

	/**
	 * Rebuilds soft keys and regions at once instead of waiting for update(), which stops handling
	 * dialogue once it is done. Key 6 drops out because dialogueDone is now set.
	 */
	public final void completeDialogue() {
		dialogueDone = true;
		((GameCanvas) this).clearSoftKeys();
		updateSoftKeys();
		clearRegions();
		createControls();
	}

	public final void paintScreen(Graphics g) {
		// Bits 4..11 of the mask are set, so text is shown for blinkTick 4..11 and hidden for
		// 0..3: 8 of every 12 ticks.
		boolean blink = (1 << blinkTick & 0xff0) != 0;

		switch (state) {
		case 0:
		case 1: {
			paintBackground(g);
			if (toastHeight > 0) {
				// Centres the bar inside a 16px slot as it grows, so a bar 4px high starts 6px
				// below toastY.
				int y = toastY + (16 - toastHeight >> 1);
				g.setColor(0x000000);
				g.fillRect(0, y, ((GameCanvas) this).width, toastHeight);
			}

			if (currentText != null) {
				smallFont.drawString(g, currentText, toastX - toastW, toastY + 3, 20);
			}

			paintHud(g);

			// screen transition: a grid of squares growing or shrinking along the scroll direction
			if (scrollDir != 0) {
				g.setColor(0x000000);
				// For a horizontal sweep, size restarts at scrollPos on each row and drops by
				// stepX per column. For a vertical sweep, size carries over and drops by stepY per
				// row. With scrollPos 10 sweeping right, a row's squares are 10, 9, 8 and so on,
				// each centred in its 24px cell.
				int dx = scrollDirIndex < 0 ? 0 : dirX[scrollDirIndex];
				int dy = scrollDirIndex < 0 ? 0 : dirY[scrollDirIndex];
				int stepX = dx * scrollDir;
				int stepY = dy * scrollDir;
				int size = scrollPos;
				for (int y = gridStartY; y < bottomY; y += 24) {
					int centerY = y + 12;
					if (stepX != 0) {
						size = scrollPos;
					}

					for (int x = gridStartX; x < ((GameCanvas) this).width; x += 24) {
						int square = size;
						if (size > 24) {
							square = 24;
						}

						if (square > 0) {
							g.fillRect(x + 12 - (square >> 1), centerY - (square >> 1), square, square);
						}

						size -= stepX;
					}

					size -= stepY;
				}
			}

			// Anchor 20 is TOP|LEFT in MIDP. Only the pad button matching the current direction is
			// drawn pressed, using its own sprite frame.
			g.drawImage(padImage, padX, padY, 20);
			int button = 8;
			while (--button >= 0) {
				if (((GameCanvas) this).getPadDirection() == button) {
					padPressedSprite.draw(g, padX + Consts.padIconX[button], padY + Consts.padIconY[button], button);
				}
			}

			actionButtonA.draw(g, buttonAX, buttonAY, ((GameCanvas) this).isKeyDown(16384) ? 1 : 0);
			actionButtonB.draw(g, buttonBX, buttonBY, ((GameCanvas) this).isKeyDown(1) ? 1 : 0);
			break;
		}
		case 2:
			paintBackground(g);
			paintHud(g);
			paintPanel(g);
			if (currentText != null) {
				GameCanvas.drawText(g, smallFont, currentText, textLayout, textPos, panelX + 4, panelY + 4, Graphics.LEFT, false);
			}

			if (portraitSlide < Consts.slideOffsets.length) {
				// Anchor 36 is BOTTOM|LEFT: the portrait stands on the bottom edge at a slide
				// position taken from slideOffsets.
				g.drawImage(portraitImage, Consts.slideOffsets[portraitSlide], ((GameCanvas) this).height, 36);
			}
			break;
		case 3: {
			// Setting 5 above zero reveals every room. Otherwise only visited rooms and the
			// current one are drawn in detail.
			boolean showAll = getSetting(5) > 0;
			g.setColor(0x000000);
			g.fillRect(0, 0, ((GameCanvas) this).width, ((GameCanvas) this).height);

			// room backgrounds; visited rooms show their 12x18 bitmap of 4px cells
			for (int r = 0; r < 26; r++) {
				byte[] data = roomData[r];
				if (data != null) {
					byte column = data[2];
					// Rooms are 48x72 with a 1px gap, and the rows are flipped so that row byte 0
					// lands at the bottom. Example: column 2, row byte 0 gives x = 2*49 + 12 -
					// camX = 110 - camX, and grid row 8 gives y = 8*73 + 12 + headerH - camY.
					int row = 9 - (data[3] + 1);
					int x = column * 48 + column + 12 - camX;
					int y = row * 72 + row + 12 + headerH - camY;
					boolean visible = showAll || currentRoom == r || stats.hasVisited(data[1]);
					if (!visible) {
						g.setColor(0x222222);
						g.fillRect(x, y, 48, 72);
					} else {
						byte color = data[0];
						g.setColor(fillColors[color]);
						g.fillRect(x, y, 48, 72);
						g.setColor(outlineColors[color]);
						int byteIndex = 4;
						int line = 0;
						int col = 0;
						int px = x;
						int py = y;
						int bit = 0;
						// Reads the 12x18 wall bitmap, 216 bits, lowest bit first, from bytes
						// 4..30. That is why the item count sits at byte 31.
						while (line < 18) {
							if ((data[byteIndex] >> bit & 1) > 0) {
								g.fillRect(px, py, 4, 4);
							}

							if (++col >= 12) {
								px = x;
								py += 4;
								col = 0;
								line++;
							} else {
								px += 4;
							}

							if (++bit >= 8) {
								bit = 0;
								byteIndex++;
							}
						}
					}
				}
			}

			// item and marker dots of the visible rooms
			for (int r = 0; r < 26; r++) {
				byte[] data = roomData[r];
				if (data != null && (showAll || currentRoom == r || stats.hasVisited(data[1]))) {
					byte column = data[2];
					int row = 9 - (data[3] + 1);
					int x = column * 48 + column + 12 - camX;
					int y = row * 72 + row + 12 + headerH - camY;
					// Item records are 3 bytes (item, cell x, cell y) and are drawn with frame 2
					// unless collected. Marker records follow as 2-byte cells with their own count
					// and use frame 1. Cells are 4px, and the +2 centres a dot in its cell.
					int offset = 32;
					int count = data[31];
					while (--count >= 0) {
						byte item = data[offset++];
						byte cellX = data[offset++];
						byte cellY = data[offset++];
						if (!isCollected(item)) {
							dotSprite.draw(g, x + (cellX << 2) + 2, y + (cellY << 2) + 2, 2);
						}
					}

					count = data[offset++];
					while (--count >= 0) {
						byte cellX = data[offset++];
						byte cellY = data[offset++];
						dotSprite.draw(g, x + (cellX << 2) + 2, y + (cellY << 2) + 2, 1);
					}
				}
			}

			// The player dot uses frame 0. The header and footer bands are painted after the map
			// so that they cover any rooms scrolled underneath.
			dotSprite.draw(g, getPlayerX(), getPlayerY(), 0);
			g.setColor(0x000000);
			g.fillRect(0, headerH, ((GameCanvas) this).width, 1);
			g.fillRect(0, ((GameCanvas) this).height - (headerH + 1), ((GameCanvas) this).width, 1);
			g.setColor(0x002010);
			g.fillRect(0, 0, ((GameCanvas) this).width, headerH);
			g.fillRect(0, ((GameCanvas) this).height - headerH, ((GameCanvas) this).width, headerH);
			String title = GameCanvas.replaceNumbers(miscText[28], new String[]{"%n%", "%total%"}, new int[] {stats.visitedCount(), 25});
			String footer = miscText[27];
			smallFont.drawString(g, title, ((GameCanvas) this).centerX, 3, 17);
			smallFont.drawString(g, footer, ((GameCanvas) this).centerX, ((GameCanvas) this).height + 3 - headerH, 17);
			break;
		}
		case 50: {
			// The title shows the award's position, filling %n% and %max%.
			paintMenuBackground(g, GameCanvas.replaceNumbers(miscText[10], new String[]{"%n%", "%max%"}, new int[] {awardIndex + 1, 4}), false);
			paintPanel(g);
			int imageY = panelY + 60 >> 1;
			g.drawImage(awardImage, ((GameCanvas) this).centerX, imageY, 3);
			String name = miscText[awardLocked ? 13 : awardTextIndex[awardIndex]];
			int y = panelY + 4;
			smallFont.drawString(g, name, ((GameCanvas) this).centerX, y, 17);
			y += smallFont.lineHeight + 8;
			// Centres the wrapped text vertically within room for two lines.
			int center = smallFont.linesHeight(2) - textLayout[1] >> 1;
			GameCanvas.drawText(g, smallFont, currentText, textLayout, -1, ((GameCanvas) this).centerX, y + center, Graphics.HCENTER, false);
			Sprite sprite = buttonSprite;
			if (isHeld(prevButtonId)) {
				sprite = buttonSpritePressed;
			}

			sprite.drawAnchored(g, prevButtonX, awardButtonY, 7, 20);
			sprite = buttonSprite;
			if (isHeld(nextButtonId)) {
				sprite = buttonSpritePressed;
			}

			sprite.drawAnchored(g, nextButtonX, awardButtonY, 6, 20);
			break;
		}
		case 60:
		case 61:
			g.setColor(0x000000);
			g.fillRect(0, 0, ((GameCanvas) this).width, ((GameCanvas) this).height);
			g.drawImage(introImage, ((GameCanvas) this).centerX, introY, 17);
			if (currentText != null) {
				g.fillRect(0, 0, ((GameCanvas) this).width, textLayout[1] + 8);
				GameCanvas.drawText(g, smallFont, currentText, textLayout, textPos, 10, 4, Graphics.LEFT, false);
			}

			if (portraitSlide < Consts.slideOffsets.length) {
				g.drawImage(portraitImage, Consts.slideOffsets[portraitSlide], ((GameCanvas) this).height, 36);
			}
			break;
		case 81: {
			if (menuLabels == null) {
				paintMenuBackground(g, null, true);
			} else {
				paintMenuBackground(g, menuLabels[titleIndex], true);
			}

			menuAnimSprite.draw(g, 15, 70, menuAnim);
			int cursorX = menuX + 8 - 31;
			// menuScroll shifts only the cursor, so it glides toward the selected row while
			// update() eases the offset to 0.
			int cursorY = menuY + menuScroll + ((GameCanvas) this).selectedItem * (smallFont.lineHeight + 4) - 3;
			int cursorW = menuTextW + 31;
			if (((GameCanvas) this).selectedItem >= 0) {
				g.setColor(0x2e3030);
				g.fillRect(cursorX, cursorY, cursorW, 17);
				g.drawImage(cursorImage, cursorX + 3, cursorY + 1, 20);
				cursorEnds.drawAnchored(g, cursorX, cursorY, 0, 24);
				cursorEnds.drawAnchored(g, cursorX + cursorW, cursorY, 1, 20);
			}

			int x = menuX;
			int y = menuY;
			for (int item = 0; item < ((GameCanvas) this).itemCount; item++) {
				String label = getItemLabel(item);
				// Each label is drawn in the large font. It is then drawn again in the small font,
				// clipped to the cursor rectangle, so the row under the cursor shows in the small
				// font.
				largeFont.drawString(g, label, x, y, 20);
				g.setClip(cursorX, cursorY, cursorW, 17);
				smallFont.drawString(g, label, x, y, 20);
				((GameCanvas) this).resetClip(g);
				y += smallFont.lineHeight + 4;
			}

			// A hint, when present, is drawn instead of the menu icon.
			if (hintIndex < 0) {
				g.drawImage(menuIcon, 141, ((GameCanvas) this).height, 36);
				break;
			}

			int hintY = ((GameCanvas) this).centerY + (168 - menuFrame.getHeight() >> 1);
			GameCanvas.drawText(g, largeFont, menuLabels[hintIndex], textLayout, -1, ((GameCanvas) this).centerX, hintY, Graphics.HCENTER, false);
			break;
		}
		case 82: {
			paintMenuBackground(g, menuLabels[titleIndex], true);
			paintPanel(g);
			if (scrollContent > 0) {
				int scroll = ((GameCanvas) this).getHelpScroll();
				g.setColor(0x00944a);
				g.fillRect(scrollBarX, scrollBarY, 18, scrollBarH);
				g.setColor(0x2e3030);
				g.fillRect(scrollBarX + 1, scrollBarY + 1, 16, scrollBarH - 2);
				scrollTrack.draw(g, scrollBarX, scrollBarY, 0);
				scrollTrack.drawAnchored(g, scrollBarX, scrollBarY + scrollBarH, 1, 36);
				// The thumb moves in proportion to the scroll. For example, a scroll of 50 with
				// 200px of extra content and a thumbRange of 100 puts the thumb 25px down.
				int thumbPos = thumbY + scroll * thumbRange / scrollContent;
				g.drawImage(cursorImage, thumbX, thumbPos, 20);
			}

			int indent = 0;
			if (scrollContent <= 0) {
				indent += 10;
			}

			((GameCanvas) this).paintHelpText(g, indent + 16, panelY + 4, Graphics.HCENTER);
			((GameCanvas) this).resetClip(g);
			break;
		}
		case 90:
		case 91:
			// Logo 2 (state 91) uses a green background and blinks its tap prompt. Other logos use
			// white.
			g.setColor(state == 91 ? 0x39b54a : 0xffffff);
			g.fillRect(0, 0, ((GameCanvas) this).width, ((GameCanvas) this).height);
			g.drawImage(splashImage, ((GameCanvas) this).centerX, ((GameCanvas) this).centerY, 3);
			if (state == 91 && blink) {
				int y = ((GameCanvas) this).height - (8 + smallFont.lineHeight);
				g.setColor(0x050708);
				g.fillRect(0, y - 1, ((GameCanvas) this).width, smallFont.lineHeight);
				smallFont.drawString(g, currentText, ((GameCanvas) this).centerX, y, 17);
			}
			break;
		case 92:
			if (showLoading) {
				paintMenuBackground(g, null, true);
				int y = panelBottom - smallFont.charHeight >> 1;
				// The width comes from the full text, so the left-aligned string does not shift as
				// the dots change. For animFrame 4, 5 and 6, it keeps 1, 2 and 3 of the last three
				// characters.
				int width = smallFont.stringWidth(currentText);
				// animate the trailing dots
				int dots = 1 + (animFrame - 4) % 3;
				String text = currentText.substring(0, currentText.length() + dots - 3);
				g.setColor(0x050708);
				g.fillRect(0, y - 3, ((GameCanvas) this).width, 16);
				smallFont.drawString(g, text, ((GameCanvas) this).centerX - (width >> 1), y, 20);
			}
			break;
		case 93:
			System.out.println("AZA sto paintando");
			TouchCanvas.fullRepaint = true;
			((GameCanvas) this).resetClip(g);
			g.setColor(0x000000);
			g.fillRect(0, 0, ((GameCanvas) this).width, ((GameCanvas) this).height);
			if (miscText != null) {
				smallFont.drawString(g, miscText[0], ((GameCanvas) this).centerX, ((GameCanvas) this).centerY - smallFont.lineHeight, 17);
				smallFont.drawString(g, miscText[3], ((GameCanvas) this).centerX, ((GameCanvas) this).centerY, 17);
			}
			break;
		default:
			break;
		}

		// Soft-key buttons are painted on top in every state. The pressed sprite is used while the
		// region is held, with the icon frame taken from softKeyIcon.
		int leftKey = ((GameCanvas) this).getSoftKey(0);
		int rightKey = ((GameCanvas) this).getSoftKey(1);
		if (leftKey >= 0) {
			Sprite sprite = buttonSprite;
			if (isHeld(softKeyLeftId)) {
				sprite = buttonSpritePressed;
			}

			sprite.drawAnchored(g, 3, buttonY, softKeyIcon[leftKey], 20);
		}

		if (rightKey >= 0) {
			Sprite sprite = buttonSprite;
			if (isHeld(softKeyRightId)) {
				sprite = buttonSpritePressed;
			}

			sprite.drawAnchored(g, ((GameCanvas) this).width - 3, buttonY, softKeyIcon[rightKey], 24);
		}
	}

	/**
	 * Fills green, then draws the background image, the optional frame anchored to the
	 * bottom-right corner (anchor 40), and the title centred at x=188.
	 */
	private void paintMenuBackground(Graphics g,
			String title, boolean withFrame) {
		g.setColor(0x39b54a);
		g.fillRect(0, 0, ((GameCanvas) this).width, ((GameCanvas) this).height);
		g.drawImage(menuBackground, 0, 0, 20);
		if (withFrame) {
			g.drawImage(menuFrame, ((GameCanvas) this).width, ((GameCanvas) this).height, 40);
		}

		if (title != null) {
			smallFont.drawString(g, title, 188, 38, 17);
		}
	}

	public abstract String getItemLabel(int item);

	/**
	 * The room is painted shifted down by bgOffsetY. The room's own vertical offset widens the
	 * black band above (positive) or the dark band below (negative), so no stale pixels show
	 * beside it.
	 */
	private void paintBackground(Graphics g) {
		g.translate(0, bgOffsetY);
		room.paint(g);
		g.translate(0, -bgOffsetY);
		g.setColor(0x000000);
		int top = bgOffsetY;
		int bottom = ((GameCanvas) this).height - bottomY;
		int offset = room.offsetY;
		if (offset > 0) {
			top += offset;
		} else if (offset < 0) {
			bottom -= offset;
		}

		if (top > 0) {
			g.fillRect(0, 0, ((GameCanvas) this).width, top);
		}

		g.setColor(0x19191c);
		if (bottom > 0) {
			g.fillRect(0, bottomY, ((GameCanvas) this).width, bottom);
		}
	}

	public final void paintTooltip(Graphics g, int frame, int x, int y) {
		tooltipSprite.drawAnchored(g, x, y, frame - 1, 33);
	}

	private void paintHud(Graphics g) {
		g.drawImage(hudImage, 4, 2, 20);
		// A negative frame means the status animation is not showing anything.
		int status = hudStatusAnim.frame;
		if (status >= 0) {
			hudStatus.draw(g, -2, -4, status);
		}

		// hudSlide goes from the last index of slideOffsets, where resetDialogue() sets it, down to 0.
		hudIcons.draw(g, Consts.slideOffsets[hudSlide] + 8, -3, stats.faceFrame);

		int x = 36;
		// The first health dot uses frames 0 and 1 for full and empty, and the rest use frames 2
		// and 3.
		for (int i = 0; i < stats.maxHealth; i++) {
			int frame;
			if (i < stats.health) {
				frame = i == 0 ? 0 : 2;
			} else {
				frame = i == 0 ? 1 : 3;
			}

			hudDots.draw(g, x, 15, frame);
			x += 9;
		}

		// eight-digit score, most significant digit first
		int value = stats.score - pendingScore;
		int divisor = 1;
		int digits = 8;
		while (--digits > 0) {
			divisor *= 10;
		}

		int digitX = 99;
		int digit = 0;
		while (divisor > 0) {
			if (value >= divisor) {
				digit++;
				value -= divisor;
				continue;
			}

			hudDigits.draw(g, digitX, 31, digit);
			digitX += 5;
			divisor /= 10;
			digit = 0;
		}

		// While a partner is active, its bar is drawn above the pad area with one dot per life.
		if (Partner.active) {
			int barY = bottomY - 41;
			g.drawImage(hudBarImage, 4, barY, 20);
			int dotX = 32;
			int dotY = barY + 22;
			for (int i = 0; i < Partner.current.lives; i++) {
				hudDots.draw(g, dotX, dotY, 4);
				dotX += 9;
			}
		}
	}

	private void paintPanel(Graphics g) {
		g.setColor(0x050708);
		g.fillRect(panelX, panelY, panelW, panelH);
		// Clips to the panel so that the header image cannot draw past it.
		g.setClip(panelX, panelY, panelW, panelH);
		g.drawImage(headerImage, panelX, panelY, 20);
		((GameCanvas) this).resetClip(g);
	}

	public abstract int getSetting(int id);

	/**
	 * Uses the same room placement as the map, plus the player's cell times 4, plus 2 to centre
	 * the dot. The result is in screen space, relative to the current camera.
	 */
	private int getPlayerX() {
		int cellX = room.getCellX();
		byte column = roomData[currentRoom][2];
		return column * 48 + column + 12 - camX + (cellX << 2) + 2;
	}

	private int getPlayerY() {
		int cellY = room.getCellY();
		int row = 9 - (roomData[currentRoom][3] + 1);
		return row * 72 + row + 12 + headerH - camY + (cellY << 2) + 2;
	}

	public abstract boolean isUnlocked(int award);

	public abstract boolean isCollected(int item);

	/**
	 * Actions 0 and 1 start the cursor one row away so that it glides in. Action 5 is ignored
	 * until that glide has finished. Every other action passes straight through.
	 */
	public final void onMenuKey(int action, int param) {
		switch (action) {
		case 0:
			menuScroll += smallFont.lineHeight + 4;
			break;
		case 1:
			menuScroll -= smallFont.lineHeight + 4;
			break;
		case 5:
			if (menuScroll != 0) {
				return;
			}
			break;
		default:
			break;
		}

		handleMenuKey(action, param);
	}

	public abstract void handleMenuKey(int action, int param);

	public final void handleDrag() {
		switch (state) {
		case 3:
			// On press the camera position is remembered, and while held the camera follows the
			// drag distance, clamped like scrollBy().
			if (isPressed(mapViewId)) {
				dragStartX = camX;
				dragStartY = camY;
				return;
			}
			if (isHeld(mapViewId)) {
				camX = dragStartX - getDragX(mapViewId);
				camY = dragStartY - getDragY(mapViewId);
				if (camX < minCamX) {
					camX = minCamX;
				} else if (camX > maxCamX) {
					camX = maxCamX;
				}

				if (camY < 0) {
					camY = 0;
					return;
				}
				if (camY > maxCamY) {
					camY = maxCamY;
					return;
				}
			}
			break;
		case 82:
			if (scrollBarId >= 0) {
				((GameCanvas) this).setHelpScroll(getDragY(scrollBarId), thumbRange);
			}
			break;
		default:
			break;
		}
	}

	public final void loadGameAssets() {
		smallFont = new BitmapFont("/font-omni-w_10x10.cf");
		largeFont = new BitmapFont("/font-omni-b_10x10.cf");
		((GameCanvas) this).openPack("/preload.bin");
		menuBackground = ((GameCanvas) this).readImage();
		menuFrame = ((GameCanvas) this).readImage();
		menuIcon = ((GameCanvas) this).readImage();
		menuAnimSprite = ((GameCanvas) this).readSprite(96, 98);
		cursorImage = ((GameCanvas) this).readImage();
		cursorEnds = ((GameCanvas) this).readSprite(3, 17);
		buttonSprite = ((GameCanvas) this).readSprite(26, 27);
		buttonSpritePressed = ((GameCanvas) this).readSprite(26, 27);
		((GameCanvas) this).closePack();
		((GameCanvas) this).initLayout();
		buttonY = ((GameCanvas) this).height - 30;
		panelBottom = buttonY - 1;
		midY = panelBottom >> 1;
		bgOffsetY = 38;
		bottomY = ((GameCanvas) this).height - 125;
		scrollRange = bottomY - bgOffsetY;
		headerH = smallFont.charHeight + 6;
		textWidth = ((GameCanvas) this).width - 24;
		helpWidth = textWidth - 29;
		dialogueWidth = ((GameCanvas) this).width - 20;
		minTextHeight = smallFont.linesHeight(4);
		minCamX = 0;
		// When the screen is wider than the 219px map, both bounds become half the negative excess
		// so that the map stays centred. A width of 240 gives -21 >> 1 = -11.
		maxCamX = 219 - ((GameCanvas) this).width;
		maxCamY = 680 + headerH - panelBottom;
		if (maxCamX < 0) {
			minCamX = maxCamX >>= 1;
		}

		padX = 2;
		padY = bottomY;
		buttonAX = ((GameCanvas) this).width - 71;
		buttonAY = bottomY;
		buttonBX = ((GameCanvas) this).width - 105;
		buttonBY = bottomY + 69;

		// Counts 24px cells needed to cover the area, rounding up, and centres the grid. Width 250
		// needs 11 columns (264px), so gridStartX = -14 >> 1 = -7.
		for (int x = 0; x < ((GameCanvas) this).width; x += 24) {
			++gridCols;
		}

		for (int y = 0; y < bottomY; y += 24) {
			++gridRows;
		}

		gridStartX = ((GameCanvas) this).width - gridCols * 24 >> 1;
		gridStartY = bottomY - gridRows * 24 >> 1;
	}

	/**
	 * Reads the UI pack in its stored order. The dot and tooltip sprites get anchor points at
	 * their centre and bottom tip, and the HUD status plays its start animation.
	 */
	public final void loadUiAssets() {
		((GameCanvas) this).openPack("/ui.bin");
		headerImage = ((GameCanvas) this).readImage();
		scrollTrack = ((GameCanvas) this).readSprite(18, 11);
		hudImage = ((GameCanvas) this).readImage();
		hudBarImage = ((GameCanvas) this).readImage();
		hudStatus = ((GameCanvas) this).readSprite(49, 48);
		hudIcons = ((GameCanvas) this).readSprite(28, 36);
		hudDots = ((GameCanvas) this).readSprite(15, 22);
		hudDigits = ((GameCanvas) this).readSprite(4, 6);
		dotSprite = ((GameCanvas) this).readSprite(13, 13);
		dotSprite.setAnchorPoint(6, 6);
		tooltipSprite = ((GameCanvas) this).readSprite(20, 22);
		tooltipSprite.setAnchorPoint(10, 21);
		dialogueData = ((GameCanvas) this).readBytes();
		padImage = ((GameCanvas) this).readImage();
		padPressedSprite = ((GameCanvas) this).readSprite(49, 49);
		actionButtonA = ((GameCanvas) this).readSprite(69, 69);
		actionButtonB = ((GameCanvas) this).readSprite(45, 45);
		((GameCanvas) this).closePack();
		hudStatusAnim.play(Consts.startFrames, 1, 1);
	}

	// locale-independent files are requested by their literal names
	public final String[] loadStrings(String name) {
		// The != tests compare references, so only these interned literals skip the locale prefix.
		if (name != "/locales.bin" && name != "/langs.bin" && localePrefix != null) {
			name = new StringBuffer().append("/").append(localePrefix).append("_")
				.append(name.substring(1)).toString();
		}

		return super.loadStrings(name);
	}

	public final void loadMenus() {
		menuLabels = null;
		miscText = null;
		helpText = null;
		dialogueText = null;
		menuLabels = loadStrings("/menu.bin");
		miscText = loadStrings("/misc.bin");
		helpText = loadStrings("/help.bin");
		dialogueText = loadStrings("/dialogue.bin");
		// The application's MIDlet-Version property replaces %version% in the first help page.
		String version = main.getAppProperty("MIDlet-Version");
		if (helpText != null) {
			helpText[0] = GameCanvas.replaceText(helpText[0], "%version%", version);
		}
	}
}
