package com.solsatra.songpopinfotainment;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.solsatra.songpopinfotainment";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 81;
    public static final String VERSION_NAME = "0.4.30";
}
