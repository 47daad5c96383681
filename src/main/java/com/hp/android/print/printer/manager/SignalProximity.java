/*
 * Treats a signal strength as very close when it is at least -65. For example, -60 counts as very
 * close, while -70 does not.
 */
package com.hp.android.print.printer.manager;

public enum  SignalProximity {

    VERY_CLOSE(-65);

    public final int threshold;

    SignalProximity(int threshold) {
        this.threshold = threshold;
    }

    public static boolean isVeryClose(int signalStrength) {
        return signalStrength >= VERY_CLOSE.threshold;
    }

    public int getThreshold() {
        return threshold;
    }
}
