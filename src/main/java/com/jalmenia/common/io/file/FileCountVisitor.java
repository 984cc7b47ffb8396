/*
 * Counts the regular files passed to visitFile, for example as a first pass to size a later scan.
 * Directories and other entries are not counted, and no calls count once the given progress
 * reports cancellation.
 */
package com.jalmenia.common.io.file;

import com.jalmenia.common.io.Progress;

import java.io.File;

public class FileCountVisitor implements FileVisitor {
    private int count;
    /**
     * @return Returns the count.
     */
    public int getCount() {
        return count;
    }

    /**
     * {@inheritDoc}
     */
    public void visitFile(File file, Progress<?> progress) {
        if (progress != null && progress.isCancelled())
            return;
        if (file.isFile())
            ++count;
    }
}
