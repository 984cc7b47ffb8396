package com.jalmenia.common.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 ** A class that handles reading a line from a stream.
 */
public class LineInputStream extends PushbackInputStream implements LineReadable {
    
    /**
     * Holds the bytes of the line being read; grown as needed.
     */
    private byte[] lineBuf;

    /**
     * The character encoding used to convert lines into strings.
     */
    private String charset;

    /**
     * The maximum size of a text line.
     */
    private int lineLimit;

    /**
     * The default size of the buffer used to hold data.
     */
    private int bufferSize;

    /**
     ** Creates a new LineInputStream:
     */
    public LineInputStream(final InputStream in) {
        this(in,"UTF-8",0x100000,0x0400);
    }
    
    /**
     ** Creates a new LineInputStream:
     */
    public LineInputStream(final InputStream in, final String charset) {
        this(in,charset,0x100000,0x0400);
    }

    /**
     ** Creates a new LineInputStream:
     */
    public LineInputStream(final InputStream in, final String charset, final int lineLimit) {
        this(in,charset,lineLimit,0x0400);
    }

    /**
     ** Creates a new LineInputStream:
     */
    public LineInputStream(final InputStream in, final String charset, final int lineLimit, final int bufferSize) {
        // Pushback of 2 bytes lets a byte after a '\r' be returned to the stream.
        super(in,2);
        this.charset = charset;
        this.lineLimit = lineLimit;
        this.bufferSize = bufferSize;
    }

    /**
     ** Reads a line from the stream. Lines are terminated by either '\r', '\r\n' or '\n':
     */
    @Override
    public String readLine() throws IOException {
        // Allocated lazily and reused across calls, so a grown buffer persists.
        if (this.lineBuf == null) this.lineBuf = new byte[this.bufferSize];
        byte[] buf = this.lineBuf;
        int read, count = 0, rem = buf.length;
        while ((read = super.read()) != -1 && read != '\n') {
            if (read != '\r') {
                if (--rem < 0) {
                    // Grows by twice bufferSize; with a positive limit the size is capped at
                    // lineLimit, and a line already at the limit throws.
                    int newSize = count + (this.bufferSize << 1);
                    if (this.lineLimit > 0) {
                        if (count < this.lineLimit) newSize = Math.min(newSize,this.lineLimit);
                        else throw new IOException(new StringBuilder("line size exceed limit: ").append(count).toString());
                    }
                    // The minus one accounts for the byte stored just below.
                    rem = (buf = new byte[newSize]).length-count-1;
                    System.arraycopy(this.lineBuf,0,buf,0,count);
                    this.lineBuf = buf;
                }
                buf[count++] = (byte) read;
            } else {
                // Handles "\r", "\r\n" and "\r\r\n"; any other following byte is pushed back for
                // the next line, so "\r\r" not followed by "\n" is two line ends.
                int next = super.read();
                if (next == '\r' && (next = super.read()) != '\n') {
                    if (next != -1) unread(next);
                    next = '\r';
                }
                if (next != '\n' && next != -1) unread(next);
                break;
            }
        }
        // Null only at end of stream with no bytes; an empty line returns "".
        return (read == -1 && count == 0) ? null : new String(buf,0,count,this.charset);
    }

    /**
     ** This method is not supported by LineInputStream, and will throw an exception if called:
     */
    @Override
    public long skip(long n) throws IOException {
        throw new IOException("Not supported.");
    }

    /**
     ** Not supported by LineInputStream, and will throw an exception if called:
     */
    @Override
    public int read() throws IOException {
        throw new IOException("Not supported.");
    }

    /**
     ** Not supported by LineInputStream, and will throw an exception if called:
     */
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        throw new IOException("Not supported.");
    }

    /**
     ** Not supported by LineInputStream, and will throw an exception if called:
     */
    @Override
    public int read(byte[] b) throws IOException {
        throw new IOException("Not supported.");
    }
}
