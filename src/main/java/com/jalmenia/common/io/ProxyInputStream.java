package com.jalmenia.common.io;

import java.io.IOException;
import java.io.InputStream;

/**
 ** Passes every call on to an underlying InputStream. Reads into arrays are made of single byte
 ** reads, so a subclass that overrides read() sees every byte:
 */
public class ProxyInputStream extends InputStream {

    /**
     * Subclasses may use the stream directly, which bypasses their own read().
     */
    protected InputStream is;

    public ProxyInputStream(InputStream is) {
        this.is = is;
    }

    @Override
    public int read() throws IOException {
        return this.is.read();
    }

    @Override
    public long skip(long n) throws IOException {
        // Skipped bytes bypass read(), so a subclass that counts bytes must override skip too.
        return this.is.skip(n);
    }

    @Override
    public int available() throws IOException {
        return this.is.available();
    }

    @Override
    public void close() throws IOException {
        this.is.close();
    }
}
