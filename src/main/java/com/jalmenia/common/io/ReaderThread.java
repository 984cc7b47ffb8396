/*
 * Copies bytes from an input stream to an output stream on its own thread once started, one byte
 * per read and write, and closes both streams when copying ends.
 */
package com.jalmenia.common.io;

import com.jalmenia.common.logging.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ReaderThread extends Thread {

    private InputStream input;
    private OutputStream output;

    public ReaderThread(InputStream is, OutputStream os) throws IOException {
        super();
        this.input = is;
        this.output = os;
    }

    @Override
    public void run() {
        try {
            int next;
            // Copies every byte, 0 included, until end of stream.
            while ((next = this.input.read()) != -1) {
                this.output.write(next);
            }
        } catch (IOException e) {
            // An I/O error ends the copy early; it is only logged, not rethrown.
            Logger.verbose(e);
        } finally {
            IoHelper.closeQuietly(this.input);
            IoHelper.closeQuietly(this.output);
        }
    }
}
