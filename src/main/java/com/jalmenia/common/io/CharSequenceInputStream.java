package com.jalmenia.common.io;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;

/**
 * An InputStream which reads data from a char sequence after converting the character encoding.
 */
public class CharSequenceInputStream extends InputStream {

    /** The source sequence. */
    private CharSequence  source;
    
    /** The character encoder. */
    private CharsetEncoder encoder;

    /** The buffer which holds characters. */
    private CharBuffer charBuf;
    
    /** The buffer which holds encoded bytes. */
    private ByteBuffer byteBuf;
    
    /** The index at which the next character should be read. */
    private int charIndex;
    
    /** The bytes to read, if the source is small enough to encode without buffering. */
    private ByteArrayInputStream bytes;
    
    /**
     * Creates a new CharSequenceInputStream which reads data from {@code cs} after converting to a UTF-8 byte stream.
     * @param cs the characters to read
     */
    public CharSequenceInputStream(CharSequence cs) {
        this(cs,"UTF-8");
    }
    
    /**
     * Creates a new CharSequenceInputStream which reads data from {@code cs} after converting to the named character set.
     * @param cs the characters to read
     */
    public CharSequenceInputStream(CharSequence cs,String charsetName) {
        this(cs,Charset.forName(charsetName));
    }
    
    /**
     * Creates a new CharSequenceInputStream which reads data from {@code cs} after converting to a character set.
     * @param cs the characters to read
     */
    public CharSequenceInputStream(CharSequence cs,Charset charset) {
        this.source = cs;
        // Below 8192 chars the whole sequence is encoded up front; longer ones are encoded one
        // char (or surrogate pair) per read, unmappable chars replaced as on the short path.
        int length = cs.length();
        if (length < 8192) {
            // for shorter data, buffer the entire converted content
            ByteBuffer buffer = charset.encode(CharBuffer.wrap(cs));
            bytes = new ByteArrayInputStream(buffer.array(),buffer.arrayOffset() + buffer.position(),buffer.remaining());
        } else {
            // if the data is longer, buffer only enough to hold a single character.
            this.encoder = charset.newEncoder().onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
            // Room for two chars at the largest per-char size plus one byte, e.g. UTF-8 gives (3
            // << 1) + 1 = 7.
            this.byteBuf = ByteBuffer.allocate(((int) this.encoder.maxBytesPerChar() << 1) + 1);
            // An empty limit makes the first read encode the first character.
            this.byteBuf.limit(0);
            this.charBuf = CharBuffer.allocate(2);
        }
    }
    
    /**
     * Reads data from the input.
     * @see InputStream#read()
     */
    @Override
    public int read() {
        if (this.bytes != null) {
            return this.bytes.read();
        } else {
            if (this.byteBuf.hasRemaining()) {
                return this.byteBuf.get() & 0xff;
            } else {
                this.charBuf.clear();
                int length = this.source.length();
                // The last character is encoded with endOfInput true so the encoder can finish any
                // pending state.
                if (this.charIndex == length - 1) {
                    // encode and finish
                    this.charBuf.clear();
                    this.charBuf.put(this.source.charAt(this.charIndex++));
                    this.charBuf.flip();
                    this.byteBuf.clear();
                    this.encoder.encode(this.charBuf,this.byteBuf,true);
                    this.byteBuf.limit(this.byteBuf.position());
                    this.byteBuf.rewind();
                } else if (this.charIndex < length) {
                    this.charBuf.clear();
                    char ch = this.source.charAt(this.charIndex++);
                    this.charBuf.put(ch);
                    // A surrogate pair reaches the encoder together.
                    if (Character.isHighSurrogate(ch)) this.charBuf.put(this.source.charAt(this.charIndex++));
                    this.charBuf.flip();
                    this.byteBuf.clear();
                    this.encoder.encode(this.charBuf,this.byteBuf,false);
                    this.byteBuf.limit(this.byteBuf.position());
                    this.byteBuf.rewind();
                }
                if (this.byteBuf.hasRemaining()) {
                    return this.byteBuf.get() & 0xff;
                } else {
                    // Reached when every character has been consumed and nothing is left to
                    // return.
                    return -1;
                }
            }
        }
    }
}
