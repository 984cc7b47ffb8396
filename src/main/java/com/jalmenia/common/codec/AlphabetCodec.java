package com.jalmenia.common.codec;

import java.util.Arrays;

final class AlphabetCodec {
	
	private char[] alphabet;
	private int	mask;
	private int bitsPerChar;
	
/**
 * Create new codec for a sorted alphabet whose length is a power of two
 * @param alphabet
 */
	public AlphabetCodec(char[] alphabet) {
		this.alphabet = alphabet.clone();
		// With a power-of-two length, length minus one keeps the low bits; 32 gives mask 31 and 5
		// bits per character.
		mask = alphabet.length - 1;
		bitsPerChar = Integer.numberOfTrailingZeros(alphabet.length);
	}
	
/**
 * Encode bytes to a string of alphabet characters
 */
	public final String encode(byte[] bytes) {
		
	   if (bytes.length == 0) 
		   return "";
      
	   // estimate the resulting string length
		StringBuilder sb = new StringBuilder(1 + (bytes.length << 3) / alphabet.length);
      
		// encoded stream index and decoded byte buffer
      int data = bytes[0];
      // The loop runs until every input byte is consumed and no buffered bits remain, so 2 bytes
      // (16 bits) give 4 characters with 4 zero pad bits.
      for (int in = 1, bits = 8; (bits > 0) || (in < bytes.length);) {
        	// write array values to buffer
			if (bits < bitsPerChar) {
          	if (in < bytes.length) {
	            // Only the newest byte is masked to 0..255; sign bits of the first byte and older
	            // bits above the buffered count are dropped later by the mask.
	            data = (data << 8) | (bytes[in++] & 0xFF);
   	         bits += 8;
	          } else {
	        	// at the end, pad the last character with zero bits
	            int pad = (bitsPerChar - bits);
   	         // Shifting left by the shortfall makes the final character carry the remaining bits
   	         // in its high positions.
   	         data <<= pad;
      	      bits += pad;
       	 }
     	}
       
        bits -= bitsPerChar;
        int index = mask & (data >> bits);
        sb.append(alphabet[index]);
      }
      
      return sb.toString();
    }
	
/**
 * Decode a string of alphabet characters to bytes
 **/
	public final byte[] decode(String input) {
		
		final int inLen = input.length();
		
		// Empty input decodes to an empty array
		if (inLen == 0) 
			return new byte[0];
		
		// Initialize a byte array to hold the decoded data
		final byte[] output = new byte[inLen * bitsPerChar / 8];
		
		// Initialize decoded stream index
		int outputIndex = 0;
		
		// Initialize bit buffer
		int buffer = 0;
		int bitsRead = 0;
		
		// Iterate characters within input string
		for (char ch : input.toCharArray()) {
			
			buffer <<= bitsPerChar;
			// A character outside the alphabet gives a negative search result that the mask still
			// folds into a valid value, so it decodes without error.
			buffer |= Arrays.binarySearch(alphabet, ch) & mask;
			bitsRead += bitsPerChar;
			
			if (bitsRead >= 8) {
				bitsRead -= 8;
				// Trailing bits shorter than a byte are dropped, matching the zero padding written
				// by encode.
				output[outputIndex++] = (byte) (buffer >> bitsRead);
			}
		}
	        
		return output;
	}
}
