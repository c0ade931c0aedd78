/**
 * The house, shared by all levels (read by LevelData.load).
 */
final class HitZones {
    // One row x, y, width, height a room, in world pixels.
    static int[][] regions;
    // One row left, right, upper room, lower room a ladder.
    static int[][] ladders;
}
