/*
 * Covers FileUtils helpers, FileScanner with visitors, progress counting and an exception handler,
 * and the FileFilter and FileComparator rules. Every test works in a JUnit temporary directory,
 * and write() creates each fixture file.
 */
package com.jalmenia.common.io.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FilesTest {

    private static File write(File dir, String name, String text) throws Exception {
        return Files.writeString(new File(dir, name).toPath(), text).toFile();
    }

    @Test
    void fileUtils(@TempDir Path tmp) throws Exception {
        File dir = tmp.toFile();
        File a = write(dir, "a.txt", "hello");
        File copy = new File(dir, "b.txt");
        // Copying a file onto itself gives false, and so does the same file reached through "../",
        // so paths are compared after resolving.
        assertTrue(FileUtils.copyFile(a, copy));
        assertFalse(FileUtils.copyFile(a, a));
        assertFalse(FileUtils.copyFile(a, new File(dir, "../" + dir.getName() + "/a.txt")));
        assertEquals("hello", FileUtils.toString(a));
        // Moving a missing file gives false and leaves the target a.txt in place.
        assertFalse(FileUtils.moveFile(new File(dir, "missing.txt"), a));
        assertTrue(a.exists());
        assertEquals("hello", FileUtils.toString(copy));
        File moved = new File(dir, "sub/c.txt");
        moved.getParentFile().mkdirs();
        assertTrue(FileUtils.moveFile(copy, moved));
        // The tree holds a.txt and sub/c.txt; only the recursive listing reaches c.txt, and sub
        // itself is not counted.
        assertEquals(2, FileUtils.listAllFiles(dir, null, true).size());
        assertEquals(1, FileUtils.listAllFiles(dir, null, false).size());
        // The extension is what follows the last dot, and the name part is everything before it.
        assertEquals("gz", FileUtils.getFileExtension(new File("a.tar.gz")));
        assertEquals("a.tar", FileUtils.getFileNamePart(new File("a.tar.gz")));
        // Digit runs compare as numbers, so 2 sorts before 10; with false as third argument "File"
        // and "file" compare equal.
        assertTrue(FileUtils.compareFileName("file2", "file10", true) < 0);
        assertTrue(FileUtils.compareFileName("File", "file", false) == 0);
        // A name that is a prefix of another sorts first.
        assertTrue(FileUtils.compareFileName("a1", "a1-b", true) < 0);
        // 1700000000000 exceeds the int range, yet digit runs this long still order correctly in
        // both directions.
        assertTrue(FileUtils.compareFileName("log-1700000000000", "log-1800000000000", true) < 0);
        assertTrue(FileUtils.compareFileName("log-1800000000000", "log-1700000000000", true) > 0);
        // deleteFile removes a directory that still holds a file.
        assertTrue(FileUtils.deleteFile(new File(dir, "sub")));
        assertFalse(moved.exists());
    }

    @Test
    void scannerVisitsAndHandlesErrors(@TempDir Path tmp) throws Exception {
        File dir = tmp.toFile();
        // The tree is a.txt (1 byte), sub/b.txt (2 bytes) and sub/c.log (3 bytes).
        write(dir, "a.txt", "1");
        new File(dir, "sub").mkdir();
        write(new File(dir, "sub"), "b.txt", "22");
        write(new File(dir, "sub"), "c.log", "333");

        FileScanner scanner = new FileScanner();
        FileCountVisitor counter = new FileCountVisitor();
        scanner.registerVistor(counter);
        // A second visitor is registered so that counter is shown to count only its own visits.
        scanner.registerVistor(new FileCountVisitor());
        FileScanner.ScanProgress progress = new FileScanner.ScanProgress();
        scanner.setScanProgress(progress);
        // The filter lets a.txt and b.txt through: 2 files of 1 + 2 = 3 bytes, in 2 directories,
        // the root and sub.
        assertTrue(scanner.visitFiles(dir, new FileFilter(".*\\.txt"), true));
        assertEquals(2, counter.getCount());
        assertEquals(2, progress.getFileCount());
        assertEquals(2, progress.getDirCount());
        assertEquals(3, progress.getByteCount());
        // 3 of 12 over the range 0..100 is 25; 30000000 * 100 exceeds the int range, yet 75 comes
        // back.
        assertEquals(25, FileScanner.ScanProgress.getProportion(0, 100, 3, 12));
        assertEquals(75, FileScanner.ScanProgress.getProportion(0, 100, 30000000, 40000000));

        final List<File> failed = new ArrayList<File>();
        FileScanner failing = new FileScanner();
        // This visitor throws for every file after recording it, so the handler decides what each
        // failure does.
        failing.registerVistor((file, p) -> {
            if (file.isFile()) {
                failed.add(file);
                throw new VisitException(1, "no");
            }
        });
        // With no handler the exception leaves visitFiles.
        assertThrows(VisitException.class, () -> failing.visitFiles(dir, null, true));
        failing.setExceptionHandler(e -> FileScanner.VisitAction.IGNORE);
        failed.clear();
        // IGNORE skips each failure, so all three files are tried and the scan still reports
        // success.
        assertTrue(failing.visitFiles(dir, null, true));
        assertEquals(3, failed.size());
        final int[] retries = { 1 };
        // The counter starts at 1: the first failure is retried once, later ones are ignored.
        failing.setExceptionHandler(e -> retries[0]-- > 0 ? FileScanner.VisitAction.RETRY : FileScanner.VisitAction.IGNORE);
        FileScanner.ScanProgress retried = new FileScanner.ScanProgress();
        failing.setScanProgress(retried);
        assertTrue(failing.visitFiles(dir, null, true));
        // The retried file is still counted once, giving 3.
        assertEquals(3, retried.getFileCount());
        failing.setScanProgress(null);
        failing.setExceptionHandler(e -> FileScanner.VisitAction.CANCEL);
        // CANCEL stops the scan and visitFiles returns false.
        assertFalse(failing.visitFiles(dir, null, true));
    }

    @Test
    void filterAndComparator(@TempDir Path tmp) throws Exception {
        File dir = tmp.toFile();
        File sub = new File(dir, "client_0001");
        sub.mkdir();
        File file = write(dir, "client_x", "x");
        // DIRECTORIES_ONLY accepts the matching directory and rejects the matching file;
        // FILES_ONLY rejects a directory even without a pattern.
        assertTrue(new FileFilter("client_.*", FileFilter.DIRECTORIES_ONLY).accept(sub));
        assertFalse(new FileFilter("client_.*", FileFilter.DIRECTORIES_ONLY).accept(file));
        assertFalse(new FileFilter(null, FileFilter.FILES_ONLY).accept(sub));
        // FILES_AND_ALL_DIRECTORIES accepts a directory whose name does not match the pattern.
        assertTrue(new FileFilter("other", FileFilter.FILES_AND_ALL_DIRECTORIES).accept(sub));
        FileFilter excluding = new FileFilter(null);
        excluding.setExclusion(new File[] { file });
        assertFalse(excluding.accept(file));

        // Sizes are b10.txt 3, b2.log 1 and a.txt 2 bytes; sub is the directory.
        File[] files = { write(dir, "b10.txt", "123"), write(dir, "b2.log", "1"), sub, write(dir, "a.txt", "12") };
        // The default order puts the directory first, then names in numeric order, so b2 precedes
        // b10.
        Arrays.sort(files, new FileComparator());
        assertEquals(Arrays.asList("client_0001", "a.txt", "b2.log", "b10.txt"), names(files));
        // By type, the directory leads, .log precedes .txt, and the .txt files keep name order.
        Arrays.sort(files, new FileComparator(FileComparator.CompareMode.BY_TYPE, true));
        assertEquals(Arrays.asList("client_0001", "b2.log", "a.txt", "b10.txt"), names(files));
        // By size with false the files run largest first, 3, 2, 1, and the directory comes last.
        Arrays.sort(files, new FileComparator(FileComparator.CompareMode.BY_SIZE, false));
        assertEquals(Arrays.asList("b10.txt", "a.txt", "b2.log", "client_0001"), names(files));
    }

    private static List<String> names(File[] files) {
        List<String> names = new ArrayList<String>();
        for (File f : files) {
            names.add(f.getName());
        }
        return names;
    }
}
