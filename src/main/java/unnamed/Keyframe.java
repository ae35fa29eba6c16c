package unnamed;

import javax.microedition.lcdui.Graphics;

/** One pose of a flipper: its image and its shape, both moved to the flipper's place (x, y). */
public final class Keyframe extends TrackPiece {

    private final Frame image;

    public Keyframe(Frame image, int x, int y, TrackPiece shape) {
        super(-1, 1, x, y, null);
        this.image = image;
        segments = new short[shape.segments.length];
        System.arraycopy(shape.segments, 0, segments, 0, segments.length);
        minX = shape.minX;
        maxX = shape.maxX;
        minY = shape.minY;
        maxY = shape.maxY;
        minPoint = new short[]{shape.minPoint[0], shape.minPoint[1]};
        maxPoint = new short[]{shape.maxPoint[0], shape.maxPoint[1]};
        minIndex = shape.minIndex;
        maxIndex = shape.maxIndex;
        translate(x, y);
    }

    public final void render(Graphics g, int camX, int camY) {
        image.draw(g, x - camX, y - camY, 0);
    }

    // the line from the pose's leftmost to its rightmost point, in the ball's units
    public final void fillBounds(int[] line) {
        line[0] = minPoint[0] << 10;
        line[1] = minPoint[1] << 10;
        line[2] = maxPoint[0] << 10;
        line[3] = maxPoint[1] << 10;
    }
}
