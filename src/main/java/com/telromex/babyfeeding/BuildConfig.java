package com.telromex.babyfeeding;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("true");
    public final static String PACKAGE_NAME = "com.telromex.babyfeeding";
    public final static String BUILD_TYPE = "debug";
    public final static String FLAVOR = "defaultFlavor";
    public final static int VERSION_CODE = 7;
}
