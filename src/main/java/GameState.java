/**
 * One level being played: Woody, the neighbour on his route, and the rules between them.
 */
final class GameState {
    // offsetX, lineHeight, rowSpacing, itemsPerPage, charsPerLine, help text top
    static int[] metrics = {6, 12, 20, 5, 8, 30};
    static int frameCount;
    static boolean levelFailed;
    static boolean levelCleared;
    static int clearFrame;
    // the prank event is running
    static boolean eventActive;
    // the neighbour is chasing Woody
    static boolean chaseActive;
    // Screen top-left of the 128x80 room view. The tutorial hint box is drawn from 52, -33 of it,
    // which this keeps on the screen.
    static int anchorX = 0;
    static int anchorY = 40;
    TileMap map = new TileMap();
    Figure player;
    boolean retryPrompt;
    Figure neighbour;
    private boolean observe;
    private int pranks;
    // the pickup spot whose item is selected, or -1
    private int selected;
    // the neighbour's route step and the frames he has waited at it
    private int step;
    private int waited;

    /**
     * Runs at the top of every play frame. About 30 frames after a clear of levels 0-5 the next
     * level is opened and saved; the tutorial's end is GameCanvas's.
     */
    static void advance() {
        frameCount++;
        if (levelCleared && Progress.level != 6 && frameCount - clearFrame >= 30) {
            if (Progress.level == 5) {
                GameCanvas.setState((byte) 12);
                return;
            }
            Progress.level++;
            if (GameCanvas.maxLevel < Progress.level) {
                GameCanvas.maxLevel = Progress.level;
            }
            GameCanvas.saveGame();
            GameCanvas.setState((byte) 10);
        }
    }

    /**
     * Sets up Progress.level afresh: its spots, both figures, and nothing left of the last try.
     */
    void initLevel() {
        int[] start = LevelData.levels[Progress.level];
        Progress.pickupSpots = spots(LevelData.pickups[Progress.level]);
        Progress.dropSpots = spots(LevelData.drops[Progress.level]);
        player = new Figure();
        player.room = start[1];
        player.x = start[2];
        neighbour = new Figure();
        neighbour.room = start[3];
        neighbour.x = start[4];
        levelFailed = levelCleared = eventActive = chaseActive = false;
        retryPrompt = observe = false;
        pranks = step = waited = 0;
        selected = -1;
    }

    private static int[][] spots(int[][] rows) {
        int[][] spots = new int[rows.length][5];
        for (int i = 0; i < rows.length; i++) {
            System.arraycopy(rows[i], 0, spots[i], 0, 4);
        }
        return spots;
    }

    /**
     * The spot in state whose x range, widened by 5 px on each side, holds the figure, or -1.
     */
    private static int spotAt(int[][] spots, Figure f, int state) {
        for (int i = 0; i < spots.length; i++) {
            int[] s = spots[i];
            if (s[4] == state && s[1] == f.room && f.x >= s[0] - 5 && f.x <= s[0] + s[2] + 5) {
                return i;
            }
        }
        return -1;
    }

    void update() {
        if (retryPrompt) {
            return;
        }
        player.update(3);
        if (levelCleared) {
            return;
        }
        // setState(7) below starts the music that fits the moment and resets tick.
        if (player.action == 2) {
            if (player.timer >= 30) {
                levelFailed = true;
                retryPrompt = true;
                GameCanvas.setState((byte) 7);
            }
            return;
        }
        if (eventActive) {
            // The neighbour stops for about 40 frames of prank event.
            if (frameCount - Cutscene.startFrame >= 40) {
                eventActive = false;
                if (pranks >= LevelData.levels[Progress.level][0]) {
                    levelCleared = true;
                    clearFrame = frameCount;
                }
                GameCanvas.setState((byte) 7);
            }
            return;
        }
        Figure n = neighbour;
        int distance = Math.abs(player.x - n.x);
        if (chaseActive) {
            if (n.room != player.room) {
                chaseActive = false;
                GameCanvas.setState((byte) 7);
            } else if (distance <= 4) {
                player.setAction((byte) 2);
            } else {
                head(player.x, 4);
            }
        } else if (n.room == player.room && distance <= 40 && player.action != 10 && n.action != 10) {
            chaseActive = true;
            GameCanvas.setState((byte) 7);
        } else {
            walkRoute();
        }
        int i = spotAt(Progress.dropSpots, n, 1);
        if (i >= 0) {
            Progress.dropSpots[i][4] = 2;
            pranks++;
            chaseActive = false;
            eventActive = true;
            Cutscene.startFrame = frameCount;
            GameCanvas.setState((byte) 7);
        }
    }

