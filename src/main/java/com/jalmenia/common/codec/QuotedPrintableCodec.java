/*
 * Converts bytes to and from quoted-printable text. Encoding writes printable ASCII other than
 * '=', plus tab and space, as is, and turns every other byte, including CR and LF, into '=' and
 * two uppercase hex digits; no soft line breaks are added. Decoding turns hex escapes back into
 * bytes, drops "=" CR LF soft breaks and copies malformed escapes through unchanged. The
 * byte-array and String helpers wrap the stream methods in in-memory streams and read encoded text
 * as US-ASCII.
 */
package com.jalmenia.common.codec;

import com.jalmenia.common.io.CharSequenceInputStream;
import com.jalmenia.common.logging.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.BitSet;

public final class QuotedPrintableCodec {
	
	/**
	 * Byte values written unescaped; any value not set here is escaped.
	 */
	private static final BitSet safeChars = new BitSet(256);
	
	static {
		// The two ranges leave out 61, the '=' escape marker, so a literal '=' becomes "=3D".
		for (int i = 33; i <= 60; i++) {
			safeChars.set(i);
		}
		for (int i = 62; i <= 126; i++) {
			safeChars.set(i);
		}
		// Tab and space are kept literal even at a line end.
		safeChars.set(9);
		safeChars.set(32);
	}

	private QuotedPrintableCodec() {};

	public static void encode(final InputStream in, final OutputStream out) throws IOException {
		int n;
		while ((n = in.read()) != -1) {
			if (n < 0) {
				n = 256 + n;
			}
			// Example: byte 0x0A is not set, so it is written as "=0A".
			if (safeChars.get(n)) {
				out.write(n);
			} else {
				final byte[] bytes = encodeQuotedPrintable(n);
				out.write(bytes, 0, 3);
			}
		}
	}

	/**
	 * The output holds only ASCII, so the US-ASCII conversion loses nothing.
	 */
	public static String encode(final byte[] buf) throws IOException {	
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayInputStream in = new ByteArrayInputStream(buf);
		encode(in, out);
		return out.toString("US-ASCII");
	}
	
	public static void decode(final InputStream in, final OutputStream out) throws IOException {
		int n;
		while ((n = in.read()) != -1) {
			if (n == '=') {
				int loN, upN;
				// An '=' followed by input that is not two hex digits is copied through literally
				// instead of failing; "=" CR LF is a soft line break and is dropped.
				if ((upN = in.read()) != -1) {
					// Character.digit accepts either case and returns -1 for a non-hex character.
					final int upDigit = Character.digit(upN, 16);
					if ((loN = in.read()) != -1) {
						final int loDigit = Character.digit(loN, 16);
						if (upDigit != -1 && loDigit != -1) {
							out.write((upDigit << 4) + loDigit);
						} else if (upN != '\r' || loN != '\n') {
							out.write('=');
							out.write(upN);
							out.write(loN);
						}
					} else {
						// Input ended one character after '=', so both are copied as they are.
						out.write('=');
						out.write(upN);
					}
				} else {
					out.write('=');
				}
			} else {
				out.write(n);
			}
		}
	}
	
	/**
	 * Any IOException is logged and null is returned instead of a partial result.
	 */
	public static byte[] decode(final String str) {
		try {
			CharSequenceInputStream csis = new CharSequenceInputStream(str, "US-ASCII");
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			decode(csis, baos);
			baos.close();
			return baos.toByteArray();
		} catch (IOException e) {
			Logger.error(e);
		} 
		return null;
	}

	/**
	 * charsetName decides how the decoded bytes become text.
	 */
	public static String decode(final String str, final String charsetName) throws IOException {
		CharSequenceInputStream csis = new CharSequenceInputStream(str, "US-ASCII");
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		decode(csis, baos);
		baos.close();
		return baos.toString(charsetName);
	}
	
	/**
	 * Example: b = 0xE9 gives "=E9"; only the low eight bits of b are used.
	 */
	public static byte[] encodeQuotedPrintable(int b) {
		final byte[] data = new byte[3];
		data[0] = '=';
		data[1] = (byte)(Character.toUpperCase(Character.forDigit((b >> 4) & 0xF, 16)));
		data[2] = (byte)(Character.toUpperCase(Character.forDigit(b & 0xF, 16)));
		return data;
	}
	
}
