/*
 * Adapter over FileNode items that picks a light or dark row layout from its theme value and dims
 * the titles of disabled rows.
 */
package com.hp.android.print.file;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.hp.android.print.R;

import java.util.List;

public class ThemedFileAdapter<T extends FileNode> extends FileBrowserAdapter<T> {
    private final int theme;

    public ThemedFileAdapter(Context context, List<T> objects, int theme) {
        super(context, objects);
        this.theme = theme;
    }

    @Override
    protected int getItemLayout(T item) {
        // Any theme value other than FileBrowserAdapter.VIEW_MODE_LIST selects the dark layout.
        return theme == FileBrowserAdapter.VIEW_MODE_LIST
                ? R.layout.listview_item_file_browser : R.layout.listview_item_file_browser_dark;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        ItemViewHolder holder = (ItemViewHolder) view.getTag();
        // Enabled rows must be reset to alpha 1, because a recycled view may still carry 0.3 from
        // a disabled row.
        float alpha = isEnabled(position) ? 1f : 0.3f;
        holder.titleView.setAlpha(alpha);
        view.setTag(holder);
        return view;
    }

}