    /**
     * The neighbour goes to his step's x, climbing the nearest ladder from his floor towards the
     * step's floor first, waits there, then takes the next step; the route loops.
     */
    private void walkRoute() {
        Figure n = neighbour;
        int[][] r = HitZones.regions;
        int[] s = LevelData.routes[Progress.level][step];
        int target = s[1];
        if (r[s[0]][1] != r[n.room][1]) {
            int far = Integer.MAX_VALUE;
            int ladder = 0;
            for (int i = 0; i < HitZones.ladders.length; i++) {
                int[] l = HitZones.ladders[i];
                int middle = (l[0] + l[1]) / 2;
                if (r[l[r[s[0]][1] < r[n.room][1] ? 3 : 2]][1] == r[n.room][1] && Math.abs(middle - n.x) < far) {
                    far = Math.abs(middle - n.x);
                    target = middle;
                    ladder = i;
                }
            }
            if (n.x == target && n.action != 10) {
                n.ladder = ladder;
                n.setAction((byte) 10);
            }
        } else if (n.x == target && ++waited >= s[2]) {
            waited = 0;
            step = (step + 1) % LevelData.routes[Progress.level].length;
        }
        head(target, 2);
    }

    private void head(int x, int speed) {
        neighbour.moveState = x > neighbour.x ? 1 : x < neighbour.x ? 2 : 0;
        neighbour.update(Math.min(speed, Math.abs(x - neighbour.x)));
    }

    void render() {
        Figure view = observe ? neighbour : player;
        int[] r = HitZones.regions[view.room];
        SpriteLayer.addTiles(anchorX, anchorY, r[2], r[3], r[0], r[1], 1);
        // Screen x is world x plus left; figures and arrows stand on the room's floor row.
        int left = anchorX - r[0];
        int floor = anchorY + r[3] - 16;
        arrows(Progress.pickupSpots, 0, view.room, left, floor);
        arrows(Progress.dropSpots, 8, view.room, left, floor);
        if (player.room == view.room) {
            SpriteLayer.addImage(38, left + player.x, floor, 33, (byte) 0, 3);
        }
        if (neighbour.room == view.room) {
            SpriteLayer.addImage(32, left + neighbour.x, floor, 33, (byte) 0, 3);
        }
        // The minimap: the rooms at an eighth of their size, Woody yellow, the neighbour red.
        for (int i = 0; i < HitZones.regions.length; i++) {
            int[] room = HitZones.regions[i];
            SpriteLayer.addRect((byte) 1, 4 + room[0] / 8, 4 + room[1] / 8, room[2] / 8, room[3] / 8, false, 20, 0x808080, 4);
        }
        dot(player, 0xFFFF00);
        dot(neighbour, 0xFF0000);
        SpriteLayer.addText((byte) 4, pranks + "/" + LevelData.levels[Progress.level][0], 124, 4, 24, 0xFFFFFF, 4);
        icon(LevelData.routes[Progress.level][step][3], 4, 36);
        if (selected >= 0) {
            icon(Progress.pickupSpots[selected][3], 124, 40);
        }
        if (retryPrompt) {
            SpriteLayer.addRect((byte) 1, 24, 60, 80, 40, true, 20, 0, 90);
            SpriteLayer.addText((byte) 4, "重新开始", 64, 64, 17, GameCanvas.tick == 0 ? 0xFFFF00 : 0xFFFFFF, 90);
            SpriteLayer.addText((byte) 4, "返回主菜单", 64, 82, 17, GameCanvas.tick == 1 ? 0xFFFF00 : 0xFFFFFF, 90);
        }
    }

