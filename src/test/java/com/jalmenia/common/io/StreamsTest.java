/*
 * Exercises the IoHelper helpers and the stream wrappers of this package: line reading, integer
 * packing, cancellable transfer, tee and length-limited streams, auto-closing and encoding a
 * CharSequence. Each test builds its input from a string through in().
 */
package com.jalmenia.common.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class StreamsTest {

    private static InputStream in(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void ioHelper() throws IOException {
        // An empty stream gives null, not an empty array.
        assertNull(IoHelper.readFully(in("")));
        assertEquals("h\u00e9", IoHelper.toString(in("h\u00e9")));
        InputStream lines = in("one\r\ntwo\nthree");
        // readLine accepts both CRLF and LF, returns a last line that has no terminator, then
        // null.
        assertEquals("one", IoHelper.readLine(lines));
        assertEquals("two", IoHelper.readLine(lines));
        assertEquals("three", IoHelper.readLine(lines));
        assertNull(IoHelper.readLine(lines));

        byte[] buf = new byte[6];
        IoHelper.writeInt(0x01020304, buf, 0);
        IoHelper.writeShort(0xFFFE, buf, 4);
        assertEquals(0x01020304, IoHelper.readInt(buf, 0));
        // 0xFFFE reads back unsigned as 65534 rather than -2.
        assertEquals(0xFFFE, IoHelper.readUnsignedShort(buf, 4));

        // a cancelled progress stops the transfer
        final int[] updates = new int[1];
        Progress<Integer> progress = new Progress<Integer>() {
            // isCancelled turns true once the first update has been counted.
            public boolean isCancelled() { return updates[0] > 0; }
            public String getString() { return ""; }
            public void update(Integer t) { updates[0]++; }
        };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Only 0x0800 of the 0x2000 bytes are reported, so the transfer ends after its first
        // progress update.
        assertEquals(0x0800, IoHelper.transferData(new ByteArrayInputStream(new byte[0x2000]), out, progress));
    }

    @Test
    void lineInputStream() throws IOException {
        // "long line" has nine characters, more than this stream is built to accept, so readLine
        // throws, and read keeps throwing afterwards.
        LineInputStream lis = new LineInputStream(in("a\rb\r\nc\n\nlong line"), "UTF-8", 6, 2);
        // A lone CR, CRLF and LF each end a line, and "\n\n" yields the empty line.
        assertEquals("a", lis.readLine());
        assertEquals("b", lis.readLine());
        assertEquals("c", lis.readLine());
        assertEquals("", lis.readLine());
        assertThrows(IOException.class, lis::readLine);
        assertThrows(IOException.class, lis::read);
        // "\r\r" not followed by "\n" ends two lines
        LineInputStream crs = new LineInputStream(in("a\r\rb\r\r\nc\r\r"));
        List<String> lines = new ArrayList<String>();
        for (String line; (line = crs.readLine()) != null; ) {
            lines.add(line);
        }
        // "b\r\r\n" gives only "b", while the trailing "c\r\r" gives "c" and then "".
        assertEquals(List.of("a", "", "b", "c", ""), lines);
    }

    @Test
    void teeAndContentLength() throws IOException {
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // Every byte read through the tee is also written to copy.
        TeeInputStream tee = new TeeInputStream(in("abcdef"), copy);
        assertArrayEquals("abcdef".getBytes(StandardCharsets.UTF_8), IoHelper.readFully(tee));
        assertEquals("abcdef", copy.toString("UTF-8"));

        ByteArrayOutputStream primary = new ByteArrayOutputStream();
        ByteArrayOutputStream second = new ByteArrayOutputStream();
        TeeOutputStream teeOut = new TeeOutputStream(primary, second);
        teeOut.write("xyz".getBytes(StandardCharsets.UTF_8));
        assertEquals("xyz", primary.toString("UTF-8"));
        assertEquals("xyz", second.toString("UTF-8"));

        ContentLengthInputStream limited = new ContentLengthInputStream(in("abcdef"), 4);
        // The skipped byte counts against the limit of 4, leaving only "bcd", and getCount reports
        // 4 including the skip.
        assertEquals(1, limited.skip(1));
        assertEquals("bcd", IoHelper.toString(limited));
        assertEquals(4, limited.getCount());
        // A limit of 10 over a three-byte source stops at the source's end with a count of 3.
        ContentLengthInputStream counted = new ContentLengthInputStream(in("abc"), 10);
        IoHelper.exhaustInputStream(counted);
        assertEquals(-1, counted.read());
        assertEquals(3, counted.getCount());

        ByteArrayOutputStream copied = new ByteArrayOutputStream();
        // run() is called directly, on this thread, so the copy is complete when it returns; the
        // NUL byte passes through untouched.
        new ReaderThread(in("ab\0cd"), copied).run();
        assertEquals("ab\0cd", copied.toString("UTF-8"));

        ByteArrayOutputStream target = new ByteArrayOutputStream();
        ContentLengthOutputStream limitedOut = new ContentLengthOutputStream(target, 2);
        // Only two of the three bytes reach target, and the write does not throw.
        limitedOut.write("abc".getBytes(StandardCharsets.UTF_8));
        assertEquals("ab", target.toString("UTF-8"));
    }

    @Test
    void autoCloseAndCharSequence() throws IOException {
        final boolean[] closed = new boolean[1];
        AutoCloseInputStream auto = new AutoCloseInputStream(new ByteArrayInputStream(new byte[2]) {
            @Override
            public void close() {
                closed[0] = true;
            }
        });
        // Reaching the end closes the wrapped stream; read then returns -1, but after an explicit
        // close read throws.
        IoHelper.exhaustInputStream(auto);
        assertTrue(closed[0]);
        assertEquals(-1, auto.read());
        auto.close();
        assertThrows(IOException.class, auto::read);

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 5000; i++) {
            sb.append("\u00e9\u20ac");
        }
        // Each pair is 2 + 3 = 5 UTF-8 bytes, so the expected array holds 25000 bytes; the default
        // charset is UTF-8.
        byte[] expected = sb.toString().getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(expected, IoHelper.readFully(new CharSequenceInputStream(sb)));
        assertArrayEquals("\u20ac".getBytes(StandardCharsets.UTF_16BE),
                IoHelper.readFully(new CharSequenceInputStream("\u20ac", "UTF-16BE")));
        // long text: a surrogate pair is encoded whole and an unmappable char becomes '?'
        String a8192 = "a".repeat(8192);
        assertArrayEquals((a8192 + "\ud83d\ude00b").getBytes(StandardCharsets.UTF_8),
                IoHelper.readFully(new CharSequenceInputStream(a8192 + "\ud83d\ude00b")));
        assertArrayEquals((a8192 + "?b").getBytes(StandardCharsets.US_ASCII),
                IoHelper.readFully(new CharSequenceInputStream(a8192 + "\u00e9b", "US-ASCII")));
    }
}
