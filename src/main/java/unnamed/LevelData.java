/*
 * Runs the maze round as parallel per-actor arrays: each actor stands on a tile (col, row) with a
 * direction and a progress in thousandths of a pixel toward the next tile. The constructor reads
 * the maze into the statics, begin sizes the actor arrays and builds the eyes' distance grid, and
 * then update and draw are called each frame. update clamps the elapsed time, reads keys and,
 * while playing, moves Pac-Man and each ghost, checking contacts after each ghost's move. draw
 * centres the tile map's view on Pac-Man inside a 240 by 320 screen.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * The PAC-MAN bonus maze round: Pac-Man eats the pac-dots of a maze for about 60 seconds while
 * the ghosts hunt him. The maze (MAZE_MAP_ID) is read by PacmanCanvas's loadMap hooks into the
 * statics below.
 *
 * Frames of resource 11264 (LevelData.frames): 0 the player, 1 window panel and
 * 2 window border (x, y = corner from the view's corner, width, height = size beyond the view's),
 * 3 fruit, 4 power pac-dot, 5 pac-dot, 6..9 ghosts of kind 0..3, 10 frightened ghost, 11 the same
 * flashing, 12 ghost eyes, 13 text colour. offsets[0] / offsets[1] = x, y drawing offset of
 * Pac-Man / of the ghosts from the top left corner of their tile.
 *
 * Maze objects: 0 ghosts (col, row, kind), 1 Pac-Man's start (pixel x, y), 2 the tile just
 * outside the ghost-house door (col, row), 3 pac-dots, 4 power pac-dots, 6 fruit (col, row,
 * frame index, points, seconds after the start when it shows for 10 seconds).
 * flagGrid[row][col] is true where the tile can be walked on (empty tiles and the door, which
 * only ghosts leaving the house pass).
 */
public final class LevelData {

    public static Frame[] frames;

    public static int[][] offsets;

    public static int tileW;

    public static int tileH;

    // number of tile rows
    public static int rows;

    // number of tile columns
    public static int cols;

    public static int viewWidth;

    public static int viewHeight;

    public static TileMap tileMap;

    public static boolean[][] flagGrid;

    /**
     * itemCol, itemRow, itemKind, itemPoints and itemSeconds run in parallel, one entry per fruit;
     * fruitState is sized from itemCol, so the others need at least that many entries.
     */
    public static int[] itemCol;

    public static int[] itemRow;

    public static int[] itemKind;

    public static int[] itemPoints;

    public static int[] itemSeconds;

    public static int[][] spawns;

    /**
     * Goes down by one for each pac-dot eaten; the round ends when it reaches zero.
     */
    public static int goalCount;

    /**
     * Pixel position; begin divides it by the tile size to get Pac-Man's tile.
     */
    public static int[] startPoint;

    /**
     * When the map gives none, begin uses Pac-Man's start tile.
     */
    public static int[] startTile;

    // points earned in the round; kept by cleanup() for GameScene
    public static int bonusPoints;

    public static final int MAZE_MAP_ID = 11266;

    private static final int DOT_POINTS = 1000;

    private static final int PELLET_POINTS = 5000;

    private static final int GHOST_POINTS = 20000;

    private static final int ROUND_MS = 60000;

    private static final int READY_MS = 1200;

    private static final int END_MS = 1500;

    private static final int FRIGHT_MS = 6000;

    private static final int FRUIT_MS = 10000;

    /**
     * Tile value that tileMap.get returns for the ghost-house door.
     */
    private static final int DOOR = 2;

    // ghost states
    private static final int WAIT = 0;

    private static final int LEAVE = 1;

    private static final int ROAM = 2;

    private static final int EYES = 3;

    // directions: up, left, down, right
    private static final int[] DX = {0, -1, 0, 1};

    /**
     * Opposite directions differ by two, so d + 2 & 3 turns back, e.g. up 0 gives down 2.
     */
    private static final int[] DY = {-1, 0, 1, 0};


    // key codes per direction: arrows, then 2, 4, 8, 6
    private static final int[] KEYS = {1, 2, 6, 5, 18, 20, 24, 22};

    private final Random random = new Random();

    // actor 0 is Pac-Man, actor i > 0 the ghost of spawns[i - 1]
    private int[] col;

    private int[] row;

    private int[] dir;

    // way from the tile's centre toward the next tile, in thousandths of a pixel
    private int[] prog;

    /**
     * Ghost state (WAIT, LEAVE, ROAM, EYES); unused for Pac-Man.
     */
    private int[] state;

