package com.jalmenia.common.util;

import java.io.UnsupportedEncodingException;

public final class StringUtils {

    public static final String UTF_8 = "UTF-8";

    private StringUtils() { }

    /**
     ** Returns true for null, for the empty string and for text made only of white space.
     */
    public static boolean isEmpty(String s) {
        // trim() strips only characters up to U+0020, so text made of other Unicode spaces is not
        // empty.
        return s == null || s.trim().isEmpty();
    }

    /**
     ** Returns the text after the first occurrence of the separator, or the empty string if the
     * separator does not occur. A null text gives null.
     */
    public static String substringAfter(String s, String separator) {
        if (s == null) return null;
        int index = s.indexOf(separator);
        // An empty separator matches at index 0 and returns the whole text; a null separator
        // throws NullPointerException.
        return (index < 0) ? "" : s.substring(index + separator.length());
    }

    /**
     ** Removes the white space at the end of the text only.
     */
    public static String trimRight(String s) {
        if (s == null) return null;
        int end = s.length();
        while (end > 0 && Character.isWhitespace(s.charAt(end - 1))) end--;
        return s.substring(0, end);
    }

    /**
     ** The UTF-8 bytes of the text, or null for a null text.
     */
    public static byte[] toBytesQuietly(String s) {
        if (s == null) return null;
        try {
            return s.getBytes(UTF_8);
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this fallback is not reached in practice.
            return s.getBytes();
        }
    }

    /**
     ** The bytes as UTF-8 text, or null for null bytes.
     */
    public static String toStringQuietly(byte[] buf) {
        return toStringQuietly(buf, UTF_8);
    }

    /**
     ** The bytes as text in the given character set, falling back to the platform's own when the
     * set is unknown; null for null bytes.
     */
    public static String toStringQuietly(byte[] buf, String charset) {
        if (buf == null) return null;
        try {
            return new String(buf, charset);
        } catch (UnsupportedEncodingException e) {
            return new String(buf);
        }
    }
}