    /**
     * An arrow (srcX 0 green, 8 red) over each open spot of the room.
     */
    private static void arrows(int[][] spots, int srcX, int room, int left, int floor) {
        for (int i = 0; i < spots.length; i++) {
            int[] s = spots[i];
            if (s[4] == 0 && s[1] == room) {
                SpriteLayer.addImageRegion(46, left + s[0] + s[2] / 2, floor - 28, srcX, 0, 8, 8, 33, (byte) 0, 2);
            }
        }
    }

    private static void dot(Figure f, int color) {
        int[] room = HitZones.regions[f.room];
        SpriteLayer.addRect((byte) 1, 3 + f.x / 8, 1 + (room[1] + room[3]) / 8, 3, 3, true, 20, color, 5);
    }

    private static void icon(int entry, int x, int anchor) {
        int[] e = LevelData.entries[entry];
        if (e[2] >= 0) {
            SpriteLayer.addImageRegion(e[2], x, 146, 0, 0, e[0], e[1], anchor, (byte) 0, 4);
        }
    }

    void handleKeyPressed(int key) {
        // No input while Woody is busy, held by a hint or caught.
        if (player.busy || player.action == 8 || player.action == 2) {
            return;
        }
        int i;
        switch (key) {
            case -2:
            case 52:
                player.moveState = 2;
                break;
            case -5:
            case 54:
                player.moveState = 1;
                break;
            case -1:
            case 50:
                // Up climbs at a ladder's lower end, else picks up at an open pickup spot.
                if (!climb(3) && (i = spotAt(Progress.pickupSpots, player, 0)) >= 0) {
                    Progress.pickupSpots[i][4] = 1;
                    selected = i;
                    player.setAction((byte) 3);
                }
                break;
            case -6:
            case 56:
                climb(2);
                break;
            case -20:
            case 53:
                // Places the selected item at an open drop spot that takes it.
                i = spotAt(Progress.dropSpots, player, 0);
                if (i >= 0 && selected >= 0 && Progress.pickupSpots[selected][3] == Progress.dropSpots[i][3]) {
                    Progress.dropSpots[i][4] = 1;
                    Progress.pickupSpots[selected][4] = 2;
                    player.setAction((byte) 4);
                    select(1);
                }
                break;
            case 49:
                select(-1);
                break;
            case 51:
                select(1);
                break;
            case 42:
                observe = !observe;
                break;
            default:
        }
    }

    void handleKeyReleased(int key) {
        switch (key) {
            case -2:
            case 52:
            case -5:
            case 54:
                player.moveState = 0;
                break;
            default:
        }
    }

    /**
     * Climbs the ladder whose end (2 upper, 3 lower) is Woody's room, when he stands at it
     * (widened by 5 px on each side).
     */
    private boolean climb(int end) {
        for (int i = 0; i < HitZones.ladders.length; i++) {
            int[] l = HitZones.ladders[i];
            if (l[end] == player.room && player.x >= l[0] - 5 && player.x <= l[1] + 5) {
                player.ladder = i;
                player.setAction((byte) 10);
                return true;
            }
        }
        return false;
    }

    /**
     * Selects the next item carried in direction dir (1 or -1), or -1 when none is carried.
     */
    private void select(int dir) {
        int n = Progress.pickupSpots.length;
        for (int k = 1; k <= n; k++) {
            int i = ((selected + dir * k) % n + n) % n;
            if (Progress.pickupSpots[i][4] == 1) {
                selected = i;
                return;
            }
        }
        selected = -1;
    }
}
