/*
 * Three ways a print can be routed: none, email or IP address.
 */
package com.hp.android.print.printer;

public enum PrintPath {
    NONE, EMAIL, IP_ADDRESS
}
