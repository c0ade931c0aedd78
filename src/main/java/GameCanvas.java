/*
 * Runs the game's screens on a MIDP Canvas as a state machine keyed by the byte screenState, with
 * one shared tick counter. setState enters a screen: it resets tick, remembers the previous
 * screen, stops music and runs any entry work. On each frame, paint first moves the game or
 * loading logic forward, then queues the current screen's sprites into SpriteLayer, draws the
 * soft-key icons, sorts and flushes the queue, and blacks out everything outside a 128x150 area.
 * keyPressed reads the same screenState and tick to move cursors, turn pages and change screens.
 * The furthest unlocked level is kept as a single int in an RMS record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Most state is static, so other classes can call setState and read screenState, tick and the
 * tutorial flags directly without holding the canvas instance.
 */
public final class GameCanvas extends Canvas {
    /**
     * Becomes activeFont at step 3 of the startup loading screen.
     */
    private static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Screen codes used here: -3..0 splash images, 2 main menu, 3 in-game menu, 4 sound setting, 5
     * help, 6 about, 7 play, 9 the screen entered from play with key -21, 10 level select, 11
     * level loading, 12 all levels cleared, 13 quit prompt, 14 startup loading, 15 paused after
     * hideNotify.
     */
    static byte screenState;
    private static byte prevState;
    /**
     * Its meaning depends on the screen: a frame counter on timed screens, the cursor position in
     * menus, the sound option (0 or 1), the page index on text screens, and the slot under the
     * cursor on the level grid.
     */
    static int tick = 0;
    static GameState game;
    /**
     * Zero until startup loading step 3 copies it from GameState.metrics[0]; it sets the x of the
     * sound screen's cursor.
     */
    private static int offsetX;
    /**
     * Zero until startup loading step 3 copies it from GameState.metrics[1]; it is used to centre
     * text rows vertically.
     */
    static int lineHeight;
    static Font activeFont;
    private int bgColor = 3285538;
    private int textColor = 16309256;
    /**
     * Keeps the current splash image id, because only the first frame of each splash works it out.
     */
    private byte spriteIndex = 0;
    /**
     * Indexed by the entry's position within the selected slotTable row, not by the entry's value.
     */
    public static int[] slotX;
    /**
     * One row per slotMode. An entry of 0 or 1 draws the icon at sprite row entry*17 of image 11;
     * any other value leaves that slot empty. For example, row 2 {-1, 1} draws only the second
     * icon, from row 17.
     */
    private static byte[][] slotTable = new byte[][]{{0, 1}, {0, -1}, {-1, 1}, {3, 2}};
    /**
     * -1 hides the soft-key icons; setState picks 0, 1 or 2 from the new screen.
     */
    private static int slotMode;
    private int rowSpacing;
    private int itemsPerPage;
    private int charsPerLine;
    /**
     * Written by drawTextPage on every paint of a paged screen, and read by keyPressed to clamp
     * the page in tick. Key handling therefore uses the count from the last frame drawn.
     */
    private static int pageCount;
    private String[] aboutLines;
    /**
     * Positions in menuLabels for the visible menu. paint rebuilds it each frame of states 2 and
     * 3, and keyPressed wraps the cursor against its length, so the menu must be painted once
     * before keys arrive.
     */
    private byte[] menuItems;
    private final String[] menuLabels;
    /**
     * False shows the grid of level slots; true shows the story pages for selectedLevel. Every
     * setState clears it.
     */
    private static boolean levelSelect;
    private String[] storyTexts;
    private String[] levelTitles;
    /**
     * A 1-based slot number: storyTexts and levelTitles are read at selectedLevel - 1, and
     * Progress.level is set to selectedLevel - 1.
     */
    private static int selectedLevel;
    private static String storeName = "gameHellSea";
    /**
     * -1 means no saved progress. Slots above maxLevel + 1 are drawn locked and the grid cursor
     * cannot pass maxLevel + 1.
     */
    static int maxLevel;
    private boolean animDone;
    /**
     * The screen to restore when a key is pressed during the pause screen.
     */
    private byte stateBeforePause;
    /**
     * Stops a second hideNotify from saving state 15 as the screen to return to.
     */
    private boolean paused;
    private String[] hints;
    /**
     * True while a tutorial hint is on screen and waiting for confirmation; the trigger checks for
     * the next stage run only while it is false.
     */
    static boolean triggered;
    /**
     * Current tutorial step, which is also the index into hints (0 to 5).
     */
    static byte stage;
    static boolean active;

    static {
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    }
    
