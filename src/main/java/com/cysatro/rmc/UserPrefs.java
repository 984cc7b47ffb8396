/*
 * Keeps one in-memory Properties per process, loaded when the single instance is first made and
 * written back only by savePreferences. Reads and writes lock the instance; creating it locks the
 * class.
 */
package com.cysatro.rmc;

import com.jalmenia.common.io.IoHelper;
import com.jalmenia.common.logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The user's preferences, kept in ~/.rmc/preferences.properties. The file is read once, on first
 * use, and written by savePreferences().
 */
public final class UserPrefs {

    private static UserPrefs instance;

    private final File file;
    private final Properties props = new Properties();

    private UserPrefs(File file) {
        this.file = file;
        // A missing file leaves the preferences empty; a read error is logged and keeps whatever
        // was loaded.
        if (file.exists()) {
            InputStream is = null;
            try {
                is = new FileInputStream(file);
                props.load(is);
            } catch (IOException e) {
                Logger.warning(e);
            } finally {
                IoHelper.closeQuietly(is);
            }
        }
    }

    public static synchronized UserPrefs getInstance() {
        if (instance == null) {
            File home = new File(System.getProperty("user.home"), ".rmc");
            instance = new UserPrefs(new File(home, "preferences.properties"));
        }
        return instance;
    }

    public synchronized String getString(String key, String defaultValue) {
        return props.getProperty(key, defaultValue);
    }

    public synchronized void put(String key, String value) {
        // Changes stay in memory until savePreferences; Properties rejects a null value with
        // NullPointerException.
        props.setProperty(key, value);
    }

    public synchronized void savePreferences() {
        OutputStream os = null;
        try {
            File dir = file.getParentFile();
            // If the folder can't be made, the error is logged and nothing is written.
            if (!dir.exists() && !dir.mkdirs()) {
                Logger.error("Failed to create folder:", dir.getAbsolutePath());
                return;
            }
            // Opening the stream truncates the file, so it is rewritten whole from props.
            os = new FileOutputStream(file);
            props.store(os, "rmc preferences");
        } catch (IOException e) {
            Logger.error(e);
        } finally {
            IoHelper.closeQuietly(os);
        }
    }
}
