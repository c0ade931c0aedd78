import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: it shows the GameCanvas and repaints it about every 80 ms, since
 * paint is the game's clock.
 */
public final class GameMIDlet extends MIDlet implements Runnable {
    private static GameMIDlet midlet;
    private static GameCanvas canvas;
    private static boolean running;

    protected void startApp() {
        if (canvas != null) {
            return;
        }
        midlet = this;
        // x of the left and right soft-key labels
        GameCanvas.slotX = new int[]{16, 112};
        canvas = new GameCanvas();
        Display.getDisplay(this).setCurrent(canvas);
        running = true;
        new Thread(this).start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        running = false;
        Music.stop();
    }

    public void run() {
        while (running) {
            canvas.repaint();
            canvas.serviceRepaints();
            try {
                Thread.sleep(80);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    static void quit() {
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }
}