    /**
     * Reads GameState.metrics when constructed, so those values must already exist; the field
     * fonts and offsets are filled in later, by the startup loading screen.
     */
    public GameCanvas() {
        rowSpacing = GameState.metrics[2];
        itemsPerPage = GameState.metrics[3];
        charsPerLine = GameState.metrics[4];
        aboutLines = new String[]{"示例公司代理发行", "客服电话：", "010-00000000", "客服邮箱：", "help@", "support.example", "开发:示例工作室"};
        menuLabels = new String[]{"开始游戏", "继续游戏", "设置", "帮助", "关于", "退出游戏"};
        storyTexts = new String[]{"邻居为了能从伍迪的恶作剧中缓过劲来,便登记了一次环球旅行来逃避他．他没有注意到的是伍迪跟他一起,在本关中你将学习如何控制伍迪,和如何在这个来自地狱的邻居的身上搞恶作剧．尽情享受吧！", "邻居旅游的第一站便是中国,清早他便要去沙滩逛逛,想重新拾起一直在沙滩上度过下半辈子的梦想,不过哪儿有邻居,哪儿就会出现我们的伍迪了.", "在充满魅力和蕴涵深厚文化底蕴的中国,喜欢中国文化愚笨的邻居开心的观光着,而伍迪一定要以自己的风格继续保持让邻居“开心”.", "在抵达印度后,有些松弛的沙滩非常舒服,邻居尽情的在享受这他的旅行之乐,根本没有注意到伍迪的存在,我们的伍迪这次会采取什么行动让邻居的旅途更“快乐”点？", "经受了伍迪的数次恶作剧,邻居已经有点不耐烦了, 所以,一边体形较大的大象已经成为邻居的出气筒. 但动物也都有自己的权利,所以伍迪已经准备为大象报仇了.", "准备离开印度回家的邻居,打算在前一天能够好好享受一下这次的沙滩之旅,这次邻居准备的很充分,本以为可以度过愉快的一天,显然他没有将伍迪考虑在内,伍迪打算让邻居在旅途的最后度过很有意义的一天.", "教学关卡,在这里,你可以学到游戏中,最基本的操作."};
        levelTitles = new String[]{"第一关：", "第二关 ：", "第三关 ：", "第四关 ：", "第五关 ：", "第六关 ："};
        animDone = false;
        paused = false;
        hints = new String[]{"欢迎来到教学关卡,在这里你可以学到游戏最基本的操作,请试着用左右方向键或数字键4/6控制主角向左/向右移动", "小心！你已经来到别人的地方,不要被那个粗鲁的伯伯发现你,被他逮住肯定不是一件愉快的事情,头顶上的小地图显示你和他两个人的位置,你可以观察左下角得知伯伯想要干什么此外,按下*键可以进入观察模式,在该模式下你可以跟随伯伯的当前行动.", "在这里有个梯道,你注意了吗？在梯道按方向键下或数字键8,可以进入下面的地图.", "绿色箭头表示该位置有道具可以拿,走到箭头位置按方向键上或数字键2就可以拿到恶搞的道具.", "红色箭头表示在该位置可以摆放道具,用数字键1或3选择需要摆放的道具,按数字键5摆放道具", "恶搞成功了,在屏幕右上角你可以知道这一关需要恶搞的次数及你已经完成的恶搞次数,只有完成所有需要恶搞的次数才能通过这一关,我们的基础教学也全部结束了"};
        
        setFullScreenMode(true);
        // Starts the splash chain, which runs -3, -2, -1, 0 and then reaches the startup loading
        // screen 14.
        setState((byte) -3);
    }
    
    /**
     * Every screen change goes through here except the pause entry and exit, which assign
     * screenState directly.
     */
    public static void setState(byte state) {
        // Each screen starts with its counter or cursor at 0, unless the entry work below
        // overrides it: state 4 uses the current sound setting and state 10 uses the slot of the
        // current level.
        tick = 0;
        // Only one step of history is kept, so screens that return with setState(prevState), such
        // as sound, help, about and quit, go back exactly one screen.
        prevState = screenState;
        screenState = state;
        levelSelect = false;
        // Music stops on every change; only entering play (7) starts a track again.
        Music.stop();
        switch (screenState) {
            case 4:
                slotMode = 1;
                break;
            case 5:
            case 6:
                slotMode = 2;
                break;
            case 10:
            case 13:
                slotMode = 0;
                break;
            default:
                slotMode = -1;
        }
        switch (state) {
            case 2:
            case 11:
                SpriteLayer.clear();
                return;
            case 4:
                // The cursor starts on the option that is already active.
                tick = Music.soundSetting;
                return;
            case 7:
                if (!GameState.levelFailed && !GameState.levelCleared) {
                    if (GameState.eventActive) {
                        Music.play(4);
                        return;
                    }
                    if (GameState.chaseActive) {
                        Music.play(5);
                        return;
                    }
                    // Failure or clear takes priority, then the event, then the chase. The
                    // tutorial (level 6) uses track 0, and the other levels share tracks in pairs:
                    // 0,1 use 0; 2,3 use 1; 4,5 use 2.
                    Music.play(Progress.level == 6 ? 0 : Progress.level / 2);
                    return;
                }
                Music.play(3);
                return;
            case 10:
                // Slot 0 is the tutorial (level 6) and slot n is level n-1. For example, level 6
                // gives (6+1)%7 = 0 and level 2 gives slot 3. The tutorial flags and the frame
                // counter are also reset here.
                tick = (Progress.level + 1) % 7;
                triggered = false;
                active = false;
                stage = 0;
                GameState.frameCount = 0;
                SpriteLayer.clear();
                break;
            default:
        }
    }
    
    /**
     * The rectangle reaches from -10,-10 to 138,160, past every edge of the 128x150 area that
     * paint leaves visible.
     */
    public static void drawOverlay(int color) {
        SpriteLayer.addRect((byte) 1, -10, -10, 148, 170, true, 20, color, 0);
    }
    
