package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The framework canvas under the game: the game loop, keys, vibration, record stores, texts,
 * fonts, resources and animations.
 *
 * Resources are plain-text files /res/ID.txt (sounds /res/ID.wav), read as whitespace separated
 * integers (decimal or 0x hex) and names; '#' starts a comment up to the end of its line.
 * - frames: count, hasBox, then per frame x y width height colour [boxX boxY boxWidth boxHeight]
 * - palette: one colour that replaces the colour of a frames resource
 * - animation sheet: count, then per animation loop(0/1) entryCount and entryCount entries of
 *   frame index, x offset, y offset, milliseconds
 * - maze map (loadMap): tileCount tileSetId tileW tileH, tileCount flags (tiles 1..n), rows cols,
 *   rows * cols tiles, groupCount, then per group kind count and count objects of x y and the
 *   values that PacmanCanvas.readObject reads for that kind
 * - texts: line N of the language's file is text N
 */
public abstract class BaseCanvas extends Canvas implements Runnable {

    /**
     * readVarInt and readChar parse this buffer from readPos; it is independent of openedData and
     * the readBits position.
     */
    public static byte[] readBuffer;

    public static int readPos;

    // the resource opened last and the read position in it
    public static byte[] openedData;

    public static int openedPos;

    /**
     * Where the last parseInt stopped; each reader copies it into its own position.
     */
    private static int tokenEnd;

    public boolean running;

    private boolean paused;

    private boolean frameDone;

    protected final MIDlet app;

    public int cycleTime;

    public int animationTime;

    private long lastFlush;

    /**
     * One bit per game key from gameKey (0..29), so a long holds them all. downKeys is live; the
     * pending masks gather presses and releases until flushFrame latches them into pressedKeys and
     * releasedKeys.
     */
    private long downKeys;

    private long pendingPressed;

    private long pendingReleased;

    private long pressedKeys;

    private long releasedKeys;

    private boolean vibration = true;

    private String[] texts = new String[0];

    private final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

    private int fontColor = 0xFFFFFF;

    private final Hashtable sheets = new Hashtable();

    private final Hashtable keptSheets = new Hashtable();

    // animation instances: id -> {frame, x, y, ms entries, loop flag, entry, time in entry}
    private final Hashtable instances = new Hashtable();

    protected BaseCanvas(MIDlet app) {
        this.app = app;
        setFullScreenMode(true);
    }

    public abstract void update();

    public abstract void render(Graphics g);

    public abstract void initTileMap(int tileCount, int tileSetId, int tileW, int tileH);

    public abstract void readTileFlag(int tile);

    public abstract void initBoard(int rows, int cols);

    public abstract void setTile(int row, int col, int value);

    public abstract void initObjects(int kind, int count);

    public abstract void readObject(int kind, int x, int y);

    // ---- life cycle: 0 start, 1 hidden, 2 shown, 3 exit, 5 shown again after being hidden
    public void changeState(int n) {
        switch (n) {
            case 0:
                running = true;
                lastFlush = System.currentTimeMillis();
                // Every call starts another loop thread, so state 0 must be sent only once.
                new Thread(this).start();
                break;
            case 1:
                paused = true;
                break;
            case 2:
                paused = false;
                // Keys are cleared because a release that happens while hidden may never be
                // delivered, which would leave a key down.
                downKeys = 0L;
                pendingPressed = 0L;
                pendingReleased = 0L;
                break;
            case 3:
                running = false;
                app.notifyDestroyed();
                break;
        }
    }

    public void run() {
        while (running) {
            if (!paused) {
                update();
                // Only flushFrame sets frameDone, so update must call it for the frame to be
                // painted. serviceRepaints waits for paint, so render never overlaps the next
                // update.
                if (frameDone) {
                    frameDone = false;
                    repaint();
                    serviceRepaints();
                }
            }
            try {
                // The loop sleeps even while paused, so a hidden game does not spin.
                Thread.sleep(5L);
            } catch (InterruptedException ignored) {
            }
        }
    }

    protected void paint(Graphics g) {
        render(g);
    }

    protected void hideNotify() {
        changeState(1);
    }