    /**
     * Milliseconds a waiting ghost still waits before it leaves.
     */
    private int[] timer;

    private boolean[] scared;

    /**
     * Direction asked for by the keys, or -1; it stays set, so a turn asked early is taken at the
     * next tile centre where it is open.
     */
    private int want = -1;

    /**
     * Pac-Man's last moving direction, which the kind-1 ghost aims ahead along.
     */
    private int face = 1;

    // 0 loaded, 1 ready, 2 playing, 3 ending, 4 over
    private int phase;

    private int phaseTime;

    private boolean caught;

    /**
     * Milliseconds of play; it runs only in phase 2.
     */
    private int clock;

    private int frightTime;

    private int level;

    /**
     * Zero until the first update, whose elapsed time is then taken as zero.
     */
    private long lastTick;

    /**
     * Per fruit: 0 not yet shown, 1 shown, 2 gone or eaten.
     */
    private int[] fruitState;

    // steps to startTile, for the eyes of eaten ghosts
    private int[][] home;

    private final Frame[] textFrames = new Frame[1];

    public LevelData() {
        bonusPoints = 0;
        PacmanCanvas.instance.loadMapData();
        ((BaseCanvas) PacmanCanvas.instance).loadMap(MAZE_MAP_ID);
    }

    public boolean isReady() {
        return frames != null && tileMap != null && flagGrid != null && startPoint != null;
    }

