/*
 * Checks the main menu's screens and the static helpers under them through the fields ConnexCanvas
 * exposes. Phone.start launches the emulator once per JVM and then only returns the running
 * canvas, so all tests share its static state. That is why the hiscore test puts back the table it
 * changes. The last four tests call findHiscoreSlot, insertHiscore, readLine, splitCsv and
 * wrapText directly, without pressing keys.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

import org.junit.Test;

/**
 * Start, the high-score table, help and about, and the text and table rules beneath them.
 */
public class MenusTest
{
    ConnexCanvas game = Phone.start();

    @Test
    public void startLoadsTheConfigResourceAndReachesTheMainMenu()
    {
        assertEquals(2, ConnexCanvas.mode);
        assertEquals(-1, game.menuState);
        // These strings come from the config resource; the name-entry alphabet comes in four rows
        // of ten characters.
        assertEquals("PAUSE", ConnexCanvas.pausedMessage);
        assertEquals("BESTENLISTE", ConnexCanvas.hiscoresTitle);
        assertEquals(4, ConnexCanvas.hiscoreChars.length);
        assertEquals("ABCDEFGHIJ", ConnexCanvas.hiscoreChars[0]);
        // The last entry of the last row is the newline that ends name entry.
        assertEquals('\n', ConnexCanvas.hiscoreChars[3].charAt(9));
    }

    @Test
    public void highScoresShowTheDefaultsAndMoveTheHighlight()
    {
        // Item 1 opens the table, which holds the six default rows headed by SHAWKING.
        Phone.choose(() -> game.mainMenuIndex, 1);
        assertEquals(1, game.menuState);
        assertEquals(6, ConnexCanvas.hiscores.size());
        assertEquals("SHAWKING", ((String[]) ConnexCanvas.hiscores.elementAt(0))[0]);
        Phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals(2, ConnexCanvas.hiscoreRow);
        // The highlight stops at the ends instead of wrapping: three UPs from row 2 stop at 0, and
        // six DOWNs from 0 stop at 5.
        Phone.press(Phone.UP, Phone.UP, Phone.UP);
        assertEquals(0, ConnexCanvas.hiscoreRow);
        for (int i = 0; i < 6; i++)
        {
            Phone.press(Phone.DOWN);
        }
        assertEquals(5, ConnexCanvas.hiscoreRow);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(-1, game.menuState);
    }

    @Test
    public void helpAndAboutPageThroughTheirText()
    {
        Phone.choose(() -> game.mainMenuIndex, 2);
        assertEquals(2, game.menuState);
        // pageCount is read only after two frames, once the help text has been paged.
        Phone.frames(2);
        int pages = ConnexCanvas.pageCount;
        assertTrue(pages > 1);
        // As many DOWNs as there are pages stop on the last page instead of wrapping.
        for (int i = 0; i < pages; i++)
        {
            Phone.press(Phone.DOWN);
        }
        assertEquals(pages - 1, game.scrollIndex);
        Phone.press(Phone.UP);
        assertEquals(pages - 2, game.scrollIndex);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(-1, game.menuState);

        Phone.choose(() -> game.mainMenuIndex, 3);
        assertEquals(3, game.menuState);
        assertEquals(0, game.scrollIndex);
        Phone.press(Phone.DOWN);
        // About may have only one page, so one DOWN gives either page 1 or page 0.
        assertEquals(Math.min(1, ConnexCanvas.pageCount - 1), game.scrollIndex);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(-1, game.menuState);
    }

    @Test
    public void hiscoreSlotsRankTiesBelowAndTheTableKeepsEightRows()
    {
        Vector saved = (Vector) ConnexCanvas.hiscores.clone();
        try
        {
            // findHiscoreSlot gives the index a score would take. 100 gets 6, past all six default
            // rows.
            assertEquals(2, ConnexCanvas.findHiscoreSlot(4550));
            assertEquals(6, ConnexCanvas.findHiscoreSlot(100));
            ConnexCanvas.insertHiscore("G", 100, 0, 6);
            ConnexCanvas.insertHiscore("H", 50, 0, 7);
            // Once G and H fill the table to eight rows, 10 no longer places and gets -1.
            assertEquals(-1, ConnexCanvas.findHiscoreSlot(10));
            // Inserting at index 0 when the table is full pushes H out, so eight rows remain and G
            // is last. Each row is stored as a name, the score as text and a level name.
            ConnexCanvas.insertHiscore("Z", 7000, 1, 0);
            assertEquals(8, ConnexCanvas.hiscores.size());
            assertArrayEquals(new String[]{"Z", "7000", ConnexCanvas.levelNames[1]}, (String[]) ConnexCanvas.hiscores.firstElement());
            assertEquals("G", ((String[]) ConnexCanvas.hiscores.lastElement())[0]);
        }
        finally
        {
            // Puts the original table back, because the static Vector outlives this test.
            ConnexCanvas.hiscores = saved;
        }
    }

    @Test
    public void readLineUnescapesNewlinesSkipsReturnsAndEndsAtTheStreamEnd() throws Exception
    {
        // A backslash followed by n becomes a newline, \r is dropped and \n ends a line. An empty
        // line gives null, \t stays as typed, and the end of the stream also gives null.
        InputStream in = new ByteArrayInputStream("A\\nB\r\n\nL\\tT".getBytes("ISO-8859-1"));
        char[] buffer = new char[32];
        assertEquals("A\nB", GameMIDlet.readLine(in, buffer));
        assertNull(GameMIDlet.readLine(in, buffer));
        assertEquals("L\\tT", GameMIDlet.readLine(in, buffer));
        assertNull(GameMIDlet.readLine(in, buffer));
    }

    @Test
    public void splitCsvGivesOneFieldMoreThanCommas()
    {
        // Empty fields between neighbouring commas are kept, and text without a comma gives one
        // field.
        assertArrayEquals(new String[]{"AB", "", "C"}, ConnexCanvas.splitCsv("AB,,C"));
        assertArrayEquals(new String[]{"X"}, ConnexCanvas.splitCsv("X"));
    }

    @Test
    public void wrapTextBreaksAtCaretsAndOnOverflow()
    {
        // Large font: 'A' is 6 px wide, a space 2 px plus 2; 24 px hold four 'A'.
        assertArrayEquals(new int[]{2, 7}, wrap("AA^AAAA^A"));
        // Each entry is the index of a break: a caret, or a space where the line would overflow.
        assertArrayEquals(new int[]{0, 3, 6}, wrap("^AA AA AA"));
        assertArrayEquals(new int[]{5}, wrap("AA AA AA"));
        // Text that fits on one line gives the single value 255 rather than an empty array.
        assertArrayEquals(new int[]{255}, wrap("AAAA"));
    }

    static int[] wrap(String text)
    {
        // Passes a width of 24 px together with the large font's glyph tables.
        return ConnexCanvas.wrapText(text, 0, 0, 24, 100, BaseCanvas.largeFontChars, BaseCanvas.largeFontOffsets);
    }
}
