/*
 * Runs the game under MicroEmulator's Headless launcher on a daemon thread, started once and
 * shared by every test in the JVM. Keys are fed in by calling keyPressed on the canvas directly.
 * Every helper keeps in step with the game loop by reading static ConnexCanvas fields (mode,
 * frameCount, _key, writePending) every 20 ms until a deadline. A hang therefore becomes an
 * AssertionError that names the wait and the current mode. challenge builds on start and choose,
 * and the tests combine press, frames and waitMode.
 */
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import org.microemu.app.Headless;

/**
 * Test helper: starts GameMIDlet in MicroEmulator inside this JVM once, presses keys the way the
 * emulator sends them and waits on the game thread.
 */
public class Phone
{
    /**
     * Negative codes, passed straight to keyPressed, for the joystick, select and soft keys.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * Level 0's board 0 (6x4): pair 0 (2,1)-(5,3), pair 1 (4,0)-(1,2), pair 2 (0,0)-(1,3),
     * pair 3 (4,3)-(3,2). From the cursor at (0,0), PAIR2 connects pair 2 and ends on (1,3);
     * REST then connects pairs 1, 0 and 3, its last key solving the board.
     */
    public static final int[] PAIR2 = {SELECT, DOWN, DOWN, DOWN, RIGHT};
    /**
     * Starting from (1,3): three UPs and three RIGHTs reach (4,0), then FIRE, three LEFTs and two
     * DOWNs lay pair 1 to (1,2). UP and RIGHT reach (2,1), then FIRE, three RIGHTs and two DOWNs
     * lay pair 0 to (5,3). LEFT reaches (4,3), then FIRE, UP and LEFT lay pair 3 to (3,2).
     */
    public static final int[] REST = {UP, UP, UP, RIGHT, RIGHT, RIGHT, SELECT, LEFT, LEFT, LEFT, DOWN, DOWN,
        UP, RIGHT, SELECT, RIGHT, RIGHT, RIGHT, DOWN, DOWN, LEFT, SELECT, UP, LEFT};

    public static ConnexCanvas start()
    {
        // screen stays set after the first launch, so later calls return the running canvas in
        // whatever mode it is in.
        if (GameMIDlet.screen == null)
        {
            // Record stores in memory start empty in each JVM. The system class loader makes the
            // game's static fields the same ones the tests read.
            Thread emulator = new Thread(() -> Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "GameMIDlet"}));
            // A daemon thread, so the JVM can exit while the emulator still runs.
            emulator.setDaemon(true);
            emulator.start();
            waitFor("main menu", () -> GameMIDlet.screen != null && ConnexCanvas.mode == 2, 20000);
        }
        return GameMIDlet.screen;
    }

    /** Presses each key, then waits until the game loop has taken it (only the modes that act
     * on a parked key take it) and drawn a frame. */
    public static void press(int... keyCodes)
    {
        for (int keyCode : keyCodes)
        {
            GameMIDlet.screen.keyPressed(keyCode);
            // -1000 in _key means no key is parked. The wait passes at once in modes outside this
            // list.
            waitFor("key taken", () -> ConnexCanvas._key == -1000 || !Arrays.asList(7, 10, 14, 22, 23).contains(ConnexCanvas.mode), 5000);
            frames(2);
        }
    }

    public static void frames(int count)
    {
        // Waits for count more frames than have been drawn so far, for at most 5 s.
        int until = ConnexCanvas.frameCount + count;
        waitFor(count + " frames", () -> ConnexCanvas.frameCount >= until, 5000);
    }

    /** Moves a menu's highlight down to the given item and selects it. */
    public static void choose(IntSupplier highlighted, int item)
    {
        // Only ever presses DOWN, reading the highlight again after each press.
        while (highlighted.getAsInt() != item)
        {
            press(DOWN);
        }
        press(SELECT);
    }

    /** From the main menu, starts a challenge round on the given board of level 0. */
    public static ConnexCanvas challenge(int board)
    {
        ConnexCanvas game = start();
        // The round starts on the board after the stored index, so storing board - 1 starts it on
        // the board asked for; board 0 stores -1.
        ConnexCanvas.puzzleIndex[0] = (byte) (board - 1);
        choose(() -> game.mainMenuIndex, 0);
        choose(() -> game.startMenuIndex, 1);
        // Waits up to 15 s for play (mode 7), then two more frames.
        waitMode(7, 15000);
        frames(2);
        return game;
    }

    /** Reads record 1 of a store once the game's pending write has finished. */
    public static byte[] record(String store) throws Exception
    {
        // Writes run in the background with writePending set, so reading earlier could return the
        // old record.
        waitFor("record write", () -> !ConnexCanvas.writePending, 3000);
        return GameMIDlet.readRecord(store, 1);
    }

    /** Waits until the cell has animated back to blank. */
    public static void blank(int x, int y)
    {
        waitFor("blank cell", () -> GameMIDlet.screen.board[x][y].frame == -1, 3000);
    }

    public static void waitMode(int mode, long millis)
    {
        waitFor("mode " + mode, () -> ConnexCanvas.mode == mode, millis);
    }

    public static void waitFor(String what, BooleanSupplier done, long millis)
    {
        // Checks the condition before the first sleep, so a condition already met returns at once.
        long deadline = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean())
        {
            if (System.currentTimeMillis() > deadline)
            {
                throw new AssertionError("timed out waiting for " + what + " (mode " + ConnexCanvas.mode + ")");
            }
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }
}
