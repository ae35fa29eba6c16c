/*
 * Turns a closed polygon of corner coordinates into segment records with boxes and normals, and
 * gives each piece behaviour through its kind code. The constructor builds the records and overall
 * bounds, then sets up sprite ids, anchors and timers for each kind. update, render and reset
 * switch on the same kind code to run timers, draw and restore state. collect, activate and finish
 * add multiplied bonuses to a kart and post messages, and activate works with the kind 6 branch of
 * update to hold a caught kart and later eject it. hitCount, the release point and the target
 * counters are static, so every piece shares them.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class TrackPiece
{
    // Each segment takes 10 shorts: both end points, the bounding box
    // (minX, maxX, minY, maxY) and the normal scaled by 1024.
    public short[] segments;
    /**
     * Drawing anchor, set per kind in the constructor, for example to the box centre or its
     * top-left corner.
     */
    public short x;
    public short y;
    public short minX;
    public short maxX;
    public short minY;
    public short maxY;
    /**
     * Corners with the smallest and largest x; minIndex and maxIndex hold the short offsets of the
     * records that start at those corners.
     */
    public short[] minPoint;
    public short[] maxPoint;
    public short minIndex;
    public short maxIndex;

    public short index;
    public byte kind;
    /**
     * For kind 9, value 2 selects the first light frame and any other value the second.
     */
    public byte variant = -1;
    /**
     * Sprite id for the animated kinds, or 5000 for kind 19.
     */
    public int value;
    public int phase;

    public boolean active = false;
    /**
     * Hold length for kind 6, or the start of a timer for kinds 9, 11, 13 and 19, in
     * GameUtils.getElapsedTime units.
     */
    public long time;

    /**
     * Shared by every piece: building kind 2 or 13 clears it, and kind 12 pieces turn off once it
     * reaches 2.
     */
    public static int hitCount;
    public static int bumperHits;
    public static long lastBumperHit;
    public static boolean gateEntered;
    public static short enteredGate;

    /**
     * Release point for caught karts: the bottom-right box corner of the latest kind 6 piece
     * built.
     */
    private static int targetX;
    private static int targetY;

    /**
     * Release velocity in fixed point (units shifted left by 10).
     */
    private static int ejectVelX = 100 << 10;
    private static int ejectVelY = 70 << 10;

    /**
     * Binding that touches and onHit delegate to, if one was set by bind.
     */
    public Binding owner;

    /**
     * activeIndex records the first kind 14 piece built; finish counts doneCount up and opens
     * records when it equals totalCount.
     */
    public static int activeIndex = -1;
    public static int doneCount = 0;
    public static int totalCount = 0;

    public TrackPiece(int index, int kind, int x, int y, int[] corners)
    {
        owner = null;
        this.x = (short) x;
        this.y = (short) y;
        this.index = (short) index;
        this.kind = (byte) kind;

        minPoint = new short[2];
        maxPoint = new short[2];
        // Sentinel, so the first corner with x below 1000 becomes minPoint; maxPoint starts at 0.
        minPoint[0] = 1000;

        // With no corners, segments stays null and no kind setup runs; the caller must fill
        // segments and bounds itself, as PieceChain does.
        if (corners == null)
        {
            return;
        }

        int segCount = corners.length / 2;
        short[] finalSegments = new short[segCount * 10];
        int segIndex = 0;

        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;

        // Each segment joins corner i to the corner before it, starting from the last pair, so the
        // polygon closes. Example: corners (0,0), (10,0), (10,5) give (0,0)-(10,5), (10,0)-(0,0)
        // and (10,5)-(10,0).
        int prevIndex = corners.length - 2;

        for (int i = 0; i < corners.length; i += 2)
        {
            int a0 = corners[i];
            int a1 = corners[i + 1];
            int b0 = corners[prevIndex];
            int b1 = corners[prevIndex + 1];

            // The strict comparisons keep the earlier corner on ties; the stored index is the
            // record offset segIndex, not a corner number.
            if (minPoint[0] > a0)
            {
                minPoint[0] = (short) a0;
                minPoint[1] = (short) a1;
                minIndex = (short) segIndex;
            }

            if (maxPoint[0] < a0)
            {
                maxPoint[0] = (short) a0;
                maxPoint[1] = (short) a1;
                maxIndex = (short) segIndex;
            }

            int segMinX = Math.min(a0, b0);
            int segMaxX = Math.max(a0, b0);
            int segMinY = Math.min(a1, b1);
            int segMaxY = Math.max(a1, b1);

            // Boxes thinner than 4 units grow by 2 on each side. Example: a level segment at y 50
            // gets minY 48 and maxY 52.
            if ((segMaxX - segMinX) < 4)
            {
                segMinX -= 4 / 2;
                segMaxX += 4 / 2;
            }

            if ((segMaxY - segMinY) < 4)
            {
                segMinY -= 4 / 2;
                segMaxY += 4 / 2;
            }

            minY = Math.min(minY, segMinY);
            maxY = Math.max(maxY, segMaxY);
            minX = Math.min(minX, segMinX);
            maxX = Math.max(maxX, segMaxX);

            // The normal is (dy, -dx) of b - a, divided by GameUtils.approxHypot of that pair
            // after scaling by 1024. Example: a (0,0), b (10,0) give dx 10, dy 0, so it points
            // along negative y.
            int dx = b0 - a0;
            int dy = b1 - a1;
            int invLength = GameUtils.approxHypot(dy, -dx);

            finalSegments[segIndex + 8] = (short) ((dy << 10) / invLength);
            finalSegments[segIndex + 9] = (short) ((-dx << 10) / invLength);

            finalSegments[segIndex + 4] = (short) segMinX;
            finalSegments[segIndex + 6] = (short) segMinY;
            finalSegments[segIndex + 5] = (short) segMaxX;
            finalSegments[segIndex + 7] = (short) segMaxY;

            finalSegments[segIndex + 0] = (short) a0;
            finalSegments[segIndex + 1] = (short) a1;
            finalSegments[segIndex + 2] = (short) b0;
            finalSegments[segIndex + 3] = (short) b1;

            segIndex += 10;
            prevIndex = i;
        }

        segments = finalSegments;

        this.minX = (short) minX;
        this.maxX = (short) maxX;
        this.minY = (short) minY;
        this.maxY = (short) maxY;

        switch (this.kind)
        {
            case 18:
            {
                time = -1L;
                phase = -1;
                return;
            }

            // Takes a new sprite id and the sheet for SubtitleBar.gameMode 0, 1 or 2; any other
            // mode keeps the previous sheet.
            case 11:
            {
                time = 0L;

                active = false;
                value = GameUtils.nextId();

                if (SubtitleBar.gameMode == 0)
                {
                    SubtitleBar.gateSheet = 7168;
                }

                if (SubtitleBar.gameMode == 1)
                {
                    SubtitleBar.gateSheet = 6144;
                }

                if (SubtitleBar.gameMode == 2)
                {
                    SubtitleBar.gateSheet = 5120;
                }

                ((BaseCanvas) PacmanCanvas.instance).loadSheet(SubtitleBar.gateSheet);
                ((BaseCanvas) PacmanCanvas.instance).setupSprite(value, SubtitleBar.gateSheet, 0);

                return;
            }

            case 14:
            {
                // The first piece of this kind claims activeIndex; each one registers a target
                // with SubtitleBar and is drawn from its box's top-left corner.
                if (activeIndex == -1)
                {
                    activeIndex = index;
                }

                SubtitleBar.addTarget();

                this.x = this.minX;
                this.y = this.minY;

                this.active = true;

                return;
            }

            case 13:
            {
                // Because hitCount is static, building any kind 13 or 2 piece clears the count for
                // all pieces.
                hitCount = 0;

                this.x = (short) ((this.maxX + this.minX) >> 1);
                this.y = (short) ((this.maxY + this.minY) >> 1);

                this.kind = (byte) kind;
                this.value = (short) GameUtils.nextId();

                return;
            }

            case 2:
            {
                hitCount = 0;

                this.x = (short) ((this.maxX + this.minX) >> 1);
                this.y = (short) ((this.maxY + this.minY) >> 1);

                this.kind = (byte) kind;
                this.value = (short) GameUtils.nextId();

                return;
            }

            case 9:
            {
                this.x = (short) ((this.maxX + this.minX) >> 1);
                this.y = (short) ((this.maxY + this.minY) >> 1);

                this.active = false;
                return;
            }

            case 12:
            {
                this.x = (short) ((this.maxX + this.minX) >> 1);
                this.y = (short) ((this.maxY + this.minY) >> 1);

                // reset makes kind 12 active with hitCount 0.
                reset();
                return;
            }

            case 6:
            {
                // Sets the static release point and a hold length of 2000; a later kind 6 piece
                // overwrites the release point.
                targetX = this.maxX;
                targetY = this.maxY;
                time = 2000L;

                break;
            }

            case 17:
            {
                // Publishes this piece's box as the lane bounds in GameScene.
                GameScene.laneMinX = this.minX;
                GameScene.laneMinY = this.minY;
                GameScene.laneMaxX = this.maxX;
                GameScene.laneMaxY = this.maxY;

                break;
            }

            case 19:
            {
                time = GameUtils.getElapsedTime();
                value = 5000;
                break;
            }
        }
    }

    public void update(Vector karts)
    {
        Kart kart;
        long now;

        switch (kind)
        {
            case 6:
            {
                now = GameUtils.getElapsedTime();

                for (int i = 0; i < karts.size(); i++)
                {
                    kart = (Kart) karts.elementAt(i);

                    // A caught kart is held still until time has passed since its caughtTime; then
                    // it is placed at the release point, made visible, given the eject velocity
                    // and marked ejected. releaseTime lets activate ignore it for 100.
                    if (kart.caught)
                    {
                        if ((now - kart.caughtTime) < time)
                        {
                            kart.clearOffsets();
                            kart.resetVelocity();
                        }
                        else
                        {
                            kart.releaseTime = now;
                            kart.caught = false;
                            kart.setPosition(targetX << 10, targetY << 10);
                            kart.visible = true;
                            kart.setVelocityScaled(ejectVelX, ejectVelY);
                            kart.setEjected(true);
                            active = false;
                            PacmanCanvas.instance.stage.resetPacManSwitches();
                        }
                    }
                }

                return;
            }

            case 2:
            {
                // Once the animation no longer reports playing, the piece goes inactive and its
                // sprite is set back up on sheet 3 * 3072.
                if (active && !((BaseCanvas) PacmanCanvas.instance).isPlaying(value, ((BaseCanvas) PacmanCanvas.instance).cycleTime))
                {
                    active = false;
                    ((BaseCanvas) PacmanCanvas.instance).setupSprite(value, 3 * 3072, 0);
                    return;
                }

                return;
            }

            case 12:
            {
                // Turns off after two hits counted in the shared hitCount.
                if (active && hitCount >= 2)
                {
                    active = false;
                    return;
                }

                return;
            }

            case 19:
            {
                ((BaseCanvas) PacmanCanvas.instance).isPlaying(value, 100);
                return;
            }

            case 11:
            {
                if (active)
                {
                    ((BaseCanvas) PacmanCanvas.instance).isPlaying(value, 100);
                }

                return;
            }

            case 13:
            {
                // Stays active until 3000 after the time that collect set.
                if (((time + 3000)) < GameUtils.getElapsedTime())
                {
                    this.active = false;
                }

                return;
            }

            case 9:
            {
                // Turns off 500 after time.
                if (active && ((GameUtils.getElapsedTime() - time) > 500L))
                {
                    active = false;
                }

                return;
            }
        }
    }

    /**
     * True only when the piece is bound and its owner covers the kart.
     */
    public final boolean touches(Kart kart)
    {
        if (owner == null || !owner.covers(kart))
        {
            return false;
        }

        return true;
    }

    /**
     * Also writes this piece's index into the binding.
     */
    public final void bind(Binding binding)
    {
        this.owner = binding;
        owner.trackIndex = index;
    }

    public final void onHit(Kart kart)
    {
        if (owner != null)
        {
            owner.apply(kart);
        }
    }

    public void reset()
    {
        switch (kind)
        {
            // Sets the sprite up again on the gate sheet, goes inactive and clears the static
            // gateEntered flag, which is shared by every piece.
            case 11:
            {
                ((BaseCanvas) PacmanCanvas.instance).setupSprite(value, SubtitleBar.gateSheet, 0);
                active = false;
                gateEntered = false;

                return;
            }

            case 12:
            {
                active = true;
                hitCount = 0;
                break;
            }
        }
    }

    /**
     * Moves end points, boxes (fields 4 and 5 by dx, 6 and 7 by dy), the overall bounds, minPoint
     * and maxPoint; normals keep their direction, and x and y are not moved.
     */
    public final void translate(int dx, int dy)
    {
        for (int i = 0; i < segments.length; i += 10)
        {
            segments[i + 0] += dx;
            segments[i + 1] += dy;

            segments[i + 2] += dx;
            segments[i + 3] += dy;

            segments[i + 4] += dx;
            segments[i + 5] += dx;

            segments[i + 6] += dy;
            segments[i + 7] += dy;
        }

        minX += dx;
        maxX += dx;

        minY += dy;
        maxY += dy;

        minPoint[0] += dx;
        minPoint[1] += dy;

        maxPoint[0] += dx;
        maxPoint[1] += dy;
    }

    public short[] getSegments()
    {
        return segments;
    }

    public void render(Graphics g, int camX, int camY)
    {
        // The anchor relative to the camera; kinds 11, 19 and 13 are drawn with only the camera
        // offset instead.
        int drawX = x - camX;
        int drawY = y - camY;

        switch (kind)
        {
            case 6:
            {
                break;
            }

            case 11:
            {
                if (active)
                {
                    // An active kind 11 piece is drawn only once 300 has passed since its time.
                    if ((GameUtils.getElapsedTime() - time) > 300L)
                    {
                        ((BaseCanvas) PacmanCanvas.instance).drawSprite(g, SubtitleBar.gateFrames, value, -camX, -camY, 0);
                    }
                }

                break;
            }

            case 17:
            {
                break;
            }

            case 12:
            {
                if (active)
                {
                    SubtitleBar.specialFrames[0].drawAt(g, drawX, drawY, 0);
                }

                break;
            }

            case 14:
            {
                // A base frame is always drawn; the overlay is frame 1 when active with
                // multiplyHits 2, frame 0 when active otherwise, and frame 2 when inactive.
                SubtitleBar.targetBaseFrames[0].drawAt(g, drawX, drawY, 0);

                if (active)
                {
                    if (ControlSprite.multiplyHits == 2)
                    {
                        SubtitleBar.targetFrames[1].drawAt(g, drawX, drawY, 0);
                    }
                    else
                    {
                        SubtitleBar.targetFrames[0].drawAt(g, drawX, drawY, 0);
                    }
                }
                else
                {
                    SubtitleBar.targetFrames[2].drawAt(g, drawX, drawY, 0);
                }

                break;
            }

            case 19:
            {
                ((BaseCanvas) PacmanCanvas.instance).drawSprite(g, SubtitleBar.spinnerFrames, value, -camX, -camY, 0);
                break;
            }

            case 2:
            {
                if (active)
                {
                    ((BaseCanvas) PacmanCanvas.instance).drawSprite(g, SubtitleBar.bumperFrames, value, drawX, drawY, 0);
                }
                else
                {
                    SubtitleBar.bumperFrames[0].drawAt(g, drawX, drawY, 0);
                }

                break;
            }

            case 13:
            {
                if (active)
                {
                    // The frame depends on whether the next layer has this same kind, and the
                    // choice is swapped in game mode 1.
                    int spriteIndex = SubtitleBar.instance.layers[index + 1].kind == kind ? 0 : 1;

                    if (SubtitleBar.gameMode == 1)
                    {
                        spriteIndex = 1 - spriteIndex;
                    }

                    SubtitleBar.kickerFrames[spriteIndex].drawAt(g, -camX, -camY, 0);
                }

                break;
            }

            case 9:
            {
                if (active)
                {
                    if (variant == 2)
                    {
                        SubtitleBar.lightFrames[0].drawAt(g, drawX, drawY, 0);
                    }
                    else
                    {
                        SubtitleBar.lightFrames[1].drawAt(g, drawX, drawY, 0);
                    }
                }

                break;
            }
        }
    }

    /**
     * Vibrates and marks the piece active for any kind; only kinds 2 and 13 add points and post a
     * message made of text 87 and the formatted points.
     */
    public final void collect(Kart kart)
    {
        PacmanCanvas.instance.vibrate(500);
        int points = 0;

        if (kind == 2)
        {
            ((BaseCanvas) PacmanCanvas.instance).setupSprite(value, 3 * 3072, points);
            points = SubtitleBar.applyMultiplier(21250 * 2);

            kart.addBonus(points);
            SubtitleBar.instance.enqueue(Messages.create(((BaseCanvas) PacmanCanvas.instance).getText(87) + " +" + GameUtils.formatWithCommas(points)));
        }

        else if (kind == 13)
        {
            points = SubtitleBar.applyMultiplier(62250);

            kart.addBonus(points);
            SubtitleBar.instance.enqueue(Messages.create(((BaseCanvas) PacmanCanvas.instance).getText(87) + " +" + GameUtils.formatWithCommas(points)));

            // Starts the 3000 window during which update keeps kind 13 active.
            time = GameUtils.getElapsedTime();
        }

        this.active = true;
    }

    /**
     * activeIndex -1 lets the next kind 14 piece built claim it again.
     */
    public static void resetCounters()
    {
        activeIndex = -1;
        doneCount = 0;
        totalCount = 0;
    }

    /**
     * Stores the opposite of its argument: setActive(true) leaves the piece inactive.
     */
    public final void setActive(boolean active)
    {
        this.active = !active;
    }

    /**
     * Retires a target for 5000 before the multiplier; when doneCount reaches totalCount,
     * ControlSprite.recordsOpen is set.
     */
    public final void finish(Kart kart)
    {
        active = false;
        SubtitleBar.dropTarget();

        kart.addBonus(SubtitleBar.applyMultiplier(5000));

        doneCount++;

        if (doneCount == totalCount)
        {
            ControlSprite.recordsOpen = true;
        }
    }

    public final boolean isInactive()
    {
        if (active)
        {
            return false;
        }

        return true;
    }

    /**
     * Catches a kart, except while the piece is active or within 100 of that kart's last release,
     * so an ejected kart is not caught again at once.
     */
    public final void activate(Kart kart)
    {
        long now = GameUtils.getElapsedTime();

        if (active)
        {
            return;
        }

        if ((now - kart.releaseTime) < 100L)
        {
            return;
        }

        // Game mode 1 also sets SubtitleBar.slotActive[1].
        if (SubtitleBar.gameMode == 1)
        {
            SubtitleBar.slotActive[1] = true;
        }

        // The kart is hidden and scores 25000 before the multiplier; the timed message, built from
        // text 68, gets this piece's time, which is 2000 for kind 6.
        kart.visible = false;
        int points = SubtitleBar.applyMultiplier(125 * 200);

        kart.addBonus(points);
        SubtitleBar.instance.enqueue(Messages.createTimed(((BaseCanvas) PacmanCanvas.instance).getText(68) + " +" + GameUtils.formatWithCommas(points), time));

        // caught and caughtTime hand the kart to the kind 6 branch of update, which holds it and
        // later releases it.
        kart.caught = true;
        kart.caughtTime = now;

        this.active = true;
    }
}
