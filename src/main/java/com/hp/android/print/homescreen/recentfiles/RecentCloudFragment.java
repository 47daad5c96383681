/*
 * Shows recent files from the user's linked cloud providers and opens one when it is tapped.
 * onCreate takes the subclass's default provider types; loadData keeps only those with an account
 * in CloudManager, snapshots those accounts in providerEntries, and starts a fresh loader, or
 * shows the add-account message when none is linked. hasChangedProviders compares the live
 * accounts with that snapshot, so the base class can reload on resume. A tap resolves the file
 * through a FileSource behind a progress dialog, and DownloadCallback hands the local path on.
 */
package com.hp.android.print.homescreen.recentfiles;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;

import com.hp.android.print.R;
import com.hp.android.print.pendingactions.PendingAction;
import com.hp.android.print.pendingactions.PendingActionsManager;
import com.hp.android.print.cloudproviders.CloudAccount;
import com.hp.android.print.cloudproviders.CloudAddActivity;
import com.hp.android.print.cloudproviders.CloudFileDataSource;
import com.hp.android.print.cloudproviders.CloudManager;
import com.hp.android.print.cloudproviders.CloudProviderType;
import com.hp.android.print.file.FileErrorType;
import com.hp.android.print.file.FileOperationCallback;
import com.hp.android.print.file.FileSource;
import com.hp.android.print.file.FileSourceFactory;
import com.hp.android.print.homescreen.recent.EntityAdapter;
import com.hp.android.print.homescreen.recent.ErrorEntity;
import com.hp.android.print.homescreen.recent.RemoteEntityAdapter;
import com.hp.android.print.job.JobCategory;
import com.hp.android.print.utils.ActivityLauncher;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.print.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class RecentCloudFragment extends RecentFragmentBase<RecentFileEntry, CloudProviderType> {

    protected abstract JobCategory getFileSource();

    protected abstract ArrayList<CloudProviderType> getDefaultProviders();

    /**
     * These are the dialog and bar of the current download; showProgressDialog sets them and
     * DownloadCallback reads them, so the dialog must exist before resolveFile is called.
     */
    private Dialog progressDialog;
    private ProgressBar progressBar;

    private ArrayList<CloudProviderType> providers;
    /**
     * Holds a snapshot of the accounts the last loadData used, keyed by provider type;
     * hasChangedProviders diffs it against CloudManager.
     */
    private Map<CloudProviderType, CloudAccount> providerEntries = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        providers = getDefaultProviders();
    }

    private void showProgressDialog(final FileSource source) {
        progressDialog = new Dialog(getActivity());
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.web_downloader_progress_bar);
        // Cancelling the dialog, for example with the back key, cancels the download on the same
        // source.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                source.cancel();
            }
        });
        progressBar = (ProgressBar) progressDialog.findViewById(R.id.web_downloader_pgr_bar);
        progressDialog.show();
    }

    private class DownloadCallback implements FileOperationCallback<File> {

        /**
         * The provider the file came from, recorded in the pending action on success.
         */
        CloudProviderType provider;

        DownloadCallback(CloudProviderType type) {
            provider = type;
        }

        @Override
        public void onProgress(int progress) {
            progressBar.setProgress(progress);
        }

        @Override
        public void onError(FileErrorType errorType) {
            DialogUtils.showErrorDialog(getContext(), errorType.getMessageResId());
            progressDialog.dismiss();
        }

        @Override
        public void onSuccess(File file) {
            progressDialog.dismiss();
            // The local path is passed with this fragment's job category, and then an
            // OPEN_CLOUD_FILE pending action is recorded with the provider's name().
            selectFile(file.getPath(), getFileSource());
            PendingActionsManager.getCurrent().addAction(new PendingAction(PendingAction.ActionType.OPEN_CLOUD_FILE, provider.name()));
        }
    }

    private List<CloudFileDataSource> getCloudSources() {
        List<CloudFileDataSource> result = new ArrayList<>();

        for (CloudProviderType provider : providers) {
            // Providers with no account in CloudManager are skipped; the cast requires the factory
            // to return a CloudFileDataSource for each remaining type, otherwise a
            // ClassCastException is thrown.
            if (CloudManager.getInstance().getProvider(provider) != null) {
                result.add((CloudFileDataSource) FileSourceFactory.createSource(provider));
            }
        }

        return result;
    }

    @Override
    protected List<View> createExtraViews(final LayoutInflater inflater) {
        List<View> views = new ArrayList<>();
        views.add(createAddMessageView(inflater));
        return views;
    }

    @Override
    protected void onAccountUnlinked(ErrorEntity<CloudProviderType> error) {
        CloudProviderType provider = error.getValue();
        // Dropping the provider from the snapshot makes hasChangedProviders report a change on
        // resume if the account is linked again, which triggers a reload.
        providerEntries.remove(provider);
        Intent intent = new Intent();
        intent.setClass(getContext(), provider.accountActivity);
        ActivityLauncher.launch(getActivity(), intent);
    }

    protected View createAddMessageView(LayoutInflater inflater) {
        View result = inflater.inflate(R.layout.recent_cloud_add_message, null);
        Button addButton = (Button) result.findViewById(R.id.button_add);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The new intent copies the hosting activity's intent, so its extras carry over,
                // and it passes the provider list as FILTERED_CLOUD_SOURCE; it is launched with
                // request code 3.
                Intent intent = new Intent(getActivity().getIntent());
                intent.setComponent(new ComponentName(getActivity(), CloudAddActivity.class));
                intent.putExtra("FILTERED_CLOUD_SOURCE", providers);
                ActivityLauncher.launch(RecentCloudFragment.this, intent, 3);
            }
        });

        return result;
    }

    @NonNull
    protected abstract CloudFilesLoader createLoader(List<CloudFileDataSource> sources);

    @Override
    protected void loadData() {
        Logger.info(getClass().getSimpleName(), "updating recent entities");

        List<CloudFileDataSource> sources = getCloudSources();

        // The snapshot is rebuilt before the empty check, so hasChangedProviders stays accurate
        // even when no provider is linked.
        providerEntries.clear();
        for (CloudFileDataSource source : sources) {
            CloudAccount provider = source.getProvider();
            providerEntries.put(provider.provider, provider);
        }

        if (sources.isEmpty()) {
            // With no linked provider, only the add-account message is shown, and old entries and
            // error rows are dropped.
            showChildView(R.id.recent_cloud_add_msg);
            clearAdapter();
        } else {
            showLoading();
            showRecentView();
            // Any previous collector is cancelled before a new one starts, so its
            // late callbacks are ignored.
            if (collector != null) {
                collector.cancel();
            }

            collector = createLoader(sources);
            collector.load(this);
        }
    }

    @Override
    protected boolean hasChangedProviders() {
        // Three cases count as a change: a provider that had an account at load time but has none
        // now, one that gained an account, and one whose account no longer equals the snapshot's;
        // a provider without an account both then and now is unchanged.
        for (CloudProviderType provider : providers) {
            CloudAccount account = CloudManager.getInstance().getProvider(provider);
            if (account == null) {
                if (providerEntries.containsKey(provider)) {
                    return true;
                }
            } else if (!providerEntries.containsKey(provider)) {
                return true;
            } else if (!account.equals(providerEntries.get(provider))) {
                return true;
            }
        }

        return false;
    }

    @Override
    protected RemoteEntityAdapter<RecentFileEntry, CloudProviderType> createRemoteAdapter() {
        RecentFilesAdapter adapter = new RecentFilesAdapter();

        adapter.setClickListener(new EntityAdapter.OnItemClickListener<RecentFileEntry>() {
            @Override
            public void onItemClick(RecentFileEntry item) {
                // Each tap builds a new source for the entry's provider; the dialog is shown
                // before resolveFile so the progress and result callbacks find it.
                final FileSource source = FileSourceFactory.createSource(item.getProvider());
                showProgressDialog(source);
                source.resolveFile(item.getFile(), new DownloadCallback(item.getProvider()));
            }
        });

        return adapter;
    }

}
