/*
 * Configures the shared recent-files fragment for social photos. It sets Facebook as the only
 * default provider, the CLOUD_SOCIAL job category and its own title and no-files text. It also
 * adds a prompt whose button opens the add-provider screen, filtered to those same default
 * providers. Loader creation matches the cloud variant, so only the values behind the hooks
 * differ.
 */
package com.hp.android.print.homescreen.recent.social;

import android.content.ComponentName;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.hp.android.print.R;
import com.hp.android.print.cloudproviders.CloudAddActivity;
import com.hp.android.print.cloudproviders.CloudFileDataSource;
import com.hp.android.print.cloudproviders.CloudProviderType;
import com.hp.android.print.homescreen.recentfiles.CloudFilesLoader;
import com.hp.android.print.job.JobCategory;
import com.hp.android.print.utils.ActivityLauncher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RecentSocialFragment extends com.hp.android.print.homescreen.recentfiles.RecentCloudFragment
{

   /**
    * A single entry, so getDefaultProviders, and the filter passed to the add screen, always hold
    * exactly one provider.
    */
   private static CloudProviderType[] SOURCES = new CloudProviderType[] { CloudProviderType.FACEBOOK };

   final public static String TAG = RecentSocialFragment.class.getName();

   @Override
   protected String getTitle()
   {
      return getString( R.string.cRecentSocialPhotos );
   }

   @Override
   protected View createAddMessageView( LayoutInflater inflater )
   {
      // Inflated with a null parent, so the root's layout parameters are not resolved against any
      // container here.
      final View view = inflater.inflate( R.layout.recent_social_add_message, null );
      final Button addButton = ( Button ) view.findViewById( R.id.button_add);

      addButton.setOnClickListener( new View.OnClickListener()
      {
         @Override
         public void onClick( View view )
         {
            // Copying the host activity's intent carries its extras over before the component is
            // redirected to CloudAddActivity. FILTERED_CLOUD_SOURCE receives the ArrayList from
            // getDefaultProviders, and 3 is passed as the request code.
            Intent intent = new Intent( getActivity().getIntent() );
            ComponentName componentName = new ComponentName(getActivity(), CloudAddActivity.class);
            intent.setComponent( componentName );
            intent.putExtra( "FILTERED_CLOUD_SOURCE", getDefaultProviders());
            ActivityLauncher.startActivityForResult(RecentSocialFragment.this, intent, 3);
         }
      } );
      return view;
   }

   @Override
   @NonNull
   protected CloudFilesLoader createLoader( final List<CloudFileDataSource> cloudDataSourceCopy )
   {
      // Same list-to-array conversion as the cloud variant; the array keeps the order of the data
      // sources the base passes in.
      return new CloudFilesLoader( cloudDataSourceCopy.toArray( new CloudFileDataSource[cloudDataSourceCopy.size()] ));
   }

   @Override
   protected String getNoFilesMessage()
   {
      return getString( R.string.cErrorNoSocialPhotos );
   }

   @Override
   protected JobCategory getFileSource()
   {
      return JobCategory.CLOUD_SOCIAL;
   }

   @Override
   protected ArrayList< CloudProviderType > getDefaultProviders()
   {
      // A fresh one-element list on each call, so a caller that edits it leaves SOURCES unchanged.
      final ArrayList< CloudProviderType > result = new ArrayList< CloudProviderType >( SOURCES.length );
      Collections.addAll( result, SOURCES );
      return result;
   }
}
