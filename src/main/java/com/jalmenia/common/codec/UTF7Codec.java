/*
 * Converts strings to and from UTF-7; the modified flag switches the shift character from '+' to
 * '&' and writes ',' in place of '/'. Printable ASCII passes through, while each run of other
 * characters becomes UTF-16BE bytes, Base64-encoded without padding, between the shift character
 * and '-'. Decoding rebuilds a UTF-16BE byte stream and converts it once at the end.
 */
package com.jalmenia.common.codec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public final class UTF7Codec {
	
	private UTF7Codec() {}

	public static String encode(final String str, final boolean modified) {
		
		if (str == null) return null;
		
		final char shift = modified ? '&' : '+';
		final int len = str.length();
		final StringBuilder buf = new StringBuilder(len << 1);
		for (int i = 0; i < len; i++) {
			char ch = str.charAt(i);
			// A literal shift character is written as shift plus '-', so "+" becomes "+-".
			if (ch >= 32 && ch <= 126) {
				buf.append(ch);
				if (ch == shift) {
					buf.append('-');
				}
			} else {
				final int start = i;
				// Leaves i at the first printable character after the run, or at len.
				while (++i < len && ((ch = str.charAt(i)) < 32 || ch > 126)) {}
				try {
					// Example: "é" gives bytes 00 E9, Base64 "AOk=", written as "+AOk-".
					final byte bytes[] = str.substring(start, i).getBytes("UTF-16BE");
					final String base64 = Base64Codec.encode(bytes);
					buf.append(shift);
					for (int j = 0; j < base64.length(); j++) {
						ch = base64.charAt(j);
						if (modified && ch == '/') {
							ch = ',';
						} else if (ch == '=') {
							break;
						}
						buf.append(ch);
					}
				} catch (UnsupportedEncodingException e1) {}
				buf.append('-');
				// Steps back so the loop's increment lands on the printable character that stopped
				// the run.
				if (i < len) 
					i--;
			}
		}
		return buf.toString();
	}

	public static String decode(final String str, final boolean modified) {
		try {
			final char shift = modified ? '&' : '+';
			final ByteArrayOutputStream buf = new ByteArrayOutputStream();
			for (int i = 0; i < str.length(); i++) {
				char ch = str.charAt(i);
			if (ch == shift) {
				final int start = ++i;
				// Stops on '-' or at the end; the loop's increment then skips the '-'.
				while (i < str.length() && (ch = str.charAt(i)) != '-') {
					i++;
				}
				if (start == i) { // shift-hyphen sequence stands for the shift character itself
					buf.write(0);
					buf.write(shift);
				} else {
					String base64 = str.substring(start, i);
					if (modified)
						base64 = base64.replace(',', '/');
			            // Padding was stripped when encoding; Base64Codec decodes a trailing
			            // partial group and returns only complete bytes.
			            buf.write(Base64Codec.decode(base64));
				}
	        } else {
	        	// Each literal becomes a zero byte and the character's low byte, its UTF-16BE form
	        	// for characters below 256.
	        	buf.write(0);
	        	buf.write(ch);
	        }
		}
		return buf.toString("UTF-16BE");
		} catch (IOException e) {}
		return null;
	}
	
}
