package com.ralvazo.m7;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.ralvazo.m7";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final boolean DEBUG_LOG = false;
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 205101;
    public static final String VERSION_NAME = "2.0.51";
}
