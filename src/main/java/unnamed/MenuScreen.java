/*
 * Runs the menu screens of a MIDP game: the nested option lists, the info and statistics panels,
 * the confirmation dialogs, the table detail view, the high-score list and the multi-tap name
 * entry. The menu tree is kept in two flat int tables: group rows point at a contiguous run of
 * item rows, and the current group is copied into a view that the list draws and edits. step()
 * loads the resources in stages and then calls enterMode(), which builds the tree. After that the
 * canvas calls processInput() and render() each frame. Both dispatch on state, which setState()
 * changes together with the soft-key labels. A soft-key press only records the key; handleHold()
 * runs its command 300 ms later. Choosing a list entry starts a slide animation, and tickScroll()
 * runs the entry's action when the slide ends.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MenuScreen {
	/**
	 * Current screen: 0 list, 1 info panel, 2 and 7 dialogs, 3 table detail, 4 high scores, 5 name
	 * entry, 6 loader, 9 one-shot save or reset, 10 table title before a screen change. render()
	 * and processInput() switch on it.
	 */
	public int state = 0;

	/**
	 * State that state 9 switches back to once its save or reset work is done.
	 */
	private int returnState;

	/**
	 * Selects what state 9 does: 0 saves scores, 1 deletes the record stores and resets, 2 saves
	 * settings.
	 */
	private int subMode;

	/**
	 * Labels of the current view, index for index. Rebuilt by setMenu(), so a changed value shows
	 * up after the next setMenu().
	 */
	public String[] items = null;

	/**
	 * Tells commands 119 and 120 which confirmation is open. It is set from item[5] of a type-5
	 * item, to 0 by command 49 and to 1 by state 7.
	 */
	private int subAction = -1;

	/**
	 * Soft key waiting for handleHold(): 1 left, 2 right, -1 none. While it is not -1, handleKey()
	 * ignores every key, so one command runs per press.
	 */
	private int keyDown = -1;

	private long keyDownTime = 0L;

	// one row per menu group: id, parent id, first item index, item count, selected item
	public int[][] rows = null;

	/**
	 * Builder for the group rows while setOptions() runs. Set to null once rows is built.
	 */
	public Vector rowList = new Vector();

	// one row per menu item: id, group id, action type, text id, value, extra
	public int[][] options = null;

	/**
	 * Builder for the item rows while setOptions() runs. Set to null once options is built.
	 */
	public Vector tempList = new Vector();

	/**
	 * Index of the last added item. It starts at -1 so that the first group's first index,
	 * optionCount + 1, is 0.
	 */
	public int optionCount = -1;

	/**
	 * Item rows of the group on screen. They are the same array objects as in options, so writing
	 * view[selected][4] also changes the stored value.
	 */
	private int[][] view = null;

	/**
	 * Id of the group on screen, matched against column 0 of rows.
	 */
	public int menuId = 0;

	/**
	 * Index into view of the highlighted entry. It is also saved into the group row so that a
	 * submenu reopens on the same entry.
	 */
	public int selected = 0;

	/**
	 * First view index drawn. It is kept so that the selection sits on the bottom visible row.
	 */
	private int scrollPos = 0;

	/**
	 * Rows that fit between the scroll arrows, capped at the number of items.
	 */
	private int visibleRows = 0;

	/**
	 * drawList() draws nothing until enterMode() sets this.
	 */
	private boolean redraw = false;

	/**
	 * Top padding that centres the visible rows vertically in the list area, computed by
	 * computeScroll().
	 */
	private int listOffset = 0;

	/**
	 * True while the name-entry screen shows the message about an unlocked table instead of the
	 * form.
	 */
	private boolean inputOpen = false;

	private int backgroundAnim;

	private int cursorAnim;

	private int cursorCapAnim;

	private int softLeft;

	private int softRight;

	/**
	 * Text ids of the soft-key labels. handleCommand() also uses them as command codes. -1 hides
	 * the key.
	 */
	public int leftKey = -1;

	public int rightKey = -1;

	private int centerX = 0;

	private int listTop = 0;

	private int listHeight = 0;

	private int listWidth = 0;

	private int rowGap = 0;

	private int cursorLeftWidth;

	private int cursorRightWidth;

	private int cursorFillWidth;

	private int arrowHeight;

	private int arrowWidth;

	/**
	 * Horizontal distance the cursor bar has slid since the current selection started.
	 */
	private int slideOffset = 0;

	/**
	 * Gap between the screen edges and the cursor bar. enterMode() sets it to 16.
	 */
	private int cursorMargin = 32;

	private int cursorY = 0;

	/**
	 * True while the selection slide runs. It blocks key handling and soft-key presses until
	 * tickScroll() ends the slide.
	 */
	private boolean selecting = false;

	/**
	 * Quote marks drawn around value items in the list and used as the left and right arrows in
	 * the table detail view.
	 */
	private char leftQuote = '\u00ab';

	private char rightQuote = '\u00bb';

	/**
	 * Pixels the cursor slides per tick, chosen from the frame time by updateScrollStep().
	 */
	public int scrollStep = 1;

	/**
	 * 0 builds the full menu tree with the list area at y 100. Any other value builds the short
	 * list with the list area at y 5, uses the stage for its items and draws no background.
	 */
	public int mode = 0;

	public MessagePanel messagePanel = null;

	public String infoText = null;

	private int shownLogo = -1;

	/**
	 * Game mode read from SubtitleBar. loadInfo(8) shows flips and times instead of maze points
	 * when it is 2.
	 */
	private int gameMode;

	/**
	 * Table index 0 to 2. It is taken from item[5] in groups 4 and 5 and picks the scores and
	 * statistics that are shown.
	 */
	private int subIndex;

	/**
	 * Score, table index and rank of a finished game. The name-entry screen (state 5) shows them
	 * and stores them.
	 */
	public int score;

	public int scoreMode;

	public int rank;

	/**
	 * Frame sets shared by all instances. step() loads them and clearResources() drops them.
	 */
	public static Frame[] table1Icons = null;

	public static Frame[] table2Icons = null;

	public static Frame[] table3Icons = null;

	public static Frame[] sceneryFrames = null;

	public static Frame[] bgFrames = null;

	public static Frame[] patternFrames = null;

	public static Frame[] cellFrames = null;

	private int spriteSetA;

	private int spriteSetB;

	private int spriteSetC;

	private int cellSet;

	public int cellIndex;

	public static Frame[] textFont = null;

	public static Frame[] textFontLit = null;

	public static Frame[] titleFont = null;

	public static Frame[] titleFontLit = null;

	/**
	 * Next stage that step() will run. It stops at 5.
	 */
	public int loadStep;

	/**
	 * Table shown in state 3. The left and right keys cycle it through 0, 1 and 2.
	 */
	public int modeIndex = 0;

	private ProgressScreen loader;

	/**
	 * False when the ProgressScreen reports that it is unavailable. The menu item that opens it is
	 * then left out.
	 */
	private boolean loaderAvailable = true;

	/**
	 * Value names of the cycling settings. The item's value (item[4]) indexes them and the item's
	 * flag (item[5]) holds their count, which is where adjustValue() wraps.
	 */
	private String[] volumeLabels = null;

	private String[] vibrationLabels = null;

	private String[] soundLabels = null;

	/**
	 * List bounds for the language group 6. They are two font lines lower and shorter than the
	 * normal list, so heading text 109 fits above it.
	 */
	public int languageTop = 0;

	public int languageHeight = 0;

	private int lineHeight = 0;

	private int smallLineHeight = 0;

	private int padding = 2;

	/**
	 * Gap between the three blocks of the name-entry form, set by measureLayout().
	 */
	private int lineSpacing = 0;

	public Vector infoLines = null;

	/**
	 * Direction and offset of the back-and-forth scroll of a selected label wider than textWidth.
	 * setMenu() resets the offset.
	 */
	public boolean direction = true;

	public int offset = 0;

	/**
	 * Widest label drawn centred as it is. A wider selected label scrolls inside a window this
	 * wide.
	 */
	public int textWidth = 150;

	/**
	 * Width above which an unselected label is cut short with "...".
	 */
	public int textHeight = 195;

	/**
	 * End pause of the label scroll in pixels: padLow when the label exceeds textWidth by less
	 * than padLow, padHigh otherwise.
	 */
	public int padLow = 10;

	public int padHigh = 4;

	/**
	 * True until the settings group 1 is opened or a language is chosen. While true, the language
	 * list offers command 49 instead of back.
	 */
	public boolean firstRun = true;

	/**
	 * Characters cycled through by repeated presses of each digit key. Row n belongs to digit n.
	 */
	private char[][] keyMap = null;

	/**
	 * typedText holds the committed characters. displayText holds them plus the character
	 * currently being cycled, and is what gets shown and saved.
	 */
	public String typedText = null;

	public String displayText = null;

	/**
	 * Times of the latest and the previous digit press, used to tell a repeat tap from a new
	 * character.
	 */
	public long keyTime = 0L;

	public long keyLast = 0L;

	public int keyPressed = 0;

	public int keyLastPressed = 0;

	public int charCounter = 0;

	/**
	 * Position in the keyMap row of the character being cycled.
	 */
	public int charOffset = 0;

	public int pressed = 0;

	/**
	 * Set to -1 by backspace(), so the next new character does not first commit the removed
	 * candidate.
	 */
	public int pendingChar = 0;

	public int maxNameLength = 0;

	/**
	 * Milliseconds within which a second press of the same digit cycles the character instead of
	 * starting a new one.
	 */
	public int tapTimeout = 700;

	/**
	 * True once maxNameLength characters are committed. Digit keys are ignored until backspace()
	 * clears it.
	 */
	public boolean fullname = false;

	/**
	 * Picks the sprite-set ids by flipperMode, loads that sheet and its frames, and starts the
	 * looping cell animation that drawCursor() shows and advanceAnimations() restarts.
	 */
	private void loadImages() {
		if (PacmanCanvas.instance.flipperMode) {
			spriteSetA = 18439;
			spriteSetB = 18434;
			spriteSetC = 0;
		} else {
			spriteSetA = 18438;
			spriteSetB = 18433;
			spriteSetC = 0;
		}

		cellSet = GameUtils.nextId();
		((BaseCanvas) PacmanCanvas.instance).loadSheet(spriteSetB);
		cellFrames = ((BaseCanvas) PacmanCanvas.instance)
				.loadFrames(spriteSetA);
		((BaseCanvas) PacmanCanvas.instance).setupSprite(cellSet,
				spriteSetB, spriteSetC);
	}

	/**
	 * Runs one loading stage per call and returns true. The caller keeps calling until stage 5
	 * returns false without advancing, so loadStep stays at 5. pass 0 loads the table icons and
	 * enters mode 0. Any other pass enters mode 1.
	 */
	public final boolean step(int pass, int kind) {
		switch (loadStep) {
		case 0:
			// Stages 0 and 1 load only while PacmanCanvas.active is set. loadStep still advances
			// when they skip.
			if (PacmanCanvas.active) {
				loader = new ProgressScreen(PacmanCanvas.midlet,
						PacmanCanvas.instance.getLanguageCode());
				loaderAvailable = loader.available;
				// An unavailable loader is dropped. loaderAvailable then also keeps item 26 out of
				// the top menu.
				if (!loaderAvailable) {
					loader = null;
				}

				byte[] stats = ((BaseCanvas) PacmanCanvas.instance)
						.loadBytes(16388);
				titleFont = ((BaseCanvas) PacmanCanvas.instance)
						.loadFrames(16384);
				// The lit variants are built from the same frame ids as the plain fonts, using the
				// byte data loaded just before them.
				titleFontLit = ((BaseCanvas) PacmanCanvas.instance)
						.decodeFrames(16384, stats);
				textFont = ((BaseCanvas) PacmanCanvas.instance)
						.loadFrames(16385);
				byte[] points = ((BaseCanvas) PacmanCanvas.instance)
						.loadBytes(16389);
				textFontLit = ((BaseCanvas) PacmanCanvas.instance)
						.decodeFrames(16385, points);
			}
			break;

		case 1:
			if (PacmanCanvas.active) {
				bgFrames = ((BaseCanvas) PacmanCanvas.instance)
						.loadFrames(18437);
				((BaseCanvas) PacmanCanvas.instance)
						.loadSheet(18432);
				((BaseCanvas) PacmanCanvas.instance).keepSheet(
						18432, true);
				patternFrames = ((BaseCanvas) PacmanCanvas.instance)
						.loadFrames(18436);
				// Clearing the flag makes stages 0 and 1 skip their loading on any later run
				// through the stages, for as long as it stays false.
				PacmanCanvas.active = false;
			}
			break;

		case 2:
			if (pass == 0) {
				loadImages();
			}
			break;

		case 3:
			// Decoded scenery frames are used only on a pass other than 0 with a kind other than 0
			// or 2. Every other case loads the plain frames.
			if (kind != 0 && kind != 2 && pass != 0) {
				byte[] maze = ((BaseCanvas) PacmanCanvas.instance)
						.loadBytes(17412);
				sceneryFrames = ((BaseCanvas) PacmanCanvas.instance)
						.decodeFrames(17409, maze);
			} else {
				sceneryFrames = ((BaseCanvas) PacmanCanvas.instance)
						.loadFrames(17409);
			}
			break;

		case 4:
			if (pass == 0) {
				table1Icons = ((BaseCanvas) PacmanCanvas.instance)
						.loadFrames(4096);
				table2Icons = ((BaseCanvas) PacmanCanvas.instance)
						.loadFrames(4097);
				table3Icons = ((BaseCanvas) PacmanCanvas.instance)
						.loadFrames(4098);
				// The table icons must be loaded before enterMode(0), because the detail and title
				// views read their sizes.
				enterMode(0);
			} else {
				enterMode(1);
			}
			break;

		case 5:
			return false;
		}

		loadStep++;
		return true;
	}

	/**
	 * Level 0 also drops the table icons and the cell frames. Any level drops the scenery frames,
	 * so drawFrame() and drawSoftKeys() need step stage 3 again before they can draw.
	 */
	public static void clearResources(int level) {
		if (level == 0) {
			table1Icons = null;
			table2Icons = null;
			table3Icons = null;
			cellFrames = null;
		}

		sceneryFrames = null;
	}

	public final void readMode() {
		gameMode = SubtitleBar.getMode();
	}

	public MenuScreen(PacmanCanvas instance) {
		// Stores the canvas in the static field through which every method here reaches text,
		// fonts, sprites and game data.
		PacmanCanvas.instance = instance;
	}

	private void setBounds(int centerX, int top, int width, int height) {
		this.centerX = centerX;
		this.listTop = top;
		this.listWidth = width;
		this.listHeight = height;
	}

	/**
	 * Builds a menu for mode selectedItem: new sprite ids, list bounds (centre 123, width 240,
	 * height 180, top 100 in mode 0 and 5 otherwise), frame sizes, the whole option tree and group
	 * 0. bgFrames and patternFrames must already be loaded.
	 */
	public final void enterMode(int selectedItem) {
		mode = selectedItem;
		cursorAnim = GameUtils.nextId();
		cursorCapAnim = GameUtils.nextId();
		cellIndex = GameUtils.nextId();
		GameUtils.nextId();
		GameUtils.nextId();
		((BaseCanvas) PacmanCanvas.instance).setupSprite(
				cursorAnim, 18432, 0);
		shownLogo = cellIndex;
		cursorMargin = 16;
		// The list area is 240 pixels wide with its centre at x 123, 180 pixels high, and starts
		// at y 100 in mode 0 or y 5 otherwise.
		setBounds(123, selectedItem == 0 ? 100 : 5, 240, 180);
		rowGap = 0;
		backgroundAnim = GameUtils.nextId();
		softLeft = GameUtils.nextId();
		softRight = GameUtils.nextId();
		((BaseCanvas) PacmanCanvas.instance).setupSprite(
				backgroundAnim, 17408, 0);
		((BaseCanvas) PacmanCanvas.instance).setupSprite(
				softLeft, 17408, 1);
		((BaseCanvas) PacmanCanvas.instance).setupSprite(
				softRight, 17408, 2);
		PacmanCanvas.loadSpriteSet(PacmanCanvas.instance, 3);
		// Arrow size comes from the first pattern frame. The cursor bar widths come from frames 0
		// (left end), 3 (right cap) and 4 (fill tile) of the background set.
		arrowHeight = patternFrames[0].height;
		arrowWidth = patternFrames[0].width;
		cursorLeftWidth = bgFrames[0].width;
		cursorRightWidth = bgFrames[3].width;
		cursorFillWidth = bgFrames[4].width;
		// The cursor sprites get fresh ids here, and the later resetCursor() and cap setup use
		// these ids.
		cursorAnim = GameUtils.nextId();
		cursorCapAnim = GameUtils.nextId();
		resetCursor();
		((BaseCanvas) PacmanCanvas.instance).setupSprite(
				cursorCapAnim, 18432, 1);
		// setOptions() must run before setMenu(0), because setMenu() looks up group 0 in the rows
		// table it builds.
		setOptions();
		setMenu(0);
		redraw = true;
		// setMenu() has just selected sprite set 3, so the shift is two lines of that font. For
		// example, a 14-pixel font gives top 128 and height 152 in mode 0.
		languageTop = listTop
				+ (((BaseCanvas) PacmanCanvas.instance).fontHeight() << 1);
		languageHeight = listHeight
				- (((BaseCanvas) PacmanCanvas.instance).fontHeight() << 1);
	}

	/**
	 * Maps the average frame time to the slide speed, so the slide takes about as long at any
	 * frame rate. For example, avgDelta 40 falls in the 24 to 50 band and gives 5 pixels per tick.
	 */
	private void updateScrollStep() {
		if (PacmanCanvas.avgDelta <= 23) {
			scrollStep = 3;
		} else if (PacmanCanvas.avgDelta <= 50) {
			scrollStep = 5;
		} else if (PacmanCanvas.avgDelta <= 100) {
			scrollStep = 8;
		} else {
			scrollStep = 10;
		}
	}

	/**
	 * Advances the selection slide by scrollStep each tick. Once the bar's left edge reaches the
	 * right cap, it stops the slide and runs the selected item's action. For example, with margin
	 * 16 and a 20-pixel cap, the slide ends when slideOffset reaches 188.
	 */
	private void tickScroll() {
		if (!selecting) {
			return;
		}

		if (slideOffset + cursorMargin >= 240 - cursorMargin - cursorRightWidth) {
			selecting = false;
			slideOffset = 0;
			GameUtils.getElapsedTime();
			runAction(view[selected]);
		} else {
			GameUtils.getElapsedTime();
			slideOffset += scrollStep;
			// Restarts the cursor animation whenever it stops, so it keeps moving for the whole
			// slide.
			if (!((BaseCanvas) PacmanCanvas.instance).isPlaying(
					cursorAnim, 30)) {
				resetCursor();
			}
		}
	}

	public final void resetCursor() {
		((BaseCanvas) PacmanCanvas.instance).setupSprite(
				cursorAnim, 18432, 0);
	}

	/**
	 * Ignores -1 and any press during a slide. Otherwise records which soft key went down and
	 * when, for handleHold().
	 */
	private void onKeyDown(int lbl) {
		if (lbl != -1 && !selecting) {
			keyDown = lbl;
			keyDownTime = GameUtils.getElapsedTime();
		}
	}

	// fires the soft key command a short moment after the key was pressed
	private void handleHold() {
		// The 300 ms delay lets drawSoftKeys() show the pressed key before the command runs.
		// keyDown 1 takes the left command and any other value the right one.
		if (keyDown != -1
				&& GameUtils.getElapsedTime() - keyDownTime > 300L) {
			if (keyDown == 1) {
				handleCommand(leftKey);
			} else {
				handleCommand(rightKey);
			}

			// Cleared after running, so each press runs its command once.
			keyDown = -1;
		}
	}

	private void setSoftKeys(int left, int right) {
		leftKey = left;
		rightKey = right;
	}

	/**
	 * A pressed key draws its highlight sprite and its label in set 0; an idle key uses set 1.
	 * Labels are centred on x 66 and 176 at y 292. Anchor 17 is the value of Graphics TOP|HCENTER.
	 */
	private void drawSoftKeys(Graphics graphics) {
		if (leftKey != -1) {
			String text1 = ((BaseCanvas) PacmanCanvas.instance)
					.getText(leftKey);
			if (keyDown == 1) {
				((BaseCanvas) PacmanCanvas.instance).drawSprite(
						graphics, sceneryFrames, softLeft, 0, 0, 0);
				PacmanCanvas.loadSpriteSet(PacmanCanvas.instance, 0);
			} else {
				PacmanCanvas.loadSpriteSet(PacmanCanvas.instance, 1);
			}

			((BaseCanvas) PacmanCanvas.instance).drawText(graphics,
					text1, 66, 292, 17);
		}

		if (rightKey != -1) {
			String text2 = ((BaseCanvas) PacmanCanvas.instance)
					.getText(rightKey);
			if (keyDown == 2) {
				((BaseCanvas) PacmanCanvas.instance).drawSprite(
						graphics, sceneryFrames, softRight, 0, 0, 0);
				PacmanCanvas.loadSpriteSet(PacmanCanvas.instance, 0);
			} else {
				PacmanCanvas.loadSpriteSet(PacmanCanvas.instance, 1);
			}

			((BaseCanvas) PacmanCanvas.instance).drawText(graphics,
					text2, 176, 292, 17);
		}

		// Switches back to set 3, which list drawing and layout measurement assume.
		PacmanCanvas.loadSpriteSet(PacmanCanvas.instance, 3);
	}

	/**
	 * Measures the heading font (set 1) and the value font (set 3). lineSpacing shares what 180
	 * pixels leave after four heading lines, three value lines and four paddings over three gaps.
	 * For example, heights 16 and 12 with padding 2 give (180 - 64 - 36 - 8) / 3 = 24.
	 */
	private void measureLayout() {
		PacmanCanvas.loadSpriteSet(PacmanCanvas.instance, 1);
		lineHeight = ((BaseCanvas) PacmanCanvas.instance).fontHeight();
		PacmanCanvas.loadSpriteSet(PacmanCanvas.instance, 3);
		smallLineHeight = ((BaseCanvas) PacmanCanvas.instance).fontHeight();
		padding = 2;
		lineSpacing = (180 - ((lineHeight << 2)
				+ ((smallLineHeight << 2) - smallLineHeight) + (padding << 2))) / 3;
	}

	/**
	 * Draws the name-entry screen. While inputOpen is set it shows only the unlock message near
	 * the top. Otherwise it stacks headings 61, 62, 63 and 64 with the rank, the score and the
	 * name under them. Each block ends with lineSpacing and each line inside a block with padding.
	 */
	private void drawInfo(Graphics graphics) {
		if (inputOpen) {
			graphics.setClip(0, 0, 500, 500);
			graphics.setColor(16711680);
			PacmanCanvas.loadSpriteSet(PacmanCanvas.instance, 3);
			if (messagePanel != null) {
				messagePanel.draw(graphics,
						120 - (messagePanel.width >> 1), 5);
			}
		} else {
			int y = lineSpacing + (padding << 2);
			PacmanCanvas.loadSpriteSet(PacmanCanvas.instance, 1);
			((BaseCanvas) PacmanCanvas.instance).drawText(graphics,
					new String(
							((BaseCanvas) PacmanCanvas.instance)
									.getText(61)), 120, y, 17);
			y += lineHeight + padding;
			PacmanCanvas.loadSpriteSet(PacmanCanvas.instance, 2);
			((BaseCanvas) PacmanCanvas.instance).drawText(graphics,
					new String(new StringBuffer(String.valueOf(rank))
							.toString()), 120, y, 17);
			y += lineHeight + lineSpacing;
			PacmanCanvas.loadSpriteSet(PacmanCanvas.instance, 1);
			((BaseCanvas) PacmanCanvas.instance).drawText(graphics,
					new String(
							((BaseCanvas) PacmanCanvas.instance)
									.getText(62)), 120, y, 17);
			y += lineHeight + padding;
			PacmanCanvas.loadSpriteSet(PacmanCanvas.instance, 2);
			((BaseCanvas) PacmanCanvas.instance).drawText(graphics,
					GameUtils.formatWithCommas(score), 120, y, 17);
			y += lineHeight + lineSpacing;
			PacmanCanvas.loadSpriteSet(PacmanCanvas.instance, 1);
			((BaseCanvas) PacmanCanvas.instance).drawText(graphics,
					new String(
							((BaseCanvas) PacmanCanvas.instance)
									.getText(63)), 120, y, 17);
			y += lineHeight + padding;
			((BaseCanvas) PacmanCanvas.instance).drawText(graphics,
					new String(
							((BaseCanvas) PacmanCanvas.instance)
									.getText(64)), 120, y, 17);
			y += lineHeight + padding;
			PacmanCanvas.loadSpriteSet(PacmanCanvas.instance, 2);
			((BaseCanvas) PacmanCanvas.instance).drawText(graphics,
					getNameText(), 120 - (((BaseCanvas) PacmanCanvas.instance).stringWidth(displayText) >> 1), y, 20);
		}
	}

	/**
	 * Formats milliseconds as minutes:seconds, zero-padding each part below 10. For example,
	 * 125000 gives "02:05" and 754000 gives "12:34". Minutes over 99 print all their digits.
	 */
	private static String formatTime(long delta) {
		long minutes = delta / 60000L;
		long seconds = (delta - 60000L * minutes) / 1000L;
		if (minutes >= 10L) {
			if (seconds >= 10L) {
				return new String(new StringBuffer(String.valueOf(minutes))
						.append(":").append(seconds).toString());
			} else {
				return new String(new StringBuffer(String.valueOf(minutes))
						.append(":0").append(seconds).toString());
			}
		} else if (seconds >= 10L) {
			return new String(new StringBuffer("0").append(minutes).append(":")
					.append(seconds).toString());
		} else {
			return new String(new StringBuffer("0").append(minutes).append(":0")
					.append(seconds).toString());
		}
	}

	private void drawHighScores(Graphics graphics) {
		PacmanCanvas.loadSpriteSet(PacmanCanvas.instance, 0);
		// Centres seven rows (header, blank, five entries) of the current font in the 180-pixel
		// area below y 100. For example, a 14-pixel font gives 100 + (180 - 98) / 2 = 141.
		int top = 100
				+ (180 - 7
						* ((BaseCanvas) PacmanCanvas.instance)
								.fontHeight() >> 1);
		// Names are indented by the width of "   _", so they line up after the rank numbers.
		int indent = ((BaseCanvas) PacmanCanvas.instance).stringWidth("   _");
		int headerRow = 0;
		PacmanCanvas.loadSpriteSet(PacmanCanvas.instance, 1);
		((BaseCanvas) PacmanCanvas.instance).drawText(graphics,
				new String(
						((BaseCanvas) PacmanCanvas.instance)
								.getText(107)), 30, top
						+ ((BaseCanvas) PacmanCanvas.instance)
								.fontHeight() * headerRow, 20);
		PacmanCanvas.loadSpriteSet(PacmanCanvas.instance, 0);
		((BaseCanvas) PacmanCanvas.instance).drawText(graphics,
				new String(
						((BaseCanvas) PacmanCanvas.instance)
								.getText(54)), 210, top
						+ ((BaseCanvas) PacmanCanvas.instance)
								.fontHeight() * headerRow, 24);

		// Entry r goes on row r + 2, which leaves row 1 blank under the header. Names stored as
		// "UNKNOWN" show as dashes with a score of "0,000".
		for (int rank = 0; rank < 5; ++rank) {
			PacmanCanvas.loadSpriteSet(PacmanCanvas.instance, 0);
			((BaseCanvas) PacmanCanvas.instance).drawText(graphics,
					new StringBuffer(String.valueOf(String.valueOf(rank + 1))).append(".")
							.toString(), 30, top
							+ ((BaseCanvas) PacmanCanvas.instance)
									.fontHeight() * (rank + 2), 20);
			PacmanCanvas.loadSpriteSet(PacmanCanvas.instance, 1);
			String name = PacmanCanvas.instance.getScoreName(rank,
					subIndex);
			((BaseCanvas) PacmanCanvas.instance).drawText(graphics,
					name.equals("UNKNOWN") ? "-----"
							: PacmanCanvas.instance.getScoreName(rank,
									subIndex), 30 + indent, top
							+ ((BaseCanvas) PacmanCanvas.instance)
									.fontHeight() * (rank + 2), 20);
			PacmanCanvas.loadSpriteSet(PacmanCanvas.instance, 0);
			((BaseCanvas) PacmanCanvas.instance).drawText(graphics,
					name.equals("UNKNOWN") ? "0,000"
							: PacmanCanvas.instance.getScoreText(rank,
									subIndex), 210, top
							+ ((BaseCanvas) PacmanCanvas.instance)
									.fontHeight() * (rank + 2), 24);
		}
	}

	// splits a too wide text at the first space after its middle
	private static void wrapText(String text, Vector lines, boolean highlight) {
		// The search for a space starts at the middle character. For example, "AB CD EF" finds the
		// space at index 5 and gives "AB CD" and " EF"; the second half keeps its leading space.
		int split = text.indexOf(' ', text.length() >> 1);
		// Text is split only when it is wider than 192 pixels and has a space after its middle;
		// otherwise it stays one line. highlight puts the "<Y>" marker in front of every line
		// added.
		if (((BaseCanvas) PacmanCanvas.instance).stringWidth(text) > 192
				&& split != -1) {
			lines.addElement(new StringBuffer(String.valueOf(highlight ? "<Y>" : ""))
					.append(text.substring(0, split)).toString());
			lines.addElement(new StringBuffer(String.valueOf(highlight ? "<Y>" : ""))
					.append(text.substring(split, text.length())).toString());
		} else {
			lines.addElement(new StringBuffer(String.valueOf(highlight ? "<Y>" : ""))
					.append(text).toString());
		}
	}

	/**
	 * Draws the background sprite, then the cell animation on top.
	 */
	private void drawFrame(Graphics graphics) {
		((BaseCanvas) PacmanCanvas.instance).drawSprite(graphics,
				sceneryFrames, backgroundAnim, 0, 0, 0);
		drawCursor(graphics);
	}

	private void drawCursor(Graphics graphics) {
		shownLogo = cellSet;
		if (shownLogo == cellSet) {
			((BaseCanvas) PacmanCanvas.instance).drawSprite(graphics,
					cellFrames, cellSet, 0, 0, 0);
		}
	}

	/**
	 * Steps the cursor cap animation. When isPlaying() reports that the cell animation has
	 * stopped, setupSprite() restarts it, so it loops.
	 */
	private void advanceAnimations() {
		((BaseCanvas) PacmanCanvas.instance).isPlaying(cursorCapAnim,
				30);
		if (!((BaseCanvas) PacmanCanvas.instance).isPlaying(
				cellSet, 30)) {
			((BaseCanvas) PacmanCanvas.instance).setupSprite(
					cellSet, spriteSetB, spriteSetC);
		}
	}

	/**
	 * Moves a cycling value left (1) or right (2), wrapping within the count in item[5]. For
	 * example, with five volume labels, left from 0 gives 4 and right from 4 gives 0. runAction()
	 * then applies the new value and refreshes the labels.
	 */
	private void adjustValue(byte change) {
		switch (change) {
		case 1:
			if (view[selected][4] == 0) {
				view[selected][4] = view[selected][5] - 1;
			} else {
				view[selected][4]--;
			}
			break;
		case 2:
			if (view[selected][4] == view[selected][5] - 1) {
				view[selected][4] = 0;
			} else {
				view[selected][4]++;
			}
			break;
		default:
			break;
		}

		runAction(view[selected]);
	}

	/**
	 * Moves the selection up (3) or down (4), wrapping at both ends. scrollPos then keeps the
	 * selection on the bottom visible row: with 4 visible rows and selection 6, rows 3 to 6 are
	 * shown. The choice is saved in the group row.
	 */
	private void moveCursor(byte move) {
		switch (move) {
		case 3:
			if (selected == 0) {
				selected = view.length - 1;
			} else {
				--selected;
			}
			break;
		case 4:
			if (selected == view.length - 1) {
				selected = 0;
			} else {
				++selected;
			}
			break;
		default:
			break;
		}

		scrollPos = selected - visibleRows + 1;
		scrollPos = scrollPos < 0 ? 0 : scrollPos;
		findRow(menuId, false)[4] = selected;
	}

	/**
	 * Returns the icon set of table 0 or 1. Any other index gives the third set.
	 */
	private static Frame[] tableIcons(int index) {
		if (index == 0) {
			return table1Icons;
		}
		if (index == 1) {
			return table2Icons;
		}
		return table3Icons;
	}

	/**
	 * Builds the detail panel of a table. A locked table gets only the back key. The panel is 34
	 * pixels plus the icon width narrower than the screen. Text 55 is split at its first space
	 * into two lines, followed by the best name (dashes when unknown), text 54 and the best score.
	 */
	private void showDetails(int itemIndex) {
		if (PacmanCanvas.instance.locked[itemIndex]) {
			setSoftKeys(-1, 47);
		} else {
			setSoftKeys(48, 47);
		}

		int panelWidth = 240 - tableIcons(itemIndex)[0].width - 10
				- 24;
		Vector lines = new Vector();
		int space;
		if ((space = ((BaseCanvas) PacmanCanvas.instance)
				.getText(55).indexOf(" ")) == -1) {
			lines.addElement(((BaseCanvas) PacmanCanvas.instance)
					.getText(55));
		} else {
			lines.addElement(((BaseCanvas) PacmanCanvas.instance)
					.getText(55).substring(0, space));
			lines.addElement(((BaseCanvas) PacmanCanvas.instance)
					.getText(55).substring(space,
							((BaseCanvas) PacmanCanvas.instance)
									.getText(55).length()));
		}

		lines.addElement(PacmanCanvas.instance.getStoredName(0, itemIndex)
				.equals("UNKNOWN") ? "------" : PacmanCanvas.instance
				.getStoredName(0, itemIndex));
		lines.addElement(((BaseCanvas) PacmanCanvas.instance)
				.getText(54));
		lines.addElement(GameUtils.formatWithCommas(PacmanCanvas.instance
				.getScore(0, itemIndex)));
		messagePanel = new MessagePanel(PacmanCanvas.instance, lines, panelWidth,
				180, 0, 0, 0);
	}

	/**
	 * Draws the table detail view. The icon is centred vertically in the 180-pixel area from y
	 * 100, and the title sits halfway between y 100 and the icon. For example, a 100-pixel icon
	 * with a 14-pixel font puts the icon at 140 and the title at 113. messagePanel must be set by
	 * showDetails() beforehand.
	 */
	private void drawTitle(Graphics graphics, int index) {
		PacmanCanvas.loadSpriteSet(PacmanCanvas.instance, 3);
		int arrowGlyphWidth = ((BaseCanvas) PacmanCanvas.instance).charWidth(leftQuote);
		int iconY = 180 - tableIcons(index)[0].height >> 1;
		int titleY = (iconY - ((BaseCanvas) PacmanCanvas.instance)
				.fontHeight() >> 1) + 100;
		iconY += 100;
		String title = new String();
		switch (index) {
		case 0:
			title = ((BaseCanvas) PacmanCanvas.instance).getText(65);
			break;
		case 1:
			title = ((BaseCanvas) PacmanCanvas.instance).getText(66);
			break;
		case 2:
			// A title wider than 192 pixels loses its last four characters and gets "..." instead.
			if (((BaseCanvas) PacmanCanvas.instance).stringWidth(((BaseCanvas) PacmanCanvas.instance)
					.getText(70)) > 192) {
				title = new StringBuffer(String.valueOf(((BaseCanvas) PacmanCanvas.instance)
								.getText(70).substring(
										0,
										((BaseCanvas) PacmanCanvas.instance)
												.getText(70).length() - 4)))
						.append("...").toString();
			} else {
				title = ((BaseCanvas) PacmanCanvas.instance).getText(70);
			}
			break;
		default:
			break;
		}

		((BaseCanvas) PacmanCanvas.instance).drawText(graphics, title,
				(240 - ((BaseCanvas) PacmanCanvas.instance).stringWidth(title)) / 2,
				titleY, 0);
		// The icon goes right of the left arrow with 3 pixels on each side. The arrows are centred
		// on the icon's height, and the detail text starts 3 pixels after the icon. A locked table
		// shows icon frame 1.
		int iconX = 12 + (3 + arrowGlyphWidth + 3);
		tableIcons(index)[PacmanCanvas.instance.locked[index] ? 1 : 0]
				.drawAt(graphics, iconX, iconY, 0);
		int textX = iconX + (tableIcons(index)[0].width + 3);
		int arrowY = iconY + (tableIcons(index)[0].height
				- ((BaseCanvas) PacmanCanvas.instance).fontHeight() >> 1);
		((BaseCanvas) PacmanCanvas.instance)
				.drawGlyph(graphics, leftQuote, 15, arrowY, 0);
		((BaseCanvas) PacmanCanvas.instance)
				.drawGlyph(graphics, rightQuote, 228 - arrowGlyphWidth, arrowY, 0);
		messagePanel.draw(graphics, textX, 100);
	}

	/**
	 * Resets the multi-tap state for a name of at most maxLength characters.
	 */
	private void initNameEntry(int maxLength) {
		maxNameLength = maxLength;
		typedText = "";
		displayText = "";
		keyTime = 0L;
		keyPressed = 0;
		charCounter = 0;
		charOffset = 0;
		pendingChar = 0;
		fullname = false;
		// characters reachable by repeated presses of the number keys 0 to 9
		keyMap = new char[][] { { '0' },
				{ '.', ',', '1', '-', '?', '!', '@', '_', ':', ';', ']', '[',
						'^', '"', '*', '%', '(', ')', '&', '|', '\'', '=', '+',
						'<', '>', '{', '}', '~', '/', '#', '$', '\\' },
				{ 'A', 'B', 'C', '2' }, { 'D', 'E', 'F', '3' },
				{ 'G', 'H', 'I', '4' }, { 'J', 'K', 'L', '5' },
				{ 'M', 'N', 'O', '6' }, { 'P', 'Q', 'R', 'S', '7' },
				{ 'T', 'U', 'V', '8' }, { 'W', 'X', 'Y', 'Z', '9' } };
	}

	/**
	 * Handles the multi-tap name entry. Key codes 16 to 25 stand for digits 0 to 9 and every other
	 * code is ignored. A different digit, or the same digit after tapTimeout, commits the shown
	 * candidate and starts a new one. The same digit within the timeout moves to the next
	 * character of that digit. For example, 2, 2, 3 gives typed "B" and display "BD".
	 */
	private void onNameKey(int key) {
		if (fullname) {
			return;
		}

		switch (key) {
		case 16:
			pressed = 0;
			break;
		case 17:
			pressed = 1;
			break;
		case 18:
			pressed = 2;
			break;
		case 19:
			pressed = 3;
			break;
		case 20:
			pressed = 4;
			break;
		case 21:
			pressed = 5;
			break;
		case 22:
			pressed = 6;
			break;
		case 23:
			pressed = 7;
			break;
		case 24:
			pressed = 8;
			break;
		case 25:
			pressed = 9;
			break;
		default:
			return;
		}

		keyLast = keyTime;
		keyTime = System.currentTimeMillis();
		keyLastPressed = keyPressed;
		keyPressed = pressed;
		if (keyTime - keyLast > tapTimeout || keyLastPressed != keyPressed) {
			// Nothing is committed on the first press (display still empty) or after a backspace
			// (pendingChar -1). In both cases there is no candidate to keep.
			if (displayText.length() > 0 && pendingChar != -1) {
				typedText = new StringBuffer(String.valueOf(typedText)).append(keyMap[keyLastPressed][charOffset]).toString();
			}

			// Stops once maxNameLength characters are committed. The display already shows them
			// all, and further digits are ignored until backspace().
			if (typedText.length() > maxNameLength - 1) {
				fullname = true;
				return;
			}

			charOffset = 0;
			displayText = new StringBuffer(String.valueOf(displayText)).append(keyMap[keyPressed][charOffset]).toString();
			++charCounter;
			pendingChar = 0;
		} else {
			// Wraps from the last character of the row back to the first. For example, digit 7
			// cycles P, Q, R, S, 7 and then P again.
			if (charOffset == keyMap[keyPressed].length - 1) {
				charOffset = 0;
			} else {
				++charOffset;
			}

			// Built from typedText, so the new candidate replaces the previous one instead of
			// being appended.
			displayText = new StringBuffer(String.valueOf(typedText)).append(keyMap[keyPressed][charOffset]).toString();
		}
	}

	// appends a blinking cursor while no key is being cycled
	private String getNameText() {
		// The underscore shows only after the tap timeout has passed and while fewer than 5
		// characters are shown. It is visible in the second half of each tapTimeout period, which
		// makes it blink.
		if (System.currentTimeMillis() - keyTime > tapTimeout
				&& displayText.length() < 5) {
			if (System.currentTimeMillis() % tapTimeout > tapTimeout >> 1) {
				return new StringBuffer(String.valueOf(displayText)).append('_').toString();
			} else {
				return displayText;
			}
		} else {
			return displayText;
		}
	}

	/**
	 * Removes the last shown character and also drops any uncommitted candidate, since typedText
	 * becomes a copy of the shortened display.
	 */
	private void backspace() {
		fullname = false;
		pendingChar = -1;
		if (displayText.length() > 0) {
			displayText = typedText = displayText.substring(0,
					displayText.length() - 1);
		}
	}

	private void clearNameEntry() {
		keyMap = null;
		typedText = null;
		displayText = null;
	}

	/**
	 * Opens a group whose items start at the next item index, with no items yet and selection 0.
	 * Its items must be added before the next group, because the start index is fixed here.
	 */
	private void addListGroup(int groupId, int parentId) {
		int[] group;
		(group = new int[5])[0] = groupId;
		group[1] = parentId;
		group[2] = optionCount + 1;
		group[4] = 0;
		group[3] = 0;
		rowList.addElement(group);
	}

	/**
	 * Rebuilds the rows table from rowList. Each entry ends up as the builder's own array.
	 */
	private void buildGroups() {
		int count = rowList.size();
		rows = new int[count][5];

		for (int index = 0; index < count; ++index) {
			rows[index] = (int[]) rowList.elementAt(index);
		}

	}

	private void buildItems() {
		int count = tempList.size();
		options = new int[count][6];

		for (int index = 0; index < count; ++index) {
			options[index] = (int[]) tempList.elementAt(index);
		}

	}

	/**
	 * Finds a group row by id with a linear search and returns null when the id is missing.
	 * rebuild is needed while setOptions() runs, because rows is built from rowList only at the
	 * end.
	 */
	private int[] findRow(int groupId, boolean rebuild) {
		if (rebuild) {
			buildGroups();
		}

		for (int index = 0; index < rows.length; ++index) {
			if (rows[index][0] == groupId) {
				return rows[index];
			}
		}

		return null;
	}

	private void addListItem(int itemId, int groupId, int type, int textId, int value) {
		addListItem(itemId, groupId, type, textId, value, 0);
	}

	/**
	 * Adds an item and counts it in its group. item[5] is a value count for type 3, a table index
	 * in groups 4 and 5, and a dialog selector for type 5. The group row is looked up with rebuild
	 * on every add, because rows is not built yet.
	 */
	private void addListItem(int itemId, int groupId, int type, int textId,
			int value, int flag) {
		int[] item;
		(item = new int[6])[0] = itemId;
		item[1] = groupId;
		item[2] = type;
		item[3] = textId;
		item[4] = value;
		item[5] = flag;
		findRow(groupId, true)[3]++;
		++optionCount;
		tempList.addElement(item);
	}

	/**
	 * Points view at the group's run of items. For example, the mode 0 settings group 1 follows
	 * the 7 top-level items (6 without the loader item), so its 5 items are entries 7 to 11.
	 */
	private void loadVisible(int groupId) {
		int[] group = findRow(groupId, false);
		int[][] visible = new int[group[3]][6];

		for (int index = group[2]; index < group[2] + group[3]; ++index) {
			visible[index - group[2]] = options[index];
		}

		view = visible;
	}

	/**
	 * Shows group menu. Group 6 moves the list into the language bounds, and group 1 ends
	 * firstRun. The order matters: labels need the view, and computeScroll() needs the labels. The
	 * saved selection is restored afterwards and the soft keys are set for the group.
	 */
	public final void setMenu(int menu) {
		offset = 0;
		PacmanCanvas.loadSpriteSet(PacmanCanvas.instance, 3);
		if (menu == 6) {
			setBounds(centerX, languageTop, listWidth, languageHeight);
		}

		if (menu == 1) {
			firstRun = false;
		}

		menuId = menu;
		loadVisible(menuId);
		items = buildLabels();
		computeScroll();
		selected = findRow(menuId, false)[4];
		scrollPos = selected - visibleRows + 1;
		scrollPos = scrollPos < 0 ? 0 : scrollPos;
		applyMenuMode();
	}

	/**
	 * Sets the soft keys of the group on screen: commands 48 and 49 at the top of mode 0 and in
	 * the first-run language list, 48 and 47 in the other groups. At the top of the other mode,
	 * the right key is hidden once the stage is finished.
	 */
	private void applyMenuMode() {
		switch (menuId) {
		case 0:
			if (mode == 0) {
				setSoftKeys(48, 49);
			} else if (PacmanCanvas.instance.stage.finished) {
				setSoftKeys(48, -1);
			} else {
				setSoftKeys(48, 47);
			}
			return;
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			setSoftKeys(48, 47);
			return;
		case 6:
			if (firstRun) {
				setSoftKeys(48, 49);
			} else {
				setSoftKeys(48, 47);
			}
			break;
		default:
			return;
		}
	}

	private void computeScroll() {
		PacmanCanvas.loadSpriteSet(PacmanCanvas.instance, 3);
		listOffset = 0;
		if (listOffset == 0) {
			// Fits rows between the two arrows and centres what is left. For example, height 180,
			// arrow 10, font 20 and gap 0 give 160 / 20 = 8 rows. With 6 items, that is 6 rows and
			// an offset of (160 - 120) / 2 = 20.
			visibleRows = (listHeight - (arrowHeight + rowGap << 1))
					/ (((BaseCanvas) PacmanCanvas.instance).fontHeight() + rowGap);
			if (visibleRows > items.length) {
				visibleRows = items.length;
			}

			listOffset = listHeight - (arrowHeight + rowGap << 1) - visibleRows
					* ((BaseCanvas) PacmanCanvas.instance).fontHeight()
					- (visibleRows - 1) * rowGap >> 1;
		}
		resetCursor();
	}

	/**
	 * Value items (type 3) get ": " and the name of their current value after their text. Other
	 * items show their text only.
	 */
	private String[] buildLabels() {
		String[] labels = new String[view.length];

		for (int index = 0; index < view.length; ++index) {
			if (view[index][2] == 3) {
				labels[index] = new StringBuffer(String.valueOf(textOf(view[index][3])))
						.append(": ")
						.append(labelFor(view[index][0], view[index][4]))
						.toString();
			} else {
				labels[index] = textOf(view[index][3]);
			}
		}

		return labels;
	}

	/**
	 * Writes a value into the stored item with the given id inside a group. The labels show it
	 * after the next setMenu().
	 */
	private void setItemValue(int groupId, int itemId, int value) {
		int[] group = findRow(groupId, false);

		for (int index = group[2]; index < group[2] + group[3]; ++index) {
			if (options[index][0] == itemId) {
				options[index][4] = value;
				break;
			}
		}

	}

	/**
	 * Names the current value of volume (5), sound (6) and vibration (9). Any other id gives null.
	 */
	private String labelFor(int itemId, int value) {
		switch (itemId) {
		case 5:
			return volumeLabels[value];
		case 6:
			if (soundLabels.length == 1) {
				return soundLabels[0];
			}

			return soundLabels[value];
		case 9:
			return vibrationLabels[value];
		default:
			return null;
		}
	}

	/**
	 * Rebuilds the whole option tree from the current settings and texts. Item types: 0 opens
	 * group item[4], 1 switches to state item[4] or runs a special item, 2 opens info kind
	 * item[4], 3 is a cycling value, 5 asks with message item[4]. Each group's items directly
	 * follow the group.
	 */
	private void setOptions() {
		volumeLabels = new String[] {
				((BaseCanvas) PacmanCanvas.instance).getText(17),
				"1", "2", "3", "4" };
		vibrationLabels = new String[] {
				((BaseCanvas) PacmanCanvas.instance).getText(17),
				((BaseCanvas) PacmanCanvas.instance).getText(16) };
		soundLabels = new String[] {
				((BaseCanvas) PacmanCanvas.instance).getText(124),
				"SFX" };
		optionCount = -1;
		view = null;
		rows = null;
		options = null;
		rowList = new Vector();
		tempList = new Vector();
		if (mode == 0) {
			addListGroup(0, -1);
			addListItem(0, 0, 1, 7, 3);
			if (loaderAvailable) {
				addListItem(26, 0, 1, 116, 6);
			}

			addListItem(15, 0, 0, 8, 3);
			addListItem(7, 0, 0, 9, 1);
			addListItem(1, 0, 0, 10, 2);
			addListItem(2, 0, 2, 11, 0);
			addListItem(3, 0, 5, 12, 108, 0);
			addListGroup(1, 0);
			addListItem(6, 1, 3, 14, PacmanCanvas.instance.soundMode,
					soundLabels.length);
			addListItem(5, 1, 3, 121, PacmanCanvas.instance.volume,
					volumeLabels.length);
			addListItem(9, 1, 3, 15, PacmanCanvas.instance.vibration ? 1
					: 0, vibrationLabels.length);
			addListItem(4, 1, 0, 13, 6);
			addListItem(8, 1, 5, 114, 112, 2);
			addListGroup(6, 1);
			addListItem(170, 6, 1, 1, 13312);
			addListItem(180, 6, 1, 2, 13313);
			addListItem(190, 6, 1, 3, 13315);
			addListItem(200, 6, 1, 4, 13314);
			addListItem(210, 6, 1, 5, 13316);
			addListGroup(3, 0);
			addListItem(16, 3, 0, 19, 4);
			addListItem(17, 3, 0, 20, 5);
			addListGroup(4, 3);
			addListItem(11, 4, 1, 65, 4, 0);
			addListItem(12, 4, 1, 66, 4, 1);
			addListItem(13, 4, 1, 70, 4, 2);
			addListGroup(5, 3);
			addListItem(11, 5, 2, 65, 5, 0);
			addListItem(12, 5, 2, 66, 5, 1);
			addListItem(13, 5, 2, 70, 5, 2);
			addListGroup(2, 0);
			addListItem(18, 2, 2, 25, 1);
			addListItem(19, 2, 2, 26, 2);
			addListItem(20, 2, 2, 27, 3);
			addListItem(21, 2, 2, 28, 4);
		} else {
			addListGroup(0, -1);
			if (PacmanCanvas.instance.stage != null
					&& !PacmanCanvas.instance.stage.finished) {
				addListItem(22, 0, 1, 21, -1);
			}

			addListItem(23, 0, 2, 22, 8);
			addListItem(24, 0, 5, 23, 111, 3);
			addListItem(6, 0, 3, 14, PacmanCanvas.instance.soundMode,
					soundLabels.length);
			addListItem(5, 0, 3, 121, PacmanCanvas.instance.volume,
					volumeLabels.length);
			addListItem(9, 0, 3, 15, PacmanCanvas.instance.vibration ? 1
					: 0, vibrationLabels.length);
			addListItem(25, 0, 5, 24, 113, 4);
		}

		// The tables are built once the builders are complete. The builders are then dropped, so
		// any later addListGroup() or addListItem() needs a new setOptions().
		rows = null;
		options = null;
		buildGroups();
		buildItems();
		rowList = null;
		tempList = null;
		state = 0;
	}

	private static String textOf(int id) {
		return ((BaseCanvas) PacmanCanvas.instance).getText(id);
	}

	/**
	 * Does nothing during a slide or while a soft key is pending. In the list, keys 18, 20, 22 and
	 * 24 (digits 2, 4, 6 and 8 in name entry) move and change values like the direction keys. In
	 * other states only the select and right soft keys count.
	 */
	private void handleKey(int lbl) {
		if (!selecting && keyDown == -1) {
			if (state == 0) {
				switch (lbl) {
				case 1:
				case 18:
				case 30:
					moveCursor((byte) 3);
					break;
				case 2:
				case 20:
					if (view[selected][2] == 3) {
						adjustValue((byte) 1);
					}
					break;
				case 5:
				case 22:
					if (view[selected][2] == 3) {
						adjustValue((byte) 2);
					}
					break;
				case 6:
				case 24:
				case 31:
					moveCursor((byte) 4);
					break;
				case 8:
				case 21:
				case 27:
				case 34:
					// Select on a value item advances the value and still presses the left soft
					// key. Its command 48 starts no slide for value items.
					if (view[selected][2] == 3) {
						adjustValue((byte) 2);
						onKeyDown(1);
					}

					if (view[selected][2] != 3) {
						onKeyDown(1);
					}
					break;
				case 15:
				case 29:
					onKeyDown(2);
					break;
				default:
					break;
				}
			} else {
				switch (lbl) {
				case 8:
				case 21:
				case 27:
					onKeyDown(1);
					break;
				case 15:
				case 29:
					onKeyDown(2);
					break;
				default:
					break;
				}
			}

		}
	}

	/**
	 * Goes back to the parent group. The top group has parent -1 and stays.
	 */
	private void activateCurrent() {
		int parentId;
		if ((parentId = findRow(menuId, false)[1]) != -1) {
			setMenu(parentId);
		}
	}

	/**
	 * Builds the text of the info panel for kind: 0 app details, 1 to 3 fixed texts, 4 the points
	 * list, 5 statistics of table subIndex, 8 statistics of the current stage. Both fields are
	 * cleared first, so only the kind built here reaches the panel. An unknown kind leaves
	 * messagePanel unchanged.
	 */
	private void loadInfo(int kind) {
		infoText = null;
		infoLines = null;
		switch (kind) {
		case 0: {
			String description;
			// getAppProperty returns null for a missing attribute. Text 115 and "1.0.0" stand in
			// for the description and the version.
			if ((description = PacmanCanvas.midlet
					.getAppProperty("MIDlet-Description")) == null) {
				description = ((BaseCanvas) PacmanCanvas.instance)
						.getText(115);
			}

			String version;
			if ((version = PacmanCanvas.midlet
					.getAppProperty("MIDlet-Version")) == null) {
				version = "1.0.0";
			}

			infoText = new StringBuffer("\"")
					.append(description)
					.append("\"")
					.append("$")
					.append(version)
					.append("$$")
					.append(((BaseCanvas) PacmanCanvas.instance)
							.getText(34)).toString();
			resetCursor();
			setSoftKeys(-1, 47);
			break;
		}
		case 1: {
			infoText = ((BaseCanvas) PacmanCanvas.instance).getText(29);
			String previous = infoText;
			infoText = new StringBuffer(String.valueOf(previous)).append(
					((BaseCanvas) PacmanCanvas.instance).getText(30))
					.toString();
			previous = infoText;
			infoText = new StringBuffer(String.valueOf(previous)).append(
					((BaseCanvas) PacmanCanvas.instance).getText(31))
					.toString();
			break;
		}
		case 2:
			infoText = ((BaseCanvas) PacmanCanvas.instance).getText(32);
			break;
		case 3:
			infoText = ((BaseCanvas) PacmanCanvas.instance).getText(33);
			break;
		case 4: {
			infoLines = new Vector();
			infoLines.addElement(((BaseCanvas) PacmanCanvas.instance)
					.getText(28));
			infoLines.addElement("");
			infoLines.addElement(((BaseCanvas) PacmanCanvas.instance)
					.getText(95));
			infoLines.addElement("42,500");
			infoLines.addElement("");
			infoLines.addElement(((BaseCanvas) PacmanCanvas.instance)
					.getText(84));
			infoLines.addElement("85,500");
			infoLines.addElement("");
			infoLines.addElement(((BaseCanvas) PacmanCanvas.instance)
					.getText(94));
			infoLines.addElement("34,500");
			infoLines.addElement("");
			infoLines.addElement(new StringBuffer(String.valueOf(((BaseCanvas) PacmanCanvas.instance).getText(75)))
					.append(" ")
					.append(((BaseCanvas) PacmanCanvas.instance).getText(76))
					.toString());
			infoLines.addElement("372,000");
			infoLines.addElement("");
			infoLines.addElement(new StringBuffer(String.valueOf(((BaseCanvas) PacmanCanvas.instance).getText(73)))
					.append(" ")
					.append(((BaseCanvas) PacmanCanvas.instance).getText(76))
					.toString());
			infoLines.addElement("755,500");
			infoLines.addElement("");
			infoLines.addElement(((BaseCanvas) PacmanCanvas.instance)
					.getText(77));
			infoLines.addElement(new StringBuffer("25,550  ")
					.append(((BaseCanvas) PacmanCanvas.instance).getText(78))
					.toString());
			infoLines.addElement("");
			infoLines.addElement(((BaseCanvas) PacmanCanvas.instance)
					.getText(81));
			infoLines.addElement("62,550 ");
			infoLines.addElement("");
			infoLines.addElement(((BaseCanvas) PacmanCanvas.instance)
					.getText(72));
			infoLines.addElement("25,250 ");
			infoLines.addElement("");
			infoLines.addElement("");
			infoLines.addElement(((BaseCanvas) PacmanCanvas.instance)
					.getText(27));
			infoLines.addElement("");
			infoLines.addElement(((BaseCanvas) PacmanCanvas.instance)
					.getText(96));
			infoLines.addElement("1,000 ");
			infoLines.addElement("");
			infoLines.addElement(new StringBuffer(String.valueOf(((BaseCanvas) PacmanCanvas.instance).getText(98)))
					.append(" ")
					.append(((BaseCanvas) PacmanCanvas.instance).getText(96))
					.toString());
			infoLines.addElement("5,000 ");
			infoLines.addElement("");
			infoLines.addElement(((BaseCanvas) PacmanCanvas.instance)
					.getText(72));
			infoLines.addElement("20,000 ");
			infoLines.addElement("");
			infoLines.addElement("");
			infoLines.addElement(((BaseCanvas) PacmanCanvas.instance)
					.getText(70));
			infoLines.addElement("");
			infoLines.addElement(((BaseCanvas) PacmanCanvas.instance)
					.getText(96));
			infoLines.addElement("10,000 ");
			infoLines.addElement("");
			infoLines.addElement(new StringBuffer(String.valueOf(((BaseCanvas) PacmanCanvas.instance).getText(105)))
					.append(" ")
					.append(((BaseCanvas) PacmanCanvas.instance).getText(93))
					.toString());
			wrapText(((BaseCanvas) PacmanCanvas.instance).getText(99),
					infoLines, false);
			infoLines.addElement("");
			infoLines.addElement(new StringBuffer("2 ")
					.append(((BaseCanvas) PacmanCanvas.instance).getText(93))
					.append(" ")
					.append(((BaseCanvas) PacmanCanvas.instance).getText(83))
					.toString());
			infoLines.addElement(((BaseCanvas) PacmanCanvas.instance)
					.getText(100));
			infoLines.addElement(((BaseCanvas) PacmanCanvas.instance)
					.getText(101));
			infoLines.addElement("");
			infoLines.addElement("");
			infoLines.addElement(((BaseCanvas) PacmanCanvas.instance)
					.getText(97));
			infoLines.addElement("");
			infoLines.addElement(new StringBuffer(String.valueOf(((BaseCanvas) PacmanCanvas.instance).getText(74)))
					.append(" ")
					.append(((BaseCanvas) PacmanCanvas.instance).getText(76))
					.toString());
			infoLines.addElement("150,000 ");
			infoLines.addElement("");
			wrapText(((BaseCanvas) PacmanCanvas.instance).getText(80),
					infoLines, false);
			infoLines.addElement("120,000 ");
			infoLines.addElement("");
			infoLines.addElement(((BaseCanvas) PacmanCanvas.instance)
					.getText(79));
			infoLines.addElement("200,000 ");
			infoLines.addElement("");
			wrapText(new StringBuffer("4 ")
					.append(((BaseCanvas) PacmanCanvas.instance).getText(102))
					.append(" ")
					.append(((BaseCanvas) PacmanCanvas.instance).getText(83))
					.toString(), infoLines, false);
			wrapText(
					((BaseCanvas) PacmanCanvas.instance).getText(104),
					infoLines, false);
			infoLines.addElement("");
			infoLines.addElement(new StringBuffer(String.valueOf(((BaseCanvas) PacmanCanvas.instance).getText(93)))
					.append(" ")
					.append(((BaseCanvas) PacmanCanvas.instance).getText(83))
					.toString());
			infoLines.addElement(((BaseCanvas) PacmanCanvas.instance)
					.getText(100));
			infoLines.addElement(((BaseCanvas) PacmanCanvas.instance)
					.getText(101));
			infoLines.addElement("");
			break;
		}
		case 5: {
			infoLines = new Vector();
			String title = new String();
			switch (subIndex) {
			case 0:
				title = ((BaseCanvas) PacmanCanvas.instance)
						.getText(65);
				break;
			case 1:
				title = ((BaseCanvas) PacmanCanvas.instance)
						.getText(66);
				break;
			case 2:
				title = ((BaseCanvas) PacmanCanvas.instance)
						.getText(70);
				break;
			default:
				break;
			}

			infoLines.addElement(title);
			infoLines.addElement("");
			infoLines.addElement(new StringBuffer("<Y>").append(
					((BaseCanvas) PacmanCanvas.instance)
							.getText(37)).toString());
			infoLines
					.addElement(formatTime(PacmanCanvas.instance
							.getLongestGame(subIndex)));
			infoLines.addElement("");
			wrapText(((BaseCanvas) PacmanCanvas.instance)
					.getText(39), infoLines, true);
			infoLines
					.addElement(formatTime(PacmanCanvas.instance
							.getLongestBall(subIndex)));
			infoLines.addElement("");
			wrapText(((BaseCanvas) PacmanCanvas.instance)
					.getText(40), infoLines, true);
			infoLines
					.addElement(GameUtils
							.formatWithCommas(PacmanCanvas.instance
									.getBestBallScore(subIndex)));
			infoLines.addElement("");
			infoLines.addElement(new StringBuffer("<Y>").append(
					((BaseCanvas) PacmanCanvas.instance)
							.getText(44)).toString());
			infoLines.addElement(new String(
					String.valueOf(PacmanCanvas.instance
							.getBestComboTotal(subIndex))));
			infoLines.addElement("");
			// Table 2 lists the fewest flips and the best time instead of maze points, showing
			// "----" when the stored value is 0.
			if (subIndex != 2) {
				wrapText(((BaseCanvas) PacmanCanvas.instance)
						.getText(43), infoLines, true);
				infoLines
						.addElement(GameUtils
								.formatWithCommas(PacmanCanvas.instance
										.getMostMazePoints(subIndex)));
				infoLines.addElement("");
			}

			if (subIndex == 2) {
				wrapText(((BaseCanvas) PacmanCanvas.instance)
						.getText(45), infoLines, true);
				int minCount;
				if ((minCount = PacmanCanvas.instance
						.getFewestFlips(subIndex)) != 0) {
					infoLines.addElement(new String(String.valueOf(minCount)));
				} else {
					infoLines.addElement(new String("----"));
				}

				infoLines.addElement("");
				wrapText(((BaseCanvas) PacmanCanvas.instance)
						.getText(46), infoLines, true);
				long minTime;
				if ((minTime = PacmanCanvas.instance
						.getBestTime(subIndex)) == 0L) {
					infoLines.addElement("----");
				} else {
					infoLines.addElement(formatTime(minTime));
				}

				infoLines.addElement("");
			}
			break;
		}
		case 8: {
			infoLines = new Vector();
			infoLines.addElement(new StringBuffer("<Y>")
					.append(((BaseCanvas) PacmanCanvas.instance).getText(35))
					.toString());
			infoLines.addElement(GameUtils
					.formatWithCommas(PacmanCanvas.instance.stage.points));
			infoLines.addElement("");
			infoLines.addElement(new StringBuffer("<Y>")
					.append(((BaseCanvas) PacmanCanvas.instance).getText(36))
					.toString());
			infoLines
					.addElement(formatTime(PacmanCanvas.instance.stage.gameTime));
			infoLines.addElement("");
			wrapText(((BaseCanvas) PacmanCanvas.instance).getText(38),
					infoLines, true);
			infoLines
					.addElement(formatTime(PacmanCanvas.instance.stage.longestBall));
			infoLines.addElement("");
			wrapText(((BaseCanvas) PacmanCanvas.instance).getText(40),
					infoLines, true);
			infoLines
					.addElement(GameUtils
							.formatWithCommas(PacmanCanvas.instance.stage.bestBallScore));
			infoLines.addElement("");
			infoLines.addElement(new StringBuffer("<Y>")
					.append(((BaseCanvas) PacmanCanvas.instance).getText(42))
					.toString());
			infoLines.addElement(new String(
					String.valueOf(PacmanCanvas.instance.stage.comboTotal)));
			infoLines.addElement("");
			if (gameMode != 2) {
				wrapText(((BaseCanvas) PacmanCanvas.instance)
						.getText(43), infoLines, true);
				infoLines
						.addElement(GameUtils
								.formatWithCommas(PacmanCanvas.instance.stage.mazePoints));
				infoLines.addElement("");
			}

			// In game mode 2, a best value of 0 falls back to the current stage's flips and last
			// time.
			if (gameMode == 2) {
				wrapText(((BaseCanvas) PacmanCanvas.instance)
						.getText(45), infoLines, true);
				int best;
				if ((best = PacmanCanvas.instance.stage.fewestFlips) == 0) {
					infoLines.addElement(new String(String
							.valueOf(PacmanCanvas.instance.stage.flips)));
				} else {
					infoLines.addElement(new String(String.valueOf(best)));
				}

				infoLines.addElement("");
				wrapText(((BaseCanvas) PacmanCanvas.instance)
						.getText(46), infoLines, true);
				long bestTime;
				if ((bestTime = PacmanCanvas.instance.stage.bestTime) == 0L) {
					infoLines
							.addElement(formatTime(PacmanCanvas.instance.stage.lastTime));
					infoLines.addElement("");
				} else {
					infoLines.addElement(formatTime(bestTime));
					infoLines.addElement("");
				}
			}
			break;
		}
		default:
			break;
		}

		if (infoText != null) {
			if (mode != 0) {
				messagePanel = new MessagePanel(PacmanCanvas.instance, infoText,
						240, 180, 3, 13, 20, 0);
			} else {
				messagePanel = new MessagePanel(PacmanCanvas.instance, infoText,
						240, 180, 3, 13, 20, 0);
			}
		}

		if (infoLines != null) {
			if (mode != 0) {
				messagePanel = new MessagePanel(PacmanCanvas.instance, infoLines,
						240, 180, 3, 20, 0);
			} else {
				messagePanel = new MessagePanel(PacmanCanvas.instance, infoLines,
						240, 180, 3, 20, 0);
			}

		}
	}

	/**
	 * Shows text msg in a panel whose last argument is 1, the form used for questions. The info
	 * panels pass 0.
	 */
	private void showMessage(int msg) {
		if (mode == 0) {
			messagePanel = new MessagePanel(PacmanCanvas.instance,
					((BaseCanvas) PacmanCanvas.instance).getText(msg),
					240, 180, 3, 13, 20, 1);
		} else {
			messagePanel = new MessagePanel(PacmanCanvas.instance,
					((BaseCanvas) PacmanCanvas.instance).getText(msg),
					240, 180, 3, 13, 20, 1);
		}

	}

	/**
	 * Runs a chosen item according to its type. Groups 4 and 5 first take the table index from
	 * item[5].
	 */
	private void runAction(int[] item) {
		switch (item[2]) {
		case 0:
			setMenu(item[4]);
			break;
		case 1:
			if (menuId == 4) {
				subIndex = item[5];
			}

			switch (item[0]) {
			case 22:
				PacmanCanvas.instance.stage.endPause();
				break;
			// A language item stores its code, lets the loader process it, and rebuilds the whole
			// menu so every label uses the new texts. On first run it saves settings and shows the
			// top group; otherwise it returns to the settings group.
			case 170:
			case 180:
			case 190:
			case 200:
			case 210:
				PacmanCanvas.instance.chooseLanguage = false;
				((BaseCanvas) PacmanCanvas.instance)
						.setLanguage(item[4]);
				PacmanCanvas.instance.languageId = item[4];
				if (loader != null && loader.available) {
					loader.process(PacmanCanvas.instance
							.getLanguageCode());
				}

				enterMode(0);
				if (!firstRun) {
					setMenu(1);
				} else {
					PacmanCanvas.instance.saveSettings();
					setMenu(0);
				}

				firstRun = false;
				setState(0);
				PacmanCanvas.instance.resume();
				break;
			default:
				setState(item[4]);
			}
			break;
		case 2:
			if (menuId == 5) {
				subIndex = item[5];
			}

			loadInfo(item[4]);
			setState(1);
			break;
		case 3:
			// setMenu() refreshes the labels with the value adjustValue() just changed. The
			// setting is applied afterwards.
			setMenu(menuId);
			switch (item[0]) {
			case 5:
				if (mode == 1) {
					PacmanCanvas.instance.volume = (byte) item[4];
					// The sequencer gets 25 per step, so values 0 to 4 give volume 0 to 100.
					PacmanCanvas.instance.sequencer.setVolume(25 * item[4]);
				} else {
					PacmanCanvas.instance.setVolume(item[4]);
				}
				break;
			case 6:
				if (mode == 1) {
					PacmanCanvas.instance.soundMode = (byte) item[4];
				} else {
					PacmanCanvas.instance.setSoundMode(item[4]);
				}
				break;
			case 9:
				if (item[4] == 1) {
					PacmanCanvas.instance.vibration = true;
					((BaseCanvas) PacmanCanvas.instance)
							.setVibration(true);
				} else {
					PacmanCanvas.instance.vibration = false;
					((BaseCanvas) PacmanCanvas.instance)
							.setVibration(false);
				}
				break;
			default:
				break;
			}
			break;
		case 5:
			subAction = item[5];
			showMessage(item[4]);
			setState(2);
			break;
		default:
			break;
		}
	}

	/**
	 * Draws the frame (except in the other mode), then the content of the current state, then the
	 * soft keys. State 10 draws the table title, switches the canvas to screen 24 and returns
	 * before the soft keys. The loader (state 6) draws its own screen.
	 */
	public final void render(Graphics graphics) {
		if (mode != 1) {
			drawFrame(graphics);
		}

		switch (state) {
		case 0:
			if (menuId == 6) {
				PacmanCanvas.loadSpriteSet(PacmanCanvas.instance, 3);
				((BaseCanvas) PacmanCanvas.instance).drawText(
						graphics,
						((BaseCanvas) PacmanCanvas.instance)
								.getText(109),
						centerX,
						listTop
								- ((BaseCanvas) PacmanCanvas.instance)
										.fontHeight(), 17);
			}

			drawList(graphics);
			break;
		case 1:
			drawPanel(graphics);
			break;
		case 2:
			drawDialog(graphics);
			break;
		case 3:
			drawTitle(graphics, modeIndex);
			break;
		case 4:
			drawHighScores(graphics);
			break;
		case 5:
			drawInfo(graphics);
			break;
		case 6:
			loader.draw(graphics);
			break;
		case 7:
			drawDialog(graphics);
			break;
		case 10:
			drawTitle(graphics, modeIndex);
			PacmanCanvas.instance.changeScreen(24);
			return;
		default:
			break;
		}

		if (state != 6) {
			// The clip is reset because list drawing leaves it narrowed to a label window.
			graphics.setClip(0, 0, 240, 320);
			drawSoftKeys(graphics);
		}
	}

	private void drawList(Graphics graphics) {
		if (!redraw) {
			return;
		}

		graphics.setClip(0, 0, 240, 320);
		// The first row sits below the up arrow, two gaps and the centring offset, plus 2 pixels.
		int listY = listTop + arrowHeight + (rowGap << 1) + listOffset;
		listY += 2;
		// Arrows are drawn only when some items do not fit: one above the first visible row and
		// one below the last.
		if (visibleRows < items.length) {
			patternFrames[0].drawAt(graphics, centerX - (arrowWidth >> 1),
					listY - arrowHeight - rowGap, 0);
			patternFrames[1].drawAt(
					graphics,
					centerX - (arrowWidth >> 1),
					listY
							+ visibleRows
							* (((BaseCanvas) PacmanCanvas.instance).fontHeight() + rowGap),
					0);
		}

		// Draws the visible rows. An unselected label wider than textHeight is cut to its first 14
		// characters plus "...", so such a label must have at least 14 characters.
		for (int row = scrollPos; row < visibleRows + scrollPos; ++row) {
			PacmanCanvas.loadSpriteSet(PacmanCanvas.instance, 3);
			graphics.setClip(0, 0, 240, 320);
			String label = (view[row][2] == 3) ? (new StringBuffer(String.valueOf(leftQuote))
					.append(" ").append(items[row]).append(" ")
					.append(rightQuote).toString()) : items[row];
			int halfWidth = ((BaseCanvas) PacmanCanvas.instance).stringWidth(label) >> 1;
			int overflow = ((BaseCanvas) PacmanCanvas.instance).stringWidth(label)
					- textWidth;
			int excess;
			if ((excess = ((BaseCanvas) PacmanCanvas.instance).stringWidth(label)
					- textWidth) > 0) {
				// A label wider than textWidth gets half of textWidth as its half width. That
				// sizes the gaps in the bar and marks the label for scrolling.
				halfWidth = textWidth >> 1;
			}

			if (selected == row) {
				PacmanCanvas.loadSpriteSet(PacmanCanvas.instance, 2);
				graphics.setClip(0, 0, 240, 320);
				cursorY = listY
						+ (row - scrollPos)
						* (((BaseCanvas) PacmanCanvas.instance)
								.fontHeight() + rowGap)
						+ ((BaseCanvas) PacmanCanvas.instance)
								.getBaseline();
				// During a slide, the sliding sprite is drawn ahead, and the clip hides every part
				// of the bar left of it.
				if (selecting) {
					((BaseCanvas) PacmanCanvas.instance).drawSprite(
							graphics, bgFrames, cursorAnim, cursorMargin + slideOffset,
							cursorY, 0);
					graphics.setClip(cursorMargin + cursorLeftWidth + slideOffset, listY
							+ (row - scrollPos)
							* (((BaseCanvas) PacmanCanvas.instance)
									.fontHeight() + rowGap) - 1, 240,
							((BaseCanvas) PacmanCanvas.instance)
									.fontHeight() + 1);
				}

				bgFrames[0].drawAt(graphics, cursorMargin, cursorY, 0);
				((BaseCanvas) PacmanCanvas.instance).drawSprite(
						graphics, bgFrames, cursorCapAnim, 240 - cursorMargin
								- cursorRightWidth + 1, cursorY, 0);

				// Fill tiles run from the bar's left end to the label and from the label to the
				// right cap, leaving a gap as wide as the label.
				for (int x = cursorMargin + cursorLeftWidth; x < centerX - halfWidth
						- cursorFillWidth; x += cursorFillWidth) {
					bgFrames[4].drawAt(graphics, x, cursorY, 0);
				}

				for (int x = centerX + halfWidth; x < 240 - cursorMargin
						- cursorRightWidth; x += cursorFillWidth) {
					bgFrames[4].drawAt(graphics, x, cursorY, 0);
				}

				// labels wider than the text area scroll back and forth
				if (halfWidth == textWidth >> 1) {
					// The offset moves one pixel per frame until it passes the end pause and then
					// turns. For example, textWidth 150 and a 170-pixel label (excess 20, pause
					// padHigh 4) swing between -24 and 5.
					if (direction) {
						if (offset <= -overflow
								- (excess < padLow ? padLow : padHigh)) {
							direction = false;
						} else {
							--offset;
						}
					} else if (offset > 0 + (excess < padLow ? padLow : padHigh)) {
						direction = true;
					} else {
						++offset;
					}

					if (selecting) {
						// During a slide, the label window starts at whichever is further right:
						// the label window's left edge or the sliding bar's inner edge.
						if (cursorMargin + slideOffset + cursorLeftWidth < 120 - halfWidth) {
							graphics.setClip(120 - halfWidth,
									listY
											+ (row - scrollPos)
											* (((BaseCanvas) PacmanCanvas.instance)
													.fontHeight() + rowGap),
									textWidth,
									((BaseCanvas) PacmanCanvas.instance)
											.fontHeight());
						} else {
							graphics.setClip(
									cursorMargin + slideOffset + cursorLeftWidth,
									listY
											+ (row - scrollPos)
											* (((BaseCanvas) PacmanCanvas.instance)
													.fontHeight() + rowGap),
									240 - cursorMargin - slideOffset
											- cursorLeftWidth
											- (240 - textWidth >> 1),
									((BaseCanvas) PacmanCanvas.instance)
											.fontHeight());
						}
					} else {
						graphics.setClip(
								centerX - (textWidth >> 1),
								listY
										+ (row - scrollPos)
										* (((BaseCanvas) PacmanCanvas.instance)
												.fontHeight() + rowGap),
								textWidth,
								((BaseCanvas) PacmanCanvas.instance)
										.fontHeight());
					}

					((BaseCanvas) PacmanCanvas.instance).drawText(
							graphics,
							label,
							centerX + offset - halfWidth,
							listY
									+ (row - scrollPos)
									* (((BaseCanvas) PacmanCanvas.instance)
											.fontHeight() + rowGap),
							20);
				} else {
					((BaseCanvas) PacmanCanvas.instance).drawText(
							graphics,
							label,
							centerX,
							listY
									+ (row - scrollPos)
									* (((BaseCanvas) PacmanCanvas.instance)
											.fontHeight() + rowGap),
							17);
				}
			} else if (((BaseCanvas) PacmanCanvas.instance).stringWidth(label) > textHeight) {
				((BaseCanvas) PacmanCanvas.instance)
						.drawText(
								graphics,
								new StringBuffer(String.valueOf(
										label.substring(0, 14))).append("...").toString(),
								centerX,
								listY
										+ (row - scrollPos)
										* (((BaseCanvas) PacmanCanvas.instance)
												.fontHeight() + rowGap),
								17);
			} else {
				((BaseCanvas) PacmanCanvas.instance).drawText(
						graphics,
						label,
						centerX,
						listY
								+ (row - scrollPos)
								* (((BaseCanvas) PacmanCanvas.instance)
										.fontHeight() + rowGap),
						17);
			}
		}

	}

	/**
	 * Centres the info panel horizontally, at y 100 in mode 0 and y 5 otherwise, in sprite set 3.
	 */
	private void drawPanel(Graphics graphics) {
		if (messagePanel != null) {
			PacmanCanvas.loadSpriteSet(PacmanCanvas.instance, 3);
			messagePanel.draw(graphics, 120 - (messagePanel.width >> 1),
					mode == 0 ? 100 : 5);
		}

	}

	/**
	 * Centres the dialog panel the same way as drawPanel().
	 */
	private void drawDialog(Graphics graphics) {
		if (messagePanel != null) {
			messagePanel.draw(graphics, 120 - (messagePanel.width >> 1),
					mode == 0 ? 100 : 5);
		}

	}

	/**
	 * Switches state and sets it up: 0 rebuilds the list, 1 and 4 get only the back key, 2 gets
	 * the dialog keys, 3 builds the detail panel, 5 starts a 5-character name entry, 6 stops music
	 * when soundMode is 0, 7 asks question 110. State 9 has no setup; processInput() does its work
	 * on the next call.
	 */
	public final void setState(int newState) {
		state = newState;
		switch (state) {
		case 0:
			messagePanel = null;
			setMenu(menuId);
			break;
		case 1:
		case 4:
			setSoftKeys(-1, 47);
			break;
		case 2:
			setSoftKeys(120, 119);
			break;
		case 3:
			showDetails(modeIndex);
			break;
		case 5:
			setSoftKeys(50, 51);
			initNameEntry(5);
			measureLayout();
			break;
		case 6:
			if (loaderAvailable) {
				if (PacmanCanvas.instance.soundMode == 0) {
					PacmanCanvas.instance.stopMusic();
				}

				PacmanCanvas.loadSpriteSet(PacmanCanvas.instance, 1);
			}
			break;
		case 7:
			showMessage(110);
			subAction = 1;
			setSoftKeys(120, 119);
			break;
		case 8:
			modeIndex = 0;
			break;
		default:
			return;
		}

	}

	/**
	 * In the detail view, the right keys (5, 22) and left keys (2, 20) cycle through tables 0 to 2
	 * with wrap-around and rebuild the panel.
	 */
	private void handleSoftKey(int lbl) {
		if (lbl == 5 || lbl == 22) {
			if (modeIndex == 2) {
				modeIndex = 0;
			} else {
				++modeIndex;
			}

			showDetails(modeIndex);
		}

		if (lbl == 2 || lbl == 20) {
			if (modeIndex == 0) {
				modeIndex = 2;
			} else {
				--modeIndex;
			}

			showDetails(modeIndex);
		}

	}

	/**
	 * Reads one key per frame and hands it to the handler of the current state. Outside the loader
	 * it then updates the slide speed, runs any pending soft command, steps the animations and
	 * advances the slide, in that order.
	 */
	public final void processInput() {
		int key = PacmanCanvas.instance.getPressedKey();
		switch (state) {
		case 0:
			handleKey(key);
			break;
		case 1:
			if (messagePanel != null) {
				messagePanel.handleKey(key);
			}

			// The key also reaches handleKey() for the soft keys, after the panel has had its
			// turn.
			handleKey(key);
			break;
		case 2:
		case 4:
		case 7:
			handleKey(key);
			break;
		case 3:
			handleSoftKey(key);
			handleKey(key);
			break;
		case 5:
			onNameKey(key);
			if (messagePanel != null) {
				messagePanel.handleKey(key);
			}

			switch (key) {
			case 4:
			case 29:
				onKeyDown(2);
				break;
			case 8:
			case 27:
			case 34:
				onKeyDown(1);
				break;
			// Key 21 also stands for digit 5 in name entry. It confirms only while the unlock
			// message is shown, so it can still type while the form is open.
			case 21:
				if (inputOpen) {
					onKeyDown(1);
				}
				break;
			default:
				break;
			}
			break;
		case 6:
			// Keys go to the loader until it reports that it is due. Then the list returns, and
			// music restarts when soundMode is 0, matching the stop in setState(6).
			if (!loader.isDue(PacmanCanvas.frameDelta)) {
				loader.handleKey(key);
			} else {
				setState(0);
				if (PacmanCanvas.instance.soundMode == 0) {
					PacmanCanvas.instance.playMusic();
				}
			}
			break;
		case 9:
			switch (subMode) {
			case 0: {
				int currentMode = SubtitleBar.getMode();
				PacmanCanvas.instance.saveScores(currentMode);
				break;
			}
			case 1:
				// Reset deletes the record stores at recordBase and 20 before the canvas resets
				// its data.
				BaseCanvas.deleteRecord(PacmanCanvas.recordBase);
				BaseCanvas.deleteRecord(20);
				PacmanCanvas.instance.resetAll();
				break;
			case 2:
				PacmanCanvas.instance.saveSettings();
				break;
			default:
				break;
			}

			// State 9 runs once. It goes straight back to returnState.
			setState(returnState);
			break;
		default:
			break;
		}

		if (state != 6) {
			updateScrollStep();
			handleHold();
			advanceAnimations();
			tickScroll();
		}
	}

	/**
	 * Runs a soft-key command, identified by the text id of the key's label. -1 does nothing.
	 */
	private void handleCommand(int command) {
		if (command != -1) {
			switch (command) {
			case 47:
				if (state == 0) {
					if (menuId == 6) {
						// Leaving the language group undoes its two-line shift of the list bounds.
						listTop
								-= ((BaseCanvas) PacmanCanvas.instance)
										.fontHeight() << 1;
						listHeight
								+= ((BaseCanvas) PacmanCanvas.instance)
										.fontHeight() << 1;
					}

					if (menuId == 1) {
						PacmanCanvas.instance.saveSettings();
					}

					// Back at the top of the other mode resumes the unfinished stage. Everywhere
					// else it goes to the parent group.
					if (mode == 1 && menuId == 0
							&& !PacmanCanvas.instance.stage.finished) {
						PacmanCanvas.instance.stage.endPause();
					} else {
						activateCurrent();
					}
				} else {
					setState(0);
					applyMenuMode();
				}
				break;
			case 48:
				switch (state) {
				case 0:
					// OK starts the selection slide, except on value items, which change with left
					// and right. In the detail view OK opens the table unless it is locked.
					if (view[selected][2] != 3) {
						selecting = true;
					}
					break;
				case 3:
					if (!PacmanCanvas.instance.locked[modeIndex]) {
						PacmanCanvas.instance.changeScreen(24);
					}
					break;
				default:
					break;
				}
				break;
			case 49:
				subAction = 0;
				showMessage(108);
				setState(2);
				break;
			case 50:
				// An empty name cannot be confirmed.
				if (displayText.length() < 1) {
					return;
				}

				boolean accepted = true;
				// For tables 0 and 1, a score above the threshold of the next table unlocks it
				// when that table is locked and available. The unlock message then replaces the
				// form. Table 2 has no next table, so its score is always stored and the screen
				// closes.
				if (scoreMode != 2) {
					if (PacmanCanvas.instance.locked[scoreMode + 1]
							&& PacmanCanvas.instance.availableFlags[scoreMode + 1]) {
						if (score > PacmanCanvas.instance.extraLifeScores[scoreMode + 1]) {
							PacmanCanvas.instance.locked[scoreMode + 1] = false;
							accepted = false;
						}
					}

					// the second OK only closes the message of the opened table
					if (!inputOpen) {
						// The first OK stores and saves the score. On the second OK inputOpen is
						// set, and the code goes straight to closing, because the unlocked table
						// is no longer locked.
						PacmanCanvas.instance.addScore(displayText, score,
								scoreMode);
						int currentMode = SubtitleBar.getMode();
						PacmanCanvas.instance.saveScores(currentMode);
					}
				} else {
					PacmanCanvas.instance.addScore(displayText, score,
							scoreMode);
					int currentMode = SubtitleBar.getMode();
					PacmanCanvas.instance.saveScores(currentMode);
				}

				if (accepted) {
					setState(0);
					inputOpen = false;
					clearNameEntry();
				} else {
					messagePanel = new MessagePanel(
							PacmanCanvas.instance,
							((BaseCanvas) PacmanCanvas.instance)
									.getText(91), 240, 180, 3, 13, 20, 1);
					inputOpen = true;
					setSoftKeys(50, -1);
					// Settings are saved so that the unlocked table stays unlocked.
					PacmanCanvas.instance.saveSettings();
				}
				break;
			case 51:
				backspace();
				break;
			case 119:
				// The dialog's right key. For subAction 1 (the state 7 question) it sets volume 0
				// and syncs the volume item. Every other subAction just returns to the list.
				switch (subAction) {
				case 0:
					setState(0);
					break;
				case 1:
					setState(0);
					setState(0);
					PacmanCanvas.instance.setVolume(0);
					setItemValue(1, 5, 0);
					break;
				case 2:
					setState(0);
					break;
				case 3:
					setState(0);
					break;
				case 4:
					setState(0);
					break;
				default:
					break;
				}
				break;
			case 120:
				// The dialog's left key, by subAction: 0 saves settings when a language is set and
				// calls changeState(3); 1 turns sound on at least at volume 1 and plays music; 2
				// resets all records through state 9; 3 restarts the level; 4 closes the maze and
				// quits to the menu.
				switch (subAction) {
				case 0:
					if (PacmanCanvas.instance.languageId > -1) {
						PacmanCanvas.instance.saveSettings();
					}

					PacmanCanvas.instance.changeState(3);
					break;
				case 1:
					setState(0);
					if (PacmanCanvas.instance.volume == 0) {
						setItemValue(1, 5, 1);
						PacmanCanvas.instance.setVolume(1);
					} else {
						setItemValue(1, 5, PacmanCanvas.instance.volume);
					}

					PacmanCanvas.instance.playMusic();
					break;
				case 2:
					returnState = 0;
					subMode = 1;
					setState(9);
					break;
				case 3:
					PacmanCanvas.instance.stage.restartLevel();
					break;
				case 4:
					PacmanCanvas.instance.stage.closeMaze();
					PacmanCanvas.instance.stage.quitToMenu();
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}

		}
	}
}
