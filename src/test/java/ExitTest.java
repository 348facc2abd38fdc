/*
 * Highlights main menu item 4 and selects it by calling keyPressed directly, since Phone.press
 * would wait for frames that stop once the loop ends. The test then checks that the game thread
 * ends, that mode is 255 and that MicroEmulator no longer holds a context for the MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * 退出 in the main menu.
 */
public class ExitTest
{
    @Test
    public void exitInTheMainMenuEndsTheLoopAndTheMidlet()
    {
        ConnexCanvas game = Phone.start();
        while (game.mainMenuIndex != 4)
        {
            Phone.press(Phone.DOWN);
        }
        game.keyPressed(Phone.SELECT);
        Phone.waitFor("loop end", () -> !game.gameThread.isAlive(), 2000);
        assertEquals(255, ConnexCanvas.mode);
        assertNull(MIDletBridge.getMIDletContext(game.midlet));
    }
}
