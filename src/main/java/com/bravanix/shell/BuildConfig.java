package com.bravanix.shell;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.bravanix.shell";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "prod";
    public static final int VERSION_CODE = 404;
    public static final String VERSION_NAME = "0.9.31";
    public static final String UPDATE_MANIFEST = "https://updates.example/android-latest.json";
    public static final String WEB_URL = "https://app.example/?v=local-kernel-2";
    public static final boolean IS_BETA = false;
}
