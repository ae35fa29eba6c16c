package unnamed;

/**
 * Makes the tile map of the PAC-MAN bonus maze (see LevelData).
 */
public final class TileMapFactory {

    private TileMapFactory() {
    }

    // a tile map showing a window of viewWidth x viewHeight pixels; it keeps the position in the
    // maze resource being read, because PacmanCanvas.initBoard loads the tile set (another
    // resource) before TileMap.init, which puts the position back
    public static TileMap create(int viewWidth, int viewHeight) {
        TileMap map = new TileMap(viewWidth, viewHeight);
        map.keepStream();
        return map;
    }
}