    protected void showNotify() {
        if (paused) {
            changeState(2);
            changeState(5);
        }
    }

    // latches the keys of this frame and the time it took
    public final synchronized void flushFrame() {
        long now = System.currentTimeMillis();
        // The frame time is clamped to 0..200 ms: a clock going backwards counts 0, and a 1500 ms
        // stall, such as after being hidden, counts 200.
        int delta = (int) Math.min(200L, Math.max(0L, now - lastFlush));
        lastFlush = now;
        cycleTime = delta;
        animationTime += delta;
        // Presses and releases gathered since the last flush are visible for exactly this one
        // frame.
        pressedKeys = pendingPressed;
        releasedKeys = pendingReleased;
        pendingPressed = 0L;
        pendingReleased = 0L;
        frameDone = true;
    }

    // ---- keys
    private int gameKey(int keyCode) {
        // Digits map to 16..25 ('5' gives 21), '*' to 3, '#' to 10 and the codes -6, -7, -8 to 27,
        // 29, 4. Directions and fire keep their game action values 1, 2, 5, 6 and 8. Every result
        // is below 64, as the bit masks need.
        if (keyCode >= '0' && keyCode <= '9') {
            return 16 + keyCode - '0';
        }
        switch (keyCode) {
            case '*':
                return 3;
            case '#':
                return 10;
            case -6:
                return 27;
            case -7:
                return 29;
            case -8:
                return 4;
        }
        int action;
        try {
            // getGameAction throws for a code that is not a key. Such codes, and codes with no
            // handled action, give -1 and are ignored.
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return -1;
        }
        switch (action) {
            case UP:
            case LEFT:
            case RIGHT:
            case DOWN:
            case FIRE:
                return action;
        }
        return -1;
    }

    protected synchronized void keyPressed(int keyCode) {
        int key = gameKey(keyCode);
        if (key >= 0) {
            downKeys |= 1L << key;
            pendingPressed |= 1L << key;
        }
    }

    protected synchronized void keyReleased(int keyCode) {
        int key = gameKey(keyCode);
        // MicroEmulator reports the release of a shifted PC key (# is Shift+3) as the unshifted
        // key: a release of a key that is not down releases the keys that are
        long released = key >= 0 && (downKeys >> key & 1L) != 0L ? 1L << key : downKeys;
        downKeys &= ~released;
        pendingReleased |= released;
    }

    // the key went down during the last frame
    public final boolean isPressed(int key) {
        return (pressedKeys >> key & 1L) != 0L;
    }

    // the key is up
    public final boolean isReleased(int key) {
        // Reads the live state, not the latched frame, so it changes as soon as the key event
        // arrives.
        return (downKeys >> key & 1L) == 0L;
    }

    // a hold of the key ended during the last frame
    public final boolean isHeld(int key) {
        return (releasedKeys >> key & 1L) != 0L;
    }

    // ---- vibration
    public final boolean vibrationOn() {
        return vibration;
    }

    public final void setVibration(boolean on) {
        vibration = on;
    }

    public final void runVibrator(int millis) {
        Display.getDisplay(app).vibrate(millis);
    }

