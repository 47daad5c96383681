/*
 * Receives the single outcome of WifiP2pController.connect: a failure code, or the printer found
 * once the group has formed.
 */
package com.hp.android.print.wifidirect;

import com.hp.android.print.printer.manager.CombinedPrinter;

/**
 * Result of a Wi-Fi Direct connection request: the printer reached through the group, or the
 * WifiP2pManager failure reason.
 */
public interface ConnectListener {
    void onFailure(int reason);

    void onSuccess(CombinedPrinter combinedPrinter);
}
