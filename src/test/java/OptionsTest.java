/*
 * Sets static progress fields, has MicroEmulator call destroyApp, and checks that the loop stops
 * and which exact bytes land in record 1 of ConnexOPT. It then resets the same fields and calls
 * loadOptions to show that each value comes back. Last, it shows that a failed write leaves the
 * record alone.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Progress and options saved to "ConnexOPT" when the host destroys the MIDlet, and read back.
 */
public class OptionsTest
{
    @Test
    public void destroyAppSavesTheOptionsAndStopsTheLoopAndTheOptionsAreReadBack() throws Exception
    {
        ConnexCanvas game = Phone.start();
        ConnexCanvas.puzzleIndex[2] = 3;
        ConnexCanvas.puzzleCounts[1] = 2;
        ConnexCanvas.maxLevel = 2;
        ConnexCanvas.continueEnabled = true;
        ConnexCanvas.flags[0] = 0;

        MIDletBridge.getMIDletAccess(game.midlet).destroyApp(true);
        Phone.waitFor("loop end", () -> !game.gameThread.isAlive(), 2000);

        byte[] options = Phone.record("ConnexOPT");
        assertArrayEquals(new byte[]{0, 1, 1, -1, 1, -1, -1, 3, -1, -1, -1, 2, -1, -1, -1, 2, 1}, options);

        ConnexCanvas.puzzleIndex[2] = -1;
        ConnexCanvas.puzzleCounts[1] = -1;
        ConnexCanvas.maxLevel = 0;
        ConnexCanvas.continueEnabled = false;
        ConnexCanvas.flags[0] = 1;
        // Reads the saved record back over the fields that were just reset.
        ConnexCanvas.loadOptions();
        assertEquals(3, ConnexCanvas.puzzleIndex[2]);
        assertEquals(2, ConnexCanvas.puzzleCounts[1]);
        assertEquals(2, ConnexCanvas.maxLevel);
        assertTrue(ConnexCanvas.continueEnabled);
        assertEquals(0, ConnexCanvas.flags[0]);

        // A write that fails (there is no record 2) keeps record 1 and does not stay pending.
        GameMIDlet.writeRecordAsync("ConnexOPT", new byte[]{5}, 2);
        assertArrayEquals(options, Phone.record("ConnexOPT"));
    }
}
