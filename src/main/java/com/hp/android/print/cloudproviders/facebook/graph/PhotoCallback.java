package com.hp.android.print.cloudproviders.facebook.graph;

import com.facebook.GraphResponse;
import com.hp.android.print.file.FileItem;

import java.util.List;

/**
 * @brief Interface that represents the callback used in facebook photo fetch
 */
public interface PhotoCallback {

    /**
     * @brief Function called after the photo retrieval completed successfully
     *
     * @param items The list of items
     */
    void onSuccess(List<FileItem> items);

    /**
     * @brief Function called when an error occurred trying to fetch items.
     *
     * @param error The response containing the error
     */
    void onError(GraphResponse error);
}
