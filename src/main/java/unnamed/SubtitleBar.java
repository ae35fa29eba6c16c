/*
 * Runs the bottom panel that shows either the score or timed text messages, and holds the per-mode
 * table data. enqueue feeds a message queue, and draw expires the shown text once its duration
 * passes, then takes the next message. An interrupting pending message comes before the oldest
 * queued one. Static state keyed by gameMode gives resource ids, slot sprites (initSlots must run
 * before loadSlots) and a count of placed versus standing targets. loadBackground fills the
 * overlay frames and placement tables that drawSprite redraws only where they overlap a kart's
 * swept bounding box.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class SubtitleBar {

    /**
     * resetActors indexes this by the stage's slot indexes and casts those entries to
     * ControlSprite, and updateLayers resets every entry.
     */
    public TrackPiece[] layers;

    /**
     * Start x for scrolling text: baseX minus the text width, so wide text begins entirely left of
     * the panel.
     */
    private int scrollOffset;

    /**
     * An interrupting message waiting for draw to show it; it takes precedence over the queue and,
     * while set, makes enqueue drop non-interrupting messages.
     */
    private Messages pendingSubtitle;

    /**
     * Time the current text started, or -1 when nothing is shown.
     */
    private long displayStart;

    /**
     * FIFO of Messages that enqueue keeps to at most seven entries.
     */
    private Vector queue;

    /**
     * Taken from the panel's box; baseY sits one pixel below the box top.
     */
    private int baseX, baseY;

    private int textWidth;

    private String currentText;

    public Frame panel;

    private int panelW, panelH;

    public int bonusPoints;

    /**
     * How long the current text stays, or -1 when idle.
     */
    private long currentDuration;

    public static int gameMode;

    public static int resourceId;

    /**
     * slotIds, slotOffsets and slotActive are parallel arrays of the same length, built by
     * initSlots.
     */
    public static int[] slotIds = null;

    public static int[] slotOffsets = null;

    public static boolean[] slotActive = null;

    public static int flagE = 0;

    public static int flagOne = 1;

    public static int flagZero = 0;

    private static int targetsPlaced;

    private static int targetsStanding;

    public static int cornerSlot = 2;

    public int frameCount;

    public long lastTime = 0;

    public static int gateSheet;

    public static SubtitleBar instance;

    public int table1OverlayAnim;

    public int table1UpperOverlayAnim;

    public int overlayAnim;

    public short[] overlayPlacements;

    public int overlayCount;

    public short[] upperOverlayPlacements;

    public int upperOverlayCount;

    public static Frame[] bumperFrames = null;

    public static Frame[] switchFrames = null;

    public static Frame[] lightFrames = null;

    public static Frame[] flipperFrames = null;

    public static Frame[] gateFrames = null;

    public static Frame[] kickerFrames = null;

    public static Frame[] specialFrames = null;

    public static Frame[] table1OverlayFrames = null;

    public static Frame[] table1UpperOverlayFrames = null;

    public static Frame[] targetFrames = null;

    public static Frame[] targetBaseFrames = null;

    public static Frame[] table3OverlayFrames = null;

    public static Frame[] spinnerFrames = null;

    public static Frame[] table2OverlayFrames = null;

    public int firstLight;

    public int lightCount;

    public static PacmanCanvas getGame() {
        return PacmanCanvas.instance;
    }

    public final void resetActors() {
        if (gameMode == 2) {
            return;
        }

        int[] slotIndexes = getGame().stage.slots;
        for (int i1 = 0; i1 < slotIndexes.length; i1++) {
            ControlSprite entity = (ControlSprite) layers[slotIndexes[i1]];
            entity.released = false;
        }
    }

    /**
     * PacmanCanvas.instance is assigned before the mode 1 branch, which reads bytes through it,
     * and restart runs last so the queue exists before clearAll empties it.
     */
    public SubtitleBar(int mode, PacmanCanvas game) {
        instance = this;

        queue = new Vector();

        gameMode = mode;

        PacmanCanvas.instance = game;

        if (mode == 1) {
            // The panel is the first frame of resource 14339; mode 1 decodes it with extra bytes
            // from resource 14348.
            panel = ((BaseCanvas) game).decodeFrames(14339, ((BaseCanvas) PacmanCanvas.instance).loadBytes(14348))[0];
        } else {
            panel = ((BaseCanvas) game).loadFrames(14339)[0];
        }

        panelW = panel.boxWidth;

        panelH = panel.boxHeight;

        baseX = panel.boxX;

        baseY = panel.boxY + 1;

        restart();
    }

    /**
     * Outside mode 2, targetsStanding starts at 1 while none are placed, so allTargetsDown stays
     * false until a drop or raiseTargets brings it to zero.
     */
    public final void restart() {
        clearAll();

        frameCount = 0;

        targetsPlaced = 0;

        if (gameMode == 2) {
            targetsStanding = 0;
        } else {
            targetsStanding = 1;
        }
    }

    /**
     * Stands all targets up again.
     */
    public static void raiseTargets() {
        // Any surplus from restart's starting value is discarded, so standing equals placed after
        // this call.
        targetsStanding = targetsPlaced;
    }

    public static void addTarget() {
        targetsPlaced++;
        targetsStanding++;
    }

    /**
     * Never goes below zero, so extra drops are ignored.
     */
    public static void dropTarget() {
        if (targetsStanding > 0) {
            targetsStanding--;
        }
    }

    public static boolean allTargetsDown() {
        return targetsStanding == 0;
    }

    public final int getPanelHeight() {
        return panel.height;
    }

    public static int getMode() {
        return gameMode;
    }

    /**
     * Modes 0 and 2 give 2500 for limit 0 and 1800 otherwise; other modes give 4000 for limit 0
     * and 0 for anything else.
     */
    public static int getLimit(int limit) {
        int result = 0;
        if (gameMode == 0 || gameMode == 2) {
            if (limit == 0) {
                result = 2500;
            } else {
                result = 1800;
            }
        } else if (limit == 0) {
            result = 4000;
        }
        return result;
    }

    public static int getMainResourceId() {
        if (gameMode == 0) {
            return 14350;
        }

        if (gameMode == 1) {
            return 14351;
        }

        // Any mode other than 0, 1 or 2 yields 0, as do the texture id getters below.
        return gameMode == 2 ? 14349 : 0;
    }

    /**
     * Mode 0 uses offsets {0,1,2} of sheet 14338; mode 1 uses {1,0,3,5} of sheet 14336. Each slot
     * gets a fresh id from GameUtils.nextId, and slotActive starts all false until loadSlots sets
     * it.
     */
    public static void initSlots() {
        if (gameMode == 2) {
            slotIds = null;
            return;
        }

        if (gameMode == 0) {
            resourceId = 14338;
            int[] offsets = new int[3];
            offsets[1] = 1;
            offsets[2] = 2;
            slotOffsets = offsets;
        } else if (gameMode == 1) {
            resourceId = 14336;
            int[] offsets = new int[4];
            offsets[0] = 1;
            offsets[2] = 3;
            offsets[3] = 5;
            slotOffsets = offsets;
        }

        slotIds = new int[slotOffsets.length];
        for (int i1 = 0; i1 < slotIds.length; i1++) {
            slotIds[i1] = GameUtils.nextId();
        }

        slotActive = new boolean[slotIds.length];
    }

    /**
     * Relies on resourceId and the slot arrays from initSlots for the same mode.
     */
    public static void loadSlots(PacmanCanvas game) {
        if (gameMode == 2) {
            return;
        }

        ((BaseCanvas) game).loadSheet(resourceId);

        for (int i1 = 0; i1 < slotIds.length; i1++) {
            slotActive[i1] = true;
            ((BaseCanvas) game).setupSprite(slotIds[i1], resourceId, slotOffsets[i1]);
        }
    }

    public static int getPrimaryTextureId() {
        if (gameMode == 0) {
            return 7172;
        }

        if (gameMode == 1) {
            return 6149;
        }

        return gameMode == 2 ? 5124 : 0;
    }

    public static int getSecondaryTextureId() {
        if (gameMode == 0) {
            return 7169;
        }

        if (gameMode == 1) {
            return 6145;
        }

        return gameMode == 2 ? 5121 : 0;
    }

    /**
     * Called each frame. For example, a message with duration 3000 shown at time 10000 is cleared
     * on the first draw at or after 13000, and the next message is picked up in the same call.
     */
    public final void draw(Graphics graphics, GameScene scene) {
        long now;
        now = GameUtils.getElapsedTime();

        if (now - displayStart >= currentDuration) {
            currentDuration = -1;
            displayStart = -1;
            currentText = null;
        }

        // The pending interrupting message wins over the queue; the oldest queued entry is taken
        // next.
        if (currentText == null) {
            Messages next = null;

            if (pendingSubtitle != null) {
                next = pendingSubtitle;
                pendingSubtitle = null;
            } else if (queue.size() > 0) {
                next = (Messages)queue.elementAt(0);
                queue.removeElementAt(0);
            }

            if (next != null) {
                currentText = next.getText();
                displayStart = now;
                currentDuration = next.duration;

                textWidth = ((BaseCanvas) PacmanCanvas.instance).stringWidth(currentText);
                // Width is measured once here and reused for every frame of this message.
                scrollOffset = baseX - textWidth;
            }
        }

        panel.draw(graphics, 0, 0, 0);

        PacmanCanvas.loadSpriteSet(PacmanCanvas.instance, 3);

        // The comma-formatted score is centred on x 120 only while no message is showing.
        if (currentText == null) {
            ((BaseCanvas) PacmanCanvas.instance).drawText(graphics,
                                          GameUtils.formatWithCommas(scene.points),
                                          120, baseY, 17);
        }

        if (currentText != null) {
            int offset = 0;
            int x;
            if (textWidth > panelW) {
                // Text wider than the panel scrolls across the clipped area
                graphics.setClip(baseX, baseY, panelW, panelH);
                int elapsed = (int)(GameUtils.getElapsedTime() - displayStart);
                // x moves from scrollOffset toward the panel's right edge, baseX + panelW, driven
                // by the time elapsed out of the message duration.
                x = GameUtils.interpolate(scrollOffset, (int)currentDuration, baseX + panelW, 0, elapsed);
            } else {
                // Shift binds looser than subtraction, so this is half the spare width; panelW 100
                // and textWidth 60 give baseX + 20.
                x = baseX + (panelW - textWidth >> 1);
            }

            ((BaseCanvas) PacmanCanvas.instance).drawText(graphics, currentText, x, baseY, 0);
        }
    }

    /**
     * An interrupting message wipes the current text, the pending slot and the queue, then becomes
     * pending. Otherwise the oldest entries are dropped until six remain, then the new one is
     * appended, giving seven at most.
     */
    public final void enqueue(Messages message) {
        if (message.interrupts) {
            clearAll();
            pendingSubtitle = message;
            return;
        }

        if (pendingSubtitle == null) {
            while (queue.size() > 6) {
                queue.removeElementAt(0);
            }

            queue.addElement(message);
        }
    }

    /**
     * The -1 values mark nothing shown; draw's expiry test keeps the state empty until a new
     * message arrives.
     */
    public final void clearAll() {
        currentText = null;
        pendingSubtitle = null;
        queue.removeAllElements();
        currentDuration = -1;
        displayStart = -1;
    }

    public final void addBonus(int amount) {
        bonusPoints += amount;
    }

    /**
     * Draws the first count Karts of the vector, so count must not exceed its size; offsets are
     * negated into screen space and extra is passed through.
     */
    public static void drawAll(Graphics graphics, Vector vector, int offsetX, int offsetY, int count, int extra) {
        for (int i1 = 0; i1 < count; i1++) {
            Kart entity = (Kart)vector.elementAt(i1);
            entity.draw(graphics, -offsetX, -offsetY, extra);
        }
    }

    /**
     * Positions and velocities are fixed point with 10 fractional bits. The box covers this step's
     * movement plus twice the radius on each side, in screen space. For example, posX 204800 (200
     * px), velX -2048, radius 5 and offsetX 50 give left 198 - 10 - 50 = 138 and right 200 + 10 -
     * 50 = 160.
     */
    public final void drawSprite(Graphics graphics, int offsetX, int offsetY, Kart kart) {

        int left = ((kart.posX + (kart.velX < 0 ? kart.velX : 0)) >> 10) - (kart.radius << 1) - offsetX;

        int top = ((kart.posY + (kart.velY < 0 ? kart.velY : 0)) >> 10) - (kart.radius << 1) - offsetY;

        int right = ((kart.posX + (kart.velX > 0 ? kart.velX : 0)) >> 10) + (kart.radius << 1) - offsetX;

        int bottom = ((kart.posY + (kart.velY > 0 ? kart.velY : 0)) >> 10) + (kart.radius << 1) - offsetY;

        switch (gameMode) {
            case 0:
                // Mode 0 draws its lower overlay list first, then the upper one, so the upper list
                // lands on top.
                drawBatch(graphics, 0, 0, left, top, right, bottom, offsetX, offsetY);
                drawBatch(graphics, 0, 1, left, top, right, bottom, offsetX, offsetY);
                break;
            case 1:
                drawBatch(graphics, 1, 0, left, top, right, bottom, offsetX, offsetY);
                break;
            case 2:
                drawBatch(graphics, 2, 0, left, top, right, bottom, offsetX, offsetY);
                break;
        }
    }

    /**
     * listType picks the table's frames, and variant picks lower or upper in mode 0. Frames are
     * shared, so each placement overwrites the frame's x and y before the overlap test against the
     * box.
     */
    private void drawBatch(Graphics graphics, int listType, int variant, int minX, int minY, int maxX, int maxY, int offsetX, int offsetY) {
        Frame[] frames = null;
        short[] quads = null;
        int quadCount = 0;
        if (listType == 0) {
            if (variant == 0) {
                frames = table1OverlayFrames;
                quads = overlayPlacements;
                quadCount = overlayCount;
            } else {
                frames = table1UpperOverlayFrames;
                quads = upperOverlayPlacements;
                quadCount = upperOverlayCount;
            }
        } else if (listType == 1) {
            frames = table2OverlayFrames;
            quads = overlayPlacements;
            quadCount = overlayCount;
        } else {
            frames = table3OverlayFrames;
            quads = overlayPlacements;
            quadCount = overlayCount;
        }

        // Each entry takes four shorts: frame index, x, y and one unused value
        for (int index = 0; index < (quadCount << 2); index += 4) {
            // Reads 4 * quadCount shorts, so the count must fit the array; the 400-short buffers
            // from loadBackground hold 100 entries.
            short frameIndex = quads[index];
            frames[frameIndex].x = quads[index + 1];
            frames[frameIndex].y = quads[index + 2];

            // Standard rectangle overlap in screen coordinates; frames touching the box only at an
            // edge are skipped.
            if (frames[frameIndex].x - offsetX < maxX && minX < frames[frameIndex].x - offsetX + frames[
                    frameIndex].width && frames[
                    frameIndex].y - offsetY < maxY && minY < frames[frameIndex].y - offsetY + frames[
                    frameIndex].height) {
                frames[frameIndex].draw(graphics, -offsetX, -offsetY, 0);
            }
        }
    }

    public static void loadExtraFrames() {
        bumperFrames = ((BaseCanvas) PacmanCanvas.instance).loadFrames(9218);
        ((BaseCanvas) PacmanCanvas.instance).loadSheet(9216);
    }

    public static void releaseExtraFrames() {
        bumperFrames = null;
    }

    /**
     * For each mode it loads the overlay frames and sheet and registers a sprite under a fresh id.
     * It then reads placement shorts into 400-short buffers, whose returned counts drawBatch uses
     * as entry counts.
     */
    public final void loadBackground() {
        if (gameMode == 0) {
            table1OverlayFrames = ((BaseCanvas) PacmanCanvas.instance).loadFrames(10249);
            ((BaseCanvas) PacmanCanvas.instance).loadSheet(10244);
            table1UpperOverlayFrames = ((BaseCanvas) PacmanCanvas.instance).loadFrames(10248);
            ((BaseCanvas) PacmanCanvas.instance).loadSheet(10243);
            table1OverlayAnim = GameUtils.nextId();
            ((BaseCanvas) PacmanCanvas.instance).setupSprite(table1OverlayAnim, 10244, 0);
            table1UpperOverlayAnim = GameUtils.nextId();
            ((BaseCanvas) PacmanCanvas.instance).setupSprite(table1UpperOverlayAnim, 10243, 0);
            overlayPlacements = new short[400];
            upperOverlayPlacements = new short[400];
            overlayCount = ((BaseCanvas) PacmanCanvas.instance).readShorts(overlayPlacements, table1OverlayAnim, 0);
            upperOverlayCount = ((BaseCanvas) PacmanCanvas.instance).readShorts(upperOverlayPlacements, table1UpperOverlayAnim, 0);
        } else if (gameMode == 2) {
            table3OverlayFrames = ((BaseCanvas) PacmanCanvas.instance).loadFrames(10247);
            ((BaseCanvas) PacmanCanvas.instance).loadSheet(10242);
            overlayAnim = GameUtils.nextId();
            ((BaseCanvas) PacmanCanvas.instance).setupSprite(overlayAnim, 10242, 0);
            overlayPlacements = new short[400];
            overlayCount = ((BaseCanvas) PacmanCanvas.instance).readShorts(overlayPlacements, overlayAnim, 0);
        } else if (gameMode == 1) {
            table2OverlayFrames = ((BaseCanvas) PacmanCanvas.instance).loadFrames(10246);
            ((BaseCanvas) PacmanCanvas.instance).loadSheet(10241);
            overlayAnim = GameUtils.nextId();
            ((BaseCanvas) PacmanCanvas.instance).setupSprite(overlayAnim, 10241, 0);
            overlayPlacements = new short[400];
            overlayCount = ((BaseCanvas) PacmanCanvas.instance).readShorts(overlayPlacements, overlayAnim, 0);
        }
    }

    public final void releaseBackground() {
        table1OverlayFrames = null;
        table1UpperOverlayFrames = null;
        table2OverlayFrames = null;
        overlayPlacements = null;
        upperOverlayPlacements = null;
    }

    /**
     * Calls reset on every layer in order; layers must be set first.
     */
    public final void updateLayers() {
        TrackPiece[] pieces = layers;
        for (int i1 = 0; i1 < pieces.length; i1++) {
            pieces[i1].reset();
        }
    }

    /**
     * Phase 0 doubles, 1 quadruples and 2 multiplies by eight, so 500 in phase 1 becomes 2000; any
     * other phase returns the value unchanged.
     */
    public static int applyMultiplier(int value) {
        switch (ControlSprite.multiplyPhase) {
            case 0:
                return value * 2;
            case 1:
                return value * 4;
            case 2:
                return value * 8;
            default:
                return value;
        }
    }
}
