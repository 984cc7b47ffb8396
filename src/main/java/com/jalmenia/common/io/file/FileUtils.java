/*
 * Static helpers for file handling. They cover readers and writers defaulting to UTF-8, permission
 * setting through POSIX or ACL views, recursive delete and listing, copy and move, and splitting a
 * name at its last dot. compareFileName is the numeric-aware name ordering used by FileComparator.
 */
package com.jalmenia.common.io.file;

import com.jalmenia.common.io.IoHelper;
import com.jalmenia.common.io.Progress;
import com.jalmenia.common.logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.math.BigInteger;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * <code>FileUtils</code>는 파일을 처리하는 유틸리티 클래스이다.
 */
public final class FileUtils {

    /**
     * Private so the class, which has only static members, is never instantiated.
     */
    private FileUtils() {
    }

    public static Reader getReader(String fileName) throws IOException {
        return getReader(new File(fileName), "UTF-8");
    }

    public static Reader getReader(File file) throws IOException {
        return getReader(file, "UTF-8");
    }

    /**
     * The caller owns the returned reader and must close it, which also closes the underlying
     * stream.
     */
    public static Reader getReader(File file, String charset) throws IOException {
        return new InputStreamReader(new FileInputStream(file), charset);
    }

    public static Writer getWriter(String fileName) throws IOException {
        return getWriter(new File(fileName), "UTF-8", false);
    }

    public static Writer getWriter(File file) throws IOException {
        return getWriter(file, "UTF-8", false);
    }

    public static Writer getWriter(File file, String charset) throws IOException {
        return getWriter(file, charset, false);
    }

    public static Writer getWriter(File file, String charset, boolean append) throws IOException {
        // With append false the file is truncated or created before writing.
        return new OutputStreamWriter(new FileOutputStream(file, append), charset);
    }

    /**
     * Returns the path's current POSIX permission set wrapped as a FileAttribute, a form that
     * Files creation methods accept. The options (e.g. NOFOLLOW_LINKS) go to the attribute view.
     * Returns null when the file system has no "posix" view.
     */
    public static FileAttribute<?> getPosixPermissions(Path path, LinkOption... options) throws IOException {
        FileSystem fileSystem = path.getFileSystem();
        Set<String> views = fileSystem.supportedFileAttributeViews();
        if(views.contains("posix")) {
            PosixFileAttributeView posixView = Files.getFileAttributeView(path,
                    PosixFileAttributeView.class, options);
            return PosixFilePermissions.asFileAttribute(
                    posixView.readAttributes().permissions());
        }
        return null;
    }

    /**
     * On POSIX the permission set is replaced by owner read and write alone, i.e. rw-------.
     * Otherwise, on an ACL file system, the whole ACL becomes one ALLOW entry with every
     * permission for the current user. Returns false, changing nothing, when neither view is
     * supported.
     */
    public static boolean setOwnerOnlyAccess(Path path) throws IOException {
        FileSystem fileSystem = path.getFileSystem();
        Set<String> views = fileSystem.supportedFileAttributeViews();

        if(views.contains("posix")) {
            Set<PosixFilePermission> perms = new HashSet<PosixFilePermission>();
            perms.add(PosixFilePermission.OWNER_READ);
            perms.add(PosixFilePermission.OWNER_WRITE);

            PosixFileAttributeView posixView = Files.getFileAttributeView(path, PosixFileAttributeView.class);
            posixView.setPermissions(perms);
            return true;
        } else if(views.contains("acl")) {
            AclFileAttributeView view =
                Files.getFileAttributeView(path, AclFileAttributeView.class);
            UserPrincipalLookupService lookupService =
                path.getFileSystem().getUserPrincipalLookupService();
            // The principal is the user running the process, looked up by user.name, not the
            // file's recorded owner.
            UserPrincipal owner = lookupService.lookupPrincipalByName(System.getProperty("user.name"));
            AclEntry.Builder builder = AclEntry.newBuilder();
            builder.setPermissions(EnumSet.allOf(AclEntryPermission.class));
            builder.setPrincipal(owner);
            builder.setType(AclEntryType.ALLOW);
            view.setAcl(Collections.singletonList(builder.build()));
            return true;
        }
        return false;
    }

    /**
     * <code>toString</code> 저장된 파일 내용을 String으로 변환한다.
     * @param file 파일 객체
     * @return 파일 내용의 문자열 형식
     * @throws IOException
     */
    public static String toString(File file) throws IOException {
        Reader input = null;
        try {
            // Assigning inside the call lets the finally block close the reader; if getReader
            // throws, input is still null there.
            return IoHelper.toString(input = getReader(file));
        } finally {
            IoHelper.closeQuietly(input);
        }
    }

    /**
     * <code>deleteFile</code> 지정한 파일이 디렉토리인 경우 디렉토리 내부의 모든 파일을 파일을 삭제한 후,
     * 주어진 디렉토리를 삭제한다.
     * @param file 파일 또는 디렉토리
     * @return 모두 삭제되었으면 true, 일부 또는 전부 삭제되지 않은 경우 false를 반환한다.
     */
    public static boolean deleteFile(File file) {
        if (file == null)
            return false;
        if (file.isDirectory()) {
            boolean del = true;
            File[] childs = file.listFiles();
            if (childs != null) {
                for (File another: childs) {
                    // The non-short-circuit &= keeps deleting remaining children after a failure
                    // while remembering that one failed.
                    del &= deleteFile(another);
                }
            }
            // Single & makes the directory delete run even after a child failed; that delete then
            // fails on a non-empty directory, giving false.
            return del & file.delete();
        }
        else
            return file.delete();
    }

    public static boolean copyFile(File src, File target) {
        return copyFile(src, target, null);
    }

