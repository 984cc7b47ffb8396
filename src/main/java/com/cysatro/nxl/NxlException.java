package com.cysatro.nxl;

/**
 * A .nxl file that can't be read, or a key that doesn't open it.
 */
public class NxlException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Used for a wrong magic, a negative section length and some truncated files.
     */
    public NxlException(String message) {
        super(message);
    }
}
