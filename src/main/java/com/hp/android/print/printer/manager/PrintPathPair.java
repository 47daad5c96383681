/*
 * Holds a primary and a secondary print path as public, mutable fields, with no checks on either.
 */
package com.hp.android.print.printer.manager;

public class PrintPathPair {
    public PrintCategory primary;
    public PrintCategory secondary;
    
    public PrintPathPair(final PrintCategory primary, final PrintCategory secondary){
        this.primary = primary;
        this.secondary = secondary;
    }
}
