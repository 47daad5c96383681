/*
 * Display states for a printer list, from progress bar through discovery finished.
 */
package com.hp.android.print.printer;

enum PrinterListState {
    PROGRESS_BAR, EMPTY_LIST, NOT_ACTIVATED, LIST, DISCOVERY_FINISHED
}
