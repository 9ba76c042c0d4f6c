package com.garlatra;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.garlatra_international";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "international";
    public static final int VERSION_CODE = 887;
    public static final String VERSION_NAME = "3.5.0";
    public static final boolean IS_DEBUG = false;
}
