/*
 * Shows recently visited web pages on the shared recent-entities screen. loadData asks the
 * singleton RecentWebPagesLoader for the stored pages; its callback either shows a go-to-browser
 * message when none exist or hands the list to the adapter. The pages list and the adapter hold
 * the same list, and setAllEnabled flips every page's enabled flag when connectivity changes or
 * new data arrives. A click with no connection shows a toast instead of opening the page. onResume
 * reloads only when the store reports entries newer than the last load.
 */
package com.hp.android.print.homescreen.recent.web;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.hp.android.print.EprintTabletMainActivity;
import com.hp.android.print.R;
import com.hp.android.print.homescreen.recent.EntityAdapter;
import com.hp.android.print.homescreen.recent.EntityProvider;
import com.hp.android.print.homescreen.recent.FailureReason;
import com.hp.android.print.homescreen.recent.RecentEntitiesFragment;
import com.hp.android.print.utils.ActivityLauncher;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.print.utils.Logger;
import com.hp.android.print.webbrowser.WebBrowserActivity;
import com.hp.android.print.webbrowser.WebBrowserContainerFragment;
import com.hp.android.print.webbrowser.history.RecentWebPage;
import com.hp.android.print.webbrowser.history.RecentWebPageStore;
import com.hp.eprint.utils.InternetController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class RecentWebFragment extends RecentEntitiesFragment {

   final public static String TAG = RecentWebFragment.class.getName();

   /**
    * Stays null until loadData first runs; after that it marks when the latest load began.
    */
   private Calendar lastResumeTime;
   /**
    * After a load this is the same list object the adapter shows, so setAllEnabled's flag changes
    * appear once the adapter is notified.
    */
   private List<RecentWebPage> pages = new ArrayList<RecentWebPage>();

   private RecentWebAdapter adapter;

   private View createGoToBrowserView(LayoutInflater inflater) {
      final View view = inflater.inflate( R.layout.recent_go_to_web_browser_message, null );
      final Button goToBrowserButton = ( Button ) view.findViewById( R.id.button_go_to_web_browser);
      goToBrowserButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            openWebPage(null);
         }
      });
      return view;
   }

   /**
    * Relies on createAdapter having set adapter before it is called.
    */
   private void setAllEnabled(boolean enabled) {
      for (RecentWebPage page : pages) {
         page.setEnabled(enabled);
      }
      adapter.notifyDataSetChanged();
   }

   public static RecentWebFragment newInstance()
   {
      return new RecentWebFragment();
   }

   @Override
   protected String getTitle()
   {
      return getString(R.string.cRecentWebPages);
   }

   @Override
   protected List<View> createExtraViews(LayoutInflater inflater)
   {
      // Keeps the base class's extra views and appends the go-to-browser prompt after them.
      final List< View > extraViews = super.createExtraViews( inflater );
      extraViews.add(createGoToBrowserView(inflater));
      return extraViews;
   }

   /**
    * The go-to-browser button passes null, so WEB_URI_KEY is then put with a null value. On
    * tablets the main activity is started with StartFragment naming the browser container
    * fragment; otherwise the standalone browser activity is started.
    */
   public void openWebPage(final Uri uri)
   {
      Intent eprintIntent = new Intent();
      eprintIntent.putExtra( "WEB_URI_KEY", uri );

      if(DialogUtils.isTablet()) {
         eprintIntent.putExtra( "StartFragment", WebBrowserContainerFragment.TAG );
         eprintIntent.setComponent( new ComponentName( getActivity(), EprintTabletMainActivity.class ) );
      } else {
         eprintIntent.setComponent( new ComponentName( getActivity(), WebBrowserActivity.class ) );
      }
      ActivityLauncher.startActivity(getActivity(), eprintIntent);
   }

   @Override
   protected void onInternetStateChanged (boolean hasInternet) {
      setAllEnabled(hasInternet);
   }

   @Override
   protected void loadData()
   {
      showLoading();
      showRecentView();

      // Stamped before the query starts; onResume passes it to
      // RecentWebPageStore.isStoredNewerThan to decide whether to load again.
      lastResumeTime = Calendar.getInstance();

      RecentWebPagesLoader recentWebPagesLoader = RecentWebPagesLoader.getInstance();
      // The loader is shared, so an earlier query may still be running. Cancelling its AsyncTask
      // makes the framework call onCancelled instead of onPostExecute, so that stale result never
      // reaches its provider.
      recentWebPagesLoader.cancel();
      recentWebPagesLoader.load(new EntityProvider<RecentWebPage>() {
         @Override
         public void setFailure(FailureReason failureReason) {
            // Only NO_FILES_AVAILABLE switches to the go-to-browser message; any other reason just
            // hides the spinner and leaves the view as it was.
            if (failureReason == FailureReason.NO_FILES_AVAILABLE) {
               RecentWebFragment.this.showChildView(R.id.recent_web_go_to_message);
            }
            RecentWebFragment.this.hideLoading();
         }

         @Override
         public void setEntities(List<RecentWebPage> entities) {
            Logger.info(TAG, "onRecentWebPageFetched: " + entities.size());

            // The fragment and the adapter now share this list, which setAllEnabled relies on.
            RecentWebFragment.this.pages = entities;
            RecentWebFragment.this.adapter.setItems(entities);
            RecentWebFragment.this.adapter.notifyDataSetChanged();

            // Newly loaded pages get their enabled flags reset from current connectivity, and the
            // adapter is notified once more inside setAllEnabled.
            RecentWebFragment.this.setAllEnabled(InternetController.getInstance().hasInternet());
            RecentWebFragment.this.hideLoading();
         }
      });
   }

   @Override
   @NonNull
   protected EntityAdapter createAdapter()
   {
      adapter = new RecentWebAdapter();
      adapter.setClickListener(new EntityAdapter.OnItemClickListener< RecentWebPage >() {
         @Override
         public void onItemClick(final RecentWebPage entity) {
            // Connectivity is checked at click time, not read from the row's enabled flag.
            if (!InternetController.getInstance().hasInternet()) {
               Toast.makeText(getContext(), getString(R.string.cInternetConnectionRequired), Toast.LENGTH_SHORT).show();
            } else {
               final Uri uri = Uri.parse(entity.getUrl());
               openWebPage(uri);
            }
         }
      });

      return adapter;
   }

   @Override
   public void onResume() {
      super.onResume();

      // lastResumeTime is set by loadData; when the store holds nothing newer, the current list is
      // kept without reloading.
      if (RecentWebPageStore.isStoredNewerThan(lastResumeTime)) {
         refresh();
      }
   }
}
