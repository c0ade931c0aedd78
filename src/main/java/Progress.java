/**
 * The level being played (6 is the tutorial) and the state of its spots.
 */
final class Progress {
    static int level;
    // One row x, room, width, entry, state a spot; state 0 open, 1 taken (pickup) or armed
    // (drop), 2 used.
    static int[][] pickupSpots;
    static int[][] dropSpots;
}
