/*
 * Feeds the album list. Each row is built from one album in the MediaLoader and shows its name,
 * its image count, a badge with the number of selected images, and a cover thumbnail. One row can
 * be highlighted through setSelectedPosition. Counts and items are read live from the loader on
 * every call, so the list changes as soon as the loader's data does.
 */
package com.hp.android.print.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.hp.android.print.R;
import com.hp.android.print.utils.Logger;
import com.hp.eprint.views.CustomLinearLayout;

public class AlbumRowAdapter extends BaseAdapter {
	
	private static final String TAG = AlbumRowAdapter.class.getName();
	
	private Context context;
	private MediaLoader albums;
	private final LayoutInflater inflater;
	/**
	 * Index of the highlighted row. The value -1 highlights no row.
	 */
	private int selectedPosition;
	
	public AlbumRowAdapter(Context context, MediaLoader albums) {
		
		selectedPosition = -1;
	    this.context = context;
	    this.albums = albums;
	    
	    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public void setSelectedPosition(int position) {
		
		selectedPosition = position;
	}

	@Override
	public int getCount() {
		
		return albums.getAlbumCount();
	}
	
	/**
	 * Returns null while the loader holds no albums, instead of indexing into it.
	 */
	@Override
	public Object getItem(int position) {
		
		if (!albums.isEmpty())
			return albums.getAlbum(position);
		else
			return null;
	}
	
	@Override
	public long getItemId(int position) {
		
		return position;
	}
	
	/**
	 * Reuses a recycled row when one is offered. Otherwise it inflates the row layout with no
	 * parent.
	 */
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	
		View view = null;
		
	    if (convertView == null) {
	    	view = inflater.inflate(R.layout.image_gallery_list_row_layout, null);
	    } else
	    	view = convertView;

	    TextView title = (TextView)view.findViewById(R.id.title);
	    TextView description = (TextView)view.findViewById(R.id.subtitle);
	    ImageView thumb_image = (ImageView)view.findViewById(R.id.list_image);

	    title.setText(albums.getAlbum(position).getBucketName());
	    description.setText(String.valueOf(albums.getAlbum(position).getItemCount()));
	    int selected = albums.getAlbum(position).getSelectedCount();
	    
	    TextView label = (TextView)view.findViewById(R.id.filebrowser_element_selected);

	    // The badge is hidden for zero selected. Otherwise it shows the count as text, for example
	    // "3".
	    if (selected == 0)
	    	label.setVisibility(View.GONE);
	    else {
	    	label.setVisibility(View.VISIBLE);
	    	label.setText(selected + "");
	    }
	    
	    Drawable drawable = null;
	    
	    // Any exception while reading the cover is logged and leaves the drawable null, so a
	    // broken cover never breaks the row.
	    try {
	    	
	    	drawable = albums.getPreview(position).getCoverDrawable();
	    }
	    catch (Exception e) {
			
	    	Logger.warning(TAG, e.getMessage());
		}
	    
	    // With no cover, the bundled broken-thumbnail image is decoded and shown instead.
	    if (drawable == null) {
			Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.broken_thumbnail);
			thumb_image.setImageBitmap(bitmap);
	    } else
	    	thumb_image.setImageDrawable(drawable);
    
	    ((CustomLinearLayout)view).setCustomSelected(selectedPosition == position);
	    return view;
	}
}
