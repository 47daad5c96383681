/*
 * Reads all stored recent web pages on a background thread and reports them to an EntityProvider
 * on the main thread. An empty result becomes a NO_FILES_AVAILABLE failure; otherwise the list is
 * passed on. One process-wide instance keeps the last started task so cancel can stop it. load
 * replaces that reference without cancelling it, so callers call cancel first, as
 * RecentWebFragment does.
 */
package com.hp.android.print.homescreen.recent.web;

import android.os.AsyncTask;

import com.hp.android.print.homescreen.recent.EntityLoader;
import com.hp.android.print.homescreen.recent.EntityProvider;
import com.hp.android.print.homescreen.recent.FailureReason;
import com.hp.android.print.webbrowser.history.RecentWebPage;
import com.hp.android.print.webbrowser.history.RecentWebPageStore;

import java.util.ArrayList;
import java.util.List;

public class RecentWebPagesLoader extends EntityLoader<EntityProvider<RecentWebPage>> {

   /**
    * Created on the first getInstance call, with no locking.
    */
   private static RecentWebPagesLoader instance;

   private AsyncTask task = null;

   private RecentWebPagesLoader() {}

   public static RecentWebPagesLoader getInstance() {
      if (instance == null) {
         instance = new RecentWebPagesLoader();
      }
      return instance;
   }

   @Override
   public void cancel() {
      if (task != null) {
         // true allows the worker thread to be interrupted; a cancelled task skips onPostExecute,
         // so its provider receives no callback at all.
         task.cancel(true);
      }
   }

   @Override
   public void load(final EntityProvider<RecentWebPage> provider) {
      task = new AsyncTask< Void, Void, List<RecentWebPage> >(){
         protected List<RecentWebPage> queryPages(Void... params)
         {
            // A store is opened for each query and closed once its entries have been read.
            RecentWebPageStore recentWebPageStore = new RecentWebPageStore();
            ArrayList<RecentWebPage> aL = recentWebPageStore.getAllEntries();
            recentWebPageStore.close();

            return aL;
         }

         @Override
         protected List<RecentWebPage> doInBackground(Void... params)
         {
            return queryPages(params);
         }

         @Override
         protected void onPostExecute(final List<RecentWebPage> recentWebPages)
         {
            deliverPages(recentWebPages);
         }

         protected void deliverPages(List<RecentWebPage> recentWebPages)
         {
            // An empty store is reported as a failure rather than as an empty list, which lets the
            // fragment show its go-to-browser message.
            if (recentWebPages.isEmpty()) {
               provider.setFailure(FailureReason.NO_FILES_AVAILABLE);
            } else {
               provider.setEntities(recentWebPages);
            }
         }
      }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
   }
}
