package unnamed;

/**
 * A ramp (kind 3): its mouth is a sensor that the ball passes through; a ball that runs into the
 * mouth towards the ramp's path is taken by the ramp's Binding. The three lists are the mouth,
 * the path and the ramp's rule (its ride time where SubtitleBar.getLimit gives none, and its
 * exit speed).
 */
public final class Enemy extends TrackPiece {

    private final int[] path;

    public Enemy(SubtitleBar level, int id, int x, int y, int[] mouth, int[] path, int[] rule, int index, int limit) {
        super(id, 3, x, y, mouth);
        this.path = path;
        bind(new Binding(path, limit > 0 ? limit : rule[0], rule[1]));
    }

    public final void enter(Kart kart) {
        if (!touches(kart)
                && (long) kart.velX * (path[2] - path[0]) + (long) kart.velY * (path[3] - path[1]) > 0L) {
            onHit(kart);
        }
    }
}
