/*
 * Chooses a printer to suggest after discovery and makes it the current printer. searchForPrinters
 * starts discovery when needed, sets the shared searching flag and restarts a single 60 s
 * CountDownTimer that ticks every 2 s. Each tick runs findSuggestedPrinter, which tries these in
 * priority order: a local printer reached over a Wi-Fi Direct group, a near BLE printer, a match
 * for the cached printer's paths, then the first printer of a list mode. A tick stops the timer
 * once a printer is accepted. When the timer finishes, the last suggestion may start a Wi-Fi
 * Direct connection, or a PRINTER_NOT_FOUND event is sent.
 */
package com.hp.android.print.printer.manager;

import android.content.Intent;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.printer.Printer;
import com.hp.android.print.utils.EprintObservable;
import com.hp.android.print.utils.Logger;
import com.hp.android.print.utils.ObjectStorage;
import com.hp.android.print.utils.WifiUtils;
import com.hp.android.services.analytics.AnalyticsIntents;
import com.hp.eprint.wifip2p.data.WifiP2pPrinter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class PrinterManager extends EprintObservable {
    private static final String TAG = PrinterManager.class.getName();
    private static PrinterManager instance;

    /**
     * Only used by findLocalPrinter to order the LOCAL printers before the Wi-Fi Direct address
     * match picks the first one.
     */
    private CombinedPrinterList.CombinedPrinterComparator localPrinterComparator = new CombinedPrinterList.CombinedPrinterComparator();
    private DiscoveryManager discoveryManager;
    private PrintersManager printersManager;
    private CountDownTimer suggestionTimer;
    //tick interval in milliseconds
    public static final int TICK_INTERVAL_MS = 2000;
    //search timeout
    public static final int SEARCH_TIMEOUT_MS = 60000;
    /**
     * True from searchForPrinters until a tick accepts a printer or the timer finishes; together
     * with a running discovery it stops a new search from starting.
     */
    private boolean searching;

    public PrinterManager() {
        discoveryManager = DiscoveryManager.getInstance();
        printersManager = PrintersManager.getInstance();
    }

    @Nullable
    private CombinedPrinter getFirstPrinterOfType(int printerType) {
        // Takes the head of the filtered list, so the suggestion depends on the order
        // getPrintersForMode returns; an empty list gives null.
        List<CombinedPrinter> printersWithType = discoveryManager.getPrinterList().getPrintersForMode(printerType);
        CombinedPrinter suggestedPrinter = null;
        if (!printersWithType.isEmpty()) {
            suggestedPrinter = printersWithType.get(0);
        }

        return suggestedPrinter;
    }

    /**
     * Searches for a suggested printer with priorities
     *
     * @param preferredPrintCategories preferreable print methods
     * @return printer or null
     */
    @Nullable
    private CombinedPrinter findSuggestedPrinter(PrintCategory... preferredPrintCategories) {
        CombinedPrinter suggestedPrinter;
        // Each step runs only when every earlier one returned null, so a Wi-Fi Direct group
        // printer always beats a near BLE printer, which beats a match on the cached paths.
        suggestedPrinter = findLocalPrinter();
        if (suggestedPrinter == null) {
            suggestedPrinter = findNearBlePrinter();
            if (suggestedPrinter == null) {
                suggestedPrinter = findPrinterByAvailablePath();
                if (suggestedPrinter == null) {
                    // Only the first category is checked; a WIFIP2P first entry selects
                    // MODE_NO_WIFI_P2P, anything else, including no arguments, selects MODE_ALL_PATHS.
                    if (preferredPrintCategories != null && preferredPrintCategories.length > 0 && preferredPrintCategories[0] == PrintCategory.WIFIP2P) {
                        suggestedPrinter = getFirstPrinterOfType(CombinedPrinterList.MODE_NO_WIFI_P2P);
                    } else {
                        suggestedPrinter = getFirstPrinterOfType(CombinedPrinterList.MODE_ALL_PATHS);
                    }
                }
            }
        }
        return suggestedPrinter;
    }

    /**
     * Lazily created on first call; the constructor also reads the DiscoveryManager and
     * PrintersManager singletons.
     */
    public static PrinterManager getInstance() {
        if (instance == null) {
            instance = new PrinterManager();
        }

        return instance;
    }

    private void sendSuggestionAnalytics(String labelValue) {

        int count = DiscoveryManager.getInstance().getPrinterList().getCount();
        String value;

        // Buckets the discovered count: 1 gives ONE, 2 or 3 give TWO_TO_THREE, and anything else,
        // including 0, gives FOUR_OR_MORE; the raw count is also sent with the event.
        if (count == 1) {
            value = AnalyticsIntents.AnalyticsValue.ONE_PRINTER_IN_THE_NETWORK.getValue();
        } else if (count > 1 && count < 4) {
            value = AnalyticsIntents.AnalyticsValue.TWO_TO_THREE_PRINTERS_IN_THE_NETWORK.getValue();
        } else {
            value = AnalyticsIntents.AnalyticsValue.FOUR_OR_MORE_PRINTERS_IN_THE_NETWORK.getValue();
        }
        Intent expertIntent = AnalyticsIntents.eventIntent(AnalyticsIntents.AnalyticsDimension.APP.getLabel(), labelValue, value, count);
        EprintApplication.getAppContext().startService(expertIntent);
    }

    private void startSuggestionTimer() {

        // Cancelling the old timer keeps only one timer ticking, so a repeated search restarts the
        // full 60 s window instead of running two timers.
        if (suggestionTimer != null) {
            suggestionTimer.cancel();
        }

        suggestionTimer = new CountDownTimer(SEARCH_TIMEOUT_MS, TICK_INTERVAL_MS) {
            // Counts ticks for this timer only, so the more permissive rule below starts with the
            // sixth tick of each new timer.
            int injectCount = 0;

            @Override
            public void onTick(long millisUntilFinished) {
                injectCount++;

                // Passing WIFIP2P makes the last fallback use MODE_NO_WIFI_P2P, so ticks never
                // suggest a Wi-Fi Direct-only printer; findNearBlePrinter also sends its analytics
                // event on every tick that finds one.
                CombinedPrinter suggestedPrinter = findSuggestedPrinter(PrintCategory.WIFIP2P);

                if (printersManager.hasValidPrinter()) {
                    Logger.info(TAG, "::onTick: " + millisUntilFinished + " | " + "Canceled since there is already a printer selected " + printersManager.getCurrentPrinter());
                    cancel();
                } else if (injectCount > 5) {
                    Logger.info(TAG, "::onTick: " + millisUntilFinished + "| suggested: " + suggestedPrinter + "| current: " + PrintersManager.getInstance().getCurrentPrinter());
                    if (suggestedPrinter != null) {
                        if (printersManager.setCurrentPrinter(suggestedPrinter)) {
                            searching = false;
                            cancel();
                        }
                    }
                } else {
                    if (suggestedPrinter != null) {
                        // During the first five ticks a suggestion is accepted only if it prints
                        // over LOCAL or equals the cached-path match, which leaves time for better
                        // candidates to be discovered.
                        if (suggestedPrinter.getPrintPath() == PrintCategory.LOCAL || suggestedPrinter.equals(findPrinterByAvailablePath())) {
                            if (printersManager.setCurrentPrinter(suggestedPrinter)) {
                                searching = false;
                                cancel();
                            }
                        }
                    }
                }

            }

            @Override
            public void onFinish() {
                // With no argument the last fallback uses MODE_ALL_PATHS, so at timeout a Wi-Fi
                // Direct printer can be suggested, unlike on ticks.
                CombinedPrinter suggestedPrinter = findSuggestedPrinter();
                Logger.info(TAG, "::onFinish: suggested: " + suggestedPrinter + "| current: " + PrintersManager.getInstance().getCurrentPrinter());
                searching = false;
                // onFinish never calls setCurrentPrinter; for a WIFIP2P suggestion it only starts
                // a connection to the printer's first MAC address, and any other suggestion is
                // only logged.
                if (suggestedPrinter != null && !PrintersManager.getInstance().hasValidPrinter()) {
                    if (suggestedPrinter.getPrintPath() == PrintCategory.WIFIP2P) {
                        //If we are already connected to a printer we don't care which is the suggestion.
                        if (!EprintApplication.getWifiDirectManager().isConnected()) {
                            WifiP2pPrinter wifiP2pPrinter = suggestedPrinter.getWifiP2pPrinter();
                            Logger.error(TAG, "WiFi Direct: Connecting to suggested printer: " + wifiP2pPrinter.getDeviceName());
                            String macAddress = wifiP2pPrinter.getMacAddress().get(0);
                            EprintApplication.getWifiDirectManager().connect(macAddress, null, null);
                            boolean isNearBleSuggestion = suggestedPrinter.getBleInformation() != null && suggestedPrinter.getBleInformation().isNear();
                            if (isNearBleSuggestion) {
                                sendSuggestionAnalytics(AnalyticsIntents.AnalyticsLabel.BLE_SUGGESTION_WIFIP2P.getLabel());
                            }
                        }
                    }
                }
                // The not-found event is sent only when nothing was suggested and no valid printer
                // was chosen meanwhile, so listeners can leave the searching state.
                if (suggestedPrinter == null && !PrintersManager.getInstance().hasValidPrinter()) {
                    sendUpdate(new PrinterEvent(PrinterEvent.EventType.PRINTER_NOT_FOUND, null));
                }
            }
        }.start();

    }

    @Nullable
    private CombinedPrinter findPrinterByAvailablePath() {
        // search for a suggestion using the available printing paths
        CombinedPrinter cachedPrinter = getCachedPrinter();
        if (cachedPrinter != null) {
            List<Printer> availablePath = cachedPrinter.getAvailablePrintingPath();
            for (Printer printer : availablePath) {
                Set<CombinedPrinter> result = PrinterCombiner.getMatchingPrinters(discoveryManager.getPrinterList(), printer);
                if (!result.isEmpty()) {
                    CombinedPrinter combinedPrinter = PrinterCombiner.combineCombinedPrinters(new ArrayList<>(result));
                    // if not wifidirect than return first available printer by path
                    if (combinedPrinter.getPrintPath() != PrintCategory.WIFIP2P && !WifiUtils.isDirectPrinter(combinedPrinter)) {
                        return combinedPrinter;
                    }
                }
                // This check runs inside the loop, so a PPL cached printer is returned as it is
                // after its first path finds no usable match, and later paths are never tried.
                if (cachedPrinter.getPrintPath() == PrintCategory.PPL) {
                    return cachedPrinter;
                }
            }
        }
        return null;
    }

    @Nullable
    private CombinedPrinter findNearBlePrinter() {
        CombinedPrinter result = null;
        for (CombinedPrinter printer : DiscoveryManager.getInstance().getPrinterList().getPrinters()) {
            // Only a LOCAL printer whose BLE data reports it is near qualifies; the loop stops at
            // the first one in list order.
            if (printer.getPrintPath().equals(PrintCategory.LOCAL) && printer.getBleInformation() != null && printer.getBleInformation().isNear()) {
                sendSuggestionAnalytics(AnalyticsIntents.AnalyticsLabel.BLE_SUGGESTION.getLabel());
                result = printer;
                Logger.info(TAG, "BLE printer has been suggested");
                break;
            }
        }

        return result;
    }

    @Nullable
    private CombinedPrinter getCachedPrinter() {
        return ObjectStorage.load(CombinedPrinter.class);
    }

    @Nullable
    private CombinedPrinter findLocalPrinter() {
        // Without a Wi-Fi Direct group connection no printer can sit at the Wi-Fi Direct address,
        // so this step is skipped.
        if (!EprintApplication.getWifiDirectManager().hasGroupConnection()) {
            return null;
        }

        for (CombinedPrinter printer :
                discoveryManager.getPrinterList().getPrinters(PrintCategory.LOCAL, localPrinterComparator)) {
            // Matches by comparing the whole URI string with WifiUtils.WIFI_DIRECT_IP.
            if (printer.getLocalPrinter().getUri().toString().equals(WifiUtils.WIFI_DIRECT_IP)) {
                return printer;
            }
        }
        return null;
    }

    /**
     * Find and SET the suggested printer. "Suggested" means the first item on the list,
     * either printer by last used, nearest BLE printer, protocol priority of printers etc.
     *
     * @param forceSearch should search for printers
     */
    public void searchForPrinters(boolean forceSearch) {
        Logger.info(TAG, "::findAndSetSuggested");
        // Returns without doing anything when a printer is already valid or a search is running
        // with active discovery, so repeated calls do not restart the timer.
        if (printersManager.hasValidPrinter() || (searching && discoveryManager.isDiscoveryRunning())) {
            Logger.info(TAG, "findAndSetSuggested. Current printer is selected");
        } else {
            sendUpdate(new PrinterEvent(PrinterEvent.EventType.PRINTER_SEARCH, null));
            // Discovery is restarted only when it is idle and either forced or no printers are
            // known yet; otherwise the timer works on the existing list.
            if (!discoveryManager.isDiscoveryRunning() && (forceSearch || discoveryManager.getPrinterList().getCount() == 0)) {
                discoveryManager.startPrinterDiscovery();
            }
            searching = true;
            startSuggestionTimer();
        }
    }

    public boolean isSearching() {
        return searching;
    }

    /**
     * Always forces discovery, unless the early return in searchForPrinters applies.
     */
    public void startSearch() {
        searchForPrinters(true);
    }
}
