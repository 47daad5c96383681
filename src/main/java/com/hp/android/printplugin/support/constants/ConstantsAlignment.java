package com.hp.android.printplugin.support.constants;

public interface ConstantsAlignment {
    public static final int ALIGN_CENTER_HORIZONTAL = 1; // center align horizontal
    public static final int ALIGN_CENTER_VERTICIAL = 16; // center align vertical
    /**
     * Bit flags: 1 | 16 = 17, so either axis can be tested with a mask.
     */
    public static final int ALIGN_CENTER = ALIGN_CENTER_HORIZONTAL |
            ALIGN_CENTER_VERTICIAL; // center align both axis
    public static final int ALIGN_CENTER_HORIZONTAL_ON_ORIENTATION = 7;
}
