/*
 * Orders File objects for sorting, such as a file list view. Two directories always compare by
 * name, and a directory always ranks before a regular file. Two regular files compare by the
 * chosen CompareMode. The final sign flip for descending order applies to every result, so a
 * descending comparator puts directories after files. Name and type modes rely on FileUtils: a
 * numeric-aware comparison of the base name (so "file9" precedes "file10") and a case-insensitive
 * comparison of the extension.
 */
package com.jalmenia.common.io.file;

import java.io.File;
import java.io.Serializable;
import java.util.Comparator;

public class FileComparator implements Serializable, Comparator<File> {
    private static final long serialVersionUID = 0L;

    public enum CompareMode {BY_NAME, BY_TYPE, BY_DATE, BY_SIZE};

    /**
     * Static, so every comparator shares it, and setCaseSensitive changes all of them at once. It
     * starts false only when os.name begins with "Windows". It affects directory names and base
     * names only; extensions are always compared case-insensitively.
     */
    private static boolean caseSensitive = !System.getProperty("os.name").startsWith("Windows");

    private CompareMode compareMode;
    private boolean ascending;

    public FileComparator() {
        this(CompareMode.BY_NAME, true);
    }

    public FileComparator(CompareMode mode, boolean asc) {
        compareMode = mode;
        ascending = asc;
    }

    /**
     * @param caseSensitive The caseSensitive to set.
     */
    public static void setCaseSensitive(boolean caseSensitive) {
        FileComparator.caseSensitive = caseSensitive;
    }

    public int compare(File o1, File o2) {
        int result = 0;
        // isDirectory queries the file system on each call, so sorting a large list touches every
        // file several times.
        if (o1.isDirectory()) {
            if (o2.isDirectory()) {
                if (caseSensitive)
                    result = o1.getName().compareTo(o2.getName());
                else
                    result = String.CASE_INSENSITIVE_ORDER.compare(o1.getName(), o2.getName());
            }
            else
                result = -1; // directories always first
        }
        else if (o2.isDirectory()) {
            result = 1; // directories always first
        }
        else {
            switch (compareMode) {
            // Extension first, then base name; BY_NAME uses the reverse order. For "b.doc" and
            // "a.txt", BY_TYPE puts b.doc first ("doc" < "txt"), while BY_NAME puts a.txt first.
            case BY_TYPE:
                result = String.CASE_INSENSITIVE_ORDER.compare(
                        extensionOf(o1), extensionOf(o2));
                if (result == 0)
                    result = FileUtils.compareFileName(FileUtils.getFileNamePart(o1),
                            FileUtils.getFileNamePart(o2), caseSensitive);
                break;
            case BY_NAME:
                result = FileUtils.compareFileName(FileUtils.getFileNamePart(o1),
                        FileUtils.getFileNamePart(o2), caseSensitive);
                // compareFileName can call different names equal, e.g. "a01" and "a1", so the
                // extension decides those ties.
                if (result == 0) {
                    final String extension1 = extensionOf(o1);
                    final String extension2 = extensionOf(o2);
                    result = String.CASE_INSENSITIVE_ORDER.compare(extension1, extension2);
                }
                break;
            case BY_DATE:
                long diff = o1.lastModified() - o2.lastModified();
                // The long difference is reduced to -1, 0 or 1 rather than cast to int, which
                // could drop high bits and flip the sign.
                result = (diff < 0 ? -1 : diff == 0 ? 0 : 1);
                break;
            case BY_SIZE:
                result = (o1.length() < o2.length() ? -1 : o1.length() == o2.length() ? 0 : 1);
                break;
            default:
                result = 0;
            }
        }
        if (!ascending)
            return -result;
        return result;
    }

    // files without an extension sort as if their extension were empty
    private static String extensionOf(File file) {
        // For "a.tar.gz" this yields "gz", since FileUtils takes the text after the last dot.
        String extension = FileUtils.getFileExtension(file);
        return extension != null ? extension : "";
    }
}
