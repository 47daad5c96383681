/*
 * Runs printer discovery over local, internet-gated and BleDiscovery channels and keeps one merged
 * list of the printers found, publishing changes to observers filtered by print path.
 * startPrinterDiscovery clears the list, arms a 60-second timer and starts each discovery service.
 * Found printers come back through addPrinter, which merges them with PrinterCombiner, drops
 * invalid models, notifies observers and fires any one-shot listener that findLocalPrinter or
 * findCloudPrinter registered for that address. stopDiscovery, called by the timer or directly,
 * sends stop intents, cancels the pending internet check and announces DISCOVERY_FINISHED. The
 * running flag and the timer are static and shared, and getInstance expects the main thread.
 */
package com.hp.android.print.printer.manager;

import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.printer.PrinterInfo;
import com.hp.android.print.printer.discovery.BleDiscovery;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.print.utils.EprintObservable;
import com.hp.android.print.utils.EprintObserver;
import com.hp.android.print.utils.IntentUtils;
import com.hp.android.print.utils.Logger;
import com.hp.eprint.utils.ConnectionCheckTask;

import java.util.HashMap;

public class DiscoveryManager extends EprintObservable
{
    private static final String LOG_TAG = DiscoveryManager.class.getName();
    /**
     * 60 000 ms is used as both the total time and the tick interval of the timer, so discovery
     * stops itself one minute after it starts.
     */
    public static final int DISCOVERY_TIMEOUT_MS = 60 * 1000;
    public static final String DESIGNJET_MODEL = "designjet";
    private Context context;
    private CombinedPrinterList printerList;
    private static DiscoveryManager instance;
    /**
     * Static, so it is shared by every instance; startPrinterDiscovery sets it and only
     * stopDiscovery clears it.
     */
    private static boolean discoveryRunning = false;
    private InternetDiscoveryTask internetTask;
    /**
     * Set by forceRestartDiscovery; it makes the next startPrinterDiscovery stop and restart a
     * running discovery instead of ignoring the call.
     */
    private boolean restartRequested = false;
    private static CountDownTimer discoveryTimer = null;
    /**
     * One-shot listeners keyed by printer address, one per address; a later registration for the
     * same address replaces the earlier one.
     */
    private HashMap<String, PrinterFoundListener> printerFoundListeners;

    public DiscoveryManager()
    {
        context = EprintApplication.getAppContext();
        printerList = new CombinedPrinterList();
        printerFoundListeners = new HashMap<String, PrinterFoundListener>();
    }

    /**
     * Creates the instance lazily and starts discovery on creation, so the first caller triggers a
     * scan. There is no locking, and the main-thread check only logs an error with a stack trace,
     * then carries on.
     */
    public static DiscoveryManager getInstance()
    {
        Logger.info(LOG_TAG, "::getInstance");
        if (!DialogUtils.isMainThread())
        {
            Logger.error(LOG_TAG, "Not running on UI thread", new Exception());
        }

        if (instance == null)
        {
            instance = new DiscoveryManager();
            instance.startPrinterDiscovery();
        }

        return instance;
    }


    /**
     * Starts the category's discovery service explicitly by class, with the category added so the
     * service knows which search to run.
     */
    private void startServiceDiscovery(DiscoveryCategory category) 
    {
        Logger.info(LOG_TAG, "::startDiscovery");
        Intent intent = new Intent("org.ralvino.intent.action.FIND_PRINTER");
        intent.addCategory(category.getCategory());
        intent.setClass(context, category.getDiscoveryService());
        context.startService(intent);
    }
    
    /**
     * The listener is stored before the intent is sent, so a matching printer that reaches
     * addPrinter finds it. A null listener leaves any earlier listener for that address in place.
     */
    @NonNull
    private Intent createFindSinglePrinterIntent(String address, String category, PrinterFoundListener listener)
    {
        if(listener != null)
        {
            printerFoundListeners.put(address, listener);
        }
        Intent findPrinter = new Intent("com.hpeprint.intent.action.FIND_SINGLE_PRINTER");
        findPrinter.putExtra("com.hpeprint.intent.extra.PRINTER_ADDRESS", address);
        findPrinter.addCategory(category);
        IntentUtils.setPackage(findPrinter);
        return findPrinter;
    }

