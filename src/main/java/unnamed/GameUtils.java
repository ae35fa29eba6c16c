/*
 * Fixed-point math helpers, a pausable millisecond timer, big-endian byte packing and a level
 * loader that builds the playfield pieces from a packed resource. Most arithmetic treats 1024 as
 * 1.0, while sine and cosine return values scaled by 1000. The loader reads through the shared
 * cursor in BaseCanvas.readBuffer and BaseCanvas.readPos with readVarInt, so every section must be
 * read in the order it was written, and saveStream and restoreStream keep one saved cursor in
 * static fields. loadLevel drives the add methods in sequence, each returning how many pieces it
 * appended so the next section's ids continue from there.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

public abstract class GameUtils {
    /**
     * Entry i is the sine of 5·i degrees for i from 0 to 18, so only the first quadrant is stored
     * and sine folds every other angle onto it.
     */
    public static final int[] sineTable = {0, 87, 174, 259, 342, 423, 500, 574, 643, 707, 766, 819, 866, 906, 940, 966, 985, 996, 1000};
    /**
     * Advanced only by nextId; loadLevel numbers its pieces with its own local counter.
     */
    private static int idCounter;
    /**
     * Milliseconds gathered over finished timing intervals; pauseTimer adds to it and resetTimer
     * clears it.
     */
    private static long elapsedMillis = 0L;
    /**
     * Clock reading taken by the latest startTimer, used only while timing is true.
     */
    private static long startMillis = 0L;
    private static boolean timing = false;
    private static Random random = new Random();
    /**
     * One saved read cursor, not a stack: a second saveStream before restoreStream overwrites the
     * first saved buffer and position.
     */
    private static byte[] savedBuffer;
    private static int savedPosition;

    /**
     * Post-increment, so the first call returns 0.
     */
    public static int nextId() {
        return idCounter++;
    }

    // Sine in degrees, scaled by 1000, looked up in 5 degree steps
    public static int sine(int degrees) {
        // Both loops bring the angle into 0..359 before the lookup, e.g. -30 becomes 330 and 725
        // becomes 5.
        while (degrees < 0) {
            degrees += 360;
        }
        for (; degrees >= 360; degrees -= 360) {
        }
        if (degrees <= 90) {
            // The divisor works out to 90/19 + 1 = 5, so the angle drops to a 5 degree step: 34
            // gives index 6 and 500, and the min keeps 90 on the last entry, 18.
            return sineTable[Math.min(degrees / (90 / sineTable.length + 1), sineTable.length - 1)];
        } else if (degrees <= 180) {
            // The second quadrant mirrors the first: sine(150) returns sine(30) = 500.
            return sine(180 - degrees);
        } else {
            // The lower half is the negated upper half: sine(210) returns -sine(30) = -500.
            return -sine(degrees - 180);
        }
    }

    /**
     * Shifts the angle by 90 degrees, so cosine(0) reads sine(90) = 1000.
     */
    public static int cosine(int degrees) {
        return sine(degrees + 90);
    }

    // Fixed-point square root by Newton iteration
    public static long sqrt(long value) {
        // Input and result are both 1024-scaled, and each step averages the guess with
        // ratio(value, guess). For 4096 (4.0) the guess runs 2560, 2099, 2048 and then stays at
        // 2048 (2.0). It always runs exactly 8 steps with no convergence check.
        long guess = value + 1024L >> 1;
        for (int step = 0; step < 8; ++step) {
            guess = guess + ratio(value, guess) >> 1;
        }
        return guess;
    }

    public static void copyBytes(byte[] source, byte[] dest, int offset) {
        int length = source.length;
        // Copies all of source or nothing: if source would run past the end of dest, the call
        // returns without writing.
        if (dest.length - offset >= length) {
            int index;
            for (index = 0; index < length; ++index) {
                dest[offset + index] = source[index];
            }
        }
    }

    public static long getElapsedTime() {
        return System.currentTimeMillis() - elapsedMillis;
    }

    public static void resetTimer() {
        // startMillis is left as is; the next startTimer sets it again.
        elapsedMillis = 0L;
        timing = false;
    }

    public static void pauseTimer() {
        // Pausing while stopped does nothing, so repeated pauses do not add the same interval
        // twice.
        if (timing) {
            elapsedMillis += System.currentTimeMillis() - startMillis;
            timing = false;
        }
    }

    public static void startTimer() {
        // Calling this again before pauseTimer restarts the current interval and drops the time
        // since the earlier start.
        timing = true;
        startMillis = System.currentTimeMillis();
    }

    public static long ratio(long numerator, long denominator) {
        // Fixed-point division with 1024 as 1.0, so ratio(1, 2) is 512. A zero denominator throws
        // ArithmeticException.
        return (numerator << 10) / denominator;
    }

    /**
     * Linear map of position from limitLow..limitHigh onto valueLow..valueHigh, clamped at both
     * ends. interpolate(100, 20, 0, 10, 15) sits halfway and gives 100·5/10 + 0 = 50. The product
     * is taken in long so wide spans do not overflow int, and with equal limits the two clamps
     * catch every position before the division.
     */
    public static int interpolate(int valueHigh, int limitHigh, int valueLow, int limitLow, int position) {
        if (position >= limitHigh) {
            return valueHigh;
        } else if (position <= limitLow) {
            return valueLow;
        } else {
            return (int) ((valueHigh - valueLow) * (long) (position - limitLow) / ((long) (limitHigh - limitLow))) + valueLow;
        }
    }

    public static int randomInRange(int min, int max) {
        // Equal bounds make the modulus by max - min zero, which throws ArithmeticException.
        return (Math.abs(random.nextInt()) % (max - min)) + min;
    }

    public static int approxHypot(int dx, int dy) {
        // Widens to long first because 1007 times a component above about two million would
        // overflow int.
        return (int) approxHypot((long) dx, (long) dy);
    }

    public static long approxHypot(long dx, long dy) {
        if (dx < 0L) {
            dx = -dx;
        }
        if (dy < 0L) {
            dy = -dy;
        }
        long smaller;
        long larger;
        if (dx < dy) {
            smaller = dx;
            larger = dy;
        } else {
            smaller = dy;
            larger = dx;
        }
        // Distance estimate without a square root: about 0.983·larger + 0.431·smaller in 1024ths,
        // less 40/1024 of larger when the smaller side exceeds a sixteenth of the larger. For 3
        // and 4: 4028 + 1323 = 5351, minus 160 is 5191, and (5191 + 512) >> 10 gives 5.
        long result = (1007L * larger) + (441L * smaller);
        if (larger < (smaller << 4)) {
            result -= 40L * larger;
        }
        return result + 512L >> 10;
    }

    /**
     * Catmull-Rom spline between points[index + 1] and points[index + 2], with points[index] and
     * points[index + 3] as neighbours, so index + 3 must lie inside the array. t is in 1024ths: t
     * = 0 returns p1 and t = 1024 returns p2, and the outer 512 ... >> 10 halves the polynomial.
     */
    public static int interpolateCubic(int[] points, int index, long t) {
        long p0 = points[index];
        long p1 = points[index + 1];
        long p2 = points[index + 2];
        long p3 = points[index + 3];
        return (int) (512L * ((p1 << 1) + (((-p0 + p2) * t >> 10) + (((p0 << 1) - ((p1 << 2) + p1) + (p2 << 2) - p3) * (t * t) >> 20) + ((-p0 + ((p1 << 1) + p1) - ((p2 << 1) + p2) + p3) * (t * t * t) >> 30))) >> 10);
    }

    /**
     * Fills a, b and c for the line a·x + b·y + C = 0 through both points, where C = y1·x2 - x1·y2
     * and c holds C >> 10. For (0, 0) and (1024, 1024) this gives a = 1024, b = -1024, c = 0.
     */
    public static void lineCoefficients(int[] out, int x1, int y1, int x2, int y2) {
        long a = y2 - y1;
        long b = x1 - x2;
        long c = (((long) y1) * ((long) x2)) - (((long) x1) * ((long) y2)) >> 10;
        out[0] = (int) a;
        out[1] = (int) b;
        out[2] = (int) c;
    }

    /**
     * Determinant of the 3x3 matrix with rows (a1, a2, a3), (b1, b2, b3) and (c1, c2, c3). With a
     * third column of 1s, its sign tells on which side of the line through the first two points
     * the third point lies.
     */
    public static long determinant(long a1, long a2, long a3, long b1, long b2, long b3, long c1, long c2, long c3) {
        return (((((a1 * b2) * c3) + ((a2 * b3) * c1)) + ((b1 * c2) * a3)) - (((a3 * b2) * c1) + ((a2 * b1) * c3))) - ((b3 * c2) * a1);
    }

    public static boolean segmentsIntersect(long x1, long y1, long x2, long y2, long x3, long y3, long x4, long y4) {
        // Crossing needs each segment's endpoints on different sides of the other's line. An
        // endpoint lying on the other line gives sign 0, which differs from a nonzero sign and
        // counts as crossing, while collinear segments give equal zero signs and return false.
        if (sign(determinant(x3, y3, 1L, x4, y4, 1L, x1, y1, 1L)) != sign(determinant(x3, y3, 1L, x4, y4, 1L, x2, y2, 1L)) && sign(determinant(x1, y1, 1L, x2, y2, 1L, x3, y3, 1L)) != sign(determinant(x1, y1, 1L, x2, y2, 1L, x4, y4, 1L))) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean intersectLines(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, int[] out) {
        // Only crossing segments produce a point; otherwise out is left unchanged.
        if (segmentsIntersect(x1, y1, x2, y2, x3, y3, x4, y4)) {
            int[] firstLine = new int[3];
            int[] secondLine = new int[3];
            lineCoefficients(firstLine, x1, y1, x2, y2);
            long a1 = firstLine[0];
            long b1 = firstLine[1];
            long c1 = firstLine[2];
            lineCoefficients(secondLine, x3, y3, x4, y4);
            long a2 = secondLine[0];
            long b2 = secondLine[1];
            long c2 = secondLine[2];
            long x;
            long y;
            // Solves both line equations by Cramer's rule; each c is the true constant over 1024,
            // so the >> 10 on the denominator and the << 10 on c restore scale and x, y come back
            // in input units. For (0, 0)-(2048, 2048) against (0, 2048)-(2048, 0), c2 = 4096, x =
            // 8388608 / 8192 = 1024 and y = -2097152 / -2048 = 1024.
            if (b1 != 0) {
                x = (((b2 * c1) - (b1 * c2)) / ((((a2 * b1) - (a1 * b2)) >> 10)));
                y = (((-(c1 << 10)) - (a1 * x)) / b1);
            } else {
                // b1 is 0 when the first segment is vertical, so x comes straight from a1·x + C1 =
                // 0 and y from the second line.
                x = (((-c1) << 10) / a1);
                y = (-((a2 * x) + (c2 << 10)) / b2);
            }
            out[0] = (int) x;
            out[1] = (int) y;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns -1, 0 or 1 by the sign of value.
     */
    public static long sign(long value) {
        if (value > 0L) {
            return 1L;
        } else {
            if (value < 0L) {
                value = -1L;
            } else {
                value = 0L;
            }
            return value;
        }
    }

    public static void writeInt(int value, byte[] buffer, int offset) {
        // Big-endian, most significant byte first, matching readInt; buffer must hold offset + 4
        // bytes.
        buffer[offset] = (byte) (value >>> 24);
        buffer[offset + 1] = (byte) (value >>> 16);
        buffer[offset + 2] = (byte) (value >>> 8);
        buffer[offset + 3] = (byte) value;
    }

    public static void writeLong(long value, byte[] buffer, int offset) {
        // Big-endian eight bytes, matching readLong; buffer must hold offset + 8 bytes.
        buffer[offset] = (byte) (value >>> 56);
        buffer[offset + 1] = (byte) (value >>> 48);
        buffer[offset + 2] = (byte) (value >>> 40);
        buffer[offset + 3] = (byte) (value >>> 32);
        buffer[offset + 4] = (byte) (value >>> 24);
        buffer[offset + 5] = (byte) (value >>> 16);
        buffer[offset + 6] = (byte) (value >>> 8);
        buffer[offset + 7] = (byte) value;
    }

    public static int readInt(byte[] buffer, int offset) {
        // Only the top byte stays signed so its sign carries into the result; the other three are
        // masked to 0..255 before shifting.
        return (buffer[offset] << 24) + ((buffer[offset + 1] & 255) << 16) + ((buffer[offset + 2] & 255) << 8) + (buffer[offset + 3] & 255);
    }

    public static long readLong(byte[] buffer, int offset) {
        // The last three terms are int shifts, which stay positive since a masked byte shifted by
        // at most 16 fits below 2^31.
        return ((long) buffer[offset] << 56) + ((long) (buffer[offset + 1] & 255) << 48) + ((long) (buffer[offset + 2] & 255) << 40) + ((long) (buffer[offset + 3] & 255) << 32) + ((long) (buffer[offset + 4] & 255) << 24) + ((buffer[offset + 5] & 255) << 16) + ((buffer[offset + 6] & 255) << 8) + (buffer[offset + 7] & 255);
    }

    /**
     * Builds a level for the given mode and returns it with its layers filled. Sections are
     * appended to pieces in turn and numbered from nextId, so with the kinds passed here a piece's
     * id equals its index in pieces and in layers.
     */
    public static SubtitleBar loadLevel(PacmanCanvas canvas, int mode, GameScene scene) {
        // Saves the caller's cursor so the closing restoreStream can put it back after the level
        // resource is read.
        saveStream();
        SubtitleBar level = new SubtitleBar(mode, canvas);
        ControlSprite.initSprites();
        ControlSprite.resetCounters();
        TrackPiece.resetCounters();
        BaseCanvas.readBuffer = ((BaseCanvas) canvas).loadBytes(SubtitleBar.getMainResourceId());
        BaseCanvas.readPos = 0;
        // The first varint of the resource is read and discarded before the sections.
        BaseCanvas.readVarInt();

        Vector pieces = new Vector();
        // The call order must match the section order in the resource, since each call consumes
        // its section from the shared cursor.
        int nextId = 0 + addSprites(pieces, 0, 1);
        nextId += addSprites(pieces, nextId, 2);
        nextId += addEnemies(level, pieces, nextId);
        nextId += addLayerTiles(level, pieces, nextId, canvas);
        nextId += addSprites(pieces, nextId, 6);
        nextId += addControls(level, pieces, nextId, canvas, 7);
        nextId += addControls(level, pieces, nextId, canvas, 8);
        nextId += addSprites(pieces, nextId, 11);
        nextId += addSpecialObject(pieces, nextId);
        nextId += addSprites(pieces, nextId, 13);
        nextId += addSprites(pieces, nextId, 14);

        if (mode == 2) {
            nextId += addSprites(pieces, nextId, 15);
        } else {
            // Outside mode 2 the section is still parsed into a throwaway vector to move the
            // cursor past it, and nextId is not advanced for it.
            addSprites(new Vector(), nextId, 15);
        }

        nextId += addSprites(pieces, nextId, 17);

        if (mode == 1) {
            nextId += addSprites(pieces, nextId, 18);
            nextId += addSprites(pieces, nextId, 19);
        } else {
            // Same skip for sections 18 and 19 outside mode 1.
            addSprites(new Vector(), nextId, 18);
            addSprites(new Vector(), nextId, 19);
        }

        addFlippers(pieces, nextId, canvas, scene);
        // addFlippers already restored the caller's cursor and loadFlippers saved and restored
        // that same one, so this call leaves the caller's cursor in place.
        restoreStream();

        TrackPiece[] layers = new TrackPiece[pieces.size()];
        for (int index = 0; index < layers.length; index++) {
            // Each piece is stored by its kind field; a kind not listed leaves its slot null, and
            // a piece whose class does not fit its case's cast throws ClassCastException.
            switch (((TrackPiece) pieces.elementAt(index)).kind) {
                case 1:
                    layers[index] = (TrackPiece) pieces.elementAt(index);
                    break;
                case 2:
                case 13:
                    layers[index] = (TrackPiece) pieces.elementAt(index);
                    break;
                case 3:
                    layers[index] = (Enemy) pieces.elementAt(index);
                    break;
                case 4:
                    layers[index] = (PieceChain) pieces.elementAt(index);
                    break;
                case 6:
                    layers[index] = (TrackPiece) pieces.elementAt(index);
                    break;
                case 7:
                    layers[index] = (ControlSprite) pieces.elementAt(index);
                    break;
                case 9:
                    layers[index] = (TrackPiece) pieces.elementAt(index);
                    break;
                case 11:
                    layers[index] = (TrackPiece) pieces.elementAt(index);
                    break;
                case 12:
                    layers[index] = (TrackPiece) pieces.elementAt(index);
                    break;
                case 14:
                case 15:
                    layers[index] = (TrackPiece) pieces.elementAt(index);
                    break;
                case 17:
                    layers[index] = (TrackPiece) pieces.elementAt(index);
                    break;
                case 18:
                    layers[index] = (TrackPiece) pieces.elementAt(index);
                    break;
                case 19:
                    layers[index] = (TrackPiece) pieces.elementAt(index);
                    break;
                default:
                    break;
            }
        }

        level.layers = layers;
        SubtitleBar.initSlots();
        SubtitleBar.loadSlots(canvas);
        return level;
    }

    private static int addSpecialObject(Vector pieces, int id) {
        // Reads one coordinate list, possibly null, into a single kind 12 piece, so it always
        // returns 1.
        TrackPiece piece = new TrackPiece(id, 12, 0, 0, readIntArray());
        int added = 1;
        pieces.addElement(piece);
        return added;
    }

    /**
     * Reads the left and right flipper lists, each a count then x, y and one extra value per
     * flipper, builds one PieceChain per entry and records in GameScene where each group starts
     * and how many it holds.
     */
    private static int addFlippers(Vector pieces, int nextId, PacmanCanvas canvas, GameScene scene) {
        int firstCount = BaseCanvas.readVarInt();
        // Positions are interleaved x, y pairs and the extra values sit at half the index: entry k
        // uses positions 2k and 2k+1 and values k.
        int[] firstPositions = new int[firstCount << 1];
        int[] firstValues = new int[firstPositions.length >> 1];
        int index = 0;
        while (index < firstPositions.length) {
            firstPositions[index] = BaseCanvas.readVarInt();
            firstPositions[index + 1] = BaseCanvas.readVarInt();
            firstValues[index >> 1] = BaseCanvas.readVarInt();
            index += 2;
        }

        int secondCount = BaseCanvas.readVarInt();
        int[] secondPositions = new int[secondCount << 1];
        int[] secondValues = new int[secondPositions.length >> 1];
        index = 0;
        while (index < secondPositions.length) {
            secondPositions[index] = BaseCanvas.readVarInt();
            secondPositions[index + 1] = BaseCanvas.readVarInt();
            secondValues[index >> 1] = BaseCanvas.readVarInt();
            index += 2;
        }

        // Every read from the level stream must happen before this point, because this switches
        // the cursor back to the one loadLevel saved; doing it before loadFlippers also means
        // loadFlippers saves and restores that same cursor.
        restoreStream();
        SubtitleBar.flipperFrames = ((BaseCanvas) canvas).loadFrames(15361);
        // Shapes arrive in slots 0 and 1 for the left pair and 2 and 3 for the right pair, as set
        // by loadFlippers.
        TrackPiece[] flippers = loadFlippers(((BaseCanvas) canvas).loadBytes(15367));
        GameScene.firstFlipper = nextId;
        GameScene.firstLeftFlipper = nextId;

        int added = 0;
        int chainId = nextId;

        // Left flippers
        for (int position = 0; position < firstPositions.length; position += 2) {
            int x = firstPositions[position];
            int y = firstPositions[position + 1];
            // Both keyframes share the flipper's position, pairing frame images 0 and 1 with
            // shapes 0 and 1; right flippers use 2 and 3.
            Keyframe[] frames = new Keyframe[2];
            frames[0] = new Keyframe(SubtitleBar.flipperFrames[0], x, y, flippers[0]);
            frames[1] = new Keyframe(SubtitleBar.flipperFrames[1], x, y, flippers[1]);
            pieces.addElement(new PieceChain(true, firstValues[position >> 1], chainId, 0, 0, frames, scene));
            chainId++;
            added++;
        }

        // With 3 left flippers starting at id 40, leftFlipperCount is 3 and right flippers start
        // at 43.
        GameScene.leftFlipperCount = chainId - GameScene.firstLeftFlipper;
        GameScene.firstRightFlipper = chainId;

        int position = 0;

        // Right flippers
        while (position < secondPositions.length) {
            int x = secondPositions[position];
            int y = secondPositions[position + 1];
            Keyframe[] frames = new Keyframe[2];
            frames[0] = new Keyframe(SubtitleBar.flipperFrames[2], x, y, flippers[2]);
            frames[1] = new Keyframe(SubtitleBar.flipperFrames[3], x, y, flippers[3]);
            pieces.addElement(new PieceChain(false, secondValues[position >> 1], chainId, 0, 0, frames, scene));
            chainId++;
            position += 2;
            added++;
        }

        GameScene.rightFlipperCount = chainId - GameScene.firstRightFlipper;
        GameScene.flipperCount = added;
        return added;
    }

    /**
     * Each entry is a string then a coordinate list; kind 7 and kind 8 use different ControlSprite
     * constructors, the second also given 1 and the entry's index. It returns count, matching the
     * pieces added for the two kinds loadLevel passes.
     */
    private static int addControls(SubtitleBar level, Vector pieces, int firstId, PacmanCanvas canvas, int kind) {
        int index = 0;
        int count = BaseCanvas.readVarInt();
        TrackPiece sprite = null;
        while (index < count) {
            String name = readString();
            int[] points = readIntArray();
            if (kind == 7) {
                sprite = new ControlSprite(level, firstId + index, 0, 0, points, name, canvas);
                pieces.addElement(sprite);
            } else if (kind == 8) {
                sprite = new ControlSprite(level, firstId + index, 0, 0, points, name, canvas, 1, index);
                pieces.addElement(sprite);
            }
            ++index;
        }
        return count;
    }

    private static String readString() {
        // Length-prefixed: a varint count, then that many readChar calls.
        char[] chars = new char[BaseCanvas.readVarInt()];
        int index = 0;
        while (index < chars.length) {
            chars[index] = BaseCanvas.readChar();
            ++index;
        }
        return new String(chars);
    }

    private static int addLayerTiles(SubtitleBar level, Vector pieces, int firstId, PacmanCanvas canvas) {
        int bankId = 0;
        int imageId = 0;
        // Marks where this block of ids starts even when the block turns out empty.
        level.firstLight = firstId;
        // Only modes 0 and 1 pick resource ids; any other mode leaves both at 0.
        switch (SubtitleBar.getMode()) {
            case 0: {
                imageId = 14342;
                bankId = 14338;
                break;
            }
            case 1: {
                imageId = 14340;
                bankId = 14336;
                break;
            }
        }
        int groupCount = BaseCanvas.readVarInt();
        // An empty section returns before loading frames or the sheet and leaves lightCount
        // unchanged.
        if (groupCount == 0) {
            return 0;
        }
        int[] groupRanges = new int[groupCount << 1];
        int tileCount = 0;
        int group = 0;
        // Every tile is a kind 9 piece whose variant holds its group index, so group 0 tiles get 0
        // and group 1 tiles get 1, while ids run on across groups.
        while (group < groupCount) {
            Vector shapes = readIntArrayList();
            groupRanges[group << 1] = firstId + tileCount;
            groupRanges[(group << 1) + 1] = shapes.size();
            int shape = 0;
            while (shape < shapes.size()) {
                pieces.addElement(new TrackPiece(firstId + tileCount, 9, 0, 0, (int[]) shapes.elementAt(shape)));
                TrackPiece tile = (TrackPiece) pieces.lastElement();
                tile.variant = (byte) group;
                ++tileCount;
                ++shape;
            }
            ++group;
        }
        // The frames are loaded once and kept in the static field for later levels; the sheet is
        // loaded on every call.
        if (SubtitleBar.lightFrames == null) {
            SubtitleBar.lightFrames = ((BaseCanvas) canvas).loadFrames(imageId);
        }
        ((BaseCanvas) canvas).loadSheet(bankId);
        level.lightCount = tileCount;
        return tileCount;
    }

    private static int addEnemies(SubtitleBar level, Vector pieces, int firstId) {
        // Each enemy reads three coordinate lists and takes a limit looked up by its index;
        // GameScene records the first id and the count.
        GameScene.firstRamp = firstId;
        int count = BaseCanvas.readVarInt();
        int index = 0;
        while (index < count) {
            int[] firstPath = readIntArray();
            int[] secondPath = readIntArray();
            int[] thirdPath = readIntArray();
            int limit = SubtitleBar.getLimit(index);
            Enemy enemy = new Enemy(level, firstId + index, 0, 0, firstPath, secondPath, thirdPath, index, limit);
            pieces.addElement(enemy);
            ++index;
        }
        GameScene.rampCount = count;

        return count;
    }

    private static int addSprites(Vector pieces, int firstId, int kind) {
        TrackPiece piece = null;
        // One shape list yields one piece per shape; kind 15 pieces are built as kind 14 and both
        // bump TrackPiece.totalCount. For a kind not handled here the list is still consumed, but
        // the method returns 0 at the first shape and adds nothing.
        Vector shapes = readIntArrayList();
        int index = 0;
        while (index < shapes.size()) {
            if (kind == 1) {
                piece = new TrackPiece(firstId + index, 1, 0, 0, (int[]) shapes.elementAt(index));
                pieces.addElement(piece);
            } else if (kind == 14 || kind == 15) {
                piece = new TrackPiece(firstId + index, 14, 0, 0, (int[]) shapes.elementAt(index));
                ++TrackPiece.totalCount;
                pieces.addElement(piece);
            } else if (kind == 13) {
                piece = new TrackPiece(firstId + index, 13, 0, 0, (int[]) shapes.elementAt(index));
                pieces.addElement(piece);
            } else if (kind == 11) {
                piece = new TrackPiece(firstId + index, 11, 0, 0, (int[]) shapes.elementAt(index));
                pieces.addElement(piece);
            } else if (kind == 6) {
                piece = new TrackPiece(firstId + index, 6, 0, 0, (int[]) shapes.elementAt(index));
                pieces.addElement(piece);
            } else if (kind == 2) {
                piece = new TrackPiece(firstId + index, 2, 0, 0, (int[]) shapes.elementAt(index));
                pieces.addElement(piece);
            } else if (kind == 17) {
                piece = new TrackPiece(firstId + index, 17, 0, 0, (int[]) shapes.elementAt(index));
                pieces.addElement(piece);
            } else if (kind == 18) {
                piece = new TrackPiece(firstId + index, 18, 0, 0, (int[]) shapes.elementAt(index));
                pieces.addElement(piece);
            } else if (kind == 19) {
                piece = new TrackPiece(firstId + index, 19, 0, 0, (int[]) shapes.elementAt(index));
                pieces.addElement(piece);
            } else {
                return 0;
            }
            ++index;
        }

        return index;
    }

    private static Vector readIntArrayList() {
        // A varint count then that many readIntArray lists; an element is null where its list had
        // no pairs.
        int count = BaseCanvas.readVarInt();
        Vector list = new Vector(count);
        int index = 0;
        while (index < count) {
            int[] array = readIntArray();
            list.addElement(array);
            ++index;
        }
        return list;
    }

    // Reads a count of coordinate pairs; returns null when the count is zero
    private static int[] readIntArray() {
        int count = BaseCanvas.readVarInt();
        int[] values = null;
        if (count != 0) {
            // Pairs are interleaved, so a count of 2 followed by 10, 20, 30, 40 yields {10, 20,
            // 30, 40}.
            values = new int[count << 1];
            int index = 0;
            while (index < count) {
                values[index << 1] = BaseCanvas.readVarInt();
                values[(index << 1) + 1] = BaseCanvas.readVarInt();
                ++index;
            }
        }
        return values;
    }

    public static void saveStream() {
        savedBuffer = BaseCanvas.readBuffer;
        savedPosition = BaseCanvas.readPos;
    }

    public static void restoreStream() {
        BaseCanvas.readBuffer = savedBuffer;
        BaseCanvas.readPos = savedPosition;
    }

    /**
     * Points the shared cursor at data, parses the flipper shapes and then puts the previous
     * cursor back. Each entry is a name, an x and y offset and a coordinate list; the name picks
     * the slot and the shape is moved by the negated offset. A name matching none of the four
     * leaves slot at 0, so that entry lands in slot 0.
     */
    public static TrackPiece[] loadFlippers(byte[] data) {
        int offsetX;
        int offsetY;
        String name;
        int[] points;
        saveStream();
        BaseCanvas.readBuffer = data;
        BaseCanvas.readPos = 0;
        TrackPiece[] flippers = new TrackPiece[BaseCanvas.readVarInt()];
        int index = 0;
        while (index < flippers.length) {
            name = readString();
            offsetX = BaseCanvas.readVarInt();
            offsetY = BaseCanvas.readVarInt();
            points = readIntArray();
            int slot = 0;
            if (name.compareTo("fliper_left_01") == 0) {
                slot = 0;
            } else if (name.compareTo("fliper_left_07") == 0) {
                slot = 1;
            } else if (name.compareTo("fliper_right_01") == 0) {
                slot = 2;
            } else if (name.compareTo("fliper_right_07") == 0) {
                slot = 3;
            }
            flippers[slot] = new TrackPiece(-1, 1, 0, 0, points);
            flippers[slot].translate(-offsetX, -offsetY);
            ++index;
        }
        restoreStream();
        return flippers;
    }

    /**
     * Inserts a comma before each group of three digits counted from the right; the loop compares
     * digits with the length minus commas already inserted. For 1234567 the text becomes 1234,567
     * and then 1,234,567, and the loop stops when digits reaches 9.
     */
    public static String formatWithCommas(int value) {
        String text = Integer.toString(value);
        int digits = 3;
        int commas = 0;
        while (digits < text.length() - commas) {
            // head ends just before the next group of three, counting from the right past the
            // groups already separated.
            String head = text.substring(0, text.length() - commas - digits);
            String tail = text.substring(text.length() - commas - digits, text.length());
            StringBuffer buffer = new StringBuffer(head);
            buffer.append(',');
            StringBuffer joined = buffer.append(tail);
            text = joined.toString();
            ++commas;
            digits += 3;
        }
        return text;
    }
}
