/*
 * Fetches a printer's ink levels in the background and hands them to an optional listener.
 * doInBackground passes the address to fetchInkLevels, which reads the device's discovery tree,
 * finds the consumable-config resource in it and fetches that resource. onPostExecute then gives
 * the result to notifyResult. The callback must be set before the task completes, or the result is
 * only logged.
 */
package com.hp.android.print.printer.manager;

import android.os.AsyncTask;

import com.hp.android.print.NullPrinterInfo;
import com.hp.android.print.utils.Logger;
import com.hp.eprint.ledm.InkLevelListener;
import com.hp.eprint.ledm.fetch.ConsumableConfigDynFetcher;
import com.hp.eprint.ledm.fetch.DiscoveryTreeFetcher;
import com.hp.eprint.ledm.data.ConsumableConfigDyn;
import com.hp.eprint.ledm.data.DiscoveryTree;
import com.hp.eprint.ledm.data.SupportedTree;

import java.util.List;

public class InkLevelTask extends AsyncTask
{
    private static final String LOG_TAG = InkLevelTask.class.getName();

    /**
     * Created per task and returned whether or not the fetch succeeds, so a failed fetch yields
     * the InkLevel as constructed.
     */
    private InkLevel inkLevel;
    InkLevelListener callback;

    public InkLevelTask()
    {
        callback = null;
        inkLevel = new InkLevel();
    }

    /**
     * args[0] is the printer address. The first supported tree whose resource type is
     * ledm:hpLedmConsumableConfigDyn supplies the URI for the second fetch. A missing tree, list
     * or resource, or a null result, is logged as a warning, and any exception is logged; the same
     * InkLevel is returned in each case.
     */
    protected InkLevel fetchInkLevels(String ... args)
    {
        Logger.info(LOG_TAG, "::LedmInformationTask:doInBackground: " + args[0]);

        try
        {
            final NullPrinterInfo printerInfo = new NullPrinterInfo(args[0]);
            DiscoveryTreeFetcher discoveryTreeFetcher = new DiscoveryTreeFetcher(printerInfo);
            DiscoveryTree discoveryTree = discoveryTreeFetcher.fetchDiscoveryTree();

            if (discoveryTree != null)
            {
                List<SupportedTree> supportedTreeList = discoveryTree.getSupportedTreeList();

                if (supportedTreeList != null)
                {
                    Logger.info(LOG_TAG, "Discovery tree envelope for " + args[0] + ": " + discoveryTree);

                    SupportedTree consumableConfigTree = null;

                    for (SupportedTree tree : supportedTreeList)
                    {
                        if (tree.getResourceType().equals("ledm:hpLedmConsumableConfigDyn"))
                        {
                            consumableConfigTree = tree;
                            break;
                        }
                    }

                    if (consumableConfigTree != null)
                    {
                        Logger.info(LOG_TAG, "Consumable config Dyn: " + consumableConfigTree);

                        ConsumableConfigDynFetcher ccdFetcher = new ConsumableConfigDynFetcher(printerInfo);
                        ConsumableConfigDyn ccd = ccdFetcher.fetchConsumableConfigDyn(consumableConfigTree.getResourceURI());
                        
                        if (ccd != null)
                        {
                            Logger.info(LOG_TAG, "Consumable config dyn: " + ccd);
                            inkLevel.setInkLevels(ccd.getConsumableInfo());
                        }
                        else
                        {
                            Logger.warning(LOG_TAG, "No consumable config dyn information");
                        }
                    }
                    else
                    {
                        Logger.warning(LOG_TAG, "Consumable config Dyn not found");
                    }
                }
                else
                {
                    Logger.warning(LOG_TAG, "Empty supported tree list");
                }
            }
            else
            {
                Logger.warning(LOG_TAG, "Empty discovery tree");
            }
        }
        catch (Exception e)
        {
            Logger.error(LOG_TAG, "Exception handling LEDM", e);
        }

        return inkLevel;
    }

    protected void notifyResult(InkLevel result)
    {
        Logger.info(LOG_TAG, "::LedmInformationTask:onPostExecute: " + result.toString());

        if (callback != null)
        {
            callback.onInkLevel(result);
        }
    }

    public void setCallback(InkLevelListener callback)
    {
        this.callback = callback;
    }

    /**
     * The params array itself must be a String[]; an Object[] that merely holds strings fails this
     * cast.
     */
    @Override
    protected Object doInBackground(Object[] params)
    {
        return fetchInkLevels((String[]) params);
    }

    @Override
    protected void onPostExecute(Object result)
    {
        notifyResult((InkLevel) result);
    }
}
