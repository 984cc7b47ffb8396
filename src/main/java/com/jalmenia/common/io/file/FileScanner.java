package com.jalmenia.common.io.file;

import com.jalmenia.common.io.Progress;

import java.io.File;
import java.util.ArrayList;

/**
 * <code>FileScanner</code>는 파일을 방문하는 기능만 수행하며, 동기화(synchronization)는 지원하지 않는다.
 */
public class FileScanner {
    private ArrayList<FileVisitor> visitors = new ArrayList<FileVisitor>();
    private ScanProgress scanProgress;
    private VisitExceptionHandler exceptionHandler;

    /**
     * Visitors run in registration order on each file.
     */
    public void registerVistor(FileVisitor visitor) {
        visitors.add(visitor);
    }

    public void unregisterVistor(FileVisitor visitor) {
        visitors.remove(visitor);
    }

    /**
     * @param exceptionHandler The exceptionHandler to set.
     */
    public void setExceptionHandler(VisitExceptionHandler exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
    }

    public void setScanProgress(ScanProgress scanProgress) {
        this.scanProgress = scanProgress;
    }

    /**
     * Visits the file with every visitor, then its children in a depth-first walk. Returns false
     * on cancellation, true otherwise; a missing file counts as done.
     */
    public boolean visitFiles(File file, java.io.FileFilter filter, boolean subdirectory) throws VisitException {
        if (!file.exists())
            return true; // ignore

        if (scanProgress != null)
            scanProgress.update(file);

        for (FileVisitor visitor: visitors) {
            if (scanProgress != null && scanProgress.isCancelled())
                return false;

            // Loops so a RETRY action calls the same visitor again on the same file. Progress was
            // updated once above, so each file counts once whatever the visitors and retries.
            for (;;) {
                try {
                    visitor.visitFile(file, scanProgress);
                    break;
                }
                catch (VisitException e) {
                    // Without a handler, every visitor failure is rethrown.
                    VisitAction action = VisitAction.RETHROW;
                    if (exceptionHandler != null)
                        action = exceptionHandler.handleException(e);

                    switch (action) {
                        case CANCEL:
                            return false;
                        case RETRY:
                            continue;
                        case IGNORE: break;
                        default:
                            throw e;
                    }
                    break; // IGNORE: move on to the next visitor
                }
            }
        }

        if (file.isDirectory()) {
            File[] files = file.listFiles(filter);
            if (files != null && files.length > 0) {
                for (File f: files) {
                    if (scanProgress != null && scanProgress.isCancelled())
                        return false;
                    // Without subdirectory, child directories are skipped entirely, but the
                    // starting directory itself is still visited.
                    if (subdirectory || !f.isDirectory()) {
                        if (!visitFiles(f, filter, subdirectory))
                            return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * {@link FileVisitor#visitFile}에서 오류가 발생했을 때의 처리 결과를 나타낸다.
     */
    public enum VisitAction {
        /**
         * 동작 취소
         */
        CANCEL,
        /**
         * 재시도
         */
        RETRY,
        /**
         * 해당 파일은 무시함
         */
        IGNORE,
        /**
         * <code>VisitException</code>을 그대로 전달
         */
        RETHROW};

    /**
     * {@link FileVisitor#visitFile}에서 발생한 예외를 처리한다.
     */
    public interface VisitExceptionHandler {
        VisitAction handleException(VisitException exception);
    }

    /**
     * Counts the visited files, directories and bytes and remembers the current file.
     */
    public static class ScanProgress implements Progress<File> {
        private int fileCount;
        private int dirCount;
        private long byteCount;
        private boolean cancelled;
        private File file;
        /**
         * @param cancelled The cancelled to set.
         */
        public void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }

        public int getFileCount() {
            return fileCount;
        }

        public int getDirCount() {
            return dirCount;
        }

        public long getByteCount() {
            return byteCount;
        }

        public File getFile() {
            return file;
        }

        /**
         * {@inheritDoc}
         */
        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * {@inheritDoc}
         */
        public String getString() {
            // Throws if called before the first update.
            return file.getName();
        }

        /**
         * {@inheritDoc}
         */

        public void update(File f) {
            file = f;
            // Anything that is not a regular file counts as a directory.
            if (f.isFile()) {
                fileCount++;
                byteCount += f.length();
            } else {
                dirCount++;
            }
        }

        /**
         * Maps current/total linearly onto min..max, clamped at both ends; e.g. min 0, max 100,
         * current 3, total 12 gives 25. The product current*(max-min) is taken in long.
         */
        public static int getProportion(int min, int max, int current, int total) {
            if (current <= 0)
                return min;
            if (current >= total)
                return max;
            else
                return (int) (((long) current * (max - min)) / total) + min;
        }
    }
}
