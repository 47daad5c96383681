/*
 * Turns RecentPhoto items into thumbnail rows. It inflates recent_photo_item for each holder and,
 * on bind, builds a Picasso request for the photo file and passes it to the base adapter's
 * loadThumbnail.
 */
package com.hp.android.print.homescreen.recent.photos;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;
import com.hp.android.print.homescreen.recent.EntityAdapter;
import com.squareup.picasso.Picasso;

public class RecentPhotosAdapter extends EntityAdapter<RecentPhoto, RecentPhotoViewHolder> {
    @Override
    protected RecyclerView.ViewHolder createEntityViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(R.layout.recent_photo_item, parent, false);
        return new RecentPhotoViewHolder(rootView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);

        // Only view type 0 rows hold a RecentPhotoViewHolder and get an image; other rows are left
        // untouched here.
        if (viewType == 0) {
            RecentPhotoViewHolder entityHolder = (RecentPhotoViewHolder) holder;

            bindEntityViewHolder(entityHolder, position);

            RecentPhoto item = items.get(position);

            // Uses the application context rather than the row's, so the request is not tied to
            // one activity.
            Picasso picasso = Picasso.with(EprintApplication.getAppContext());

            // The file: prefix makes Picasso read the path as a local file, so a path /x/y.jpg
            // becomes file:/x/y.jpg.
            loadThumbnail(entityHolder.thumbnail, picasso.load("file:" + item.getPath()));
        }
    }
}
