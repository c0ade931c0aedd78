/**
 * The house's tile map: tile numbers by row and column.
 */
final class TileMap {
    int[][] tiles;

    /**
     * Reads the resource /name: columns, rows, then the tile numbers.
     */
    void load(String name) {
        LevelData.open(name);
        tiles = LevelData.table(LevelData.next());
    }
}
