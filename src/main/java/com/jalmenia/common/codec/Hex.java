package com.jalmenia.common.codec;

public final class Hex {

	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	private Hex() { }

/**
 * Encodes bytes as two upper case hex digits each
 */
	public static String toHexString(byte[] buf) {
		char[] chars = new char[buf.length * 2];
		for (int i = 0; i < buf.length; i++) {
			// The mask drops the sign extension from the shift, so byte -1 becomes "FF".
			chars[2 * i] = DIGITS[(buf[i] >> 4) & 0x0f];
			chars[2 * i + 1] = DIGITS[buf[i] & 0x0f];
		}
		return new String(chars);
	}

/**
 * Decodes hex digits of either case into bytes
 * @throws IllegalArgumentException if the text has an odd length or a character that is no hex digit
 */
	public static byte[] toByteArray(String hex) {
		// Tests the low bit of the length. A 3-character string fails here before any parsing.
		if ((hex.length() & 1) != 0) {
			throw new IllegalArgumentException("Odd length hex string: " + hex.length());
		}
		byte[] buf = new byte[hex.length() / 2];
		for (int i = 0; i < buf.length; i++) {
			// Character.digit also accepts non-ASCII decimal digits and full-width hex letters, so
			// those decode without error.
			int high = Character.digit(hex.charAt(2 * i), 16);
			int low = Character.digit(hex.charAt(2 * i + 1), 16);
			if (high < 0 || low < 0) {
				throw new IllegalArgumentException("Invalid hex string: " + hex);
			}
			buf[i] = (byte) ((high << 4) | low);
		}
		return buf;
	}
}
