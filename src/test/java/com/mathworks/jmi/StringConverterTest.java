/*
 * Tests the two converters between Java strings and zero-terminated C byte strings, both using the
 * platform default charset. JStringConverter appends encoded strings to one byte buffer that
 * always ends in a zero. It grows that buffer on demand and keeps a moderately sized one across
 * reset. CStringConverter decodes a byte range into a caller's char array and holds back any
 * characters that do not fit, returning them first on the next read.
 */
package com.mathworks.jmi;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.Charset;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class StringConverterTest {
    /**
     * The accented and euro characters are used only when the default charset can encode them;
     * otherwise plain ASCII keeps the byte-for-byte comparisons valid on any platform.
     */
    static final String TEXT = Charset.defaultCharset().newEncoder().canEncode("\u00e9\u20ac") ? "a \u00e9\u20ac z" : "a e z";

    /**
     * Decodes b from off up to the end index end into a 64-char scratch array; a negative count,
     * meaning nothing is left, comes back as null.
     */
    static String read(CStringConverter c, byte[] b, int off, int end) throws Exception {
        char[] buf = new char[64];
        int n = c.read(b, off, end, buf, 0, buf.length);
        return n < 0 ? null : new String(buf, 0, n);
    }

    @Test
    void stringToCBytesAndBack() throws Exception {
        JStringConverter j = new JStringConverter();
        byte[] expected = TEXT.getBytes(Charset.defaultCharset());
        int n = j.write(TEXT);
        assertEquals(expected.length, n);
        assertArrayEquals(expected, Arrays.copyOf(j.getBytes(), n));
        assertEquals(0, j.getBytes()[n], "zero terminated");
        assertEquals(TEXT, read(new CStringConverter(), j.getBytes(), 0, n));
    }

    @Test
    void cStringConverterReadsSlicesAndKeepsUnreadCharacters() throws Exception {
        CStringConverter c = new CStringConverter("first".getBytes());
        char[] buf = new char[8];
        assertTrue(c.ready());
        assertEquals(5, c.read(buf, 0, 8));
        assertEquals("first", new String(buf, 0, 5));
        assertFalse(c.ready());
        assertEquals(-1, c.read(buf, 0, 8));

        assertEquals("ABC", read(c, "xxABCyy".getBytes(), 2, 5), "the third argument is an end index");
        Arrays.fill(buf, '.');
        // Only two slots, at offsets 1 and 2, are offered, so "WX" lands there and "YZ" stays
        // buffered inside the converter.
        assertEquals(2, c.read("WXYZ".getBytes(), 0, 4, buf, 1, 2));
        assertEquals(".WX.", new String(buf, 0, 4));
        // The empty range 0..0 adds nothing, so the result is exactly the two characters held back
        // by the previous read.
        assertEquals("YZ", read(c, "ignored".getBytes(), 0, 0), "buffered characters come first");
        c = new CStringConverter("gone".getBytes());
        // reset drops the bytes given to the constructor, so the next read reports end of input.
        c.reset();
        assertEquals(-1, c.read(buf, 0, 8));
    }

    @Test
    void jStringConverterAccumulatesUntilReset() throws Exception {
        JStringConverter j = new JStringConverter();
        j.write('<');
        // A single write(int) is not counted until the next string write, which then reports 3 for
        // "<ab".
        assertEquals(0, j.size(), "write(int) is not flushed");
        assertEquals(3, j.write("ab"));
        assertEquals(4, j.write(">"));
        assertEquals("<ab>", new String(j.getBytes(), 0, 4));
        j.reset();
        assertEquals(0, j.size());
        assertEquals(0, j.getBytes()[0]);
        assertEquals(1, j.write("z"));
    }

    @Test
    void bufferGrowsAndKeepsTheLargestBufferUpToMaxForReuse() throws Exception {
        JStringConverter j = new JStringConverter();
        byte[] first = j.getBytes();
        // 257 is room for 256 bytes plus the terminating zero.
        assertEquals(257, first.length);
        j.write("a".repeat(256));
        assertSame(first, j.getBytes(), "256 bytes and the zero fit");
        j.write("b");
        byte[] grown = j.getBytes();
        // Needing 257 bytes plus the zero overflows the first buffer, and the new length is 2 *
        // 257 + 1 = 515.
        assertEquals(2 * 257 + 1, grown.length);
        assertEquals("a".repeat(256) + "b", new String(grown, 0, 257));
        assertEquals(0, grown[257]);
        j.reset();
        assertSame(grown, j.getBytes(), "a buffer up to max is kept");
        j.write("c".repeat(5000));
        // 5000 bytes exceed the maximum, so the size is rounded up in whole increments, here 8192,
        // plus one for the zero.
        assertEquals(8192 + 1, j.getBytes().length, "beyond max: whole increments");
        j.reset();
        assertSame(grown, j.getBytes(), "a buffer beyond max is dropped");

        // A minimum of 10 is raised to 64 and a maximum of 0 is raised to the minimum, so the
        // first buffer holds 64 bytes plus the zero.
        JStringConverter small = new JStringConverter(10, 0);
        byte[] min = small.getBytes();
        assertEquals(65, min.length, "min is at least 64, max at least min");
        small.write("d".repeat(64));
        assertSame(min, small.getBytes());
        small.write("e");
        // The 65th byte exceeds this converter's raised maximum of 64, so the size jumps to a
        // whole increment of 4096.
        assertEquals(4096 + 1, small.getBytes().length);
        small.reset();
        assertSame(min, small.getBytes());
    }
}
