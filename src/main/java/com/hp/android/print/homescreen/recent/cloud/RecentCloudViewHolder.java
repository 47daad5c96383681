/*
 * Holds the views of one recent cloud file row: name, file icon and provider icon. They are looked
 * up by id once, when the holder is built, so that binding code reaches them without searching the
 * layout again.
 */
package com.hp.android.print.homescreen.recent.cloud;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.hp.android.print.R;
import com.hp.android.print.homescreen.recent.EntityViewHolder;
import com.hp.android.print.homescreen.recentfiles.RecentFileEntry;
import com.hp.eprint.views.AlphaImageView;

public class RecentCloudViewHolder extends EntityViewHolder< RecentFileEntry >
{
   public TextView       attachmentName;
   public AlphaImageView attachmentIcon;
   public ImageView      cloudIcon;

   public RecentCloudViewHolder( final View v )
   {
      super( v );
      // Each cast assumes the inflated layout has a view of that type under the id; an id missing
      // from the layout leaves the field null.
      this.attachmentIcon = (AlphaImageView) v.findViewById( R.id.attachment_icon );
      this.cloudIcon = ( ImageView ) v.findViewById( R.id.recent_cloud_icon );
      this.attachmentName = (TextView) v.findViewById( R.id.attachment_name );
   }

}
