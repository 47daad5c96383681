/*
 * Holds the icon and name views of one recent-file row, looked up once when the holder is made so
 * RecentFilesAdapter can bind them directly.
 */
package com.hp.android.print.homescreen.recent.files;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.hp.android.print.R;
import com.hp.android.print.homescreen.recent.EntityViewHolder;

public class RecentFileViewHolder extends EntityViewHolder<RecentFileItem> {

    public ImageView icon;
    public TextView nameView;

    public RecentFileViewHolder(View itemView) {
        super(itemView);

        // The casts rely on recent_file_item having these ids with these view types.
        icon = (ImageView) itemView.findViewById(R.id.attachment_icon);
        nameView = (TextView) itemView.findViewById(R.id.attachment_name);
    }
}
