/*
 * The two values of the full-bleed setting: on and off.
 */
package com.hp.android.printplugin.support.constants;

public interface ConstantsBorderless {
    public static final String FULL_BLEED_OFF = "off";
    public static final String FULL_BLEED_ON = "on";
}
