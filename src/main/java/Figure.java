/**
 * Woody or the neighbour: where he stands in the house and what he is doing.
 */
final class Figure {
    int room;
    // world x of his middle
    int x;
    // 0 still, 1 right, 2 left
    int moveState;
    // true during pick-up, place and climb
    boolean busy;
    // 0 stand, 1 walk, 2 caught, 3 pick up, 4 place, 8 held while a tutorial hint shows, 9 stand
    // after a hint, 10 climb
    byte action;
    // the action taken when a hint lets him go
    byte queuedAction;
    // frames since the action began
    int timer;
    // the ladder being climbed
    int ladder;

    void setAction(byte next) {
        action = next;
        busy = next == 3 || next == 4 || next == 10;
        timer = 0;
    }

    /**
     * One frame: ends a timed action when its frames are up, or walks up to speed px the way
     * moveState points, along his floor. room follows x.
     */
    void update(int speed) {
        timer++;
        switch (action) {
            case 2:
                return;
            case 8:
                if (!GameCanvas.triggered) {
                    setAction(queuedAction);
                }
                return;
            case 3:
            case 4:
                if (timer >= 6) {
                    setAction((byte) 0);
                }
                return;
            case 10:
                // A climb takes 8 frames and ends at the ladder's other end.
                if (timer >= 8) {
                    int[] l = HitZones.ladders[ladder];
                    room = room == l[2] ? l[3] : l[2];
                    setAction((byte) 0);
                }
                return;
            default:
        }
        if (moveState == 0) {
            if (action == 1) {
                setAction((byte) 0);
            }
            return;
        }
        if (action != 1) {
            setAction((byte) 1);
        }
        int next = moveState == 1 ? x + speed : x - speed;
        int[][] r = HitZones.regions;
        // The rooms of his floor share its y; past the floor's ends he stops.
        for (int i = 0; i < r.length; i++) {
            if (r[i][1] == r[room][1] && next >= r[i][0] && next < r[i][0] + r[i][2]) {
                x = next;
                room = i;
                return;
            }
        }
    }
}