    /**
     * Each splash draws for 25 frames. The call with tick 0 unloads the previous splash image and
     * loads its own, calls with tick 0..24 draw it, and the call that finds tick 25 moves to the
     * next screen. setState then resets tick, so the next image loads in turn.
     */
    private void updateIntro() {
        if (tick == 0) {
            int index = 0;
            switch (screenState) {
                case -3:
                    index = 29;
                    SpriteLayer.loadImage(29);
                    break;
                case -2:
                    index = 49;
                    SpriteLayer.unloadImage(29);
                    SpriteLayer.loadImage(49);
                    break;
                case -1:
                    index = 12;
                    SpriteLayer.unloadImage(49);
                    SpriteLayer.loadImage(12);
                    break;
                case 0:
                    index = 22;
                    SpriteLayer.unloadImage(12);
                    SpriteLayer.loadImage(22);
            }
            spriteIndex = (byte) index;
        }
        // After the last splash (0), control passes to the startup loading screen (14).
        if (tick >= 25) {
            switch (screenState) {
                case -3:
                    setState((byte) -2);
                    return;
                case -2:
                    setState((byte) -1);
                    return;
                case -1:
                    setState((byte) 0);
                    return;
                case 0:
                    setState((byte) 14);
                    break;
                default:
                    return;
            }
            return;
        } else {
            tick++;
            drawOverlay(16777215);
            SpriteLayer.addImage(spriteIndex, 64, 75, 3, (byte) 0, 0);
        }
    }
    
    /**
     * order holds queue indexes and layers holds each entry's sort key; count is reset at the end
     * so the next frame starts an empty queue.
     */
    private void flushSprites(Graphics gfx) {
        // insertion sort of the queued entries by layer, then draw them in order
        for (int i = 1; i < SpriteLayer.count; i++) {
            // Comparisons are strict, so entries with equal keys keep the order in which they were
            // queued.
            if (SpriteLayer.layers[SpriteLayer.order[i]] < SpriteLayer.layers[SpriteLayer.order[i - 1]]) {
                int j = SpriteLayer.order[i];
                int k = i - 1;
                do {
                    SpriteLayer.order[k + 1] = SpriteLayer.order[k];
                } while (--k >= 0 && SpriteLayer.layers[j] < SpriteLayer.layers[SpriteLayer.order[k]]);
                SpriteLayer.order[k + 1] = j;
            }
        }
        for (int i = 0; i < SpriteLayer.count; i++) {
            SpriteLayer.drawEntry(gfx, SpriteLayer.order[i]);
        }
        SpriteLayer.count = 0;
    }
    
    /**
     * Icons are not drawn on the pause, main menu or play screens, nor when slotMode is -1.
     */
    private static void drawSlots() {
        if (screenState == 15 || screenState == 2 || screenState == 7 || slotMode == -1) {
            return;
        }
        for (int i = 0; i < slotTable[slotMode].length; i++) {
            byte slot = slotTable[slotMode][i];
            switch (slot) {
                case 0:
                case 1:
                    SpriteLayer.addImageRegion(11, slotX[i], 139, 0, slot * 17, 32, 16, 3, (byte) 0, 120);
            }
        }
    }
    