    // ---- record stores, one per record id
    public static byte[] readRecord(int id) {
        try {
            // Opening without create fails for a missing store, which lands in the catch and gives
            // null. Only record 1 of a store is used.
            RecordStore store = RecordStore.openRecordStore("rec" + id, false);
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public static void writeRecord(int id, byte[] data) {
        try {
            // The store is created when missing. The first write adds record 1 and later writes
            // overwrite it. Any failure, including null data, is swallowed and nothing is written.
            RecordStore store = RecordStore.openRecordStore("rec" + id, true);
            try {
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception ignored) {
        }
    }

    // deletes the record store of the id
    public static void deleteRecord(int id) {
        try {
            RecordStore.deleteRecordStore("rec" + id);
        } catch (Exception ignored) {
        }
    }

    // ---- texts
    public final void setLanguage(int id) {
        byte[] data = loadBytes(id);
        // A missing resource keeps the texts of the previous language.
        if (data == null) {
            return;
        }
        String all;
        try {
            all = new String(data, "UTF-8");
        } catch (Exception e) {
            // Falls back to the platform encoding where UTF-8 is not supported.
            all = new String(data);
        }
        Vector lines = new Vector();
        int start = 0;
        // i == length closes the last line, so "a\nb" gives {"a", "b"} and a file ending in '\n'
        // gets an empty last text. A '\r' before '\n' stays part of the text.
        for (int i = 0; i <= all.length(); i++) {
            if (i == all.length() || all.charAt(i) == '\n') {
                lines.addElement(all.substring(start, i));
                start = i + 1;
            }
        }
        texts = new String[lines.size()];
        lines.copyInto(texts);
    }

    public final String getText(int id) {
        // Ids past the end give an empty string; a negative id throws.
        return id < texts.length ? texts[id] : "";
    }

    // ---- fonts: the system font in the colour of the selected font frames
    public final void setFont(Frame[] frames) {
        // Only the first frame's colour is used; face, style and size stay those of the font
        // above.
        fontColor = frames[0].color;
    }

    public final void drawText(Graphics g, String text, int x, int y, int anchor) {
        g.setFont(font);
        g.setColor(fontColor);
        // Anchor 0 stands for top left.
        g.drawString(text, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    public final void drawGlyph(Graphics g, char c, int x, int y, int anchor) {
        g.setFont(font);
        g.setColor(fontColor);
        g.drawChar(c, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    public final int fontHeight() {
        return font.getHeight();
    }

    public final int charWidth(char c) {
        return font.charWidth(c);
    }

    public final int stringWidth(String text) {
        return font.stringWidth(text);
    }

    public final int getBaseline() {
        return font.getBaselinePosition();
    }

    // ---- resources
    public final byte[] loadBytes(int id) {
        // The .txt resource is tried before the .wav one.
        InputStream in = getClass().getResourceAsStream("/res/" + id + ".txt");
        if (in == null) {
            in = getClass().getResourceAsStream("/res/" + id + ".wav");
        }
        if (in == null) {
            // A missing resource returns null and leaves openedData and openedPos as they were.
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            byte[] data = out.toByteArray();
            // Every load also makes this resource the one readBits reads, from its start. A later
            // load in between moves readBits away from it.
            openedData = data;
            openedPos = 0;
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Skips bytes up to ' ' and '#' comments, then reads an optional '-', an optional 0x prefix
     * and the digits: "  -0x1F" gives -31. With no digits it gives 0. Bytes above 0x7F are
     * negative and so count as white space. Values too big for an int wrap.
     */
    private static int parseInt(byte[] data, int pos) {
        for (; pos < data.length; pos++) {
            byte c = data[pos];
            if (c == '#') {
                while (pos < data.length && data[pos] != '\n') {
                    pos++;
                }
            } else if (c > ' ') {
                break;
            }
        }
        boolean negative = pos < data.length && data[pos] == '-';
        if (negative) {
            pos++;
        }
        int radix = 10;
        if (pos + 1 < data.length && data[pos] == '0' && (data[pos + 1] == 'x' || data[pos + 1] == 'X')) {
            radix = 16;
            pos += 2;
        }
        int value = 0;
        for (int digit; pos < data.length && (digit = Character.digit((char) data[pos], radix)) >= 0; pos++) {
            value = value * radix + digit;
        }
        tokenEnd = pos;
        return negative ? -value : value;
    }

    public static int readVarInt() {
        int value = parseInt(readBuffer, readPos);
        readPos = tokenEnd;
        return value;
    }

    public static char readChar() {
        // Skips white space and returns the next byte as a char; running past the end throws.
        while (readBuffer[readPos] <= ' ') {
            readPos++;
        }
        return (char) readBuffer[readPos++];
    }

    // the next number of the resource opened last
    public final int readBits(int bits) {
        int value = parseInt(openedData, openedPos);
        openedPos = tokenEnd;
        return value;
    }

    public final boolean readFlag() {
        return readBits(1) != 0;
    }

    public final Frame[] loadFrames(int id) {
        loadBytes(id);
        Frame[] frames = new Frame[readBits(16)];
        // The box flag applies to every frame of the resource.
        boolean box = readFlag();
        for (int i = 0; i < frames.length; i++) {
            frames[i] = new Frame(readBits(16), readBits(16), readBits(16), readBits(16), readBits(32));
            if (box) {
                frames[i].boxX = readBits(16);
                frames[i].boxY = readBits(16);
                frames[i].boxWidth = readBits(16);
                frames[i].boxHeight = readBits(16);
            }
        }
        return frames;
    }

    // the frames of id in the colour of a palette resource
    public final Frame[] decodeFrames(int id, byte[] palette) {
        Frame[] frames = loadFrames(id);
        // The palette's first number becomes the colour of every frame.
        int color = parseInt(palette, 0);
        for (int i = 0; i < frames.length; i++) {
            frames[i].color = color;
        }
        return frames;
    }

    // the frames of id side by side in one image, for a tiled layer
    public final Image loadTileSet(int id) {
        Frame[] frames = loadFrames(id);
        int width = 0;
        // Width and height are at least 1, so an empty frames resource still gives a 1x1 image.
        int height = 1;
        for (int i = 0; i < frames.length; i++) {
            width += frames[i].width;
            height = Math.max(height, frames[i].height);
        }
        Image image = Image.createImage(Math.max(1, width), height);
        Graphics g = image.getGraphics();
        // Frame i is drawn at the sum of the widths before it: widths 8, 8, 16 give x = 0, 8, 16.
        for (int i = 0, x = 0; i < frames.length; x += frames[i].width, i++) {
            frames[i].drawAt(g, x, 0, 0);
        }
        return image;
    }

    // reads a maze map through the tile map and object hooks
    public final void loadMap(int id) {
        byte[] map = loadBytes(id);
        int tileCount = readBits(16);
        // Java evaluates arguments left to right, so the file order is tileSetId, tileW, tileH.
        initTileMap(tileCount, readBits(16), readBits(16), readBits(16));
        // Flags are read for tiles 1..tileCount, not from 0.
        for (int i = 1; i <= tileCount; i++) {
            readTileFlag(i);
        }
        int rows = readBits(16);
        int cols = readBits(16);
        int position = openedPos;
        initBoard(rows, cols);
        // initBoard opens the tile set: read on in the map
        openedData = map;
        openedPos = position;
        // Tiles come row by row, cols per row.
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                setTile(r, c, readBits(16));
            }
        }
        for (int groups = readBits(16); groups > 0; groups--) {
            int kind = readBits(16);
            int count = readBits(16);
            initObjects(kind, count);
            for (int i = 0; i < count; i++) {
                readObject(kind, readBits(16), readBits(16));
            }
        }
    }

    // ---- animations
    public final Object[] loadSheet(int id) {
        // Sheets are parsed once and cached by id until releaseAll.
        Object[] sheet = (Object[]) sheets.get(new Integer(id));
        if (sheet != null) {
            return sheet;
        }
        loadBytes(id);
        sheet = new Object[readBits(16)];
        for (int a = 0; a < sheet.length; a++) {
            boolean loop = readFlag();
            // Four shorts per entry: frame, x offset, y offset, milliseconds, so 3 entries give
            // 12. Values beyond the short range wrap.
            short[] entries = new short[readBits(16) << 2];
            for (int i = 0; i < entries.length; i++) {
                entries[i] = (short) readBits(16);
            }
            sheet[a] = new Object[]{entries, new Boolean(loop)};
        }
        sheets.put(new Integer(id), sheet);
        return sheet;
    }

    // keeps a sheet loaded through releaseAll
    public final void keepSheet(int id, boolean kept) {
        if (kept) {
            keptSheets.put(new Integer(id), loadSheet(id));
        } else {
            keptSheets.remove(new Integer(id));
        }
    }

    public final void releaseAll() {
        // Running instances keep their entries arrays. Only the cache is dropped, so the next
        // loadSheet parses again unless the sheet is kept.
        sheets.clear();
        for (Enumeration e = keptSheets.keys(); e.hasMoreElements(); ) {
            Object key = e.nextElement();
            sheets.put(key, keptSheets.get(key));
        }
    }

    private Object[] animation(int sheet, int index) {
        return (Object[]) loadSheet(sheet)[index];
    }

    // starts an animation instance on a sheet's animation
    public final void setupSprite(int id, int sheet, int index) {
        Object[] anim = animation(sheet, index);
        // The instance shares the sheet's entries array and loop flag and starts at entry 0 with 0
        // ms. An existing instance of the same id is replaced.
        instances.put(new Integer(id), new Object[]{anim[0], anim[1], new int[2]});
    }

    private Object[] instance(int id) {
        return (Object[]) instances.get(new Integer(id));
    }

    // advances an instance; false once it has ended
    public final boolean isPlaying(int id, int millis) {
        Object[] inst = instance(id);
        if (inst == null) {
            return false;
        }
        short[] entries = (short[]) inst[0];
        int[] state = (int[]) inst[2];
        int count = entries.length >> 2;
        // An entry index equal to the count marks an ended instance, as stopAnimations sets.
        if (state[0] >= count) {
            return false;
        }
        state[1] += millis;
        // An entry of 0 ms or less holds forever. With entries of 100 and 100 ms and 250 ms from
        // the start, a looping instance ends at entry 0 with 50 ms; one that does not loop stops
        // with the index at the count.
        while (entries[(state[0] << 2) + 3] > 0 && state[1] >= entries[(state[0] << 2) + 3]) {
            state[1] -= entries[(state[0] << 2) + 3];
            if (++state[0] == count) {
                if (!((Boolean) inst[1]).booleanValue()) {
                    return false;
                }
                state[0] = 0;
            }
        }
        return true;
    }

    public final void setFrame(int id, int entry) {
        // Throws for an unknown id; the entry is not range checked.
        int[] state = (int[]) instance(id)[2];
        state[0] = entry;
        state[1] = 0;
    }

    public final void setAnimationTime(int id, int millis) {
        Object[] inst = instance(id);
        short[] entries = (short[]) inst[0];
        int total = 0;
        for (int i = 3; i < entries.length; i += 4) {
            total += entries[i];
        }
        setFrame(id, 0);
        // A looping instance takes millis modulo the full length: 1000 ms over a 400 ms loop plays
        // from 200 ms.
        isPlaying(id, total > 0 && ((Boolean) inst[1]).booleanValue() ? millis % total : millis);
    }

    // ends every instance that does not loop
    public final void stopAnimations() {
        for (Enumeration e = instances.elements(); e.hasMoreElements(); ) {
            Object[] inst = (Object[]) e.nextElement();
            if (!((Boolean) inst[1]).booleanValue()) {
                ((int[]) inst[2])[0] = ((short[]) inst[0]).length >> 2;
            }
        }
    }

    // hands out the entries of an instance's animation from an entry on, four shorts each
    public final int readShorts(short[] out, int id, int first) {
        short[] entries = (short[]) instance(id)[0];
        // out must hold count * 4 shorts. A first beyond the entry count makes count negative and
        // arraycopy throws.
        int count = (entries.length >> 2) - first;
        System.arraycopy(entries, first << 2, out, 0, count << 2);
        return count;
    }

    private static void drawEntry(Graphics g, Frame[] frames, short[] entries, int entry, int x, int y, int anchor) {
        frames[entries[entry << 2]].draw(g, x + entries[(entry << 2) + 1], y + entries[(entry << 2) + 2], anchor);
    }

    // draws an instance's current frame
    public final void drawSprite(Graphics g, Frame[] frames, int id, int x, int y, int anchor) {
        Object[] inst = instance(id);
        short[] entries = (short[]) inst[0];
        // The index is clamped to the last entry, so an ended instance keeps showing its last
        // frame. An animation without entries draws nothing.
        int entry = Math.min(((int[]) inst[2])[0], (entries.length >> 2) - 1);
        if (entry >= 0) {
            drawEntry(g, frames, entries, entry, x, y, anchor);
        }
    }

    // draws one entry of a sheet's animation
    public final void drawSpriteFrame(Graphics g, Frame[] frames, int sheet, int index, int x, int y, int anchor) {
        // Always draws the animation's first entry.
        drawEntry(g, frames, (short[]) animation(sheet, index)[0], 0, x, y, anchor);
    }
}
