import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The music: one looping MIDI track at a time.
 */
final class Music {
    // 0 is sound on, 1 is off (the settings screen's two options).
    static int soundSetting;
    private static Player player;

    /**
     * Stops what plays and, when sound is on, loops /track.mid. Tracks 0-2 are level music, 3 the
     * failure or clear, 4 the prank event, 5 the chase.
     */
    static void play(int track) {
        stop();
        if (soundSetting != 0) {
            return;
        }
        try {
            player = Manager.createPlayer(Music.class.getResourceAsStream("/" + track + ".mid"), "audio/midi");
            player.setLoopCount(-1);
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void stop() {
        if (player != null) {
            player.close();
            player = null;
        }
    }
}
