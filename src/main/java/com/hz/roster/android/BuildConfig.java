package com.hz.roster.android;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.hz.roster.app.beta";
    public static final String BUILD_TYPE = "beta";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String FLAVOR = "public";
    public static final boolean PRIVATE_EDITION = false;
    public static final boolean PRO_UNLOCKED = true;
    public static final int VERSION_CODE = 15;
    public static final String VERSION_NAME = "1.0.0-beta";
}
