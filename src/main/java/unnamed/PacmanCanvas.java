/*
 * Drives a game's screen flow, frame timing, sound, input polling, stored records and level
 * loading on top of BaseCanvas. changeScreen sets state and loads what that screen needs; update
 * advances timers and runs a step for the current state; render draws that same state and draws
 * nothing on frames that update skipped. Screens go from 10 to 11 to 23 to 0 on timers and load
 * steps, and from 24 to 12 once loading ends. The first entry into 23 reads settings, stats and
 * scores from record storage and registers sounds, which needs the Sequencer made in screen 10.
 * The level methods need initObjects, initTileMap and initBoard to allocate the static LevelData
 * arrays before readObject, readTileFlag and setTile fill them.
 */
package unnamed;

import com.gamelion.framework.PacmanMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PacmanCanvas extends BaseCanvas {

    /**
     * Set by the constructor to the newest canvas; resetAll saves through it.
     */
    public static PacmanCanvas instance;

    public static PacmanMIDlet midlet;

    /**
     * Current screen id set by changeScreen; update and render switch on it, and playMusic picks
     * track 0 only when it is 12.
     */
    public int state;

    /**
     * Created on entering screen 24 and released on the next entry into 23; updateStats returns
     * early while it is null.
     */
    public GameScene stage;

    /**
     * Menu, created on the first entry into 23 and kept afterwards.
     */
    public MenuScreen scene;

    /**
     * Stores the level as a byte and scales it by 25 for the sequencer, so level 4 gives 100;
     * level 0 also blocks playSound and playMusic.
     */
    public final void setVolume(int v) {
        volume = (byte) v;
        sequencer.setVolume(v * 25);
    }

    /**
     * Effects play only with volume on and soundMode 1, and at most once per 500 ms: after a sound
     * at 900, a call at 1200 is dropped and one at 1401 plays. Time comes from nowMillis, so calls
     * within one frame share the same time.
     */
    public final void playSound(int id) {
        if (volume != 0
                && soundMode == 1
                && nowMillis - lastSoundTime > 500L) {
            lastSoundTime = nowMillis;
            sequencer.play(id);
        }
    }

    /**
     * Mode 0 means music and starts it at once; any other value stops it, leaving effects to
     * playSound when the mode is 1.
     */
    public final void setSoundMode(int i) {
        soundMode = (byte) i;
        if (soundMode == 0) {
            playMusic();
        } else {
            stopMusic();
        }
    }

    /**
     * Track 0 plays during screen 12 and track 1 elsewhere; both are registered with -1 in
     * loadSoundTable, where the effects pass 1.
     */
    public final void playMusic() {
        if (volume != 0 && soundMode == 0) {
            if (state == 12) {
                sequencer.play(0);
            } else {
                sequencer.play(1);
            }
        }
    }

    public final void stopMusic() {
        sequencer.stop();
    }

    /**
     * Needs both the user setting and BaseCanvas.vibrationOn to be true.
     */
    public final void vibrate(int millis) {
        if (vibration
                && ((BaseCanvas) this).vibrationOn()) {
            ((BaseCanvas) this).runVibrator(millis);
        }
    }

    /**
     * The stat getters index the per-set arrays, so idx must be 0 to 2.
     */
    public final int getMostMazePoints(int idx) {
        return mostMazePoints[idx];
    }

    public final long getLongestGame(int idx) {
        return longestGame[idx];
    }

    public final long getLongestBall(int idx) {
        return longestBall[idx];
    }

    public final int getBestBallScore(int idx) {
        return bestBallScore[idx];
    }

    public final int getBestComboTotal(int idx) {
        return bestComboTotal[idx];
    }

    public final long getBestTime(int idx) {
        return bestTime[idx];
    }

    public final int getFewestFlips(int idx) {
        return fewestFlips[idx];
    }

    /**
     * Merges the stage's figures into set set_idx: most fields keep the larger value, while
     * bestTime and fewestFlips keep the smaller, with 0 meaning no value on either side. For
     * example, stored bestTime 0 and stage 5400 store 5400; a later 6100 is ignored and 4800
     * replaces it.
     */
    private void updateStats(int set_idx) {
        GameScene gameScene;
        if ((gameScene = stage) == null) {
            return;
        }
        // One long holds each stage value in turn; the int fields are narrowed back when stored.
        long v;
        if ((v = gameScene.gameTime) > longestGame[set_idx]) {
            longestGame[set_idx] = v;
        }
        if ((v = gameScene.longestBall) > longestBall[set_idx]) {
            longestBall[set_idx] = v;
        }
        if ((v = gameScene.bestBallScore) > bestBallScore[set_idx]) {
            bestBallScore[set_idx] = (int) v;
        }
        if ((v = gameScene.maxCombo) > maxCombo[set_idx]) {
            maxCombo[set_idx] = v;
        }
        if ((v = gameScene.comboTotal) > bestComboTotal[set_idx]) {
            bestComboTotal[set_idx] = (int) v;
        }
        if ((v = gameScene.bonusTotal) > bestBonusTotal[set_idx]) {
            bestBonusTotal[set_idx] = (int) v;
        }
        // A zero stage value means none was recorded, so it does not overwrite a stored best.
        if ((v = gameScene.bestTime) != 0L) {
            if (v < bestTime[set_idx] || bestTime[set_idx] == 0L) {
                bestTime[set_idx] = v;
            }
        }
        if ((v = gameScene.fewestFlips) != 0L) {
            if (v < fewestFlips[set_idx] || fewestFlips[set_idx] == 0) {
                fewestFlips[set_idx] = (int) v;
            }
        }
        if ((v = gameScene.mazePoints) > mostMazePoints[set_idx]) {
            mostMazePoints[set_idx] = (int) v;
        }
    }

    /**
     * Reads the 52-byte record at recordBase + idx, which is 100 to 102 for sets 0 to 2; with no
     * record, saveStats writes the current values so the record exists next time.
     */
    private void loadStats(int idx) {
        byte[] data;
        if ((data = BaseCanvas.readRecord(recordBase + idx)) == null) {
            saveStats(idx);
            return;
        }
        longestGame[idx] = GameUtils.readLong(data, 0);
        longestBall[idx] = GameUtils.readLong(data, 8);
        maxCombo[idx] = GameUtils.readLong(data, 16);
        bestTime[idx] = GameUtils.readLong(data, 24);
        bestBallScore[idx] = GameUtils.readInt(data, 32);
        bestComboTotal[idx] = GameUtils.readInt(data, 36);
        bestBonusTotal[idx] = GameUtils.readInt(data, 40);
        fewestFlips[idx] = GameUtils.readInt(data, 44);
        mostMazePoints[idx] = GameUtils.readInt(data, 48);
        // Saving after a load goes through updateStats, so any stage figures are folded in before
        // writing.
        saveStats(idx);
    }

    // record layout: four longs followed by five ints
    public final void saveStats(int idx) {
        // updateStats runs first so the record includes the current stage's results.
        updateStats(idx);
        byte[] data;
        (data = new byte[52])[0] = 0;
        byte[] bytes;
        // Longs go through one reused 8-byte buffer at offsets 0, 8, 16 and 24, the order
        // loadStats reads them.
        GameUtils.writeLong(longestGame[idx], bytes = new byte[8], 0);
        GameUtils.copyBytes(bytes, data, 0);
        GameUtils.writeLong(longestBall[idx], bytes, 0);
        GameUtils.copyBytes(bytes, data, 8);
        GameUtils.writeLong(maxCombo[idx], bytes, 0);
        GameUtils.copyBytes(bytes, data, 16);
        GameUtils.writeLong(bestTime[idx], bytes, 0);
        GameUtils.copyBytes(bytes, data, 24);
        // Ints then use a 4-byte buffer at offsets 32 to 48, filling the 52 bytes exactly.
        bytes = new byte[4];
        GameUtils.writeInt(bestBallScore[idx], bytes, 0);
        GameUtils.copyBytes(bytes, data, 32);
        GameUtils.writeInt(bestComboTotal[idx], bytes, 0);
        GameUtils.copyBytes(bytes, data, 36);
        GameUtils.writeInt(bestBonusTotal[idx], bytes, 0);
        GameUtils.copyBytes(bytes, data, 40);
        GameUtils.writeInt(fewestFlips[idx], bytes, 0);
        GameUtils.copyBytes(bytes, data, 44);
        GameUtils.writeInt(mostMazePoints[idx], bytes, 0);
        GameUtils.copyBytes(bytes, data, 48);
        BaseCanvas.writeRecord(recordBase + idx, data);
    }

    /**
     * Inserts into the five-entry table for set_idx, kept in descending order; a zero score is
     * ignored. The first slot holding a strictly lower score takes the new one, so ties stay above
     * it. Example: 500,400,300,200,100 plus 350 gives 500,400,350,300,200 and the old last entry
     * drops; a score not above the fifth is not stored.
     */
    public final void addScore(String string, int i, int set_idx) {
        if (i == 0) {
            return;
        }
        for (int j = 0; j < 5; j++) {
            if (scores[set_idx][j] < i) {
                shiftScores(j, set_idx);
                scores[set_idx][j] = i;
                names[set_idx][j] = string;
                return;
            }
        }
    }

    /**
     * Moves entries idx to 3 down one place, working from the bottom up so none is overwritten
     * before it is copied; slot 4 is lost. With idx 4 neither loop runs and the caller just
     * overwrites the last entry.
     */
    private void shiftScores(int idx, int set_idx) {
        for (int k = 3; k >= idx; k--) {
            scores[set_idx][k + 1] = scores[set_idx][k];
        }
        for (int k = 3; k >= idx; k--) {
            names[set_idx][k + 1] = names[set_idx][k];
        }
    }

    public final String getScoreName(int idx, int set) { return names[set][idx]; }
    public final String getScoreText(int idx, int set) { return GameUtils.formatWithCommas(scores[set][idx]); }
    public final int getScore(int idx, int set) { return scores[set][idx]; }
    public final String getStoredName(int idx, int set) { return names[set][idx]; }

    /**
     * Writes each entry as a length byte, the name bytes and a 4-byte score, stopping at the first
     * UNKNOWN name with a single 0 byte. The buffer is 25 bytes (five length bytes plus five
     * scores) plus the name bytes, plus 1 for the end marker. Example: names AB and CDE, then
     * UNKNOWN, give j = 2 + 3 + 1 = 6, a 31-byte buffer and 16 bytes written; the rest stays zero.
     */
    public final void saveScores(int set_idx) {
        int j = 0;
        int k = 0;
        for (int l = 0; l < 5; l++) {
            if (names[set_idx][l].equals("UNKNOWN")) {
                j++;
                break;
            }
            j += names[set_idx][l].getBytes().length;
        }
        byte[] data;
        (data = new byte[25 + j])[0] = 0;
        byte[] bytes;
        int pos = 0;
        for (int l = 0; l < 5; l++) {
            int sz = (bytes = names[set_idx][l].getBytes()).length;
            if (names[set_idx][l].equals("UNKNOWN")) {
                data[pos] = 0;
                break;
            }
            data[pos] = (byte) sz;
            pos++;
            GameUtils.copyBytes(bytes, data, pos);
            pos += sz;
            GameUtils.writeInt(scores[set_idx][l], data, pos);
            pos += 4;
        }
        // Score records sit at 20 to 22, apart from the stats records at recordBase + idx.
        BaseCanvas.writeRecord(20 + set_idx, data);
    }

    /**
     * Reverses saveScores: reads entries until a 0 length byte, then marks the remaining slots
     * UNKNOWN. Every path ends by saving, so a missing record is created with five UNKNOWN names.
     */
    private void loadScores(int set_idx) {
        byte[] data;
        int j = 0;
        if ((data = BaseCanvas.readRecord(20 + set_idx)) == null) {
            for (int k = 0; k < 5; k++) {
                names[set_idx][k] = "UNKNOWN";
            }
            saveScores(set_idx);
            return;
        }
        int pos = 0;
        int k = 0;
        int sz = 0;
        for (int l = 0; l < 5; l++) {
            if ((sz = data[pos]) == 0) {
                for (k = l; k < 5; k++) {
                    names[set_idx][k] = "UNKNOWN";
                }
                saveScores(set_idx);
                return;
            }
            pos++;
            // Names are rebuilt from bytes with the platform default encoding, matching getBytes
            // in saveScores.
            names[set_idx][l] = new String(data, pos, sz);
            pos += sz;
            scores[set_idx][l] = GameUtils.readInt(data, pos);
            pos += 4;
        }
        saveScores(set_idx);
    }

    /**
     * Packs 11 bytes: vibration, volume, soundMode, three lock flags, chooseLanguage, then
     * languageId as an int at offset 7; loadSettings reads them in the same order.
     */
    public final void saveSettings() {
        byte[] byte1;
        int k = 0;
        (byte1 = new byte[11])[k] = vibration ? (byte) 1 : (byte) 0;
        k++;
        byte1[k] = volume;
        k++;
        byte1[k] = soundMode;
        k++;
        for (int l = 0; l < 3; l++) {
            byte1[k++] = locked[l] ? (byte) 1 : (byte) 0;
        }
        byte1[k++] = chooseLanguage ? (byte) 1 : (byte) 0;
        GameUtils.writeInt(languageId, byte1, k);
        BaseCanvas.writeRecord(1, byte1);
    }

    /**
     * With no record, the defaults come from resetSettings, but languageId becomes -1 and
     * setLanguage is not called; otherwise the stored language is applied at once.
     */
    private void loadSettings() {
        byte[] byte1;
        int i = 0;
        if ((byte1 = BaseCanvas.readRecord(1)) == null) {
            resetSettings();
            languageId = -1;
            return;
        }
        vibration = byte1[i] == 1;
        i++;
        volume = byte1[i];
        i++;
        soundMode = byte1[i];
        i++;
        for (int j = 0; j < 3; j++) {
            locked[j] = byte1[i++] == 1;
        }
        chooseLanguage = byte1[i++] == 1;
        languageId = GameUtils.readInt(byte1, i);
        ((BaseCanvas) this).setLanguage(languageId);
    }

    /**
     * Only set 0 starts unlocked; volume 0 keeps both music and effects silent until it is
     * changed.
     */
    private void resetSettings() {
        vibration = false;
        volume = 0;
        soundMode = 0;
        languageId = 0;
        locked[0] = false;
        locked[1] = true;
        locked[2] = true;
    }

    /**
     * Clears every stat, score and name for all three sets, relocks sets 1 and 2, then writes the
     * stats and score records of each set and the settings so storage matches memory.
     */
    public final void resetAll() {
        locked[0] = false;
        locked[1] = true;
        locked[2] = true;
        for (int i = 0; i < longestGame.length; i++) {
            longestGame[i] = 0L;
        }
        for (int i = 0; i < longestBall.length; i++) {
            longestBall[i] = 0L;
        }
        for (int i = 0; i < bestBallScore.length; i++) {
            bestBallScore[i] = 0;
        }
        for (int i = 0; i < maxCombo.length; i++) {
            maxCombo[i] = 0L;
        }
        for (int i = 0; i < bestComboTotal.length; i++) {
            bestComboTotal[i] = 0;
        }
        for (int i = 0; i < bestBonusTotal.length; i++) {
            bestBonusTotal[i] = 0;
        }
        for (int i = 0; i < bestTime.length; i++) {
            bestTime[i] = 0L;
        }
        for (int i = 0; i < fewestFlips.length; i++) {
            fewestFlips[i] = 0;
        }
        for (int i = 0; i < mostMazePoints.length; i++) {
            mostMazePoints[i] = 0;
        }
        for (int i = 0; i < scores[0].length; i++) {
            for (int k1 = 0; k1 < scores.length; k1++) {
                scores[k1][i] = 0;
            }
        }
        for (int i = 0; i < names[0].length; i++) {
            for (int l1 = 0; l1 < names.length; l1++) {
                names[l1][i] = "UNKNOWN";
            }
        }
        for (int i = 0; i < 3; i++) {
            instance.saveStats(i);
            instance.saveScores(i);
        }
        saveSettings();
    }

    public static boolean active = true;

    /**
     * Sheet loaded by loadSprites; drawProgressBar draws entry 0 as the bar, so screens 23 and 24
     * load it before they render.
     */
    private Frame[] sprites;

    /**
     * fps counts frames since fpsWindowStart and restarts after a window passes 1000 ms.
     */
    private long fpsWindowStart;

    private short fps;

    /**
     * Milliseconds between the last two frames that passed the frameMillis gate.
     */
    public static int frameDelta;

    public static long lastFrameTime = 0L;

    /**
     * Cycles 0 to 3; each return to 0 sets avgDelta to the mean of the frameDelta values summed
     * since the last reset.
     */
    public static int animFrame = 0;

    public static int avgDelta = 0;

    /**
     * Sum of frameDelta since the last average; shifting it right by 2 divides by four.
     */
    private int accumDelta = 1;

    public boolean vibration;

    /**
     * Volume level; setVolume and loadSoundTable scale it by 25.
     */
    public byte volume = 1;

    /**
     * Minimum ms per frame for the update gate: 25 on menu screen 0 and 38 on screen 12.
     */
    public static int frameMillis = 25;

    /**
     * Clock time of the last update call, used to grow frameAccumulator.
     */
    public static long timeMark;

    /**
     * Next slot readObject fills in the spawn or item arrays; initObjects resets it for types 0
     * and 6.
     */
    public int writeIndex;

    /**
     * Five scores per set in descending order; names holds the matching entries, with UNKNOWN
     * marking unused slots.
     */
    private int[][] scores = new int[3][5];

    private String[][] names = new String[3][5];

    private long[] longestGame = new long[3];

    private long[] longestBall = new long[3];

    private int[] bestBallScore = new int[3];

    private long[] maxCombo = new long[3];

    private int[] bestComboTotal = new int[3];

    private int[] bestBonusTotal = new int[3];

    private long[] bestTime = new long[3];

    private int[] fewestFlips = new int[3];

    private int[] mostMazePoints = new int[3];

    /**
     * Stays -1 until loaded or set; getLanguageCode maps unknown ids, including -1, to EN.
     */
    public int languageId = -1;

    private Image namcoLogo;

    private Image splashImage;

    /**
     * Set by changeState(1) and cleared by changeState(2); while set, update keeps timing but
     * skips the state step.
     */
    private boolean frozen = false;

    /**
     * The stats record for each set is stored at recordBase + set.
     */
    public static int recordBase = 100;

    private static long lastSoundTime;

    /**
     * Static, so settings, stats, scores and sounds load only on the first entry into screen 23.
     */
    private static boolean initialized = false;

    /**
     * The first resume call sets menu state 7 instead of restarting music.
     */
    private boolean firstTime = true;

    /**
     * 0 selects music and 1 selects effects; see setSoundMode.
     */
    public byte soundMode = 1;

    /**
     * Per-set lock flags; set 0 starts unlocked and sets 1 and 2 locked.
     */
    public boolean[] locked;

    public boolean[] availableFlags;

    public final int[] extraLifeScores;

    public static boolean cheatsEnabled = false;

    public boolean flipperMode;

    public Sequencer sequencer;

    public static int targetFps = 60;

    /**
     * 1000 / 60 is 16 with integer division; update runs the state step only when more than this
     * has passed since nowMillis.
     */
    public static int frameInterval = 1000 / targetFps;

    /**
     * Refreshed at the end of each full update from GameUtils.getElapsedTime; the screen timers
     * and playSound read it.
     */
    public static long nowMillis;

    public static long elapsedMillis;

    public static long logoStart;

    public static long introStart;

    /**
     * Milliseconds banked toward the next frame; see update.
     */
    private static int frameAccumulator;

    /**
     * True when update returned before a frame was due, so render draws nothing.
     */
    private static boolean frameSkipped;

    /**
     * Codes polled in this order by getPressedKey and the collect methods, so earlier entries win
     * when several keys are down.
     */
    private byte[] keyCodes;

    /**
     * pressedKeys and heldKeys each hold at most two codes, filled by collectKeys and
     * collectHeldKeys.
     */
    public int[] pressedKeys;

    public int[] heldKeys;

    public boolean chooseLanguage;

    public int tileSetId;

    /**
     * Flag per tile value, built by initTileMap and readTileFlag and copied into
     * LevelData.flagGrid by setTile.
     */
    public boolean[] tileFlags;

    /**
     * Sets defaults, turns on flipperMode when the MIDlet-Name property has one specific value,
     * and publishes this object in instance and midlet. The sequencer stays null until screen 10
     * creates it.
     */
    public PacmanCanvas(PacmanMIDlet midlet) {
        super(midlet);
        locked = new boolean[]{false, true, true};
        availableFlags = new boolean[]{true, true, true};
        extraLifeScores = new int[]{0, 20000000, 30000000};
        flipperMode = false;
        sequencer = null;
        keyCodes = new byte[]{
            16, 17, 18, 19, 20,
            21, 22, 23, 24, 25,
            8, 6, 1, 2, 5,
            3, 10, 27, 29, 4,
            32, 33, 30, 31, 34,
            6, 15
        };
        pressedKeys = new int[2];
        heldKeys = new int[2];
        chooseLanguage = true;
        midlet.getAppProperty("MIDlet-Description");
        // flipperMode also changes the splash background colour in render.
        if (midlet.getAppProperty("MIDlet-Name").equals("PacManFlipper")) {
            flipperMode = true;
        }
        this.midlet = midlet;
        instance = this;
    }

    /**
     * Registers sound ids 0 to 22 with resource numbers; ids 0 and 1, the music tracks, pass -1
     * where every effect passes 1. Runs once, after loadSettings, so the stored volume is applied
     * first.
     */
    private void loadSoundTable() {
        sequencer.setVolume(volume * 25);
        sequencer.addSound(0, 12299, -1, 0);
        sequencer.addSound(1, 12302, -1, 0);
        sequencer.addSound(2, 12288, 1, 0);
        sequencer.addSound(3, 12289, 1, 0);
        sequencer.addSound(4, 12290, 1, 0);
        sequencer.addSound(5, 12291, 1, 0);
        sequencer.addSound(6, 12300, 1, 0);
        sequencer.addSound(7, 12306, 1, 0);
        sequencer.addSound(8, 12307, 1, 0);
        sequencer.addSound(9, 12309, 1, 0);
        sequencer.addSound(11, 12301, 1, 0);
        sequencer.addSound(10, 12296, 1, 0);
        sequencer.addSound(12, 12308, 1, 0);
        sequencer.addSound(13, 12310, 1, 0);
        sequencer.addSound(14, 12293, 1, 0);
        sequencer.addSound(15, 12292, 1, 0);
        sequencer.addSound(16, 12305, 1, 0);
        sequencer.addSound(17, 12303, 1, 0);
        sequencer.addSound(18, 12298, 1, 0);
        sequencer.addSound(19, 12294, 1, 0);
        sequencer.addSound(20, 12295, 1, 0);
        sequencer.addSound(21, 12297, 1, 0);
        sequencer.addSound(22, 12304, 1, 0);
    }

    /**
     * Handles lifecycle codes before passing them on to BaseCanvas.changeState.
     */
    public final void changeState(int n) {
        switch (n) {
            // Startup: applies the default language id, sets cheatsEnabled when the CHEATS
            // property exists, shows screen 10 and starts frame timing.
            case 0:
                ((BaseCanvas) this).setLanguage(13312);
                if (midlet.getAppProperty("CHEATS") != null) {
                    cheatsEnabled = true;
                }
                changeScreen(10);
                timeMark = System.currentTimeMillis();
                break;
            // Pause: pauses the stage if play is running, then freezes update.
            case 1: {
                if (state == 12) {
                    stage.pause();
                }
                frozen = true;
                break;
            }
            // Resume: preloading frameAccumulator with frameMillis makes the next update run a
            // frame at once, and a fresh timeMark keeps the paused span from being counted.
            case 2:
                frameAccumulator = frameMillis;
                timeMark = System.currentTimeMillis();
                frameSkipped = false;
                frozen = false;
                break;
            // Restarts music only when the menu exists, the language choice is done, the menu mode
            // is not 1, its state is not 5, 6 or 7, and the screen is not 23.
            case 5: {
                if (scene != null && !chooseLanguage) {
                    if (scene.mode != 1 && scene.state != 5 && scene.state != 7 && scene.state != 6 && state != 23) {
                        playMusic();
                    }
                }
                break;
            }
        }
        super.changeState(n);
    }

    /**
     * Gates frames on frameAccumulator, tracks frame timing, then, unless frozen and only after
     * frameInterval ms, flushes the frame and runs the step for the screen. Example with
     * frameMillis 25: 10 ms elapsed banks 10 and skips; 30 ms banks 30, runs and keeps 5; an 80 ms
     * stall leaves 55, above 25, so the backlog drops to 0 instead of running as catch-up frames.
     */
    public final void update() {
        frameAccumulator += (int) (System.currentTimeMillis() - timeMark);
        timeMark = System.currentTimeMillis();
        if (frameAccumulator < frameMillis) {
            frameSkipped = true;
            return;
        } else {
            frameSkipped = false;
        }
        // The short cast keeps the banked value within 16 bits.
        frameAccumulator = (short) (frameAccumulator - frameMillis);
        if (frameAccumulator > frameMillis) {
            frameAccumulator = 0;
        }
        animFrame = animFrame + 1 & 3;
        frameDelta = (int) (System.currentTimeMillis() - lastFrameTime);
        lastFrameTime = System.currentTimeMillis();
        accumDelta += frameDelta;
        if (animFrame == 0) {
            avgDelta = accumDelta >> 2;
            accumDelta = 0;
        }
        if (System.currentTimeMillis() - fpsWindowStart > 1000L) {
            fps = 0;
            fpsWindowStart = System.currentTimeMillis();
        } else {
            fps++;
        }
        if (frozen) {
            return;
        }
        // This second gate measures from nowMillis, which is refreshed only at the end of this
        // method, so the state step runs about once per frameInterval at most.
        elapsedMillis = System.currentTimeMillis() - nowMillis;
        if (elapsedMillis <= frameInterval) {
            return;
        }
        ((BaseCanvas) this).flushFrame();
        switch (state) {
            case 0:
                scene.processInput();
                break;
            // The logo screen and the splash screen each stay for over 2000 ms before moving on.
            case 10:
                if (nowMillis - logoStart > 2000L) {
                    changeScreen(11);
                }
                break;
            case 11:
                if (nowMillis - introStart > 2000L) {
                    changeScreen(23);
                }
                break;
            case 12:
                stage.update();
                break;
            // Menu loading: scene.step returns false when its steps are done; then loadStep is
            // reset and the menu screen opens.
            case 23: {
                ((BaseCanvas) instance).loadSheet(17408);
                if (!scene.step(0, -1)) {
                    scene.loadStep = 0;
                    changeScreen(0);
                }
                break;
            }
            // Game loading: menu steps first, then stage.loadStep until it returns false; only
            // then are both counters reset and play starts in screen 12.
            case 24: {
                if (!scene.step(1, scene.modeIndex)) {
                    if (stage.loadStep()) {
                        break;
                    }
                    scene.loadStep = 0;
                    stage.loadStage = 0;
                    changeScreen(12);
                }
                break;
            }
        }
        // Refreshed last, so the next call measures elapsedMillis from the end of this frame.
        nowMillis = GameUtils.getElapsedTime();
    }

    /**
     * Returns the first code in keyCodes order that is pressed, or -1 when none is or the canvas
     * is not running.
     */
    public final int getPressedKey() {
        if (!super.running) {
            return -1;
        }
        for (int i = 0; i < keyCodes.length; i++) {
            if (((BaseCanvas) this).isPressed(keyCodes[i])) {
                return keyCodes[i];
            }
        }
        return -1;
    }

    /**
     * With b true, collects pressed codes, otherwise released ones, into pressedKeys, stopping at
     * two; returns how many, or 0 when not running. Slots beyond the count keep older values.
     */
    public final int collectKeys(boolean b) {
        int i = 0;
        if (!super.running) {
            return 0;
        }
        for (int j = 0; j < keyCodes.length; j++) {
            if (b ? ((BaseCanvas) this).isPressed(keyCodes[j]) : ((BaseCanvas) this).isReleased(keyCodes[j])) {
                i++;
                pressedKeys[i - 1] = keyCodes[j];
                if (i == 2) {
                    return i;
                }
            }
        }
        return i;
    }

    /**
     * Works like collectKeys for held keys, but without the running check.
     */
    public final int collectHeldKeys() {
        int i = 0;
        for (int j = 0; j < keyCodes.length; j++) {
            if (((BaseCanvas) this).isHeld(keyCodes[j])) {
                i++;
                heldKeys[i - 1] = keyCodes[j];
                if (i == 2) {
                    return i;
                }
            }
        }
        return i;
    }

    /**
     * Draws the current screen for a 240 by 320 area, centring images by half the spare space;
     * nothing is drawn on a skipped frame.
     */
    public final void render(Graphics g) {
        if (frameSkipped) {
            return;
        }
        switch (state) {
            case 0:
                scene.render(g);
                break;
            case 10:
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(namcoLogo, (240 - namcoLogo.getWidth()) / 2, (320 - namcoLogo.getHeight()) / 2, 0);
                break;
            case 11:
                if (flipperMode) {
                    g.setColor(247, 140, 0);
                } else {
                    g.setColor(255, 255, 255);
                }
                g.fillRect(0, 0, 240, 320);
                g.drawImage(splashImage, (240 - splashImage.getWidth()) / 2, (320 - splashImage.getHeight()) / 2, 0);
                break;
            case 12:
                stage.render(g);
                break;
            case 23:
                if (splashImage != null) {
                    if (flipperMode) {
                        g.setColor(247, 140, 0);
                    } else {
                        g.setColor(255, 255, 255);
                    }
                    g.fillRect(0, 0, 240, 320);
                    g.drawImage(splashImage, (240 - splashImage.getWidth()) / 2, (320 - splashImage.getHeight()) / 2, 0);
                }
                // Menu loading has 5 steps, so loadStep 2 shows 40%.
                drawProgressBar(g, scene.loadStep * 100 / 5);
                break;
            case 24:
                // Stage loading has 8 steps, so loadStage 3 gives 300 / 8 = 37%.
                drawProgressBar(g, stage.loadStage * 100 / 8);
                break;
        }
    }

    /**
     * The first call only sets the menu to state 7; later calls stop the sequencer and restart
     * music through playMusic.
     */
    public final void resume() {
        if (!firstTime) {
            sequencer.stop();
            playMusic();
        }
        if (firstTime) {
            scene.setState(7);
            firstTime = false;
        }
    }

    /**
     * Sets state first so playMusic and the rest see the new screen, then loads or frees what that
     * screen needs.
     */
    public final void changeScreen(int n) {
        state = n;
        switch (state) {
            case 0:
                // Menu: frees the intro images and the sprite sheet, uses 25 ms frames, and shows
                // language menu 6 until a language is chosen.
                namcoLogo = null;
                splashImage = null;
                sprites = null;
                frameMillis = 25;
                scene.enterMode(0);
                if (!chooseLanguage) {
                    resume();
                    return;
                } else {
                    scene.setMenu(6);
                    return;
                }
            case 10:
                // The sequencer is made here, before any sound is registered in screen 23.
                sequencer = new Sequencer(this, 23);
                logoStart = GameUtils.getElapsedTime();
                try {
                    namcoLogo = Image.createImage("/namco.png");
                } catch (Exception ignored) {
                }
                break;
            case 11:
                introStart = GameUtils.getElapsedTime();
                try {
                    splashImage = Image.createImage("/splash.png");
                } catch (Exception ignored) {
                }
                break;
            case 12:
                // state is already 12 here, so playMusic picks track 0; frames then slow to 38 ms.
                playMusic();
                sprites = null;
                frameMillis = 38;
                break;
            case 23: {
                // First entry only: settings before stats and scores, and sounds last so
                // loadSoundTable uses the loaded volume.
                if (!initialized) {
                    initialized = true;
                    loadSettings();
                    for (int i = 0; i < 3; i++) {
                        loadStats(i);
                        loadScores(i);
                    }
                    loadSoundTable();
                }
                // Returning from play releases the stage and its resources before the menu loads.
                if (stage != null) {
                    stage.release(scene.modeIndex);
                    stage = null;
                    MenuScreen.clearResources(1);
                }
                if (scene == null) {
                    scene = new MenuScreen(this);
                }
                loadSprites();
                break;
            }
            case 24: {
                stopMusic();
                // Entering game loading frees menu resources and reuses any existing stage.
                MenuScreen.clearResources(0);
                if (stage == null) {
                    stage = new GameScene(scene.modeIndex, scene);
                }
                loadSprites();
                break;
            }
        }
    }

    /**
     * Loads frames, then reads four 16-bit values from the same stream into offsets [0][0],
     * [0][1], [1][0] and [1][1]; the read order must match the data.
     */
    public final void loadMapData() {
        LevelData.frames = ((BaseCanvas) this).loadFrames(11264);
        LevelData.offsets = new int[2][2];
        LevelData.offsets[0][0] = ((BaseCanvas) this).readBits(16);
        LevelData.offsets[0][1] = ((BaseCanvas) this).readBits(16);
        LevelData.offsets[1][0] = ((BaseCanvas) this).readBits(16);
        LevelData.offsets[1][1] = ((BaseCanvas) this).readBits(16);
    }

    /**
     * tileFlags has a slot for each tile value 1 to tileCount plus slot 0, which is set true;
     * readTileFlag fills the others.
     */
    public final void initTileMap(int tileCount, int tileSetId, int tileW, int tileH) {
        tileFlags = new boolean[tileCount + 1];
        tileFlags[0] = true;
        this.tileSetId = tileSetId;
        LevelData.tileW = tileW;
        LevelData.tileH = tileH;
    }

    public final void readTileFlag(int n) {
        tileFlags[n] = ((BaseCanvas) this).readFlag();
    }

    /**
     * The view is capped at 200 by 170 pixels: 15 columns of 16 px (240) give width 200, while 10
     * rows of 16 px (160) give height 160. flagGrid is sized rows by columns.
     */
    public final void initBoard(int sizeY, int sizeX) {
        LevelData.rows = sizeY;
        LevelData.cols = sizeX;
        LevelData.viewHeight = 170;
        LevelData.viewWidth = 200 < sizeX * LevelData.tileW ? 200 : sizeX * LevelData.tileW;
        LevelData.viewHeight = LevelData.viewHeight < sizeY * LevelData.tileH ? LevelData.viewHeight : sizeY * LevelData.tileH;
        LevelData.tileMap = TileMapFactory.create(LevelData.viewWidth, LevelData.viewHeight);
        LevelData.tileMap.init(sizeY, sizeX, ((BaseCanvas) this).loadTileSet(tileSetId), LevelData.tileW, LevelData.tileH);
        LevelData.tileMap.reserve(sizeX * sizeY);
        LevelData.flagGrid = new boolean[sizeY][];
        for (int k = 0; k < sizeY; k++) {
            LevelData.flagGrid[k] = new boolean[sizeX];
        }
    }

    /**
     * x indexes the first dimension of flagGrid, which initBoard sizes by rows, and val must lie
     * within tileFlags.
     */
    public final void setTile(int x, int y, int val) {
        LevelData.tileMap.set(x, y, val);
        LevelData.flagGrid[x][y] = tileFlags[val];
    }

    /**
     * Allocates the arrays that readObject fills for one object type, so it must be called first
     * with the right count; types 0 and 6 share writeIndex.
     */
    public final void initObjects(int type, int count) {
        switch (type) {
            case 6:
                LevelData.itemCol = new int[count];
                LevelData.itemRow = new int[count];
                LevelData.itemKind = new int[count];
                LevelData.itemPoints = new int[count];
                LevelData.itemSeconds = new int[count];
                writeIndex = 0;
                break;
            case 0:
                LevelData.spawns = new int[count][];
                for (int j = 0; j < count; j++) {
                    LevelData.spawns[j] = new int[3];
                }
                writeIndex = 0;
                break;
            case 3:
                LevelData.goalCount = 0;
                break;
            case 1:
                LevelData.startPoint = new int[2];
                break;
            case 2:
                LevelData.startTile = new int[2];
                break;
        }
    }

    /**
     * Converts pixel positions to tile cells for spawns and items, so x 40, y 72 with 16 px tiles
     * gives column 2, row 4. Each case reads its extra fields from the stream in order; types 1
     * and 2 read a flag they do not use, which keeps the stream aligned.
     */
    public final void readObject(int kind, int x, int y) {
        switch (kind) {
            case 0: {
                int col = x / LevelData.tileW;
                int row = y / LevelData.tileH;
                LevelData.spawns[writeIndex][0] = col;
                LevelData.spawns[writeIndex][1] = row;
                LevelData.spawns[writeIndex][2] = ((BaseCanvas) this).readBits(16);
                writeIndex++;
                break;
            }
            case 1:
                ((BaseCanvas) this).readFlag();
                LevelData.startPoint[0] = x;
                LevelData.startPoint[1] = y;
                break;
            case 2:
                ((BaseCanvas) this).readFlag();
                LevelData.startTile[0] = x / LevelData.tileW;
                LevelData.startTile[1] = y / LevelData.tileH;
                break;
            case 3:
                // Only goals whose flag is set get a sprite and count toward goalCount.
                if (((BaseCanvas) this).readFlag()) {
                    LevelData.tileMap.addSprite(LevelData.frames[5], x, y, 0);
                    LevelData.goalCount++;
                }
                break;
            case 4:
                if (((BaseCanvas) this).readFlag()) {
                    LevelData.tileMap.addSprite(LevelData.frames[4], x, y, 0);
                }
                break;
            case 6: {
                int col = x / LevelData.tileW;
                int row = y / LevelData.tileH;
                LevelData.itemCol[writeIndex] = col;
                LevelData.itemRow[writeIndex] = row;
                LevelData.itemKind[writeIndex] = ((BaseCanvas) this).readBits(16);
                LevelData.itemPoints[writeIndex] = ((BaseCanvas) this).readBits(16);
                LevelData.itemSeconds[writeIndex] = ((BaseCanvas) this).readBits(16);
                writeIndex++;
                break;
            }
        }
    }

    /**
     * Sets the canvas font: ids 0 and 2 pick the lit title and text fonts, 1 and 3 the plain ones,
     * and any other id the plain text font.
     */
    public static void loadSpriteSet(PacmanCanvas canvas, int spriteId) {
        Frame[] frames = null;
        switch (spriteId) {
            case 1: frames = MenuScreen.titleFont; break;
            case 0: frames = MenuScreen.titleFontLit; break;
            case 3: frames = MenuScreen.textFont; break;
            case 2: frames = MenuScreen.textFontLit; break;
            default: frames = MenuScreen.textFont; break;
        }
        ((BaseCanvas) canvas).setFont(frames);
    }

    public final void loadSprites() {
        sprites = ((BaseCanvas) this).loadFrames(19456);
    }

    /**
     * Draws a box 6 px larger than sprite 0, centred across, then clips to n percent of that width
     * before drawing the sprite, so the bar fills left to right. Example: a 94 px sprite gives a
     * 100 px box at x 70, and n 40 a 40 px clip. The bar sits at y 273 under a splash image, else
     * at 240.
     */
    private void drawProgressBar(Graphics g, int n) {
        int i = sprites[0].width + 6;
        int j = sprites[0].height + 6;
        g.setColor(3552822);
        int pbY = splashImage != null ? 273 : 240;
        g.fillRect(240 - i >> 1, pbY, i, j);
        g.setClip(240 - i >> 1, 0, (sprites[0].width + 6) * n / 100, 320);
        sprites[0].draw(g, 240 - i >> 1, pbY, 0);
    }

    /**
     * Maps ids 13312 to 13316 to two-letter codes; any other value falls back to EN.
     */
    public final String getLanguageCode() {
        String s = null;
        switch (languageId) {
            case 13312: s = "EN"; break;
            case 13313: s = "FR"; break;
            case 13314: s = "DE"; break;
            case 13315: s = "IT"; break;
            case 13316: s = "ES"; break;
            default: s = "EN"; break;
        }
        return s;
    }

}
