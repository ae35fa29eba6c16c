package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One frame of art. The art is a blank placeholder: a rectangle of one flat colour at its own
 * place (x, y), with an optional text box (boxX, boxY, boxWidth, boxHeight).
 */
public final class Frame {

    public int x;

    public int y;

    public int width;

    public int height;

    public int boxX;

    public int boxY;

    public int boxWidth;

    public int boxHeight;

    public int color;

    public Frame(int x, int y, int width, int height, int color) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.color = color;
    }

    // draws the frame at its own place moved by (dx, dy)
    public final void draw(Graphics g, int dx, int dy, int anchor) {
        drawAt(g, x + dx, y + dy, anchor);
    }

    // draws the frame with its top left corner at (x, y)
    public final void drawAt(Graphics g, int x, int y, int anchor) {
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }
}