    /**
     * The first switch runs logic that must happen before drawing; the second queues the current
     * screen's sprites. Only after both are the queue sorted and flushed.
     */
    public final void paint(Graphics gfx) {
        switch (screenState) {
            case 7:
                // The game advances once per painted frame, before update and render below run for
                // the same frame.
                GameState.advance();
                break;
            case 11:
                // tick is raised once per frame by the level loading steps below, so play begins
                // on the first paint after tick reaches 56.
                if (tick >= 56) {
                    setState((byte) 7);
                }
                break;
        }
        switch (screenState) {
            case -3:
                updateIntro();
                break;
            case -2:
                updateIntro();
                break;
            case -1:
                updateIntro();
                break;
            case 0:
                updateIntro();
            case 1:
            default:
                break;
            case 2:
            case 3: {
                drawOverlay(0);
                if (screenState == 2) {
                    // The main menu offers label indexes 0, 2, 3, 4 and 5; the in-game menu below
                    // offers 1, 2, 3 and 5.
                    menuItems = new byte[]{0, 2, 3, 4, 5};
                    SpriteLayer.addImage(22, 64, 75, 3, (byte) 0, 100);
                } else if (screenState == 3) {
                    menuItems = new byte[]{1, 2, 3, 5};
                    drawOverlay(4689647);
                    SpriteLayer.addRect((byte) 1, -10, 62, 148, 30, true, 20, 7581171, 100);
                }
                SpriteLayer.addShape((byte) 0, 29, 65, 70, 24, 12, 12, true, 20, 16777215, 100);
                // tick is a position in menuItems, not a label index. For example, in the in-game
                // menu tick 3 shows menuLabels[5].
                SpriteLayer.addText((byte) 4, menuLabels[menuItems[tick]], 64, 77 - lineHeight / 2, 17, 16748565, 100);
                break;
            }
            case 4: {
                drawOverlay(bgColor);
                SpriteLayer.addText((byte) 4, "声音设置", 64, 18, 17, textColor, 1);
                SpriteLayer.addText((byte) 4, "声音开", 64, 70, 33, textColor, 2);
                SpriteLayer.addText((byte) 4, "声音关", 64, 80, 17, textColor, 3);
                // Puts the round cursor beside the first option, or beside the second when tick is
                // 1. With lineHeight 12 that gives y = 59 or y = 81.
                int y = 70 - lineHeight / 2 - 5;
                if (tick == 1) {
                    y = 80 + lineHeight / 2 - 5;
                }
                SpriteLayer.addShape((byte) 2, 64 - offsetX * 3 - 5, y, 10, 10, 0, 360, true, 20, textColor, 4);
                break;
            }
            case 5: {
                drawOverlay(bgColor);
                String[] labels = {"游戏介绍:???", "操作方法:???"};
                String[] instructions = new String[10];
                instructions[0] = "                                         脾气暴躁的邻居，每次见到伍迪，都要狠狠的打骂一番，所以伍迪现在要开始教训教训这狂妄自大的家伙了，但是手段却不会相同，为了避免正面的冲突，让对方受的气没处消，是最好的整蛊方法。";
                instructions[1] = "                                         方向键或数字键2，4，6，8：控制方向。2键：到达特定地点。确认键或5键：使用道具。1，3键：切换道具。*键：切换到邻居视窗。";
                instructions[2] = "右软键进入中途菜单，左软键暂停。";
                StringBuffer buffer = new StringBuffer();
                for (int i = 0; i < 3; i++) {
                    buffer.append(instructions[i]);
                }
                String fullText = buffer.toString();
                String[] lines = new String[fullText.length() / charsPerLine + 3];
                int lineCount = 0;
                int labelIndex = 0;
                int pos = 0;
                int spare = 0;
                int lineEnd;
                // cut the text into fixed-width lines; a blank line marks a section and gets a header,
                // later sections start on a new page
                do {
                    // pos moves forward before each cut, so a chunk starts one width past the
                    // previous pos. The pos computed after a blank chunk subtracts charsPerLine to
                    // make up for this.
                    lineEnd = Math.min((pos += charsPerLine) + charsPerLine, fullText.length());
                    String line = fullText.substring(pos, lineEnd);
                    boolean isBlank = isBlank(line);
                    lines[lineCount++] = line;
                    // A chunk of only spaces marks a section start. It is followed by a header
                    // label, whose ":???" ending drawTextPage removes and draws in another colour,
                    // and then another blank row.
                    if (isBlank) {
                        // Rows needed to fill the current page. For example, with 5 rows per page
                        // and 7 rows so far, (5 - 2) % 5 = 3 blank rows move the second header to
                        // row 10, the top of the third page.
                        int pad = (itemsPerPage - lineCount % itemsPerPage) % itemsPerPage;
                        if (labelIndex > 0) {
                            for (int p = 0; p < pad; p++) {
                                lines[lineCount++] = line;
                            }
                        }
                        lines[lineCount++] = labels[labelIndex++];
                        lines[lineCount++] = line;
                        // Moves the next cut to the first non-space character after the blank run.
                        pos = skipSpaces(fullText, lineEnd) - charsPerLine;
                    }
                } while (lineEnd < fullText.length());
                // tick is the page number here, and keyPressed clamps it using the page count this
                // returns.
                pageCount = drawTextPage(lines, lineCount, rowSpacing, 64, GameState.metrics[5], itemsPerPage, textColor, 145, 100, tick, true);
                break;
            }
            case 6:
                drawOverlay(bgColor);
                drawCredits();
                break;
            case 7:
                drawOverlay(0);
                game.update();
                game.render();
                // Tutorial flow: while no hint is showing, the condition for the current stage is
                // checked every frame. When it holds, the hint is shown until a confirm key in
                // keyPressed moves to the next stage.
                if (Progress.level == 6 && active) {
                    if (!triggered) {
                        boolean shouldTrigger = false;
                        switch (stage) {
                            case 0:
                                shouldTrigger = true;
                                break;
                            case 1:
                                // Stage 1 fires once the player is in room 0 at least 30 past the
                                // left bound of regions[0], or once the player's moveState is 2.
                                shouldTrigger = (game.player.room == 0 && game.player.x >= HitZones.regions[0][0] + 30)
                                        || game.player.moveState == 2;
                                break;
                            case 2:
                                // Stage 2 fires when the player stands, not busy, in room 0 within
                                // 5 of ladder 0's range.
                                shouldTrigger = game.player.room == 0
                                        && game.player.x >= HitZones.ladders[0][0] - 5
                                        && game.player.x <= HitZones.ladders[0][1] + 5
                                        && !game.player.busy;
                                break;
                            case 3:
                                // Stage 3 uses pickup spot 1's x, widened by 5 on the left and by
                                // its [2] value plus 5 on the right; stage 4 does the same for
                                // drop spot 3 in room 5.
                                int left = Progress.pickupSpots[1][0] - 5;
                                int right = Progress.pickupSpots[1][0] + 5 + Progress.pickupSpots[1][2];
                                shouldTrigger = game.player.room == 0 && game.player.x >= left && game.player.x <= right && !game.player.busy;
                                break;
                            case 4:
                                left = Progress.dropSpots[3][0] - 5;
                                right = Progress.dropSpots[3][0] + 5 + Progress.dropSpots[3][2];
                                shouldTrigger = game.player.room == 5 && game.player.x >= left && game.player.x <= right && !game.player.busy;
                                break;
                            case 5:
                                // Stage 5 waits more than 10 frames after the clear before showing
                                // the final hint.
                                shouldTrigger = GameState.levelCleared && GameState.frameCount - GameState.clearFrame > 10;
                                break;
                        }
                        if (shouldTrigger) {
                            triggered = true;
                            // The hint opens on its first page, and the player is given action 8
                            // with action 9 queued.
                            tick = 0;
                            game.player.queuedAction = 9;
                            game.player.setAction((byte) 8);
                        }
                    } else {
                        drawHint();
                    }
                }
                break;
            case 9:
                SpriteLayer.addImageRegion(11, 64, 75, 0, 34, 32, 16, 3, (byte) 0, 0);
                animDone = false;
                break;
            case 10:
                drawOverlay(4689647);
                drawLevelSelect();
                break;
            case 11: {
                drawOverlay(0);
                Cutscene.drawProgress(tick, 55, 64, 75);
                // Level loading spreads work over frames, one step per tick: map at 2, tiles at 3,
                // level setup at 4, shared images at 5 to 9, extra images only for some levels at
                // 10 and 11, and per-entry images at 12 to 42.
                switch (++tick) {
                    case 2:
                        game.map.load("mapLayer_0");
                        break;
                    case 3:
                        SpriteLayer.loadTiles(game.map.tiles, 1);
                        break;
                    case 4:
                        triggered = false;
                        // Set for every level, but only the checks for level 6 read it.
                        active = true;
                        stage = 0;
                        game.initLevel();
                        break;
                    default:
                        switch (tick) {
                            case 5:
                                SpriteLayer.loadImage(38);
                                break;
                            case 6:
                                SpriteLayer.loadImage(32);
                                break;
                            case 7:
                                SpriteLayer.loadImage(30);
                                break;
                            case 8:
                                SpriteLayer.loadImage(46);
                                break;
                            case 9:
                                SpriteLayer.loadImage(55);
                                break;
                            case 10:
                                if (Progress.level != 2 && Progress.level != 4) {
                                    break;
                                }
                                SpriteLayer.loadImage(40);
                                break;
                            case 11:
                                if (Progress.level != 1 && Progress.level != 2 && Progress.level != 4) {
                                    break;
                                }
                                SpriteLayer.loadImage(16);
                                break;
                            default:
                                break;
                        }
                        // Covers up to 31 LevelData entries; an entry whose [2] value is negative
                        // loads no image.
                        if (tick >= 12 && tick <= 42) {
                            int idx = tick - 12;
                            if (idx < LevelData.entries.length && LevelData.entries[idx][2] >= 0) {
                                SpriteLayer.loadImage(LevelData.entries[idx][2]);
                            }
                        }
                }
                break;
            }
            case 12: {
                drawOverlay(bgColor);
                tick++;
                SpriteLayer.addText((byte) 4, "恭喜,全部通关", 64, 75, 33, textColor, 100);
                // The message stays for 21 frames before returning to the main menu.
                if (tick > 20) {
                    setState((byte) 2);
                }
                break;
            }
            case 13:
                drawOverlay(bgColor);
                SpriteLayer.addText((byte) 4, "退出游戏吗?", 64, 75, 33, textColor, 100);
                break;
            case 14:
                drawOverlay(0);
                tick++;
                SpriteLayer.addText((byte) 4, "加载中", 64, 75, 33, 0xFFFFFF, 120);
                // The bar grows by 128/20 per frame and spans the full 128 width at tick 20, the
                // frame that opens the main menu.
                SpriteLayer.addRect((byte) 1, 0, 81, tick * 128 / 20, 2, true, 20, 0xFF0000, 120);
                switch (tick) {
                    case 3:
                        // Startup order matters: fonts and metrics at step 3, GameState at 5,
                        // LevelData at 10 and the save at 12. Any screen that uses game must
                        // therefore come after this one.
                        activeFont = smallFont;
                        offsetX = GameState.metrics[0];
                        lineHeight = GameState.metrics[1];
                        break;
                    case 5:
                        game = new GameState();
                        break;
                    case 10:
                        LevelData.load();
                        break;
                    case 12:
                        loadGame();
                }
                if (tick == 20) {
                    setState((byte) 2);
                }
                break;
            case 15:
                drawOverlay(0);
                SpriteLayer.addText((byte) 4, "暂   停", 64, 65, 17, 0xFFFFFF, 1);
                SpriteLayer.addText((byte) 4, "按任意键继续", 64, 95, 17, 0xFFFFFF, 1);
        }
        // Soft-key icons are queued last, after the screen's sprites, and flushed in the same
        // sort.
        drawSlots();
        flushSprites(gfx);
        // The clip is widened again so the two black fills are not cut by a clip left over from
        // sprite drawing; they hide everything right of x 128 and below y 150.
        gfx.setClip(0, 0, 1000, 1000);
        gfx.setColor(0);
        gfx.fillRect(128, 0, 400, 400);
        gfx.fillRect(0, 150, 400, 400);
    }
    
