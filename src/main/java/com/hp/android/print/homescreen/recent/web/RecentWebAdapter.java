/*
 * Binds recent web pages into a RecyclerView. It creates holders from the recent_web_item layout
 * and, for page rows, runs the base binding and then sets the row icon and its enabled state from
 * the page. Rows whose view type is not 0 get no binding from this method.
 */
package com.hp.android.print.homescreen.recent.web;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.hp.android.print.R;
import com.hp.android.print.homescreen.recent.EntityAdapter;
import com.hp.android.print.webbrowser.history.RecentWebPage;

public class RecentWebAdapter extends EntityAdapter< RecentWebPage, RecentWebViewHolder > {

   @Override
   protected RecyclerView.ViewHolder createEntityViewHolder(final ViewGroup viewGroup, final int i)
   {
      // Passing the parent with attachToRoot false lets the parent supply layout parameters while
      // leaving it to RecyclerView to attach the view.
      LayoutInflater vi = ( LayoutInflater ) viewGroup.getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
      View v = vi.inflate( R.layout.recent_web_item, viewGroup, false );
      return new RecentWebViewHolder( v );
   }

   @Override
   public void onBindViewHolder( final RecyclerView.ViewHolder holder, int position )
   {
      // Only type 0 rows are bound, and for them the adapter position is used directly as the
      // index into items.
      if ( getItemViewType( position ) != 0 )
      {
         return;
      }
      final RecentWebViewHolder recentWebHolder = ( RecentWebViewHolder ) holder;

      final RecentWebPage webPage = this.items.get( position );
      // The base binding runs first, so the page-specific icon settings below are applied after
      // it.
      bindEntityViewHolder( recentWebHolder, position );
      // Shows the page thumbnail, whose file path the store keeps as the page title; setEnabled
      // greys out rows that are disabled.
      recentWebHolder.icon.setImageURI(Uri.parse(webPage.getPageTitle()));
      recentWebHolder.icon.setEnabled(webPage.isEnabled());
   }
}
