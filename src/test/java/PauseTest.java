/*
 * Tests the pause menu (mode 24) during a challenge round: 退出 saves to ConnexRES and 继续 restores
 * from it. quitAndContinue waits for the save to finish, then starts the restored game from the
 * start menu. Each test pauses in a different mode and checks where play resumes.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The pause menu, saving the game through 退出 and restoring it through 继续.
 */
public class PauseTest
{
    static final int FIRE = Phone.SELECT;

    ConnexCanvas game = Phone.start();

    /** Takes 退出 in the pause menu, then 继续 in the start menu. */
    void quitAndContinue() throws Exception
    {
        Phone.choose(() -> game.pauseMenuIndex, 1);
        assertEquals(2, ConnexCanvas.mode);
        assertTrue(ConnexCanvas.continueEnabled);
        // Called only to wait until the pending save has finished.
        Phone.record("ConnexRES");
        Phone.choose(() -> game.mainMenuIndex, 0);
        Phone.choose(() -> game.startMenuIndex, 0);
    }

    @Test
    public void pauseResumesAndTheRightSoftKeyLeavesWithoutSaving() throws Exception
    {
        Phone.challenge(0);
        // FIRE and DOWN lay two cells of pair 2, and the left soft key then pauses.
        Phone.press(FIRE, Phone.DOWN, Phone.SOFT_LEFT);
        assertEquals(24, ConnexCanvas.mode);
        long left = game.timeLeft;
        // The clock does not run while the game is paused.
        Phone.frames(3);
        assertEquals(left, game.timeLeft);
        Phone.choose(() -> game.pauseMenuIndex, 0);
        assertEquals(7, ConnexCanvas.mode);
        assertEquals(2, game.pathStacks[2].size());

        // The host pausing the MIDlet opens the same pause menu.
        MIDletBridge.getMIDletAccess(game.midlet).pauseApp();
        assertEquals(24, ConnexCanvas.mode);
        Phone.choose(() -> game.pauseMenuIndex, 0);
        assertEquals(7, ConnexCanvas.mode);

        byte[] saved = Phone.record("ConnexRES");
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(2, ConnexCanvas.mode);
        assertArrayEquals(saved, Phone.record("ConnexRES"));
    }

    @Test
    public void quittingSavesAGameThatContinueRestores() throws Exception
    {
        Phone.challenge(0);
        Phone.press(Phone.PAIR2);
        // Set after PAIR2 so the test can see that the save carries the score.
        game.score = 1234;
        Phone.press(Phone.SOFT_LEFT);
        long left = game.timeLeft;
        quitAndContinue();
        Phone.waitMode(7, 5000);
        assertEquals(1234, game.score);
        assertEquals(0, game.level);
        assertEquals(0, game.boardIndex);
        // Resuming takes under 2 s and never gives back more time than was left.
        assertTrue(game.timeLeft <= left && game.timeLeft > left - 2000);
        assertEquals(5, game.pathStacks[2].size());
        assertSame(game.board[1][3], game.pathStacks[2].peek());
        assertEquals(2, game.board[0][2].kind);
        // From (1,3), UP and FIRE start pair 1 at (1,2), and its other end at (4,0) shows frame 1.
        Phone.press(Phone.UP, FIRE);
        assertEquals(1, game.board[4][0].frame);
        Phone.press(Phone.SOFT_RIGHT);
    }

    @Test
    public void pausingInReadyGoResumesOnTheNextBoard() throws Exception
    {
        // -1 makes the next round start on board 0.
        ConnexCanvas.puzzleIndex[0] = -1;
        Phone.choose(() -> game.mainMenuIndex, 0);
        Phone.choose(() -> game.startMenuIndex, 1);
        Phone.waitMode(20, 15000);
        Phone.press(Phone.SOFT_LEFT);
        // prevMode holds the mode the game was paused from, here 20, before play begins.
        assertEquals(20, ConnexCanvas.prevMode);
        quitAndContinue();
        Phone.waitMode(7, 15000);
        // A round paused before play resumes on the board after that one.
        assertEquals(1, game.boardIndex);
        Phone.press(Phone.SOFT_RIGHT);
    }

    @Test
    public void pausingInTheOutroResumesAtTheScoreScreenOnTheRealLevel() throws Exception
    {
        Phone.challenge(0);
        Phone.press(Phone.PAIR2);
        Phone.press(Phone.REST);
        // Mode 18 comes after solving and before the score screen.
        Phone.waitMode(18, 15000);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(18, ConnexCanvas.prevMode);
        quitAndContinue();
        Phone.waitMode(10, 5000);
        assertEquals(0, game.level);
        assertEquals(100, game.score);
        Phone.waitFor("counted bonus", () -> game.bonusPoints == 0, 5000);
        Phone.press(FIRE);
        Phone.waitMode(7, 15000);
        assertEquals(0, game.level);
        assertEquals(1, game.boardIndex);
        Phone.press(Phone.SOFT_RIGHT);
    }
}
