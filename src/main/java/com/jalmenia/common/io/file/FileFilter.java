/*
 * A java.io.FileFilter whose accept applies checks in a fixed order: hidden state, symbolic link
 * or special entry, exclusion list, type mode, then an optional regular expression on the name.
 * The four int constants are the modes. In FILES_AND_ALL_DIRECTORIES mode, every directory that
 * passes the earlier checks is accepted without the name test. Recursive listings with that mode
 * can still descend while files are filtered by name. FILES_AND_DIRECTORIES applies the pattern to
 * directories as well.
 */
package com.jalmenia.common.io.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.regex.Pattern;

public class FileFilter implements java.io.FileFilter {
    public static final int FILES_AND_ALL_DIRECTORIES = 0;
    public static final int FILES_AND_DIRECTORIES = 1;
    public static final int FILES_ONLY = 2;
    public static final int DIRECTORIES_ONLY = 3;

    private boolean includeHiddenFile;
    private Pattern fileNamePattern;
    private int mode;
    private boolean followSymLink;
    private File[] exclusion;

    public FileFilter(String fileNamePattern) {
        this(fileNamePattern, FILES_AND_ALL_DIRECTORIES, false);
    }

    public FileFilter(String fileNamePattern, int mode) {
        this(fileNamePattern, mode, false);
    }

    public FileFilter(String fileNamePattern, int mode, boolean includeHiddenFile) {
        this.includeHiddenFile = includeHiddenFile;
        // A null pattern leaves the field null, which disables the name test in accept.
        if (fileNamePattern != null)
            this.fileNamePattern = Pattern.compile(fileNamePattern);
        this.mode = mode;
    }

    public FileFilter(Pattern fileNamePattern, int mode, boolean includeHiddenFile) {
        this.includeHiddenFile = includeHiddenFile;
        this.fileNamePattern = fileNamePattern;
        this.mode = mode;
    }

    /**
     * @param exclusion The exclusion to set.
     */
    public void setExclusion(File[] exclusion) {
        // The array is cloned, so later changes to the caller's array don't affect filtering; a
        // null argument throws NullPointerException.
        this.exclusion = exclusion.clone();
    }

    /**
     * @param followSymLink The followSymLink to set.
     */
    public void setFollowSymLink(boolean followSymLink) {
        this.followSymLink = followSymLink;
    }

    /**
     * {@inheritDoc}
     */
    public boolean accept(File file) {
        if (!includeHiddenFile && file.isHidden())
            return false;

        // Unless enabled by setFollowSymLink, links and special entries are rejected before any
        // other test.
        if (!followSymLink && isSymbolicLinkOrOther(file.toPath()))
            return false;

        if (exclusion != null) {
            // File.equals compares abstract pathnames, so an exclusion only matches a file given
            // in the same path form; a relative and an absolute path to the same file differ.
            for (File ex: exclusion)
                if (file.equals(ex))
                    return false;
        }

        if (file.isDirectory()) {
            if (mode == FILES_ONLY)
                return false;
            if (mode == FILES_AND_ALL_DIRECTORIES)
                return true;
        }

        // Entries that are neither files nor directories fall through to the name test in every
        // mode.
        if (file.isFile() && mode == DIRECTORIES_ONLY)
            return false;

        if (fileNamePattern != null) {
            String name = file.getName();
            // matches requires the whole name to fit, so ".*\\.txt" accepts "a.txt" while "txt"
            // alone would not.
            return fileNamePattern.matcher(name).matches();
        }
        return true;
    }


    static private boolean isSymbolicLinkOrOther(Path path) {
        try {
            // Attributes are read without following links, so the entry itself is examined; an
            // unreadable entry counts as not a link.
            BasicFileAttributes attrs = Files.readAttributes(
                path,
                BasicFileAttributes.class,
                LinkOption.NOFOLLOW_LINKS
                );
            if (attrs.isSymbolicLink() || attrs.isOther())
                return true;
            return false;
          } catch (IOException x) {
              return false;
          }
    }

}
