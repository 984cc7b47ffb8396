/*
 * Converts bytes to and from text over a sorted 32-character alphabet, five bits per character,
 * through one shared AlphabetCodec.
 */
package com.jalmenia.common.codec;

public class Base32Codec {
	
	private static final AlphabetCodec engine = new AlphabetCodec("0123456789ABCDEFGHIJKLMNOPQRSTUV".toCharArray());
	
	public String encode(byte[] buf) { return engine.encode(buf); }
	public byte[] decode(String str) { return engine.decode(str); } 

}
