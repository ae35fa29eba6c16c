package unnamed;

import com.gamelion.framework.PacmanMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PacmanCanvas extends BaseCanvas {

    public static PacmanCanvas instance;

    public static PacmanMIDlet midlet;

    public int state;

    public GameScene stage;

    public MenuScreen scene;

    public final void setVolume(int v) {
        volume = (byte) v;
        sequencer.setVolume(v * 25);
    }

    public final void playSound(int id) {
        if (volume != 0
                && focusState == 1
                && nowMillis - lastFrameInterval > 500L) {
            lastFrameInterval = nowMillis;
            sequencer.play(id);
        }
    }

    public final void setFocusState(int i) {
        focusState = (byte) i;
        if (focusState == 0) {
            onFocusLost();
        } else {
            onFocusGained();
        }
    }

    public final void onFocusLost() {
        if (volume != 0 && focusState == 0) {
            if (state == 12) {
                sequencer.play(0);
            } else {
                sequencer.play(1);
            }
        }
    }

    public final void onFocusGained() {
        sequencer.resume();
    }

    public final void handleKey(int i) {
        if (ready
                && ((BaseCanvas) this).canAcceptInput()) {
            ((BaseCanvas) this).dispatchKey(i);
        }
    }

    public final int getStatMaxI(int idx) {
        return statMaxI[idx];
    }

    public final long getStatMaxA(int idx) {
        return statMaxA[idx];
    }

    public final long getStatMaxB(int idx) {
        return statMaxB[idx];
    }

    public final int getStatCountC(int idx) {
        return statCountC[idx];
    }

    public final int getStatCountE(int idx) {
        return statCountE[idx];
    }

    public final long getStatMinG(int idx) {
        return statMinG[idx];
    }

    public final int getStatMinH(int idx) {
        return statMinH[idx];
    }

    private void updateStats(int set_idx) {
        GameScene gameScene;
        if ((gameScene = stage) == null) {
            return;
        }
        long v;
        if ((v = gameScene.maxGap) > statMaxA[set_idx]) {
            statMaxA[set_idx] = v;
        }
        if ((v = gameScene.maxIdle) > statMaxB[set_idx]) {
            statMaxB[set_idx] = v;
        }
        if ((v = gameScene.maxSize) > statCountC[set_idx]) {
            statCountC[set_idx] = (int) v;
        }
        if ((v = gameScene.maxCombo) > statMaxD[set_idx]) {
            statMaxD[set_idx] = v;
        }
        if ((v = gameScene.comboTotal) > statCountE[set_idx]) {
            statCountE[set_idx] = (int) v;
        }
        if ((v = gameScene.bonusTotal) > statCountF[set_idx]) {
            statCountF[set_idx] = (int) v;
        }
        if ((v = gameScene.bestTime) != 0L) {
            if (v < statMinG[set_idx] || statMinG[set_idx] == 0L) {
                statMinG[set_idx] = v;
            }
        }
        if ((v = gameScene.bestMisses) != 0L) {
            if (v < statMinH[set_idx] || statMinH[set_idx] == 0) {
                statMinH[set_idx] = (int) v;
            }
        }
        if ((v = gameScene.bonusCount) > statMaxI[set_idx]) {
            statMaxI[set_idx] = (int) v;
        }
    }

    private void loadStats(int idx) {
        byte[] data;
        if ((data = BaseCanvas.readRecord(recordBase + idx)) == null) {
            saveStats(idx);
            return;
        }
        statMaxA[idx] = GameUtils.readLong(data, 0);
        statMaxB[idx] = GameUtils.readLong(data, 8);
        statMaxD[idx] = GameUtils.readLong(data, 16);
        statMinG[idx] = GameUtils.readLong(data, 24);
        statCountC[idx] = GameUtils.readInt(data, 32);
        statCountE[idx] = GameUtils.readInt(data, 36);
        statCountF[idx] = GameUtils.readInt(data, 40);
        statMinH[idx] = GameUtils.readInt(data, 44);
        statMaxI[idx] = GameUtils.readInt(data, 48);
        saveStats(idx);
    }

    // record layout: four longs followed by five ints
    public final void saveStats(int idx) {
        updateStats(idx);
        byte[] data;
        (data = new byte[52])[0] = 0;
        byte[] bytes;
        GameUtils.writeLong(statMaxA[idx], bytes = new byte[8], 0);
        GameUtils.copyBytes(bytes, data, 0);
        GameUtils.writeLong(statMaxB[idx], bytes, 0);
        GameUtils.copyBytes(bytes, data, 8);
        GameUtils.writeLong(statMaxD[idx], bytes, 0);
        GameUtils.copyBytes(bytes, data, 16);
        GameUtils.writeLong(statMinG[idx], bytes, 0);
        GameUtils.copyBytes(bytes, data, 24);
        bytes = new byte[4];
        GameUtils.writeInt(statCountC[idx], bytes, 0);
        GameUtils.copyBytes(bytes, data, 32);
        GameUtils.writeInt(statCountE[idx], bytes, 0);
        GameUtils.copyBytes(bytes, data, 36);
        GameUtils.writeInt(statCountF[idx], bytes, 0);
        GameUtils.copyBytes(bytes, data, 40);
        GameUtils.writeInt(statMinH[idx], bytes, 0);
        GameUtils.copyBytes(bytes, data, 44);
        GameUtils.writeInt(statMaxI[idx], bytes, 0);
        GameUtils.copyBytes(bytes, data, 48);
        BaseCanvas.writeRecord(recordBase + idx, data);
    }

    public final void addScore(String string, int i, int set_idx) {
        if (i == 0) {
            return;
        }
        int i1 = 0;
        for (int j = 0; j < 5; j++) {
            if (scores[set_idx][j] < i) {
                shiftScores(j, set_idx);
                scores[set_idx][j] = i;
                names[set_idx][j] = string;
                return;
            }
        }
    }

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
        BaseCanvas.writeRecord(20 + set_idx, data);
    }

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
            names[set_idx][l] = new String(data, pos, sz);
            pos += sz;
            scores[set_idx][l] = GameUtils.readInt(data, pos);
            pos += 4;
        }
        saveScores(set_idx);
    }

    public final void saveSettings() {
        byte[] byte1;
        int k = 0;
        (byte1 = new byte[11])[k] = ready ? (byte) 1 : (byte) 0;
        k++;
        byte1[k] = volume;
        k++;
        byte1[k] = focusState;
        k++;
        for (int l = 0; l < 3; l++) {
            byte1[k++] = unlocked[l] ? (byte) 1 : (byte) 0;
        }
        byte1[k++] = demoMode ? (byte) 1 : (byte) 0;
        GameUtils.writeInt(languageId, byte1, k);
        BaseCanvas.writeRecord(1, byte1);
    }

    private void loadSettings() {
        byte[] byte1;
        int i = 0;
        if ((byte1 = BaseCanvas.readRecord(1)) == null) {
            resetSettings();
            languageId = -1;
            languageId = -1;
            return;
        }
        ready = byte1[i] == 1;
        i++;
        volume = byte1[i];
        i++;
        focusState = byte1[i];
        i++;
        for (int j = 0; j < 3; j++) {
            unlocked[j] = byte1[i++] == 1;
        }
        demoMode = byte1[i++] == 1;
        languageId = GameUtils.readInt(byte1, i);
        ((BaseCanvas) this).setLanguage(languageId);
    }

    private void resetSettings() {
        ready = false;
        volume = 0;
        focusState = 0;
        languageId = 0;
        unlocked[0] = false;
        unlocked[1] = true;
        unlocked[2] = true;
    }

    public final void resetAll() {
        unlocked[0] = false;
        unlocked[1] = true;
        unlocked[2] = true;
        for (int i = 0; i < statMaxA.length; i++) {
            statMaxA[i] = 0L;
        }
        for (int i = 0; i < statMaxB.length; i++) {
            statMaxB[i] = 0L;
        }
        for (int i = 0; i < statCountC.length; i++) {
            statCountC[i] = 0;
        }
        for (int i = 0; i < statMaxD.length; i++) {
            statMaxD[i] = 0L;
        }
        for (int i = 0; i < statCountE.length; i++) {
            statCountE[i] = 0;
        }
        for (int i = 0; i < statCountF.length; i++) {
            statCountF[i] = 0;
        }
        for (int i = 0; i < statMinG.length; i++) {
            statMinG[i] = 0L;
        }
        for (int i = 0; i < statMinH.length; i++) {
            statMinH[i] = 0;
        }
        for (int i = 0; i < statMaxI.length; i++) {
            statMaxI[i] = 0;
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

    private Frame[] sprites;

    private long fpsWindowStart;

    private short fps;

    public static int frameDelta;

    public static long lastFrameTime = 0L;

    public static int animFrame = 0;

    public static int avgDelta = 0;

    private int accumDelta = 1;

    public boolean ready;

    public byte volume = 1;

    public static int frameMillis = 25;

    public static long timeMark;

    public int writeIndex;

    private int[][] scores = new int[3][5];

    private String[][] names = new String[3][5];

    private long[] statMaxA = new long[3];

    private long[] statMaxB = new long[3];

    private int[] statCountC = new int[3];

    private long[] statMaxD = new long[3];

    private int[] statCountE = new int[3];

    private int[] statCountF = new int[3];

    private long[] statMinG = new long[3];

    private int[] statMinH = new int[3];

    private int[] statMaxI = new int[3];

    public int languageId = -1;

    private Image namcoLogo;

    private Image splashImage;

    private boolean frozen = false;

    public static int recordBase = 100;

    private static long lastFrameInterval;

    private static boolean initialized = false;

    private boolean firstTime = true;

    public byte focusState = 1;

    public boolean[] unlocked;

    public boolean[] availableFlags;

    public final int[] extraLifeScores;

    public static boolean cheatsEnabled = false;

    public boolean flipperMode;

    public Sequencer sequencer;

    public static int targetFps = 60;

    public static int frameInterval = 1000 / targetFps;

    public static long nowMillis;

    public static long elapsedMillis;

    public static long logoStart;

    public static long introStart;

    private static int frameAccumulator;

    private static boolean frameSkipped;

    private byte[] keyCodes;

    public int[] pressedKeys;

    public int[] heldKeys;

    public boolean demoMode;

    public int tileSetId;

    public boolean[] tileFlags;

    // --- constructor ---
    public PacmanCanvas(PacmanMIDlet midlet) {
        super(midlet);
        unlocked = new boolean[]{false, true, true};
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
        demoMode = true;
        midlet.getAppProperty("MIDlet-Description");
        if (midlet.getAppProperty("MIDlet-Name").equals("PacManFlipper")) {
            flipperMode = true;
        }
        this.midlet = midlet;
        instance = this;
    }

    // --- game methods ---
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

    public final void changeState(int n) {
        switch (n) {
            case 0:
                ((BaseCanvas) this).setLanguage(13312);
                if (midlet.getAppProperty("CHEATS") != null) {
                    cheatsEnabled = true;
                }
                changeScreen(10);
                timeMark = System.currentTimeMillis();
                break;
            case 1: {
                if (state == 12) {
                    stage.goNext();
                }
                frozen = true;
                break;
            }
            case 2:
                frameAccumulator = frameMillis;
                timeMark = System.currentTimeMillis();
                frameSkipped = false;
                frozen = false;
                break;
            case 5: {
                if (scene != null && !demoMode) {
                    if (scene.mode != 1 && scene.state != 5 && scene.state != 7 && scene.state != 6 && state != 23) {
                        onFocusLost();
                    }
                }
                break;
            }
        }
        super.changeState(n);
    }

    public final void update() {
        frameAccumulator += (int) (System.currentTimeMillis() - timeMark);
        timeMark = System.currentTimeMillis();
        if (frameAccumulator < frameMillis) {
            frameSkipped = true;
            return;
        } else {
            frameSkipped = false;
        }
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
        elapsedMillis = System.currentTimeMillis() - nowMillis;
        if (elapsedMillis <= frameInterval) {
            return;
        }
        ((BaseCanvas) this).flushFrame();
        switch (state) {
            case 0:
                scene.processInput();
                break;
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
            case 23: {
                ((BaseCanvas) instance).loadSheet(17408);
                if (!scene.step(0, -1)) {
                    scene.loadStep = 0;
                    changeScreen(0);
                }
                break;
            }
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
        nowMillis = GameUtils.getElapsedTime();
    }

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
                drawProgressBar(g, scene.loadStep * 100 / 5);
                break;
            case 24:
                drawProgressBar(g, stage.loadStage * 100 / 8);
                break;
        }
    }

    public final void resume() {
        if (!firstTime) {
            sequencer.resume();
            onFocusLost();
        }
        if (firstTime) {
            scene.setState(7);
            firstTime = false;
        }
    }

    public final void changeScreen(int n) {
        state = n;
        switch (state) {
            case 0:
                namcoLogo = null;
                splashImage = null;
                sprites = null;
                frameMillis = 25;
                scene.enterMode(0);
                if (!demoMode) {
                    resume();
                    return;
                } else {
                    scene.setMenu(6);
                    return;
                }
            case 10:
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
                onFocusLost();
                sprites = null;
                frameMillis = 38;
                break;
            case 23: {
                if (!initialized) {
                    initialized = true;
                    loadSettings();
                    for (int i = 0; i < 3; i++) {
                        loadStats(i);
                        loadScores(i);
                    }
                    loadSoundTable();
                }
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
                onFocusGained();
                MenuScreen.clearResources(0);
                if (stage == null) {
                    stage = new GameScene(scene.modeIndex, scene);
                }
                loadSprites();
                break;
            }
        }
    }

    public final void loadMapData() {
        LevelData.frames = ((BaseCanvas) this).loadFrames(11264);
        LevelData.offsets = new int[2][2];
        LevelData.offsets[0][0] = ((BaseCanvas) this).readBits(16);
        LevelData.offsets[0][1] = ((BaseCanvas) this).readBits(16);
        LevelData.offsets[1][0] = ((BaseCanvas) this).readBits(16);
        LevelData.offsets[1][1] = ((BaseCanvas) this).readBits(16);
    }

    public final void initTileMap(int n, int mi, int mj, int mk) {
        tileFlags = new boolean[n + 1];
        tileFlags[0] = true;
        tileSetId = mi;
        LevelData.tileW = mj;
        LevelData.tileH = mk;
    }

    public final void readTileFlag(int n) {
        tileFlags[n] = ((BaseCanvas) this).readFlag();
    }

    public final void initBoard(int sizeY, int sizeX) {
        LevelData.cols = sizeY;
        LevelData.rows = sizeX;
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

    public final void setTile(int x, int y, int val) {
        LevelData.tileMap.set(x, y, val);
        LevelData.flagGrid[x][y] = tileFlags[val];
    }

    public final void initObjects(int type, int count) {
        switch (type) {
            case 6:
                LevelData.itemCol = new int[count];
                LevelData.itemRow = new int[count];
                LevelData.itemKind = new int[count];
                LevelData.itemA = new int[count];
                LevelData.itemB = new int[count];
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

    public final void readObject(int id, int type, int stageNum) {
        switch (id) {
            case 0: {
                int col = type / LevelData.tileW;
                int row = stageNum / LevelData.tileH;
                LevelData.spawns[writeIndex][0] = col;
                LevelData.spawns[writeIndex][1] = row;
                LevelData.spawns[writeIndex][2] = ((BaseCanvas) this).readBits(16);
                writeIndex++;
                break;
            }
            case 1:
                ((BaseCanvas) this).readFlag();
                LevelData.startPoint[0] = type;
                LevelData.startPoint[1] = stageNum;
                break;
            case 2:
                ((BaseCanvas) this).readFlag();
                LevelData.startTile[0] = type / LevelData.tileW;
                LevelData.startTile[1] = stageNum / LevelData.tileH;
                break;
            case 3:
                if (((BaseCanvas) this).readFlag()) {
                    LevelData.tileMap.addSprite(LevelData.frames[5], type, stageNum, 0);
                    LevelData.goalCount++;
                }
                break;
            case 4:
                if (((BaseCanvas) this).readFlag()) {
                    LevelData.tileMap.addSprite(LevelData.frames[4], type, stageNum, 0);
                }
                break;
            case 6: {
                int col = type / LevelData.tileW;
                int row = stageNum / LevelData.tileH;
                LevelData.itemCol[writeIndex] = col;
                LevelData.itemRow[writeIndex] = row;
                LevelData.itemKind[writeIndex] = ((BaseCanvas) this).readBits(16);
                LevelData.itemA[writeIndex] = ((BaseCanvas) this).readBits(16);
                LevelData.itemB[writeIndex] = ((BaseCanvas) this).readBits(16);
                writeIndex++;
                break;
            }
        }
    }

    public static void loadSpriteSet(PacmanCanvas canvas, int spriteId) {
        Frame[] frames = null;
        switch (spriteId) {
            case 1: frames = MenuScreen.statsFrames; break;
            case 0: frames = MenuScreen.pointsFrames; break;
            case 3: frames = MenuScreen.panelFrames; break;
            case 2: frames = MenuScreen.spriteFrames; break;
            default: frames = MenuScreen.panelFrames; break;
        }
        ((BaseCanvas) canvas).setFrames(frames);
    }

    public final void loadSprites() {
        sprites = ((BaseCanvas) this).loadFrames(19456);
    }

    private void drawProgressBar(Graphics g, int n) {
        int i = sprites[0].width + 6;
        int j = sprites[0].height + 6;
        g.setColor(3552822);
        int pbY = splashImage != null ? 273 : 240;
        g.fillRect(240 - i >> 1, pbY, i, j);
        g.setClip(240 - i >> 1, 0, (sprites[0].width + 6) * n / 100, 320);
        sprites[0].draw(g, 240 - i >> 1, pbY, 0);
    }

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
