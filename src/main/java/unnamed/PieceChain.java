/*
 * Animates a moving track part as a sequence of frame shapes and launches the karts it strikes.
 * update steps the current frame seven places toward the first or the last frame. The direction is
 * whichever startForward or startBackward set last. While the frame moves, collisions use a swept
 * outline built in the constructor from the first and last frames. Once the frame is at rest, the
 * current frame's own segments and bounds are loaded again. Each kart's state for this piece is
 * kept through setClearOf/isClearOf and setBelow/isBelow, and handleHit sets the launch strength
 * and angle from where the kart sits along the piece in x.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class PieceChain extends TrackPiece
{
    /**
     * Direction values: update moves current toward index 0 for DIR_BACKWARD and toward count - 1
     * for DIR_FORWARD.
     */
    private static final int DIR_BACKWARD = 0;
    private static final int DIR_FORWARD = 1;

    /**
     * Frame index before the latest update step; hasChanged compares it with current to tell
     * whether the piece moved on that step.
     */
    private int lastIndex;
    /**
     * Index into pieces of the frame being drawn; the clamping in update keeps it within
     * 0..count-1.
     */
    private int current;
    private int direction;
    /**
     * Frame shapes in order; the first and last frames are the two rest positions that altSegments
     * joins.
     */
    private Keyframe[] pieces;
    private int count;
    private int speed = 100;

    /**
     * Picks which end points the closing segment of altSegments joins, whether fraction counts
     * from minPoint or from maxPoint, and which angle range handleHit launches with.
     */
    private boolean reverse;

    /**
     * Swept outline in the 10-short record layout of TrackPiece.segments: part of the last frame's
     * loop, part of the first frame's loop, and one closing segment that joins the two.
     */
    private short[] altSegments;

    /**
     * Mode 1 gives a launch strength of 800 instead of 480 in handleHit.
     */
    private int mode;

    /**
     * Scratch output for GameUtils.intersectLines, reused by every checkCollision call.
     */
    private int[] hitPoint = new int[2];

    /**
     * Receives countFlip on each launch.
     */
    private GameScene controller;

    public PieceChain(boolean reverse, int mode, int index, int x, int y, Keyframe[] pieces, GameScene controller)
    {
        // Null corners make the base constructor return early, so segments and bounds are taken
        // from the first frame here.
        super(index, 4, x, y, null);

        this.mode = mode;
        this.reverse = reverse;
        this.controller = controller;

        this.kind = 4;
        this.pieces = pieces;
        this.count = this.pieces.length;
        this.current = 0;
        this.direction = DIR_BACKWARD;

        segments = pieces[0].getSegments();

        minX = (short) pieces[0].minX;
        maxX = (short) pieces[0].maxX;
        minY = (short) pieces[0].minY;
        maxY = (short) pieces[0].maxY;

        minPoint = this.pieces[current].minPoint;
        maxPoint = this.pieces[current].maxPoint;

        // minIndex and maxIndex are offsets in shorts to segment records, always multiples of 10,
        // so every span below is counted in shorts.
        int segIndex = 0;
        short[] otherPoint = null;
        short[] thisPoint = null;
        short[] someSegments = pieces[count - 1].getSegments();

        int spanSegment = 0;
        int min = this.pieces[count - 1].minIndex;
        int max = this.pieces[count - 1].maxIndex;
        int shapeLength = this.pieces[count - 1].segments.length;

        // Span of the last frame from the record after maxIndex through minIndex, wrapping past
        // the end when min < max. Example: shapeLength 60, min 10, max 40 gives 60 + 10 - 40 = 30
        // shorts, three segments.
        if (min < max)
        {
            spanSegment += (shapeLength + min) - max;
        }

        else
        {
            spanSegment += min - max;
        }

        // Room for the closing segment written at the end.
        spanSegment += 10;

        min = this.pieces[0].minIndex;
        max = this.pieces[0].maxIndex;
        shapeLength = this.pieces[0].segments.length;

        // Span of the first frame from the record after minIndex through maxIndex, wrapping when
        // min > max. Example: shapeLength 60, min 50, max 20 gives 20 + 60 - 50 = 30 shorts.
        if (min < max)
        {
            spanSegment += max - min;
        }
        else
        {
            spanSegment += (max + shapeLength) - min;
        }

        altSegments = new short[spanSegment];

        min = this.pieces[count - 1].minIndex;
        max = this.pieces[count - 1].maxIndex;
        shapeLength = this.pieces[count - 1].segments.length;

        if (reverse)
        {
            thisPoint = this.pieces[count - 1].maxPoint;
        }
        else
        {
            thisPoint = this.pieces[count - 1].minPoint;
        }

        // These loops copy exactly the span counted above, so segIndex ends where the first
        // frame's records begin; in the wrapping case the head up to minIndex comes before the
        // tail after maxIndex.
        if (min < max)
        {
            for (int i = 0; i < min + 10; i++)
            {
                altSegments[segIndex++] = someSegments[i];
            }

            for (int i = max + 10; i < shapeLength; i++)
            {
                altSegments[segIndex++] = someSegments[i];
            }
        }

        else
        {
            for (int i = max + 10; i < min + 10; i++)
            {
                altSegments[segIndex++] = someSegments[i];
            }
        }

        someSegments = pieces[0].getSegments();

        min = this.pieces[0].minIndex;
        max = this.pieces[0].maxIndex;
        shapeLength = this.pieces[0].segments.length;

        if (reverse)
        {
            otherPoint = this.pieces[0].maxPoint;
        }
        else
        {
            otherPoint = this.pieces[0].minPoint;
        }

        // In the wrapping case the tail after minIndex is copied before the head up to maxIndex;
        // after this, segIndex points at the last ten shorts.
        if (min < max)
        {
            for (int i = min + 10; i < max + 10; i++)
            {
                altSegments[segIndex++] = someSegments[i];
            }
        }
        else
        {
            for (int i = min + 10; i < shapeLength; i++)
            {
                altSegments[segIndex++] = someSegments[i];
            }

            for (int i = 0; i < max + 10; i++)
            {
                altSegments[segIndex++] = someSegments[i];
            }
        }

        // The closing segment joins the chosen end points of the last and first frames; swapping
        // its start and end with reverse flips the sign of its normal.
        if (reverse)
        {
            altSegments[segIndex + 0] = thisPoint[0];
            altSegments[segIndex + 1] = thisPoint[1];

            altSegments[segIndex + 2] = otherPoint[0];
            altSegments[segIndex + 3] = otherPoint[1];
        }
        else
        {
            altSegments[segIndex + 0] = otherPoint[0];
            altSegments[segIndex + 1] = otherPoint[1];

            altSegments[segIndex + 2] = thisPoint[0];
            altSegments[segIndex + 3] = thisPoint[1];
        }

        // Box and normal follow the TrackPiece constructor: the normal is (dy, -dx) times 1024,
        // divided by GameUtils.approxHypot of the same pair.
        int dx = altSegments[segIndex + 2] - altSegments[segIndex + 0];
        int dy = altSegments[segIndex + 3] - altSegments[segIndex + 1];

        int minSegmentX = (short) Math.min(altSegments[segIndex + 0], altSegments[segIndex + 2]);
        int maxSegmentX = (short) Math.max(altSegments[segIndex + 0], altSegments[segIndex + 2]);
        int minSegmentY = (short) Math.min(altSegments[segIndex + 1], altSegments[segIndex + 3]);
        int maxSegmentY = (short) Math.max(altSegments[segIndex + 1], altSegments[segIndex + 3]);

        int invDistance = GameUtils.approxHypot(dy, -dx);

        altSegments[segIndex + 4] = (short) minSegmentX;
        altSegments[segIndex + 6] = (short) minSegmentY;
        altSegments[segIndex + 5] = (short) maxSegmentX;
        altSegments[segIndex + 7] = (short) maxSegmentY;

        altSegments[segIndex + 8] = (short) ((dy << 10) / invDistance);
        altSegments[segIndex + 9] = (short) ((-dx << 10) / invDistance);
    }

    /**
     * Maps a fixed-point x (units shifted left by 10) to its place between minPoint and maxPoint
     * in 1/1024 steps: with reverse it is 0 at minPoint and 1024 at maxPoint, otherwise the other
     * way round. Example: min x 100, max x 200, value 150 << 10 = 153600 gives (153600 - 102400) /
     * 100 = 512.
     */
    private int fraction(int value)
    {
        if (reverse)
        {
            return ((value - (minPoint[0] << 10)) / (maxPoint[0] - minPoint[0]));
        }

        return (((maxPoint[0] << 10) - value) / (maxPoint[0] - minPoint[0]));
    }

    /**
     * Draws only the current frame, whatever segments currently holds.
     */
    public final void render(Graphics g, int offX, int offY)
    {
        pieces[current].render(g, offX, offY);
    }

    /**
     * Returns true only if, for every segment, a probe from the kart along 30 times that segment's
     * normal crosses the segment stretched 15 lengths past each end; with no segments it is true.
     * Given a hitState, it also looks for the crossing point, and if none is found it still
     * returns true with hitState untouched.
     */
    public final boolean checkCollision(Kart kart, int[] hitState)
    {
        boolean hitAny = true;
        int[] karts = new int[2];

        kart.getPosition(karts);

        for (int i = 0; i < segments.length; i += 10)
        {
            // The shift to the kart's fixed-point scale is done in int before the value widens to
            // long.
            long bx = segments[i + 0] << 10;
            long by = segments[i + 1] << 10;

            long bx2 = segments[i + 2] << 10;
            long by2 = segments[i + 3] << 10;

            long dx = bx2 - bx;
            long dy = by2 - by;

            if (!GameUtils.segmentsIntersect(
                    karts[0], karts[1],
                    karts[0] + 30 * segments[i + 8], karts[1] + 30 * segments[i + 9],
                    bx - 15 * dx, by - 15 * dy,
                    bx2 + 15 * dx, by2 + 15 * dy))
            {
                hitAny = false;
            }
        }

        if (hitAny)
        {
            if (hitState == null)
            {
                return true;
            }

            for (int i = 0; i < segments.length; i += 10)
            {
                int bx = segments[i + 0] << 10;
                int by = segments[i + 1] << 10;

                int bx2 = segments[i + 2] << 10;
                int by2 = segments[i + 3] << 10;

                int py = 0;
                int px = 0;

                if (kart.isBelow(this))
                {
                    // The vertical probe starts 20 units (20 * 1024 fixed point) to the positive y
                    // side when isBelow holds, otherwise to the negative side; px stays 0.
                    py = (10 * 1024) + 10 * 1024;
                }
                else
                {
                    py = -((10 * 1024) + (10 * 1024));
                }

                if (GameUtils.intersectLines(karts[0] + px, karts[1] + py, karts[0], karts[1], bx, by, bx2, by2, hitPoint))
                {
                    // Layout filled here: 5 and 6 hold the normal, 3 and 4 the hit point pushed
                    // out by radius / 2 + 1 units, 7 and 8 the raw hit, 9 and 10 the pushed point
                    // in whole units, 11 is zero and 0 is 4. Example: radius 8 and normal (0,
                    // 1024) push 5 * 1024 along y.
                    hitState[5] = segments[i + 8];
                    hitState[6] = segments[i + 9];
                    hitState[3] = hitPoint[0] + hitState[5] * ((kart.radius / 2) + 1);
                    hitState[4] = hitPoint[1] + hitState[6] * ((kart.radius / 2) + 1);

                    hitState[7] = hitPoint[0];
                    hitState[8] = hitPoint[1];

                    hitState[9] = (hitState[3] >> 10);
                    hitState[10] = (hitState[4] >> 10);
                    hitState[11] = 0;

                    hitState[0] = 4;
                    kart.setPosition(hitState[3], hitState[4]);
                    return true;
                }
            }
        }

        return hitAny;
    }

    public final void startForward()
    {
        direction = DIR_FORWARD;
    }

    public final void startBackward()
    {
        direction = DIR_BACKWARD;
    }

    public final void update(Vector karts)
    {
        Math.max(1, (int) PacmanCanvas.elapsedMillis / (speed / count));

        // Kept so that hasChanged can tell whether this step moved the frame.
        lastIndex = current;

        // Steps seven frames per call and clamps at the ends. Example: count 20, current 15 moving
        // forward becomes 22 and is clamped to 19; at 19 nothing changes.
        if (direction == DIR_BACKWARD)
        {
            if (current > 0)
            {
                current -= 7;

                if (current < 0)
                {
                    current = 0;
                }
            }
        }
        else if (direction == DIR_FORWARD)
        {
            if (current < (count - 1))
            {
                current += 7;

                if (current >= count)
                {
                    current = count - 1;
                }
            }
        }

        // Collision checks during this update use the swept outline and the union of the first and
        // last frames' bounds.
        updateBounds();

        Kart kart;

        // A kart not yet marked clear becomes clear once checkCollision reports no contact with
        // the swept outline.
        for (int i = 0; i < karts.size(); i++)
        {
            kart = (Kart) karts.elementAt(i);
            int[] hitstate = new int[14];

            if (!kart.isClearOf(this))
            {
                if (!checkCollision(kart, hitstate))
                {
                    kart.setClearOf(this, true);
                }
            }
        }

        // Only when the piece did not move are the below flags refreshed against the current
        // frame's box and the frame's own shape restored; while it moves, the swept outline stays
        // in segments.
        if (!hasChanged())
        {
            for (int i = 0; i < karts.size(); i++)
            {
                kart = (Kart) karts.elementAt(i);

                kart.setBelow(this, checkPiece(kart, current));
            }

            setCurrent(current);
            return;
        }
    }

    private void setCurrent(int i)
    {
        this.current = i;
        loadCurrent();
    }

    /**
     * minPoint takes the smaller-x of the two frames' minPoints and maxPoint the larger-x of their
     * maxPoints, so fraction spans the whole sweep.
     */
    private void updateBounds()
    {
        this.segments = altSegments;

        minPoint = (pieces[0].minPoint[0] < pieces[count - 1].minPoint[0]) ? pieces[0].minPoint : pieces[count - 1].minPoint;
        maxPoint = (pieces[0].maxPoint[0] < pieces[count - 1].maxPoint[0]) ? pieces[count - 1].maxPoint : pieces[0].maxPoint;

        minX = (short) Math.min(pieces[count - 1].minX, pieces[0].minX);
        maxX = (short) Math.max(pieces[count - 1].maxX, pieces[0].maxX);

        minY = (short) Math.min(pieces[count - 1].minY, pieces[0].minY);
        maxY = (short) Math.max(pieces[count - 1].maxY, pieces[0].maxY);
    }

    /**
     * minPoint and maxPoint end up referring to the frame's own arrays, not to copies.
     */
    private void loadCurrent()
    {
        this.segments = pieces[current].getSegments();

        minX = (short) pieces[current].minX;
        maxX = (short) pieces[current].maxX;

        minY = (short) pieces[current].minY;
        maxY = (short) pieces[current].maxY;

        minPoint = pieces[current].minPoint;
        maxPoint = pieces[current].maxPoint;
    }

    public final boolean isForward()
    {
        if (direction == DIR_FORWARD)
        {
            return true;
        }

        return false;
    }

    private boolean isBackward()
    {
        if (direction == DIR_BACKWARD)
        {
            return true;
        }

        return false;
    }

    private boolean hasChanged()
    {
        if ((current - lastIndex) != 0)
        {
            return true;
        }

        return false;
    }

    /**
     * True when the kart overlaps the box that frame index writes through fillBounds.
     */
    private boolean checkPiece(Kart kart, int index)
    {
        int[] kartPos = new int[2];
        kart.getPosition(kartPos);

        int[] bounds = new int[4];
        pieces[index].fillBounds(bounds);

        return kart.overlaps(bounds);
    }

    /**
     * Returns to the first frame, moving backward; with lastIndex 0, hasChanged stays false until
     * the next step moves the frame.
     */
    public final void restart()
    {
        current = 0;

        setCurrent(current);

        lastIndex = 0;
        direction = DIR_BACKWARD;
    }

    /**
     * Returns false with no effect for a kart not marked clear, and true when the piece did not
     * move on the last step. Otherwise the kart is marked not clear, so it is not launched again
     * until update marks it clear.
     */
    public final boolean handleHit(Kart kart)
    {
        if (!kart.isClearOf(this))
        {
            return false;
        }

        if (hasChanged())
        {
            kart.setClearOf(this, false);

            long strength = (mode == 1) ? 800 : 480;

            int[] karts = new int[2];
            kart.getPosition(karts);

            // key is the kart's fraction clamped to 300..1000 and scales strength by key / 1024.
            // Example: mode 0 and key 512 give 480 * 512 >> 10 = 240.
            int key = fraction(karts[0]);
            key = Math.max(Math.min(key, 1000), 300);

            karts[0] = 0;
            karts[1] = 0;

            strength = (strength * key) >> 10;

            controller.countFlip();
            kart.tick();

            // The angle argument goes from 80 at key 300 to 125 at key 1000, or from 100 down to
            // 55 with reverse. Example: key 512 adds 45 * 212 / 700 = 13, giving 93 or 87.
            if (!reverse)
            {
                karts[0] = (int) (strength * GameUtils.cosine((80 + 45 * (key - 300) / 700)));
                karts[1] = (int) (strength * GameUtils.sine((80 + 45 * (key - 300) / 700)));
            }
            else
            {
                karts[0] = (int) (strength * GameUtils.cosine(100 - 45 * (key - 300) / 700));
                karts[1] = (int) (strength * GameUtils.sine(100 - 45 * (key - 300) / 700));
            }

            // The vertical part keeps its sign for a kart below the piece and is negated
            // otherwise.
            karts[1] = kart.isBelow(this) ? karts[1] : -karts[1];

            // A launch pointing negative while moving backward, or positive while moving forward,
            // is dropped and reported as true; only the other cases set the velocity and play
            // sound 10.
            if (karts[1] < 0 && isBackward() || karts[1] > 0 && isForward())
            {
                return true;
            }

            kart.setVelocityFrom(karts);

            PacmanCanvas.instance.playSound(10);

            return false;
        }
        else
        {
            return true;
        }
    }
}
