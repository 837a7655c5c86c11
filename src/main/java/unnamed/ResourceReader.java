package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.util.ContextHolder;

/**
 * Reads packed resources and the tables inside them.
 *
 * loadResource(path, index): the resource at path. index -1 gives the whole file; otherwise the
 * file is a pack (as GameUtils.readResourceEntry reads it): 1 header byte, then entries, each a
 * 2-byte big-endian length followed by that many bytes, and entry index is returned. Null when the
 * resource or the entry is missing.
 *
 * The table readers read from data at the static position readPosition and move it past what they
 * read, so the tables of one entry are read one after the other. Callers set readPosition before the
 * first table: 0 for sprite sets (".a" files), 2 for the entries of "/2" (whose first 2 bytes are
 * not read by the tables). The second argument of the readers (0 for "/2", 2 for sprite sets) is
 * not used by the layout. All values are big-endian; a count is an unsigned 2-byte value:
 * - readByteArray(data, m): byte[]: count, then count signed bytes.
 * - readByteArray2(data, m) and readByteTable(data, m): byte[][]: row count, then per row a
 *   count and that many signed bytes.
 * - readShortArray(data, m): short[]: count, then count signed 2-byte values.
 * - readShortTable(data, m): short[][]: row count, then per row a count and that many signed
 *   2-byte values.
 * - readShortCube(data, m): short[][][]: count, then that many readShortTable tables.
 * - readByteTables(data, m): byte[][][]: count, then that many readByteTable tables.
 * - readStrings(data): String[]: count, then per string a char count and that many UTF-16BE
 *   chars (2 bytes each).
 * - readStringMatrix(data): String[][]: row count, then per row a readStrings(data) list.
 * readShorts(data) does not use the position: the whole array read as 2-byte values, as
 * GameUtils.packShorts writes them.
 */
public class ResourceReader {
    /** Read position in the current data, shared by all table readers. */
    public static int readPosition = 0;

    /**
     * Created by the first getInstance call and returned by every later call.
     */
    private static ResourceReader reader;

    public static ResourceReader getInstance() {
        if (reader == null) {
            reader = new ResourceReader();
        }
        return reader;
    }

    /**
     * The pack branch reads entries with readUnsignedShort, so an entry can hold at most 65535
     * bytes.
     */
    public byte[] loadResource(String path, int index) {
        byte[] data = null;
        try {
            // A missing resource gives null here, and the method returns before opening a stream.
            InputStream in = ContextHolder.getResourceAsStream(this.getClass(), path);
            if (in == null) {
                return null;
            }
            DataInputStream stream = new DataInputStream(in);
            if (index == -1) {
                // The whole file is read in 1024-byte chunks, and the array is regrown to the
                // exact total after each chunk, so the result length equals the file size. For
                // example, 2500 bytes arrive as chunks of 1024, 1024 and 452.
                byte[] buffer = new byte[1024];
                byte[] all = new byte[0];
                int count;
                // read returns -1 at the end of the stream, and 0 when nothing is read, so either
                // value stops the loop.
                while ((count = stream.read(buffer)) > 0) {
                    byte[] grown = new byte[all.length + count];
                    System.arraycopy(all, 0, grown, 0, all.length);
                    System.arraycopy(buffer, 0, grown, all.length, count);
                    all = grown;
                }
                data = all;
            } else {
                // The header byte is read and thrown away, so entry 0 starts right after it.
                stream.readByte();
                for (int entry = 0; entry < index; entry++) {
                    // Each earlier entry is skipped by its own 2-byte length. For index 2, two
                    // lengths are read and two bodies are skipped before entry 2 is read.
                    stream.skipBytes(stream.readUnsignedShort());
                }
                data = new byte[stream.readUnsignedShort()];
                // readFully throws when the entry is shorter than its length, so a truncated pack
                // gives null rather than a partly filled array.
                stream.readFully(data);
            }
            stream.close();
        } catch (Exception e) {
            // Every failure, including an index past the last entry, gives null. A caller cannot
            // tell a missing entry from a malformed one.
            data = null;
        }
        return data;
    }

    /**
     * Only the low 8 bits are kept. For example, -1 gives 255 and 300 gives 44.
     */
    public int toUnsigned(int value) {
        return value & 0xff;
    }

    /**
     * Counts are unsigned, from 0 to 65535. For example, bytes FF FE give 65534.
     */
    private int readCount(byte[] data) {
        return (data[readPosition++] & 0xff) << 8 | data[readPosition++] & 0xff;
    }

    /**
     * Values are signed. The same bytes FF FE give -2 here.
     */
    private short readValue(byte[] data) {
        return (short) ((data[readPosition++] & 0xff) << 8 | data[readPosition++] & 0xff);
    }

    public byte[] readByteArray(byte[] data, int mode) {
        byte[] values = new byte[readCount(data)];
        for (int i = 0; i < values.length; i++) {
            values[i] = data[readPosition++];
        }
        return values;
    }

    public byte[][] readByteArray2(byte[] data, int mode) {
        byte[][] rows = new byte[readCount(data)][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = readByteArray(data, mode);
        }
        return rows;
    }

    /**
     * Same layout as readByteArray2, read through the same code.
     */
    public byte[][] readByteTable(byte[] data, int mode) {
        return readByteArray2(data, mode);
    }

    public short[] readShortArray(byte[] data, int mode) {
        short[] values = new short[readCount(data)];
        for (int i = 0; i < values.length; i++) {
            values[i] = readValue(data);
        }
        return values;
    }

    public short[][] readShortTable(byte[] data, int mode) {
        short[][] rows = new short[readCount(data)][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = readShortArray(data, mode);
        }
        return rows;
    }

    public short[][][] readShortCube(byte[] data, int mode) {
        short[][][] tables = new short[readCount(data)][][];
        for (int i = 0; i < tables.length; i++) {
            tables[i] = readShortTable(data, mode);
        }
        return tables;
    }

    public byte[][][] readByteTables(byte[] data, int mode) {
        byte[][][] tables = new byte[readCount(data)][][];
        for (int i = 0; i < tables.length; i++) {
            tables[i] = readByteTable(data, mode);
        }
        return tables;
    }

    public String[] readStrings(byte[] data) {
        String[] strings = new String[readCount(data)];
        for (int i = 0; i < strings.length; i++) {
            // A string's char count is an unsigned count, and 0 gives an empty string.
            int length = readCount(data);
            StringBuffer buffer = new StringBuffer(length);
            for (int c = 0; c < length; c++) {
                // Each char is one signed 2-byte value cast back to char, so all 16 bits come
                // through unchanged.
                buffer.append((char) readValue(data));
            }
            strings[i] = buffer.toString();
        }
        return strings;
    }

    public String[][] readStringMatrix(byte[] data) {
        String[][] rows = new String[readCount(data)][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = readStrings(data);
        }
        return rows;
    }

    public short[] readShorts(byte[] data) {
        // An odd trailing byte is ignored. For example, 5 bytes give 2 values.
        short[] values = new short[data.length >> 1];
        for (int i = 0; i < values.length; i++) {
            values[i] = (short) ((data[i << 1] & 0xff) << 8 | data[(i << 1) + 1] & 0xff);
        }
        return values;
    }
}
