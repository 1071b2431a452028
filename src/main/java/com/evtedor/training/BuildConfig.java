package com.evtedor.training;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.evtedor.training";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 50;
    public static final String VERSION_NAME = "1.0.49";
}