    /**
     * Adds the given {@link PrinterInfo} to the {@link CombinedPrinterList}.
     *
     * Ignores null printers.
     *
     * Also notifies observers:
     * <ol>
     * <li>While discovery runs: {@link com.hp.android.print.printer.manager.PrinterEvent.EventType#PRINTER_LIST_CHANGED}</li>
     * <li>After discovery ends: {@link com.hp.android.print.printer.manager.PrinterEvent.EventType#DISCOVERY_FINISHED}</li>
     * </ol>
     *
     * @param printer the printer to merge and add.
     */
    public void addPrinter(PrinterInfo printer)
    {
        Logger.info(LOG_TAG, "::addPrinter: " + printer);

        // combineWithExisting takes every matching entry out of printerList and returns them
        // merged with the new printer, or a new CombinedPrinter when nothing matched. It returns
        // null for an unmatched PrinterInfo that is not a Printer, and isValidPrinter rejects that
        // null.
        CombinedPrinter combined = PrinterCombiner.combineWithExisting(printerList, printer);
        
        if(!isValidPrinter(combined))
        {
            Logger.info(LOG_TAG,"Ignoring printer case it not a valid printer" + combined);
        }
        else
        {
            if(!printerList.containsPrinter(combined))
            {
                printerList.addPrinter(combined);
            }
            // A printer added after the timer or stopDiscovery cleared the flag is reported as
            // DISCOVERY_FINISHED, so observers still receive the final list.
            if(isDiscoveryRunning())
            {
                sendUpdate(new PrinterEvent(PrinterEvent.EventType.PRINTER_LIST_CHANGED, printerList));
            }
            else
            {
                sendUpdate(new PrinterEvent(PrinterEvent.EventType.DISCOVERY_FINISHED, printerList));
            }
            
            // Each print path has its own net name, so a listener registered for any path's
            // address fires once the merged printer holds that path and supports printing. The
            // listener is removed before the call so it fires only once.
            for(PrintCategory category : combined.getAvailablePrintPath())
            {
                String address = combined.getPrintingPath(category).getNetName();
                PrinterFoundListener listener = printerFoundListeners.get(address);
                if(listener != null && IntentUtils.supportsPrinting(combined))
                {
                    removePrinterFoundListener(address);
                    Logger.info(LOG_TAG, "::onPrinterFound: " + combined); 
                    listener.onPrinterFound(combined);
                }
            }
        }
    }
    
    /**
     * Rejects null printers, a missing or empty model, and any model containing both "design" and
     * "jet" in any case. For example, "DesignJet T120" lowercases to "designjet t120" and is
     * dropped, while "OfficeJet 8600" passes.
     */
    private boolean isValidPrinter(CombinedPrinter printer)
    {
        boolean isValid = false;
        if(printer != null && printer.getModel() != null && !printer.getModel().isEmpty())
        {
            String model = printer.getModel().toLowerCase();
            boolean isDesignJet = (model.contains("design") && model.contains("jet")); 
            if(isDesignJet)
            {
                Logger.info(LOG_TAG, "DesignJet Printer, ignoring...");
            }
            else
            {
                isValid = true;
            }
        }
        return isValid;
    }

    /**
     * Collection.remove on the values view drops one mapping per call, so the loop repeats until
     * no address maps to this listener.
     */
    public void removeListener(PrinterFoundListener listener)
    {
        if(listener != null)
        {
            while(printerFoundListeners.values().remove(listener));
        }
    }

    public void removePrinterFoundListener(String address)
    {
        Logger.info(LOG_TAG, "::removePrinterFoundListener: " + address);
        printerFoundListeners.remove((address));
    }

    /**
     * Searches for one printer by address in the cloud category; the listener, if given, runs when
     * that printer is added.
     */
    public void findCloudPrinter(String address, PrinterFoundListener listener)
    {
        Logger.info(LOG_TAG, "::findCloudPrinter: " + " printer: " + address);

        Intent findPrinter = createFindSinglePrinterIntent(address, "com.hpeprint.intent.category.CLOUD", listener);
        context.startService(findPrinter);
    }

