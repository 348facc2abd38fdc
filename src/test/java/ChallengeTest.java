/*
 * Plays challenge rounds on level 0 and checks the score, bonus, level and mode fields, and the
 * high-score record that gets saved. Each test calls Phone.challenge itself, because several tests
 * set timeLeft, levelScore, score or bonusTime right after the round starts to reach a case
 * quickly. Most tests then leave with the right soft key. The modes seen here are 7 for play, 10
 * for the score screen, 22 after a promotion, 14 for name entry and 2 for the main menu; mode 21
 * comes between the clock running out and the score screen.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import org.junit.Test;

/**
 * Challenge rounds: the timed round, solving and scoring, promotion, the clock running out and
 * name entry.
 */
public class ChallengeTest
{
    static final int FIRE = Phone.SELECT;

    ConnexCanvas game;

    /** Solves board 0 and waits until the score screen has counted its bonus. */
    void solveAndCount()
    {
        Phone.press(Phone.PAIR2);
        Phone.press(Phone.REST);
        // The wait also ends on mode 22, reached on promotion, where bonusPoints is not checked.
        // Two more frames then pass before the caller reads any field.
        Phone.waitFor("counted bonus", () -> ConnexCanvas.mode == 10 && game.bonusPoints == 0 || ConnexCanvas.mode == 22, 30000);
        Phone.frames(2);
    }

    @Test
    public void challengeStartsATimedRoundOnTheNextBoardOfLevel0()
    {
        // Phone.challenge stores 4 in puzzleIndex[0], and the round takes the next board, which
        // leaves 5 there.
        game = Phone.challenge(5);
        assertEquals(0, game.level);
        assertEquals(5, game.boardIndex);
        assertEquals(5, ConnexCanvas.puzzleIndex[0]);
        // 60 s, in milliseconds, less whatever ran during the frames Phone.challenge waits.
        assertTrue(game.timeLeft > 50000 && game.timeLeft <= 60000);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitMode(2, 2000);
    }

    @Test
    public void solvingScoresTheTimeBonusAndAKeyLoadsTheNextBoard()
    {
        game = Phone.challenge(0);
        Phone.press(Phone.PAIR2);
        // Every key of REST except its last LEFT, so one pair is still open and play goes on.
        Phone.press(Arrays.copyOf(Phone.REST, Phone.REST.length - 1));
        assertFalse(game.solved);
        assertEquals(7, ConnexCanvas.mode);
        Phone.press(Phone.LEFT);
        assertTrue(game.solved);
        Phone.waitMode(10, 20000);
        Phone.waitFor("counted bonus", () -> game.bonusPoints == 0, 5000);
        assertEquals(100, game.score);
        assertEquals(100, game.roundScore);
        assertTrue(game.bonusTime > 0);
        // The bonus banks 1000 for each whole 5 s left. For example, 42,300 ms left gives 42300 /
        // 5000 = 8, so 8000.
        assertEquals(1000 * (game.timeLeft / 5000), game.bonusTime);
        Phone.press(FIRE);
        Phone.waitMode(7, 15000);
        // A key on the score screen loads board 1 and keeps the score.
        assertEquals(1, game.boardIndex);
        assertEquals(100, game.score);
        Phone.press(Phone.SOFT_RIGHT);
    }

    @Test
    public void theBonusFallsBelowTwoThirdsOfTheTime()
    {
        game = Phone.challenge(0);
        assertEquals(100, game.bonusPoints);
        // With 20 of the 60 s left, bonusPoints falls from 100 to between 45 and 50 within two
        // frames.
        game.timeLeft = 20000;
        Phone.frames(2);
        assertTrue(game.bonusPoints >= 45 && game.bonusPoints <= 50);
        Phone.press(Phone.SOFT_RIGHT);
    }

    @Test
    public void fourTimesTheLevelPointsPromoteUpToLevel4()
    {
        game = Phone.challenge(0);
        // Solving adds 100 to reach 400, four times a board's points, which promotes to level 1
        // and raises maxLevel.
        game.levelScore = 300;
        solveAndCount();
        assertEquals(22, ConnexCanvas.mode);
        assertEquals(1, game.level);
        assertEquals(1, ConnexCanvas.maxLevel);
        Phone.press(FIRE);
        Phone.waitMode(7, 15000);
        assertEquals(1, game.level);
        Phone.press(Phone.SOFT_RIGHT);

        game = Phone.challenge(0);
        // At level 4 even a huge levelScore gives no promotion: after the count the mode stays at
        // 10.
        game.level = 4;
        game.levelScore = 100000;
        solveAndCount();
        Phone.frames(3);
        assertEquals(10, ConnexCanvas.mode);
        assertEquals(4, game.level);
        Phone.press(FIRE);
        Phone.waitMode(7, 15000);
        Phone.press(Phone.SOFT_RIGHT);
    }

    @Test
    public void runningOutOfTimeSpendsTheBankedTimeOnceThenEndsTheGame()
    {
        game = Phone.challenge(0);
        // When the clock runs out, the 2000 ms bank is spent once: timeLeft rises above a second,
        // bonusTime drops to 0 and play goes on.
        game.bonusTime = 2000;
        game.timeLeft = 300;
        Phone.waitFor("bonus time", () -> game.timeBonusActive, 3000);
        assertEquals(0, game.bonusTime);
        assertTrue(game.timeLeft > 1000);
        assertEquals(7, ConnexCanvas.mode);
        // With nothing banked, the second run-out passes through mode 21 to the score screen. The
        // game has ended, so continueEnabled is false and FIRE goes to the main menu.
        Phone.waitMode(21, 10000);
        Phone.waitMode(10, 10000);
        assertFalse(ConnexCanvas.continueEnabled);
        Phone.press(FIRE);
        assertEquals(2, ConnexCanvas.mode);
        assertEquals(-1, game.menuState);
    }

    @Test
    public void aPlacingScoreOpensNameEntryAndTheNameIsStoredInItsPlace() throws Exception
    {
        game = Phone.challenge(0);
        // 5000 points earns a place in the table, and 300 ms left ends the round almost at once.
        game.score = 5000;
        game.timeLeft = 300;
        Phone.waitMode(10, 20000);
        Phone.press(FIRE);
        assertEquals(14, ConnexCanvas.mode);
        // A, then B; three steps left wrap to '{' (row 3, column 8), which deletes B; the newline
        // entry beside it finishes.
        Phone.press(FIRE, Phone.RIGHT, FIRE);
        assertEquals("AB", ConnexCanvas.playerName);
        Phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT, FIRE);
        assertEquals("A", ConnexCanvas.playerName);
        Phone.press(Phone.RIGHT, FIRE);
        assertEquals(2, ConnexCanvas.mode);
        // After the name is entered, the main menu opens on the high-score table.
        assertEquals(1, game.menuState);

        // The record starts with the row count, 7 (the six default rows plus the new one), then
        // three strings per row. The new row comes second, after SHAWKING's name, score and level
        // name.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Phone.record("ConnexHI")));
        assertEquals(7, in.readInt());
        assertEquals("SHAWKING", in.readUTF());
        in.readUTF();
        in.readUTF();
        assertEquals("A", in.readUTF());
        assertEquals("5000", in.readUTF());
        assertEquals(ConnexCanvas.levelNames[0], in.readUTF());
        Phone.press(Phone.SOFT_RIGHT);
    }
}
