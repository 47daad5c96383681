/*
 * Runs each queued intent on the IntentService worker thread and dispatches on its action to
 * operations over one persisted PreferredList. Every change follows the same order:
 * getPreferredList reads the list from StorageManager, creating and storing an empty one when
 * nothing is stored. The change is then applied and the whole list is persisted again. A
 * suggested-printer lookup is answered by a broadcast, and a preferred-printer lookup starts the
 * update intents that the list builds. Other code can read the stored list through the static
 * getPreferredList and hasPreferredPrinter.
 */
package com.hp.android.print.printer;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.hp.android.print.utils.Log;
import com.hp.android.print.utils.StorageManager;
import com.hp.eprint.cloud.data.printer.CloudPrinter;
import com.hp.eprint.local.data.printer.LocalPrinter;
import com.hp.eprint.ppl.data.service.Service;

import java.util.List;

/**
 * Intent service that sends preferred printers requests - preferred details, default, suggested, add remove etc
 */
public class PreferredManagerService extends IntentService
{
    /**
     * The full class name tags log lines and is also passed to the IntentService constructor as
     * the worker thread name.
     */
    private static final String TAG = PreferredManagerService.class.getName();
    private static final String NAME = PreferredManagerService.class.getSimpleName();
    private static final String PREFIX = PreferredManagerService.class.getPackage().getName();

    /** Action to update an email address on a preferred printer */
    public static final String ACTION_UPDATE_PRINTER_EMAIL = PREFIX + ".action.UPDATE_PRINTER_EMAIL";

    /** Extra key for the preferred list */
    public static final String EXTRA_PREFERRED_LIST = PREFIX + ".extra.PREFERRED_LIST";

    public PreferredManagerService()
    {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String action = intent.getAction();

        // A missing action is logged and dropped, while an unrecognized action matches no branch
        // and is silently ignored.
        if (action == null)
        {
            Log.w(TAG, NAME + " started with no defined action. Quitting");
            return;
        }

        Log.d(TAG, NAME + " started with action " + action);

        if (action.equals("com.hpeprint.intent.action.FIND_SUGGESTED_PRINTER"))
        {
            findSuggestedPrinter();
        }
        else if (action.equals("com.hpeprint.intent.action.FIND_PREFERRED_PRINTER"))
        {
            findPrinters();
        }
        else if (action.equals("com.hpeprint.intent.action.ADD_PREFERRED_PRINTER"))
        {
            addPreferred(intent);
        }
        else if (action.equals("com.hpeprint.intent.action.REMOVE_PREFERRED_PRINTER"))
        {
            removePreferred(intent);
        }
        else if (action.equals("com.hpeprint.intent.action.RESET_PRINTER_DATA"))
        {
            // A missing extra defaults to false, so a plain reset request wipes the list; only an
            // explicit initial-activation flag keeps the stored data.
            boolean isInitialActivation = intent.getBooleanExtra(
                    "com.hpeprint.intent.extra.IS_INITIAL_ACTIVATION",
                    false);

            if(!isInitialActivation)
            {
                resetData();
            }
        }
        else if (action.equals(ACTION_UPDATE_PRINTER_EMAIL))
        {
            updatePrinterEmail(intent);
        }
    }

    private void findSuggestedPrinter()
    {
        PreferredList list = getPreferredList();

        // The broadcast is sent in every case, so receivers must handle a reply with no extras,
        // which happens when the list is empty or getSuggested gives null.
        Bundle suggested = null;
        if (list.size() > 0)
        {
            suggested = list.getSuggested();
        }

        Intent suggestedReply = new Intent("com.hpeprint.intent.action.SUGGESTED_PRINTER_FOUND");
        if (suggested != null)
        {
            suggestedReply.putExtras(suggested);
        }

        sendBroadcast(suggestedReply);
    }

    private void findPrinters()
    {
        // get the update requests from the saved printers
        PreferredList list = getPreferredList();
        // Each request is only started as a service, and no results come back here.
        List<Intent> updates = list.getUpdateIntents();

        for (Intent updateRequest : updates)
        {
            startService(updateRequest);
        }
    }

