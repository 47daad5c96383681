/*
 * Holds the icon view of a recent web page row, found by id when the holder is built; this
 * constructor leaves title unassigned.
 */
package com.hp.android.print.homescreen.recent.web;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.hp.android.print.R;
import com.hp.android.print.homescreen.recent.EntityViewHolder;
import com.hp.android.print.webbrowser.history.RecentWebPage;

public class RecentWebViewHolder extends EntityViewHolder< RecentWebPage >
{
   public TextView   title;
   public ImageView  icon;

   public RecentWebViewHolder( final View v )
   {
      super( v );
      this.icon = ( ImageView ) v.findViewById( R.id.web_icon );
   }

}
