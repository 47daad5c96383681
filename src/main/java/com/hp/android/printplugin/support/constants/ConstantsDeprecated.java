package com.hp.android.printplugin.support.constants;

/**
 * One group of the print service keys that PrintServiceStrings gathers. No caller reads a key of
 * this group, so it declares none.
 */
public interface ConstantsDeprecated {
}