    /**
     * Returns the index of the first non-space character at or after start, looking at 50
     * characters at most. For example, 21 spaces at start give start + 21.
     */
    private static int skipSpaces(String text, int start) {
        char[] chars = text.substring(start, start + 50).toCharArray();
        int count = 0;
        for (int k = 0; k < chars.length && chars[k] == ' '; k++) {
            count++;
        }
        return start + count;
    }
    
    /**
     * An empty string also counts as blank.
     */
    private static boolean isBlank(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] != ' ') {
                return false;
            }
        }
        return true;
    }
    
    private static int drawTextPage(String[] lines, int count, int lineStep, int x, int y, int perPage, int color, int navY, int alpha, int page, boolean markSpecial) {
        // Rounds up: 7 lines at 3 per page give 3 pages. Because integer division truncates toward
        // zero, a count of 0 still gives 1 page. The result is stored in the static field as well
        // as returned.
        pageCount = (count - 1) / perPage + 1;
        if (page >= pageCount || page < 0) {
            // An out-of-range page wraps around, so with 3 pages -1 becomes 2 and 3 becomes 0.
            // Only the local copy changes; the caller's tick does not.
            page = (page + pageCount) % pageCount;
        }
        int firstIdx = page * perPage;
        for (int j = 0; j < perPage && firstIdx + j < count; j++) {
            String line = lines[firstIdx + j].trim();
            int lineColor = color;
            // Used to mark section headers in the help text: the ":???" ending is cut off and the
            // line is drawn in a separate colour.
            if (markSpecial && line.endsWith(":???")) {
                line = line.substring(0, line.length() - ":???".length());
                lineColor = 0xFF00FF;
            }
            SpriteLayer.addText((byte) 4, line, x, y + j * lineStep, 17, lineColor, 100);
        }
        // The forward arrow is hidden on the last page and the back arrow on the first, so a
        // single page shows neither.
        if (page != pageCount - 1) {
            SpriteLayer.addText((byte) 4, ">>", x + 1, navY, 36, color, 100);
        }
        if (page != 0) {
            SpriteLayer.addText((byte) 4, "<<", x - 1, navY, 40, color, 100);
        }
        return pageCount;
    }
    
    /**
     * Scrolls up 2 pixels per frame from y 150 and starts again from the bottom once the header
     * and every line are above the top. For example, 7 lines with lineHeight 12 make a block 120
     * high, which restarts at tick 136.
     */
    private void drawCredits() {
        int lineSpace = lineHeight + 3;
        int top = 150 - (tick << 1);
        int total = (aboutLines.length + 1) * lineSpace;
        SpriteLayer.addText((byte) 4, "关      于", 64, top, 17, textColor, 1);
        for (int i = 0; i < aboutLines.length; i++) {
            SpriteLayer.addText((byte) 4, aboutLines[i], 64, top + (i + 1) * lineSpace, 17, textColor, 100);
        }
        tick++;
        if (top + total < 0) {
            tick = 0;
        }
    }
    
    private void drawLevelSelect() {
        // Pairs of (x, y) for slots 0 to 6, drawn offset by 17 and 7; slot 0 is the tutorial.
        short[] positions = new short[]{46, 20, 10, 61, 46, 61, 84, 61, 10, 103, 46, 103, 84, 103};
        if (!levelSelect) {
            for (int i = 0; i < 7; i++) {
                drawLevelSlot(17 + positions[i << 1], 7 + positions[(i << 1) + 1], i, tick);
            }
            // A 35x35 outline around the slot under the cursor.
            SpriteLayer.addRect((byte) 1, 17 + positions[tick << 1] - 18, 7 + positions[(tick << 1) + 1] - 18, 35, 35, false, 20, 63743, 0);
            return;
        }
        // Values in order: slot x, slot y, title x, title y, two values not read here, and the top
        // of the story text.
        byte[] layout = new byte[]{22, 30, 80, 25, 80, 42, 57};
        drawLevelSlot(layout[0], layout[1], selectedLevel, -1);
        SpriteLayer.addText((byte) 4, levelTitles[selectedLevel - 1], layout[2] + 3, layout[3] + 5, 33, textColor, 100);
        int i = 0;
        // The story is cut into 6-character chunks shown 3 per page, with tick as the page. For
        // example, 40 characters give 7 chunks and 3 pages.
        String[] pages = new String[storyTexts[selectedLevel - 1].length() / 6 + 3];
        String text = storyTexts[selectedLevel - 1];
        do {
            int start = i * 6;
            int end = Math.min((i + 1) * 6, text.length());
            pages[i] = text.substring(start, end);
            i++;
        } while (Math.min(i * 6, text.length()) < text.length());
        pageCount = drawTextPage(pages, i, 20, 64, layout[6], 3, 0xFFFF00, 138, 100, tick, false);
    }
    
    private static void drawLevelSlot(int x, int y, int index, int current) {
        // Each slot is a 34-pixel column of image 42, taken from the lower row when locked. With
        // maxLevel -1 only slot 0 is open; once maxLevel is 0, slot 1 (1 > 0 + 1 is false) opens
        // as well.
        SpriteLayer.addImageRegion(42, x, y, index * 34, (index != 0 && index > maxLevel + 1) ? 34 : 0, 34, 34, 3, (byte) 0, 100);
        // The badge from image 41 is drawn on every slot except the one under the cursor. The
        // story view passes -1, so the badge always shows there.
        if (current != index) {
            SpriteLayer.addImageRegion(41, x - 4, y - 8, index * 14, 0, 14, 14, 40, (byte) 0, 100);
        }
    }
    
    public final void keyPressed(int key) {
        switch (screenState) {
            case 2:
            case 3:
                // Codes 52/54 and 50/56 are the Canvas digit keys 4/6 and 2/8; 53 is digit 5,
                // which works as confirm together with -20 and -22.
                switch (key) {
                    case -22:
                    case -20:
                    case 53:
                        if (screenState == 2) {
                            // Main menu positions 0 to 4 lead to level select, sound, help, about
                            // and the quit prompt.
                            switch (tick + 1) {
                                case 1:
                                    setState((byte) 10);
                                    break;
                                case 2:
                                    setState((byte) 4);
                                    break;
                                case 3:
                                    setState((byte) 5);
                                    break;
                                case 4:
                                    setState((byte) 6);
                                    break;
                                case 5:
                                    setState((byte) 13);
                            }
                        } else if (screenState == 3) {
                            // In-game menu positions 0 to 3 lead to resume play, sound, help and
                            // the main menu. Resuming goes through setState, which restarts the
                            // music track.
                            switch (tick + 1) {
                                case 1:
                                    setState((byte) 7);
                                    break;
                                case 2:
                                    setState((byte) 4);
                                    break;
                                case 3:
                                    setState((byte) 5);
                                    break;
                                case 4:
                                    setState((byte) 2);
                            }
                        }
                        break;
                    case -5:
                    case 54:
                        // The menu cursor wraps at both ends.
                        if (++tick == menuItems.length) {
                            tick = 0;
                        }
                        break;
                    case -2:
                    case 52:
                        if (--tick == -1) {
                            tick = menuItems.length - 1;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 4:
                switch (key) {
                    case -22:
                    case -20:
                    case 53:
                        // Moving from setting 0 to setting 1 stops playback before the new value
                        // is stored.
                        if (tick == 1 && Music.soundSetting == 0) {
                            Music.stop();
                        }
                        Music.soundSetting = tick;
                        setState(prevState);
                        break;
                    case -6:
                    case 56:
                        if (++tick == 2) {
                            tick = 0;
                        }
                        break;
                    case -1:
                    case 50:
                        if (--tick == -1) {
                            tick = 1;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 5:
                switch (key) {
                    case -21:
                        setState(prevState);
                        break;
                    case -5:
                    case 54:
                        // Pages are clamped to the range 0 to pageCount - 1 here; they do not
                        // wrap.
                        if (++tick >= pageCount) {
                            tick = pageCount - 1;
                        }
                        break;
                    case -2:
                    case 52:
                        if (--tick <= 0) {
                            tick = 0;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 6:
                switch (key) {
                    case -22:
                    case -21:
                    case -20:
                    case -11:
                        setState(prevState);
                        break;
                    default:
                        break;
                }
                return;
            case 7:
                // While a tutorial hint is shown, keys go only to the hint: confirm ends it and
                // arrows turn its pages, and the game gets no key presses.
                if (Progress.level == 6 && active && triggered) {
                    switch (key) {
                        case -20:
                        case 53:
                            triggered = false;
                            stage++;
                            Cutscene.startFrame = GameState.frameCount;
                            // Confirming the last hint after the clear ends the tutorial. Level 1
                            // is unlocked if nothing was unlocked yet, the save is written, and
                            // level select opens with the cursor on slot (0+1)%7 = 1.
                            if (GameState.levelCleared && stage == 6) {
                                Progress.level = 0;
                                if (maxLevel == -1) {
                                    maxLevel = 0;
                                }
                                saveGame();
                                setState((byte) 10);
                            }
                            break;
                        case -5:
                        case 54:
                            if (++tick >= pageCount) {
                                tick = pageCount - 1;
                            }
                            break;
                        case -2:
                        case 52:
                            if (--tick <= 0) {
                                tick = 0;
                            }
                            break;
                        default:
                            break;
                    }
                } else if (game.retryPrompt) {
                    switch (key) {
                        case -22:
                        case -20:
                        case 53:
                            if (tick == 0) {
                                setState((byte) 11);
                            } else if (tick == 1) {
                                setState((byte) 2);
                            }
                            break;
                        case -6:
                        case 56:
                            tick = 1;
                            break;
                        case -1:
                        case 50:
                            tick = 0;
                            break;
                        default:
                            break;
                    }
                } else {
                    game.handleKeyPressed(key);
                }
                // The soft keys open the in-game menu (-22) or screen 9 (-21), except during an
                // event, after a clear, or while the player's action is 2 or 10. This check runs
                // after every branch above.
                if (!GameState.eventActive && !GameState.levelCleared && game.player.action != 2 && game.player.action != 10) {
                    switch (key) {
                        case -22:
                            setState((byte) 3);
                            break;
                        case -21:
                            setState((byte) 9);
                            break;
                        default:
                            break;
                    }
                }
                return;
            case 9:
                switch (key) {
                    case -21:
                        setState((byte) 7);
                        break;
                    default:
                        break;
                }
                return;
            case 10:
                switch (key) {
                    case -22:
                    case -20:
                    case 53:
                        if (levelSelect) {
                            setState((byte) 11);
                            return;
                        }
                        // Slot 0 starts the tutorial at once; any other slot first opens its story
                        // pages, which then take tick as the page.
                        if (tick == 0) {
                            active = true;
                            Progress.level = 6;
                            setState((byte) 11);
                            return;
                        }
                        // For example, slot 3 sets selectedLevel 3 and Progress.level 2.
                        Progress.level = (selectedLevel = tick) - 1;
                        tick = 0;
                        levelSelect = true;
                        return;
                    case -21:
                        if (levelSelect) {
                            levelSelect = false;
                            // Puts the cursor back on the slot of the level whose story was shown.
                            tick = (Progress.level + 1) % 7;
                            return;
                        }
                        setState((byte) 2);
                        return;
                    case -5:
                    case 54:
                        if (levelSelect) {
                            if (++tick >= pageCount) {
                                tick = pageCount - 1;
                            }
                            return;
                        }
                        // The cursor stops at maxLevel + 1, so at most one locked slot past the
                        // last unlocked level can be reached.
                        if (tick < maxLevel + 1) {
                            tick++;
                        }
                        return;
                    case -2:
                    case 52:
                        if (levelSelect) {
                            if (tick > 0) {
                                tick--;
                            }
                            return;
                        }
                        if (tick > 0) {
                            tick--;
                        }
                        return;
                    default:
                        return;
                }
            case 13:
                switch (key) {
                    case -22:
                        GameMIDlet.quit();
                        return;
                    case -21:
                        setState(prevState);
                        return;
                    default:
                        return;
                }
            case 15: {
                // screenState is restored before setState runs, so when play or screen 9 is
                // redirected to the in-game menu, prevState records the paused screen. Other
                // screens resume directly with their tick unchanged.
                screenState = stateBeforePause;
                switch (stateBeforePause) {
                    case 7:
                    case 9:
                        setState((byte) 3);
                        break;
                    default:
                        break;
                }
                paused = false;
                return;
            }
            default:
        }
    }
    
    public final void keyReleased(int key) {
        switch (screenState) {
            case 7:
                game.handleKeyReleased(key);
                return;
            default:
                return;
        }
    }
    
    /**
     * Stores maxLevel as a 4-byte int in record 1: the record is replaced if the store has any
     * records, otherwise added. Errors are printed and not passed to the caller.
     */
    public static void saveGame() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeInt(maxLevel);
            byte[] data = buffer.toByteArray();
            buffer.close();
            out.close();
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
            System.out.println("record store write error ");
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("io error");
        }
    }
    
    /**
     * Opening with create set to true means a first run finds an empty store; then both maxLevel
     * and Progress.level become -1, which puts the level-select cursor on the tutorial slot.
     */
    private static void loadGame() {
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            if (store.getNumRecords() > 0) {
                ByteArrayInputStream in = new ByteArrayInputStream(store.getRecord(1));
                DataInputStream dataIn = new DataInputStream(in);
                maxLevel = dataIn.readInt();
                // The current level starts at the highest unlocked one. If reading fails, both
                // keep the values they had before.
                Progress.level = maxLevel;
                in.close();
                dataIn.close();
            } else {
                Progress.level = maxLevel = -1;
            }
            store.closeRecordStore();
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("io read error ");
        } catch (RecordStoreException e) {
            e.printStackTrace();
            System.out.println("record store read error ");
        }
    }
    
    public final void showNotify() {
        Music.stop();
    }
    
    /**
     * Forces the pause screen without setState, so tick and prevState are left as they were.
     */
    public final void hideNotify() {
        Music.stop();
        if (!paused) {
            stateBeforePause = screenState;
        }
        paused = true;
        screenState = 15;
    }
    
    /**
     * Draws a 74x32 box placed relative to GameState's anchor point and shows the current stage's
     * hint in 3-character chunks, one chunk per page, with tick as the page. For example, a
     * 60-character hint gives 20 pages.
     */
    private void drawHint() {
        int top = GameState.anchorY - 34;
        int x = GameState.anchorX + 52;
        int y = top + 1;
        SpriteLayer.addRect((byte) 1, x, y, 74, 32, true, 20, 0, 100);
        int i = 0;
        String[] parts = new String[hints[stage].length() / 3 + 3];
        int end;
        do {
            int start = i * 3;
            end = Math.min((i + 1) * 3, hints[stage].length());
            parts[i] = hints[stage].substring(start, end);
            i++;
        } while (end < hints[stage].length());
        pageCount = drawTextPage(parts, i, rowSpacing, x + 37, y, 1, 0xFFFF00, y + 32 + 1, 100, tick, false);
    }
}
