/*
 * Drives the real game frame by frame and checks it only through its static fields, the saved
 * record store and pixels read back from an offscreen image. The helpers build on each other:
 * frames paints, until paints until a condition holds, keys taps codes one frame apiece, and hold
 * keeps one key down until a condition holds. Nothing is reset between tests, so each test first
 * forces the screen it needs (menu, play) and sets fields such as GameCanvas.maxLevel itself.
 * Later tests read the save that a9, b5 and c1 write.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game under MicroEmulator without a window. GameMIDlet starts as on the phone; a form put in
 * front of its canvas stops the repaint loop, so each test paints the frames itself and presses
 * keys with the handset's codes. The tests share the one game and run in name order; the exit
 * test, which ends the MIDlet, comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    /**
     * Negative codes are the handset's soft, navigation and select keys; digits arrive as their
     * character codes, 49-56 for '1'-'8' and 42 for '*', which GameState maps to the same moves as
     * the arrows.
     */
    private static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;
    // the placeholder colours of Woody (38.png) and of the help headers
    private static final int WOODY = 0xF0DC28, MAGENTA = 0xFF00FF;
    private static GameCanvas canvas;
    /**
     * A 176x208 offscreen image that every painted frame is drawn into and that pixels reads back.
     */
    private static Image screen;

    @BeforeClass
    public static void startPhone() throws Exception {
        // The tests read and set the game's static fields directly, which relies on the MIDlet
        // running on the test's own class loader.
        Headless.main(new String[]{"--appclassloader", "system", "GameMIDlet"});
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        while (!(display.getCurrent() instanceof GameCanvas)) {
            Thread.sleep(5);
        }
        canvas = (GameCanvas) display.getCurrent();
        // Hiding the canvas moves the game to state 15, the waiting screen that any key leaves, as
        // a8 also checks.
        display.setCurrent(new Form(""));
        while (GameCanvas.screenState != 15) {
            Thread.sleep(5);
        }
        Thread.sleep(200);
        screen = Image.createImage(176, 208);
    }

    private static void frames(int n) {
        for (int i = 0; i < n; i++) {
            // Each paint call is one game frame, so n calls advance the game by n frames.
            canvas.paint(screen.getGraphics());
        }
    }

    /**
     * Paints at most `most` frames and checks done before each one, so a condition that never
     * holds fails the assert rather than hanging.
     */
    private static void until(BooleanSupplier done, int most) {
        for (int i = 0; i < most && !done.getAsBoolean(); i++) {
            frames(1);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * In play a tapped direction key sets moveState and clears it again before the frame runs, so
     * only hold makes Woody walk.
     */
    private static void keys(int... codes) {
        for (int code : codes) {
            canvas.keyPressed(code);
            canvas.keyReleased(code);
            frames(1);
        }
    }

    private static void hold(int code, BooleanSupplier done) {
        canvas.keyPressed(code);
        until(done, 400);
        canvas.keyReleased(code);
    }

    /** Counts the pixels near rgb: text is drawn antialiased. */
    private static int pixels(int rgb) {
        int[] px = new int[176 * 208];
        screen.getRGB(px, 0, 176, 0, 0, 176, 208);
        int n = 0;
        for (int p : px) {
            // far is the largest difference over the three 8-bit channels; e.g. 0xE0D030 against
            // WOODY differs by 16, 12 and 8, all under 32, so it counts.
            int far = 0;
            for (int shift = 0; shift < 24; shift += 8) {
                far = Math.max(far, Math.abs((p >> shift & 255) - (rgb >> shift & 255)));
            }
            n += far < 32 ? 1 : 0;
        }
        return n;
    }

    private static void menu() {
        // State 2 is the main menu; one frame lets it draw and take keys.
        GameCanvas.setState((byte) 2);
        frames(1);
    }

    /** Opens level select with the cursor on the level's slot, selects it and waits for play. */
    private static void play(int level) {
        // Level select puts its cursor on Progress.level's slot.
        Progress.level = level;
        GameCanvas.setState((byte) 10);
        frames(1);
        keys(SELECT);
        // Only the tutorial, level 6, starts on the first select; the other levels need a second
        // one to get past their story.
        if (level != 6) {
            keys(SELECT);
        }
        assertEquals(11, GameCanvas.screenState);
        // State 11 leads into state 7, the state GameState.update sets while a level is in play.
        until(() -> GameCanvas.screenState == 7, 60);
    }

    private static Figure woody() {
        return GameCanvas.game.player;
    }

    private static void walkTo(int x) {
        // Woody walks 3 px a frame, so the key is let go within 2 px: from 20 towards 72 he stops
        // at 71.
        hold(x > woody().x ? RIGHT : LEFT, () -> Math.abs(woody().x - x) < 3);
    }

    private static int savedLevel() throws Exception {
        RecordStore store = RecordStore.openRecordStore("gameHellSea", false);
        // The first int of record 1 is the highest open level, written by GameCanvas.saveGame.
        int level = new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt();
        store.closeRecordStore();
        return level;
    }

    @Test
    public void a1SplashesThenLoadingThenMenu() {
        // The form in front paused the first splash; any key resumes it.
        assertEquals(15, GameCanvas.screenState);
        keys(49);
        List<Byte> seen = new ArrayList<Byte>();
        int[] painted = new int[4];
        for (int i = 0; i < 200 && GameCanvas.screenState != 2; i++) {
            if (seen.isEmpty() || seen.get(seen.size() - 1) != GameCanvas.screenState) {
                seen.add(GameCanvas.screenState);
            }
            // The shift maps states -3 to 0 onto indexes 0 to 3.
            if (GameCanvas.screenState <= 0) {
                painted[GameCanvas.screenState + 3]++;
            }
            frames(1);
        }
        seen.add(GameCanvas.screenState);
        // The splashes -1 and 0 are followed by state 14, the loading screen that reads the save,
        // and then by the menu.
        assertEquals("[-1, 0, 14, 2]", seen.subList(seen.size() - 4, seen.size()).toString());
        assertTrue(seen.contains((byte) -2));
        // Each whole splash shows for 25 ticks, one a frame, and the next frame moves on.
        assertEquals(26, painted[1]);
        assertEquals(26, painted[2]);
        assertTrue(GameCanvas.game != null && LevelData.entries.length > 0);
    }

    @Test
    public void a2MainMenuCyclesAndOpens() {
        menu();
        // The menu cursor wraps: left from item 0 lands on 4, so there are five items (0 level
        // select, 1 settings, 2 help, 3 about, 4 exit).
        keys(LEFT);
        assertEquals(4, GameCanvas.tick);
        keys(54);
        assertEquals(0, GameCanvas.tick);
        keys(RIGHT, 54, 52, RIGHT);
        assertEquals(2, GameCanvas.tick);
        keys(53);
        assertEquals(5, GameCanvas.screenState);
        menu();
        keys(RIGHT, RIGHT, RIGHT, SELECT);
        assertEquals(6, GameCanvas.screenState);
        menu();
        keys(RIGHT, SELECT);
        assertEquals(4, GameCanvas.screenState);
        menu();
        keys(LEFT, SELECT);
        assertEquals(13, GameCanvas.screenState);
        menu();
        keys(SELECT);
        assertEquals(10, GameCanvas.screenState);
    }

    @Test
    public void a3SoundSettingStoredAndReturns() {
        menu();
        keys(RIGHT, SELECT);
        assertEquals(0, GameCanvas.tick);
        // Down, down, up from 0 ending on 1 shows the two sound options wrap rather than clamp.
        keys(DOWN, DOWN, UP);
        assertEquals(1, GameCanvas.tick);
        keys(SELECT);
        assertEquals(1, Music.soundSetting);
        assertEquals(2, GameCanvas.screenState);
        keys(RIGHT, SELECT);
        assertEquals(1, GameCanvas.tick);
        // The settings cursor opens on the stored setting; '8' and '5' move it and confirm, like
        // down and select.
        keys(56, 53);
        assertEquals(0, Music.soundSetting);
    }

    @Test
    public void a4HelpPagesClampAndShowTwoMagentaHeaders() {
        menu();
        keys(RIGHT, RIGHT, SELECT);
        int headers = pixels(MAGENTA) > 0 ? 1 : 0;
        int last = -1;
        // Right is pressed until the page stops changing, so last is the final page and the pages
        // clamp there.
        while (last != GameCanvas.tick) {
            last = GameCanvas.tick;
            keys(RIGHT);
            headers += last != GameCanvas.tick && pixels(MAGENTA) > 0 ? 1 : 0;
        }
        assertTrue(last > 2);
        assertEquals(2, headers);
        // One left more than there are pages shows the first page clamps as well.
        for (int i = 0; i <= last; i++) {
            keys(LEFT);
        }
        assertEquals(0, GameCanvas.tick);
        keys(SOFT_LEFT);
        assertEquals(2, GameCanvas.screenState);
    }

    @Test
    public void a5AboutScrollsAgainAndReturns() {
        menu();
        keys(LEFT, LEFT, SELECT);
        assertEquals(6, GameCanvas.screenState);
        // tick climbs past 100 and then falls below 5, so the text scrolls again from the top.
        until(() -> GameCanvas.tick > 100, 200);
        until(() -> GameCanvas.tick < 5, 100);
        keys(SOFT_RIGHT);
        assertEquals(2, GameCanvas.screenState);
    }

    @Test
    public void a6LevelSelectStopsAtLastOpenSlotAndShowsStory() {
        GameCanvas.maxLevel = 1;
        Progress.level = -1;
        menu();
        keys(SELECT);
        // Slot i holds level i - 1 and slot 0 the tutorial, so with maxLevel 1 the cursor stops at
        // slot 2.
        keys(RIGHT, RIGHT, RIGHT, RIGHT);
        assertEquals(2, GameCanvas.tick);
        keys(LEFT, 54, SELECT);
        assertEquals(1, Progress.level);
        // Choosing a level opens its story at page 0; soft-left goes back to level select with the
        // cursor on that level's slot.
        assertEquals(0, GameCanvas.tick);
        for (int i = 0; i < 30; i++) {
            keys(RIGHT);
        }
        assertTrue(GameCanvas.tick > 1);
        keys(LEFT);
        keys(SOFT_LEFT);
        assertEquals(2, GameCanvas.tick);
        keys(SOFT_LEFT);
        assertEquals(2, GameCanvas.screenState);
    }

    @Test
    public void a8InterruptionResumesScreenAsItWas() {
        menu();
        keys(RIGHT, RIGHT, SELECT, RIGHT);
        canvas.hideNotify();
        // Two hides in a row must still return to the help screen on page 1, not to the waiting
        // state.
        canvas.hideNotify();
        frames(3);
        assertEquals(15, GameCanvas.screenState);
        keys(50);
        assertEquals(5, GameCanvas.screenState);
        assertEquals(1, GameCanvas.tick);
    }

    @Test
    public void a9ProgressIsSavedAndReadAtStart() throws Exception {
        GameCanvas.maxLevel = 3;
        GameCanvas.saveGame();
        GameCanvas.maxLevel = 0;
        GameCanvas.setState((byte) 14);
        until(() -> GameCanvas.screenState == 2, 30);
        assertEquals(3, GameCanvas.maxLevel);
        // The loading screen sets both maxLevel and Progress.level from the save; with no store
        // maxLevel becomes -1.
        assertEquals(3, Progress.level);
        RecordStore.deleteRecordStore("gameHellSea");
        GameCanvas.setState((byte) 14);
        until(() -> GameCanvas.screenState == 2, 30);
        assertEquals(-1, GameCanvas.maxLevel);
    }

    @Test
    public void b1LevelLoadsIntoPlay() {
        play(0);
        assertEquals(0, woody().room);
        assertEquals(20, woody().x);
    }

    @Test
    public void b2WoodyWalksTheFloorAndClimbsOnlyAtLadderEnds() {
        play(0);
        canvas.keyPressed(LEFT);
        frames(15);
        canvas.keyReleased(LEFT);
        // Six steps of 3 px take him from 20 to 2; the next step, to -1, finds no room on his
        // floor, so he stays.
        assertEquals(2, woody().x);
        walkTo(72);
        // Room 0 is not the lower end of this ladder, so up does nothing; the 8-frame climb fits
        // in the 10 frames waited.
        keys(UP);
        frames(10);
        assertEquals(0, woody().room);
        keys(DOWN);
        assertEquals(10, woody().action);
        frames(10);
        assertEquals(3, woody().room);
        keys(DOWN);
        frames(10);
        assertEquals(3, woody().room);
        keys(56);
        keys(UP);
        frames(10);
        assertEquals(0, woody().room);
        hold(RIGHT, () -> woody().room == 1);
    }

    @Test
    public void b3OnlyTheItemASpotTakesIsPlaced() {
        play(2);
        walkTo(100);
        keys(50);
        frames(8);
        assertEquals(1, Progress.pickupSpots[0][4]);
        walkTo(300);
        // Up picks up here because no ladder end is near x 300, so climb fails first.
        keys(UP);
        frames(8);
        assertEquals(1, Progress.pickupSpots[1][4]);
        // Drop spot 0 in room 1 takes pickup 0's item; pickup 1's is selected.
        woody().room = 1;
        woody().x = 225;
        keys(SELECT);
        assertEquals(0, Progress.dropSpots[0][4]);
        // 49, 51, 49 cycles the selection between the two carried items and ends on pickup 0, the
        // one this drop spot takes.
        keys(49, 51, 49, SELECT);
        frames(8);
        assertEquals(1, Progress.dropSpots[0][4]);
        assertEquals(2, Progress.pickupSpots[0][4]);
    }

    @Test
    public void b4NeighbourClimbsToHisStepAndObserveFollowsHim() {
        play(0);
        Figure neighbour = GameCanvas.game.neighbour;
        assertEquals(4, neighbour.room);
        until(() -> neighbour.room == 1 && neighbour.x == 200, 600);
        frames(1);
        // Woody is still in room 0 while the neighbour is in room 1, so in observe mode he is not
        // drawn.
        assertTrue(pixels(WOODY) > 0);
        keys(42);
        assertEquals(0, pixels(WOODY));
        keys(42);
        assertTrue(pixels(WOODY) > 0);
    }

    @Test
    public void b5PrankClearsLevelAndOpensNext() throws Exception {
        GameCanvas.maxLevel = 0;
        play(0);
        walkTo(72);
        keys(DOWN);
        frames(10);
        walkTo(24);
        keys(UP);
        frames(8);
        walkTo(72);
        keys(UP);
        frames(10);
        walkTo(200);
        keys(SELECT);
        frames(8);
        // Woody walks away; the prank fires when the neighbour's route crosses the armed drop
        // spot.
        walkTo(60);
        until(() -> GameState.eventActive, 400);
        until(() -> GameState.levelCleared, 60);
        until(() -> GameCanvas.screenState == 10, 40);
        // After the clear, the cursor sits on slot 2, level 1's slot, and the save holds 1.
        assertEquals(2, GameCanvas.tick);
        assertEquals(1, savedLevel());
    }

    @Test
    public void b6CaughtThenRetryOrMainMenu() {
        play(0);
        walkTo(72);
        keys(DOWN);
        frames(10);
        // The chase starts once both are in one room within 40 px; 30 frames after the catch the
        // retry prompt shows.
        hold(RIGHT, () -> GameState.chaseActive);
        until(() -> GameCanvas.game.retryPrompt, 100);
        assertEquals(2, woody().action);
        // Soft-left does not leave the prompt; down moves its cursor to item 1, the main menu.
        keys(SOFT_LEFT, DOWN);
        assertEquals(7, GameCanvas.screenState);
        assertEquals(1, GameCanvas.tick);
        keys(UP, SELECT);
        until(() -> GameCanvas.screenState == 7, 60);
        assertEquals(0, woody().room);
        assertFalse(GameCanvas.game.retryPrompt);
        walkTo(72);
        keys(DOWN);
        frames(10);
        hold(RIGHT, () -> GameState.chaseActive);
        until(() -> GameCanvas.game.retryPrompt, 100);
        keys(DOWN, SELECT);
        assertEquals(2, GameCanvas.screenState);
    }

    @Test
    public void b7PauseAndPauseMenu() {
        play(1);
        keys(SOFT_LEFT);
        assertEquals(9, GameCanvas.screenState);
        keys(SOFT_LEFT);
        assertEquals(7, GameCanvas.screenState);
        canvas.hideNotify();
        // After a hide, the first frame shows the pause menu, state 3, whose first item returns to
        // play.
        keys(RIGHT);
        assertEquals(3, GameCanvas.screenState);
        keys(SELECT);
        assertEquals(7, GameCanvas.screenState);
        keys(SOFT_RIGHT, RIGHT, SELECT, SELECT);
        assertEquals(3, GameCanvas.screenState);
        keys(LEFT, SELECT);
        assertEquals(2, GameCanvas.screenState);
    }

    @Test
    public void b8ClearingTheLastLevelShowsAllClear() {
        play(5);
        walkTo(30);
        // Every drop spot is armed by hand, so the neighbour's route only has to cross one of
        // them.
        for (int[] spot : Progress.dropSpots) {
            spot[4] = 1;
        }
        until(() -> GameState.levelCleared, 1500);
        // Clearing level 5 shows the all-clear screen, state 12, then the main menu instead of
        // level select.
        until(() -> GameCanvas.screenState == 12, 40);
        until(() -> GameCanvas.screenState == 2, 30);
    }

    @Test
    public void c1TutorialPlaysThroughToLevelZero() throws Exception {
        GameCanvas.maxLevel = -1;
        menu();
        // With maxLevel -1, six lefts put the cursor on slot 0, the tutorial.
        keys(SELECT, LEFT, LEFT, LEFT, LEFT, LEFT, LEFT, SELECT);
        until(() -> GameCanvas.triggered, 80);
        // Each hint holds Woody until select or '5' confirms it.
        for (int stage = 0; stage < 3; stage++) {
            keys(stage == 1 ? 53 : SELECT);
            hold(RIGHT, () -> GameCanvas.triggered);
        }
        assertEquals(3, GameCanvas.stage);
        keys(SELECT);
        keys(UP);
        frames(8);
        walkTo(72);
        keys(DOWN);
        frames(10);
        hold(RIGHT, () -> GameCanvas.triggered);
        assertEquals(5, woody().room);
        keys(SELECT);
        keys(SELECT);
        frames(8);
        walkTo(200);
        until(() -> GameCanvas.triggered, 1200);
        assertEquals(5, GameCanvas.stage);
        keys(SELECT);
        assertEquals(10, GameCanvas.screenState);
        assertEquals(1, GameCanvas.tick);
        // Finishing the tutorial opens level 0, saves it and sets the cursor on its slot.
        assertEquals(0, GameCanvas.maxLevel);
        assertEquals(0, savedLevel());
    }

    @Test
    public void z9ExitConfirmReturnsOrQuits() {
        menu();
        keys(LEFT, SELECT);
        keys(SOFT_LEFT);
        assertEquals(2, GameCanvas.screenState);
        // Soft-left cancels the exit prompt; soft-right quits, so GameMIDlet is no longer the
        // current MIDlet.
        keys(LEFT, SELECT, SOFT_RIGHT);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
    }
}
