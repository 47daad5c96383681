/*
 * Wraps the static finishSearching call as a Runnable for the UI thread; the activity is held only
 * to be passed along.
 */
package com.hp.eprint.device;

/**
 * Ends the search on screen: hides the searching footer and, with no printer listed, shows the
 * not-found message.
 */
final class NotFoundRunnable implements Runnable {
    private final AddPrinterFromWifiActivity activity;

    NotFoundRunnable(AddPrinterFromWifiActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        AddPrinterFromWifiActivity.finishSearching(activity);
    }
}