    public static boolean copyFile(File src, File target, Progress<Integer> progress) {
        // Copying a file onto itself would truncate the source before it is read, so identical
        // canonical paths return false untouched.
        if (getCanonicalPath(src).equals(getCanonicalPath(target)))
            return false;
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(src);
            fos = new FileOutputStream(target);
            IoHelper.transferData(fis, fos, progress);
        } catch (IOException e) {
            // An IOException returns false and may leave a partly written target; the finally
            // block still closes both streams.
            return false;
        } finally {
            IoHelper.closeQuietly(fis);
            IoHelper.closeQuietly(fos);
        }
        // The source's timestamp is applied only after both streams are closed. A failure here
        // just logs a warning, and the copy still returns true.
        if (!target.setLastModified(src.lastModified()))
            Logger.warning("Failed to set file time: ", target.getAbsolutePath());
        return true;
    }

    public static List<File> listAllFiles(File directory, java.io.FileFilter filter, boolean subdirectory) {
        // Returns only regular files, descending into subdirectories when asked. The filter
        // applies at each level, so it must accept directories for recursion to reach them. An
        // empty result is Collections.emptyList, which is immutable, while a non-empty one is an
        // ArrayList.
        if (!directory.isDirectory())
            return Collections.emptyList(); // ignore

        File[] childs = directory.listFiles(filter);
        if (childs == null || childs.length == 0)
            return Collections.emptyList();

        ArrayList<File> files = new ArrayList<File>(childs.length);
        for (File f: childs) {
            if (f.isFile())
                files.add(f);
            else if (subdirectory)
                files.addAll(listAllFiles(f, filter, subdirectory));
        }
        return files;
    }

    public static boolean moveFile(File src, File target) {
        boolean success = src.renameTo(target);
        // renameTo can fail across file systems, so the move falls back to copy then delete. A
        // failed copy removes the partial target; a source that can't be read wrote none.
        if (!success) {
            success = copyFile(src, target);
            if (!success) {
                if (src.isFile() && src.canRead() && !target.delete())
                    target.deleteOnExit();
                return false;
            }
            else
                success = src.delete();
        }
        return success;
    }

    public static String getCanonicalPath(File file) {
        String path = null;
        try {
            path = file.getCanonicalPath();
        }
        catch (IOException e) {
            // Falls back to the absolute path when canonicalization fails, so the result is never
            // null.
            path = file.getAbsolutePath();
        }
        return path;
    }

    /**
     * <code>getFileExtension</code> 파일명으로 파일의 확장자를 알아낸다.
     * @param file 확장자를 얻을 File
     * @return 확장자 또는 확장자가 없는 경우는 <code>null</code>
     */
    public static String getFileExtension(File file) {
        String fileName = file.getName();
        // Splits at the last dot: "a.tar.gz" gives "gz", ".bashrc" gives "bashrc", "name." gives
        // "", and no dot gives null.
        int idx = fileName.lastIndexOf('.');
        String extension = null;
        if (idx >= 0)
            extension = fileName.substring(idx + 1);
        return extension;
    }

    public static String getFileNamePart(File file) {
        String fileName = file.getName();
        int idx = fileName.lastIndexOf('.');
        if (idx >= 0)
            fileName = fileName.substring(0, idx);
        return fileName;
    }

    /**
     * Natural ordering. Where both names have a digit at the current position, the full digit runs
     * are compared by numeric value; for "file9" against "file10", 9 < 10 gives a negative result.
     * Other characters compare one at a time, case-insensitively unless caseSensitive is set.
     */
    public static int compareFileName(String fileName1, String fileName2, boolean caseSensitive) {
        int length1 = fileName1.length();
        int length2 = fileName2.length();
        int i1 = 0, i2 = 0;
        while (i1 < length1 && i2 < length2) {
            char c1 = fileName1.charAt(i1);
            char c2 = fileName2.charAt(i2);
            if (Character.isDigit(c1) && Character.isDigit(c2)) {
                try {
                    int i;
                    for (i = i1 + 1; i < length1; i++) {
                        if (!Character.isDigit(c1 = fileName1.charAt(i)))
                            break;
                    }
                    // BigInteger holds digit runs of any length, so long numbers cannot overflow
                    // as int would.
                    BigInteger n1 = new BigInteger(fileName1.substring(i1, i));

                    int j;
                    for (j = i2 + 1; j < length2; j++) {
                        if (!Character.isDigit(c2 = fileName2.charAt(j)))
                            break;
                    }
                    BigInteger n2 = new BigInteger(fileName2.substring(i2, j));

                    if (!n1.equals(n2))
                        return n1.compareTo(n2);
                    // The two runs may differ in length when they have leading zeros, e.g. "01"
                    // and "1", so each index jumps past its own run.
                    i1 = i;
                    i2 = j;
                    continue;
                }
                catch (NumberFormatException e) {
                    // ignore
                }
            }
            if (c1 != c2) {
                if (caseSensitive)
                    return c1 - c2;
                else {
                    char upp1 = Character.toUpperCase(c1);
                    char upp2 = Character.toUpperCase(c2);
                    if (upp1 != upp2) {
                        // Upper- then lower-casing matches how String.CASE_INSENSITIVE_ORDER
                        // compares characters.
                        if ((c1 = Character.toLowerCase(upp1))
                                != (c2 = Character.toLowerCase(upp2)))
                            return c1 - c2;
                    }
                }
            }
            i1++;
            i2++;
        }
        // Equals the count of characters left in the first name minus those left in the second.
        // For "ab" against "abc": (2-3)-2+2 = -1. For "a01" against "a1", both are exhausted, so
        // the result is 0.
        return (length1 - length2) - i1 + i2;
    }
}
