/*
 * Holds fixed build constants: a disabled debug flag, the application id, release build type,
 * empty flavor, and the version code and name.
 */
package com.hp.blediscover;

/**
 * Generated at compile time with build information.
 */
public final class BuildInfo {
    public static final boolean DEBUG = false;

    public static final String APPLICATION_ID = "com.hp.blediscover";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 2017;
    public static final String VERSION_NAME = "0.2.17";
}
