package com.cysatro.common;

public interface BuildConfig {
    public static final String VERSION = "9.1.001";
    public static final boolean DEBUG = true;
}
