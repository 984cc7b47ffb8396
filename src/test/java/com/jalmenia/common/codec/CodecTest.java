/*
 * Checks the Base64, Base32, hex, quoted-printable and UTF-7 codecs and the Base64 and
 * quoted-printable streams against known encodings and by round trips. Most round trips use BYTES,
 * a 200-byte pattern filled once by the static block and shared by all tests.
 */
package com.jalmenia.common.codec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.jalmenia.common.io.Base64InputStream;
import com.jalmenia.common.io.Base64OutputStream;
import com.jalmenia.common.io.IoHelper;
import com.jalmenia.common.io.QuotedPrintableInputStream;
import com.jalmenia.common.io.QuotedPrintableOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class CodecTest {

    private static final byte[] BYTES = new byte[200];

    static {
        for (int i = 0; i < BYTES.length; i++) {
            // 37 is odd, so i * 37 modulo 256 differs for each i below 256, giving 200 distinct
            // byte values.
            BYTES[i] = (byte) (i * 37);
        }
    }

    @Test
    void base64() throws Exception {
        // Three input bytes fill one group with no padding; two bytes leave one '=' and one byte
        // leaves "==".
        assertEquals("TWFu", Base64Codec.encode("Man".getBytes(StandardCharsets.US_ASCII)));
        assertEquals("TWE=", Base64Codec.encode("Ma".getBytes(StandardCharsets.US_ASCII)));
        assertEquals("TQ==", Base64Codec.encode("M".getBytes(StandardCharsets.US_ASCII)));
        assertEquals("Ma", Base64Codec.decode("TWE=", "US-ASCII"));
        String chunked = Base64Codec.encode(BYTES, true);
        // The first CRLF starts at index 76, so 76 + 2 = 78: chunked lines hold 76 characters
        // before the break.
        assertEquals(78, chunked.indexOf("\r\n") + 2);
        assertArrayEquals(BYTES, Base64Codec.decode(chunked));
        // a stream giving one byte per read still fills each group; an unpadded last group decodes
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Base64Codec.encode(new ByteArrayInputStream("Man".getBytes(StandardCharsets.US_ASCII)) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }
        }, out, false);
        assertEquals("TWFu", out.toString("US-ASCII"));
        // "TWFuQQ" has six characters; the last two form a group without "==" and still decode to
        // the single byte 'A'.
        assertEquals("ManA", Base64Codec.decode("TWFuQQ", "US-ASCII"));
    }

    @Test
    void base32AndHex() {
        Base32Codec base32 = new Base32Codec();
        // Three bytes are 24 bits, which five 5-bit characters cover, so no padding appears.
        assertEquals("CPNMU", base32.encode("foo".getBytes(StandardCharsets.US_ASCII)));
        assertArrayEquals(BYTES, base32.decode(base32.encode(BYTES)));
        // Output is upper case while input accepts either case; an odd length ("abc") and non-hex
        // digits ("zz") throw.
        assertEquals("00FF7F", Hex.toHexString(new byte[] { 0, -1, 127 }));
        assertArrayEquals(new byte[] { 0, -1, 127 }, Hex.toByteArray("00ff7F"));
        assertThrows(IllegalArgumentException.class, () -> Hex.toByteArray("abc"));
        assertThrows(IllegalArgumentException.class, () -> Hex.toByteArray("zz"));
    }

    @Test
    void quotedPrintable() throws Exception {
        // '=' and the CR LF pair are escaped as =3D, =0D and =0A, so line breaks in the data are
        // not kept as real breaks.
        assertEquals("a=3Db=0D=0A", QuotedPrintableCodec.encode("a=b\r\n".getBytes(StandardCharsets.US_ASCII)));
        assertEquals("a=b\r\n", QuotedPrintableCodec.decode("a=3Db=0D=0A", "US-ASCII"));
        // An '=' followed by characters that are not hex digits is kept as it stands.
        assertEquals("=G1", QuotedPrintableCodec.decode("=G1", "US-ASCII"));
        assertArrayEquals(BYTES, QuotedPrintableCodec.decode(QuotedPrintableCodec.encode(BYTES)));
    }

    @Test
    void utf7() {
        // The '+' opens a base64 run and the first '-' closes it; the second '-' is the literal
        // one from the input.
        assertEquals("Hi Mom -+Jjo--!", UTF7Codec.encode("Hi Mom -\u263a-!", false));
        assertEquals("Hi Mom -\u263a-!", UTF7Codec.decode("Hi Mom -+Jjo--!", false));
        assertEquals("&ZeVnLIqe-", UTF7Codec.encode("\u65e5\u672c\u8a9e", true));
        // In the '&' form a literal '&' must be escaped on encoding to come back as "a&b".
        assertEquals("a&b", UTF7Codec.decode(UTF7Codec.encode("a&b", true), true));
        assertEquals("\u65e5\u672c", UTF7Codec.decode("+ZeVnLA-", false));
        assertEquals("\u00e9\u00e9", UTF7Codec.decode("&AOkA6Q-", true));
    }

    @Test
    void streamsRoundTrip() throws Exception {
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        Base64OutputStream b64 = new Base64OutputStream(encoded);
        b64.write(BYTES);
        b64.close();
        // Closing the stream flushes the tail, and the result matches the chunked form of
        // encode(BYTES, true).
        assertEquals(Base64Codec.encode(BYTES, true), encoded.toString("US-ASCII"));
        assertArrayEquals(BYTES, IoHelper.readFully(new Base64InputStream(new ByteArrayInputStream(encoded.toByteArray()))));
        encoded.reset();
        b64 = new Base64OutputStream(encoded);
        b64.write('M');
        // writeFinal completes the partial group with padding, so one byte gives "TQ==".
        b64.writeFinal();
        b64.close();
        assertEquals("TQ==", encoded.toString("US-ASCII"));

        encoded.reset();
        QuotedPrintableOutputStream qp = new QuotedPrintableOutputStream(encoded);
        qp.write(BYTES);
        qp.close();
        for (String line : encoded.toString("US-ASCII").split("\r\n")) {
            // No quoted-printable line, soft breaks included, exceeds 76 characters.
            assertEquals(true, line.length() <= 76, line);
        }
        assertArrayEquals(BYTES, IoHelper.readFully(new QuotedPrintableInputStream(new ByteArrayInputStream(encoded.toByteArray()))));
        assertArrayEquals(BYTES, QuotedPrintableCodec.decode(encoded.toString("US-ASCII")));
        // '=' before a pair that is not hex is returned, and nothing past the end is pushed back
        byte[] literal = "=ZZa=Z".getBytes(StandardCharsets.US_ASCII);
        assertArrayEquals(literal, IoHelper.readFully(new QuotedPrintableInputStream(new ByteArrayInputStream(literal))));
    }
}
