package com.jalmenia.common.io;

import com.jalmenia.common.codec.Base64Codec;

import java.io.IOException;
import java.io.InputStream;

/**
 ** Translates Base64 sequences from an encoded InputStream to the raw bytes:
 */
public class Base64InputStream extends ProxyInputStream {
    
    /**
     * Holds one encoded Base64 group read from the stream.
     */
    private byte[] encodedBuf = new byte[4];

    /**
     * Holds the bytes decoded from the current group.
     */
    private byte[] decodedBuf = new byte[3];

    /**
     * The position of the next decoded byte to return.
     */
    private int pos;

    /**
     * The number of valid bytes in the decoded buffer.
     */
    private int decodedLength;

    /**
     ** Creates a new Base64InputStream:
     */
    public Base64InputStream(InputStream is) {
        super(is);
    }

    /**
     ** Reads the next byte from the underlying InputStream, up to decodedLength, then
     ** decodes a new Base64 sequence from the stream. Returns -1 if fewer than 2
     ** encoded characters could be read:
     */
    @Override
    public int read() throws IOException {
        // Once every decoded byte of the group has been returned, pos wraps to 0 so the next group
        // is read.
        if (this.pos > this.decodedLength-1) this.pos = 0;
        if (this.pos == 0) {
            int read;
            // Fewer than 2 encoded characters cannot yield a byte, so a short trailing group ends
            // the stream.
            if ((read = Base64Codec.read(this.is,this.encodedBuf)) < 2) return -1;
            this.decodedLength = Base64Codec.decode64(this.encodedBuf,0,read,this.decodedBuf,0);
        }
        // Covers a group that decoded to zero bytes.
        if (this.decodedLength <= this.pos) return -1;
        return 0xff & this.decodedBuf[this.pos++];
    }
}
