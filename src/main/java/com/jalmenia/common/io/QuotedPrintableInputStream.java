package com.jalmenia.common.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * A stream that translates Quoted-Printable encoded sequences to the raw bytes
 */
public class QuotedPrintableInputStream extends PushbackInputStream {

    /** Holds raw bytes from the source stream. */
    protected byte[] buffer;

    /** Holds a run of following whitespace characters. */
    protected int whiteSpace;
    
    /**
     * Creates a new QuotedPrintableInputStream which reads data from a specified stream.
     * @param is the source input stream
     */
    public QuotedPrintableInputStream(InputStream is) {
        // Pushback of 2 lets an invalid "=XY" escape return both characters for reading as
        // literals.
        super(is,2);
        this.buffer = new byte[2];
    }

    /**
     * Returns the next decoded byte from the Quoted-Printable encoded input,
     * or -1 if the end of the stream has been reached.
     */
    @Override
    public int read() throws IOException {
        if (this.whiteSpace > 0) {
            this.whiteSpace--;
            return ' ';
        } else {
            int read = super.read();
            if (read == ' ') {
                while ((read = super.read()) == ' ') this.whiteSpace++;
                // Trailing spaces before a line end or end of stream are dropped, including the
                // first.
                if (read == '\r' || read == '\n' || read == -1) this.whiteSpace = 0;
                else {
                    unread(read);
                    read = ' ';
                }
            } else if (read == '=') {
                read = super.read();
                // "=" before a line break is a soft break; the break is removed and the next byte
                // read.
                if (read == '\n') return read();
                else if (read == '\r') {
                    int next = super.read();
                    if (next == '\n') return read();
                    else return next;
                }
                if (read == -1) return -1;
                this.buffer[0] = (byte) read;
                int next = super.read();
                this.buffer[1] = (byte) next;
                int digit1 = Character.digit(this.buffer[0],16);
                int digit2 = Character.digit(next,16);
                if (digit1 == -1 || digit2 == -1) {
                    // Not a hex pair: '=' is returned as is and the bytes read after it are pushed
                    // back.
                    unread(this.buffer, 0, next == -1 ? 1 : 2);
                    read = '=';
                } else {
                    read = (digit1 << 4) + digit2;
                }
            }
            return read;
        }
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
		int count = 0;
		while (count < len) {
            int read = read();
			if (read != -1) {
                b[off + (count++)] = (byte) read;
            } else {
                // Returns -1 only when no byte was stored, matching the InputStream contract.
                if (count == 0) count = -1;
                break;
            }
		}
		return count;
	}
}
