/*
 * Keeps preferred printing paths in three lists (local printers, cloud printers and PPL services)
 * that Simple XML can write and read back. getSuggested merges them, most recently used first, and
 * returns the Bundle of the first entry whose refresh yields one. getUpdateIntents turns each
 * non-empty list into one Intent carrying its entries' bundles. The add, remove and contains calls
 * go to the matching list, keyed by Uri.
 */
package com.hp.android.print.printer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.hp.android.print.utils.Log;
import com.hp.eprint.cloud.data.printer.CloudPrinter;
import com.hp.eprint.cloud.data.printer.CloudPrinterList;
import com.hp.eprint.local.data.printer.LocalPrinter;
import com.hp.eprint.local.data.printer.LocalPrinterList;
import com.hp.eprint.ppl.data.service.Service;
import com.hp.eprint.ppl.data.service.ServiceList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "PreferredList")
public class PreferredList {
    private static final String TAG = PreferredList.class.getName();
    
    /**
     * Each list starts empty, so a new instance never holds a null list; Simple XML treats each
     * element as required by default when reading.
     */
    @Element(name = "LocalPrinters")
    private LocalPrinterList mLocalPrinters = new LocalPrinterList();
    
    @Element(name = "CloudPrinters")
    private CloudPrinterList mCloudPrinters = new CloudPrinterList();
    
    @Element(name = "PplServices")
    private ServiceList mPplServices = new ServiceList();

    /**
     * Returns null when all lists are empty or no path's refresh returns a Bundle; refresh is
     * called in sorted order until the first non-null result.
     */
    public Bundle getSuggested() {
        ArrayList<PrintingPath> paths = new ArrayList<PrintingPath>();
        paths.addAll(mLocalPrinters.getAll());
        paths.addAll(mCloudPrinters.getAll());
        paths.addAll(mPplServices.getAll());
        
        Log.d(TAG, "Retrieving suggested printer from preferred list (" + paths.size() + " items)");
        // Newest first by last-used time. Collections.sort is stable, so ties keep the merge order
        // of local, then cloud, then PPL. Example: times 5, 9, 9 become 9, 9, 5, with the two 9s
        // in their earlier order.
        Collections.sort(paths, new PreferredComparator());
        
        Bundle resultBundle = null;
        for (PrintingPath p : paths) {
            resultBundle = p.refresh();
            if (resultBundle != null) {
                break;
            }
        }
        return resultBundle;
    }
    

    /**
     * Yields zero to three Intents in local, cloud, PPL order; an empty category gets no Intent at
     * all.
     */
    public List<Intent> getUpdateIntents() {
        ArrayList<Intent> updateIntents = new ArrayList<Intent>();
        if (mLocalPrinters.size()>0) {
            updateIntents.add(getLocalUpdateIntent());
        }
        if (mCloudPrinters.size()>0) {
            updateIntents.add(getCloudUpdateIntent());
        }
        if (mPplServices.size() > 0) {
            updateIntents.add(getPplUpdateIntent());
        }
        
        return updateIntents;
    }
    
    private Intent getLocalUpdateIntent() {
        // All three categories share this action and differ only by category, so a receiver picks
        // the kind by its category.
        Intent localIntent = new Intent("com.hpeprint.intent.action.UPDATE_PREFERRED_PRINTER");
        localIntent.addCategory("com.hpeprint.intent.category.LOCAL");

        ArrayList<Bundle> printerBundles = new ArrayList<Bundle>();
        for (LocalPrinter l : mLocalPrinters) {
            printerBundles.add(l.getIntentBundle());
        }
        
        // The extra is a list of per-printer bundles under the key defined by
        // PreferredManagerService.
        localIntent.putParcelableArrayListExtra(PreferredManagerService.EXTRA_PREFERRED_LIST, printerBundles);
        return localIntent;
    }

    private Intent getCloudUpdateIntent() {
        Intent cloudIntent = new Intent("com.hpeprint.intent.action.UPDATE_PREFERRED_PRINTER");
        cloudIntent.addCategory("com.hpeprint.intent.category.CLOUD");

        ArrayList<Bundle> printerBundles = new ArrayList<Bundle>();
        for (CloudPrinter c : mCloudPrinters) {
            printerBundles.add(c.getIntentBundle());
        }
        
        cloudIntent.putParcelableArrayListExtra(PreferredManagerService.EXTRA_PREFERRED_LIST, printerBundles);
        return cloudIntent;
    }
    
    private Intent getPplUpdateIntent() {
        Intent pplIntent = new Intent("com.hpeprint.intent.action.UPDATE_PREFERRED_PRINTER");
        pplIntent.addCategory("com.hpeprint.intent.category.PPL");
        ArrayList<Bundle> bundles = new ArrayList<Bundle>();
        for (Service s : mPplServices) {
            bundles.add(s.getIntentBundle());
        }
        pplIntent.putParcelableArrayListExtra(PreferredManagerService.EXTRA_PREFERRED_LIST, bundles);
        return pplIntent;
    }

    
    public List<LocalPrinter> getLocalPrinters() {
        return mLocalPrinters.getAll();
    }
    
    public List<CloudPrinter> getCloudPrinters() {
        return mCloudPrinters.getAll();
    }
    
    public List<Service> getPplServices() {
        return mPplServices.getAll();
    }

    public void addLocalPrinter(LocalPrinter localPrinter) {
        mLocalPrinters.add(localPrinter);
    }
    
    public void addCloudPrinter(CloudPrinter cloudPrinter) {
        mCloudPrinters.add(cloudPrinter);
    }
    
    public void addPplService(Service service) {
        mPplServices.add(service);
    }
    
    public void removeLocalPrinter(Uri uri) {
        mLocalPrinters.remove(uri);
    }
    
    public void removeCloudPrinter(Uri uri) {
        // Unlike the other removes, this looks up the cloud printer by Uri first and removes that
        // object.
        mCloudPrinters.remove(mCloudPrinters.find(uri));
    }
    
    public void removePplService(Uri uri) {
        mPplServices.remove(uri);
    }
    
    /**
     * Bundles come in local, cloud, PPL order, the same order getUpdateIntents uses.
     */
    public ArrayList<Bundle> getIntentBundles() {
        ArrayList<Bundle> result = new ArrayList<Bundle>();
        result.addAll(mLocalPrinters.getIntentBundles());
        result.addAll(mCloudPrinters.getIntentBundles());
        result.addAll(mPplServices.getIntentBundles());
        return result;
    }

    public int size() {
        return mLocalPrinters.size() + mCloudPrinters.size() + mPplServices.size(); 
    }
    
    public boolean isEmpty() {
        return size() == 0;
    }

    /**
     * True when any of the three lists finds the Uri. Local is checked first, and the check stops
     * at the first match.
     */
    public boolean contains(Uri uri) {
        return mLocalPrinters.find(uri) != null ||
                mCloudPrinters.find(uri) != null ||
                mPplServices.find(uri) != null;
    }
    
    private final class PreferredComparator implements Comparator<PrintingPath> {
        @Override
        public int compare(PrintingPath object1, PrintingPath object2) {
            // The larger last-used value sorts first; equal values return 0.
            return object1.getLastTimeUsed() > object2.getLastTimeUsed()
                    ? -1
                    : object2.getLastTimeUsed() > object1.getLastTimeUsed()
                    ? 1
                    : 0;
        }
    }
}
