package com.jalmenia.common.io;

import java.io.IOException;
import java.io.InputStream;

/**
 ** An <code>InputStream</code> that ensures that no more than a given number of bytes are read
 * from the underlying stream.
 */
public class ContentLengthInputStream extends ProxyInputStream {
    
    /**
     ** The maximum number of bytes to read from the stream:
     */
    private int length;

    /**
     ** The number of bytes read from the stream:
     */
    private int count;

    /**
     * Creates a new <code>ContentLengthInputStream</code> wrapping an underlying stream.
     */
    public ContentLengthInputStream(final InputStream is, final int contentLength) {
        super(is);
        this.length = contentLength;
    }

    /**
     * Reads a single byte from the stream.
     */
    @Override
    public int read() throws IOException {
        // Only a byte actually read counts towards the limit; a -1 from the stream does not.
        if (this.count >= this.length) return -1;
        int read = super.read();
        if (read != -1) this.count++;
        return read;
    }

    /**
     * Returns the number of bytes read from the underlying stream.
     */
    public int getCount() { return this.count; }

    /**
     * Skips up to {@code n} bytes, but never beyond the content length.
     * @param n the maximum number of bytes to skip.
     * @return the number of bytes skipped.
     * @throws IOException if an error occurs while reading from the stream.
     */
    @Override
    public long skip(final long n) throws IOException {
        // Never skips past the limit; a count already at the limit gives 0.
        long toSkip = this.length - this.count;
        if (toSkip > n) toSkip = n;
        long skip = super.skip(toSkip);
        this.count += skip;
        return skip;
    }
}