    // starts the round; each level makes the ghosts 10% faster
    public void begin(int level) {
        this.level = level;
        bonusPoints = 0;
        int n = (spawns == null ? 0 : spawns.length) + 1;
        col = new int[n];
        row = new int[n];
        dir = new int[n];
        prog = new int[n];
        state = new int[n];
        timer = new int[n];
        scared = new boolean[n];
        // E.g. startPoint (100, 60) with 8-pixel tiles puts Pac-Man on col 12, row 7.
        col[0] = startPoint[0] / tileW;
        row[0] = startPoint[1] / tileH;
        dir[0] = -1;
        want = 1;
        face = 1;
        if (startTile == null) {
            startTile = new int[]{col[0], row[0]};
        }
        for (int i = 1; i < n; i++) {
            // Ghosts leave one after another: ghost 1 at once, ghost 2 after 3000 ms, ghost 3
            // after 6000 ms.
            toSpawn(i, (i - 1) * 3000);
        }
        fruitState = new int[itemCol == null ? 0 : itemCol.length];
        home = new int[rows][cols];
        int[] queue = new int[cols * rows];
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                home[r][c] = -1;
            }
        }
        int head = 0;
        int tail = 0;
        // Breadth-first search from startTile gives each tile its step count to that tile; door
        // tiles are not walkable here, columns wrap and unreachable tiles keep -1. Each tile is
        // queued only once, so a queue of rows * cols entries suffices.
        home[startTile[1]][startTile[0]] = 0;
        queue[tail++] = startTile[1] * cols + startTile[0];
        while (head < tail) {
            int r = queue[head] / cols;
            int c = queue[head++] % cols;
            for (int d = 0; d < 4; d++) {
                int nr = r + DY[d];
                int nc = (c + DX[d] + cols) % cols;
                if (walkable(nr, nc, false) && home[nr][nc] < 0) {
                    home[nr][nc] = home[r][c] + 1;
                    queue[tail++] = nr * cols + nc;
                }
            }
        }
        frightTime = 0;
        clock = 0;
        caught = false;
        lastTick = 0L;
        setPhase(1);
    }

    // one tick; false once the round is over
    public boolean update() {
        long now = System.currentTimeMillis();
        // The step is clamped to 0..100 ms, so a 250 ms stall moves the game only 100 ms.
        int dt = lastTick == 0L ? 0 : (int) Math.max(0L, Math.min(100L, now - lastTick));
        lastTick = now;
        if (phase == 0) {
            return true;
        }
        readKeys();
        phaseTime += dt;
        if (phase == 1 && phaseTime >= READY_MS) {
            setPhase(2);
        } else if (phase == 2) {
            play(dt);
        } else if (phase == 3 && phaseTime >= END_MS) {
            phase = 4;
        }
        return phase != 4;
    }

    private void setPhase(int p) {
        phase = p;
        phaseTime = 0;
    }

    private void readKeys() {
        BaseCanvas canvas = PacmanCanvas.instance;
        for (int k = 0; k < KEYS.length; k++) {
            // Held keys are read first and presses of this frame last, so a fresh press wins; k &
            // 3 maps arrows and digits to the same direction, e.g. KEYS[6] = 24 gives 2, down.
            if (!canvas.isReleased(KEYS[k])) {
                want = k & 3;
            }
        }
        for (int k = 0; k < KEYS.length; k++) {
            if (canvas.isPressed(KEYS[k])) {
                want = k & 3;
            }
        }
    }

    private void play(int dt) {
        clock += dt;
        // When the fright time runs out, every ghost stops being scared.
        if (frightTime > 0 && (frightTime -= dt) <= 0) {
            for (int i = 0; i < scared.length; i++) {
                scared[i] = false;
            }
        }
        for (int i = 0; i < fruitState.length; i++) {
            // A fruit with itemSeconds 20 shows from 20000 to 30000 ms of clock.
            int start = itemSeconds[i] * 1000;
            if (fruitState[i] == 0 && clock >= start) {
                fruitState[i] = 1;
            } else if (fruitState[i] == 1 && clock >= start + FRUIT_MS) {
                fruitState[i] = 2;
            }
        }
        // Only a reversal happens mid-tile; other turns wait for the tile's centre in choose.
        if (want >= 0 && dir[0] >= 0 && want == (dir[0] + 2 & 3)) {
            reverse(0);
            face = dir[0];
        }
        // Speeds are thousandths of a pixel per millisecond: Pac-Man 60 (60 px/s); ghosts 50 + 5 *
        // level, e.g. 60 at level 2, scared 30, leaving 35, eyes 120.
        move(0, 60 * dt);
        // The loop stops as soon as a contact ends play.
        for (int i = 1; i < col.length && phase == 2; i++) {
            if (state[i] == WAIT) {
                if ((timer[i] -= dt) <= 0) {
                    state[i] = LEAVE;
                }
            } else {
                move(i, state[i] == EYES ? 120 * dt : scared[i] ? 30 * dt
                        : state[i] == LEAVE ? 35 * dt : (50 + 5 * level) * dt);
            }
            meet(i);
        }
        // Eating all pac-dots plays sound 3 and ends the round early; otherwise it ends after
        // ROUND_MS.
        if (phase == 2 && goalCount == 0) {
            PacmanCanvas.instance.playSound(3);
            setPhase(3);
        } else if (phase == 2 && clock >= ROUND_MS) {
            setPhase(3);
        }
    }

    private void meet(int i) {
        if (phase != 2 || state[i] == EYES || state[i] == WAIT) {
            return;
        }
        // Contact is a Manhattan distance under a third of tileW + tileH, e.g. under 5 pixels with
        // 8 by 8 tiles.
        if (Math.abs(pixelX(i) - pixelX(0)) + Math.abs(pixelY(i) - pixelY(0)) < (tileW + tileH) / 3) {
            if (scared[i]) {
                scared[i] = false;
                state[i] = EYES;
                bonusPoints += GHOST_POINTS;
                PacmanCanvas.instance.playSound(9);
            } else {
                caught = true;
                PacmanCanvas.instance.playSound(11);
                setPhase(3);
            }
        }
    }

    private void toSpawn(int i, int wait) {
        col[i] = spawns[i - 1][0];
        row[i] = spawns[i - 1][1];
        dir[i] = -1;
        prog[i] = 0;
        state[i] = WAIT;
        timer[i] = wait;
        scared[i] = false;
    }

    /**
     * Rows do not wrap and callers wrap columns; the door tile passes only when door is true.
     */
    private boolean walkable(int r, int c, boolean door) {
        return r >= 0 && r < rows && c >= 0 && c < cols && flagGrid[r][c]
                && (door || tileMap.get(r, c) != DOOR);
    }

    private boolean open(int i, int d) {
        // Only a ghost in LEAVE may pass the door.
        return walkable(row[i] + DY[d], (col[i] + DX[d] + cols) % cols, i > 0 && state[i] == LEAVE);
    }

    private int size(int d) {
        // Odd directions are horizontal and use tileW, e.g. 8 pixels give 8000 units.
        return ((d & 1) != 0 ? tileW : tileH) * 1000;
    }

    // turns back toward the tile it came from
    private void reverse(int i) {
        int d = dir[i];
        // Mid-tile, the actor moves to the tile ahead and takes the rest of the way as progress,
        // so its pixel place stays put: prog 3000 of 8000 going right from col 4 becomes col 5,
        // prog 5000, going left.
        if (d >= 0 && prog[i] > 0) {
            col[i] = (col[i] + DX[d] + cols) % cols;
            row[i] += DY[d];
            prog[i] = size(d) - prog[i];
        }
        if (d >= 0) {
            dir[i] = d + 2 & 3;
        }
    }

    private void move(int i, int units) {
        // Units are spent in steps that stop at the next tile's centre, where choose picks the way
        // on; an actor with no way stops and drops the rest.
        while (units > 0 && phase == 2) {
            if (prog[i] == 0) {
                choose(i);
                if (dir[i] < 0) {
                    return;
                }
            }
            int step = Math.min(units, size(dir[i]) - prog[i]);
            prog[i] += step;
            units -= step;
            if (prog[i] >= size(dir[i])) {
                prog[i] = 0;
                col[i] = (col[i] + DX[dir[i]] + cols) % cols;
                row[i] += DY[dir[i]];
                if (i == 0) {
                    eat();
                }
            }
        }
    }

    // picks the way on from the centre of a tile
    private void choose(int i) {
        if (i == 0) {
            // Pac-Man takes the wanted way if open, else keeps going if open, else stops.
            if (want >= 0 && open(0, want)) {
                dir[0] = want;
            } else if (dir[0] >= 0 && !open(0, dir[0])) {
                dir[0] = -1;
            }
            if (dir[0] >= 0) {
                face = dir[0];
            }
            return;
        }
        int sc = startTile[0];
        int sr = startTile[1];
        if (state[i] == LEAVE) {
            // A leaving ghost first lines up with startTile's column, then its row, then roams and
            // chooses below.
            if (col[i] != sc) {
                dir[i] = col[i] < sc ? 3 : 1;
                return;
            }
            if (row[i] != sr) {
                dir[i] = row[i] > sr ? 0 : 2;
                return;
            }
            state[i] = ROAM;
        }
        if (state[i] == EYES) {
            // At startTile the eyes turn back into a waiting ghost that leaves after 1500 ms.
            if (col[i] == sc && row[i] == sr) {
                toSpawn(i, 1500);
                return;
            }
            int best = -1;
            for (int d = 0; d < 4; d++) {
                if (open(i, d)) {
                    int h = home[row[i] + DY[d]][(col[i] + DX[d] + cols) % cols];
                    // Eyes step to the open neighbour nearest home; tiles with -1 are passed over,
                    // and with no such tile they stop.
                    if (h >= 0 && (best < 0 || h < home[row[i] + DY[best]][(col[i] + DX[best] + cols) % cols])) {
                        best = d;
                    }
                }
            }
            dir[i] = best;
            return;
        }
        // Turning back is allowed only when no other way is open.
        int back = dir[i] < 0 ? -1 : dir[i] + 2 & 3;
        int kind = spawns[i - 1][2] & 3;
        int tx = col[0];
        int ty = row[0];
        // Kind 0 chases Pac-Man's tile, kind 1 the tile four ahead of his facing, kind 2 the
        // bottom-left corner when within 6 tiles of him (squared distance under 36).
        if (kind == 1) {
            tx += 4 * DX[face];
            ty += 4 * DY[face];
        } else if (kind == 2 && (tx - col[i]) * (tx - col[i]) + (ty - row[i]) * (ty - row[i]) < 36) {
            tx = 0;
            ty = rows - 1;
        }
        // Scared ghosts always wander; kind 3 wanders half the time, the others one time in eight.
        boolean wander = scared[i] || random.nextInt(kind == 3 ? 2 : 8) == 0;
        int best = -1;
        int bestDist = 0;
        int options = 0;
        for (int d = 0; d < 4; d++) {
            if (d == back || !open(i, d)) {
                continue;
            }
            int dx = col[i] + DX[d] - tx;
            int dy = row[i] + DY[d] - ty;
            int dist = wander ? random.nextInt(1000) : dx * dx + dy * dy;
            if (best < 0 || dist < bestDist) {
                best = d;
                bestDist = dist;
            }
            options++;
        }
        dir[i] = options > 0 ? best : back >= 0 && open(i, back) ? back : -1;
    }

    // Pac-Man reached the centre of a tile
    private void eat() {
        // Frames are compared by reference: frames[5] is a pac-dot, any other eaten frame counts
        // as a power pac-dot.
        Frame f = tileMap.eat(row[0], col[0]);
        if (f != null && f == frames[5]) {
            bonusPoints += DOT_POINTS;
            goalCount--;
        } else if (f != null) {
            bonusPoints += PELLET_POINTS;
            frightTime = FRIGHT_MS;
            for (int i = 1; i < col.length; i++) {
                if (state[i] != EYES) {
                    scared[i] = true;
                    // Roaming ghosts turn round; waiting or leaving ones only get scared.
                    if (state[i] == ROAM) {
                        reverse(i);
                    }
                }
            }
            PacmanCanvas.instance.playSound(9);
        }
        for (int i = 0; i < fruitState.length; i++) {
            // A shown fruit is eaten when Pac-Man reaches the centre of its tile.
            if (fruitState[i] == 1 && itemCol[i] == col[0] && itemRow[i] == row[0]) {
                fruitState[i] = 2;
                bonusPoints += itemPoints[i];
                PacmanCanvas.instance.playSound(9);
            }
        }
    }

    private int pixelX(int i) {
        // E.g. col 5, tileW 8, heading left with prog 3000 gives 40 - 3 = 37.
        return col[i] * tileW + (dir[i] < 0 ? 0 : DX[dir[i]] * prog[i] / 1000);
    }

    private int pixelY(int i) {
        return row[i] * tileH + (dir[i] < 0 ? 0 : DY[dir[i]] * prog[i] / 1000);
    }

    public void draw(Graphics g) {
        if (!isReady() || col == null) {
            return;
        }
        BaseCanvas canvas = PacmanCanvas.instance;
        // The view is centred on the screen, e.g. viewWidth 200 gives vx 20.
        int vx = 240 - viewWidth >> 1;
        int vy = 320 - viewHeight >> 1;
        g.setClip(0, 0, 240, 320);
        // The border is drawn first so the panel covers its middle.
        for (int k = 2; k >= 1; k--) {
            Frame f = frames[k];
            g.setColor(f.color);
            g.fillRect(vx + f.x, vy + f.y, viewWidth + f.width, viewHeight + f.height);
        }
        textFrames[0] = frames[13];
        canvas.setFont(textFrames);
        // Seconds round up, e.g. clock 59001 shows 0:01.
        int secs = (ROUND_MS - clock + 999) / 1000;
        canvas.drawText(g, secs / 60 + (secs % 60 < 10 ? ":0" : ":") + secs % 60, vx + 2, vy + frames[1].y + 1,
                Graphics.TOP | Graphics.LEFT);
        canvas.drawText(g, GameUtils.formatWithCommas(bonusPoints), vx + viewWidth - 2, vy + frames[1].y + 1,
                Graphics.TOP | Graphics.RIGHT);
        // The view's corner keeps Pac-Man's tile in its middle.
        tileMap.setView(pixelX(0) + (tileW - viewWidth) / 2, pixelY(0) + (tileH - viewHeight) / 2);
        tileMap.draw(g, vx, vy);
        // Offset from maze pixels to screen pixels.
        int ox = vx - tileMap.viewX;
        int oy = vy - tileMap.viewY;
        for (int i = 0; i < fruitState.length; i++) {
            if (fruitState[i] == 1) {
                // Frame 3 is used when a fruit's frame index is out of range.
                frames[itemKind[i] >= 0 && itemKind[i] < frames.length ? itemKind[i] : 3]
                        .draw(g, ox + itemCol[i] * tileW, oy + itemRow[i] * tileH, 0);
            }
        }
        for (int i = 1; i < col.length; i++) {
            int x = ox + pixelX(i) + offsets[1][0];
            int y = oy + pixelY(i) + offsets[1][1];
            if (state[i] != EYES) {
                int body = 6 + (spawns[i - 1][2] & 3);
                if (scared[i]) {
                    // In the last 2000 ms of fright the body switches between frames 10 and 11
                    // every 200 ms.
                    body = frightTime < 2000 && frightTime / 200 % 2 == 0 ? 11 : 10;
                }
                frames[body].draw(g, x, y, 0);
            }
            // Eyes are drawn on every ghost, alone once it is eaten.
            frames[12].draw(g, x, y, 0);
        }
        // A caught Pac-Man stays visible for the first 1000 ms of the ending.
        if (!caught || phaseTime < 1000) {
            frames[0].draw(g, ox + pixelX(0) + offsets[0][0], oy + pixelY(0) + offsets[0][1], 0);
        }
        if (phase == 1) {
            canvas.drawText(g, canvas.getText(27), vx + viewWidth / 2,
                    oy + pixelY(0) - canvas.fontHeight(), Graphics.TOP | Graphics.HCENTER);
        }
        g.setClip(0, 0, 240, 320);
    }

    // drops the maze; bonusPoints stays for GameScene to add
    public static void cleanup() {
        // bonusPoints is not reset here.
        frames = null;
        offsets = null;
        tileMap = null;
        flagGrid = null;
        itemCol = null;
        itemRow = null;
        itemKind = null;
        itemPoints = null;
        itemSeconds = null;
        spawns = null;
        startPoint = null;
        startTile = null;
        goalCount = 0;
    }
}
