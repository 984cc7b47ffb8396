package com.jalmenia.common.io;

import com.jalmenia.common.codec.QuotedPrintableCodec;

import java.io.IOException;
import java.io.OutputStream;

/**
 ** Translates raw bytes represented as integral values into Quoted-Printable encoded format:
 */
public class QuotedPrintableOutputStream extends ProxyOutputStream {
    
    private int lineLength;
    private byte[] lineFeed;

    /**
     ** Creates a new QuotedPrintableOutputStream:
     */
    public QuotedPrintableOutputStream(OutputStream os) {
        super(os);
        this.lineFeed = new byte[] { '\r','\n' };
    }

    /**
     ** Creates a new QuotedPrintableOutputStream:
     */
    public QuotedPrintableOutputStream(OutputStream os,byte[] lineFeed) {
        super(os);
        this.lineFeed = lineFeed.clone();
    }

    @Override
    public void write(int value) throws IOException {
        byte[] encoded = QuotedPrintableCodec.encodeQuotedPrintable(value);
        // The length counted includes this value's encoding, so the soft line break ("=" and the
        // line feed) comes before a value that would reach 76, and that value starts the new line.
        this.lineLength += encoded.length;
        if (this.lineLength >= 76) {
            this.os.write('=');
            this.os.write(this.lineFeed);
            this.lineLength = encoded.length;
        }
        this.os.write(encoded);
    }
}
