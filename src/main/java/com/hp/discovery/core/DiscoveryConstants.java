/*
 * Holds fixed build metadata as static final compile-time constants, so their values are inlined
 * into any class that reads them.
 */
package com.hp.discovery.core;

public final class DiscoveryConstants {

    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.hp.sdd.servicediscovery";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "icedMexicancinnamonchocolate";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
    public static final String FLAVOR_PRIMARY = "iced";
    public static final String FLAVOR_SECONDARY = "mexicancinnamonchocolate";
}
