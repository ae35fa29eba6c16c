package unnamed;

/**
 * A ramp's hold on the balls that ride it: a ball it has taken is drawn above the table and
 * carried along the ramp's path in the ramp's time, then set down at the path's end with the
 * ramp's exit speed. A ball's slot on the ramp holds how long it has ridden, -1 when it rides not.
 */
public final class Binding {

    /**
     * Index of this ramp's slot in each ball.
     */
    public int trackIndex;

    // the path's points with the first and last repeated, for the Catmull-Rom steps
    private final int[] pathX;

    private final int[] pathY;

    private final int duration;

    private final int exitSpeed;

    // the ball last carried and the frame it was carried in, so that it moves once a frame
    private Kart carried;

    private long carriedFrame;

    public Binding(int[] path, int duration, int exitSpeed) {
        int count = path.length >> 1;
        pathX = new int[count + 2];
        pathY = new int[count + 2];
        for (int i = 0; i < count + 2; i++) {
            // Clamping repeats the ends: 3 points give the 5 entries p0 p0 p1 p2 p2, so every
            // segment has a point before and after it.
            int point = Math.max(0, Math.min(count - 1, i - 1)) << 1;
            pathX[i] = path[point];
            pathY[i] = path[point + 1];
        }
        this.duration = duration;
        this.exitSpeed = exitSpeed;
    }

    public final boolean covers(Kart kart) {
        return kart.getSlot(trackIndex) >= 0;
    }

    // the ramp takes the ball
    public final void apply(Kart kart) {
        kart.setSlot(trackIndex, 0);
        kart.resetVelocity();
        kart.clearOffsets();
        kart.raiseLevel();
        PacmanCanvas.instance.stage.ramp = this;
    }

    // carries a riding ball to where its ride has come, or sets it down at the end
    public final void onContact(Kart kart) {
        int done = kart.getSlot(trackIndex);
        if (done < 0) {
            return;
        }
        // Several contacts in one frame advance the ride only once.
        if (kart != carried || carriedFrame != PacmanCanvas.lastFrameTime) {
            carried = kart;
            carriedFrame = PacmanCanvas.lastFrameTime;
            done += PacmanCanvas.frameDelta;
            kart.setSlot(trackIndex, done);
        }
        // One step per segment between consecutive path points: point count - 1.
        int steps = pathX.length - 3;
        int last = pathX.length - 2;
        if (done >= duration) {
            int dx = pathX[last] - pathX[last - 1];
            int dy = pathY[last] - pathY[last - 1];
            // At least 1, so equal last points give zero speed instead of a division by zero.
            int length = Math.max(1, GameUtils.approxHypot(dx, dy));
            // Positions are in 1/1024 pixel, hence the shift by 10.
            kart.setPosition(pathX[last] << 10, pathY[last] << 10);
            kart.velX = dx * exitSpeed / length;
            kart.velY = dy * exitSpeed / length;
            kart.lowerLevel();
            kart.fresh = true;
            kart.setSlot(trackIndex, -1);
            if (PacmanCanvas.instance.stage.ramp == this) {
                PacmanCanvas.instance.stage.ramp = null;
            }
            return;
        }
        // Progress in 1/1024 of a segment, in long to avoid overflow: done 500 of 1000 ms on 2
        // segments gives 1024, which is step 1 at t 0.
        long along = (long) done * steps * 1024L / duration;
        int step = (int) (along >> 10);
        long t = along & 1023L;
        kart.setPosition(GameUtils.interpolateCubic(pathX, step, t) << 10, GameUtils.interpolateCubic(pathY, step, t) << 10);
    }
}
