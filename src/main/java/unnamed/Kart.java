/*
 * Simulates one round kart moving over a track made of segment-based pieces. Position and velocity
 * are fixed-point ints with 10 fractional bits, so value >> 10 is the whole-unit coordinate.
 * applyPhysics turns forces gathered by addForce into velocity, and move sweeps the kart's circle
 * along that velocity against each nearby piece's segments, passing every contact to handleEvent.
 * handleEvent either runs the piece's own behaviour (bumpers, gates, triggers, bonuses) or
 * resolves the contact by reflecting the velocity or sliding along the surface. A slide stores the
 * surface's slope, which later applyPhysics calls read, and linkTo keeps anchor, pivot and hold
 * points that the kart can snap to.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Kart
{
    /**
     * Fixed-point points kept by linkTo: anchorX/Y for a forward chain, holdX/Y near an anchored
     * linked kart, and pivotX/Y recorded on most contacts. snapTo places the kart exactly on one
     * of them.
     */
    private int anchorX, anchorY, holdX, holdY, pivotX, pivotY;

    /**
     * Kart stored by linkTo mode 0; the hold point only counts while this kart's anchored flag is
     * set.
     */
    private Kart linkedKart;

    /**
     * Chain stored by linkTo mode 1; the anchor point only counts while this chain reports
     * isForward.
     */
    private PieceChain linkedTrigger;

    /**
     * Set by snapTo, and cleared when linkTo without store finds no matching pair of nearby
     * points.
     */
    private boolean anchored = false;

    /**
     * Reusable 14-slot hit records filled by move. Slots: [0] piece kind, [1] piece index, [2]
     * segment offset, [3..4] kart centre at contact, [5..6] surface normal, [7..8] fixed-point
     * contact point, [9..10] a whole-unit point (the contact point or a segment end), [11] time
     * before contact in duration units, [12..13] segment start.
     */
    private int[] hitFront, hitBack;

    /**
     * Position with 10 fractional bits.
     */
    public int posX, posY;

    /**
     * Copies written by saveState and setPosition.
     */
    private int savedPosX, savedPosY;

    /**
     * Displacement over one full step, in the same fixed-point units as posX and posY.
     */
    public int velX, velY;

    private int savedVelX, savedVelY;

    /**
     * Summed by addForce, cleared by clearOffsets, and divided by scale in applyPhysics.
     */
    private int forceX, forceY;

    /**
     * True while the kart slides along a surface. applyPhysics then uses slope mode, and move uses
     * it to detect a kart stuck on one segment.
     */
    private boolean steering = false;

    /**
     * Divisor for forces and impulses; the constructor sets it to 30.
     */
    private int scale;

    /**
     * Multiplier over 1024 for the outgoing bounce speed. With factor 1, the value 300 keeps about
     * 29 percent of the incoming speed.
     */
    private int maxSpeed;

    /**
     * Collision radius in whole units: half of frame 0's width.
     */
    public int radius;

    /**
     * Shared animation frames. They must be set before the constructor runs, because it reads
     * frames[0].
     */
    public static Frame[] frames;

    private int frameIndex = 0;

    /**
     * Degrees added to heading on each updateHeading call. A slide sets it; snapTo and clearSpin
     * zero it.
     */
    private int spin;

    private int heading;

    /**
     * Scratch two-int buffer for position copies.
     */
    private int[] tileBuffer = new int[2];

    private int frameWidth, frameHeight;

    public boolean visible = true;

    /**
     * Draw layer, kept at 0 or 1 by raiseLevel and lowerLevel.
     */
    private int level;

    public boolean caught = false;

    public long releaseTime = 0L;

    public long caughtTime;

    /**
     * One flag per flipper, indexed by chain.index minus GameScene.firstFlipper. Clear flags start
     * true; below flags start false.
     */
    private boolean[] clearOfFlipper, belowFlipper;

    /**
     * One value per ramp, indexed from GameScene.firstRamp; each starts at -1.
     */
    private int[] slots;

    public long startTick = 0L;

    public boolean finished = false;

    /**
     * Share of the step, in duration units, that the next plain advance in move uses. It starts
     * each move call at the full step, then takes the contact time of the latest handled hit.
     */
    private long slotTime;

    /**
     * Full step length of the current move call; the denominator when slotTime is turned into a
     * fraction.
     */
    private int totalTime;

    public int bonus = 0;

    private PacmanCanvas engine;

    private GameScene track;

    /**
     * When true, the next hasExpired call starts its timer instead of testing it.
     */
    public boolean fresh = true;

    private long pauseStart;

    private boolean ejected = false;

    /**
     * Value of PacmanCanvas.nowMillis when ejection began.
     */
    private long ejectTime;

    /**
     * Adds spin to heading, wraps it into 0..360, then maps it linearly onto the frames. With 9
     * frames, heading 180 gives frame 8 * 180 / 360 = 4, and heading 360 gives the last frame.
     */
    public final void updateHeading()
    {
        heading += spin;
        for (; heading < 0; heading += 360)
        {
            ;
        }
        for (; heading > 360; heading -= 360)
        {
            ;
        }
        frameIndex = (frames.length - 1) * heading / 360;
    }

    /**
     * Sizes per-kart state from the scene's flipper and ramp counts, so GameScene and the static
     * frames must be ready before construction.
     */
    public Kart(PacmanCanvas canvas)
    {
        // The field starts true but is cleared here. hasExpired therefore measures from a zero
        // pauseStart until a caller sets fresh again.
        fresh = false;
        frameIndex = 0;
        spin = 0;
        tickCount = 0;
        spawnTime = GameUtils.getElapsedTime();

        engine = canvas;
        track = engine.stage;
        clearOfFlipper = new boolean[GameScene.flipperCount];
        for (int i = 0; i < GameScene.flipperCount; i++)
        {
            clearOfFlipper[i] = true;
        }
        belowFlipper = new boolean[GameScene.flipperCount];

        // move writes every slot it needs in these records before handleEvent reads them.
        hitFront = new int[14];
        hitBack = new int[14];

        slots = new int[GameScene.rampCount];
        for (int i = 0; i < slots.length; i++)
        {
            slots[i] = -1;
        }

        GameUtils.getElapsedTime();
        level = 0;

        // Frame size is read once, from frame 0, and is not updated when frameIndex changes.
        frameWidth = frames[frameIndex].width;
        frameHeight = frames[frameIndex].height;
        scale = 30;
        maxSpeed = 300;
        // Example: a 16-wide frame gives radius 8 whole units.
        radius = frameWidth >> 1;
    }

    public int tickCount;

    public long spawnTime;

    public boolean inLane;

    public final void tick()
    {
        tickCount++;
    }

    /**
     * Returns false on the call that finds fresh set, starting the timer there. After that it
     * returns true once more than delay has passed. With a timer started at 5000 and delay 1000, a
     * call at 6000 returns false and a call at 6001 returns true.
     */
    public final boolean hasExpired(long delay)
    {
        if (fresh)
        {
            fresh = false;
            pauseStart = GameUtils.getElapsedTime();
            return false;
        }
        if (GameUtils.getElapsedTime() - pauseStart > delay)
        {
            return true;
        }
        return false;
    }

    /**
     * Piece index and segment offset of the surface the kart last slid on. move skips that segment
     * so a slide is not picked up again as a new hit, and handleEvent clears both on a bounce.
     */
    private int lastHitIndex = -1;

    private int lastHitSlot = -1;

    /**
     * Slope data from the last upward-facing slide surface, set in handleEvent. scaleRatio is the
     * x extent and scaleMajor the y extent, both times 1024, and scaleMinor is their length from
     * approxHypot. scaleMajor -1 keeps applyPhysics in free mode.
     */
    private int scaleMinor = 1;

    private int scaleMajor = 1;

    private int scaleRatio = 1;

    // Sweeps the kart along its velocity for this step, resolving up to ten collisions with the track pieces.
    public final void move(TrackPiece[] pieces, Vector karts, int duration)
    {
        Object pending = null;
        // Time still left in the step; each handled hit subtracts its contact time.
        int remaining = duration;
        // Later passes skip the last piece whose non-solid segment fired an event, so that event
        // does not fire again while skipIndex still names the piece.
        int skipIndex = -1;

        lastHitIndex = -1;
        lastHitSlot = -1;

        // Both values start at the full step, so a first pass with no hit moves the kart by its
        // whole velocity.
        totalTime = duration;
        slotTime = duration;

        steering = false;

        // Runs up to ten passes. Each pass finds the earliest contact, resolves it and retries
        // with the new velocity; after ten passes the kart moves one full step regardless.
        for (hitCount = 0; hitCount < 10; hitCount++)
        {
            int[] hit = (int[]) null;
            // A kart at rest leaves move at once, with its position unchanged.
            if (GameUtils.approxHypot(velX, velY) == 0)
            {
                return;
            }
            long nearest = Long.MAX_VALUE;

            karts.indexOf(this);

            getSavedPosition(tileBuffer);
            getSavedVelocity(tileBuffer);
            // Whole-unit box around the start point, stretched along the velocity and padded by
            // twice the radius; pieces and segments outside it are skipped. Example: posX 100<<10,
            // velX -5<<10 and radius 8 give left 95 - 16 = 79.
            int left = (posX + (velX < 0 ? velX : 0) >> 10) - (radius << 1);
            int top = (posY + (velY < 0 ? velY : 0) >> 10) - (radius << 1);
            int right = (posX + (velX > 0 ? velX : 0) >> 10) + (radius << 1);
            int bottom = (posY + (velY > 0 ? velY : 0) >> 10) + (radius << 1);

            for (int index = 0; index < pieces.length; index++)
            {
                if (index == skipIndex)
                {
                    continue;
                }
                TrackPiece piece;
                short minX = (piece = pieces[index]).minX;
                short minY = piece.minY;
                short maxX = piece.maxX;
                short maxY = piece.maxY;

                if (left >= maxX || minX >= right || top >= maxY || minY >= bottom)
                {
                    continue;
                }

                // Inside the lane rectangle (exclusive bounds), the kart loses its horizontal
                // velocity and is centred between laneMinX and laneMaxX. This is recomputed for
                // every piece whose box overlaps.
                int tileX = posX >> 10;
                int tileY = posY >> 10;
                if (tileX > GameScene.laneMinX
                    && tileX < GameScene.laneMaxX
                    && tileY > GameScene.laneMinY
                    && tileY < GameScene.laneMaxY)
                {
                    inLane = true;
                    velX = 0;
                    posX = ((GameScene.laneMaxX + GameScene.laneMinX) >> 1) << 10;
                }
                else
                {
                    inLane = false;
                }

                // Listed kinds go on to the segment tests; kind 4 is a chain with its own test;
                // every other kind is ignored.
                switch (piece.kind)
                {
                case 1:
                case 2:
                case 3:
                case 6:
                case 7:
                case 9:
                case 11:
                case 12:
                case 13:
                case 14:
                case 18:
                case 19:
                    break;
                case 4:
                {
                    int[] chainHit = new int[14];
                    // A chain contact ends move at once through handleEvent, skipping the final
                    // position update below.
                    if (((PieceChain) piece).checkCollision(this, chainHit))
                    {
                        chainHit[1] = index;
                        chainHit[0] = 4;
                        handleEvent(chainHit, pieces);
                        return;
                    }
                    break;
                }
                default:
                    continue;
                }

                // Each segment takes 10 shorts: [0..3] end points, [4..5] x range and [6..7] y
                // range for the contact test, and [8..9] the normal, treated as scaled by 1024.
                short[] segments = piece.getSegments();
                int vx = velX;
                int vy = velY;
                long vxLong = vx;
                long vyLong = vy;
                int cx = posX >> 10;
                int cy = posY >> 10;
                int rad = radius;

                // The same sweep box in fixed point, converted back to whole units; a contact
                // point must fall inside it to count.
                int sweepLeft = (cx - (rad << 1) << 10) + (vx < 0 ? vx : 0);
                int sweepRight = (cx + (rad << 1) << 10) + (vx > 0 ? vx : 0);
                int sweepTop = (cy - (rad << 1) << 10) + (vy < 0 ? vy : 0);
                int sweepBottom = (cy + (rad << 1) << 10) + (vy > 0 ? vy : 0);
                int sweepMinX = sweepLeft >> 10;
                int sweepMaxX = sweepRight >> 10;
                int sweepMinY = sweepTop >> 10;
                int sweepMaxY = sweepBottom >> 10;

                int segmentCount = segments.length / 10;
                int offset = 0;

                for (int segment = 0; segment < segmentCount; segment++)
                {
                    short x1 = segments[(offset + 0)];
                    short y1 = segments[(offset + 1)];
                    short x2 = segments[(offset + 2)];
                    short y2 = segments[(offset + 3)];
                    // Sorting the end points gives the segment's box for the quick reject below.
                    if (x1 > x2)
                    {
                        short swap = x1;
                        x1 = x2;
                        x2 = swap;
                    }
                    if (y1 > y2)
                    {
                        short swap = y1;
                        y1 = y2;
                        y2 = swap;
                    }

                    if (left >= x2 || x1 >= right || top >= y2 || y1 >= bottom)
                    {
                        offset += 10;
                        continue;
                    }

                    short nx = segments[(offset + 8)];
                    short ny = segments[(offset + 9)];

                    // approach is the velocity component along the normal, and dist is the signed
                    // distance from the kart's centre to the segment's line; both are in 1/1024
                    // units.
                    int approach = vx * nx + vy * ny >> 10;
                    int hits = 0;
                    int dist = nx * (cx - segments[(offset + 0)]) + ny * (cy - segments[(offset + 1)]);
                    int tEnter = 0;

                    // When the kart moves almost parallel to the line (|approach| under 1024),
                    // only an existing overlap counts, at time 0.
                    if (Math.abs(approach) >> 10 == 0)
                    {
                        if (Math.abs(dist) >> 10 <= rad)
                        {
                            tEnter = 0;
                            hits = 1;
                        }
                    }
                    else
                    {
                        // Times, with 1024 as the full step, at which the distance reaches +radius
                        // and -radius. Example: radius 8, dist 20480 and approach -24576 give
                        // tEnter (8192 - 20480) * 1024 / -24576 = 512 and tExit 1194, a contact
                        // halfway through the step.
                        tEnter = (int) (((long) (rad << 10) - dist << 10) / approach);
                        int tExit;
                        if ((tExit = (int) (-((long) (rad << 10) + dist << 10) / approach)) < tEnter)
                        {
                            int swap = tExit;
                            tExit = tEnter;
                            tEnter = swap;
                        }
                        // No contact if the crossing starts after the step or ends before it. A
                        // crossing already in progress is clamped to start now.
                        if (tEnter > 1024 || tExit < 0)
                        {
                            hits = 0;
                        }
                        else
                        {
                            if (tEnter < 0)
                            {
                                tEnter = 0;
                            }
                            hits = 1;
                        }
                    }

                    // offset / 10 is the segment's index within the piece.
                    boolean solid = isSolid(piece, offset / 10);
                    // This block runs unless the kart is in the lane, a crossing was found, and nx
                    // lies outside 0..1023.
                    if ((!inLane) || (hits == 0) || (nx >> 10) == 0)
                    {
                        // The circle already overlaps the line. The foot of the perpendicular from
                        // the centre is the contact point, and the centre is placed one radius out
                        // along the normal.
                        if (Math.abs(dist) < rad << 10)
                        {
                            int lineX = (cx << 10) - (int) ((long) nx * dist >> 10);
                            int lineY = (cy << 10) - (int) ((long) ny * dist >> 10);
                            int centerX = lineX + nx * rad;
                            int centerY = lineY + ny * rad;

                            int inX = 1;
                            int inY = 1;
                            // The contact point must lie within the segment's x and y ranges,
                            // widened by 2 units, and inside the sweep box.
                            if (lineX <= segments[(offset + 4)] - 2 << 10
                                    || lineX > segments[(offset + 5)] + 2 << 10)
                            {
                                inX = 0;
                            }
                            if (lineY <= segments[(offset + 6)] - 2 << 10
                                    || lineY > segments[(offset + 7)] + 2 << 10)
                            {
                                inY = 0;
                            }
                            int lineTileX = lineX >> 10;
                            int lineTileY = lineY >> 10;
                            if (inX != 0 && inY != 0
                                    && lineTileX >= sweepMinX
                                    && lineTileX <= sweepMaxX
                                    && lineTileY >= sweepMinY
                                    && lineTileY <= sweepMaxY)
                            {
                                // Non-solid segments only fire their event; skipIndex then stops
                                // later passes from firing it again.
                                if (!solid)
                                {
                                    int[] event;
                                    (event = new int[3])[0] = piece.kind;
                                    event[1] = index;
                                    event[2] = offset;
                                    handleEvent(event, pieces);
                                    offset += 10;
                                    skipIndex = index;
                                    continue;
                                }
                                if (index == lastHitIndex && offset == lastHitSlot)
                                {
                                    offset += 10;
                                    continue;
                                }
                                // Out of the lane, an upward normal with |nx| below 50 has nx
                                // raised to 50, giving it a small positive x part.
                                if ((!inLane) && (ny < 0) && (Math.abs(nx) < 50))
                                {
                                    nx = 50;
                                }

                                (hit = solid ? hitFront : hitBack)[3] = centerX;
                                // solid is true at this point, so the record goes to hitFront.
                                hit[4] = centerY;
                                hit[5] = nx;
                                hit[6] = ny;
                                hit[7] = lineX;
                                hit[8] = lineY;
                                hit[9] = (hit[7] >> 10);
                                hit[10] = (hit[8] >> 10);
                                // An overlap is charged the whole step.
                                hit[11] = duration;
                                hit[0] = piece.kind;
                                hit[1] = index;
                                hit[2] = offset;
                                hit[12] = segments[(offset + 0)];
                                hit[13] = segments[(offset + 1)];

                                // nearest -1024 makes this overlap beat any crossing found later
                                // in this pass, because crossing times are never negative. A later
                                // overlap still replaces it.
                                nearest = -1024L;
                                hits = 0;
                            }
                        }
                        if (hits != 0)
                        {
                            int centerX;
                            int centerY;
                            int lineX;
                            int lineY;
                            // For a solid crossing, the centre moves to where it first touches,
                            // tEnter/1024 of the way along the velocity. A non-solid crossing uses
                            // the perpendicular foot, as in the overlap case.
                            if (solid)
                            {
                                centerX = (cx << 10) + (int) (vxLong * tEnter >> 10);
                                centerY = (cy << 10) + (int) (vyLong * tEnter >> 10);
                                lineX = centerX - nx * rad;
                                lineY = centerY - ny * rad;
                            }
                            else
                            {
                                lineX = (cx << 10) - (int) ((long) nx * dist >> 10);
                                lineY = (cy << 10) - (int) ((long) ny * dist >> 10);
                                centerX = lineX + nx * rad;
                                centerY = lineY + ny * rad;
                            }
                            int inX = 1;
                            int inY = 1;
                            // Same range check as above, but with strict lower bounds.
                            if (lineX < segments[(offset + 4)] - 2 << 10
                                    || lineX > segments[(offset + 5)] + 2 << 10)
                            {
                                inX = 0;
                            }
                            if (lineY < segments[(offset + 6)] - 2 << 10
                                    || lineY > segments[(offset + 7)] + 2 << 10)
                            {
                                inY = 0;
                            }
                            int lineTileX = lineX >> 10;
                            int lineTileY = lineY >> 10;
                            if (inX != 0 && inY != 0
                                    && lineTileX >= sweepMinX
                                    && lineTileX <= sweepMaxX
                                    && lineTileY >= sweepMinY
                                    && lineTileY <= sweepMaxY)
                            {
                                if (!solid)
                                {
                                    int[] event;
                                    (event = new int[3])[0] = piece.kind;
                                    event[1] = index;
                                    event[2] = offset;
                                    handleEvent(event, pieces);
                                    offset += 10;
                                    skipIndex = index;
                                    continue;
                                }
                                // Only the earliest solid crossing so far is kept, and the segment
                                // being slid on is skipped.
                                if (tEnter < nearest)
                                {
                                    if (index == lastHitIndex && offset == lastHitSlot)
                                    {
                                        offset += 10;
                                        continue;
                                    }
                                    if ((!inLane) && (ny < 0) && (Math.abs(nx) < 50))
                                    {
                                        nx = 50;
                                    }

                                    (hit = solid ? hitFront : hitBack)[3] = centerX;
                                    hit[4] = centerY;
                                    hit[5] = nx;
                                    hit[6] = ny;
                                    hit[7] = lineX;
                                    hit[8] = lineY;
                                    hit[9] = segments[(offset + 0)];
                                    hit[10] = segments[(offset + 1)];
                                    // Time before contact, in duration units; duration 40 and
                                    // tEnter 512 give 20.
                                    hit[11] = (duration * tEnter >> 10);

                                    hit[0] = piece.kind;
                                    hit[1] = index;
                                    hit[2] = offset;
                                    hit[12] = segments[(offset + 0)];
                                    hit[13] = segments[(offset + 1)];
                                    nearest = tEnter;
                                }
                            }
                        }
                        if (solid)
                        {
                            // Check the circle against both segment end points.
                            for (int end = 0; end < 2; end++)
                            {
                                short pointX = segments[(offset + 0)];
                                short pointY = segments[(offset + 1)];
                                if (end == 1)
                                {
                                    pointX = segments[(offset + 2)];
                                    pointY = segments[(offset + 3)];
                                }
                                // Solves |c + t·v - p|² = r² for each end point p: speedSq is the
                                // t² coefficient, linearTerm the t coefficient and constTerm the
                                // constant. The OR with 1 keeps speedSq non-zero for very slow
                                // karts.
                                int speedSq = (int) (vxLong * vxLong + vyLong * vyLong >> 10) | 1;

                                int dx = cx - pointX;
                                int dy = cy - pointY;
                                int linearTerm = 2 * (vx * dx + vy * dy);
                                int constTerm = dx * dx + dy * dy - rad * rad;
                                long discriminant;
                                // b² - 4ac, expanded term by term with the fixed-point scaling; a
                                // negative value means the path misses the point.
                                if ((discriminant = 4L * (2L * (vxLong * vyLong >> 10) * (dy * dx)
                                        - (vxLong * vxLong >> 10) * (dy * dy) - (vyLong * vyLong >> 10) * (dx * dx)
                                        + (vxLong * vxLong >> 10) * rad * rad + (vyLong * vyLong >> 10) * rad * rad)) >= 0L)
                                {
                                    int root;
                                    // Roots in the form q = -(b + sign(b)·√disc)/2, t1 = q/a and
                                    // t2 = c/q, scaled so 1024 is the full step, then put in
                                    // order.
                                    int tFirst = (int) (((long) (root = -(linearTerm
                                            + (linearTerm < 0 ? -1 : 1) * (int) GameUtils.sqrt(discriminant)) / 2) << 10) / speedSq);
                                    int tSecond;
                                    if ((tSecond = (int) (((long) constTerm << 20) / root)) < tFirst)
                                    {
                                        int swap = tFirst;
                                        tFirst = tSecond;
                                        tSecond = swap;
                                    }
                                    int tHit = 0;
                                    int found = 0;
                                    // Takes the earlier root if it falls within the step,
                                    // otherwise the later one.
                                    if ((tFirst >= 0) && (tFirst <= 1024))
                                    {
                                        tHit = tFirst;
                                        found = 1;
                                    }
                                    else if ((tSecond >= 0) && (tSecond <= 1024))
                                    {
                                        tHit = tSecond;
                                        found = 1;
                                    }
                                    if (found != 0 && tHit < nearest)
                                    {
                                        // The normal runs from the end point to the centre at
                                        // contact. Dividing by its whole-unit length leaves it
                                        // scaled by about 1024; a zero length leaves it unscaled.
                                        int hitX = (cx << 10) + (tHit * vx >> 10);
                                        int hitY = (cy << 10) + (tHit * vy >> 10);
                                        int normalX = hitX - (pointX << 10);
                                        int normalY = hitY - (pointY << 10);
                                        int length;
                                        if ((length = GameUtils.approxHypot(normalX >> 10, normalY >> 10)) > 0)
                                        {
                                            normalX /= length;
                                            normalY /= length;
                                        }
                                        if ((!inLane) && (normalY < 0) && (Math.abs(normalX) < 50))
                                        {
                                            normalX = 50;
                                        }
                                        (hit = solid ? hitFront : hitBack)[3] = hitX;
                                        hit[4] = hitY;
                                        hit[5] = normalX;
                                        hit[6] = normalY;
                                        hit[7] = (pointX << 10);
                                        hit[8] = (pointY << 10);
                                        hit[9] = pointX;
                                        hit[10] = pointY;
                                        hit[11] = (duration * tHit >> 10);

                                        hit[0] = piece.kind;
                                        hit[1] = index;
                                        hit[2] = offset;
                                        nearest = tHit;
                                    }
                                }
                            }
                        }
                        offset += 10;
                    }
                }
            }
            // No contact this pass: advance by slotTime/totalTime of the velocity and finish.
            // Example: totalTime 40 and slotTime 20 give fraction 512, so the kart moves half its
            // velocity.
            if (hit == null)
            {
                // A zero slotTime is replaced by the full step.
                if (slotTime == 0L)
                {
                    slotTime = duration;
                }
                int fraction = (int) ((slotTime << 10) / totalTime);
                posX += (int) ((long) velX * fraction >> 10);
                posY += (int) ((long) velY * fraction >> 10);
                return;
            }
            // A kart dropping straight onto a flat, upward-facing surface is resolved with no
            // further movement.
            if ((hit[5] == 0) && (velX == 0) && (hit[6] < 0) && (velY > 0))
            {
                handleEvent(hit, pieces);
                return;
            }
            // If the contact time exceeds what is left of the step, the step ends with a partial
            // advance instead of resolving the hit.
            remaining -= hit[11];
            if (remaining < 0)
            {
                int fraction = (int) ((slotTime << 10) / totalTime);
                posX += (int) ((long) velX * fraction >> 10);
                posY += (int) ((long) velY * fraction >> 10);
                return;
            }
            // The next no-hit pass advances by this contact time.
            slotTime = hit[11];
            // A kart sliding on the same segment for more than four passes spends the remaining
            // time moving and stops resolving.
            if ((hit[1] == lastHitIndex) && (hit[2] == lastHitSlot) && (hitCount > 4) && (steering))
            {
                int fraction = (remaining << 10) / totalTime;
                posX += (int) ((long) velX * fraction >> 10);
                posY += (int) ((long) velY * fraction >> 10);
                return;
            }
            handleEvent(hit, pieces);
        }
        // Reached only after ten passes that each handled a hit.
        posX += velX;
        posY += velY;
    }

    /**
     * Pass counter for move, shared by its loop bound and its stuck check.
     */
    private int hitCount;

    /**
     * Turning ejection on stamps the time. While the kart is ejected, kind 6 contacts do not
     * activate their piece.
     */
    public final void setEjected(boolean on)
    {
        if (on)
        {
            ejected = true;
            ejectTime = PacmanCanvas.nowMillis;
        }
        else
        {
            ejected = false;
        }
    }

    /**
     * Clears ejection once more than 500 ms have passed since setEjected(true); the flag only
     * expires if this is called.
     */
    public final void updateEjected()
    {
        if ((ejected) && (PacmanCanvas.nowMillis - ejectTime > 500L))
        {
            ejected = false;
        }
    }

    /**
     * Solid segments block the kart and make it bounce or slide; non-solid ones only trigger their
     * event. Kinds 3, 7, 9, 14, 18 and 19 are never solid. Kind 11 is solid only when active and
     * not on segment 0, kind 12 only when active, and every other kind is solid.
     */
    private static boolean isSolid(TrackPiece piece, int segment)
    {
        byte b;
        if ((b = piece.kind) == 9)
        {
            return false;
        }
        if (b == 7)
        {
            return false;
        }
        if (b == 3)
        {
            return false;
        }
        if ((b == 11) && ((!piece.active) || (segment == 0)))
        {
            return false;
        }
        if ((b == 12) && (!piece.active))
        {
            return false;
        }
        if (b == 14)
        {
            return false;
        }
        if (b == 18)
        {
            return false;
        }
        if (b == 19)
        {
            return false;
        }
        return true;
    }

    /**
     * Applies one contact record from move. The switch runs piece-specific effects and either
     * returns or breaks to the shared response below. That response sets an impulse, reflects the
     * velocity, or makes the kart slide along the surface.
     */
    private void handleEvent(int[] hit, TrackPiece[] pieces)
    {
        int segment = hit[2] / 10;
        // Multiplies the reflected speed in the bounce branch.
        int bounceFactor = 1;

        switch (hit[0])
        {
        case 1:
        case 10:
        case 17:
            break;
        // Bumper hits share one counter across all bumpers. Up to 15 hits each set factor 6, and
        // the count restarts after a 2 s gap. Past 15 hits the factor is 2, and the count restarts
        // once 5 s have passed since the last counted hit.
        case 2:
            if (TrackPiece.bumperHits > 15)
            {
                if (GameUtils.getElapsedTime() - TrackPiece.lastBumperHit > 5000L)
                {
                    TrackPiece.bumperHits = 0;
                }
                bounceFactor = 2;
            }
            else
            {
                if (GameUtils.getElapsedTime() - TrackPiece.lastBumperHit > 2000L)
                {
                    TrackPiece.bumperHits = 0;
                }
                TrackPiece.bumperHits++;
                TrackPiece.lastBumperHit = GameUtils.getElapsedTime();
                bounceFactor = 6;
            }
            ((BaseCanvas) PacmanCanvas.instance).setupSprite(pieces[hit[1]].value, 9216, 0);
            break;
        // Kind 3 hands the kart to the Enemy piece, with no physical response.
        case 3:
            ((Enemy) pieces[hit[1]]).enter(this);
            return;
        // If the chain rejects the hit, the kart moves one full step unchanged. A forward chain
        // also records the anchor through linkTo mode 1.
        case 4:
            if (hit[0] == 4)
            {
                if (!((PieceChain) pieces[hit[1]]).handleHit(this))
                {
                    posX += velX;
                    posY += velY;
                    return;
                }
                if (((PieceChain) pieces[hit[1]]).isForward())
                {
                    linkTo(1, true, null, (PieceChain) pieces[hit[1]]);
                }
            }
            break;
        case 6:
            if (!ejected)
            {
                pieces[hit[1]].activate(this);
                return;
            }
            return;
        case 7:
            ((ControlSprite) pieces[hit[1]]).onTouch(this);
            return;
        // One-shot piece: the first touch activates it, plays sound 6 and stamps its time; later
        // touches do nothing.
        case 9:
            if (!pieces[hit[1]].active)
            {
                PacmanCanvas.instance.playSound(6);
                pieces[hit[1]].time = GameUtils.getElapsedTime();
                pieces[hit[1]].active = true;
                return;
            }
            return;
        // Segment 0 acts as an entry line: touching it while the gate is inactive records the gate
        // in shared TrackPiece state. The other segments respond physically only while the gate is
        // active.
        case 11:
            if (segment == 0)
            {
                if (pieces[hit[1]].active)
                {
                    return;
                }
                TrackPiece.gateEntered = true;
                TrackPiece.enteredGate = (short) hit[1];
                return;
            }
            if (!pieces[hit[1]].active)
            {
                return;
            }
            break;
        // An active kind 12 piece counts the hit in the shared TrackPiece.hitCount before the
        // normal response.
        case 12:
            if (!pieces[hit[1]].active)
            {
                return;
            }
            TrackPiece.hitCount++;
            break;
        case 13:
            engine.playSound(8);
            break;
        case 14:
            if (!pieces[hit[1]].isInactive())
            {
                engine.playSound(6);
                pieces[hit[1]].finish(this);
            }
            return;
        // Acts only when velY is not positive. The same segment is ignored within 16 frame
        // intervals of its last touch. A kart rising slower than 50 units per step is set to rise
        // at 15 units (velY -15360).
        case 18:
        {
            if (velY > 0)
            {
                return;
            }
            long now = GameUtils.getElapsedTime();
            if (pieces[hit[1]].phase == hit[2] && now - pieces[hit[1]].time < PacmanCanvas.frameInterval << 4)
            {
                return;
            }
            if (velY >> 10 > -50)
            {
                velY = -15360;
                engine.playSound(12);
            }
            pieces[hit[1]].time = now;
            pieces[hit[1]].phase = hit[2];
            return;
        }
        // Fires at most once every 400 ms: a sprite, sound 13, a bonus of the multiplied 25550,
        // and a message made of text 90 plus the formatted amount.
        case 19:
        {
            long now;
            if ((now = GameUtils.getElapsedTime()) - pieces[hit[1]].time > 400L)
            {
                pieces[hit[1]].time = now;
                ((BaseCanvas) engine).setupSprite(pieces[hit[1]].value, 6146, 0);
                engine.playSound(13);
                int amount = SubtitleBar.applyMultiplier(25550);
                addBonus(amount);
                track.stage.enqueue(Messages.create(new StringBuffer(String.valueOf(((BaseCanvas) engine).getText(90))).append(" +")
                        .append(GameUtils.formatWithCommas(amount)).toString()));
                return;
            }
            return;
        }
        default:
            return;
        }

        // Chains skip this block and the pivot update. Every other kind except 10 records a pivot
        // through linkTo mode 2.
        if (hit[0] != 4)
        {
            if (hit[0] != 10 && hit[0] != 4)
            {
                linkTo(2, true, null, null);
            }
            if (hit[0] == 2)
            {
                // Bumpers and kind 13 replace the velocity with an impulse along the normal: a
                // random 285..315 or 142..157 per normal unit, scaled through setVelocityFrom.
                // Example: normal (0, -1024) with 300 gives impulse y -307200, divided by 30 into
                // velY -10240.
                engine.playSound(4);
                pieces[hit[1]].collect(this);
                int[] impulse;
                (impulse = new int[2])[0] = GameUtils.randomInRange(285, 315) * hit[5];
                impulse[1] = GameUtils.randomInRange(285, 315) * hit[6];
                setVelocityFrom(impulse);
                return;
            }
            if (hit[0] == 13)
            {
                pieces[hit[1]].collect(this);
                int[] impulse;
                (impulse = new int[2])[0] = GameUtils.randomInRange(142, 157) * hit[5];
                impulse[1] = GameUtils.randomInRange(142, 157) * hit[6];
                setVelocityFrom(impulse);
                return;
            }
        }

        // Unit normal and speed, each scaled by 1024. A zero normal or a kart at rest gets no
        // response.
        long normalLength;
        if ((normalLength = GameUtils.approxHypot(hit[5], hit[6])) == 0L)
        {
            return;
        }
        long normalX = (hit[5] << 10) / normalLength;
        long normalY = (hit[6] << 10) / normalLength;
        long speed;
        if ((speed = GameUtils.approxHypot(velX, velY)) == 0L)
        {
            return;
        }
        // Bounces when the cosine between the incoming direction and the normal exceeds 716/1024
        // (about 0.7) in magnitude, which is a steep hit; shallower hits slide.
        int bounce = Math.abs(-((velX << 10) / speed * normalX + (velY << 10) / speed * normalY) >> 10) > 716L ? 1 : 0;
        // Speed below which a steep hit on an upward-facing surface does not bounce normally: 3.5
        // units per step in the lane, 14 outside it.
        int slideLimit = inLane ? 3584 : 14336;
        // A shallow hit on a downward-facing normal still bounces when the speed is under 12 units
        // per step.
        if (bounce == 0 && normalY > 0L)
        {
            bounce = speed < 12288 ? 1 : 0;
        }
        else if (bounce != 0 && normalY < 0L && speed < slideLimit)
        {
            // In the lane, a slow landing on a surface whose normal x lies in 0..1023 stops the
            // kart and parks its centre radius plus 2 units above laneMaxY. Outside the lane, the
            // kart slides instead.
            if (inLane)
            {
                if ((normalX >> 10) == 0L)
                {
                    velY = 0;
                    posY = GameScene.laneMaxY - radius - 2 << 10;
                    return;
                }
            }
            else
            {
                bounce = 0;
            }
        }
        // Chain contacts always bounce while the kart moves up.
        if (hit[0] == 4 && velY < 0)
        {
            bounce = 1;
        }
        if (bounce != 0)
        {
            // Reflect the velocity about the surface normal.
            steering = false;
            lastHitIndex = -1;
            lastHitSlot = -1;
            // in is the reversed unit velocity. A negative dot with the normal means the kart is
            // already moving away, so nothing changes.
            long inX = -((long) velX << 10) / speed;
            long inY = -((long) velY << 10) / speed;
            long dot;
            if ((dot = normalX * inX + normalY * inY >> 10) < 0L)
            {
                return;
            }
            // Mirror about the normal: out = 2(n·in)n - in.
            long outX = (normalX * (dot << 1) >> 10) - inX;
            long outY = (normalY * (dot << 1) >> 10) - inY;
            if (!inLane)
            {
                // Outgoing speed is speed * bounceFactor * maxSpeed / 1024, capped at 6000.
                // Example: speed 10240, factor 1 and maxSpeed 300 give 3000.
                long magnitude = Math.min(6000L, speed * bounceFactor * maxSpeed >> 10);
                velX = (int) (outX * magnitude >> 10);
                velY = (int) (outY * magnitude >> 10);
            }
            else
            {
                // In the lane, the kart reverses at one sixth of its speed.
                velX = -1 * (velX / 6);
                velY = -1 * (velY / 6);
            }
            // After a bounce, the kart advances by the slotTime share of its new velocity.
            int fraction = (int) ((slotTime << 10) / totalTime);
            posX += (int) ((long) velX * fraction >> 10);
            posY += (int) ((long) velY * fraction >> 10);
            return;
        }

        // Slide along the surface: keep only the velocity component parallel to it.
        lastHitIndex = hit[1];
        // Remembered so the next passes of move skip this segment.
        lastHitSlot = hit[2];
        long slideNx = hit[5];
        long slideNy = hit[6];
        steering = true;

        // Projects both the current point and the point one step ahead onto the segment's line
        // through its start. Their difference is the velocity with its normal part removed.
        int originX = hit[12] << 10;
        int originY = hit[13] << 10;
        int nextX = posX + velX;
        int nextY = posY + velY;

        int nextDist = (int) (slideNx * (nextX - originX) + slideNy * (nextY - originY) >> 10);
        int projectedX = (int) (nextX - (nextDist * slideNx >> 10));
        int projectedY = (int) (nextY - (nextDist * slideNy >> 10));

        int currentDist = (int) (slideNx * (posX - originX) + slideNy * (posY - originY) >> 10);
        velX = (int) (projectedX - (posX - (currentDist * slideNx >> 10)));
        velY = (int) (projectedY - (posY - (currentDist * slideNy >> 10)));
        int pieceIndex = hit[1];
        int segmentOffset = hit[2];
        short[] segments = pieces[pieceIndex].getSegments();

        // Upward-facing surfaces store their extents for slope mode in applyPhysics; any other
        // surface sets scaleMajor to -1 to disable it.
        if (slideNy < 0L)
        {
            scaleRatio = (segments[(segmentOffset + 5)] - segments[(segmentOffset + 4)] << 10);
            scaleMajor = (segments[(segmentOffset + 7)] - segments[(segmentOffset + 6)] << 10);
            scaleMinor = GameUtils.approxHypot(scaleRatio, scaleMajor);
            if (scaleMinor == 0)
            {
                scaleMinor = 1;
            }
        }
        else
        {
            scaleMajor = -1;
        }
        // Places the kart at the contact centre plus the normal, about one unit off the surface,
        // and also overwrites the saved position.
        setPosition(hit[3] + hit[5], hit[4] + hit[6]);
        // Spin follows the slide at 7 × speed / 1024 degrees per heading update, positive when
        // moving right. Example: speed 4096 gives 28.
        spin = 7 * (velX > 0 ? 1 : -1) * GameUtils.approxHypot(velX, velY) >> 10;
    }

    public final void resetVelocity()
    {
        velX = (velY = 0);
    }

    public final void clearOffsets()
    {
        forceX = (forceY = 0);
    }

    /**
     * Forces add up until clearOffsets. The time goes into slotTime, which move resets to its own
     * duration when it starts.
     */
    public final void addForce(int dx, int dy, int time)
    {
        forceX += dx;
        forceY += dy;

        slotTime = time;
    }

    public final boolean overlaps(int[] line)
    {
        long x1 = line[0];
        long y1 = line[1];
        long x2 = line[2];
        long y2 = line[3];
        long dx = x2 - x1;
        long dy = y2 - y1;
        y1 -= 15 * dy;
        x2 += 15 * dx;
        y2 += 15 * dy;

        return GameUtils.segmentsIntersect(x1 -= 15 * dx, y1, x2, y2, posX, posY, posX, posY - 409600);
    }

    /**
     * Divides the impulse by scale to get the new velocity. A result faster than 30 units per step
     * is multiplied by 13312 / whole speed, over 1024. Example: speed 40960 gives factor 332 and a
     * new speed near 13280, so fast impulses end near 13 units.
     */
    public final void setVelocityFrom(int[] impulse)
    {
        int divisor = scale;

        int x = impulse[0] / divisor;
        int y = impulse[1] / divisor;
        int speed;
        if ((speed = GameUtils.approxHypot(velX = x, velY = y)) > 30720)
        {
            long factor = 13312 / (speed >> 10);
            velX = (int) (velX * factor >> 10);
            velY = (int) (velY * factor >> 10);
        }
    }

    /**
     * Same as setVelocityFrom, with the components passed separately.
     */
    public final void setVelocityScaled(int impulseX, int impulseY)
    {
        int divisor = scale;
        int x = impulseX / divisor;
        int y = impulseY / divisor;
        int speed;
        if ((speed = GameUtils.approxHypot(velX = x, velY = y)) > 30720)
        {
            long factor = 13312 / (speed >> 10);
            velX = (int) (velX * factor >> 10);
            velY = (int) (velY * factor >> 10);
        }
    }

    /**
     * Turns the accumulated force into a velocity change. The force is not cleared here, so it
     * keeps applying until clearOffsets.
     */
    public final void applyPhysics()
    {
        int divisor = scale;
        int pushX = forceX / divisor;
        int pushY = forceY / divisor;
        // slope is the sine of the slide surface (y extent over length, times 1024). scaleMinor
        // never reaches zero: it starts at 1 and is reset to 1 if computed as zero.
        int slope = (int) (((long) scaleMajor << 10) / scaleMinor);

        // Free mode, unless the kart slides with some horizontal speed and positive velY (downward
        // on screen) on a stored upward-facing surface gentler than about 44 degrees (slope under
        // 716).
        if ((!steering) || (scaleMajor <= 0) || (velY <= 0) || (velX == 0) || (slope >= 716))
        {

            velX += pushX;
            // While rising, vertical velocity is damped by 1020/1024 or 1000/1024 and takes 200,
            // 300 or 500/1024 of the push, depending on the speed band. While falling, it grows by
            // 1070/1024 plus the full push.
            if (velY < -10600)
            {
                velY = (velY * 1020 >> 10) + (pushY * 200 >> 10);
            }
            else if (velY < -3000)
            {
                velY = (velY * 1020 >> 10) + (pushY * 300 >> 10);
            }
            else if (velY < 0)
            {
                velY = (velY * 1000 >> 10) + (pushY * 500 >> 10);
            }
            else
            {
                velY = (velY * 1070 >> 10) + pushY;
            }
        }
        else
        {
            // Slope mode projects the vertical push along the surface: velY gains push·sin², and
            // velX gains push·sin·cos in its current direction. Example: push 30 and slope 512 add
            // (15 * 512) >> 10 = 7 to velY.
            velY += (pushY * slope >> 10) * slope >> 10;
            int slopeX = (int) (((long) scaleRatio << 10) / scaleMinor);
            int direction = velX < 0 ? -1 : 1;
            velX += direction * ((pushY * slope >> 10) * slopeX >> 10);
        }
        int speed = GameUtils.approxHypot(velX, velY);

        // Outside the lane, speeds over 25 units per step are scaled down to about 13 units, as in
        // setVelocityFrom.
        if ((!inLane) && (speed > 25600))
        {
            long factor = 13312 / (speed >> 10);
            velX = (int) (velX * factor >> 10);
            velY = (int) (velY * factor >> 10);
        }
    }

    public final void saveState()
    {
        savedPosX = posX;
        savedPosY = posY;
        savedVelX = velX;
        savedVelY = velY;
    }

    public final void translate(int dx, int dy)
    {
        posX += dx;
        posY += dy;
    }

    /**
     * Turns the velocity slightly by nudging one component by a twentieth of the larger magnitude;
     * the quadrant and dominant axis pick which component and which way. Example: velX 2000 and
     * velY -1000 give step 100 and velY -900.
     */
    public final void dampen()
    {
        int absX = Math.abs(velX);
        int absY = Math.abs(velY);
        int larger = Math.max(absX, absY);
        int step = larger / 5 >> 2;
        if ((velX > 0) && (velY < 0))
        {
            if (absX > absY)
            {
                velY += step;
            }
            else
            {
                velX += step;
            }
        }
        else if ((velX > 0) && (velY > 0))
        {
            if (absX > absY)
            {
                velY += step;
            }
            else
            {
                velX -= step;
            }
        }
        else if ((velX < 0) && (velY > 0))
        {
            if (absX > absY)
            {
                velY -= step;
            }
            else
            {
                velX -= step;
            }
        }
        else if (absX > absY)
        {
            // Covers both components non-positive, plus any case with a zero component not matched
            // above.
            velY -= step;
        }
        else
        {
            velX += step;
        }
    }

    private int speed()
    {
        return GameUtils.approxHypot(velX, velY);
    }

    /**
     * Factors are over 1024, so 1024 keeps a component and 512 halves it.
     */
    public final void scaleVelocity(int factorX, int factorY)
    {
        velX = (velX * factorX >> 10);
        velY = (velY * factorY >> 10);
    }

    /**
     * Paints only when visible and when drawLevel equals the kart's layer.
     */
    public final void draw(Graphics g, int offsetX, int offsetY, int drawLevel)
    {
        if (!visible)
        {
            return;
        }

        if (drawLevel == level)
        {
            drawSelf(g, offsetX, offsetY);
        }
    }

    public final void raiseLevel()
    {
        if (level < 1)
        {
            level += 1;
        }
    }

    public final void lowerLevel()
    {
        if (level > 0)
        {
            level -= 1;
        }
    }

    private void drawSelf(Graphics g, int offsetX, int offsetY)
    {
        if (!visible)
        {
            return;
        }
        // Centres the current frame on the whole-unit position plus the offsets, then resets the
        // clip to 240 by 320.
        int drawX = (posX >> 10) - (frameWidth >> 1) + offsetX;
        int drawY = (posY >> 10) - (frameHeight >> 1) + offsetY;
        frames[frameIndex].drawAt(g, drawX, drawY, 0);
        g.setClip(0, 0, 240, 320);

        // In scene mode 4, a white line shows the velocity scaled by ten from the kart's centre.
        if (GameScene.mode == 4)
        {
            g.setColor(255, 255, 255);
            int halfWidth = frameWidth >> 1;
            int halfHeight = frameHeight >> 1;
            g.setClip(0, 0, 240, 320);
            g.drawLine(drawX + halfWidth, drawY + halfHeight,
                drawX + halfWidth + (10 * velX >> 10),
                drawY + halfHeight + (10 * velY >> 10));
        }
    }

    /**
     * Moves the kart and its saved copy together.
     */
    public final void setPosition(int x, int y)
    {
        savedPosX = (posX = x);
        savedPosY = (posY = y);
    }

    /**
     * With store set, records a reference point: mode 0 sets hold (needs an anchored linked kart),
     * mode 1 sets anchor (forward chain, speed under 2 units), mode 2 sets pivot. Each point moves
     * only when the kart is more than 3 units (3072) from it. Without store, snaps the kart to a
     * point when it is within 3 units of a matching pair, and otherwise clears anchored.
     */
    public final void linkTo(int mode, boolean store, Kart kart, PieceChain chain)
    {
        if (store)
        {
            switch (mode)
            {
            case 0:
                linkedKart = kart;
                if (linkedKart.anchored)
                {
                    linkedKart.getPosition(tileBuffer);
                    if (GameUtils.approxHypot(holdX - posX, holdY - posY) > 3072)
                    {
                        holdX = posX;
                        holdY = posY;
                    }
                }

                break;
            case 1:
                linkedTrigger = chain;
                if ((linkedTrigger != null) && (linkedTrigger.isForward()) && (speed() < 2048) && (GameUtils.approxHypot(posX - anchorX, posY - anchorY) > 3072))
                {
                    anchorX = posX;
                    anchorY = posY;
                }

                break;
            case 2:
                if (GameUtils.approxHypot(posX - pivotX, posY - pivotY) > 3072)
                {
                    pivotX = posX;
                    pivotY = posY;
                }

                break;
            }
        }
        else
        {
            // Nearness tests, each under 3 units. Anchor counts only for a forward chain, and hold
            // only for an anchored linked kart.
            int nearAnchor = (linkedTrigger != null) && (linkedTrigger.isForward()) && (GameUtils.approxHypot(posX - anchorX, posY - anchorY) < 3072) ? 1 : 0;

            int nearPivot = GameUtils.approxHypot(posX - pivotX, posY - pivotY) < 3072 ? 1 : 0;

            int nearHold = (linkedKart != null) && (linkedKart.anchored) && (GameUtils.approxHypot(posX - holdX, posY - holdY) < 3072) ? 1 : 0;

            int dx = Math.abs(posX - pivotX);
            int dy = Math.abs(posY - pivotY);
            // Near anchor and pivot: snap to the pivot. Near hold and anchor but not pivot: snap
            // to hold. Near hold and pivot but not anchor, with more horizontal than vertical
            // offset from the pivot: move the pivot to hold and snap there.
            if ((nearAnchor != 0) && (nearPivot != 0))
            {
                anchorX = pivotX;
                anchorY = pivotY;
                snapTo(pivotX, pivotY);
            }
            else if ((nearHold != 0) && (nearAnchor != 0) && (nearPivot == 0))
            {
                anchorX = holdX;
                anchorY = holdY;
                snapTo(holdX, holdY);
            }
            else if ((nearHold != 0) && (nearPivot != 0) && (nearAnchor == 0) && (dx > dy))
            {
                pivotX = holdX;
                pivotY = holdY;
                snapTo(holdX, holdY);
            }
            else
            {
                anchored = false;
            }
        }
    }

    /**
     * Places the kart on the point, stops it by clearing velocity and spin, and marks it anchored.
     */
    private void snapTo(int x, int y)
    {
        posX = x;
        posY = y;
        spin = (velY = velX = 0);

        anchored = true;
    }

    public final void clearSpin()
    {
        spin = 0;
    }

    /**
     * Writes the whole-unit position into out.
     */
    public final void getTileXY(int[] out)
    {
        out[0] = (posX >> 10);
        out[1] = (posY >> 10);
    }

    public final void getPosition(int[] out)
    {
        out[0] = posX;
        out[1] = posY;
    }

    public final int getTileY()
    {
        return posY >> 10;
    }

    public final int getTileX()
    {
        return posX >> 10;
    }

    private void getSavedPosition(int[] out)
    {
        out[0] = savedPosX;
        out[1] = savedPosY;
    }

    public final void getVelocity(int[] out)
    {
        out[0] = velX;
        out[1] = velY;
    }

    private void getSavedVelocity(int[] out)
    {
        out[0] = savedVelX;
        out[1] = savedVelY;
    }

    /**
     * Ramp slots are indexed from GameScene.firstRamp; a slot outside the ramp range throws
     * ArrayIndexOutOfBoundsException.
     */
    public final void setSlot(int slot, int value)
    {
        slots[(slot - GameScene.firstRamp)] = value;
    }

    public final int getSlot(int slot)
    {
        return slots[(slot - GameScene.firstRamp)];
    }

    /**
     * Flipper flags are indexed by chain.index minus GameScene.firstFlipper.
     */
    public final void setClearOf(PieceChain chain, boolean value)
    {
        clearOfFlipper[(chain.index - GameScene.firstFlipper)] = value;
    }

    public final boolean isClearOf(PieceChain chain)
    {
        return clearOfFlipper[(chain.index - GameScene.firstFlipper)];
    }

    public final void setBelow(PieceChain chain, boolean value)
    {
        belowFlipper[(chain.index - GameScene.firstFlipper)] = value;
    }

    public final boolean isBelow(PieceChain chain)
    {
        return belowFlipper[(chain.index - GameScene.firstFlipper)];
    }

    /**
     * The bonus accumulates until resetBonus; kind 19 contacts add to it.
     */
    public final void addBonus(int amount)
    {
        bonus += amount;
    }

    public final void resetBonus()
    {
        bonus = 0;
    }
}
