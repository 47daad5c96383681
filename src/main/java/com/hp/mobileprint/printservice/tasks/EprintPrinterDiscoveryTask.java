/*
 * Runs a cloud discovery of whitelisted printers through the given connector when the superclass's
 * mIntent extras can set up an account. Otherwise the constructor at once sends an error intent
 * back to the request's replyTo messenger, and the background step does nothing.
 */
package com.hp.mobileprint.printservice.tasks;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.hp.mobileprint.cloud.common.IConnector;
import com.hp.mobileprint.cloud.eprint.auth.EPrintAccount;
import com.hp.mobileprint.cloud.eprint.auth.IEPrintAccount;
import com.hp.mobileprint.cloud.eprint.discovery.EprintDiscovery;
import com.hp.mobileprint.common.messaging.AbstractMessage;

public class EprintPrinterDiscoveryTask extends AbstractMessageTask {

    private EprintDiscovery eprintDiscovery;
    private IConnector mConnector;

    public EprintPrinterDiscoveryTask(IConnector connector, AbstractMessage arg, Handler parentHandler) {
        super(arg, parentHandler);
        IEPrintAccount account = new EPrintAccount();
        // eprintDiscovery stays null when setup fails, which is what makes doInBackground skip
        // discovery.
        if (account.setupAccount(mIntent.getExtras()))
            eprintDiscovery = new EprintDiscovery(arg.replyTo, account);
        else {
            Intent responseIntent = new Intent("org.ralvino.intent.ACTION_RETURN_PRINT_ERROR");
            responseIntent.putExtra("print-error", "missing-cloud-auth-token-error");
            try {
                // The reply carries what 0 and the error intent as obj; a RemoteException is only
                // printed, so construction still finishes.
                arg.replyTo.send(Message.obtain(null, 0, responseIntent));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        mConnector = connector;
    }

    @Override
    public Intent doInBackground(Void... arg0) {
        Log.d("PRINT_LIB", "in eErint discovery");
        if (eprintDiscovery != null)
            eprintDiscovery.discoverWhiteListed(mConnector);
        // Returns null whether or not discovery ran.
        return null;
    }

}
