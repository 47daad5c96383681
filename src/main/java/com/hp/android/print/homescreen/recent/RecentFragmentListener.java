/*
 * Implemented by the host of a RecentEntitiesFragment to receive chosen files and scroll changes.
 */
package com.hp.android.print.homescreen.recent;

import java.io.File;

public interface RecentFragmentListener  {

    void onFileSelected(File file);

    void onScrollingChanged(boolean isReached);
}
