import java.io.IOException;
import java.io.InputStream;

/**
 * The object table, the house and the levels, read from the resource /levels, a text of
 * whitespace-separated integers. Each table is its row count, then its rows:
 * entries (width, height, image), rooms (HitZones.regions), ladders (HitZones.ladders), then for
 * each of levels 0-6: pranks required, Woody's room and x, the neighbour's room and x, the pickup
 * spots and the drop spots (x, room, width, entry), the neighbour's route (room, x, wait, entry).
 */
final class LevelData {
    // One row width, height, image a kind of object; a negative image means none.
    static int[][] entries;
    // Per level: pranks required, Woody's room and x, the neighbour's room and x.
    static int[][] levels = new int[7][];
    static int[][][] pickups = new int[7][][];
    static int[][][] drops = new int[7][][];
    static int[][][] routes = new int[7][][];
    private static InputStream in;

    static void load() {
        open("levels");
        entries = table(3);
        HitZones.regions = table(4);
        HitZones.ladders = table(4);
        for (int i = 0; i < 7; i++) {
            levels[i] = new int[5];
            for (int j = 0; j < 5; j++) {
                levels[i][j] = next();
            }
            pickups[i] = table(4);
            drops[i] = table(4);
            routes[i] = table(4);
        }
    }

    static void open(String name) {
        in = LevelData.class.getResourceAsStream("/" + name);
    }

    /**
     * Reads the next integer of the open resource.
     */
    static int next() {
        int value = 0;
        int sign = 1;
        try {
            int c;
            do {
                c = in.read();
            } while (c >= 0 && c != '-' && (c < '0' || c > '9'));
            if (c == '-') {
                sign = -1;
                c = in.read();
            }
            for (; c >= '0' && c <= '9'; c = in.read()) {
                value = value * 10 + c - '0';
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sign * value;
    }

    /**
     * Reads a row count, then that many rows of cols integers.
     */
    static int[][] table(int cols) {
        int[][] rows = new int[next()][cols];
        for (int i = 0; i < rows.length; i++) {
            for (int j = 0; j < cols; j++) {
                rows[i][j] = next();
            }
        }
        return rows;
    }
}
