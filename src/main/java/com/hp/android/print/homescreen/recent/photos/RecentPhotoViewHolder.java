/*
 * Holds the square thumbnail view of one recent-photo row, found once so RecentPhotosAdapter can
 * load images into it on each bind.
 */
package com.hp.android.print.homescreen.recent.photos;

import android.view.View;

import com.hp.android.print.R;
import com.hp.android.print.homescreen.recent.EntityViewHolder;
import com.hp.eprint.views.SquareImageView;

public class RecentPhotoViewHolder extends EntityViewHolder<RecentPhoto> {

    public SquareImageView thumbnail;
    public RecentPhotoViewHolder(View itemView) {
        super(itemView);

        thumbnail = (SquareImageView) itemView.findViewById(R.id.recent_photo_thumbnail);
    }
}
