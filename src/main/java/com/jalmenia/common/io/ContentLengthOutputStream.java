package com.jalmenia.common.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 ** A class that ensures that no more than a given number of bytes are written
 ** to an underlying <code>OutputStream</code>, silently dropping any
 ** bytes written beyond that number:
 */
public class ContentLengthOutputStream extends ProxyOutputStream {
    
    /**
     ** The maximum number of bytes to write to the stream:
     */
    private int length;

    /**
     ** The number of bytes actually written to the stream:
     */
    private int count;

    /**
     ** Creates a new <code>ContentLengthOutputStream</code>:
     */
    public ContentLengthOutputStream(OutputStream os, int contentLength) {
        super(os);
        this.length = contentLength;
    }

    /**
     ** Writes the given byte to the underlying stream. 
     */
    @Override
    public void write(int value) throws IOException {
        // Bytes past the limit are dropped without error.
        if (this.count >= this.length) return;
        this.count++;
        this.os.write(value);
    }

    /**
     ** Returns the number of bytes written to the underlying stream:
     */
    public int getCount() { return this.count; }
}
