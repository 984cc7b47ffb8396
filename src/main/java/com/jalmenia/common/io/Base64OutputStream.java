package com.jalmenia.common.io;

import com.jalmenia.common.codec.Base64Codec;

import java.io.IOException;
import java.io.OutputStream;

/**
 ** Translates raw bytes represented as integral values into Base64 encoded format:
 */
public class Base64OutputStream extends ProxyOutputStream {
    
    /**
     * Raw bytes waiting to form a full 3-byte group; only pendingCount of them are valid.
     */
    private byte[] pending = new byte[3];

    private byte[] encodedBuf = new byte[4];

    private int pendingCount;

    /**
     * Counts 4-character groups on the current line, not characters.
     */
    private int lineCount;

    private byte[] lineFeed;

    /**
     * Creates a new Base64OutputStream:
     */
    public Base64OutputStream(OutputStream os) {
        super(os);
        this.lineFeed = new byte[] { '\r','\n' };
    }

    /**
     * Creates a new Base64OutputStream:
     */
    public Base64OutputStream(OutputStream os,byte[] lineFeed) {
        super(os);
        this.lineFeed = lineFeed.clone();
    }

    /**
     * Writes the given value into the Base64 sequence buffer, performing the encoding
     * into 4 byte buffers. The encoded values are then written to the underlying 
     * OutputStream:
     */
    @Override
    public void write(int value) throws IOException {
        // pendingCount stays in 0..2 between calls, so this index is always in range.
        this.pending[this.pendingCount++] = (byte) value;
        if (this.pendingCount > 2) {
            Base64Codec.encode64(this.pending,0,3,this.encodedBuf);
            this.os.write(this.encodedBuf);
            this.lineCount++;
            // 76 / 4 is 19 groups, so a line feed follows every 76 encoded characters.
            if (this.lineCount >= 76 / 4) {
                this.os.write(this.lineFeed);
                this.lineCount = 0;
            }
            this.pendingCount = 0;
        }
    }

    /**
     * Encodes the final partial group of 1 or 2 bytes; pendingCount is reset, so a second call writes nothing.
     */
    public void writeFinal() throws IOException {
        if (this.pendingCount > 0) {
            Base64Codec.encode64(this.pending,0,this.pendingCount,this.encodedBuf);
            this.os.write(this.encodedBuf);
            this.pendingCount = 0;
        }
    }

    /**
     ** Writes any pending bytes, then closes the underlying <code>OutputStream</code>.
     * @throws IOException if an error occurs while writing to or closing the stream.
     */
    @Override
    public void close() throws IOException {
        this.writeFinal();
        this.os.close();
    }
}
