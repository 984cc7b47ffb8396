package com.jalmenia.common.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 ** An <code>InputStream</code> that wraps another <code>InputStream</code>, and closes the
 * wrapped stream when it is either {@link #close() closed} or {@link #read() read} to
 * the end of the stream.
 */
public final class AutoCloseInputStream extends FilterInputStream {
    /**
     * Indicates whether the wrapped stream is still open.
     */
    private boolean open = true;

    /**
     * Indicates whether this instance has been closed by a call to {@link #close()}.
     */
    private boolean closed;

    /**
     * @param is the underlying input stream, or {@code null} if
     *           this instance is to be created without wrapping an input stream.
     */
    public AutoCloseInputStream(final InputStream is) {
        super(is);
    }

    /**
     * @see InputStream#read()
     */
    @Override
    public final int read() throws IOException {
        // A read after the wrapped stream hit end of stream returns -1 without touching it; a read
        // after close() throws instead.
        int result = -1;
        if (isOpen()) {
            result = super.read();
            closeOnEof(result);
        }
        return result;
    }

    /**
     * @see InputStream#read(byte[], int, int)
     */
    @Override
    public final int read(final byte[] b, final int off, final int len) throws IOException {
        int result = -1;
        if (isOpen()) {
            result = super.read(b, off, len);
            closeOnEof(result);
        }
        return result;
    }

    /**
     * @see InputStream#read(byte[])
     */
    @Override
    public final int read(final byte[] b) throws IOException {
        int result = -1;
        if (isOpen()) {
            result = super.read(b);
            closeOnEof(result);
        }
        return result;
    }

    /**
     * @see InputStream#close()
     */
    @Override
    public final void close() throws IOException {
        // Repeated calls do nothing; the wrapped stream is closed at most once, whether here or by
        // end of stream.
        if (!this.closed) {
            this.closed = true;
            if (this.open) {
                super.close();
                this.open = false;
            }
        }
    }

    /**
     * Closes the underlying stream if an input operation has returned an indication
     * of no more data (i.e. -1).
     * @param result the result of the input operation to consider.
     * @throws IOException if an error occurs closing the underlying stream.
     */
    private void closeOnEof(final int result) throws IOException {
        // Only a -1 result closes the stream; a zero-length read returns 0 and leaves it open.
        if (result == -1 && this.open) {
            super.close();
            this.open = false;
        }
    }

    /**
     * @return true if the underlying stream can be read, otherwise false.
     */
    private boolean isOpen() throws IOException {
        // Open is cleared either by end of stream or by close(); only the latter makes a further
        // read an error.
        if (!this.open && this.closed) {
            throw new IOException("Attempted read on closed stream.");
        }
        return this.open;
    }
}