    private void addPreferred(Intent data)
    {
        Bundle extras = data.getExtras();

        // The category picks which printer type is built from the full extras bundle. Calling
        // equals on the constant means a missing category adds nothing instead of throwing.
        String category = extras.getString("org.ralvino.intent.extra.PRINTER_CATEGORY");
        if ("com.hpeprint.intent.category.LOCAL".equals(category))
        {
            LocalPrinter localPrinter = new LocalPrinter(extras);
            addLocalPrinter(localPrinter);
        }
        else if ("com.hpeprint.intent.category.CLOUD".equals(category))
        {
            CloudPrinter cloudPrinter = new CloudPrinter(extras);
            addCloudPrinter(cloudPrinter);
        }
        else if ("com.hpeprint.intent.category.PPL".equals(category))
        {
            Service service = new Service(extras);
            addPplService(service);
        }
    }

    private void removePreferred(Intent data)
    {
        Bundle extras = data.getExtras();

        // Local printers are removed by a Uri parsed from the net-name string, while cloud and PPL
        // entries use a Uri parcelable stored under the PRINTER extra.
        String category = extras.getString("org.ralvino.intent.extra.PRINTER_CATEGORY");
        if (category.equals("com.hpeprint.intent.category.LOCAL"))
        {
            Uri uri = Uri.parse(extras.getString("org.ralvino.intent.extra.PRINTER_NET_NAME"));
            removeLocalPrinter(uri);
        }
        else
        {
            Uri uri = extras.getParcelable("org.ralvino.intent.extra.PRINTER");
            if (category.equals("com.hpeprint.intent.category.CLOUD"))
            {
                removeCloudPrinter(uri);
            }
            else if (category.equals("com.hpeprint.intent.category.PPL"))
            {
                removePplService(uri);
            }
        }
    }

    private static void resetData()
    {
        // A fresh empty list is persisted over whatever was stored before.
        createPreferredList();
    }

    private static void updatePrinterEmail(Intent intent)
    {
        Uri uri = intent.getParcelableExtra("org.ralvino.intent.extra.PRINTER");
        String email = intent.getStringExtra(CloudPrinter.EXTRA_PRINTER_EMAIL);

        // set just the single printer email address
        PreferredList list = getPreferredList();
        List<CloudPrinter> printers = list.getCloudPrinters();
        // Only the first cloud printer whose Uri equals the requested one gets the new email. The
        // list is persisted even when no printer matched.
        for (CloudPrinter p : printers)
        {
            if (p.getUri().equals(uri))
            {
                p.setEmailAddress(email);
                break;
            }
        }

        // persist the list
        StorageManager.persist(list, PreferredList.class);
    }

    //
    //     Persisted data management
    //

    /**
     * Retrieves the single instance that's persisted in the {@link StorageManager}
     *
     * @return the persisted instance
     */
    public static PreferredList getPreferredList()
    {
        PreferredList results = StorageManager.retrieve(PreferredList.class);
        // A null result means nothing is stored yet. The empty list made here is persisted at
        // once, so later calls retrieve it instead of creating another.
        if (results == null)
        {
            results = createPreferredList();
        }

        return results;
    }

    private static PreferredList createPreferredList()
    {
        PreferredList list = new PreferredList();
        StorageManager.persist(list, PreferredList.class);

        return list;
    }

    private static void addLocalPrinter(LocalPrinter printer)
    {
        // The add and remove helpers below all re-read the stored list, apply one change and write
        // the whole list back with persist.
        PreferredList list = getPreferredList();
        list.addLocalPrinter(printer);
        StorageManager.persist(list, PreferredList.class);
    }

    private static void addCloudPrinter(CloudPrinter printer)
    {
        PreferredList list = getPreferredList();
        list.addCloudPrinter(printer);
        StorageManager.persist(list, PreferredList.class);
    }

    private static void addPplService(Service service)
    {
        PreferredList list = getPreferredList();
        list.addPplService(service);
        StorageManager.persist(list, PreferredList.class);
    }

    private static void removeLocalPrinter(Uri uri)
    {
        PreferredList list = getPreferredList();
        list.removeLocalPrinter(uri);
        StorageManager.persist(list, PreferredList.class);
    }

    private static void removeCloudPrinter(Uri uri)
    {
        PreferredList list = getPreferredList();
        list.removeCloudPrinter(uri);
        StorageManager.persist(list, PreferredList.class);
    }

    private static void removePplService(Uri uri)
    {
        PreferredList list = getPreferredList();
        list.removePplService(uri);
        StorageManager.persist(list, PreferredList.class);
    }

    public static boolean hasPreferredPrinter()
    {
        // True when the list reports a positive size; a list that had to be created here counts as
        // having none.
        return getPreferredList().size() > 0;
    }

    @Override
    public void onDestroy()
    {
        // IntentService stops itself once its queue is drained, which is when this runs.
        Log.d(TAG, NAME + " destroyed");
        super.onDestroy();
    }


}
