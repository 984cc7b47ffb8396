/*
 * Declares one method that returns the next line of text read from a source.
 */
package com.jalmenia.common.io;

import java.io.IOException;

public interface LineReadable {

    public String readLine() throws IOException;
}
