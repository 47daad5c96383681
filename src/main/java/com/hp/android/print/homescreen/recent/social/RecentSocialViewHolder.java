/*
 * Holds the two views of a social photo tile, the square thumbnail and the provider icon, found by
 * id once when the holder is built.
 */
package com.hp.android.print.homescreen.recent.social;

import android.view.View;
import android.widget.ImageView;

import com.hp.android.print.R;
import com.hp.android.print.homescreen.recent.EntityViewHolder;
import com.hp.android.print.homescreen.recentfiles.RecentFileEntry;
import com.hp.eprint.views.SquareImageView;

public class RecentSocialViewHolder extends EntityViewHolder< RecentFileEntry >
{
   public SquareImageView thumbnail;
   public ImageView       cloudIcon;

   public RecentSocialViewHolder( final View v )
   {
      super( v );
      this.thumbnail = (SquareImageView) v.findViewById( R.id.recent_cloud_item_thumbnail );
      this.cloudIcon = ( ImageView ) v.findViewById( R.id.recent_cloud_icon );
   }

}
