package unnamed;

/**
 * Makes the tile map of the PAC-MAN bonus maze (see LevelData).
 */
public final class TileMapFactory {

    /**
     * No instances; use create.
     */
    private TileMapFactory() {
    }

    // a tile map showing a window of viewWidth x viewHeight pixels
    public static TileMap create(int viewWidth, int viewHeight) {
        return new TileMap(viewWidth, viewHeight);
    }
}
