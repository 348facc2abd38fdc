/*
 * Runs a timed puzzle in which the player draws paths that join pairs of same-coloured pipe ends
 * on a grid, along with its menus, high-score table, help pages, demo and saved-game resume. The
 * constructor starts a thread whose loop switches on the static mode number. Each pass advances
 * that mode's logic, repaints, sleeps out the rest of a 100 ms frame, and in play modes charges
 * the elapsed time to timeLeft. Keys and the demo script reach moveCursor and selectCell through
 * handleGameAction; these grow and prune one Stack of cells per colour and set solved once every
 * stack holds more than one cell. render and its helpers draw from the same shared fields, while
 * loadLevel, saveGame, restoreGame and the option and high-score routines move that state between
 * memory, bundled resources and records.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Canvas for game screens
public class ConnexCanvas extends BaseCanvas implements Runnable {
    /**
     * Fallback high-score rows of name, score text and English rank word, added by loadHiscores
     * when reading the stored table throws. The rows are added as these same array objects, so
     * when drawHiscores swaps a rank word for a levelNames entry in place, these arrays change
     * too.
     */
    private static final String[][] defaultScores = {{"SHAWKING", "6900", "GENIUS"}, {"ACE", "4550", "MASTER"}, {"NOVA", "3550", "MASTER"}, {"ZED", "1400", "BRAINY"}, {"KIT", "698", "THINKER"}, {"REX", "350", "BEGINNER"}};

    /**
     * Start menu rows by position. navigateMenu's start-menu branch acts on the same positions,
     * and row 0 is hidden and unreachable while continueEnabled is false.
     */
    public static String[] startMenuItems = {"继续", "挑战模式", "训练模式", "演示"};

    /**
     * Rank names indexed by level 0 to 4. The same index selects levelPoints, levelTimes and the
     * level menu rows, so these arrays must keep five entries each.
     */
    public static String[] levelNames = {"初学者", "中级", "高级", "大师级", "宗师级"};

    public static String[] mainMenuItems = {"新游戏", "高分榜", "帮助", "关于", "退出"};

    /**
     * HUD labels drawn by drawHudLabels at fixed screen positions: during Ready/Go on level 0, and
     * during the demo's first 20 frames.
     */
    public static String[] statLabels = {"得分", "时间", "级别-奖励", "  "};

    /**
     * Score-screen labels used by drawScoreScreen. Entry 0 also prefixes the highlighted row's
     * score at the bottom of drawHiscores.
     */
    public static String[] infoLabels = {"得分:", "奖励:", "剩余时间", "你的 级别是"};

    public static String timeLeftLabel = "剩余时间";

    public static String keyLabel = "按键";

    /**
     * Filled from the "paused" key of the language config read by loadConfig, so it is null until
     * the constructor has run.
     */
    public static String pausedMessage;

    public static String anyKeyLabel = "按任意键";

    public static String[] hintTexts = {"同色相连", "修复错误", "重置", "完成连接"};

    public static String cancelLabel = "点击取消";

    /**
     * Help page text for drawWrappedText. Each '^' forces a line end in wrapText, and a run of
     * them produces empty lines, which drawWrappedText renders as half-height gaps.
     */
    public static String helpText = "^控制^^4键/方向键左-左移^^6键/方向键右-右移^^2键/方向键上-上移^^8键/方向键下-下移^^^5键/中键-选定或取^^消。左软键在游戏^^中为暂停，右软键^^返回主菜单;在菜^^单状态时右软键返^^^回，左软键确认。^^在暂停状态中左软^^键确认。游戏简便^^容易上手，目的是^^将相同图案进行配^^^对,且不能妨碍到^^其他连接。在训练^^模式中可任选关卡^^- 提供数量不等的^^图案供练习或选择^^^挑战模式。计时并^^力求高分。所花时^^间越少得分越高也^^就能升到更高级别^^！随着级别上升，^^^越往后挑战越大。^^^     祝你好运！^ ";

    public static String creditsText = "^^     连成绝^^        示例^^ 中国地区发行商^^      support^^     @publisher.example^^     www.publisher.example^^     000-00000000^";

    public static String[] pauseMenuItems = {"继续", "退出"};

    /**
     * Language names split from midlet.languages. The constructor maps each code in localeCodes to
     * its position here, and a stored language choice is turned into the config resource name
     * through this array.
     */
    public static String[] languageNames;
    public static String hiscoresTitle;
    /**
     * Rows of the name-entry character grid, split from the "hiscorechars" config value.
     * handleTextInput treats '{' as delete and '\n' as finish, and its cursor wrapping assumes
     * four rows of ten characters.
     */
    public static String[] hiscoreChars;
    /**
     * Highest level reached, stored as the second-to-last options byte. loadLevel uses it to limit
     * practice boards on levels the player has not reached yet.
     */
    public static int maxLevel = 0;
    /**
     * Time of the latest key press, written by keyPressed. run also moves it forward after 3 s
     * without input while flags[3] is 1.
     */
    public static long lastInputTime = 0;
    public GameMIDlet midlet;
    /**
     * 0 when nothing awaits confirmation. It is 2 after a destructive action was refused once,
     * which makes drawHud blink cancelLabel and lets the same action go through on the very next
     * key.
     */
    public int confirmFlag = 0;
    /**
     * Mode that the Ready/Go sequence (mode 20) hands over to: 7 for a challenge run started from
     * the start menu, 23 for a board picked in the level menu. Both values give the round a full
     * clock in mode 20.
     */
    public int returnMode = 7;
    /**
     * Last challenge board played on each level. Starting at -1 lets loadLevel's
     * increment-and-wrap pick board 0 first. The array is persisted by saveOptions.
     */
    public static byte[] puzzleIndex = new byte[]{-1, -1, -1, -1, -1};
    /**
     * Practice-mode counterpart of puzzleIndex, advanced by loadLevel when the level menu started
     * the round.
     */
    public static byte[] puzzleCounts = new byte[]{-1, -1, -1, -1, -1};
    /**
     * Running total for the whole game. Mode 16 adds bonusPoints to it, and finishRound and
     * handleTextInput test it against the high-score table.
     */
    public int score = 0;
    /**
     * Score shown on the score screen. Mode 16 sets it to score before the bonus is added, and
     * mode 10 then moves the bonus into it five points per frame.
     */
    public int roundScore;
    /**
     * Points earned at the current level. It is reset every frame in the menu and on promotion,
     * and mode 10 promotes once it reaches four times levelPoints[level].
     */
    public int levelScore = 0;
    /**
     * Bonus for the current round, recomputed each frame of play from timeLeft. It is zero once
     * mode 10 has moved all of it into roundScore.
     */
    public int bonusPoints = 0;
    /**
     * Milliseconds left in the round, reduced by the real length of each loop pass in modes 7 and
     * 23.
     */
    public long timeLeft;
    /**
     * Milliseconds banked from solved boards. Mode 11 adds one second for each whole 5 s left, so
     * 23 400 ms left gives 23400 / 5000 = 4, i.e. 4000 ms. It is spent once when timeLeft runs
     * out, and it is cleared in the main menu.
     */
    public long bonusTime = 0;
    public boolean timeBonusActive = false;
    /**
     * Current level, 0 to 4, indexing levelNames, levelPoints, levelTimes and the layout tables.
     * It is -1 until a game starts.
     */
    public int level = -1;
    /**
     * Copy of level kept across the outro, because loadBoardPlan forces level to 4. Mode 18 and
     * saveGame put it back.
     */
    public int savedLevel = -1;
    /**
     * Index into levelBoards of the board being played. loadLevel sets it and saves store it.
     */
    public int boardIndex = -1;
    /**
     * Tick counter shared by several screens: blinking prompts, Ready/Go and game-over timing, the
     * demo's opening delay and the name-entry cursor frame. Each screen either resets it or only
     * increments it.
     */
    public static int animTick = 0;
    /**
     * Frames since start, wrapped to 0 after 1000001. drawHud blinks cancelLabel on even values.
     */
    public static int frameCount = 0;
    /**
     * Grid of cells indexed [x][y]. After mode 5 or restoreGame, the pipe ends in pieces are the
     * same objects as the board cells at their coordinates.
     */
    public Actor[][] board;
    public int cursorX = 0;
    public int cursorY = 0;
    /**
     * Selector animation frame, 0 to 6, advanced once per play frame. drawBoard shifts the
     * selector sheet left by sweepPos times (spacing + 1) pixels.
     */
    public int sweepPos = 0;
    public int boardHeight;
    public int boardWidth;
    /**
     * Colour id of the path being drawn, used to index pathStacks. It is -1 when no drag is
     * running.
     */
    public byte dragIndex = -1;
    public int lastIndex = -1;
    /**
     * Frame value that mode 18 moves every outro piece toward. Together with animStep it first
     * goes down to 0, then up to 6, and then returns to 0 and -1, so the next outro starts the
     * same way.
     */
    public byte animTarget = 0;
    public byte animStep = -1;
    /**
     * True once every colour's path is complete. After mode 11 it decides between the
     * score-and-next-board route and the game-over route.
     */
    public boolean solved = false;
    /**
     * Centre position of the Ready, Go or GameOver overlay. msgDx and msgDy are the per-frame
     * motion, which only mode 21 makes non-zero.
     */
    public int msgX = 0;
    public int msgY = 0;
    public int msgDx = 0;
    public int msgDy = 0;
    /**
     * One stack per colour. Element 0 is the pipe end where the drag started, and a finished path
     * ends with the other pipe end. Any stack holding more than one cell counts as connected when
     * the solve check runs.
     */
    public Stack[] pathStacks;
    /**
     * Random permutation from colour id to sprite-sheet row, built by loadLevel so that each board
     * gets a different colour mapping. It has seven slots because both the ids and the rows run
     * from 0 to 6.
     */
    public int[] colorOrder = new int[7];
    /**
     * Pipe ends of the current board, two per colour in plan order, or the outro pieces placed by
     * loadBoardPlan.
     */
    public Vector pieces = new Vector();
    /**
     * Cell list for the outro, read by loadBoardPlan. Each pair of digits is one piece, x then y,
     * so a pair such as 21 places a piece at column 2, row 1.
     */
    public static String outroPlan = "3040506070218112327292139314347494154555659526863747576777";
    /**
     * These images are static and loaded lazily. Screens set them to null and call System.gc
     * before loading the next set, and later code reloads any that it finds null.
     */
    public static Image loadingBg;
    public static Image brandLogo;
    public static Image background;
    public static Image iconSheet;
    public static Image pieceSheet;
    public static Image pipeEndSheet;
    public static Image lineSheet;
    public static Image selectorSheet;
    public static Image readyImg;
    public static Image goImg;
    public static Image overlayImg;
    /**
     * Column of the clock sprite, advanced once per drawHud call.
     */
    public static int clockFrame = 0;
    public static Image clockIcon;
    /**
     * Page shown on the help or about screen, kept below pageCount by keyPressed.
     */
    public int scrollIndex = 0;
    public static Image arrowsImg = null;
    public Random random = new Random();
    public Thread gameThread;
    public boolean running = false;
    /**
     * Current screen or phase of the state machine that run, render and keyPressed all switch on.
     * It starts at 27 (logo), and 255 ends the loop.
     */
    public static int mode = 27;
    /**
     * Sub-screen of the menu mode: -1 main menu, 0 start menu, 1 high scores, 2 help, 3 about, 4
     * exit, 8 level menu. pauseGame sets 10 for the pause menu.
     */
    public int menuState = -1;
    public int mainMenuIndex = 0;
    public int startMenuIndex = 0;
    public int scratch = 0;
    public int levelMenuIndex = 0;
    public int pauseMenuIndex = 0;
    /**
     * True while a saved game can be resumed. saveGame sets it, game over clears it, and it is
     * persisted as the last options byte.
     */
    public static boolean continueEnabled = false;
    public boolean demoMode = false;
    /**
     * Which demo script is playing and which step in it; demoStep -1 means no move has been made
     * yet.
     */
    public int demoIndex = 0;
    public int demoStep = -1;
    /**
     * Keypad digits for the demo run, one script per hintTexts entry.
     */
    public int[][] demoMoves = new int[][]{{5, 8, 6, 8, 6, 6, 2, 2, 4, 4, 5, 6, 6, 6, 8, 6, 8, 8, 4, 4, 4, 4, 4, 2}, {2, 2, 6, 6, 6, 6, 5, 6, 8, 8, 8, 4, 4, 4, 4, 4, 2}, {2, 2, 5}, {5, 8, 6, 8, 6, 6, 2, 4, 5, 6, 6, 8}};
    /**
     * Board plans of the current level, read by loadLevelData. loadLevel drops the array again
     * after copying out the chosen plan.
     */
    public char[][] levelBoards;
    /**
     * While false, render draws nothing, so no frame shows the half-built state inside loadLevel
     * or restoreGame.
     */
    public boolean drawEnabled = true;
    public static byte reservedByte = 0;
    /**
     * Two-letter codes from midlet.languageList. localeIndex maps each code to its position in
     * languageNames.
     */
    public static String[] localeCodes;
    public static byte[] localeIndex;
    public static long lastSAVETUM = 0;
    /**
     * Game action waiting for run to handle; -1000 means none, and every consumer resets it to
     * -1000 after use.
     */
    public static int _key = -1000;
    public static boolean writePending = false;
    /**
     * Name typed in the high-score entry screen.
     */
    public static String playerName = "";
    public static int nameCol = 0;
    public static int nameRow = 0;
    public static int animUp = 0;
    /**
     * High-score rows as String[3] of name, score text and rank. insertHiscore keeps at most
     * eight.
     */
    public static Vector hiscores = new Vector();
    public static Image hiscoreCursor = null;
    public static int pageCount = 0;
    /**
     * Row highlighted on the high-score screen.
     */
    public static int hiscoreRow = 0;
    public static int[] colorPalette = {8323072, 32512, 127, 8323199, 32639, 8355584};
    /**
     * Mode to return to when the pause menu resumes or a save is restored.
     */
    public static int prevMode = 2;
    /**
     * Full round bonus per level, doubling each level. Promotion needs four times this in
     * levelScore, for example 400 at level 0.
     */
    public static final int[] levelPoints = {100, 200, 400, 800, 1600};
    /**
     * Round length per level in milliseconds, doubling from 60 s to 960 s.
     */
    public static final long[] levelTimes = {60000, 120000, 240000, 480000, 960000};
    public static final int[] rowOffsets = new int[]{0, 36, 94, 156, 210, 250};

    /**
     * Order matters here. Options are loaded first because flags[2] holds a stored language
     * choice. The language is resolved next, then the config is read and the high scores loaded,
     * and only then does the game thread start, so run never sees unset fields.
     */
    public ConnexCanvas(GameMIDlet m) {
        midlet = m;
        loadOptions();
        localeCodes = splitCsv(midlet.languageList);
        localeIndex = new byte[localeCodes.length];

        languageNames = splitCsv(midlet.languages);

        // locale stays " " when a language was stored; it is replaced below from languageNames.
        String locale = " ";
        byte userLang = flags[2];
        // -1 means no stored choice. The first two letters of the platform locale are used,
        // lower-cased, with midlet.languageCode as the fallback when the property is empty or the
        // code is not in languageList.
        if (userLang == -1) {
            if ((locale = System.getProperty("microedition.locale")) != null && !locale.equals("")) {
                locale = locale.substring(0, 2).toLowerCase();
                if (midlet.languageList.indexOf(locale) == -1) {
                    locale = midlet.languageCode;
                }
            } else {
                locale = midlet.languageCode;
            }
        }

        byte localeNumber = -1;

        // Fills localeIndex for every code and remembers which code equals the chosen locale. A
        // code with no match in languageNames keeps index 0.
        for (int x = 0; x < localeCodes.length; x++) {
            for (int y = 0; y < languageNames.length; y++) {
                if (localeCodes[x].equals(languageNames[y])) {
                    localeIndex[x] = (byte) y;
                    break;
                }
            }

            if (localeCodes[x].equals(locale)) {
                localeNumber = (byte) x;
            }
        }

        // A stored choice selects its language name through localeIndex. Otherwise the detected
        // code's position is written to flags[1].
        if (userLang != -1) {
            locale = languageNames[localeIndex[userLang]];
        } else {
            flags[1] = localeNumber;
        }

        // The resolved name or code is used directly as the resource path of the text config.
        loadConfig(locale);

        loadHiscores();

        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Each pass advances the current mode, spreads path colouring, repaints and waits for the
     * paint, sleeps out the rest of the frame, and then charges the pass's real duration to the
     * clock in play modes.
     */
    public void run() {
        running = true;

        long now;
        long modeStartTime = System.currentTimeMillis();
        // Target frame length in milliseconds; every mode that sets it uses 100.
        long frame = 100;
        long fadeTimer = 0;
        // Mode that mode 12 switches to after its 4 s pause.
        int nextMode = 0;
        long bonusUpdateTimer = 0;

        while (running) {
            now = System.currentTimeMillis();

            if (now - lastInputTime > 3000 && flags[3] == 1) {
                lastInputTime = now;
            }

            System.out.println("mode  = " + mode);

            switch (mode) {
                // Loading screen: the images for the next screens are loaded once, and after 1.8 s
                // the splash takes over. Errors are only printed, so a failed load leaves that
                // field null.
                case 0:
                    if (loadingBg == null) {
                        try {
                            loadingBg = GameMIDlet.loadImage("l");
                            arrowsImg = GameMIDlet.loadImage("arrows");
                            background = GameMIDlet.loadImage("splash");
                        } catch (Exception e) {
                            System.out.println(e);
                        }
                    }

                    if ((now - modeStartTime) > 1800) {
                        modeStartTime = now;
                        background = null;
                        mode = 1;
                    }
                    break;

                // Splash screen for 1.8 s, then the menu. background is cleared on the way out so
                // that mode 2 loads the menu image.
                case 1:

                    if (background == null) {
                        background = GameMIDlet.loadImage("splash");
                    }

                    if ((now - modeStartTime) > 1800) {
                        modeStartTime = now;
                        background = null;
                        frame = 100;
                        mode = 2;
                    }

                    break;

                // Menu: keyPressed handles the choices, so this pass only makes sure the images
                // exist. bonusTime and levelScore are zeroed every frame, so a game started from
                // here begins with nothing banked.
                case 2:

                    if (background == null || mediumFont == null || largeFont == null) {
                        background = null;
                        background = GameMIDlet.loadImage("menu");

                        if (mediumFont == null) {
                            mediumFont[1] = GameMIDlet.loadImage("mfont");
                        }

                        if (largeFont == null) {
                            largeFont[1] = GameMIDlet.loadImage("lfont");
                        }
                    }

                    bonusTime = 0;
                    levelScore = 0;
                    break;

                // Scramble-out: updateCells advances the random tiles once per frame and returns 0
                // once every cell is blank.
                case 3:
                    frame = 100;
                    if (updateCells() == 0) {
                        mode = 5;
                    }
                    break;

                // Counts every piece's frame down one step per pass. When none is above 0, it
                // waits 0.5 s and moves on to mode 8.
                case 4: {
                    frame = 100;
                    boolean allEmpty = true;
                    for (int x = 0; x < pieces.size(); ++x) {
                        Actor piece = ((Actor) pieces.elementAt(x));
                        if (piece.frame > 0) {
                            piece.frame--;
                            allEmpty = false;
                        }
                    }

                    if (allEmpty) {
                        try {
                            Thread.sleep(500);
                        } catch (Exception e) {
                        }

                        mode = 8;
                    }
                    break;
                }

                // Clears all cells, then stores each pipe end in the board at its own coordinates,
                // so board cells and pieces are the same objects from here on. moveCursor,
                // selectCell, saveGame and restoreGame all rely on that sharing.
                case 5:
                    for (int x = 0; x < board.length; x++) {
                        for (int y = 0; y < board[0].length; y++) {
                            board[x][y].reset();
                        }
                    }

                    for (int x = 0; x < pieces.size(); ++x) {
                        Actor p = ((Actor) pieces.elementAt(x));
                        board[p.x][p.y] = p;
                    }

                    mode = 4;
                    break;

                // Play: handles at most one queued key per frame, through the same
                // handleGameAction the demo uses.
                case 7:
                case 23:
                    handleGameAction(_key);
                    _key = -1000;

                    frame = 100;

                    sweepPos++;
                    sweepPos %= 7;
                    break;

                // Raises each piece's frame toward 2. alldrew turns true as soon as any piece is
                // already at 2; mode 4 leaves every piece at 0, so they all arrive together.
                case 8: {
                    frame = 100;
                    boolean alldrew = false;

                    for (int x = 0; x < pieces.size(); ++x) {
                        Actor piece = ((Actor) pieces.elementAt(x));
                        if (piece.frame < 2) {
                            piece.frame++;
                        } else {
                            alldrew = true;
                        }
                    }

                    if (alldrew) {
                        // The demo skips Ready/Go and starts its script with the cursor on the
                        // top-left cell.
                        if (demoMode) {
                            mode = 19;
                            animTick = 0;
                            cursorX = 0;
                            cursorY = 0;
                            modeStartTime = now;
                        } else {
                            mode = 20;
                        }
                    }

                    break;
                }

                // Score screen: moves the bonus into roundScore five points per frame. With 12
                // points left it goes 12, 7, 2, 0 over three frames, and roundScore rises by 12.
                case 10:
                    if (bonusPoints > 5) {
                        roundScore += 5;
                        bonusPoints -= 5;
                    } else {
                        roundScore += bonusPoints;
                        bonusPoints = 0;
                    }

                    if (bonusPoints == 0) {
                        System.out.println("boardScore=" + bonusPoints);

                        // Promotion is checked only after the bonus is drained. At level 1,
                        // levelScore must reach 200 * 4 = 800. Level 4 is the top and never
                        // promotes.
                        if ((level < 4) && (levelScore >= (levelPoints[level] * 4))) {
                            level++;

                            System.out.println("level=" + level);

                            if (level > maxLevel) {
                                maxLevel = level;

                                System.out.println("maxLevel=" + maxLevel);
                            }

                            levelScore = 0;
                            mode = 22;
                        }
                    }

                    // A key is taken at any time, but finishRound acts only once bonusPoints is 0,
                    // so presses during the tally are dropped.
                    if (_key != -1000) {
                        _key = -1000;
                        finishRound();
                    }

                    break;

                case 11:
                    if (solved) {
                        // outroPlan goes back to its starting plan before the outro, since the
                        // timeout path replaces it with a different one.
                        outroPlan = "3040506070218112327292139314347494154555659526863747576777";

                        if (!demoMode) {
                            fadeTimer = System.currentTimeMillis();
                            // Only whole 5 s blocks count: 4 999 ms left adds nothing, while 5 000
                            // ms adds one second.
                            bonusTime += 1000 * (timeLeft / 5000);
                            mode = 12;
                            // Mode 12 waits 4 s, then moves to the mode held in nextMode, here
                            // 17.
                            nextMode = 17;
                        } else {
                            // A board solved in the demo returns straight to the main menu,
                            // with no scoring.
                            mode = 2;
                            background = null;
                            menuState = -1;
                            demoMode = false;
                        }
                    } else {
                        // An unsolved board goes straight to the outro, with no pause.
                        mode = 16;
                    }

                    break;

                // Pause after a solve, with the paths still visible; drawBoard also draws the
                // coloured lines in this mode.
                case 12:
                    if ((now - fadeTimer) > 4000) {
                        mode = nextMode;
                        nextMode = 0;
                    }

                    break;

                // Name entry: keyPressed stores the action in _key, and handleTextInput consumes
                // it each frame.
                case 14:
                    if (background == null) {
                        background = GameMIDlet.loadImage("menu");
                    }

                    if (hiscoreCursor == null) {
                        hiscoreCursor = GameMIDlet.loadImage("hcursor");
                    }

                    handleTextInput(_key);
                    break;

                // roundScore takes score before the bonus is added, so the score screen can show
                // the earlier total and the bonus separately while mode 10 merges them.
                // loadBoardPlan then switches to mode 18.
                case 16:
                    roundScore = score;
                    score += bonusPoints;
                    levelScore += bonusPoints;
                    savedLevel = level;

                    loadBoardPlan(outroPlan);
                    break;

                // Second scramble-out, reached after a solve through mode 12, before the outro.
                case 17:
                    if (updateCells() == 0) {
                        mode = 16;
                    }

                    break;

                // Outro: each pass moves every piece's frame one animStep toward animTarget. Once
                // all pieces reach 0, the target turns to 6 and there is a 0.5 s wait. Once all
                // reach 6, the target is reset and the loop below ends the outro.
                case 18: {
                    frame = 100;
                    boolean everyoneFaded = true;

                    for (int i = 0; i < pieces.size(); ++i) {
                        Actor piece = ((Actor) pieces.elementAt(i));

                        if (piece.frame != animTarget) {
                            piece.frame += animStep;
                            everyoneFaded = false;
                        }
                    }

                    if (everyoneFaded) {
                        if (animTarget == 0) {
                            animTarget = 6;
                            animStep = 1;
                            // Keeps this pass from also counting as the end of the outro.
                            everyoneFaded = false;

                            try {
                                Thread.sleep(500);
                            } catch (Exception e) {
                            }
                        } else {
                            animTarget = 0;
                            animStep = -1;
                        }
                    }

                    // Pieces are dropped and level gets back its value from savedLevel, since
                    // loadBoardPlan set it to 4. A solved board goes to the score screen and an
                    // unsolved one to game over.
                    if (everyoneFaded) {
                        pieces.removeAllElements();
                        if (solved) {
                            _key = -1000;
                            mode = 10;
                        } else {
                            mode = 21;
                        }
                        level = savedLevel;
                    }

                    break;
                }

                // Demo run: 20 frames of HUD labels, then one scripted move every 700 ms.
                // Each move is a keypad digit, turned into its key code ('0' + digit) and mapped
                // through getGameAction. After a script's last move the next script starts,
                // wrapping around. hintTexts uses the same demoIndex, so both arrays need the same
                // length.
                case 19:
                    if (animTick < 20) {
                        animTick++;
                    } else if (animTick == 20) {
                        animTick++;
                        modeStartTime = now;
                    } else {
                        if (now >= modeStartTime) {
                            modeStartTime = now + 700;
                            demoStep++;
                            if (demoStep >= demoMoves[demoIndex].length) {
                                demoStep = 0;
                                demoIndex++;
                                demoIndex %= demoMoves.length;
                            }
                            handleGameAction(getGameAction(demoMoves[demoIndex][demoStep] + ('0')));
                        }
                    }
                    break;

                // Ready/Go: Ready shows at screen centre for 11 frames, then Go for 6 more. After
                // that the clock is set, the overlay images are released, and control passes to
                // returnMode.
                case 20: {
                    boolean done = false;

                    if (readyImg == null && goImg == null) {
                        readyImg = GameMIDlet.loadImage("Ready");
                        overlayImg = readyImg;
                        msgX = 88;
                        msgY = 104;
                        msgDx = 0;
                        msgDy = 0;
                        animTick = 0;
                    }

                    animTick++;

                    if (animTick > 10 && overlayImg == readyImg) {
                        animTick = 0;
                        readyImg = null;
                        overlayImg = null;
                        goImg = GameMIDlet.loadImage("Go");
                        overlayImg = goImg;
                    } else {
                        if (animTick > 5 && overlayImg == goImg) {
                            done = true;
                        }
                    }

                    if (done) {
                        // Both play modes get the full level time. bonusUpdateTimer starts at the
                        // two-thirds mark, where the bonus begins to fall.
                        if (returnMode == 7 || returnMode == 23) {
                            timeLeft = levelTimes[level];
                            bonusUpdateTimer = 2 * levelTimes[level] / 3;
                        } else {
                            timeLeft = 0;
                            bonusUpdateTimer = 0;
                        }

                        mode = returnMode;
                        readyImg = null;
                        goImg = null;
                        overlayImg = null;
                        System.gc();
                    }

                    break;
                }

                // Game over: the image starts at the top and drops 4 px per frame until y reaches
                // 104, which takes 26 frames. It then holds for 20 ticks, is hidden, and one tick
                // later the score screen follows.
                case 21:
                    if (readyImg == null) {
                        readyImg = GameMIDlet.loadImage("GameOver");
                        overlayImg = readyImg;
                        msgX = 88;
                        msgY = 0;
                        msgDx = 0;
                        msgDy = 4;
                        animTick = 0;
                    }

                    msgX += msgDx;
                    msgY += msgDy;

                    if (msgY >= 104) {
                        msgDx = 0;
                        msgDy = 0;
                        animTick++;
                    }

                    if (animTick == 20) {
                        overlayImg = null;
                    }

                    if (animTick > 20) {
                        System.out.println("Hiscores");

                        try {
                            // The game can no longer be resumed, and the options record is
                            // rewritten so that this persists.
                            continueEnabled = false;
                            saveOptions();
                        } catch (Exception e) {
                            System.out.println("storeoptions = " + e);
                        }

                        readyImg = null;
                        _key = -1000;
                        mode = 10;
                    }

                    break;

                // Promotion screen; any key ends the round through finishRound.
                case 22:
                    if (_key != -1000) {
                        _key = -1000;
                        finishRound();
                    }

                    break;

                case 25:
                    loadLevel();
                    break;

                // Resume: restoreGame reads the save, including prevMode, and the loop continues
                // in that mode.
                case 26:
                    restoreGame();
                    playEffect(16, null, -1, -1);
                    mode = prevMode;
                    break;

                // Logo screen for 1.8 s, then the loading screen.
                case 27:
                    if (brandLogo == null) {
                        brandLogo = GameMIDlet.loadImage("miglogo");
                    }

                    if ((now - modeStartTime) > 1800) {
                        modeStartTime = now;
                        mode = 0;
                    }
                    break;

                // exitGame sets this mode; the check below leaves the loop before painting again.
                case 255:
                    running = false;
                    break;

                default:

                    break;
            }

            if (!running) {
                break;
            }

            // Spreads colour along finished paths. In every path whose second cell has state above
            // 3, the first cell with state 3 (the last element excluded) becomes 4, one cell per
            // path per frame. For [A, c1, c2, c3, c4, B] with c1 already at 4, c2, c3 and c4 turn
            // 4 on three successive frames.
            if ((mode == 7) || (mode == 12) || (mode == 19) || (mode == 23) || (nextMode == 10)) {
                for (int i = 0; i < pathStacks.length; i++) {
                    if (pathStacks[i].size() > 1) {
                        if (((Actor) pathStacks[i].elementAt(1)).state > 3) {
                            for (int j = 0; j < pathStacks[i].size() - 1; j++) {
                                Actor a = (Actor) pathStacks[i].elementAt(j);
                                if (a.state == 3) {
                                    a.state = 4;

                                    break;
                                }
                            }
                        }
                    }
                }
            }

            // serviceRepaints blocks until the paint finishes, so render sees this frame's state
            // before the loop changes it again.
            repaint();

            serviceRepaints();

            long processingTime = System.currentTimeMillis() - now;

            // Only the remainder of the frame is slept, so a slow pass shortens the wait instead
            // of adding to it.
            if (processingTime < frame) {
                try {
                    Thread.sleep(frame - processingTime);
                } catch (Exception e) {
                }
            }

            // Includes the sleep, so the clock falls by real elapsed time.
            long loopTime = System.currentTimeMillis() - now;

            if (mode == 7 || mode == 23) {
                timeLeft -= loopTime;

                // The bonus stays at levelPoints[level] for the first third of the round, then
                // falls linearly to 0. At level 0 the round is 60 000 ms and the two-thirds mark
                // is 40 000. With 30 000 ms left, factor = 300 * 30000 / 120000 = 75 and
                // bonusPoints = 100 * 75 / 100 = 75.
                if (timeLeft < (2 * levelTimes[level] / 3)) {
                    long factor = 300 * timeLeft / (2 * levelTimes[level]);
                    bonusPoints = (int) (levelPoints[level] * factor / 100);

                    if (timeLeft <= bonusUpdateTimer) {
                        if (bonusUpdateTimer <= 10000) {
                            bonusUpdateTimer -= 1000;
                        } else {
                            if (bonusUpdateTimer <= 20000) {
                                bonusUpdateTimer -= 2500;
                            } else {
                                bonusUpdateTimer -= 5000;
                            }
                        }
                    }
                } else // between 2/3 and 3/3 of timer left
                {
                    bonusPoints = levelPoints[level];
                }

                // if players out of time
                if (timeLeft <= 0) {
                    // Banked bonus time is spent only once. It refills the clock, sets
                    // timeBonusActive, which switches the HUD to timeLeftLabel and the second
                    // clock row, and is cleared. With nothing banked, the round ends unsolved and
                    // outroPlan gets the plan that mode 16 draws.
                    if (bonusTime > 0) {
                        timeLeft = bonusTime;
                        bonusTime = 0;
                        timeBonusActive = true;
                    } else {
                        mode = 11;
                        outroPlan = "3040506070218112327292139314445464941535759526863747576777";
                        solved = false;
                    }
                }
            }

            frameCount++;

            if (frameCount > 1000001) {
                frameCount = 0;
            }
        }
    }

    /**
     * Acts only once the score screen's tally has reached 0. A solved board loads the next board
     * and keeps the score. Otherwise the game ends at name entry when the score enters the table,
     * or at the main menu when it does not.
     */
    public void finishRound() {
        if (bonusPoints == 0) {
            if (solved) {
                mode = 25;
            } else {
                background = null;
                if ((findHiscoreSlot(score) != -1) && (score > 0)) {
                    playEffect(8, null, -1, -1);
                    lastEffect = null;
                    mode = 14;
                } else {
                    menuState = -1;
                    mode = 2;
                }
            }
        }
    }

    /**
     * Mode 255 stops the run loop on its next pass; the sound call and notifyDestroyed follow.
     */
    public void exitGame() {
        mode = 255;
        playEffect(8, null, -1, -1);
        midlet.notifyDestroyed();
    }

    /**
     * Draws soft-key icons from a strip of 19-px wide frames at the two bottom corners; an index
     * below 0 leaves that corner empty. With right = 1 the strip is drawn at x 153 - 19 = 134 and
     * clipped to 153..172, which shows its second frame.
     */
    public static void drawSideIcons(Graphics g, int left, int right) {
        if (iconSheet == null) {
            iconSheet = GameMIDlet.loadImage("icons");
        }

        int xOff;
        int yOff = 187;

        if (left >= 0) {
            xOff = 19 * left;
            g.setClip(4, yOff, 19, 15);
            g.drawImage(iconSheet, 4 - xOff, yOff, Graphics.TOP | Graphics.LEFT);
        }

        if (right >= 0) {
            xOff = 19 * right;
            g.setClip(153, yOff, 19, 15);
            g.drawImage(iconSheet, 153 - xOff, yOff, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Paints according to the current mode. Any exception resets the clip and prints the trace, so
     * later paints still happen.
     */
    public void render(Graphics g) {
        if (!drawEnabled) {
            return;
        }

        try {
            switch (mode) {
                case 0:
                    // The logo is no longer needed once loading shows, so it is released here.
                    brandLogo = null;

                    g.setColor(0);
                    g.fillRect(0, 0, 176, 208);

                    if (loadingBg != null) {
                        g.drawImage(loadingBg, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
                    }

                    break;

                case 1:
                    // The loading image is released the same way once the splash is up.
                    loadingBg = null;

                    drawBackground(g);
                    break;

                case 2:
                    drawMenu(g);
                    break;

                case 10:
                    drawScoreScreen(g);
                    drawSideIcons(g, -1, -1);
                    break;

                case 14:
                    drawNameEntry(g);
                    break;

                case 22: {
                    g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);

                    String m = "你已经达到了" + levelNames[level];
                    System.out.println("############");
                    String n = "等级";

                    g.setColor(0xFFFFFF);
                    g.drawString(m, 83, 85, Graphics.TOP | Graphics.HCENTER);
                    g.drawString(n, 89, 100, Graphics.TOP | Graphics.HCENTER);

                    if (animTick % 2 == 0) {
                        g.setColor(0xFFFFFF);
                        g.drawString(anyKeyLabel, 176 / 2, 191, Graphics.HCENTER | Graphics.TOP);
                    }

                    ++animTick;

                    drawSideIcons(g, -1, -1);
                    break;
                }

                // Pause menu: rows are chosen through toggleStates, the same map navigateMenu uses
                // to pick the action.
                case 24:
                    g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);

                    if (mediumFont == null) {
                        mediumFont[1] = GameMIDlet.loadImage("mfont");
                    }

                    g.drawImage(GameMIDlet.loadImage("menu"), 0, 0, Graphics.TOP | Graphics.LEFT);

                    drawMenuItems(g, pauseMenuItems, toggleStates, pauseMenuIndex, pauseMenuItems.length, true);

                    drawSideIcons(g, 0, -1);
                    break;

                case 25:
                    break;

                case 27:
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, 176, 208);

                    if (brandLogo != null) {
                        g.drawImage(brandLogo, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
                    }

                    break;

                // Board modes: the background is drawn first. During fade-in and outro (4, 8, 18)
                // only the pieces are drawn; otherwise the full board is drawn, except in mode 21,
                // which shows only the sliding overlay.
                default:
                    if (background != null) {
                        g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);

                        if (mode == 7 || mode == 23) {
                            drawSideIcons(g, 2, 1);
                        }

                        if (mode == 19) {
                            drawSideIcons(g, -1, -1);
                        }

                        if (mode == 4 || mode == 8 || mode == 18) {
                            drawPieces(g, 0, 0);
                        } else {
                            if (mode != 21) {
                                drawBoard(g, 0, 0);
                            }

                            if (mode == 20) {
                                if (level == 0) {
                                    drawHudLabels(g);
                                }

                                if (overlayImg != null) {
                                    g.drawImage(overlayImg, msgX, msgY, Graphics.HCENTER | Graphics.VCENTER);
                                }
                            } else if (mode == 21) {
                                if (overlayImg != null) {
                                    g.setClip(0, 0, 176, 208);
                                    g.drawImage(overlayImg, msgX, msgY, Graphics.HCENTER | Graphics.VCENTER);
                                }
                            } else if (mode == 19) {
                                // The demo shows HUD labels during its first 20 frames, then the
                                // current script's hint and the last key it pressed.
                                if (animTick < 20) {
                                    drawHudLabels(g);
                                } else {
                                    if (mediumFont == null) {
                                        mediumFont[1] = GameMIDlet.loadImage("mfont");
                                    }

                                    g.setColor(0xFFFFFF);
                                    g.drawString(hintTexts[demoIndex], 88, 24, Graphics.TOP | Graphics.HCENTER);

                                    if (demoStep != -1) {
                                        g.setColor(0xFFFFFF);
                                        g.drawString(keyLabel + " " + demoMoves[demoIndex][demoStep], 88, 168, Graphics.TOP | Graphics.HCENTER);
                                    }
                                }
                            }
                        }
                    }

                    break;
            }
        } catch (Exception e) {

            g.setClip(0, 0, 176, 208);

            e.printStackTrace();
        }
    }

    public void drawHudLabels(Graphics g) {
        if (largeFont == null) {
            largeFont[1] = GameMIDlet.loadImage("lfont");
        }

        g.setColor(255, 255, 255);

        g.drawString(statLabels[0], 4, 22, Graphics.TOP | Graphics.LEFT);
        g.drawString(statLabels[1], 145, 22, Graphics.TOP | Graphics.LEFT);
        g.drawString(statLabels[2], 88, 190, Graphics.TOP | Graphics.HCENTER);
        g.drawString(statLabels[3], 94, 22, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Score screen: labels sit at x 14 and numbers are right-aligned at x 161. The prompt blinks
     * on even ticks only once bonusPoints is 0, the same condition finishRound waits for.
     */
    public void drawScoreScreen(Graphics g) {
        g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);

        if (mediumFont == null) {
            mediumFont[1] = GameMIDlet.loadImage("mfont");
        }

        int x = 88;
        int y = 60;
        String m = Integer.toString(roundScore);

        g.setColor(255, 255, 255);

        g.drawString(infoLabels[0], x - 74, y, Graphics.TOP | Graphics.LEFT);
        drawFontText(g, mediumFont, m, x + 73, y, Graphics.RIGHT);

        String n = Integer.toString(bonusPoints);
        g.drawString(infoLabels[1], x - 74, y + 18, Graphics.TOP | Graphics.LEFT);
        drawFontText(g, mediumFont, n, x + 73, y + 18, Graphics.RIGHT);

        // bonusTime is shown in whole seconds.
        g.drawString(infoLabels[2] + (bonusTime / 1000) + " 秒", x, y + 39, Graphics.HCENTER | Graphics.TOP);
        g.drawString(infoLabels[3], x, y + 58, Graphics.HCENTER | Graphics.TOP);

        g.setColor(255, 255, 255);
        g.drawString(levelNames[level], x, y + 81, Graphics.HCENTER | Graphics.TOP);

        if (animTick % 2 == 0 && bonusPoints == 0) {
            g.setColor(0xFFFFFF);
            g.drawString(anyKeyLabel, x, 191, Graphics.HCENTER | Graphics.TOP);
        }

        ++animTick;
    }

    /**
     * Returns the row a new score would take: the first row whose score is lower, so an equal
     * score ranks below the existing one. If no row is lower, it returns the next free row while
     * there are fewer than 8, otherwise -1. With the default table, 500 beats only 350 and gets
     * slot 5, while 350 gets slot 6.
     */
    public static int findHiscoreSlot(int score) {
        int hiscoreSlot = -1;

        if (hiscores != null) {
            for (int i = 0; i < hiscores.size(); ++i) {
                int hiscore = Integer.valueOf(((String[]) hiscores.elementAt(i))[1]).intValue();

                if (score > hiscore) {
                    hiscoreSlot = i;
                    break;
                }
            }

            if ((hiscoreSlot == -1) && (hiscores.size() < 8)) {
                hiscoreSlot = hiscores.size();
            }
        }

        return hiscoreSlot;
    }

    /**
     * Inserts the row, keeps at most 8 rows by dropping the last, then writes the whole table to
     * record ConnexHI as a count followed by three UTF strings per row. The append branch needs no
     * trimming because findHiscoreSlot offers it only below 8 rows.
     */
    public static void insertHiscore(String name, int score, int level, int slot) {
        String[] elem = new String[]{name, Integer.toString(score), levelNames[level]};

        if (slot >= hiscores.size()) // insert at end
        {
            hiscores.addElement(elem);
        } else // insert into the middle
        {
            hiscores.insertElementAt(elem, slot);

            if (hiscores.size() > 8) {
                hiscores.removeElementAt(hiscores.size() - 1);
            }
        }

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            dos.writeInt(hiscores.size());

            for (int i = 0; i < hiscores.size(); ++i) {
                String[] hi = (String[]) hiscores.elementAt(i);

                dos.writeUTF(hi[0]);
                dos.writeUTF(hi[1]);
                dos.writeUTF(hi[2]);
            }

            dos.close();

            // The in-memory table is already updated before writeRecordAsync is called.
            GameMIDlet.writeRecordAsync("ConnexHI", baos.toByteArray(), 1);
        } catch (Exception ex) {
            System.out.println("Problems persisting hiscores " + ex);
        }
    }

    /**
     * Reads the table in insertHiscore's format. Any exception, for example from a null record,
     * falls back to defaultScores.
     */
    public static void loadHiscores() {
        try {
            byte[] bytes = GameMIDlet.readRecord("ConnexHI", 1);

            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);

            DataInputStream dis = new DataInputStream(bais);

            int noEntries = dis.readInt();

            for (int i = 0; i < noEntries; ++i) {
                String[] hiscore = new String[3];

                hiscore[0] = dis.readUTF();
                hiscore[1] = dis.readUTF();
                hiscore[2] = dis.readUTF();

                hiscores.addElement(hiscore);
            }

            dis.close();
        } catch (Exception e) {
            for (int i = 0; i < defaultScores.length; ++i) {
                hiscores.addElement(defaultScores[i]);
            }
        }
    }

    /**
     * Name entry screen; it draws nothing until mode 14 has loaded the background and cursor
     * images. Characters sit 15 px apart, in rows 17 px apart, starting at (14, 35). The cursor
     * sprite has 14-px frames, and animTick % 7 picks the frame.
     */
    public static void drawNameEntry(Graphics g) {
        if (background != null && hiscoreCursor != null) {
            final int rowOffset = 17;
            final Object[] font = mediumFont;
            final int fontHeight = ((Integer) font[4]).intValue();
            final char[] chars = (char[]) font[2];
            final short[] offsets = (short[]) font[3];
            int x = 14;
            int y = 35;

            g.setColor(0xFFFF00);
            g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);

            String cur = " ";
            int cursorFrameX = animTick % 7 * 14;
            int cursorHeight = hiscoreCursor.getHeight();

            for (int iRow = 0; iRow < hiscoreChars.length; ++iRow) {
                String rowChars = hiscoreChars[iRow];
                x = 14;

                for (int iChar = 0; iChar < rowChars.length(); ++iChar) {
                    String curChar = rowChars.substring(iChar, iChar + 1);

                    if (iChar == nameCol && iRow == nameRow) {
                        g.setClip(x - 2, y - 2, 14, cursorHeight);
                        g.drawImage(hiscoreCursor, x - cursorFrameX - 2, y - 2, Graphics.TOP | Graphics.LEFT);
                        cur = curChar;
                    }

                    drawFontText(g, font, curChar, x, y, Graphics.TOP | Graphics.LEFT);
                    x += 15;
                }

                y += rowOffset;
            }

            // Below the grid goes the typed name, followed by the character under the cursor as a
            // preview, with a second cursor drawn at that position.
            drawFontText(g, font, playerName, 14, 160, Graphics.TOP | Graphics.LEFT);
            g.drawString(playerName, 14, 160, Graphics.TOP | Graphics.LEFT);

            int nameWidth = measureText(playerName, chars, offsets);

            drawFontText(g, font, cur, x = (14 + (nameWidth)), 160, Graphics.TOP | Graphics.LEFT);
            g.setClip(x - 2, 176 - fontHeight - 2, 14, cursorHeight);
            g.drawImage(hiscoreCursor, x - cursorFrameX - 2, 158, Graphics.TOP | Graphics.LEFT);

            ++animTick;

            drawSideIcons(g, 4, -1);
        }
    }

    /**
     * Draws each row with the name on the left and the rank on the right, 15 px apart. The
     * highlighted row is yellow, and its score shows at the bottom.
     */
    public static void drawHiscores(Graphics g) {
        g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);

        final int HISCOREOFFSET_HISCORE = 35;

        int y = HISCOREOFFSET_HISCORE;

        for (int i = 0; i < hiscores.size(); ++i) {
            String[] hiscore = (String[]) hiscores.elementAt(i);

            // English rank words, as used in defaultScores, are replaced inside the stored row
            // itself, so each row is rewritten only once.
            if ("BEGINNER".equals(hiscore[2])) {
                hiscore[2] = "初学者";
            }

            if ("THINKER".equals(hiscore[2])) {
                hiscore[2] = "中级";
            }

            if ("BRAINY".equals(hiscore[2])) {
                hiscore[2] = "高级";
            }

            if ("MASTER".equals(hiscore[2])) {
                hiscore[2] = "大师级";
            }

            if ("GENIUS".equals(hiscore[2])) {
                hiscore[2] = "宗师级";
            }

            if (i == hiscoreRow) {
                g.setColor(255, 255, 0);

                String m = infoLabels[0] + hiscore[1];

                g.drawString(m, 88, 191, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.setColor(255, 255, 255);
            }

            g.drawString(hiscore[0], 14, y, Graphics.TOP | Graphics.LEFT);
            g.drawString(hiscore[2], 161, y, Graphics.TOP | Graphics.RIGHT);

            y += 15;
        }
    }

    public void drawBackground(Graphics g) {
        if (background != null) {
            g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Linear search for a glyph. An unknown character returns 0, so glyph 0 is the fallback, and
     * measureGlyphs gives it no width.
     */
    public static byte indexOfChar(char c, char[] chars) {
        byte index = 0;

        for (byte x = 0; x < chars.length; ++x) {
            if (chars[x] == c) {
                index = x;
                break;
            }
        }

        return index;
    }

    // Returns the string offsets at which each displayed line ends
    public static int[] wrapText(final String text, final int x, final int y, final int width, final int height, char[] chars, short[] offsets) {
        // pixelX tracks the width of the current line, while lastSpace and spaceX remember the
        // last space to break at. A '^' always ends a line at its own offset, so "AB^^C" gives
        // ends at 2 and 3 with an empty second line.
        int lines = 0;
        int pixelX = 0;
        int spaceX = 0;
        int lastSpace = -1;
        int lineEnd = 0;
        boolean lineBroken = false;
        byte wideChar = indexOfChar('M', chars);
        int charWidth = offsets[wideChar + 1] - offsets[wideChar];

        // The first array size estimates the line count from the width of 'M'. The array doubles
        // when full and is trimmed to the real count at the end.
        int[] lineEnds = new int[text.length() * charWidth / width];

        for (int i = 0; i < text.length(); ++i) {
            char ch = text.charAt(i);

            if (ch == ' ') {
                lastSpace = i;
                pixelX += 2;
                spaceX = pixelX;
            }

            if (ch == '^') {
                lineBroken = true;
                lineEnd = lastSpace = i;
                pixelX = 0;
            } else {
                int glyph = indexOfChar(ch, chars);
                pixelX += offsets[glyph + 1] - offsets[glyph];

                // Once past the width, a letter moves the break back to the last space, provided
                // that space did not already end the previous line; the width after the space
                // carries over to the new line. A space past the width ends the line where it
                // stands.
                if (pixelX > width) {
                    if (ch != ' ') {
                        if ((lastSpace != -1) && (lines > 0) && (lineEnds[lines - 1] != lastSpace)) {
                            lineEnd = lastSpace;
                            pixelX -= spaceX;
                            lineBroken = true;
                        }
                    } else {
                        lineEnd = i;
                        pixelX = 0;
                        lineBroken = true;
                    }
                }
            }

            if (lineBroken) {
                lineEnds[lines] = lineEnd;
                ++lines;

                if (lines >= lineEnds.length) {
                    int[] old = lineEnds;
                    lineEnds = new int[lineEnds.length * 2];
                    System.arraycopy(old, 0, lineEnds, 0, old.length);
                }

                lineBroken = false;
            }
        }

        // Text without any break returns the single value 255 instead of an empty array.
        if (lines < lineEnds.length) {
            if (lines > 0) {
                int[] old = lineEnds;
                lineEnds = new int[lines];
                System.arraycopy(old, 0, lineEnds, 0, lineEnds.length);
            } else {
                lineEnds = new int[1];
                lineEnds[0] = 255;
            }
        }

        return lineEnds;
    }

    /**
     * Draws the track at x 172, then a thumb of 146 / noPages pixels at the current page. With 3
     * pages the thumb is 48 px, and page 1 runs from y 79 to 127. The two arrow sprites are
     * clipped parts of arrowsImg.
     */
    public static void drawScrollbar(Graphics g, int noPages, int page) {
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.drawLine(172, 35, 172, 177);

        g.setColor(0xFFFFFF);

        int block = 146 / noPages;
        int y = 31 + (block * page);

        g.drawLine(172, y, 172, y + block);

        g.setClip(168, 31, 7, 9);
        g.drawImage(arrowsImg, 161, 31, Graphics.TOP | Graphics.LEFT);

        g.setClip(168, 170, 7, 9);
        g.drawImage(arrowsImg, 168, 179, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Shows one page of wrapped text in the system font. rows = 143 / (charHeight + 1), so
     * charHeight 10 gives 13 rows, 30 lines make 3 pages, and page 1 starts after lines[12].
     * pageCount is written here and read by keyPressed to limit scrolling.
     */
    public static void drawWrappedText(final Graphics g, final Object[] font, final String text, final int page, final int align, final boolean showScrollbar) {
        final char[] chars = (char[]) font[2];
        final short[] offsets = (short[]) font[3];
        final int charHeight = ((Integer) font[4]).intValue();
        int x = 14;
        int y = 35;
        int width = 147;
        final int height = 143;

        if (align == Graphics.HCENTER) {
            x += width / 2;
        }

        int[] lines = wrapText(text, x, y, width, height, chars, offsets);

        final int rowHeight = (charHeight + 1);
        final int rows = height / rowHeight;

        int lineStart = 0;
        pageCount = lines.length / rows;

        if ((lines.length % rows) != 0) {
            pageCount++;
        }

        // Each page starts right after the last line of the previous page.
        final int startLine = rows * page;

        if (startLine > 0) {
            lineStart = lines[startLine - 1];
        }

        for (int iPos = startLine, iLine = y; iPos < (startLine + rows) && iPos < lines.length; ++iPos) {
            // An empty line, whose end is not past its start, advances half a row instead of a
            // full one. A leading '^' left over from the break is dropped.
            if (lineStart < (lines[iPos])) {
                String line = text.substring(lineStart, lines[iPos]);
                g.setColor(0xFFFFFF);

                if (line.startsWith("^")) {
                    line = line.substring(1);
                }

                // Text is drawn left-aligned at x - 59, whichever align was passed.
                g.drawString(line, x - 59, iLine, Graphics.TOP | Graphics.LEFT);

                iLine += (charHeight + 3);
            } else {
                iLine += (rowHeight) / 2;
            }

            lineStart = lines[iPos] + 1;

            // Stops once another line would pass the bottom of the 143-px box.
            if (iLine + charHeight > y + height) {
                break;
            }
        }

        if (showScrollbar && pageCount > 1) {
            drawScrollbar(g, pageCount, page);
        }
    }

    /**
     * A font array holds the resource name, the image, the character list, the glyph start offsets
     * and the height. Offsets run along a strip wrapped into rows of the image width, so offset
     * 250 in a 200-px image means x 50 on row 1, one charHeight down. Each glyph is drawn through
     * its own clip. The caller's clip is restored afterwards and the right edge is returned.
     */
    public static int drawFontText(Graphics g, final Object[] font, final String text, int x, final int y, final int align) {
        if (font[1] == null) {
            font[1] = GameMIDlet.loadImage((String) font[0]);
        }

        Image fontImage = (Image) font[1];
        final char[] chars = (char[]) font[2];
        final short[] offsets = (short[]) font[3];
        final int charHeight = ((Integer) font[4]).intValue();

        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipWidth = g.getClipWidth();
        final int clipHeight = g.getClipHeight();

        byte[] indices = new byte[text.length()];

        for (int i = 0; i < indices.length; ++i) {
            indices[i] = indexOfChar(text.charAt(i), chars);
        }

        final int textWidth = measureGlyphs(indices, offsets);

        // Alignment shifts the start left by the full or half text width, measured beforehand.
        if (align == Graphics.RIGHT) {
            x -= textWidth;
        } else if (align == Graphics.HCENTER) {
            x -= textWidth / 2;
        }

        final int exitX = x + textWidth;
        final int imageWidth = fontImage.getWidth();
        int charX;
        int charY;
        int charWidth;
        int xOff;
        int yOff;

        for (int i = 0; i < indices.length; ++i) {
            charX = offsets[indices[i]];
            charWidth = offsets[indices[i] + 1] - offsets[indices[i]];
            xOff = charX % imageWidth;
            yOff = (charX / imageWidth);
            charY = charHeight * yOff;

            g.setClip(x, y, charWidth, charHeight);
            g.drawImage(fontImage, x - (xOff), y - (charY), Graphics.TOP | Graphics.LEFT);
            x += charWidth;
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);

        return exitX;
    }

    /**
     * Measures the upper-case form of each character, matching loadConfig, which upper-cases every
     * value.
     */
    public static int measureText(String s, char[] chars, short[] offsets) {
        int width = 0;
        byte glyph;

        for (int i = 0; i < s.length(); ++i) {
            glyph = indexOfChar(Character.toUpperCase(s.charAt(i)), chars);
            width += offsets[glyph + 1] - offsets[glyph];
        }

        return width;
    }

    public static int measureGlyphs(byte[] glyphs, short[] offsets) {
        int width = 0;

        for (int i = 0; i < glyphs.length; ++i) {
            if (glyphs[i] != 0) {
                width += offsets[glyphs[i] + 1] - offsets[glyphs[i]];
            }
        }

        return width;
    }

    /**
     * Dispatches on menuState; each branch draws over the menu background and picks which soft-key
     * icons to show.
     */
    public void drawMenu(Graphics g) {
        int icoLeft = 0;

        if (background != null) {
            g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);

            switch (menuState) {
                case 0:
                    // Moves the highlight off the hidden continue row, the same row navigateMenu
                    // blocks.
                    if ((continueEnabled == false) && (startMenuIndex == 0)) {
                        startMenuIndex = 1;
                    }

                    drawMenuItems(g, startMenuItems, null, startMenuIndex, startMenuItems.length, continueEnabled);

                    drawSideIcons(g, icoLeft, 1);

                    break;

                case 1:
                    drawHiscores(g);

                    drawSideIcons(g, -1, 1);

                    break;

                case 2:
                    drawWrappedText(g, largeFont, helpText, scrollIndex, Graphics.HCENTER, true);

                    drawSideIcons(g, -1, 1);

                    break;

                case 3:
                    drawWrappedText(g, largeFont, creditsText, scrollIndex, Graphics.HCENTER, true);

                    drawSideIcons(g, -1, 1);

                    break;

                case 8:
                    drawMenuItems(g, levelNames, null, levelMenuIndex, levelNames.length, true);

                    drawSideIcons(g, icoLeft, 1);
                    break;

                default:
                    drawMenuItems(g, mainMenuItems, null, mainMenuIndex, mainMenuItems.length, true);

                    drawSideIcons(g, icoLeft, -1);
                    break;
            }
        }
    }

    /**
     * Rows are 17 px apart, starting at y 36. When doDrawFirst is false, row 0 is skipped and the
     * rest move up one row, but the highlight still compares list positions. With indexMap, both
     * the row count and the item drawn come from the map.
     */
    public void drawMenuItems(Graphics g, final String[] items, final byte[] indexMap, final int start, int no, final boolean doDrawFirst) {
        final char[] chars = (char[]) largeFont[2];
        final short[] offsets = (short[]) largeFont[3];

        if (largeFont[1] == null) {
            GameMIDlet.loadImage("lfont");
        }

        final int rowOffset = ((11) + 4);
        int y = 36;
        int x = 24;

        g.setClip(0, 0, 176, 208);

        if (indexMap != null) {
            no = indexMap.length;
        }

        for (int i = 0; i < no; ++i) {
            if (i != 0 || doDrawFirst) {
                measureText(items[i], chars, offsets);
                int index = i;

                if (indexMap != null) {
                    index = indexMap[i];
                }

                if (i == start) {
                    g.setColor(255, 255, 0);
                } else {
                    g.setColor(0xFFFFFF);
                }

                g.drawString(items[index], x, y, Graphics.TOP | Graphics.LEFT);

                y += rowOffset + 2;
            }
        }
    }

    /**
     * Pieces use a sheet of 7 frame columns and 8 rows. Row 7 is the default; during fade-in (8)
     * and outro (18), the colour row from colorOrder is used whenever getKind is in range. gap
     * lifts sprites taller than the grid spacing so they sit on their cell.
     */
    public void drawPieces(Graphics g, int x, int y) {
        if (board != null) {
            final int pieceSpacing = boardLayout[level][0];
            final int frameHeight = (pieceSheet.getHeight()) / 8;
            final int frameWidth = (pieceSheet.getWidth()) / 7;
            final int gap = frameHeight - pieceSpacing;

            for (int iPiece = 0; iPiece < pieces.size(); ++iPiece) {
                Actor p = (Actor) pieces.elementAt(iPiece);
                int xOff = frameWidth * (p.frame);
                int yOff = 7;

                if (mode == 8 || mode == 18) {
                    int idx = p.getKind();

                    if (idx >= 0 && idx < colorOrder.length) {
                        yOff = colorOrder[idx];
                    }
                }

                yOff *= frameHeight;

                int px = p.x * pieceSpacing + boardLayout[level][1];
                int py = p.y * pieceSpacing + boardLayout[level][2];
                g.setClip(px, py - gap, frameWidth, frameHeight);
                g.drawImage(pieceSheet, px - xOff, py - yOff - gap, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Draws one cell during a scramble (modes 3 and 17) by the same frame rules as updateCells:
     * coloured cells use their colour row, and neutral cells show only frames 4 and above from row
     * 7.
     */
    public void drawCell(Graphics g, int x, int y, int pieceSpacing, int px, int py, int gap, int frameWidth, int frameHeight) {
        Actor p = board[x][y];

        if (p.frame != -1) {
            px = x * pieceSpacing + boardLayout[level][1];
            py = y * pieceSpacing + boardLayout[level][2];

            if ((p.kind < 7) && (p.frame < 7)) {
                int xOff = (frameWidth) * (p.frame);
                int yOff = (frameHeight) * (colorOrder[p.kind]);

                g.setClip(px, py - gap, frameWidth, frameHeight);
                g.drawImage(pieceSheet, px - xOff, py - yOff - gap, Graphics.TOP | Graphics.LEFT);
            } else if (p.frame >= 4) {
                int xOff = (frameWidth) * (p.frame);
                int yOff = (frameHeight) * (7);

                g.setClip(px, py - gap, frameWidth, frameHeight);
                g.drawImage(pieceSheet, px - xOff, py - yOff - gap, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Advances the scramble by one step per cell. A coloured tile counts its frame up to 6, turns
     * neutral (kind 7), counts back down to 3 and then goes blank. A tile at kind 2, frame 4 goes
     * 5, 6, neutral 6, 5, 4, 3, blank over seven calls. Returns 1 while any cell was still
     * showing.
     */
    public int updateCells() {
        int showing = 0;

        for (int x = 0; x < board.length; ++x) {
            for (int y = 0; y < board[0].length; ++y) {
                Actor p = board[x][y];

                if (p.frame != -1) {
                    showing = 1;

                    if ((p.kind < 7) && (p.frame < 7)) {
                        if (p.frame == 6) {
                            p.kind = 7;
                            p.frame = 6;
                        } else {
                            p.frame++;
                        }
                    } else if (p.frame >= 4) {
                        p.frame--;
                    } else {
                        board[x][y].frame = -1;
                    }
                } else {
                    p.reset();
                }
            }
        }

        return showing;
    }

    /**
     * Works in two passes. The first draws each cell's sprite and the selector, or the scramble
     * frames in modes 3 and 17. The second, only in play, pause-after-solve and demo modes, draws
     * line segments from each cell's direction bits. drawHud follows, and the clip is reset.
     */
    public void drawBoard(Graphics g, int x, int y) {
        if (board != null) {
            final int pieceSpacing = boardLayout[level][0];
            final int frameHeight = (pieceSheet.getHeight()) / 8;
            final int frameWidth = (pieceSheet.getWidth()) / 7;
            final int gap = frameHeight + 1 - pieceSpacing;

            final int headHeight = (pipeEndSheet.getHeight()) / 8;
            final int headWidth = (pipeEndSheet.getWidth()) / 7;
            final int headGap = headHeight + 1 - pieceSpacing;

            final int sweepX = sweepPos * (pieceSpacing + 1);
            // During a drag, the selector on non pipe-end cells uses the lower half of its sheet.
            final int selOffY = (dragIndex == -1 ? 0 : 1) * selectorSheet.getHeight() / 2;
            int px = x + boardLayout[level][1];
            int py = y + boardLayout[level][2];

            for (int iX = 0; iX < board.length; ++iX) {
                for (int iY = 0; iY < board[0].length; ++iY) {
                    if (mode != 3 && mode != 17) {
                        Actor p = board[iX][iY];
                        p.tick();

                        px = iX * pieceSpacing + boardLayout[level][1];
                        py = iY * pieceSpacing + boardLayout[level][2];

                        if (p.frame != -1) {
                            try {
                                if (p.isActive()) {
                                    int xOff = (frameWidth) * (p.frame);
                                    int yOff = (frameHeight) * (colorOrder[p.kind]);

                                    if (iX == cursorX && iY == cursorY) {
                                        int offY = 0;

                                        g.setClip(px - 1, py - offY - 1, pieceSpacing + 1, pieceSpacing + 1);
                                        g.drawImage(selectorSheet, px - sweepX - 1, py - 1 - offY, Graphics.TOP | Graphics.LEFT);
                                    }

                                    g.setClip(px, py - gap, frameWidth, frameHeight);
                                    g.drawImage(pieceSheet, px - xOff, py - yOff - gap, Graphics.TOP | Graphics.LEFT);
                                } else {
                                    int xOff = (headWidth) * (p.frame);
                                    int yOff;

                                    g.setClip(px, py - headGap, headWidth, headHeight);

                                    // Pipe ends below state 4 use the plain top row; ends at state
                                    // 4 or above use the row after their colour.
                                    if (p.state < 4) {
                                        g.drawImage(pipeEndSheet, px - xOff, py - headGap, Graphics.TOP | Graphics.LEFT);
                                    } else {
                                        yOff = (headHeight) * (colorOrder[p.kind] + 1);
                                        g.drawImage(pipeEndSheet, px - xOff, py - yOff - headGap, Graphics.TOP | Graphics.LEFT);
                                    }

                                    if (iX == cursorX && iY == cursorY) {
                                        g.setClip(px - 1, py - 1, pieceSpacing + 1, pieceSpacing + 1);
                                        g.drawImage(selectorSheet, px - sweepX - 1, py - 1 - selOffY, Graphics.TOP | Graphics.LEFT);
                                    }
                                }
                            } catch (Exception e) {
                                System.out.println("Image Index " + p.kind);
                            }
                        } else {
                            if (iX == cursorX && iY == cursorY) {
                                g.setClip(px - 1, py - 1, pieceSpacing + 1, pieceSpacing + 1);
                                g.drawImage(selectorSheet, px - sweepX - 1, py - 1 - selOffY, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    } else {
                        drawCell(g, iX, iY, pieceSpacing, px, py, gap, frameWidth, frameHeight);
                    }
                }
            }

            if (mode == 7 || mode == 12 || mode == 19 || mode == 23) {
                final int lineThickness = lineThicknesses[level];

                for (int iX = 0; iX < board.length; ++iX) {
                    px = iX * pieceSpacing + boardLayout[level][1];

                    for (int iY = 0; iY < board[0].length; ++iY) {
                        py = iY * pieceSpacing + boardLayout[level][2];

                        Actor p = board[iX][iY];
                        // idx holds the direction bits that moveCursor wrote; -1 means the cell
                        // has no segment.
                        final byte idx = p.direction;
                        int lineRowY = 0;

                        // Segments use the plain row, and switch to the colour row once the cell
                        // reaches state 4 or 5.
                        if (p.state == 4 || p.state == 5) {
                            lineRowY = (1 + colorOrder[p.kind]) * lineThickness;
                        }

                        // Only cells with a direction, at frame 3 or below and below state 6, get
                        // a line; refreshPaths sets state 6 on other paths' cells during a drag.
                        if (idx != -1 && p.frame <= 3 && p.state < 6) {
                            if (p.isActive()) {
                                // A pipe end at frame 0 or 1 draws the segment for its reversed
                                // direction bits, placed by entries 4 and 5 of segmentPositions.
                                if (p.frame < 2) {
                                    int _idx = idx & 3;

                                    // flip to the opposite direction
                                    switch (_idx) {
                                        case 0:
                                            _idx = 1;
                                            break;

                                        case 1:
                                            _idx = 0;
                                            break;

                                        case 2:
                                            _idx = 3;
                                            break;

                                        case 3:
                                            _idx = 2;
                                            break;
                                    }

                                    int xOff = segmentOffsets[level][_idx];
                                    int width = segmentWidths[level][_idx];
                                    int _px = px + segmentPositions[level][_idx][4];
                                    int _py = py + segmentPositions[level][_idx][5];
                                    g.setClip(_px, _py, width, lineThickness);
                                    g.drawImage(lineSheet, _px - xOff, _py - lineRowY, Graphics.TOP | Graphics.LEFT);
                                }
                            } else if ((p.direction & 0x04) == 0x04) {
                                int _idx = idx & 3;
                                int xOff = segmentOffsets[level][_idx];
                                int width = segmentWidths[level][_idx];
                                int _px = px + segmentPositions[level][_idx][2];
                                int _py = py + segmentPositions[level][_idx][3];
                                g.setClip(_px, _py, width, lineThickness);
                                g.drawImage(lineSheet, _px - xOff, _py - lineRowY, Graphics.TOP | Graphics.LEFT);
                            } else {
                                // Directions 0 and 1 (horizontal moves) use segment 4, and 2 and 3
                                // use segment 5, placed by positions 0 and 1.
                                int _idx = idx < 2 ? 4 : 5;
                                int width = segmentWidths[level][_idx];
                                int xOff = segmentOffsets[level][_idx];
                                int _px = px + segmentPositions[level][idx][0];
                                int _py = py + segmentPositions[level][idx][1];
                                g.setClip(_px, _py, width, lineThickness);
                                g.drawImage(lineSheet, _px - xOff, _py - lineRowY, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                }
            }

            drawHud(g);
            g.setClip(0, 0, 176, 208);
        }
    }

    /**
     * HUD: minutes and seconds of timeLeft at the top right, and the score right-aligned in six
     * digits. The bottom line shows either the blinking cancel prompt, the bonus-time label, or
     * the level name and bonus. 75 400 ms shows 1 and 15.
     */
    public void drawHud(Graphics g) {
        long mins = timeLeft / 60000;
        long secs = (timeLeft % 60000) / 1000;

        if (largeFont == null) {
            largeFont[1] = GameMIDlet.loadImage("lfont");
        }

        drawDigits(g, Long.toString(mins), 140, 4, 2, Graphics.LEFT, largeFont);
        drawDigits(g, Long.toString(secs), 158, 4, 2, Graphics.LEFT, largeFont);

        String m = Integer.toString(score);

        drawDigits(g, m, 88 - 21, 4, 6, Graphics.RIGHT, largeFont);

        if (confirmFlag == 2) {
            // draw cancel button label
            if (frameCount % 2 == 0) {
                g.setClip(88 - 35, 192, 65, 30);
                g.setColor(0xFFFFFF);
                g.drawString(cancelLabel, 88 - 35, 191, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            if (timeBonusActive) {
                g.setColor(255, 255, 255);
                g.drawString(timeLeftLabel, 88, 189, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.drawString(levelNames[level], 88 - 47, 189, Graphics.TOP | Graphics.LEFT);
                drawDigits(g, Integer.toString(bonusPoints), 88 + 48, 194, 6, Graphics.RIGHT, largeFont);
            }
        }

        if (clockIcon == null) {
            clockIcon = GameMIDlet.loadImage("clock");
        }

        g.setClip(120, 2, 16, 16);

        int xOff = clockFrame * 16;
        int yOff = 0;

        // The clock switches to its second sprite row in the last 10 s of a challenge round, and
        // throughout bonus time.
        if ((mode == 7 && mins == 0 && secs <= 10) || (timeBonusActive)) {
            yOff = 16;
        }

        g.drawImage(clockIcon, 120 - xOff, 2 - yOff, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 176, 208);

        clockFrame++;

        // Nine clock frames once the bonus has started falling in mode 7, eight otherwise.
        if ((mode == 7) && (timeLeft < (2 * levelTimes[level] / 3))) {
            clockFrame %= 9;
        } else {
            clockFrame %= 8;
        }
    }

    /**
     * Draws digits of a fixed 6-px width from the font image, padded on the left when shorter than
     * digits. For "120" right-aligned in 6 digits at x 67, the start is 67 - 36 = 31, padding
     * moves it by 3 * 6 to 49, and the digits land at 49, 55 and 61.
     */
    public void drawDigits(Graphics g, final String number, int x, int y, int digits, int align, Object[] font) {
        final int digitWidth = 6;

        if (align == Graphics.RIGHT) {
            x -= ((digits) * digitWidth);
        }

        final Image num = (Image) font[1];
        // the digit glyphs start 23 pixels into the font image
        final int digitOffset = 23;
        final int digitHeight = num.getHeight();
        final int noDigits = number.length();
        int xOff = 0;

        if (noDigits < digits) // must draw padding right aligned
        {
            x += ((digits - noDigits) * digitWidth);
        }

        for (int i = 0; i < noDigits; ++i) {
            // The character code minus 48 ('0') gives the digit, which selects its 6-px column.
            int digit = number.charAt(i);

            digit -= 48;

            xOff = digitWidth * (digit);

            g.setClip(x, y, digitWidth, digitHeight);
            g.drawImage(num, x - xOff - digitOffset, y, Graphics.TOP | Graphics.LEFT);
            x += digitWidth;
        }
    }

    /**
     * Returns the new highlight after UP/LEFT or DOWN/RIGHT, wrapping between minPos and no, which
     * is the last index inclusive. FIRE acts on the current pos of the given menu: 0 start, 8
     * level, 10 pause, and anything else the main menu.
     */
    public int navigateMenu(int key, int menu, int pos, int left, int no, boolean skipFirst) {
        int y = pos;
        int minPos = left;

        // skipFirst makes item 0 unreachable. The start menu passes it when continueEnabled
        // is false, matching drawMenu, which then hides that item.
        if (skipFirst) {
            minPos = 1;
        }

        switch (key) {
            case UP:

            case LEFT:
                --y;

                if (y < minPos) {
                    y = no;
                }

                break;

            case DOWN:

            case RIGHT:
                ++y;

                if (y > no) {
                    y = minPos;
                }

                break;

            case FIRE:

                switch (menu) {
                    // Every start-menu choice resets the score and level and sets up a challenge
                    // run.
                    case 0:
                        score = 0;
                        level = 0;
                        returnMode = 7;

                        // Start menu: 0 resumes the saved game through mode 26, 1 starts a
                        // challenge at level 0, 2 opens the level menu, and 3 starts the
                        // demo board.
                        switch (pos) {
                            case 0:
                                mode = 26;
                                break;

                            case 1:
                                mode = 25;
                                break;

                            case 2:
                                menuState = 8;
                                break;

                            case 3:
                                demoMode = true;
                                mode = 25;
                                break;
                        }

                        break;

                    // Level menu: the chosen row becomes the level, and the board plays in mode
                    // 23. loadLevel takes it from the practice counters because menuState stays 8.
                    case 8:
                        score = 0;
                        level = pos;
                        returnMode = 23;
                        mode = 25;
                        break;

                    // Pause menu: toggleStates maps the row to an action. 0 resumes, 1 saves and
                    // returns to the main menu, and any other value flips flags at that index.
                    // Options are saved after every choice.
                    case 10: {
                        byte item = toggleStates[pos];

                        System.out.println("pos=========" + item);

                        switch (item) {
                            case 0:
                                ++y;

                                menuState = -1;
                                mode = prevMode;

                                break;

                            case 1:
                                menuState = -1;
                                saveGame();
                                demoMode = false;
                                mainMenuIndex = 0;
                                mode = 2;
                                background = null;

                                break;

                            default:
                                flags[item] = ((flags[item] == 0) ? (byte) 1 : (byte) 0);
                                break;
                        }

                        saveOptions();

                        break;
                    }

                    // Main menu: the chosen row becomes the sub-screen, and row 4 exits.
                    default:
                        menuState = pos;
                        scrollIndex = 0;

                        if (menuState == 4) {
                            try {
                                exitGame();
                            } catch (Exception e) {
                            }
                        }

                        break;
                }

                break;

            default:
                break;
        }

        return y;
    }

    /**
     * Routes a key by mode. The left soft key (-6) acts as FIRE outside modes 0 and 7. The right
     * soft key (-7) is back in the menus and quit during play.
     */
    public void keyPressed(int keyCode) {
        lastInputTime = System.currentTimeMillis();
        int ga = getGameAction(keyCode);

        if (keyCode == -6 && mode != 0 && mode != 7) {
            ga = FIRE;
        }

        switch (mode) {
            case 0:
            case 1:
                break;

            case 2:
                System.out.println("keypressed mode = " + menuState);

                switch (menuState) {
                    case 0:
                        // Start-menu navigation blocks row 0 while no save can be resumed.
                        startMenuIndex = navigateMenu(ga, 0, startMenuIndex, 0, startMenuItems.length - 1, !continueEnabled);

                        // Only the back keys leave the start menu, returning to the main menu.
                        if (keyCode != -7 && keyCode != LEFT_MENU) {
                            break;
                        }

                        if (menuState == -1) {
                            try {
                                exitGame();
                            } catch (Exception e) {
                            }
                        } else {
                            menuState = -1;
                        }

                        break;

                    // High scores: the back keys return to the main menu, and UP and DOWN move the
                    // highlight within the table.
                    case 1:
                        if (keyCode == -7 || keyCode == LEFT_MENU) {
                            mode = 2;
                            menuState = -1;
                        }

                        if (ga == UP) {
                            if (hiscoreRow > 0) {
                                hiscoreRow--;
                            }
                        } else if (ga == DOWN) {
                            if (hiscoreRow < hiscores.size() - 1) {
                                hiscoreRow++;
                            }
                        }

                        break;

                    // Help and about: UP and DOWN turn pages within the pageCount set by the last
                    // paint.
                    case 2:
                    case 3:
                        if (ga == UP) {
                            if (scrollIndex > 0) {
                                scrollIndex--;
                            }
                        } else if (ga == DOWN) {
                            if (scrollIndex < pageCount - 1) {
                                scrollIndex++;
                            }
                        }

                        if (keyCode != -7 && keyCode != LEFT_MENU) {
                            break;
                        }

                        if (menuState == -1) {
                            try {
                                exitGame();
                            } catch (Exception e) {
                            }
                        } else {
                            menuState = -1;
                        }

                        break;

                    case 4:
                        try {
                            exitGame();
                        } catch (Exception e) {
                        }

                        break;

                    case 8:
                        // Uses mainMenuItems' last index, 4, which is also the last index of
                        // levelNames.
                        levelMenuIndex = navigateMenu(ga, 8, levelMenuIndex, 0, mainMenuItems.length - 1, false);

                        if (keyCode != -7 && keyCode != LEFT_MENU) {
                            break;
                        }

                        if (menuState == -1) {
                            try {
                                exitGame();
                            } catch (Exception e) {
                            }
                        } else {
                            menuState = -1;
                        }

                        break;

                    default:
                        mainMenuIndex = navigateMenu(ga, -1, mainMenuIndex, 0, mainMenuItems.length - 1, false);

                        break;
                }

                break;

            case 14:
                _key = ga;
                break;

            case 24:
                pauseMenuIndex = navigateMenu(ga, 10, pauseMenuIndex, 0, pauseMenuItems.length - 1, false);
                break;

            // Other modes: the left soft key pauses, except on the score, promotion and demo
            // screens. In play the action is queued, and the right soft key drops to the main menu
            // without saving. The two result screens only queue the key.
            default:

                if (keyCode == -6 && mode != 10 && mode != 22 && mode != 19) {
                    pauseGame();
                } else if (mode == 7 || mode == 23) {
                    _key = ga;

                    if (keyCode == -7) {
                        menuState = -1;
                        demoMode = false;
                        mainMenuIndex = 0;
                        mode = 2;
                        background = null;
                        System.out.println("mode+++++++=" + mode);
                    }
                } else if (mode == 10 || mode == 22) {
                    _key = ga;
                }

                break;
        }
    }

    /**
     * Name-entry keys. The cursor moves over a 4 by 10 grid and wraps at the edges, with LEFT and
     * RIGHT wrapping into the previous or next row. FIRE or the left soft key picks the character
     * under the cursor.
     */
    public void handleTextInput(int keyCode) {
        switch (keyCode) {
            case -6:
            case FIRE: {
                char c = hiscoreChars[nameRow].charAt(nameCol);
                // len is the length minus 1, so a delete needs at least one character, and
                // appending stops once the name has 9 characters.
                int len = playerName.length() - 1;
                if (c == '{') {
                    if (len >= 0) {
                        playerName = playerName.substring(0, playerName.length() - 1);
                    }
                } else if (c == '\n') {
                    // Choosing '\n' reuses the finish branch below by setting keyCode to -7.
                    keyCode = -7;
                } else {
                    if (len < 8) {
                        playerName = playerName + c;
                    }
                }
            }
            break;

            case UP:
                nameRow--;
                if (nameRow < 0) {
                    nameRow = 3;
                }
                break;

            case LEFT:
                nameCol--;
                if (nameCol < 0) {
                    nameCol = 9;
                    nameRow--;
                    if (nameRow < 0) {
                        nameRow = 3;
                    }
                }
                break;

            case RIGHT:
                nameCol++;
                if (nameCol > 9) {
                    nameCol = 0;
                    nameRow++;
                    // DOWN and RIGHT wrap rows with modulus 4; UP and LEFT wrap by jumping to row
                    // 3.
                    nameRow %= 4;
                }
                break;

            case DOWN:
                nameRow++;
                nameRow %= 4;
                break;

            default:
                break;
        }
        // Finishing stores the name when the score still qualifies, then opens the high-score
        // table.
        if (keyCode == -7) {
            int index = findHiscoreSlot(score);
            if (index != -1 && index < 8 && score > 0) {
                insertHiscore(playerName, score, level, index);
            }
            menuState = 1;
            mode = 2;
        }
        _key = -1000;
    }

    /**
     * Maps one game action to a cursor move or a selection; any other action is ignored.
     */
    public void handleGameAction(int key) {
        switch (key) {
            case UP:
                moveCursor(0, -1);
                break;

            case LEFT:
                moveCursor(-1, 0);
                break;

            case RIGHT:
                moveCursor(1, 0);
                break;

            case DOWN:
                moveCursor(0, 1);
                break;

            case FIRE:
                selectCell();
                break;

            default:
                break;
        }
    }

    /**
     * Without a drag, the cursor wraps across the edges. During a drag, moves off the board are
     * dropped and the target cell decides what happens: an empty cell extends the path, the
     * previous cell backs up, another colour's cell needs confirmation, and this colour's other
     * pipe end completes the path. A pipe end of another colour leaves the cursor where it is.
     */
    public void moveCursor(int dx, int dy) {
        try {
            boolean accepted = true;

            int lastX = cursorX;
            int lastY = cursorY;

            int x = cursorX + dx;
            int y = cursorY + dy;

            if (dragIndex != -1) {
                if (x < 0 || x >= boardWidth || y < 0 || y >= boardHeight) {
                    return;
                }
            }

            int _x;
            int _y;

            // Wrapping: -1 becomes the last column or row, and a value equal to the width or
            // height becomes 0 through the modulus.
            if (x < 0) {
                _x = boardWidth - 1;
            } else {
                _x = (x % boardWidth);
            }

            if (y < 0) {
                _y = boardHeight - 1;
            } else {
                _y = (y % boardHeight);
            }

            if (dragIndex != -1) {
                final Actor p = board[_x][_y];

                if (!p.isActive()) {
                    if (p.frame == -1) {
                        // The low two bits record the direction of travel into this cell,
                        // taken as old position minus new: 0 moving right, 1 moving left, 2 moving
                        // up, 3 moving down. drawBoard reads these bits to pick the line segment.
                        int dx2 = cursorX - _x;
                        int dy2 = cursorY - _y;

                        if (dx2 == 0) {
                            p.direction = (byte) ((dy2 < 0) ? 3 : 2);
                        } else {
                            p.direction = (byte) ((dx2 < 0) ? 0 : 1);
                        }

                        cursorX = _x;
                        cursorY = _y;

                        // New path cells get frame 6, state 2 and the drag's colour.
                        p.frame = 6;
                        p.kind = dragIndex;
                        p.state = 2;

                        pathStacks[dragIndex].push(p);

                        // Bit 0x04 marks a cell entered straight from a pipe end; drawBoard places
                        // its segment differently.
                        if (board[lastX][lastY].isActive()) {
                            p.direction |= 0x04;
                        }
                    } else // frame is not blank but inactive
                    {
                        // Backtracking: only the cell just below the head, element size - 2, is
                        // accepted. The head is popped and reset, leaving the previous cell as the
                        // head. At least three elements are needed, so the first step out of a
                        // pipe end cannot be undone this way.
                        if (p.kind == dragIndex) {
                            final Stack pathStack = pathStacks[dragIndex];
                            if (pathStack.size() > 2) {
                                Actor top = (Actor) pathStack.elementAt(pathStack.size() - 2);

                                if (top == p) {
                                    top = (Actor) pathStack.pop();
                                    top.state = 1;
                                    top.direction = -1;
                                    cursorX = _x;
                                    cursorY = _y;
                                }
                            }
                        } else {
                            // Crossing another colour's path needs confirmation. The first attempt
                            // only sets confirmFlag to 2, which makes drawHud blink cancelLabel,
                            // and the move is refused. If the very next move tries again, or the
                            // demo mode 19 is running, that colour's whole stack, its start cell
                            // included, is reset and emptied and this cell is taken over. Any
                            // other accepted move resets confirmFlag to 0.
                            if (confirmFlag != 0 || mode == 19) {
                                final Vector v = pathStacks[p.kind];

                                if (v != null) {
                                    for (int i = 0; i < v.size(); ++i) {
                                        Actor ot = (Actor) v.elementAt(i);
                                        ot.state = 1;
                                        ot.direction = -1;
                                        ot.timer = 0;
                                    }

                                    v.removeAllElements();
                                }

                                int dx2 = cursorX - _x;
                                int dy2 = cursorY - _y;

                                if (dx2 == 0) {
                                    p.direction = (byte) ((dy2 < 0) ? 3 : 2);
                                } else {
                                    p.direction = (byte) ((dx2 < 0) ? 0 : 1);
                                }

                                cursorX = _x;
                                cursorY = _y;

                                p.frame = 0;
                                p.kind = dragIndex;
                                p.state = 2;

                                pathStacks[dragIndex].push(p);

                                confirmFlag = 0;
                            } else {
                                confirmFlag = 2;
                                accepted = false;
                            }
                        }
                    }
                } else {
                    if (p.kind == dragIndex) {
                        final Stack pathStack = pathStacks[dragIndex];

                        // Reaching the other pipe end completes the path. The end is pushed, path
                        // cells get state 3 and pipe ends state 2, and element 1 gets state 4 so
                        // that run spreads the colour from it.
                        if (pathStack.firstElement() != p) {
                            final int dx2 = cursorX - _x;
                            final int dy2 = cursorY - _y;

                            if (dx2 == 0) {
                                p.direction = (byte) ((dy2 < 0) ? 3 : 2);
                            } else {
                                p.direction = (byte) ((dx2 < 0) ? 0 : 1);
                            }

                            p.direction |= 0x04;
                            pathStack.push(p);

                            for (int i = 0; i < pathStack.size(); ++i) {
                                Actor ot = (Actor) pathStack.elementAt(i);

                                if (ot.isActive() == false) {
                                    ot.state = 3;
                                } else {
                                    ot.state = 2;
                                }
                            }

                            ((Actor) pathStack.elementAt(1)).frame = 0;
                            ((Actor) pathStack.elementAt(1)).state = 4;

                            cursorX = _x;
                            cursorY = _y;
                            dragIndex = -1;

                            // The board counts as solved when every colour's stack has more than
                            // one cell.
                            boolean allConnected = true;

                            for (int i = 0; i < pathStacks.length; ++i) {
                                if (pathStacks[i].size() <= 1) {
                                    allConnected = false;
                                    break;
                                }
                            }

                            solved = allConnected;

                            // On a solve, every path is shown at once: path cells get frame 3 and
                            // state 3, pipe ends frame 0 and state 4, and element 1 state 4 again.
                            // Mode 11 then handles the result.
                            if (solved) {
                                for (int i = 0; i < pathStacks.length; ++i) {
                                    final Vector v = pathStacks[i];

                                    for (int ii = 0; ii < v.size(); ++ii) {
                                        final Actor ot = ((Actor) v.elementAt(ii));

                                        ot.timer = 0;

                                        if (ot.isActive() == false) {
                                            ot.frame = 3;
                                            ot.state = 3;
                                        } else {
                                            ot.frame = 0;
                                            ot.state = 4;
                                        }
                                    }

                                    ((Actor) v.elementAt(1)).frame = 0;
                                    ((Actor) v.elementAt(1)).state = 4;
                                }

                                mode = 11;
                            }
                        } else {
                            // Returning to the start pipe end while at most one step away cancels
                            // the drag. The head is reset, and both ends of this colour go back to
                            // state 1.
                            if (pathStack.size() <= 2) {
                                Actor top = (Actor) pathStack.pop();

                                top.state = 1;
                                top.direction = -1;

                                p.state = 1;

                                for (int i = 0; i < pieces.size(); ++i) {
                                    Actor ot = (Actor) pieces.elementAt(i);

                                    if (ot != p) {
                                        if (ot.kind == p.kind) {
                                            ot.state = 1;
                                            break;
                                        }
                                    }
                                }

                                cursorX = _x;
                                cursorY = _y;
                                dragIndex = -1;
                            }
                        }
                    }
                }
            } else {
                cursorX = _x;
                cursorY = _y;
            }

            // accepted is false only for a refused move, so confirmFlag = 2 survives exactly until
            // the next handled key.
            if (accepted) {
                confirmFlag = 0;
            }
        } catch (Exception exn) {
            System.err.println(exn);

            exn.printStackTrace();
        }
    }

    /**
     * Puts every path except the one being dragged into a resting state: pipe ends get state 1 and
     * other cells state 6, which drawBoard's segment pass skips.
     */
    public void refreshPaths() {
        for (int i = 0; i < pathStacks.length; ++i) {
            if (i != dragIndex) {
                if (!pathStacks[i].isEmpty()) {
                    for (int ii = 0; ii < pathStacks[i].size(); ++ii) {
                        Actor p = (Actor) pathStacks[i].elementAt(ii);

                        if (p.isActive()) {
                            p.state = 1;
                        } else {
                            p.state = 6;
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FIRE on the cursor cell. With no drag running, it starts a drag from a pipe end,
     * clears a finished path, or resumes a path from one of its cells. During a drag it cancels
     * the drag. Clearing and cancelling need the same second press as crossing a path in
     * moveCursor (confirmFlag), except in the demo mode 19.
     */
    public void selectCell() {
        Actor p = board[cursorX][cursorY];

        boolean accepted = true;

        if (dragIndex == -1) {
            if (p.isActive()) {
                Stack pathStack = pathStacks[p.kind];

                // A pipe end with no path yet starts a drag. The stack restarts at this end, and
                // the partner end of the same colour gets state 3.
                if (pathStack.size() < 2) {
                    dragIndex = p.kind;
                    pathStack.removeAllElements();
                    pathStack.push(p);

                    p.state = 2;

                    for (int i = 0; i < pieces.size(); ++i) {
                        Actor ot = (Actor) pieces.elementAt(i);

                        if (!(ot.x == p.x && ot.y == p.y)) {
                            if (ot.kind == dragIndex) {
                                ot.state = 3;
                                break;
                            }
                        }
                    }

                    refreshPaths();
                } else {
                    // A pipe end whose path exists clears the whole path on the confirmed second
                    // press.
                    if (confirmFlag != 0 || mode == 19) {
                        final int count = pathStack.size();
                        Actor ot;

                        for (int i = 0; i < count; ++i) {
                            ot = (Actor) pathStack.elementAt(i);
                            ot.state = 1;
                            ot.direction = -1;
                        }

                        pathStack.removeAllElements();
                        confirmFlag = 0;
                    } else {
                        confirmFlag = 2;
                        accepted = false;
                    }
                }
            } else {
                // Pressing a cell of an existing path resumes dragging from it. With stack [A, c1,
                // c2, c3, B] and a press on c2 (index 2), B and c3 are popped and c2 becomes the
                // head; the cells after it get state 1 and lose their direction.
                if (p.frame != -1) {
                    Stack pathStack = pathStacks[p.kind];
                    boolean afterPressed = false;
                    int selectIndex = -1;

                    for (int i = 0; i < pathStack.size(); ++i) {
                        Actor ot = ((Actor) pathStack.elementAt(i));

                        if (ot.isActive()) {
                            ot.state = 2;

                            if (i != 0) {
                                ot.direction = -1;
                            }
                        } else { // not active
                            if (ot == p) {
                                dragIndex = p.kind;
                                ot.state = 2;
                                afterPressed = true;
                                selectIndex = i;
                            } else {
                                if (afterPressed) {
                                    ot.state = 1;
                                    ot.direction = -1;
                                } else {
                                    ot.state = 2;
                                }
                            }
                        }
                    }

                    // Nothing is popped when the pressed cell is the first element or is not in
                    // the stack.
                    if (selectIndex > 0) {
                        final int size = pathStack.size();

                        for (int i = selectIndex + 1; i < size; ++i) {
                            pathStack.pop();
                        }
                    }

                    refreshPaths();
                }
            }
        } else {
            // During a drag, FIRE cancels it after confirmation: the stack is emptied and the
            // colour's other pipe end is reset.
            if (confirmFlag != 0 || mode == 19) {
                final Vector pathStack = pathStacks[dragIndex];
                Actor ot;

                for (int i = 0; i < pathStack.size(); ++i) {
                    ot = ((Actor) pathStack.elementAt(i));
                    ot.state = 1;
                    ot.direction = -1;
                }

                pathStack.removeAllElements();

                for (int i = 0; i < pieces.size(); ++i) {
                    ot = ((Actor) pieces.elementAt(i));

                    if (ot != p) {
                        if (ot.kind == dragIndex) {
                            ot.state = 1;
                            break;
                        }
                    }
                }

                dragIndex = -1;
                confirmFlag = 0;
            } else {
                confirmFlag = 2;
                accepted = false;
            }
        }

        if (accepted) {
            confirmFlag = 0;
        }
    }

    /**
     * Builds the outro with one piece per digit pair in data. Setting level to 4 selects the
     * level-4 layout and sprite sheet, so callers must have copied level into savedLevel first, as
     * mode 16 does. Images the outro does not need are dropped before the sheet loads.
     */
    public void loadBoardPlan(String data) {
        pieces.removeAllElements();

        int x;
        int y;

        for (int i = 0; i < data.length(); i += 2) {
            x = Integer.valueOf(data.substring(i, i + 1)).intValue();
            y = Integer.valueOf(data.substring(i + 1, i + 2)).intValue();

            Actor a = new Actor(x, y, 0, 0, 6);
            pieces.addElement(a);
        }

        level = 4;
        readyImg = null;
        goImg = null;
        pipeEndSheet = null;
        selectorSheet = null;
        clockIcon = null;
        System.gc();

        pieceSheet = GameMIDlet.loadImage(levelSheetNames[level] + "t");

        mode = 18;
    }

    /**
     * Sets up a new board. drawEnabled stays false until the end so render never sees the board
     * half-built, and mode 3 follows even when loading throws.
     */
    public void loadLevel() {
        drawEnabled = false;

        try {
            dragIndex = -1;
            timeBonusActive = false;
            solved = false;
            bonusPoints = 0;
            clockIcon = null;
            background = null;
            pieceSheet = null;
            pipeEndSheet = null;
            selectorSheet = null;
            readyImg = null;
            goImg = null;
            overlayImg = null;
            pieces.removeAllElements();
            System.gc();

            timeLeft = levelTimes[level];

            loadLevelData(level);

            // Practice (level menu) boards cycle through puzzleCounts, and levels above maxLevel
            // cycle through only the first 4 boards. Challenge boards cycle through puzzleIndex
            // over all boards: with 30 boards and a stored 29, the next board is 0.
            if (menuState == 8) {
                int boardCount = levelBoards.length;

                if (level > maxLevel) {
                    boardCount = 4;
                }

                puzzleCounts[level] = (byte) ((puzzleCounts[level] + 1) % boardCount);
                boardIndex = puzzleCounts[level];
            } else {
                // The demo always plays board 23 of level 0, so the level-0 resource needs at
                // least 24 boards.
                if (demoMode) {
                    level = 0;
                    boardIndex = 23;
                } else {
                    puzzleIndex[level] = (byte) ((puzzleIndex[level] + 1) % levelBoards.length);
                    boardIndex = puzzleIndex[level];
                }
            }

            // The plan is in hex digits: width, height, number of colours, then x1 y1 x2 y2 for
            // each colour. A plan starting 553 would be a 5 by 5 board with three pairs.
            String plan = new String(levelBoards[boardIndex]);
            // Dropped to free memory; loadLevelData reads the level again next time.
            levelBoards = null;
            System.gc();

            int kind;
            int frame;

            boardWidth = Integer.parseInt(substr(plan, 0, 1), 16);
            boardHeight = Integer.parseInt(substr(plan, 1, 1), 16);

            pathStacks = new Stack[Integer.parseInt(substr(plan, 2, 1), 16)];

            for (int i = 0; i < pathStacks.length; ++i) {
                pathStacks[i] = new Stack();
            }

            board = new Actor[boardWidth][boardHeight];

            for (int i = 0; i < boardWidth; ++i) {
                for (int ii = 0; ii < boardHeight; ++ii) {
                    board[i][ii] = new Actor(i, ii, 0, 0, -1);
                }
            }

            int id = 0;
            int idx;

            Vector indices = new Vector();

            // Shuffle without repeats: each pick removes the chosen value, so colorOrder receives
            // each of 0 to 6 exactly once.
            for (int i = 0; i < 7; ++i) {
                indices.addElement(new Integer(i));
            }

            for (int i = 0; i < colorOrder.length; ++i) {
                idx = Math.abs(random.nextInt()) % indices.size();
                Integer idx2 = (Integer) indices.elementAt(idx);
                colorOrder[i] = idx2.intValue();
                // remove from indices
                indices.removeElementAt(idx);
            }

            // create pipe ends
            for (int i = 3; i < plan.length(); i += 4) {
                int x1 = Integer.parseInt(substr(plan, (i + 0), 1), 16);
                int y1 = Integer.parseInt(substr(plan, (i + 1), 1), 16);

                int x2 = Integer.parseInt(substr(plan, (i + 2), 1), 16);
                int y2 = Integer.parseInt(substr(plan, (i + 3), 1), 16);

                // Practice boards are mirrored on both axes, so a plan looks different from its
                // challenge form; on a 5-wide board, x 0 becomes 4.
                if (menuState == 8) {
                    int tmp = (board.length - 1);
                    x1 = tmp - x1;
                    x2 = tmp - x2;

                    tmp = (board[0].length - 1);
                    y1 = tmp - y1;
                    y2 = tmp - y2;
                }

                // Pipe ends get consecutive colour ids in plan order, so pair n has id n and
                // matches pathStacks[n].
                Actor p1 = new Actor(x1, y1, 1, id, 6);
                Actor p2 = new Actor(x2, y2, 1, id, 6);
                pieces.addElement(p1);
                pieces.addElement(p2);

                id++;
            }

            // Every cell gets a random colour and frame so that updateCells has a scramble to play
            // out before the pipe ends appear.
            for (int i = 0; i < board.length; ++i) {
                for (int ii = 0; ii < board[0].length; ++ii) {
                    kind = Math.abs(random.nextInt()) % 7;
                    frame = Math.abs(random.nextInt()) % 7;

                    board[i][ii].kind = (byte) kind;
                    board[i][ii].frame = (byte) frame;
                }
            }

            cursorX = 0;
            cursorY = 0;

            // Sheet resources are named by level plus a suffix: t for pieces, c for pipe ends, r
            // for the selector, and l for the line sheet.
            background = GameMIDlet.loadImage(levelBackgroundNames[level]);
            pieceSheet = GameMIDlet.loadImage(levelSheetNames[level] + "t");
            pipeEndSheet = GameMIDlet.loadImage(levelSheetNames[level] + "c");
            lineSheet = GameMIDlet.loadImage(levelLineSheetNames[level] + "l");
            selectorSheet = GameMIDlet.loadImage(levelSheetNames[level] + "r");

            confirmFlag = 0;
            // Cleared so a pending confirmation does not carry over into the new board.
            playEffect(8, null, -1, -1);

            System.gc();
        } catch (Throwable e) {
            e.printStackTrace();

            text += e.getMessage() + "^.";
        }

        drawEnabled = true;
        // Mode 3 runs the scramble. Modes 5, 4 and 8 then bring in the pieces, followed by 20
        // (Ready/Go) or 19 in the demo.
        mode = 3;
    }

    /**
     * Reads resource "/" + level: an int count, then that many UTF board plans. Failures are
     * swallowed, leaving levelBoards unchanged.
     */
    public void loadLevelData(int level) {
        try {
            InputStream istream = getClass().getResourceAsStream("/" + Integer.toString(level));

            DataInputStream dis = new DataInputStream(istream);
            int count = dis.readInt();
            char[][] boardData = new char[count][];

            for (int i = 0; i < count; ++i) {
                boardData[i] = dis.readUTF().toCharArray();
            }

            levelBoards = boardData;

            dis.close();
        } catch (Exception e) {
        }
    }

    /**
     * Options record layout: flags, puzzleIndex, puzzleCounts, then maxLevel and the continue flag
     * as the last two bytes. Failures are printed and the current values are kept.
     */
    public static void loadOptions() {
        try {
            byte[] optionsData = GameMIDlet.readRecord("ConnexOPT", 1);

            if (optionsData != null) {
                System.arraycopy(optionsData, 0, flags, 0, flags.length);
                System.arraycopy(optionsData, flags.length, puzzleIndex, 0, puzzleIndex.length);
                System.arraycopy(optionsData, flags.length + puzzleIndex.length, puzzleCounts, 0, puzzleCounts.length);

                maxLevel = (optionsData[optionsData.length - 2]);

                continueEnabled = (optionsData[optionsData.length - 1] == 1);
            }
        } catch (Exception e) {
            System.out.println(e);
        }

        if (hiscores == null) {
            loadHiscores();
        }
    }

    /**
     * Writes the same layout that loadOptions reads, so the two must change together.
     */
    public static void saveOptions() {
        try {
            byte[] optionsData = new byte[flags.length + puzzleIndex.length + puzzleCounts.length + 2];

            System.arraycopy(flags, 0, optionsData, 0, flags.length);
            System.arraycopy(puzzleIndex, 0, optionsData, flags.length, puzzleIndex.length);
            System.arraycopy(puzzleCounts, 0, optionsData, flags.length + puzzleIndex.length, puzzleCounts.length);

            optionsData[optionsData.length - 2] = (byte) maxLevel;
            optionsData[optionsData.length - 1] = (byte) (continueEnabled ? 1 : 0);

            GameMIDlet.writeRecordAsync("ConnexOPT", optionsData, 1);
        } catch (Exception e) {
            System.out.println(e.getMessage());

            e.printStackTrace();
        }
    }

    /**
     * Remembers the mode so it can be resumed or saved, and routes keys to the pause menu through
     * menuState 10. Pausing twice keeps the first prevMode.
     */
    public void pauseGame() {
        if (mode != 24) {
            prevMode = mode;
            pauseMenuIndex = counter;
            menuState = 10;
            mode = 24;
            playEffect(8, null, -1, -1);
        }
    }

    public void showNotify() {
    }

    /**
     * Leaving the screen during play pauses the game, and the clock only runs in modes 7 and 23,
     * so no time is lost while hidden.
     */
    public void hideNotify() {
        if (mode == 7 || mode == 23) {
            pauseGame();
        }
    }

    /**
     * Writes record ConnexRES in exactly the order restoreGame reads it. prevMode is normalised
     * first so that a resume lands in a stable mode.
     */
    public void saveGame() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos;

            dos = new DataOutputStream(baos);

            // Outro modes save as the score screen, with the pieces dropped and the real level
            // restored.
            if (prevMode == 16 || prevMode == 18) {
                pieces.removeAllElements();

                level = savedLevel;
                prevMode = 10;
            }

            // Loading and intro modes save as 25, so a resume loads a fresh board instead of
            // landing partway through an animation.
            if (prevMode == 3 || prevMode == 5 || prevMode == 4 || prevMode == 8 || prevMode == 20 || prevMode == 25) {
                prevMode = 25;
            }

            dos.writeInt(prevMode);

            dos.writeInt(returnMode);
            dos.writeInt(score);
            dos.writeInt(roundScore);
            dos.writeInt(levelScore);
            dos.writeInt(bonusPoints);
            dos.writeLong(timeLeft);
            dos.writeLong(bonusTime);
            dos.writeBoolean(timeBonusActive);
            dos.writeInt(level);
            dos.writeInt(savedLevel);
            dos.writeInt(boardIndex);
            dos.writeInt(animTick);

            // The board section is written only when prevMode is not 3, and restoreGame checks the
            // same condition.
            if (prevMode != 3) {
                dos.writeInt(colorOrder.length);

                for (int i = 0; i < colorOrder.length; ++i) {
                    dos.writeInt(colorOrder[i]);
                }

                dos.writeInt(boardHeight);
                dos.writeInt(boardWidth);

                for (int x = 0; x < boardWidth; ++x) {
                    for (int y = 0; y < boardHeight; ++y) {
                        board[x][y].save(dos);
                    }
                }

                dos.writeInt(pathStacks.length);

                for (int i = 0; i < pathStacks.length; ++i) {
                    Vector pathStack = pathStacks[i];

                    dos.writeInt(pathStack.size());
                    for (int j = 0; j < pathStack.size(); ++j) {
                        Actor p = (Actor) pathStack.elementAt(j);

                        dos.writeShort(p.x);
                        dos.writeShort(p.y);
                    }
                }

                // Pieces are saved only as coordinates; restoreGame takes the board cell at each
                // one, which works because mode 5 stored every piece in the board.
                dos.writeInt(pieces.size());

                for (int i = 0; i < pieces.size(); ++i) {
                    Actor p = (Actor) pieces.elementAt(i);

                    dos.writeShort(p.x);
                    dos.writeShort(p.y);
                }

                dos.writeInt(cursorX);
                dos.writeInt(cursorY);
                dos.writeInt(sweepPos);
                dos.writeByte(dragIndex);
                dos.writeInt(lastIndex);
                dos.writeByte(animTarget);
                dos.writeByte(animStep);
                dos.writeBoolean(solved);
                dos.writeInt(msgX);
                dos.writeInt(msgY);
                dos.writeInt(msgDx);
                dos.writeInt(msgDy);
                dos.writeUTF(outroPlan);
            }

            if (lastEffect == null) {
                dos.writeUTF("");
            } else {
                dos.writeUTF(lastEffect);
            }

            dos.close();

            GameMIDlet.writeRecordAsync("ConnexRES", baos.toByteArray(), 1);

            continueEnabled = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads ConnexRES field by field in saveGame's order. Board cells are rebuilt through Actor's
     * stream constructor, and stacks and pieces are rebuilt as references to those cells. The
     * level images are loaded again, and mode 26 then returns to prevMode.
     */
    public void restoreGame() {
        try {
            drawEnabled = false;
            background = null;
            pieceSheet = null;
            pipeEndSheet = null;
            lineSheet = null;
            selectorSheet = null;

            System.gc();

            byte[] saveData = GameMIDlet.readRecord("ConnexRES", 1);

            ByteArrayInputStream bais = new ByteArrayInputStream(saveData);
            DataInputStream dis = new DataInputStream(bais);

            prevMode = dis.readInt();

            returnMode = dis.readInt();
            score = dis.readInt();
            roundScore = dis.readInt();
            levelScore = dis.readInt();
            bonusPoints = dis.readInt();
            timeLeft = dis.readLong();
            bonusTime = dis.readLong();
            timeBonusActive = dis.readBoolean();
            level = dis.readInt();
            savedLevel = dis.readInt();
            boardIndex = dis.readInt();
            animTick = dis.readInt();

            if (prevMode != 3) {
                colorOrder = new int[dis.readInt()];

                for (int i = 0; i < colorOrder.length; ++i) {
                    colorOrder[i] = dis.readInt();
                }

                boardHeight = dis.readInt();
                boardWidth = dis.readInt();

                board = new Actor[boardWidth][boardHeight];

                for (int x = 0; x < boardWidth; ++x) {
                    for (int y = 0; y < boardHeight; ++y) {
                        Actor p = new Actor(dis);
                        board[x][y] = p;
                    }
                }

                int size = dis.readInt();

                pathStacks = new Stack[size];

                for (int i = 0; i < size; ++i) {
                    Stack pathStack = new Stack();
                    pathStacks[i] = pathStack;

                    int pathStackSize = dis.readInt();

                    for (int j = 0; j < pathStackSize; ++j) {
                        short x = dis.readShort();
                        short y = dis.readShort();

                        pathStack.push(board[x][y]);
                    }
                }

                int pieceCount = dis.readInt();
                pieces.removeAllElements();

                for (int i = 0; i < pieceCount; ++i) {
                    short x = dis.readShort();
                    short y = dis.readShort();

                    Actor p = board[x][y];
                    pieces.addElement(p);
                }

                cursorX = dis.readInt();
                cursorY = dis.readInt();
                sweepPos = dis.readInt();
                dragIndex = dis.readByte();
                lastIndex = dis.readInt();
                animTarget = dis.readByte();
                animStep = dis.readByte();
                solved = dis.readBoolean();
                msgX = dis.readInt();
                msgY = dis.readInt();
                msgDx = dis.readInt();
                msgDy = dis.readInt();
                outroPlan = dis.readUTF();
            }

            // lastEffect is read last, after the optional board section.
            lastEffect = dis.readUTF();

            dis.close();

            if (prevMode == 3) {
                mode = 25;
            } else {
                background = GameMIDlet.loadImage(levelBackgroundNames[level]);

                pieceSheet = GameMIDlet.loadImage(levelSheetNames[level] + "t");
                pipeEndSheet = GameMIDlet.loadImage(levelSheetNames[level] + "c");

                lineSheet = GameMIDlet.loadImage(levelLineSheetNames[level] + "l");
                selectorSheet = GameMIDlet.loadImage(levelSheetNames[level] + "r");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        drawEnabled = true;
    }

    public String substr(String x, int offset, int len) {
        return x.substring(offset, offset + len);
    }

    /**
     * Reads a resource of "name value" lines, split at the first space; names are trimmed and
     * values upper-cased, so "paused Paused" stores "PAUSED" under "paused". Only the paused,
     * hiscores and hiscorechars keys are used.
     */
    public void loadConfig(String lang) {
        Hashtable attribs = new Hashtable();
        InputStream istream = getClass().getResourceAsStream(lang);

        char[] chunk = new char[1024];
        String line = null;
        int index;

        try {
            System.out.println("try");

            while ((line = GameMIDlet.readLine(istream, chunk)) != null) {
                System.out.println("tryend" + line);
                index = line.indexOf(" ", 0);

                System.out.println("index" + index);

                String attribName = line.substring(0, index).trim();

                String attribValue = line.substring(index + 1).toUpperCase();
                System.out.println("value" + attribValue);

                attribs.put(attribName, attribValue);
            }

            istream.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        pausedMessage = (String) attribs.get("paused");
        hiscoresTitle = (String) attribs.get("hiscores");
        hiscoreChars = getCsvValue(attribs, "hiscorechars");
    }

    public static String[] getCsvValue(Hashtable attribs, String attribName) {
        String data = (String) attribs.get(attribName);

        return splitCsv(data);
    }

    /**
     * Counts commas to size the array, then cuts between them: "en,fr" gives two slots, "en" and
     * "fr". An empty piece between two commas becomes an empty string.
     */
    public static String[] splitCsv(String data) {
        String[] array = null;
        int i = 1;

        int index = 0;

        while ((index = data.indexOf(',', index)) != -1) {
            ++i;
            ++index;
        }

        array = new String[i];

        index = 0;

        for (i = 0; i < array.length; ++i) {
            int end = data.indexOf(',', index);

            if (end <= 0) {
                end = data.length();
            }

            array[i] = data.substring(index, end);

            index = end + 1;
        }

        return array;
    }
}
