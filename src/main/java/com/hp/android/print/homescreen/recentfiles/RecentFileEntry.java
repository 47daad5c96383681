/*
 * Pairs a cloud file with the provider type it was loaded from; path and preview path are read
 * straight from the file item, and the provider picks the icons and the source used to open it.
 */
package com.hp.android.print.homescreen.recentfiles;

import com.hp.android.print.cloudproviders.CloudProviderType;
import com.hp.android.print.file.FileItem;
import com.hp.android.print.homescreen.recent.Entity;

public class RecentFileEntry implements Entity {

    private final FileItem file;
    private final CloudProviderType provider;

    public RecentFileEntry(FileItem file, CloudProviderType provider) {
        this.file = file;
        this.provider = provider;
    }

    public String getPath() {
        return file.getPath();
    }

    public String getPreviewPath() {
        return file.getPreviewPath();
    }

    public CloudProviderType getProvider() {
        return provider;
    }

    public FileItem getFile() {
        return file;
    }
}
