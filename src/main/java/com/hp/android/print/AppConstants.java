/*
 * Compile-time flags and identity values for the build; debug, analytics and testing are all
 * switched off. These are static final primitives and strings, so they are inlined into the
 * classes that read them, and those classes must be recompiled when a value changes.
 */
package com.hp.android.print;

/**
 * Build constants of the application.
 */
public final class AppConstants {

    public static final boolean DEBUG = false;

    public static final String APPLICATION_ID = "com.hp.android.print";
    public static final String BUILD_TYPE = "release";
    public static final String SIGNING_TYPE = "signed";
    public static final int VERSION_CODE = 204;
    public static final String VERSION_NAME = "4.3.4";

    public static final boolean ENABLE_ANALYTICS = false;
    public static final boolean ENABLE_TESTING = false;
}
