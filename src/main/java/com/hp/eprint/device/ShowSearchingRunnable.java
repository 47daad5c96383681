/*
 * Wraps the static startSearching call as a Runnable for the UI thread, passing the held activity
 * along.
 */
package com.hp.eprint.device;

/**
 * Starts the search on screen: clears the list and shows the searching footer.
 */
final class ShowSearchingRunnable implements Runnable {
    private final AddPrinterFromWifiActivity activity;

    ShowSearchingRunnable(AddPrinterFromWifiActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        AddPrinterFromWifiActivity.startSearching(activity);
    }
}
