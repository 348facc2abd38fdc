/*
 * Starts rounds from the level menu (start menu item 2, which sets menuState 8) and from the demo
 * (item 3), and checks which board is loaded and how. The rotation test reads the first board plan
 * in the /1 resource. It compares each pair end in that plan with the canvas's board array,
 * mirrored on both axes.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.Test;

/**
 * The level menu (训练模式) and the demo (演示).
 */
public class TrainingTest
{
    ConnexCanvas game = Phone.start();

    /** Starts the level menu's round on the given level. */
    void playLevel(int level)
    {
        Phone.choose(() -> game.mainMenuIndex, 0);
        Phone.choose(() -> game.startMenuIndex, 2);
        assertEquals(8, game.menuState);
        Phone.choose(() -> game.levelMenuIndex, level);
        Phone.waitMode(23, 15000);
        assertEquals(level, game.level);
    }

    @Test
    public void theLevelMenuPlaysBoardsInTurnRotated180Degrees() throws Exception
    {
        // Level 1 is above the best level reached, so it cycles through boards 0 to 3 only.
        ConnexCanvas.puzzleCounts[1] = 3;
        playLevel(1);
        assertEquals(0, game.boardIndex);
        // A level 1 round gives 120 s.
        assertTrue(game.timeLeft > 110000 && game.timeLeft <= 120000);
        DataInputStream in = new DataInputStream(ConnexCanvas.class.getResourceAsStream("/1"));
        in.readInt();
        String plan = in.readUTF();
        int width = Integer.parseInt(plan.substring(0, 1), 16);
        int height = Integer.parseInt(plan.substring(1, 2), 16);
        assertEquals(width, game.boardWidth);
        for (int i = 3; i < plan.length(); i += 2)
        {
            // Both axes are mirrored: on a board 6 wide, a plan x of 0 lands in column 5.
            Actor end = game.board[width - 1 - Character.digit(plan.charAt(i), 16)][height - 1 - Character.digit(plan.charAt(i + 1), 16)];
            assertTrue(end.isActive());
            // Each pair takes four characters, two hex digits for each end, so (i - 3) / 4 is the
            // pair index. For example, i = 7 and i = 9 both give 1.
            assertEquals((i - 3) / 4, end.kind);
        }
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitMode(2, 2000);

        // Level 0 has already been reached, so its next board follows puzzleCounts[0]: 3 gives
        // board 4.
        ConnexCanvas.puzzleCounts[0] = 3;
        playLevel(0);
        assertEquals(4, game.boardIndex);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitMode(2, 2000);
    }

    @Test
    public void theDemoSolvesItsBoardAndReturnsToTheMainMenu()
    {
        Phone.choose(() -> game.mainMenuIndex, 0);
        Phone.choose(() -> game.startMenuIndex, 3);
        Phone.waitMode(19, 15000);
        // The demo plays board 23.
        assertEquals(23, game.boardIndex);
        Phone.waitMode(2, 60000);
        assertTrue(game.solved);
        assertFalse(game.demoMode);
        assertEquals(3, game.demoIndex);
        for (int i = 0; i < game.pathStacks.length; i++)
        {
            assertTrue(game.pathStacks[i].size() > 1);
        }
    }
}
