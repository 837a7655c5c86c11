package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import main.Emulator;

/** The table formats of the packed resources: each read moves the shared position on. */
public class ResourceReaderTest {
    @BeforeClass
    public static void device() {
        Emulator.init();
    }

    @Test
    public void tablesOfOneEntryAreReadOneAfterTheOther() {
        byte[] data = {
            9, 9, // the two unread bytes at the start of a "/2" entry
            0, 2, 0, 1, -5, 0, 0, // byte table {{-5}, {}}
            0, 1, 0, 2, 0, 'a', 0x4e, 0x2d, // strings {"a中"}
            0, 1, 0, 1, 0, 1, 0, 'z', // string matrix {{"z"}}
            0, 1, -1, -2 // shorts {-2}
        };
        ResourceReader reader = ResourceReader.getInstance();
        ResourceReader.instance = 2;
        byte[][] bytes = reader.readByteArray2(data, 0);
        assertArrayEquals(new byte[]{-5}, bytes[0]);
        assertEquals(0, bytes[1].length);
        assertArrayEquals(new String[]{"a中"}, reader.readShortArray(data));
        assertEquals("z", reader.readStringMatrix(data)[0][0]);
        assertArrayEquals(new short[]{-2}, reader.readShortArray(data, 0));
        assertEquals(data.length, ResourceReader.instance);
    }

    @Test
    public void packEntriesAreFoundByIndexAndMissingOnesAreNull() {
        ResourceReader reader = ResourceReader.getInstance();
        byte[] whole = reader.loadResource("/2", -1);
        byte[] entry = reader.loadResource("/2", 1);
        assertTrue(whole.length > entry.length);
        assertArrayEquals(GameUtils.extractEntry(whole, 1), entry);
        assertNull(reader.loadResource("/no such resource", 0));
    }
}
