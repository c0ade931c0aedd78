/**
 * The timed sequences: the loading bar, and the frame at which the running sequence began.
 */
final class Cutscene {
    static int startFrame;

    /**
     * Draws the loading bar, 100x6 and centred on x, y, filled tick/total.
     */
    static void drawProgress(int tick, int total, int x, int y) {
        SpriteLayer.addRect((byte) 1, x - 50, y - 3, 100, 6, false, 20, 0xFFFFFF, 100);
        SpriteLayer.addRect((byte) 1, x - 50, y - 3, 100 * tick / total, 6, true, 20, 0xFFFFFF, 100);
    }
}
