package com.cysatro.rmc.ui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter that shows folders and the files with one extension.
 */
public class DefaultFileFilter extends FileFilter {

    private String extension;
    private String description;

    public DefaultFileFilter(String extension, String description) {
        // The dot is added and the extension lowercased once here, so "nxl" and "NXL" give equal
        // filters and a name matches in any letter case.
        this.extension = '.' + extension.toLowerCase();
        this.description = description;
    }

    @Override
    public boolean accept(File f) {
        // Folders always pass, so the user can still move between folders.
        return f.isDirectory() || f.getName().toLowerCase().endsWith(extension);
    }

    @Override
    public String getDescription() {
        return description;
    }

    /**
     * Filters for the same extension are equal, so that the chooser can remove a filter by a new
     * instance of it.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof DefaultFileFilter && extension.equals(((DefaultFileFilter) o).extension);
    }

    @Override
    public int hashCode() {
        return extension.hashCode();
    }
}
