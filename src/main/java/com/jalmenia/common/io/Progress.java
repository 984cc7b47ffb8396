package com.jalmenia.common.io;

/**
 ** Keeps track of progress for long-running operations
 ** such as file transfer:
 */
public interface Progress<T> {

    /**
     ** Checks if an operation has been canceled:
     */
    public boolean isCancelled();

    /**
     ** Returns the current state of the progress indicator:
     */
    public String getString();

    /**
     ** Updates the progress object with new data:
     */
    public void update(T t);
}
