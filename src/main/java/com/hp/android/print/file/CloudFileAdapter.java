/*
 * Adapts a list of FileItem entries for display, giving each a subtitle and loading its icon
 * resource into the row through Picasso.
 */
package com.hp.android.print.file;

import android.annotation.SuppressLint;
import android.content.Context;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;
import com.squareup.picasso.Picasso;

import java.util.List;

@SuppressLint("NewApi") public class CloudFileAdapter extends FileItemAdapter<FileItem> {
  
  public CloudFileAdapter(Context context, List<FileItem> items) {
    super(context, items);
  }

  public CloudFileAdapter(Context context, List<FileItem> items, int theme) {
    super(context, items, theme);
  }

  @Override
  protected String getItemSubtitle(FileItem item) {
    // Files show their size text; other items that report isEmpty show the no-supported-files
    // string, and the rest show the count string formatted with getChildCount, e.g. 3.
    return item.isFile() ?  item.getSizeText() : item.isEmpty() ?
        getContext().getString(R.string.cNoSupportedFiles) : 
          getContext().getString(R.string.cNumberFiles,item.getChildCount());
    
  }

  @Override
  protected void bindExtras(FileViewHolder holder, FileItem item) {

    // Picasso loads the icon asynchronously into the holder's icon view.
    Picasso.with(EprintApplication.getAppContext()).
      load(item.getIconResource()).into(holder.iconView);
    
  }
  
  
}
