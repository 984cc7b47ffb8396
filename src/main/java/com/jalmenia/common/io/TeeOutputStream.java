package com.jalmenia.common.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 ** Writes new data to a primary and a tee OutputStream:
 */
public class TeeOutputStream extends ProxyOutputStream {
    
    private OutputStream teeOutput;

    /**
     ** Creates a new TeeOutputStream:
     */
    public TeeOutputStream(OutputStream os) {
        super(os);
    }

    /**
     ** Creates a new TeeOutputStream:
     */
    public TeeOutputStream(OutputStream os, OutputStream tos) {
        super(os);
        this.teeOutput = tos;
    }

    /**
     ** Sets the tee OutputStream (and closes the current
     ** tee OutputStream, if any, if it exists):
     */
    public void setTOutput(OutputStream toutput) {
        IoHelper.closeQuietly(this.teeOutput);
        this.teeOutput = toutput;
    }

    /**
     ** Writes a single byte to the tee OutputStream, then
     ** writes the byte to the primary receiving OutputStream:
     */
    @Override
    public void write(int value) throws IOException {
        // The tee gets the byte first; if it throws, the primary stream does not get it.
        if (this.teeOutput != null) this.teeOutput.write(value);
        super.write(value);
    }

    /**
     ** Closes both the primary and tee OutputStreams:
     */
    @Override
    public void close() throws IOException {
        // A failure closing the tee is ignored so the primary stream is still closed.
        IoHelper.closeQuietly(this.teeOutput);
        super.close();
    }
}
