package com.jalmenia.common.codec;

import com.jalmenia.common.io.CharSequenceInputStream;
import com.jalmenia.common.io.IoHelper;
import com.jalmenia.common.logging.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Base64Codec {
	
	private static final byte[] encodeTable = { 
		'A','B','C','D','E','F','G','H', 'I','J','K','L','M','N','O','P', 
		'Q','R','S','T','U','V','W','X', 'Y','Z','a','b','c','d','e','f', 
		'g','h','i','j','k','l','m','n', 'o','p','q','r','s','t','u','v', 
		'w','x','y','z','0','1','2','3', '4','5','6','7','8','9','+','/' 
	};

	private static final byte[] decodeTable = new byte[256];

/**
 * Initializes decode table from the encode table
 */
	static {
		// Entry 255 is left at zero, so byte 0xFF decodes as the value of 'A'.
		for (int i = 0; i < 255; i++) {
			decodeTable[i] = -1;
		}
		for (int i = 0; i < 64; i++) {
			// Table characters are all ASCII, so they index the table directly without sign
			// masking.
			decodeTable[encodeTable[i]] = (byte)(i);
		}
	}
	
	private Base64Codec() { };
	
/**
 * Base64 encodes an input stream into an output stream
 * @param in source of bytes
 * @param out destination of encoded characters
 * @param chunk insert CRLF after every 76 encoded characters
 */
	public static void encode(InputStream in, OutputStream out, boolean chunk) throws IOException {

		byte[] in64 = new byte[4];
		byte[] decoded = new byte[3];
		
		// Initialize chunk index counter
		int cIndex = 0;
		
		// Process bytes in groups of three bytes
		for (int len = 0; (len = IoHelper.readFully(in, decoded)) > 0; ) {
			// Encode groups of three at this time; only the last group may be short.
			Base64Codec.encode64(decoded, 0, len, in64);
			out.write(in64);
			if (chunk) {
				// Break lines after 19 groups (76 characters)
				if (++cIndex >= 19) {
					cIndex = 0;
					out.write('\r');
					out.write('\n');
				}
			}
		}
	}
	
	public static String encode(byte[] buf) { return encode(buf, 0, buf.length, false); }

	public static String encode(byte[] buf, boolean chunk) { return encode(buf, 0, buf.length, chunk); }

	public static String encode(byte[] buf, int off, int len) { return encode(buf, off, len, false); }
	
	public static String encode(byte[] buf, int off, int len, boolean chunk) {		
		try {
			ByteArrayInputStream in = new ByteArrayInputStream(buf, off, len);
			// Capacity is only a size estimate; the buffer grows as needed.
			ByteArrayOutputStream out = new ByteArrayOutputStream(((buf.length + 1)<< 2)/3);			
			encode(in, out, chunk);
			out.close();
			return out.toString("US-ASCII");
		} catch (IOException e) {}
		return null;
	}
	
/**
 * Base64 encodes up to three bytes
 * @param in input bytes
 * @param offset offset of the first byte in the input
 * @param len number of bytes to encode
 * @param out array receiving the four encoded characters
 */
	public static void encode64(byte[] in, int offset, int len, byte[] out) {

		byte b1, b2, b3;
		
		b1 = in[offset];

		// The unsigned shift still sees a sign-extended int, so the 0x3F mask is what keeps the
		// top six bits only.
		out[0] = encodeTable[(b1 >>> 2) & 0x3F];

		// If only one byte on this line
		if (len == 1) {
			// With one byte, its low two bits fill the top of the second character and the rest is
			// zero.
			out[1] = encodeTable[(b1 << 4) & 0x30];
			out[2] = '=';
			out[3] = '=';
		} else if (len == 2) {
			b2 = in[offset+1];
			out[1] = encodeTable[((b1 << 4) & 0x30) | ((b2 >>> 4) & 0x0F)];
			out[2] = encodeTable[(b2 << 2) & 0x3C];
			out[3] = '=';
		} else {
			b2 = in[offset+1];
			b3 = in[offset+2];
			out[1] = encodeTable[((b1 << 4) & 0x30) | ((b2 >>> 4) & 0x0F)];
			out[2] = encodeTable[((b2 << 2) & 0x3C) | ((b3 >>> 6) & 0x03)];
			out[3] = encodeTable[b3 & 0x3F];
		}
	}
	
/**
 * Base64 decodes an input stream into an output stream
 * @param in source of encoded characters
 * @param out destination of decoded bytes
 */

	public static void decode(InputStream in, OutputStream out) throws IOException {
		
		byte[] in64 = new byte[4];
		byte[] decoded = new byte[3];
		
		// Process bytes in groups of four bytes
		for (int len = 0; (len = Base64Codec.read(in, in64)) > 1;) {
			out.write(decoded, 0, Base64Codec.decode64(in64, 0, len, decoded, 0));
		}
	}
	
	public static byte[] decode(byte[] buf) {
		try {
			ByteArrayInputStream in = new ByteArrayInputStream(buf);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			decode(in, out);
			return out.toByteArray();
		} catch (IOException e) {
			Logger.error(e);
		}
		return null;
	}

	public static byte[] decode(String str) {
		try {
			CharSequenceInputStream csis = new CharSequenceInputStream(str, "US-ASCII");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			decode(csis, out);
			return out.toByteArray();
		} catch (IOException e) {
			Logger.error(e);
		} 
		return null;
	}

	public static String decode(String str, String charsetName) throws IOException {
		CharSequenceInputStream csis = new CharSequenceInputStream(str, "US-ASCII");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		decode(csis, out);
		return out.toString(charsetName);
	}

/**
 * Base64 decodes one group of four characters into up to three bytes
 * @return number of decoded bytes
 */

	public static int decode64(byte[] in, int offset, int length, byte[] output, int index) {
		
		byte b1, b2, b3, b4;
		int currentLen = length;
		
		// Padding is checked from the last position back, so "AB==" shrinks the length to 2 and
		// yields one byte.
		if ((currentLen > 3) && (in[offset + 3] == '=')) {
			currentLen = 3;
		}
		if ((currentLen > 2) && (in[offset + 2] == '=')) {
			currentLen = 2;
		}
		b1 = Base64Codec.decodeTable[in[offset] & 0xFF];
		b2 = Base64Codec.decodeTable[in[offset + 1] & 0xFF];
		
		switch (currentLen) {
			case 4:
				b3 = Base64Codec.decodeTable[in[offset + 2] & 0xFF];
				b4 = Base64Codec.decodeTable[in[offset + 3] & 0xFF];
				// Decode table entries for valid characters are 0..63, so shifts stay within one
				// byte after the cast.
				output[index] = (byte)((b1 << 2) | (b2 & 0x30) >> 4);
				output[index+1] = (byte)(((b2 & 0xF) << 4) | ((b3 & 0x3C) >> 2));
				output[index+2] = (byte)(((b3 & 0x3) << 6) | b4);
			break;
			case 3:
				b3 = Base64Codec.decodeTable[in[offset + 2] & 0xFF];
				output[index] = (byte)((b1 << 2) | (b2 & 0x30) >> 4);
				output[index+1] = (byte)(((b2 & 0xF) << 4) | ((b3 & 0x3C) >> 2));
			break;
			case 2:
				output[index] = (byte)((b1 << 2) | (b2 & 0x30) >> 4);
			break;
		}
		// Four characters give 3 bytes, three give 2, two give 1.
		return currentLen-1;
	}

	/**
	 * Whitespace and line breaks are skipped so chunked output decodes unchanged; at end of stream
	 * fewer than four characters may be returned.
	 */
	public static int read(InputStream in, byte[] b) throws IOException {
		
		int i;
		int len = 0;
		
		while ((i = in.read()) != -1) {
			switch(i) {
				case '\r' : case '\n' : case ' ' : case '\t' : continue;
			}	
		
			b[len++] = (byte)i;
			
			if (len == 4)
				break;
		}
		
		return len;
	}
}
