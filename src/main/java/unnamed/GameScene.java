/*
 * Runs one table session of a pinball-style game, in which balls are Kart objects moved by
 * gravity, flippers, a plunger and nudges. loadStep is called repeatedly to load assets one stage
 * per call; its last stage calls restart, which places the first ball. Each frame, update feeds
 * the pressed and held key lists to handleKey and handleRelease, then either advances the bonus
 * maze or runs updateLogic. updateLogic does the physics and scoring in mode 1 and the game-over
 * light chase in mode 5. Mode changes are requested through newmode and only take effect in
 * applyMode. render draws the table with a camera that follows the lowest ball, then the HUD or
 * overlays, and a lot of state is shared through static fields of SubtitleBar, ControlSprite and
 * PacmanCanvas.instance.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameScene {

	/**
	 * Menu screen that draws and drives the pause and game-over overlays and receives the final
	 * score and rank.
	 */
	public MenuScreen view;

	/**
	 * Plunger state read by getPlungerPull: -1 idle, 0 being pulled, 1 springing back.
	 */
	public int stateMode = -1;
	/**
	 * Pull percentage at the moment the current pull or spring-back began; getPlungerPull adds to
	 * it or subtracts from it.
	 */
	public int savedProgress = 0;
	/**
	 * Time the current plunger state began; 0 makes getPlungerPull treat the full duration as
	 * already elapsed.
	 */
	public long stateStart;
	private long elapsed;
	/**
	 * Set while a pull is in progress, so that repeated presses of the plunger key do not restart
	 * the pull.
	 */
	public boolean wasPaused = false;
	/**
	 * Pull percentage captured on release; tryLaunch scales the launch speed by it.
	 */
	public int progressBase = 0;
	private boolean launched = false;

	public long nowTime;

	/**
	 * Live Kart objects; element 0 is the one that key handling inspects.
	 */
	private Vector balls = null;
	private Frame[] topSprites = null;
	private int selectedIndex = 0;
	/**
	 * Start time of the multiplier window; updateLogic ends the window 10000 ms later.
	 */
	private long multiplierStart;

	public int[] slots = new int[3];

	/**
	 * Recomputed every play tick as nextScore plus the bonus still held by every live kart.
	 */
	public int points;

	/**
	 * Current mode: 1 play, 2 pause menu, 3 pause during the bonus maze, 4 key-driven kart moving,
	 * 5 game over, 6 save-then-return.
	 */
	public static int mode = 1;
	public static int newmode = 1;
	/**
	 * Mode that mode 6 switches to after saving stats.
	 */
	public static int returnMode;

	/**
	 * Start indexes and counts of flipper pieces inside stage.layers; the loops cover first to
	 * first+count-1.
	 */
	public static int firstFlipper;
	public static int firstLeftFlipper;
	public static int leftFlipperCount;
	public static int firstRightFlipper;
	public static int rightFlipperCount;
	public static int flipperCount;
	public static int firstRamp;

	public static int rampCount = 2;

	// The level controller
	public SubtitleBar stage;

	public int[] startPosition = new int[2];
	/**
	 * Reused two-element buffer for kart positions in handleKey, handleRelease and moveCluster.
	 */
	public int[] scratch = new int[2];

	/**
	 * When set, gets onContact for every kart on every play tick, after that kart's move.
	 */
	public Binding ramp = null;

	/**
	 * Raised when the spring-back reaches zero; the next tryLaunch consumes it and fires the ball
	 * if the ball sits on the plunger.
	 */
	private boolean pendingCheck = false;

	/**
	 * Plunger pull from 0 to 100, refreshed by tryLaunch and drawn as the progress bar.
	 */
	public int progress = 0;

	/**
	 * Time of the last applied nudge; drawWorld shakes the view for 400 ms after it.
	 */
	public long nudgeTime = 0L;
	public boolean shaking = false;

	/**
	 * Nudges applied in the current 12000 ms window, counted from firstNudgeTime.
	 */
	private int nudgeCount;
	private boolean tilted;
	/**
	 * Balls left before the game ends; restart sets 3.
	 */
	private int livesLeft;

	public boolean finished;

	/**
	 * Set once the overlay animation has played, so that the menu is drawn over it.
	 */
	private boolean overlayShown = false;
	private boolean exitRequested = false;

	private long firstNudgeTime = 0L;
	private long tiltTime = 0L;

	public static int pauseSprite;
	public static int overlaySprite;

	/**
	 * Camera position kept while playing; in mode 5 updateLogic scrolls savedY and drawWorld uses
	 * it in place of the ball-following camera.
	 */
	private int savedX;
	private int savedY;
	private boolean scrollDown;
	private int focusIndex;
	private boolean forward = true;
	private boolean sideFlag = true;

	/**
	 * When true, drawOverlay runs the pause-closing sequence in place of the menu.
	 */
	public boolean pauseRequested = false;

	private boolean loaded = false;
	/**
	 * Next loading step for loadStep, from 0 to 8.
	 */
	public int loadStage;

	/**
	 * Animation ids for the game-over switch lights, created in applyMode for modes 0 and 1 of
	 * SubtitleBar.
	 */
	private int[] extraSprites;
	private int levelIndex;
	private boolean pauseArmed = false;

	private Frame[] backSprites;
	private Frame[] frontSprites = null;

	private int shootAgainAnim;
	private int laneMarkerAnim;
	private int apronAnim;

	/**
	 * Controls the shoot-again sprite in render; setupLevel and mode 5 set it.
	 */
	private boolean showBack = true;

	public long gameTime;
	private long gameStart;
	private long targetsStart;
	public long longestBall;
	public int bestBallScore;
	public long maxCombo;
	public int comboTotal;
	public int bonusTotal;
	public long bestTime;
	public int fewestFlips;
	public long lastTime;
	public int flips;
	public int mazePoints;

	/**
	 * Score banked from lost balls, finished bonus mazes and the cheat key; updateLogic copies it
	 * into points before adding live bonuses.
	 */
	private int nextScore;
	/**
	 * True while more than one ball is live; comboStart then times the current multiball stretch
	 * for maxCombo.
	 */
	private boolean inCombo;
	private long comboStart;
	private int nextBonus;
	/**
	 * Set once every target is down in the current round; flips stop counting and target timing
	 * stops until resetRound or restart.
	 */
	private boolean countingDone;

	public static int laneMinX;
	public static int laneMinY;
	public static int laneMaxX;
	public static int laneMaxY;

	// Camera position of the last drawn frame
	private int camX;
	private int camY;

	private SubtitleBar activeStage = null;

	/**
	 * During the bonus pause the world is drawn once and then only the overlay, until this is
	 * raised again.
	 */
	private boolean redraw = true;

	/**
	 * Frames of the table; layers[0] is the background whose width and height clamp the camera.
	 */
	public Frame[] layers = null;

	/**
	 * Pixels removed from the visible height when clamping the camera and the game-over scroll.
	 */
	private int bottomPad;

	public LevelData maze;

	/**
	 * True while the bonus maze runs in place of table play; bonusDone marks a pending maze start.
	 */
	public boolean bonusMode;
	public boolean bonusDone;

	/**
	 * Flips count only until all targets of the round are down.
	 */
	public final void countFlip() {
		if (!countingDone) {
			flips++;
		}
	}

	/**
	 * Starts the 10000 ms window after which updateLogic ends ControlSprite.multiplyPhase.
	 */
	public final void startMultiplier() {
		multiplierStart = GameUtils.getElapsedTime();
	}

	public final void setSlot(int pos, int mode) {
		this.slots[pos] = mode;
	}

	/**
	 * Only records the level and menu; assets and the first ball come from loadStep.
	 */
	public GameScene(int level, MenuScreen menu) {
		view = menu;
		loaded = false;
		loadStage = 0;
		balls = new Vector();
		this.levelIndex = level;
		bottomPad = 0;
	}

	/**
	 * Performs one loading step per call, so loading can be spread over frames. Stage 0 must
	 * create stage before stage 3 loads its background and stage 8 restarts. Stage 5 allocates the
	 * overlay and pause ids that stage 6 sets up. The method returns false only on the call that
	 * runs stage 8; every other call returns true, including calls made after loading ends.
	 */
	public final boolean loadStep() {
		if (loaded) {
			return true;
		}
		switch (loadStage) {
		case 0:
			stage = GameUtils.loadLevel(PacmanCanvas.instance, levelIndex, this);
			break;
		case 1:
			// stageOffset gives a frame resource for levels 0 to 2 and 0 for any other level.
			layers = ((BaseCanvas) PacmanCanvas.instance).loadFrames(stageOffset(levelIndex));
			break;
		case 2:
			SubtitleBar.loadExtraFrames();
			frontSprites = ((BaseCanvas) PacmanCanvas.instance).loadFrames(9219);
			((BaseCanvas) PacmanCanvas.instance).loadSheet(9217);

			// Tables in SubtitleBar mode 2 also need light frames and their sheet.
			if (SubtitleBar.getMode() == 2) {
				SubtitleBar.lightFrames = ((BaseCanvas) PacmanCanvas.instance).loadFrames(14341);
				((BaseCanvas) PacmanCanvas.instance).loadSheet(14337);
			}
			break;
		case 3:
			stage.loadBackground();

			topSprites = ((BaseCanvas) PacmanCanvas.instance).loadFrames(10245);

			SubtitleBar.specialFrames = ((BaseCanvas) PacmanCanvas.instance).loadFrames(8196);
			break;
		case 4:
			backSprites = ((BaseCanvas) PacmanCanvas.instance).loadFrames(8195);
			((BaseCanvas) PacmanCanvas.instance).loadSheet(8192);

			laneMarkerAnim = GameUtils.nextId();
			((BaseCanvas) PacmanCanvas.instance).setupSprite(laneMarkerAnim, 8192, 0);

			shootAgainAnim = GameUtils.nextId();
			((BaseCanvas) PacmanCanvas.instance).setupSprite(shootAgainAnim, 8192, 2);

			apronAnim = GameUtils.nextId();
			((BaseCanvas) PacmanCanvas.instance).setupSprite(apronAnim, 8192, 1);
			break;
		case 5:
			if (SubtitleBar.getMode() == 2) {
				Kart.frames = ((BaseCanvas) PacmanCanvas.instance).loadFrames(8194);

				SubtitleBar.targetFrames = ((BaseCanvas) PacmanCanvas.instance).loadFrames(15362);
				SubtitleBar.targetBaseFrames = ((BaseCanvas) PacmanCanvas.instance).loadFrames(15363);
			} else {
				Kart.frames = ((BaseCanvas) PacmanCanvas.instance).loadFrames(8193);
			}
			// Ids are taken here and set up in stage 6, so these two stages must run in this
			// order.
			overlaySprite = GameUtils.nextId();
			pauseSprite = GameUtils.nextId();
			resetView();
			break;
		case 6:
			((BaseCanvas) PacmanCanvas.instance).setupSprite(overlaySprite, 17408, 3);
			((BaseCanvas) PacmanCanvas.instance).setupSprite(pauseSprite, 17408, 5);
			break;
		case 7:
			int res = SubtitleBar.getPrimaryTextureId();

			// A non-positive id means the table has no switch frames to load.
			if (res > 0)
				SubtitleBar.switchFrames = ((BaseCanvas) PacmanCanvas.instance).loadFrames(res);

			((BaseCanvas) PacmanCanvas.instance).loadSheet(SubtitleBar.getSecondaryTextureId());

			ControlSprite.placeSprites(SubtitleBar.getMode());

			switch (SubtitleBar.gameMode) {
			case 0:
				SubtitleBar.kickerFrames = ((BaseCanvas) PacmanCanvas.instance).loadFrames(7171);
				SubtitleBar.gateFrames = ((BaseCanvas) PacmanCanvas.instance).loadFrames(7170);
				break;
			case 1:
				SubtitleBar.kickerFrames = ((BaseCanvas) PacmanCanvas.instance).loadFrames(6148);
				SubtitleBar.gateFrames = ((BaseCanvas) PacmanCanvas.instance).loadFrames(6147);

				SubtitleBar.spinnerFrames = ((BaseCanvas) PacmanCanvas.instance).loadFrames(6150);

				((BaseCanvas) PacmanCanvas.instance).loadSheet(6146);
				((BaseCanvas) PacmanCanvas.instance).setupSprite(5000, 6146, 1);
				break;
			case 2:
				SubtitleBar.kickerFrames = ((BaseCanvas) PacmanCanvas.instance).loadFrames(5123);
				SubtitleBar.gateFrames = ((BaseCanvas) PacmanCanvas.instance).loadFrames(5122);
				break;
			}
			break;
		case 8:
			// restart resets the score and places the first ball; loadStage is not advanced, and
			// the loaded flag makes later calls return true at once.
			restart();
			loaded = true;
			return false;
		}
		loadStage++;
		return true;
	}

	/**
	 * Drops the references to this table's frames and shared SubtitleBar data and releases the
	 * canvas resources. next equal to 2 also drops the table-3 overlay frames. Afterwards stage is
	 * null, so update, render and every other member that reads stage cannot run.
	 */
	public final void release(int next) {
		switch (next) {
		case 2:
			SubtitleBar.table3OverlayFrames = null;
			break;
		}
		BaseCanvas.openedData = null;
		BaseCanvas.openedPos = 0;

		backSprites = null;
		topSprites = null;

		SubtitleBar.switchFrames = null;
		layers = null;
		Kart.frames = null;

		SubtitleBar.flipperFrames = null;
		SubtitleBar.lightFrames = null;

		SubtitleBar.kickerFrames = null;
		SubtitleBar.gateFrames = null;

		SubtitleBar.specialFrames = null;
		SubtitleBar.spinnerFrames = null;

		SubtitleBar.targetFrames = null;
		SubtitleBar.targetBaseFrames = null;

		SubtitleBar.instance = null;

		SubtitleBar.releaseExtraFrames();

		stage.releaseBackground();
		stage.panel = null;
		stage = null;
		((BaseCanvas) PacmanCanvas.instance).releaseAll();
	}

	/**
	 * Puts the menu view back into its mode 1 and makes it read that mode.
	 */
	private void resetView() {
		view.enterMode(1);
		view.readMode();
	}

	public final void closeMaze() {
		if (maze != null) {
			LevelData.cleanup();
			maze = null;
		}
	}

	/**
	 * True when the kart's tile Y is at least 388, the plunger row; the start position in
	 * setupLevel lies on it.
	 */
	private static boolean isOnPlunger(Kart kart) {
		int[] ti = new int[2];

		kart.getTileXY(ti);

		if (ti[1] >= 388) {
			return true;
		}
		return false;
	}

	/**
	 * If the plunger is being pulled, switches it to spring-back with stateStart 0. getPlungerPull
	 * then counts the full 100 at once, and savedProgress is never above 100, so the spring-back
	 * ends on the next read and raises pendingCheck.
	 */
	private static void releasePlunger() {
		if (PacmanCanvas.instance.stage.stateMode == 0) {
			PacmanCanvas.instance.stage.wasPaused = false;
			PacmanCanvas.instance.stage.stateStart = 0L;
			PacmanCanvas.instance.stage.stateMode = 1;
		}
	}

	/**
	 * Refreshes progress and, once pendingCheck is raised, fires a kart that sits on the plunger.
	 * The speed grows with the pull: progressBase 100 gives 100 >> 2 = 25 and velY = -9600 - 15000
	 * = -24600, while a pull of 0 gives -9600. It returns true only on the tick that fires the
	 * ball.
	 */
	private boolean tryLaunch(Kart kart) {
		progress = getPlungerPull();

		if (pendingCheck) {
			pendingCheck = false;
			if (isOnPlunger(kart)) {
				kart.velY = -9600 - 600 * (progressBase >> 2);
				launched = true;
				PacmanCanvas.instance.playSound(2);
				return true;
			}
		}
		return false;
	}

	/**
	 * Maps plunger time to a 0..100 pull. A pull fills over 1200 ms and the spring-back over 100
	 * ms. For example, pulling from 0 for 600 ms gives 50. A spring-back from savedProgress 80
	 * after 60 ms gives 80 - 60 = 20, and at 80 ms or more it gives 0, raises pendingCheck and
	 * returns the state to idle. Results above 100 are capped.
	 */
	private int getPlungerPull() {
		elapsed = (GameUtils.getElapsedTime() - stateStart);
		int max = 1200;
		if (stateMode == 1) {
			max = 100;
		}

		int elapsedVisual = (stateStart == 0L ? 100 : (elapsed >= max ? 100
				: (int) (elapsed * 100L / max)));

		switch (stateMode) {
		case -1:
			elapsedVisual = 0;
			break;
		case 0:
			elapsedVisual = savedProgress + elapsedVisual;
			break;
		case 1:
			if (((savedProgress - elapsedVisual) <= 0)) {
				elapsedVisual = 0;
				pendingCheck = true;
				stateMode = -1;
			} else {
				elapsedVisual = savedProgress - elapsedVisual;
			}
			break;
		}

		if (elapsedVisual > 100) {
			return 100;
		}
		return elapsedVisual;
	}

	/**
	 * Adds a new ball at the plunger start; the caller must clear balls first, as restart and
	 * moveCluster do. The coordinates are 227 << 10 and 390 << 10. It also clears messages, queues
	 * the start text (plus a second line when stage.frameCount is positive), and for non-mode-2
	 * tables it resets the actors and switch sprites.
	 */
	private void setupLevel() {
		if (SubtitleBar.getMode() == 2) {
			clearStatus();
		}

		ControlSprite.clearColorLit();

		showBack = true;
		Kart kart = new Kart(PacmanCanvas.instance);

		tilted = false;

		kart.resetVelocity();
		kart.clearOffsets();
		kart.setPosition(232448, 399360);

		kart.getPosition(startPosition);

		SubtitleBar stage = this.stage;

		this.stage.updateLayers();

		balls.addElement(kart);
		selectedIndex = 0;
		launched = false;
		progress = 0;

		stage.clearAll();

		Messages m = Messages.createTimed(((BaseCanvas) PacmanCanvas.instance).getText(57), 3000L);

		if (this.stage.frameCount > 0) {
			m.addLine(((BaseCanvas) PacmanCanvas.instance).getText(58));
		}

		stage.enqueue(m);

		if (SubtitleBar.getMode() != 2) {
			this.stage.resetActors();
			ControlSprite.placeSprites(SubtitleBar.getMode());
		}
	}

	/**
	 * Restarts every left and right flipper chain, so no flipper stays raised across a pause, game
	 * over or restart.
	 */
	private void resetSprites() {
		for (int i = firstLeftFlipper; i < firstLeftFlipper + leftFlipperCount; i++) {
			((PieceChain) stage.layers[i]).restart();
		}

		for (int i = firstRightFlipper; i < firstRightFlipper + rightFlipperCount; i++) {
			((PieceChain) stage.layers[i]).restart();
		}
	}

	/**
	 * Ignored when already in the pause menu. Any plunger pull is released, and then mode 3 is
	 * requested during the bonus maze and mode 2 otherwise; the change happens in applyMode.
	 */
	public final void pause() {
		if (mode == 2) {
			return;
		}

		((BaseCanvas) PacmanCanvas.instance).stopAnimations();

		releasePlunger();

		if (bonusMode) {
			redraw = true;
			newmode = 3;
		} else {
			newmode = 2;
		}

		((BaseCanvas) PacmanCanvas.instance).setupSprite(overlaySprite, 17408, 3);
	}

	/**
	 * Handles one pressed key. Presses are ignored while the plunger is being pulled. In mode 5
	 * any key other than 0 requests the pause menu. In play, key 16 finishes every unfinished
	 * target on mode-2 tables, or adds 10,000,000 to the banked score when cheats are on. Keys 6
	 * and 24 start a pull only when the ball's x is above 225280 (220 << 10).
	 */
	private void handleKey(int key) {
		if (key == -1) {
			return;
		}
		if (stateMode == 0) {
			return;
		}

		TrackPiece[] layers = stage.layers;

		int[] ti = this.scratch;

		Kart kart;
		(kart = (Kart) balls.elementAt(0)).getPosition(ti);

		int pos = ti[0];

		if (mode == 5 && key != 0) {
			pause();
			return;
		}

		if (mode == 1) {
			if (key == 16) {
				if (SubtitleBar.getMode() == 2) {
					if (TrackPiece.doneCount != TrackPiece.totalCount) {
						countingDone = false;
						for (int i = TrackPiece.activeIndex; i < TrackPiece.activeIndex + TrackPiece.totalCount; i++) {
							TrackPiece node = stage.layers[i];

							if (!node.isInactive()) {
								node.finish((Kart) balls.elementAt(0));
							}
						}
					}
				} else if (PacmanCanvas.cheatsEnabled) {
					// nextScore is banked, so the added points show in points on the next tick.
					nextScore += 10000000;
				}
			} else if ((key == 6 || key == 24) && pos > 225280) {
				launched = false;

				if (!wasPaused) {
					stateMode = 0;
					stateStart = GameUtils.getElapsedTime();
					savedProgress = progress;
					wasPaused = true;
				}
			}
		}

		if (mode == 1) {
			// Flippers do not move while tilted; the right flipper keys end the handling after
			// starting the right chains.
			if (isFlipperKey(key)) {
				if (!tilted) {
					if (isLeftFlipperKey(key)) {
						for (int i = firstLeftFlipper; i < firstLeftFlipper + leftFlipperCount; i++) {
							((PieceChain) layers[i]).startForward();
						}
					}

					if (isRightFlipperKey(key)) {
						for (int i = firstRightFlipper; i < firstRightFlipper + rightFlipperCount; i++) {
							((PieceChain) layers[i]).startForward();
						}
						return;
					}
				}
			} else if (key == 27 || key == 29) {
				((BaseCanvas) PacmanCanvas.instance).stopAnimations();
				newmode = 6;
				returnMode = 2;

				PacmanCanvas.instance.stopMusic();

				((BaseCanvas) PacmanCanvas.instance).setupSprite(overlaySprite, 17408, 3);

				((BaseCanvas) PacmanCanvas.instance).stopAnimations();
				if (bonusMode) {
					newmode = 3;
				} else {
					newmode = 6;
				}
				((BaseCanvas) PacmanCanvas.instance).setupSprite(overlaySprite, 17408, 3);
				return;
			}
		} else if (mode == 4) {
			// Moves the kart by 3072 per press, scales its velocity with the two factors, damps
			// it, or returns to play on key 21.
			if (key == 2) {
				kart.translate(-3072, 0);
			} else if (key == 5) {
				kart.translate(3072, 0);
			} else if (key == 1) {
				kart.translate(0, -3072);
			} else if (key == 6) {
				kart.translate(0, 3072);
			} else if (key == 17) {
				kart.scaleVelocity(1331, 1331);
			} else if (key == 23) {
				kart.scaleVelocity(716, 716);
			} else if (key == 24) {
				kart.dampen();
			} else if (key == 21) {
				((BaseCanvas) PacmanCanvas.instance).stopAnimations();
				newmode = 1;
			}
		}
	}

	private static boolean isRightFlipperKey(int key) {
		return (key == 5 || key == 22);
	}

	private static boolean isLeftFlipperKey(int key) {
		return (key == 2 || key == 20);
	}

	private static boolean isFlipperKey(int key) {
		return (isLeftFlipperKey(key) || isRightFlipperKey(key));
	}

	/**
	 * Handles one entry of the held-key list. Keys 10 and 3 nudge in opposite directions. Keys 6
	 * and 24 start the plunger spring-back if the ball is in the launch lane and not yet launched;
	 * progressBase fixes the launch strength. The flipper keys send the chains backward.
	 */
	private void handleRelease(int key) {
		if (key == -1) {
			return;
		}

		if (mode == 5) {
			return;
		}

		TrackPiece[] layers = stage.layers;

		int[] ti = this.scratch;
		((Kart) balls.elementAt(0)).getPosition(ti);
		int pos = ti[0];

		if (key == 10) {
			nudge(0);
		}

		if (key == 3) {
			nudge(1);
		}

		if (mode == 1 && (key == 6 || key == 24) && pos > 225280 && !launched) {
			stage.clearAll();

			stateMode = 1;
			wasPaused = false;
			progressBase = progress;
			stateStart = GameUtils.getElapsedTime();
			savedProgress = progress;
		}

		if (key == 2 || key == 20) {
			for (int i = firstLeftFlipper; i < firstLeftFlipper + leftFlipperCount; i++) {
				((PieceChain) layers[i]).startBackward();
			}
		}

		if (key == 5 || key == 22) {
			for (int i = firstRightFlipper; i < firstRightFlipper + rightFlipperCount; i++) {
				((PieceChain) layers[i]).startBackward();
			}
			return;
		}
	}

	/**
	 * Returns the index of the kart with the largest tile Y, which is the lowest on screen. Ties
	 * keep the earlier index, and an empty vector gives 0.
	 */
	private static int indexOfLowest(Vector balls) {
		int leadY = 0;
		int leadIndex = 0;

		for (int i = 0; i < balls.size(); i++) {
			int tileY = ((Kart) balls.elementAt(i)).getTileY();
			if (leadY < tileY) {
				leadY = tileY;
				leadIndex = i;
			}
		}
		return leadIndex;
	}

	private void resetControls() {
		for (int i = ControlSprite.firstIndex; i < ControlSprite.firstIndex + ControlSprite.instanceCount; i++) {
			((ControlSprite) stage.layers[i]).resetState();
		}
	}

	/**
	 * Resets each colour switch named in ControlSprite.colorSwitches and clears the lit colours.
	 */
	private void resetColorSwitches() {
		for (int i = 0; i < ControlSprite.colorCount; i++) {
			ControlSprite node = (ControlSprite) stage.layers[ControlSprite.colorSwitches[i]];
			node.resetState();

			ControlSprite.clearColorLit();
		}
	}

	/**
	 * True only when every Pac-Man switch is pressed, so an empty switch list also gives true; it
	 * always returns false on mode-2 tables.
	 */
	public final boolean pacManComplete() {
		if (SubtitleBar.getMode() != 2) {
			for (int i = 0; i < ControlSprite.pacManSwitches.length; i++) {
				ControlSprite node = (ControlSprite) stage.layers[ControlSprite.pacManSwitches[i]];
				if (!node.pressed) {
					return false;
				}
			}

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the parity of unpressed Pac-Man switches: with four switches, one unpressed gives
	 * true and two unpressed give false. It always returns false on mode-2 tables.
	 */
	private boolean onePacManDown() {
		if (SubtitleBar.getMode() != 2) {
			boolean odd = false;
			for (int i = 0; i < ControlSprite.pacManSwitches.length; i++) {
				ControlSprite node = (ControlSprite) stage.layers[ControlSprite.pacManSwitches[i]];
				if (!node.pressed) {
					odd = !odd;
				}
			}

			return odd;
		} else {
			return false;
		}
	}

	public final void resetPacManSwitches() {
		for (int i = 0; i < ControlSprite.pacManSwitches.length; i++) {
			ControlSprite node = (ControlSprite) stage.layers[ControlSprite.pacManSwitches[i]];

			node.resetState();
		}
	}

	private static void clearCounters() {
		ControlSprite.recordHits = 0;
		ControlSprite.recordsOpen = false;
	}

	/**
	 * Static because it is called from the static context of setupLevel's mode-2 branch; it
	 * reaches the scene through PacmanCanvas.instance.stage.
	 */
	private static void clearStatus() {
		ControlSprite.multiplyHits = 0;
		PacmanCanvas.instance.stage.resetControls();
		ControlSprite.pressedFlags = 0;
		ControlSprite.resultFlags = 0;
	}

	/**
	 * Starts a new target round: raises the targets, restarts target timing, deactivates every
	 * target piece and zeroes the done count.
	 */
	private void resetRound() {
		countingDone = false;

		SubtitleBar.raiseTargets();
		targetsStart = GameUtils.getElapsedTime();

		for (int i = TrackPiece.activeIndex; i < TrackPiece.activeIndex + TrackPiece.totalCount; i++) {
			TrackPiece node = stage.layers[i];
			node.setActive(false);
		}

		TrackPiece.doneCount = 0;
	}

	public final void resetAll() {
		clearStatus();
		resetRound();
		clearCounters();
	}

	private static int stageOffset(int level) {
		return switch (level) {
			case 0 -> 1024;
			case 1 -> 2048;
			case 2 -> 3072;
			default -> 0;
		};
	}

	/**
	 * Draws the table, pieces, balls and progress bar. The camera centres the lowest ball and is
	 * clamped to the background. For example, with ball X 300 and width 480, 300 - 120 = 180 and
	 * min(240, 180) = 180. With overlap 40 and ball Y 100, 100 - 140 clamps to 0, and subtracting
	 * overlap gives -40, so the table starts below the top panel.
	 */
	private void drawWorld(Graphics g) {
		activeStage = stage;

		TrackPiece[] layers = activeStage.layers;

		Vector balls = this.balls;

		g.setClip(0, 0, 240, 320);

		g.setColor(487631);

		Kart ball = (Kart) balls.elementAt(indexOfLowest(balls));

		int overlap = activeStage.getPanelHeight();

		camX = Math.max(0, Math.min(this.layers[0].width - 240, ball
				.getTileX() - 240 / 2));
		camY = Math.max(0, Math.min(this.layers[0].height - (320 - overlap - bottomPad),
				ball.getTileY()
						- ((320 - overlap - bottomPad) / 2)));

		camY -= overlap;

		// Shake the view sideways for a short while after a push
		if (shaking) {
			g.setColor(487631);
			g.fillRect(0, overlap, 240, 320 - overlap);

			long time = GameUtils.getElapsedTime();

			long diff = (time - nudgeTime);

			if (diff < 400L) {
				if (time % 200L > 100L)
					camX -= 4;
				else
					camX += 4;
			} else {
				shaking = false;
			}
		}

		// Game over keeps the camera where updateLogic scrolls it, while play records the camera
		// for that later scroll.
		if (mode == 5) {
			camX = savedX;
			camY = savedY;
		} else {
			savedX = camX;
			savedY = camY;
		}

		this.layers[0].draw(g, -camX, -camY, 0);

		((BaseCanvas) PacmanCanvas.instance).drawSprite(g, backSprites, apronAnim, -camX,
				-camY, 0);

		if (mode == 5 && SubtitleBar.getMode() != 2) {
			for (int i = 0; i < extraSprites.length; i++) {
				((BaseCanvas) PacmanCanvas.instance)
						.drawSprite(g, SubtitleBar.switchFrames,
								extraSprites[i], -camX, -camY, 0);
			}
		}
		// Everything after this point is clipped below the top panel.
		g.setClip(0, overlap, 240, 320 - overlap);
		drawHighlights(g, -camX, -camY);

		if (SubtitleBar.getMode() == 0) {
			if (ControlSprite.pacManComplete && ControlSprite.blinkOn) {
				SubtitleBar.lightFrames[8].draw(g, -camX, -camY, 0);
			}
		} else if (SubtitleBar.getMode() == 1) {
			if (ControlSprite.pacManComplete && ControlSprite.blinkOn) {
				SubtitleBar.lightFrames[7].draw(g, -camX, -camY, 0);
			}
		}

		if (SubtitleBar.getMode() == 2) {
			drawMarkers(g, camX, camY);

			drawArrow(g, camX, camY);
		}

		// Pieces are drawn before the balls; the balls are drawn in two passes with the corner
		// highlight and the stage sprite between them.
		for (int i = 0; i < layers.length; i++) {
			layers[i].render(g, camX, camY);
		}

		int num = balls.size();

		if (!finished) {
			SubtitleBar.drawAll(g, balls, camX, camY, num, 0);
		}

		drawHighlight(g, -camX, -camY);

		stage.drawSprite(g, camX, camY, ball);

		if (!finished) {
			SubtitleBar.drawAll(g, balls, camX, camY, num, 1);
		}

		g.setClip(0, 0, 240, 320);

		int progressWidth = topSprites[0].width;
		int progressHeight = topSprites[0].height;

		g.setClip(-camX + topSprites[0].x,
				-camY + topSprites[0].y, progressWidth,
				progressHeight);

		// Progress bar offset in 10-bit fixed point
		int displayHeight = (progress << 10) / 100 * progressHeight;

		// With progress 50 and height 60, (50 << 10) / 100 = 512, times 60 is 30720, and >> 10
		// gives a 30 px shift inside a clip the size of the frame.
		topSprites[0].draw(g,
				-camX,
				-camY + (displayHeight >> 10), 0);

		g.setClip(0, 0, 240, 320);
	}

	/**
	 * Picks what to draw for the mode. When bonus play is paused, the world is drawn once and the
	 * overlay every frame. While the maze runs, the world and the maze are drawn. Otherwise the
	 * lane and shoot-again sprites are drawn, then the stage HUD in modes 1 and 5, the game-over
	 * lamps in mode 5, and the overlay in modes 2 and 3.
	 */
	public final void render(Graphics g) {
		if (bonusMode && mode == 3) {
			if (redraw) {
				drawWorld(g);
				redraw = false;
			}

			drawOverlay(g);
		} else {
			drawWorld(g);

			if (bonusMode && mode != 3) {
				drawBonus(g);
			} else {
				((BaseCanvas) PacmanCanvas.instance).drawSprite(g,
						backSprites,
						laneMarkerAnim,
						-camX, -camY, 0);

				if (showBack) {
					((BaseCanvas) PacmanCanvas.instance).drawSprite(g,
							backSprites,
							shootAgainAnim,
							-camX, -camY, 0);
				}

				if (mode == 1 || mode == 5) {
					activeStage.draw(g, this);
				}
				if (mode != 2 && mode != 3) {
					if (mode == 5) {
						drawGameOverLamps(g, -camX, -camY);
					}
				} else {
					g.setClip(0, 0, 240, 320);
					drawOverlay(g);
				}
			}
		}
	}

	/**
	 * A pending pause close takes priority; otherwise the backdrop is drawn and the menu once it
	 * is shown.
	 */
	private void drawOverlay(Graphics g) {
		if (pauseRequested) {
			drawPause(g);
		} else {
			drawBackdrop(g);
			if (overlayShown) {
				view.render(g);
			}
		}
	}

	/**
	 * In mode 3 the backdrop jumps to frame 6 and the menu shows at once. Otherwise the menu
	 * appears, with its cursor reset, only after the overlay animation stops playing.
	 */
	private void drawBackdrop(Graphics g) {
		if (mode == 3) {
			overlayShown = true;
			((BaseCanvas) PacmanCanvas.instance).setFrame(overlaySprite, 6);
		} else {
			if (!overlayShown
					&& !((BaseCanvas) PacmanCanvas.instance).isPlaying(
							overlaySprite, 100)) {
				overlayShown = true;
				view.resetCursor();
			}
		}

		((BaseCanvas) PacmanCanvas.instance).drawSprite(g,
				MenuScreen.sceneryFrames,
				overlaySprite, 0, 0, 0);
	}

	/**
	 * Closes a pause. In mode 3 it resumes play at once and draws nothing. Otherwise it waits for
	 * the pause animation to stop, then resumes. If quitToMenu set exitRequested, it sets mode to
	 * 1 directly and changes to screen 23 instead of resuming.
	 */
	private void drawPause(Graphics g) {
		if (mode == 3) {
			newmode = 1;
			pauseRequested = false;

			if (exitRequested) {
				overlayShown = false;

				mode = 1;
				PacmanCanvas.instance.changeScreen(23);
				return;
			}
		} else {
			if (!((BaseCanvas) PacmanCanvas.instance).isPlaying(pauseSprite, 100)) {
				newmode = 1;
				pauseRequested = false;

				if (exitRequested) {
					overlayShown = false;

					mode = 1;
					PacmanCanvas.instance.changeScreen(23);
					return;
				}
				if (pauseArmed) {
					resetView();
					return;
				}
			}
			((BaseCanvas) PacmanCanvas.instance).drawSprite(g,
					MenuScreen.sceneryFrames,
					pauseSprite, 0, 0, 0);
		}
	}

	private void drawBonus(Graphics g) {
		maze.draw(g);
	}

	/**
	 * Alternates frames 0 and 1 of resource 9217 every 250 ms.
	 */
	private void drawGameOverLamps(Graphics g, int camX, int camY) {
		((BaseCanvas) PacmanCanvas.instance).drawSpriteFrame(g,
				frontSprites,
				9217,
				GameUtils.getElapsedTime() % 500L > 250L ? 0 : 1, camX,
				camY, 0);
	}

	/**
	 * Shows switch frames by pressed flags: 1 shows frame 5 steadily with frame 6 blinking, 2
	 * swaps those frames, and 3 shows frame 7 alone. Result flags 3 add frame 4.
	 */
	private static void drawMarkers(Graphics g, int camX, int camY) {
		int fn = -1;
		int fn2 = -1;

		switch (ControlSprite.getPressedFlags()) {
		case 1:
			fn = 5;
			fn2 = 6;
			break;
		case 2:
			fn = 6;
			fn2 = 5;
			break;
		case 3:
			fn = 7;
			break;
		}

		if (fn != -1) {
			((BaseCanvas) PacmanCanvas.instance).drawSpriteFrame(g,
					SubtitleBar.switchFrames,
					SubtitleBar.getSecondaryTextureId(), fn, -camX, -camY, 0);
		}
		if (fn2 != -1 && GameUtils.getElapsedTime() % 500L > 250L) {
			((BaseCanvas) PacmanCanvas.instance).drawSpriteFrame(g,
					SubtitleBar.switchFrames,
					SubtitleBar.getSecondaryTextureId(), fn2, -camX, -camY, 0);
		}

		if (ControlSprite.getResultFlags() == 3) {
			((BaseCanvas) PacmanCanvas.instance).drawSpriteFrame(g,
					SubtitleBar.switchFrames,
					SubtitleBar.getSecondaryTextureId(), 4, -camX, -camY, 0);
		}
	}

	/**
	 * Blinks frame 15 for result flags 1 or frame 14 for flags 2, lit in the second half of each
	 * 500 ms.
	 */
	private static void drawArrow(Graphics g, int camX, int camY) {
		int fn = -1;
		switch (ControlSprite.getResultFlags()) {
		case 1:
			fn = 15;
			break;
		case 2:
			fn = 14;
			break;
		}

		if (fn != -1 && GameUtils.getElapsedTime() % 500L > 250L) {
			((BaseCanvas) PacmanCanvas.instance).drawSpriteFrame(g,
					SubtitleBar.lightFrames,
					14337, fn, -camX, -camY, 0);
		}
	}

	/**
	 * Applies the requested mode when it differs from the current one, then stores it. Play
	 * restarts the timer. The pause menu stops music, drops the flippers and pauses the timer.
	 * Mode 3 forces one world redraw and pauses the timer. Mode 4 calls pauseTimer once per
	 * flipper-ball pair. Mode 5 sets up the game-over screen.
	 */
	private void applyMode() {
		if (newmode != mode) {
			switch (newmode) {
			case 1:
				GameUtils.startTimer();
				break;
			case 2:
				PacmanCanvas.instance.stopMusic();
				resetSprites();
				GameUtils.pauseTimer();
				break;
			case 3:
				redraw = true;
				GameUtils.pauseTimer();
				break;
			case 4:
				for (int i = firstFlipper; i < firstFlipper + flipperCount; i++) {
					for (int j = 0; j < balls.size(); j++) {
						GameUtils.pauseTimer();
					}
				}
				break;
			case 5: {
				resetSprites();

				PacmanCanvas.instance.saveStats(SubtitleBar.getMode());

				showBack = true;
				stage.clearAll();

				Messages m = Messages.createTimed(((BaseCanvas) PacmanCanvas.instance).getText(56) +
						"         " +
						((BaseCanvas) PacmanCanvas.instance).getText(54) +
						" " +
						GameUtils.formatWithCommas(points) +
						"         " +
						((BaseCanvas) PacmanCanvas.instance).getText(92) +
						"!!", 5000L);

				stage.enqueue(m);

				focusIndex = stage.firstLight;

				resetView();

				// Rank 0..4 in the score table, 5 if not ranked
				int rank = 5;

				// Walks the table upward while points reach each entry. With entries 900, 700,
				// 500, 300, 100 and 600 points, the loop stops at 700 with rank 2, so view.rank is
				// 3. Below the last entry, rank stays 5 and view.rank becomes 6.
				for (int j = 4; j >= 0 && points >= PacmanCanvas.instance.getScore(j, SubtitleBar.getMode()); j--) {
					rank = j;
				}

				view.score = points;

				view.scoreMode = SubtitleBar.getMode();
				view.rank = rank + 1;

				if (rank < 5) {
					view.setState(5);
				}

				int count = 0;

				switch (SubtitleBar.getMode()) {
				case 0:
					count = 10;
					break;
				case 1:
					count = 10;
					break;
				case 2:
					count = 5;
					break;
				}

				// Mode-2 tables get five slots but no ids, and every reader of extraSprites skips
				// mode 2.
				extraSprites = new int[count];

				if (SubtitleBar.getMode() != 2) {
					for (int i = 0; i < count; i++) {
						extraSprites[i] = GameUtils.nextId();
						((BaseCanvas) PacmanCanvas.instance).setupSprite(extraSprites[i],
								SubtitleBar.getSecondaryTextureId(), i);
					}
				}
				break;
			}
			}
			mode = newmode;
		}
	}

	/**
	 * Per-frame entry: pressed keys first, then held keys, so a press and a release in the same
	 * frame act in that order. The maze runs only when bonusMode is on and neither the current nor
	 * the requested mode is 3. The menu reads input in modes 2 and 3.
	 */
	public final void update() {
		int count = PacmanCanvas.instance.collectKeys(true);

		for (int i = 0; i < count; i++) {
			handleKey(PacmanCanvas.instance.pressedKeys[i]);
		}

		int down = PacmanCanvas.instance.collectHeldKeys();

		for (int i = 0; i < down; i++) {
			handleRelease(PacmanCanvas.instance.heldKeys[i]);
		}

		if (bonusMode && mode != 3 && newmode != 3) {
			finishBonus();
		} else {
			if (balls.size() != 0) {
				if (selectedIndex >= balls.size() - 1) {
					selectedIndex = 0;
				} else {
					selectedIndex++;
				}
			}

			updateLogic();
		}

		if (mode == 2 || mode == 3) {
			view.processInput();
		}
	}

	/**
	 * Lights the corner slot when the kart is inside the square of side lightFrames[9].height at
	 * the table origin; it is called only for mode-1 tables.
	 */
	private static void checkCorner(Kart kart) {
		int[] ti = new int[2];
		kart.getTileXY(ti);
		int limit = SubtitleBar.lightFrames[9].height;

		if (ti[0] < limit && ti[1] < limit) {
			SubtitleBar.slotActive[SubtitleBar.cornerSlot] = true;
		}
	}

	/**
	 * Advances one tick. Mode 6 saves stats and switches at once to returnMode. During the maze,
	 * only the switches between 1 and 3 are applied and other requests wait. In play, the scores
	 * are rebuilt, then timers, combos, the maze trigger, lights, pieces, tilt and each ball's
	 * move are handled. applyMode runs at the end.
	 */
	private void updateLogic() {
		if (mode == 6) {
			int mode = SubtitleBar.getMode();

			PacmanCanvas.instance.saveStats(mode);
			newmode = returnMode;
			applyMode();
		}

		if (bonusMode) {
			switch (mode) {
			case 1:
				if (newmode == 3) {
					applyMode();
				}
				break;
			case 3:
				if (newmode == 1) {
					applyMode();
				}
				break;
			}

			return;
		}

		points = nextScore;
		comboTotal = nextBonus;

		nowTime = PacmanCanvas.nowMillis;

		Vector arr = balls;

		for (int i = 0; i < arr.size(); i++) {
			comboTotal += ((Kart) arr.elementAt(i)).tickCount;
			points += ((Kart) arr.elementAt(i)).bonus;
		}

		TrackPiece node;
		TrackPiece[] layers = this.stage.layers;

		switch (mode) {
		case 1: {
			if (!((BaseCanvas) PacmanCanvas.instance).isPlaying(shootAgainAnim,
					((BaseCanvas) PacmanCanvas.instance).cycleTime)) {
				((BaseCanvas) PacmanCanvas.instance).setupSprite(shootAgainAnim, 8192, 2);
			}

			// Target time runs until every target is down. A zero record counts as unset, so the
			// first round always records fewest flips and best time.
			if (!countingDone) {
				lastTime = GameUtils.getElapsedTime() - targetsStart;

				if (SubtitleBar.allTargetsDown()) {
					countingDone = true;

					PacmanCanvas.instance.playSound(3);

					if (fewestFlips > flips || fewestFlips == 0) {
						fewestFlips = flips;
					}
					flips = 0;
					if (bestTime > lastTime || bestTime == 0L) {
						bestTime = lastTime;
					}
				}
			}

			if (ControlSprite.multiplyPhase != -1 && nowTime - multiplierStart > 10000L) {
				ControlSprite.multiplyPhase = -1;

				if (SubtitleBar.getMode() != 2) {
					stage.resetActors();
					ControlSprite.placeSprites(SubtitleBar.getMode());
				} else {
					ControlSprite.multiplyHits = 0;
					resetControls();
				}
			}

			if (arr.size() > 1) {
				if (inCombo) {
					if (nowTime - comboStart > maxCombo) {
						maxCombo = nowTime - comboStart;
					}
				} else {
					comboStart = nowTime;
					inCombo = true;
				}
			} else if (inCombo) {
				inCombo = false;
			}

			// Lighting all colours queues the maze once. If startMaze finds it not ready,
			// bonusDone stays true and the start is retried each tick.
			if (ControlSprite.allColorsLit && !bonusDone) {
				PacmanCanvas.instance.playSound(3);
				stage.enqueue(Messages.create(((BaseCanvas) PacmanCanvas.instance).getText(70) + " !!!"));

				PacmanCanvas.instance.loadSprites();

				maze = new LevelData();
				bonusDone = true;

				resetColorSwitches();
			}

			if (bonusDone && !bonusMode) {
				bonusMode = startMaze();
				bonusDone = !bonusMode;
			}

			Kart kart = null;

			ControlSprite.checkAllLit();
			ControlSprite.checkAnyLit();

			ControlSprite.blinkOn = (nowTime % 500L > 250L);

			ControlSprite.pacManLit = onePacManDown();

			ControlSprite.pacManComplete = pacManComplete();

			for (int i = 0; i < layers.length; i++) {
				layers[i].update(arr);
			}

			if (tilted && GameUtils.getElapsedTime() - tiltTime > 5000L) {
				tilted = false;
				stage.enqueue(Messages.create(
						((BaseCanvas) PacmanCanvas.instance).getText(59) + "!"));
			}

			for (int index = 0; index < arr.size(); index++) {
				(kart = ((Kart) arr.elementAt(index))).updateEjected();

				kart.saveState();

				boolean intersecting = false;

				Binding target = null;
				for (int j = 0; j < layers.length; j++) {
					// The first piece that reports contact wins, and its owner handles the kart.
					if (intersecting = layers[j].touches(kart)) {
						target = layers[j].owner;
						break;
					}
				}

				// While a piece touches the kart, or hasExpired(500L) is false, the kart is not
				// moved this tick; only its heading is updated.
				if (intersecting || !kart.hasExpired(500L)) {
					if (target != null) {
						target.onContact(kart);
					}

					kart.updateHeading();

					if (SubtitleBar.getMode() == 1) {
						checkCorner(kart);
					}
				} else {
					// Fast karts move in two half steps
					if (GameUtils.approxHypot(kart.velX, kart.velY) > 25600) {
						kart.velX >>= 1;
						kart.velY >>= 1;
						moveCluster(kart, PacmanCanvas.frameDelta >> 1, arr);
						moveCluster(kart, PacmanCanvas.frameDelta >> 1, arr);
						kart.velX <<= 1;
						kart.velY <<= 1;
					} else {
						moveCluster(kart, PacmanCanvas.frameDelta, arr);
					}
				}

				if (ramp != null) {
					ramp.onContact(kart);
				}

				// a kart that fell is out of the list, and the next one has taken its index
				if (!arr.contains(kart)) {
					// Without this, the loop would skip the kart that moved into the removed slot.
					index--;
				}
			}

			// Uses the kart handled last in the loop. Once its right edge, (posX >> 10) + radius,
			// is left of the entered gate's minX, the gate closes and the plunger is put into
			// spring-back.
			if (TrackPiece.gateEntered
					&& (kart.posX >> 10) + kart.radius < layers[TrackPiece.enteredGate].minX) {
				layers[TrackPiece.enteredGate].active = true;
				TrackPiece.gateEntered = false;

				this.launched = true;
				this.stateMode = 1;
			}

			break;
		}
		case 5:
			if (!((BaseCanvas) PacmanCanvas.instance).isPlaying(shootAgainAnim,
					((BaseCanvas) PacmanCanvas.instance).cycleTime)) {
				((BaseCanvas) PacmanCanvas.instance).setupSprite(shootAgainAnim, 8192, 2);
			}

			if (SubtitleBar.getMode() != 2) {
				for (int i = 0; i < extraSprites.length; i++) {
					if (!((BaseCanvas) PacmanCanvas.instance).isPlaying(extraSprites[i],
							((BaseCanvas) PacmanCanvas.instance).cycleTime)) {
						((BaseCanvas) PacmanCanvas.instance).setupSprite(extraSprites[i],
								SubtitleBar.getSecondaryTextureId(), i);
					}
				}
			}

			// In game over every slot light is kept on.
			if (SubtitleBar.slotActive != null) {
				for (int i = 0; i < SubtitleBar.slotActive.length; i++) {
					SubtitleBar.slotActive[i] = true;
				}
			}

			node = layers[focusIndex];

			// Light the pieces one by one, back and forth
			if (node.kind == 9) {
				if (forward) {
					if ((sideFlag && GameUtils.getElapsedTime() - node.time > 100L) ||
							(!sideFlag && GameUtils.getElapsedTime() - (node.time + 500L) > 100L)) {
						focusIndex++;
						if (focusIndex > stage.firstLight + stage.lightCount - 1) {
							focusIndex--;
						}
					}

					if (sideFlag) {
						layers[focusIndex].active = true;
					} else {
						layers[focusIndex].active = false;
					}

					if (focusIndex == stage.firstLight + stage.lightCount - 1) {
						if (sideFlag) {
							sideFlag = false;
							focusIndex = stage.firstLight;
						} else {
							forward = false;
							sideFlag = true;
						}
					}
				} else {
					if ((sideFlag && GameUtils.getElapsedTime() - node.time > 100L) ||
							(!sideFlag && GameUtils.getElapsedTime() - (node.time + 500L) > 100L)) {
						focusIndex--;
						focusIndex = Math.max(stage.firstLight, focusIndex);
					}

					if (sideFlag) {
						layers[focusIndex].active = true;
					} else {
						layers[focusIndex].active = false;
					}

					if (focusIndex == stage.firstLight) {
						if (sideFlag) {
							sideFlag = false;
							focusIndex = stage.firstLight + stage.lightCount - 1;
						} else {
							forward = true;
							sideFlag = true;
							focusIndex = stage.firstLight;
						}
					}
				}
			}

			// The game-over view scrolls 2 px per tick between -panelHeight and height - 320 +
			// bottomPad, reversing at each end.
			if (scrollDown) {
				savedY -= 2;
				if (savedY < -activeStage.getPanelHeight()) {
					savedY = -activeStage.getPanelHeight();
					scrollDown = false;
				}
			} else {
				savedY += 2;
				if (savedY > this.layers[0].height - 320 + bottomPad) {
					savedY = this.layers[0].height - 320 + bottomPad;
					scrollDown = true;
				}
			}
			break;
		}

		applyMode();
	}

	/**
	 * Moves one kart by delta and updates the game, ball-life and best-ball records first. A kart
	 * below 460800 (450 << 10) is lost. The last ball costs a life, which ends the game at zero or
	 * puts a new ball on the plunger, while an extra ball is only removed. A launched kart just
	 * moves by velY this step; otherwise gravity, physics and collisions against the pieces apply.
	 */
	private void moveCluster(Kart kart, int delta, Vector ar) {
		long nowTime;

		if ((nowTime = GameUtils.getElapsedTime()) - gameStart > gameTime) {
			gameTime = nowTime - gameStart;
		}

		if (nowTime - kart.spawnTime > longestBall) {
			longestBall = nowTime - kart.spawnTime;
		}

		if (kart.bonus > bestBallScore) {
			bestBallScore = kart.bonus;
		}

		kart.linkTo(2, false, null, null);

		int[] pos = this.scratch;
		kart.getPosition(pos);

		// Fell below the level, unless the first of a fast kart's two half steps took it out
		if (pos[1] > 460800 && balls.contains(kart)) {
			if (balls.size() == 1) {
				recordLoss(kart);
				balls.removeAllElements();
				if (--livesLeft == 0) {
					finishLevel();
				} else {
					PacmanCanvas.instance.playSound(11);

					setupLevel();
				}
			} else {
				recordLoss(kart);
				balls.removeElement(kart);
			}
		}

		kart.updateHeading();

		if (!tryLaunch(kart)) {
			if (kart.inLane)
				kart.clearSpin();
			kart.clearOffsets();
			kart.addForce(0, 14336, delta);

			kart.applyPhysics();

			kart.move(stage.layers, ar, delta);
		} else
			kart.posY += kart.velY;
	}

	/**
	 * The new ball from setupLevel gives the game-over view a position, while finished keeps the
	 * balls from being drawn.
	 */
	private void finishLevel() {
		finished = true;

		setupLevel();

		newmode = 5;
		applyMode();
	}

	/**
	 * Pushes every ball sideways in play, outside the maze. Key 0 gives +180 << 10 = 184320 and
	 * key 1 gives -184320. Counting within 12000 ms of the first nudge, the third nudge still
	 * pushes but also tilts. While tilted, nudges do nothing.
	 */
	private void nudge(int key) {
		if (mode != 1 || bonusMode) {
			return;
		}

		long now;

		if ((now = GameUtils.getElapsedTime()) - firstNudgeTime > 12000L) {
			nudgeCount = 0;
		}

		if (nudgeCount == 0) {
			firstNudgeTime = now;
		}

		if (!tilted & now - firstNudgeTime < 12000L) {
			if (nudgeCount++ >= 2) {
				tilt();
				nudgeCount = 0;
				tiltTime = now;
			}

			for (int i = 0; i < balls.size(); ++i) {
				Kart kart = (Kart) balls.elementAt(i);
				int vec[] = new int[2];
				vec[0] = (key == 0 ? 1 : -1) * 180 << 10;

				kart.setVelocityFrom(vec);
			}

			nudgeTime = now;
			startShake();
		}
	}

	/**
	 * Tilting takes away every ball's bonus and blocks the flippers until updateLogic lifts it
	 * after 5000 ms.
	 */
	private void tilt() {
		tilted = true;

		for (int i = 0; i < balls.size(); i++) {
			Kart kart = (Kart) balls.elementAt(i);
			kart.resetBonus();
		}
		stage.enqueue(Messages.create(
				((BaseCanvas) PacmanCanvas.instance).getText(60) + "!"));
	}

	private void startShake() {
		shaking = true;
	}

	/**
	 * Banks the lost kart's bonus and ticks, so points and comboTotal keep them after the kart
	 * leaves the list.
	 */
	private void recordLoss(Kart kart) {
		nextScore += kart.bonus;

		nextBonus += kart.tickCount;

		Messages messages = Messages.create(((BaseCanvas) PacmanCanvas.instance).getText(58));

		messages.addLine(((BaseCanvas) PacmanCanvas.instance).getText(54)
				+ " " + GameUtils.formatWithCommas(stage.bonusPoints));

		stage.enqueue(messages);
	}

	/**
	 * Runs only on mode-1 tables. The corner light plays once per activation: when its animation
	 * has run half a cycle it is set up again and its flag cleared, but it is still drawn this
	 * frame.
	 */
	private static void drawHighlight(Graphics g, int camX, int camY) {
		if (SubtitleBar.getMode() != 1) {
			return;
		}

		if (SubtitleBar.slotActive[SubtitleBar.cornerSlot]) {
			if (!((BaseCanvas) PacmanCanvas.instance).isPlaying(
					SubtitleBar.slotIds[SubtitleBar.cornerSlot],
					((BaseCanvas) PacmanCanvas.instance).cycleTime >> 1)) {
				((BaseCanvas) PacmanCanvas.instance).setupSprite(
						SubtitleBar.slotIds[SubtitleBar.cornerSlot],
						SubtitleBar.resourceId,
						SubtitleBar.slotOffsets[SubtitleBar.cornerSlot]);
				SubtitleBar.slotActive[SubtitleBar.cornerSlot] = false;
			}

			((BaseCanvas) PacmanCanvas.instance).drawSprite(g,
					SubtitleBar.lightFrames,
					SubtitleBar.slotIds[SubtitleBar.cornerSlot],
					camX, camY, 0);
		}
	}

	/**
	 * Same one-shot lighting as drawHighlight for every slot except the corner; nothing is drawn
	 * when there are no slot ids.
	 */
	private static void drawHighlights(Graphics g, int camX, int camY) {
		if (SubtitleBar.slotIds == null) {
			return;
		}

		for (int m = 0; m < SubtitleBar.slotIds.length; m++) {
			if (m != SubtitleBar.cornerSlot && SubtitleBar.slotActive[m]) {
				if (!((BaseCanvas) PacmanCanvas.instance).isPlaying(
						SubtitleBar.slotIds[m],
						((BaseCanvas) PacmanCanvas.instance).cycleTime >> 1)) {
					((BaseCanvas) PacmanCanvas.instance).setupSprite(
							SubtitleBar.slotIds[m],
							SubtitleBar.resourceId,
							SubtitleBar.slotOffsets[m]);
					SubtitleBar.slotActive[m] = false;
				}

				((BaseCanvas) PacmanCanvas.instance).drawSprite(g,
						SubtitleBar.lightFrames,
						SubtitleBar.slotIds[m],
						camX, camY, 0);
			}
		}
	}

	/**
	 * Starts the maze only when it is ready; the result becomes bonusMode.
	 */
	private boolean startMaze() {
		if (maze.isReady()) {
			maze.begin(0);
			return true;
		}
		return false;
	}

	/**
	 * Leaves the maze and replays the overlay and pause animations; drawPause then changes screen
	 * once the pause animation ends, because exitRequested is set.
	 */
	public final void quitToMenu() {
		bonusMode = false;
		maze = null;
		overlayShown = false;
		((BaseCanvas) PacmanCanvas.instance).setupSprite(overlaySprite, 17408, 3);
		((BaseCanvas) PacmanCanvas.instance).setupSprite(pauseSprite, 17408, 5);

		pauseRequested = true;
		exitRequested = true;
	}

	/**
	 * Restarts the whole game on this table, including the switch state on mode-2 tables, and then
	 * closes the pause through endPause.
	 */
	public final void restartLevel() {
		if (SubtitleBar.getMode() == 2) {
			resetAll();
		}
		if (finished) {
			finished = false;
		}

		view.enterMode(1);

		launched = false;
		stage.restart();
		restart();

		bonusMode = false;
		maze = null;
		endPause();
	}

	/**
	 * Ends a pause: the overlay and pause animations restart outside the maze, and drawPause
	 * finishes the close.
	 */
	public final void endPause() {
		overlayShown = false;

		if (!bonusMode) {
			((BaseCanvas) PacmanCanvas.instance).setupSprite(overlaySprite, 17408, 3);
			((BaseCanvas) PacmanCanvas.instance).setupSprite(pauseSprite, 17408, 5);
		}

		pauseRequested = true;
		PacmanCanvas.instance.playMusic();
	}

	/**
	 * Resets flippers, the timer, lives, score and every record, and the last targets-down round,
	 * before setupLevel adds the first ball; setupLevel must come last because it adds to the
	 * cleared list.
	 */
	private void restart() {
		resetSprites();

		GameUtils.resetTimer();

		balls.removeAllElements();

		livesLeft = 3;

		finished = false;

		points = 0;
		gameTime = 0L;
		gameStart = GameUtils.getElapsedTime();
		targetsStart = gameStart;

		longestBall = 0L;
		bestBallScore = 0;
		maxCombo = 0L;
		comboTotal = 0;
		bonusTotal = 0;

		fewestFlips = 0;
		flips = 0;
		mazePoints = 0;

		ControlSprite.lastRedTime = 0L;
		ControlSprite.lastCyanTime = 0L;
		ControlSprite.lastOrangeTime = 0L;
		ControlSprite.lastPinkTime = 0L;

		inCombo = false;
		comboStart = 0L;

		nextBonus = 0;
		nextScore = 0;

		countingDone = false;

		setupLevel();
	}

	/**
	 * Steps the maze; when update returns false, the maze's points are added to mazePoints, the
	 * stage bonus and the banked score, and a 2000 ms message shows them.
	 */
	private void finishBonus() {
		if (!maze.update()) {
			LevelData.cleanup();
			maze = null;
			bonusMode = false;
			int factor = LevelData.bonusPoints;

			mazePoints += factor;
			ControlSprite.clearColorLit();
			stage.addBonus(factor);
			nextScore += factor;
			stage.enqueue(Messages.createFlash(((BaseCanvas) PacmanCanvas.instance).getText(103)
					+ " +" + GameUtils.formatWithCommas(factor), 2000L));
		}
	}
}
