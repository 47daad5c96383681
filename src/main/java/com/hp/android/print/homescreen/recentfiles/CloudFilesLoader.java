/*
 * Loads recent files from several cloud data sources, one key per provider type, and feeds each
 * result into the collector's batching. getItems returns the sources' provider types, and the
 * collector marks each one pending and calls loadFor, which starts loadRecentFiles on each
 * matching source. Each callback reports back through onBatchLoaded, first adding an error entry
 * if the load failed. The callbacks read the shared cancelled flag, so nothing reaches the
 * listener after cancel.
 */
package com.hp.android.print.homescreen.recentfiles;

import com.hp.android.print.cloudproviders.CloudFileDataSource;
import com.hp.android.print.cloudproviders.CloudProviderType;
import com.hp.android.print.file.FileErrorType;
import com.hp.android.print.file.FileItem;
import com.hp.android.print.file.FileOperationCallback;
import com.hp.android.print.homescreen.recent.FailureReason;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class CloudFilesLoader extends RecentEntriesCollector {

    private final CloudFileDataSource[] providers;

    public CloudFilesLoader(CloudFileDataSource... providers) {
        super();
        this.providers = providers;
    }

    private void loadFromSource(final CloudFileDataSource source) {
        source.loadRecentFiles(new FileOperationCallback<List<FileItem>>() {

            @Override
            public void onProgress(int progress) {

            }

            @Override
            public void onError(FileErrorType errorType) {
                // An error still reports an empty batch for the provider, so its key leaves the
                // pending set and collection can finish; only an unlinked account is told apart,
                // and every other error type becomes SERVER_PROBLEMS.
                if (!cancelled) {
                    if (errorType == FileErrorType.ACCOUNT_UNLINKED_ERROR) {
                        listener.addErrorEntry(FailureReason.ACCOUNT_UNLINKED, source.getProvider().provider);
                    } else {
                        listener.addErrorEntry(FailureReason.SERVER_PROBLEMS, source.getProvider().provider);
                    }

                    onBatchLoaded(new ArrayList<RecentFileEntry>(), source.getProvider().provider);
                }
            }

            @Override
            public void onSuccess(List<FileItem> files) {
                if (!cancelled) {
                    List<RecentFileEntry> items = new ArrayList<RecentFileEntry>();

                    // files of unknown type are skipped
                    for (FileItem file : files) {
                        if (file.getFileType() != null) {
                            items.add(new RecentFileEntry(file, source.getProvider().provider));
                        }
                    }

                    onBatchLoaded(items, source.getProvider().provider);
                }
            }

        });
    }

    @Override
    protected void loadFor(Object item) {
        // The cast holds for keys from getItems and for retried keys, which are the provider types
        // stored in error entries.
        loadForProvider((CloudProviderType) item);
    }

    protected void loadForProvider(CloudProviderType type) {
        // Every source whose provider type matches is loaded, so two sources of one type both
        // report against a single pending key.
        for (CloudFileDataSource provider : providers) {
            if (type == provider.getProvider().provider) {
                loadFromSource(provider);
            }
        }
    }

    protected CloudProviderType[] getProviderTypes() {
        CloudProviderType[] result = new CloudProviderType[providers.length];
        for (int i = 0; i < providers.length; i++) {
            result[i] = providers[i].getProvider().provider;
        }

        return result;
    }

    @Override
    protected Comparator<RecentFileEntry> getComparator() {
        return new Comparator<RecentFileEntry>() {
            @Override
            public int compare(RecentFileEntry lhs, RecentFileEntry rhs) {
                // The arguments are swapped, so entries come out in the reverse of
                // compareByModified's order.
                return FileItem.compareByModified(rhs.getFile(), lhs.getFile());
            }
        };
    }

    @Override
    protected Object[] getItems() {
        return getProviderTypes();
    }

}
