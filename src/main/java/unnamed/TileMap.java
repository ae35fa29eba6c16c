package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * The tiles and the pac-dot sprites of the PAC-MAN bonus maze, shown through a window of the
 * view size. Rows and columns are tile rows and columns; tile 0 is empty, tile v > 0 is tile v
 * of the tile set image. Sprites sit in the tile under their pixel place, one per tile.
 */
public final class TileMap {

    public final int viewWidth;

    public final int viewHeight;

    // the maze pixel shown at the window's top left corner
    public int viewX;

    public int viewY;

    private TiledLayer layer;

    private int tileW = 1;

    private int tileH = 1;

    private int rowCount;

    private int colCount;

    private Frame[] spriteFrame = new Frame[0];

    private int[] spriteX = new int[0];

    private int[] spriteY = new int[0];

    private int[] spriteAnchor = new int[0];

    private int spriteCount;

    // per tile (row * colCount + col): sprite index + 1, 0 = none
    private short[] spriteAt;

    TileMap(int viewWidth, int viewHeight) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }

    public void init(int rows, int cols, Image tileset, int tileW, int tileH) {
        this.tileW = tileW;
        this.tileH = tileH;
        rowCount = rows;
        colCount = cols;
        layer = new TiledLayer(cols, rows, tileset, tileW, tileH);
        spriteAt = new short[rows * cols];
    }

    public void reserve(int n) {
        if (n > spriteFrame.length) {
            Frame[] frames = new Frame[n];
            int[] xs = new int[n];
            int[] ys = new int[n];
            int[] anchors = new int[n];
            System.arraycopy(spriteFrame, 0, frames, 0, spriteCount);
            System.arraycopy(spriteX, 0, xs, 0, spriteCount);
            System.arraycopy(spriteY, 0, ys, 0, spriteCount);
            System.arraycopy(spriteAnchor, 0, anchors, 0, spriteCount);
            spriteFrame = frames;
            spriteX = xs;
            spriteY = ys;
            spriteAnchor = anchors;
        }
    }

    public void set(int row, int col, int value) {
        layer.setCell(col, row, value);
    }

    public int get(int row, int col) {
        return row < 0 || col < 0 || row >= rowCount || col >= colCount ? 0 : layer.getCell(col, row);
    }

    // a sprite drawn at the pixel (x, y) of the maze (moved by the frame's own x, y)
    public void addSprite(Frame f, int x, int y, int anchor) {
        int row = y / tileH;
        int col = x / tileW;
        if (row < 0 || col < 0 || row >= rowCount || col >= colCount) {
            return;
        }
        reserve(spriteCount + 1);
        int cell = row * colCount + col;
        if (spriteAt[cell] != 0) {
            spriteFrame[spriteAt[cell] - 1] = null;
        }
        spriteFrame[spriteCount] = f;
        spriteX[spriteCount] = x;
        spriteY[spriteCount] = y;
        spriteAnchor[spriteCount] = anchor;
        spriteAt[cell] = (short) ++spriteCount;
    }

    // removes the sprite of a tile; its frame, or null if the tile had none
    public Frame eat(int row, int col) {
        if (row < 0 || col < 0 || row >= rowCount || col >= colCount || spriteAt[row * colCount + col] == 0) {
            return null;
        }
        int index = spriteAt[row * colCount + col] - 1;
        spriteAt[row * colCount + col] = 0;
        Frame f = spriteFrame[index];
        spriteFrame[index] = null;
        return f;
    }

    // shows the maze from the pixel (x, y), kept inside the maze
    public void setView(int x, int y) {
        viewX = Math.max(0, Math.min(x, colCount * tileW - viewWidth));
        viewY = Math.max(0, Math.min(y, rowCount * tileH - viewHeight));
    }

    // draws the window with its top left corner at the screen pixel (x, y); leaves the clip on it
    public void draw(Graphics g, int x, int y) {
        g.setClip(x, y, viewWidth, viewHeight);
        layer.setPosition(x - viewX, y - viewY);
        layer.paint(g);
        int dx = x - viewX;
        int dy = y - viewY;
        for (int i = 0; i < spriteCount; i++) {
            Frame f = spriteFrame[i];
            if (f != null && spriteX[i] + tileW > viewX && spriteX[i] < viewX + viewWidth
                    && spriteY[i] + tileH > viewY && spriteY[i] < viewY + viewHeight) {
                f.draw(g, dx + spriteX[i], dy + spriteY[i], spriteAnchor[i]);
            }
        }
    }
}
