package com.cysatro.nxl;

import com.jalmenia.common.io.file.FileUtils;

import java.io.File;

/**
 * The source file of a .nxl file, kept as JSON in its ".FileInfo" section.
 */
public class FileInfo {

    private String fileName;
    private String fileExtension;
    /**
     * Taken once at construction. For a missing file, size and lastModified are 0.
     */
    private long size;
    private long lastModified;

    public FileInfo(File file) {
        this.fileName = file.getName();
        this.fileExtension = FileUtils.getFileExtension(file);
        this.size = file.length();
        this.lastModified = file.lastModified();
    }
}
