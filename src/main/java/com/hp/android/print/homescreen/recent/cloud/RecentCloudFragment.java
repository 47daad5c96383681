/*
 * Supplies the cloud-file variant of the shared recent-files fragment by answering the hooks the
 * base class calls: a title, a no-files message, the CLOUD job category, a loader built from the
 * data sources it is given, and the default provider list. Apart from the static provider array,
 * it holds no state of its own.
 */
package com.hp.android.print.homescreen.recent.cloud;

import android.support.annotation.NonNull;

import com.hp.android.print.R;
import com.hp.android.print.cloudproviders.CloudFileDataSource;
import com.hp.android.print.cloudproviders.CloudProviderType;
import com.hp.android.print.homescreen.recentfiles.CloudFilesLoader;
import com.hp.android.print.job.JobCategory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RecentCloudFragment extends com.hp.android.print.homescreen.recentfiles.RecentCloudFragment
{
   final public static String TAG = RecentCloudFragment.class.getName();

   /**
    * Public and not final, so other code can replace it; getDefaultProviders reads whatever array
    * is here on each call.
    */
   public static CloudProviderType[] SOURCES = new CloudProviderType[] { CloudProviderType.DROPBOX, CloudProviderType.ONEDRIVE, CloudProviderType.GOOGLE_DRIVE };

   @Override
   protected String getTitle()
   {
      return getString(R.string.cRecentCloudFiles);
   }

   @Override
   @NonNull
   protected CloudFilesLoader createLoader(final List< CloudFileDataSource > cloudDataSourceCopy)
   {
      // The target array is sized to the list, so toArray fills it in place, in list order, rather
      // than allocating another.
      return new CloudFilesLoader(cloudDataSourceCopy.toArray(new CloudFileDataSource[cloudDataSourceCopy.size()]));
   }

   @Override
   protected String getNoFilesMessage()
   {
      return getString(R.string.cErrorNoCloudFiles);
   }

   @Override
   protected JobCategory getFileSource()
   {
      return JobCategory.CLOUD;
   }

   @Override
   protected ArrayList<CloudProviderType> getDefaultProviders()
   {
      // A new list is built on each call, presized to the array length (3 here), so callers can
      // change it without affecting SOURCES.
      final ArrayList<CloudProviderType> result = new ArrayList<CloudProviderType>(SOURCES.length);
      Collections.addAll(result, SOURCES);
      return result;
   }
}
