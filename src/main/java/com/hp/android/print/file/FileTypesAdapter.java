/*
 * Lists file-type entries with the row binding of FilesAdapter, choosing a light or dark row
 * layout from the style and dimming the titles of rows that isEnabled rejects.
 */
package com.hp.android.print.file;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.hp.android.print.R;

import java.util.List;

public class FileTypesAdapter<T extends FileItem> extends FilesAdapter<T> {

    public FileTypesAdapter(final Context context, final List<T> items, final int style) {
        super(context, items, style);
        // Any style other than STYLE_LIGHT gets the dark layout; this runs after the parent
        // constructor set the light one, and rows are inflated only later in getView, so this
        // choice takes effect.
        if (style == STYLE_LIGHT) {
            singleItemLayout = R.layout.listview_item_file_browser;
        } else {
            singleItemLayout = R.layout.listview_item_file_browser_dark;
        }
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        
        final View view = super.getView(position, convertView, parent);
        final ViewHolder holder = (ViewHolder) view.getTag();
        float alphaFloat = FilesAdapter.ALPHA_VALUE_ENABLED_FLOAT;
		if (!isEnabled(position)) {
            alphaFloat = FilesAdapter.ALPHA_VALUE_DISABLED_FLOAT;
        } 
        holder.titleLabel.setAlpha(alphaFloat);
        view.setTag(holder);
        return view;
    }
}
