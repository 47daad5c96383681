/*
 * Shared base for the Drive background tasks. It holds the Drive client, the
 * GoogleAccountCredential taken from that client's request initializer, and one stored error. The
 * final doInBackground runs the subclass's computeInBackground only while the selected account is
 * still among the device's accounts. Otherwise it stores an account-removed exception and returns
 * null. Subclasses record their own failures through setError and read them back in their result
 * callbacks.
 */
package com.hp.android.print.cloudproviders.googledrive;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.util.Preconditions;
import com.google.api.services.drive.Drive;

import java.util.Arrays;

public abstract class DriveAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    private final Drive drive;
    private final GoogleAccountCredential credential;
    /**
     * Set on the worker thread and read by subclasses in their main-thread result callbacks; null
     * means no failure was recorded.
     */
    private Exception error;

    protected DriveAsyncTask(@NonNull final Drive drive) {
        Preconditions.checkNotNull(drive);
        this.drive = drive;
        HttpRequestInitializer requestInitializer = this.drive.getRequestFactory().getInitializer();
        // The cast requires a Drive client built with a GoogleAccountCredential as its
        // initializer; any other initializer type throws ClassCastException, and a null one fails
        // checkNotNull.
        credential = (GoogleAccountCredential) requestInitializer;
        Preconditions.checkNotNull(credential);
    }

    protected Exception getError() {
        return error;
    }

    protected abstract Result computeInBackground(Params... params);

    protected void setError(Exception error) {
        this.error = error;
    }

    protected Drive getDrive() {
        return drive;
    }

    @Override
    protected final Result doInBackground(Params... params) {
        Result output = null;
        // The selected account must still be present on the device
        boolean authorized = Arrays.asList(credential.getAllAccounts())
                .contains(credential.getSelectedAccount());

        // When the account is gone, computeInBackground is skipped, so subclasses receive a null
        // result with the error set.
        if (authorized) {
            output = computeInBackground(params);
        } else {
            setError(GoogleDriveUtils.createAccountRemovedException());
        }
        return output;
    }

}