    /**
     * The same single-printer search in the local category; Wi-Fi Direct printers get an extra
     * sub-category extra naming the WIFIP2P path.
     */
    public void findLocalPrinter(String address, boolean isWiFiDirectPrinter, PrinterFoundListener listener)
    {
        Logger.info(LOG_TAG, "::findLocalPrinter: " + (isWiFiDirectPrinter ? "WiFi Direct" : "single") + " printer: " + address);

        Intent findPrinter = createFindSinglePrinterIntent(address, "com.hpeprint.intent.category.LOCAL", listener);
        if(isWiFiDirectPrinter)
        {
            findPrinter.putExtra("com.hpeprint.intent.extra.PRINTER_SUB_CATEGORY", "com.hpeprint.intent.category.WIFIP2P");
        }
        context.startService(findPrinter);
    }


    /**
     * PRINTER_LIST_CHANGED reaches an observer only if at least one of its filter paths has
     * printers. For example, a CLOUD-only observer is skipped while only LOCAL printers are known.
     * Other event types always pass. Filter entries must be PrintCategory values.
     */
    @Override
    public boolean shouldNotify(Object data, Object[] filter)
    {
        if(((PrinterEvent)data).type == PrinterEvent.EventType.PRINTER_LIST_CHANGED)
        {
            CombinedPrinterList combinedPrinterList = (CombinedPrinterList) ((PrinterEvent)data).payload;
            for(Object path: filter)
            {
                PrintCategory category = (PrintCategory)path;
                if(!combinedPrinterList.getPrinters(category).isEmpty())
                {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Each observer receives a new event carrying only the printers on its own paths. The filter
     * array must be a PrintCategory[], as startDiscoveryForPaths passes, and the payload is cast
     * to CombinedPrinterList for every event type.
     */
    @Override
    protected Object transformData(Object data, Object[] filter)
    {
        PrinterEvent event = ((PrinterEvent) data);
        CombinedPrinterList combinePrinterList = (CombinedPrinterList) event.payload;
        return new PrinterEvent(event.type, combinePrinterList.getPrintersForPaths((PrintCategory[])filter));
    }

    /**
     * Registers the observer for the printers of the given paths (told the last list at once when
     * notify is set) and starts discovery.
     */
    public void startDiscoveryForPaths(EprintObserver observer, PrintCategory[] paths, boolean notify)
    {
        addObserverWithArgumentsAndNotify(observer, paths, notify);
        startPrinterDiscovery();
    }

    /**
     * A call while discovery runs does nothing unless forceRestartDiscovery came first, in which
     * case discovery stops and starts again. Starting clears the list, so observers rebuild their
     * view from the events that follow.
     */
    public void startPrinterDiscovery()
    {
        Logger.info(LOG_TAG, "::startPrinterDiscovery");

        if(restartRequested)
        {
            Logger.info(LOG_TAG, "The discovery was stopped because the app was activated");
            stopDiscovery();
        }

        if(!discoveryRunning)
        {
            discoveryRunning = true;
            startDiscoveryTimer();
            printerList.clear();
            startWifiPrinterDiscovery();
            startInternetPrinterDiscovery();
            BleDiscovery.getInstance().startDiscovery();
        }
    }

    /**
     * Reached from the timer or directly. It resets restartRequested and ends with
     * DISCOVERY_FINISHED carrying the current list, even when discovery was not running.
     */
    public void stopDiscovery()
    {
        Logger.info(LOG_TAG, "::stopDiscovery");

        restartRequested = false;

        for(DiscoveryCategory category: DiscoveryCategory.values())
        {
            if(category.getDiscoveryService() != null)
            {
                Intent intent = new Intent("com.hpeprint.intent.action.STOP_DISCOVERY");
                intent.addCategory(category.getCategory());
                intent.setClass(context, category.getDiscoveryService());
                context.startService(intent);
                Logger.info(LOG_TAG, "sending stop discovery to: " + category.getDiscoveryService().getName());
            }
        }
        
        EprintApplication.getWifiDirectManager().stopDiscovery();

        if (internetTask != null && !internetTask.isCancelled())
        {
            // cancel(false) lets the connection check finish, but postResult checks isCancelled
            // and then starts no internet services.
            internetTask.cancel(false);
        }
        
        discoveryTimer.cancel();
        discoveryRunning = false;
        BleDiscovery.getInstance().stopDiscovery();
        sendUpdate(new PrinterEvent(PrinterEvent.EventType.DISCOVERY_FINISHED, printerList));
    }
    
    public boolean isDiscoveryRunning()
    {
        return discoveryRunning;
    }

    
    /**
     * Observers get DISCOVERY_FINISHED from stopDiscovery with the old list before it is cleared
     * here.
     */
    public void resetDiscovery()
    {
        Logger.info(LOG_TAG, "::resetDiscovery");
        stopDiscovery();
        getPrinterList().clear();
    }

    public CombinedPrinterList getPrinterList()
    {
        return printerList;
    }

    public void forceRestartDiscovery()
    {
        Logger.info(LOG_TAG, "::forceRestartDiscovery");
        restartRequested = true;
    }
    
    /**
     * Clears the current printer and searches again for its local path at the same host address;
     * the listener restores the found printer as current. Returns true only when a search was
     * started, and false when there is no current printer or it has no local path.
     */
    public boolean reconnectLocalPrinter()
    {
        boolean connecting = false;
        final PrintersManager manager = PrintersManager.getInstance();
         
        CombinedPrinter printer = manager.getCurrentPrinter();

        if(printer != null && printer.getLocalPrinter() != null)
        {
            manager.setCurrentPrinter((CombinedPrinter)null);
            
            findLocalPrinter(printer.getLocalPrinter().getHostAddress(), false, new PrinterFoundListener() {
                
                @Override
                public void onPrinterFound(CombinedPrinter printer)
                {
                    manager.setCurrentPrinter(printer);
                }
            });
            connecting = true;
        }
        return connecting;
    }

    /**
     * Checks connectivity in the background. On a connected, uncancelled result it starts every
     * category that needs the internet and is discoverable.
     */
    class InternetDiscoveryTask extends ConnectionCheckTask
    {
        @Override
        protected void postResult(Boolean connected)
        {
            boolean isConnected = connected.booleanValue();
            if (isConnected && !isCancelled())
            {
                for(DiscoveryCategory category: DiscoveryCategory.values())
                {
                    if(category.getInternetRequired() && category.getDiscoverable())
                    {
                        startServiceDiscovery(category);
                        Logger.info(LOG_TAG, "::startInternetPrinterDiscovery - StartDiscovery to: " + category.getDiscoveryService().getName());
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            postResult(result);
        }
    }

    /**
     * Cancels any previous timer first, so only one countdown can end discovery; onFinish calls
     * stopDiscovery after 60 seconds.
     */
    private void startDiscoveryTimer()
    {
        Logger.info(LOG_TAG, "::setDiscoveryTimeout");
        if(discoveryTimer != null)
        {
            discoveryTimer.cancel();
        }
        discoveryTimer = new CountDownTimer(DISCOVERY_TIMEOUT_MS, DISCOVERY_TIMEOUT_MS)
        {
            @Override
            public void onTick(long millisUntilFinished)
            {
            }

            @Override
            public void onFinish()
            {
                stopDiscovery();
            }

        }.start();
    }
    
    /**
     * Starts every category that needs no internet and has a service, then starts Wi-Fi Direct
     * discovery.
     */
    private void startWifiPrinterDiscovery()
    {
        for(DiscoveryCategory category: DiscoveryCategory.values())
        {
            if(!category.getInternetRequired() && category.getDiscoveryService() != null)
            {
                startServiceDiscovery(category);
                Logger.info(LOG_TAG, "::startWifiPrinterDiscovery to: " + category.getDiscoveryService().getName());
            }
        }

        EprintApplication.getWifiDirectManager().startDiscovery();
    }

    /**
     * A new task is created on each start; internet services start only after it reports a
     * connection.
     */
    private void startInternetPrinterDiscovery()
    {
        Logger.info(LOG_TAG, "::startInternetPrinterDiscovery");
        internetTask  = new InternetDiscoveryTask();
        internetTask.execute(new Context[]{EprintApplication.getAppContext()});
    }
}
