package com.jalmenia.common.io;

import com.jalmenia.common.util.StringUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;

public final class IoHelper {
    
    public static final String CRLF = "\r\n";

    private IoHelper() { }

    /**
     * Shared by every exhaustInputStream call; concurrent calls overwrite each other's data, which
     * is only counted.
     */
    private static final byte[] buffer = new byte[0x2000];

    /**
     ** Safely closes an AutoCloseable object. This implementation will ignore exceptions
     * thrown by close(), including if the AutoCloseable object is null:
     */
    public static void closeQuietly(AutoCloseable c) {
        // Exceptions from close() are swallowed, so a failed close goes unreported.
        if (c != null) try { c.close(); } catch (Exception e) { }
    }

    /**
     ** Reads an InputStream until the end of the stream is reached, then returns the number of
     * bytes read:   
     */
    public static int exhaustInputStream(InputStream is) throws IOException {
        int total = 0;
        int read;
        while ((read = is.read(buffer)) >= 0) total += read;
        return total;
    }

    /**
     ** Reads all bytes from an InputStream, converting those bytes to a string.
     * @param is the input stream to read.
     * @return The contents of the stream, as a string.
     */
    public static String toString(InputStream is) throws IOException {
        return toString(is,"UTF-8");
    }

    /**
     ** Reads all bytes from an InputStream, converting those bytes to a string.
     * @param is      The byte stream to read.
     * @param charset the character set to use when converting bytes to characters.
     * @return The contents of the stream, as a string.
     */
    public static String toString(InputStream is, String charset) throws IOException {
        return StringUtils.toStringQuietly(readFully(is),charset);
    }

    public static String toString(Reader reader) throws IOException {
        StringBuilder builder = new StringBuilder(0x1000);
        char[] chars = new char[0x0800];
        int read;
        while ((read = reader.read(chars)) >= 0) builder.append(chars,0,read);
        return builder.toString();
    }

    /**
     ** Reads all bytes from an InputStream.
     * @param is the input stream to read.
     * @return The contents of the stream, or <code>null</code> if the contents are empty.
     */
    public static byte[] readFully(InputStream is) throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        transferData(is,stream);
        stream.close();
        // An empty stream yields null rather than a zero-length array; callers must check.
        return (stream.size() > 0) ? stream.toByteArray() : null;
    }

    /**
     ** Fills a buffer with bytes read from an InputStream.
     * @param is the input stream to read.
     * @param buf   the buffer to fill.
     */
    public static int readFully(InputStream is, byte[] buf) throws IOException {
        return readFully(is,buf,0,buf.length);
    }

    /**
     ** Fills all or part of a buffer with bytes read from an InputStream.
     * @param is  the input stream to read.
     * @param buf    the buffer to fill.
     * @param offset the 0-based index of the first buffer position to fill.
     * @param len    the number of positions to fill.
     * @return the number of positions filled, which is less than {@code len} if the end of the stream was reached.
     */
    public static int readFully(InputStream is, byte[] buf, int offset, final int len) throws IOException {
        int count, read;
        for (count = 0; count < len; count++) {
            // Reads one byte per call so a short read never ends the fill early; only -1 stops it.
            if ((read = is.read()) != -1) buf[count+offset] = (byte) read;
            else break;
        }
        return count;
    }

    /**
     ** Transfers data from an InputStream to an OutputStream.
     * @param is the input stream to transfer.
     * @param os the output stream to receive the data being transferred.
     */
    public static int transferData(InputStream is, OutputStream os) throws IOException {
        return transferData(is,os,null);
    }

    /**
     ** Transfers data from an InputStream to an OutputStream.
     * @param is the input stream to transfer.
     * @param os the output stream to receive the data being transferred.
     */
    public static int transferData(InputStream is, OutputStream os, Progress<Integer> progress) throws IOException {
        byte[] buf = new byte[0x0800];
        int read, total = 0;
        // Cancellation is checked before each read, so at most one chunk is written after the flag
        // is set.
        while ((progress == null || !progress.isCancelled()) && (read = is.read(buf)) >= 0) {
            total += read;
            os.write(buf,0,read);
            // Reports the byte count of this chunk, not the running total.
            if (progress != null) progress.update(read);
        }
        return total;
    }

    /**
     ** Reads a line of bytes from an InputStream. A line is terminated by the character 0x0A or EOF,
     * and the terminator is kept. Returns null if no bytes are available:
     */
    public static byte[] readRawLine(InputStream input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int read;
        while ((read = input.read()) >= 0) {
            bytes.write(read);
            // The '\n' is kept in the returned bytes; a final line without one is returned as is.
            if (read == '\n') break;
        }
        return (bytes.size() == 0) ? null : bytes.toByteArray();
    }

    /**
     ** Reads a line from an input stream and decodes it to a Java string.
     */
    public static String readLine(InputStream input) throws IOException {
        byte[] raw = readRawLine(input); 
        if (raw == null) return null;
        int length = raw.length, chop = 0;
        // Strips a trailing "\n" or "\r\n"; a lone trailing '\r' stays in the text.
        if (length > 0 && raw[length-1] == '\n') {
            chop++;
            if (length > 1 && raw[length-2] == '\r') chop++;
        }
        // ISO-8859-1 maps each byte to exactly one char, so no byte is lost or merged.
        return new String(raw,0,length-chop,"ISO-8859-1");
    }

    /**
     ** Lists all lines remaining in a Reader:
     */
    public static ArrayList<String> listLines(Reader reader) throws IOException {
        BufferedReader buffer = new BufferedReader(reader);
        ArrayList<String> list = new ArrayList<>();
        String s;
        while ((s = buffer.readLine()) != null) {
            list.add(s);
        }
        return list;
    }

    /**
     ** Grabs 4 bytes from the array starting at offset and interprets them as
     ** an int. Not intended for arbitrary use.
     */
    public static int readInt(byte[] buffer, int offset) {
        // Big-endian: bytes 0x01 0x02 0x03 0x04 give 0x01020304.
        return (((buffer[offset  ]&0xFF) << 24) + 
                ((buffer[offset+1]&0xFF) << 16) + 
                ((buffer[offset+2]&0xFF) <<  8) + 
                 (buffer[offset+3]&0xFF));
    }

    /**
     ** Encode a 32 bit integer to 4 bytes in the buffer, starting at offset:
     */
    public static void writeInt(int value, byte[] buffer, int offset) {
        // Big-endian, matching readInt; the unsigned shift keeps only the wanted byte.
        buffer[offset++] = (byte) (value>>>24);
        buffer[offset++] = (byte) (value>>>16);
        buffer[offset++] = (byte) (value>>>8);
        buffer[offset  ] = (byte) (value);
    }

    /**
     ** Grabs 2 bytes from the array starting at offset and interprets them 
     ** as an unsigned short. Not intended for arbitrary use.
     */
    public static int readUnsignedShort(byte[] buffer, int offset) {
        // Big-endian, always in 0..65535, e.g. 0xFF 0xFE gives 65534.
        return ((buffer[offset  ]&0xFF) << 8) + 
                (buffer[offset+1]&0xFF);
    }
    
    /**
     ** Encode an unsigned short (16-bit int) to 2 bytes in the buffer, 
     ** starting at offset:
     */
    public static void writeShort(int value, byte[] buffer, int offset) {
        buffer[offset++] = (byte) (value>>>8);
        buffer[offset] = (byte) value;
    }
}
