/*
 * Checks GameUtils helpers against fixed inputs: short and int arrays come back unchanged after
 * packing and unpacking, a pack of length-prefixed entries yields each entry by index, the shared
 * static cursor steps across pages and reports a move it cannot take, and text layout drops a
 * trailing colour escape.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import main.Emulator;

/** Rules of GameUtils that saves, menus and texts rest on: packing, packs, cursor wrapping, text layout. */
public class GameUtilsTest {
    @BeforeClass
    public static void device() {
        // Runs once before any test, so the emulator is up before any GameUtils call.
        Emulator.init();
    }

    @Test
    public void packedValuesReadBackAsWritten() {
        // Both ends of the short range, together with -1, show that the sign survives packing.
        short[] shorts = {0, 1, -1, 32767, -32768, 300};
        assertArrayEquals(shorts, GameUtils.unpackShorts(GameUtils.packShorts(shorts)));
        int[] ints = {0, 1, -1, 70000, Integer.MIN_VALUE};
        assertArrayEquals(ints, GameUtils.unpackInts(GameUtils.packInts(ints)));
    }

    @Test
    public void extractEntrySkipsEarlierEntries() {
        // After one leading byte, each entry is a two-byte length (0,2 then 0,1) followed by its
        // bytes, so entry 1 is reached only by skipping the 2 + 2 bytes of entry 0.
        byte[] pack = {9, 0, 2, 'a', 'b', 0, 1, 'c'};
        assertArrayEquals(new byte[]{'a', 'b'}, GameUtils.extractEntry(pack, 0));
        assertArrayEquals(new byte[]{'c'}, GameUtils.extractEntry(pack, 1));
    }

    @Test
    public void cursorWrapsAcrossPages() {
        // Cursor state is static and shared, so all of it is set first; with all three sizes 2,
        // step -4 from the last cell (1,1) of page 0 lands on (0,0) of page 1, and step -3 goes
        // back.
        GameUtils.pageNumber = 0;
        GameUtils.cursorX = 1;
        GameUtils.cursorY = 1;
        GameUtils.moveDirection = -4;
        GameUtils.stepCursorWrap(2, 2, 2);
        assertEquals(1, GameUtils.pageNumber);
        assertEquals(0, GameUtils.cursorX);
        assertEquals(0, GameUtils.cursorY);
        GameUtils.moveDirection = -3;
        GameUtils.stepCursorWrap(2, 2, 2);
        assertEquals(0, GameUtils.pageNumber);
        assertEquals(1, GameUtils.cursorX);
        assertEquals(1, GameUtils.cursorY);
        GameUtils.moveDirection = 5;
        assertEquals(-1, GameUtils.stepCursorWrap(2, 2, 2));
    }

    @Test
    public void textEndingInAColourEscapeKeepsItsLastLine() {
        // The string ends in an escape, yet the layout still yields its single line.
        GameUtils.layoutText("#2名字#1", 200, 0);
        assertEquals(1, GameUtils.lineTokens.length);
        assertEquals("名字", GameUtils.lineTexts[0]);
    }
}
