package com.jalmenia.common.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 ** Passes every call on to an underlying OutputStream. Writes of arrays are made of single byte
 ** writes, so a subclass that overrides write(int) sees every byte:
 */
public class ProxyOutputStream extends OutputStream {

    protected OutputStream os;

    public ProxyOutputStream(OutputStream os) {
        this.os = os;
    }

    @Override
    public void write(int value) throws IOException {
        // Array writes are not overridden, so OutputStream sends each of their bytes through this
        // method.
        this.os.write(value);
    }

    @Override
    public void flush() throws IOException {
        this.os.flush();
    }

    @Override
    public void close() throws IOException {
        this.os.close();
    }
}
