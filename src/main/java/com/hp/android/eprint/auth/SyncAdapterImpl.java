/*
 * Transfers no data; every sync only checks the app's registration state and logs when it is
 * incomplete.
 */
package com.hp.android.eprint.auth;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.hp.android.print.auth.EprintAccounts;
import com.hp.android.print.utils.Log;

/**
 * Sync adapter of the app's account. The account keeps its token and registration state in its
 * own user data, so a sync has no local data to send; it only reports an account whose
 * registration has not been completed.
 */
public class SyncAdapterImpl extends AbstractThreadedSyncAdapter {

    private static final String TAG = SyncAdapterImpl.class.getName();

    public SyncAdapterImpl(Context context) {
        // Passing true makes the framework mark the account syncable on an initialization request
        // without calling onPerformSync.
        super(context, true);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {
        // The check uses the app's account state, not the account passed in. syncResult is left
        // untouched, so the framework records no error.
        if (!EprintAccounts.isRegistered(getContext())) {
            Log.d(TAG, "Account " + account.name + " is not registered yet, nothing to sync");
        }
    }
}
