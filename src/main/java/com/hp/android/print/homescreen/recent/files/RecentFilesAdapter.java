/*
 * Turns RecentFileItem objects into RecyclerView rows. createEntityViewHolder inflates
 * recent_file_item into a RecentFileViewHolder. onBindViewHolder fills in the icon, name and
 * enabled look of entity rows from the items list of the base EntityAdapter.
 */
package com.hp.android.print.homescreen.recent.files;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.hp.android.print.R;
import com.hp.android.print.file.FileUtils;
import com.hp.android.print.homescreen.recent.EntityAdapter;

public class RecentFilesAdapter extends EntityAdapter<RecentFileItem, RecentFileViewHolder> {

    /**
     * Maps a category to a drawable: PDF, DOC, XLS and PPT each have their own icon, and every
     * other category gets the generic one; a null category would throw in the switch.
     */
    private int getIconResource(FileUtils.FileCategory type) {
        int res;
        switch (type) {
            case PDF:
                res = R.drawable.ic_menu_files_pdf;
                break;
            case DOC:
                res = R.drawable.ic_menu_files_doc;
                break;
            case XLS:
                res = R.drawable.ic_menu_files_xls;
                break;
            case PPT:
                res = R.drawable.ic_menu_files_ppt;
                break;
            default:
                res = R.drawable.ic_menu_files_others;
                break;
        }
        return res;
    }

    @Override
    protected RecyclerView.ViewHolder createEntityViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot false, the RecyclerView adds the row itself, and parent is still used
        // to resolve the layout params.
        View rootView = inflater.inflate(R.layout.recent_file_item, parent, false);
        return new RecentFileViewHolder(rootView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);

        // Only rows of view type 0 are cast to RecentFileViewHolder and filled; rows of other
        // types are left to what bindEntityViewHolder alone does not cover.
        if (viewType == 0) {
            RecentFileViewHolder entityHolder = (RecentFileViewHolder) holder;
            RecentFileItem item = items.get(position);

            bindEntityViewHolder(entityHolder, position);

            entityHolder.icon.setImageResource(getIconResource(item.getFileType()));
            entityHolder.nameView.setText(item.getFileName());
            // A disabled item still shows, but both views are drawn disabled; the fragment
            // disables non-PDF files while offline.
            entityHolder.icon.setEnabled(item.isEnabled());
            entityHolder.nameView.setEnabled(item.isEnabled());
        }
    }
}
