/*
 * Receives a collector's output and keeps the screen's error state. Subclasses create and start
 * the collector, which pushes entities, error rows and onCollected back through the RecentListener
 * methods. errorState records the last failure, and onResume or a return of connectivity calls
 * refresh based on it. createAdapter wires error rows so that a retry either reopens account
 * linking or re-queues that key on the running collector.
 */
package com.hp.android.print.homescreen.recentfiles;

import android.support.annotation.NonNull;

import com.hp.android.print.R;
import com.hp.android.print.homescreen.recent.Entity;
import com.hp.android.print.homescreen.recent.EntityAdapter;
import com.hp.android.print.homescreen.recent.ErrorEntity;
import com.hp.android.print.homescreen.recent.FailureReason;
import com.hp.android.print.homescreen.recent.RecentEntitiesFragment;
import com.hp.android.print.homescreen.recent.RemoteEntityAdapter;
import com.hp.android.print.utils.Logger;
import com.hp.eprint.utils.InternetController;

import java.util.List;

public abstract class RecentFragmentBase<T extends Entity, K> extends RecentEntitiesFragment implements
        RecentListener<T, K> {

    protected RecentEntriesCollector<T, K> collector;
    private RemoteEntityAdapter<T, K> remoteAdapter;

    private FailureReason errorState = FailureReason.NONE;

    protected abstract String getNoFilesMessage();

    @Override
    public void setFailure(FailureReason reason) {
        errorState = reason;
        // Only these two reasons show a message; any other reason is just stored, which still
        // makes the next onResume refresh.
        switch (reason) {
            case NO_FILES_AVAILABLE:
                showError(getNoFilesMessage());
                break;
            case NO_INTERNET_AVAILABLE:
                showError(getString(R.string.cInternetConnectionRequired));
                break;
        }
    }

    @Override
    public void addErrorEntry(FailureReason reason, K value) {
        remoteAdapter.getErrors().add(new ErrorEntity<K>(reason, value));
        remoteAdapter.notifyDataSetChanged();
    }

    protected abstract void onAccountUnlinked(ErrorEntity<K> error);

    @Override
    public void setEntities(List<T> items) {
        remoteAdapter.setItems(items);
        remoteAdapter.notifyDataSetChanged();
        // Publishing entities clears the error state, so a later resume refreshes only if the
        // providers changed.
        errorState = FailureReason.NONE;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (collector != null) {
            // The collector is cancelled here, so its callbacks stop touching a destroyed
            // fragment.
            collector.cancel();
        }
    }

    @Override
    protected void onInternetStateChanged(boolean hasInternet) {
        Logger.info(getClass().getSimpleName(), "Internet state: " + hasInternet + " errorState: " + errorState);
        if (hasInternet) {
            if (errorState == FailureReason.NO_INTERNET_AVAILABLE) {
                refresh();
            }
        } else {
            // Going offline with nothing listed leaves the state alone; with rows present, the
            // error shows and the state is set, so the next online event calls refresh.
            if (remoteAdapter.getItemCount() > 0) {
                showError(getString(R.string.cInternetConnectionRequired));
                errorState = FailureReason.NO_INTERNET_AVAILABLE;
            }
        }
    }

    protected abstract boolean hasChangedProviders();

    protected abstract RemoteEntityAdapter<T, K> createRemoteAdapter();

    @Override
    protected void clearAdapter() {
        remoteAdapter.getErrors().clear();
        // Error rows are cleared too, so a reload does not keep stale per-provider failures.
        super.clearAdapter();
    }

    @Override
    @NonNull
    protected final EntityAdapter createAdapter() {
        remoteAdapter = createRemoteAdapter();

        remoteAdapter.setErrorRetryListener(new RemoteEntityAdapter.OnErrorRetryListener<K>() {
            @Override
            public void onRetry(ErrorEntity<K> error) {
                if (error.getReason() == FailureReason.ACCOUNT_UNLINKED) {
                    onAccountUnlinked(error);
                } else {
                    showLoading();
                    // The key is re-queued on the current collector, whose batch merges into the
                    // entries already collected; the error row is removed at once.
                    collector.addPending(error.getValue());
                    remoteAdapter.getErrors().remove(error);
                    remoteAdapter.notifyDataSetChanged();
                }
            }
        });

        return remoteAdapter;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (errorState != FailureReason.NONE || hasChangedProviders()) {
            refresh();
        }
    }

    @Override
    public void onCollected() {
        hideLoading();
        // An empty list after every key has answered counts as no files; otherwise a lost
        // connection is reported, and either state makes onResume refresh.
        if (remoteAdapter.getItemCount() == 0) {
            setFailure(FailureReason.NO_FILES_AVAILABLE);
        } else if (!InternetController.getInstance().hasInternet()) {
            setFailure(FailureReason.NO_INTERNET_AVAILABLE);
        }
    }

}
