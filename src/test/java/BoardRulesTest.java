/*
 * Plays level 0's board 0 with key presses and checks where the cursor is, the pair index in
 * dragIndex, each pair's pathStacks entry and board cells. JUnit 4 builds a new instance for every
 * test, so the game field starts a new challenge round each time. leave() quits to the main menu,
 * so every test starts from the same place. Pairs and coordinates follow the layout given on
 * Phone.PAIR2.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/**
 * Playing a board by keys (moveCursor and selectCell) on level 0's board 0, laid out in
 * {@link Phone#PAIR2}.
 */
public class BoardRulesTest
{
    /**
     * Short aliases for Phone's key codes, so that each press reads as a joystick move.
     */
    static final int UP = Phone.UP, DOWN = Phone.DOWN, LEFT = Phone.LEFT, RIGHT = Phone.RIGHT, FIRE = Phone.SELECT;

    /**
     * The cursor starts on (0,0), which is one end of pair 2.
     */
    ConnexCanvas game = Phone.challenge(0);

    @After
    public void leave()
    {
        Phone.press(Phone.SOFT_RIGHT);
        // Waits up to 2 s for mode 2 so that the next test's Phone.challenge call starts from the
        // main menu.
        Phone.waitMode(2, 2000);
    }

    @Test
    public void aPathIsLaidRetractedAndConnected()
    {
        // FIRE on (0,0) starts dragging pair 2, and each DOWN pushes a cell, so the stack holds
        // (0,0), (0,1) and (0,2).
        Phone.press(FIRE, DOWN, DOWN);
        assertEquals(2, game.dragIndex);
        assertEquals(3, game.pathStacks[2].size());
        // Going UP onto the previous cell pops (0,2), which retracts the path rather than laying a
        // new cell.
        Phone.press(UP);
        assertEquals(2, game.pathStacks[2].size());
        assertEquals(1, game.cursorY);
        Phone.blank(0, 2);
        // From row 1, two DOWNs and a RIGHT reach (1,3), which is pair 2's other end. The path
        // then has five cells, and reaching the end stops the drag.
        Phone.press(DOWN, DOWN, RIGHT);
        assertEquals(-1, game.dragIndex);
        assertEquals(5, game.pathStacks[2].size());
        assertSame(game.board[1][3], game.pathStacks[2].peek());
        assertEquals(2, game.board[0][3].kind);
    }

    @Test
    public void crossingAnotherPathIsRefusedOnceThenClearsIt()
    {
        Phone.press(Phone.PAIR2);
        // UP reaches (1,2), which is pair 1's end, and FIRE starts dragging from there. LEFT onto
        // (0,2), a cell on pair 2's path, is refused the first time: the cursor stays in column 1.
        Phone.press(UP, FIRE, LEFT);
        assertEquals(1, game.cursorX);
        assertEquals(5, game.pathStacks[2].size());
        // A second LEFT into the same cell goes through. It clears pair 2's whole path and extends
        // pair 1 to two cells.
        Phone.press(LEFT);
        assertEquals(0, game.cursorX);
        assertTrue(game.pathStacks[2].isEmpty());
        assertEquals(2, game.pathStacks[1].size());
        assertEquals(1, game.board[0][2].direction);
        // (0,1) was freed when pair 2's path was cleared, so this waits for it to go blank.
        Phone.blank(0, 1);
    }

    @Test
    public void fireOnAConnectedEndClearsItOnTheSecondPress()
    {
        Phone.press(Phone.PAIR2);
        // FIRE on a connected end leaves the path alone the first time. Only the second press
        // clears it.
        Phone.press(FIRE);
        assertEquals(5, game.pathStacks[2].size());
        Phone.press(FIRE);
        assertTrue(game.pathStacks[2].isEmpty());
        assertEquals(-1, game.dragIndex);
    }

    @Test
    public void fireOnAPathCellResumesTheDragFromThere()
    {
        Phone.press(Phone.PAIR2);
        // LEFT and UP from (1,3) reach (0,2), a middle cell of the path. FIRE cuts the path back
        // to three cells and drags on from there.
        Phone.press(LEFT, UP, FIRE);
        assertEquals(2, game.dragIndex);
        assertEquals(3, game.pathStacks[2].size());
        assertSame(game.board[0][2], game.pathStacks[2].peek());
        assertEquals(1, game.board[0][3].state);
    }

    @Test
    public void fireDuringADragCancelsItOnTheSecondPress()
    {
        // A FIRE during a drag keeps both laid cells and the drag. Only the next FIRE cancels it
        // and empties the stack.
        Phone.press(FIRE, DOWN, FIRE);
        assertEquals(2, game.dragIndex);
        assertEquals(2, game.pathStacks[2].size());
        Phone.press(FIRE);
        assertEquals(-1, game.dragIndex);
        assertTrue(game.pathStacks[2].isEmpty());
    }

    @Test
    public void theCursorWrapsWithoutADragAndStopsAtTheEdgeDuringOne()
    {
        // With no drag, moving past the left and top edges wraps to the far column and row, which
        // shows the board spans x 0-5 and y 0-3.
        Phone.press(LEFT, UP);
        assertEquals(5, game.cursorX);
        assertEquals(3, game.cursorY);
        Phone.press(RIGHT, DOWN);
        assertEquals(0, game.cursorX);
        assertEquals(0, game.cursorY);
        // During a drag the same moves stop at the edge and lay no cell.
        Phone.press(FIRE, UP, LEFT);
        assertEquals(0, game.cursorX);
        assertEquals(0, game.cursorY);
        assertEquals(1, game.pathStacks[2].size());
    }

    @Test
    public void aCancelledDragStartsAfreshOnTheNextFire()
    {
        // UP back onto the start cell ends the drag.
        Phone.press(FIRE, DOWN, UP);
        assertEquals(-1, game.dragIndex);
        Phone.blank(0, 1);
        // The next FIRE starts over on (0,0), so one DOWN gives two cells, not three.
        Phone.press(FIRE, DOWN);
        assertEquals(2, game.pathStacks[2].size());
        Phone.press(UP);
        assertEquals(-1, game.dragIndex);
        assertEquals(0, game.cursorY);
        assertEquals(1, game.pathStacks[2].size());
    }
}
