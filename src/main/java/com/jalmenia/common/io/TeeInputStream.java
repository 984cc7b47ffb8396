package com.jalmenia.common.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 ** Copies data read from an InputStream to a tee OutputStream:
 */
public class TeeInputStream extends ProxyInputStream {
    
    private OutputStream teeOutput;

    /**
     ** Creates a new TeeInputStream:
     */
    public TeeInputStream(InputStream is) {
        super(is);
    }

    /**
     ** Creates a new TeeInputStream:
     */
    public TeeInputStream(InputStream is, OutputStream tos) {
        super(is);
        this.teeOutput = tos;
    }

    /**
     ** Sets the tee OutputStream (and closes the current
     ** tee OutputStream, if any, if it exists):
     */
    public void setTeeOutput(OutputStream toutput) {
        // Closes the old tee even when the same stream is passed in again.
        IoHelper.closeQuietly(this.teeOutput);
        this.teeOutput = toutput;
    }

    /**
     ** Reads a single byte from the InputStream, and writes it to the
     ** tee OutputStream:
     */
    @Override
    public int read() throws IOException {
        int read = super.read();
        // Only single-byte reads are copied; the -1 end marker is never written.
        if (this.teeOutput != null && read >= 0) this.teeOutput.write(read);
        return read;
    }

    /**
     ** Closes both the tee OutputStream and the InputStream:
     */
    @Override
    public void close() throws IOException {
        // A failure closing the tee is ignored so the input stream is still closed.
        IoHelper.closeQuietly(this.teeOutput);
        super.close();
    }
}
