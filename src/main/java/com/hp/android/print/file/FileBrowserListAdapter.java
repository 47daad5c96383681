/*
 * Backs a file-picker list: each row shows one File from a list supplied at construction. getView
 * reuses or inflates a row layout and caches its child views in a ViewHolder kept in the row's
 * tag. It fills in the name, then picks the rest by file type. A directory gets a folder icon and
 * is scanned through FileSystemTools; if the scan finds nothing it is dimmed and shows a message,
 * otherwise it is shown at full opacity. Any other file shows its own icon and a formatted size.
 * getFileAddress is a standalone path helper that the row code does not call.
 */
package com.hp.android.print.file;

import android.app.Activity;
import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;
import com.hp.android.print.utils.Log;

import java.io.File;
import java.util.ArrayList;

/**
 * Custom adapter to populate a ListView with files and folders
 * 
 */
public class FileBrowserListAdapter extends BaseAdapter {

	private static final String TAG = FileBrowserListAdapter.class.getName();
	/**
	 * Opacity levels for a row: 1.0 is normal, and 0.50 dims a folder with nothing supported in
	 * it.
	 */
	private static final float ALPHA_ENABLED = 1.00f;
    private static final float ALPHA_DISABLED = 0.50f;

	
	private ArrayList<File> fileList;	
	private LayoutInflater inflater;
	
	public FileBrowserListAdapter(Activity context, ArrayList<File> pFileList,boolean pShowSize )
	{
		// Creates a layout inflater for later use
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A null list becomes an empty one, so getCount returns 0 instead of throwing. A non-null
		// list is kept by reference, not copied, so the caller's later changes to it reach the
		// adapter.
		fileList = (pFileList == null) ? new ArrayList<File>() : pFileList;
	}
	
	@Override
	public int getCount() {
		return fileList.size();
	}

	@Override
	public Object getItem(int position) {
		return fileList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are simply positions, so an id is only meaningful for the current list contents.
		return position;
	}

	/**
     * Getter method to obtain the folder address given a filepath
     * @param _filePath path of the file
     * @return String regarding the address of the file (directory containing the file)
     */
    public String getFileAddress( String _filePath ){
        String returnString = null;
        // Null or very short input (under 3 characters) is logged and gives null.
        if (_filePath == null || _filePath.length() < 3)
        {
            Log.e(TAG, "RegexTools::getFileAddress error filePath is null");
        }
        else{
            // Cuts at the last separator, dropping the name, e.g. "/sdcard/docs/a.pdf" gives
            // "/sdcard/docs".
            returnString = _filePath.substring(0, _filePath.lastIndexOf(File.separator));
        }
            
        return returnString;
    }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled row is reused only if it carries a holder in its tag; otherwise the layout is
		// inflated and its children looked up once and cached in the tag.
		if (convertView == null || (ViewHolder)convertView.getTag() == null) {
			convertView = inflater.inflate(R.layout.file_browser_row, null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.filebrowser_file_filename);
			holder.size = (TextView) convertView.findViewById(R.id.filebrowser_file_filesize);
			holder.image = (ImageView) convertView.findViewById(R.id.filebrowser_file_icon);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		if (holder == null) {
			Log.e(TAG, "FileBrowser.ListAdapter::getView holder is null ");
			return convertView;
		}
		
		// Obtains the file object for the current row
		File file = fileList.get(position);		
		holder.name.setText(file.getName());    // Sets the filename
		// The dimming animation goes on this inner layout, not on the row view itself.
		LinearLayout lBase = (LinearLayout)convertView.findViewById(R.id.ll_base_cell);
			if (file.isDirectory()) {
			    
			    // This local list hides the adapter's field of the same name; only its size is
			    // used, to decide whether the folder holds anything supported.
			    ArrayList<File> fileList = FileSystemTools.scanDirContents(file);
			    
				holder.image.setImageResource(R.drawable.ic_menu_files_folder); // Sets folder icon
				
				// For an empty folder the message is shown and the row is made clickable. A
				// clickable row view handles its own touches, so the list's item-click listener
				// does not fire for it.
				if(fileList.size() == 0){
                    holder.size.setVisibility(View.VISIBLE);	
                    holder.size.setText(R.string.cNoSupportedFiles);
                    convertView.setClickable(true);
                    // A zero-length animation with fill-after sets the end opacity at once and
                    // keeps it. Every branch starts one, so a recycled row never keeps the opacity
                    // of the item it showed before.
                    AlphaAnimation anim = new AlphaAnimation(ALPHA_ENABLED, ALPHA_DISABLED);
                    anim.setDuration(0l);
                    anim.setFillAfter(true);
                    lBase.startAnimation(anim);
                }
                else{
                    holder.size.setVisibility(View.GONE);
                    convertView.setClickable(false);
                    AlphaAnimation anim = new AlphaAnimation(ALPHA_DISABLED, ALPHA_ENABLED);
                    anim.setDuration(0l);
                    anim.setFillAfter(true);
                    lBase.startAnimation(anim);
                }
			}
			else {
				// The icon is chosen from the file name through FileSystemTools; the size is
				// formatted into human-readable units using the application context.
				holder.image.setImageResource(FileSystemTools.getFileIcon(file.getName())); // Sets file icon
				holder.size.setText(Formatter.formatFileSize(EprintApplication.getAppContext(), file.length()));
                holder.size.setVisibility(View.VISIBLE);
                convertView.setClickable(false);
                AlphaAnimation anim = new AlphaAnimation(ALPHA_DISABLED, ALPHA_ENABLED);
                anim.setDuration(0l);
                anim.setFillAfter(true);
                lBase.startAnimation(anim);
			}
		
		return convertView;
	}
	
	/**
	 * This class aims to avoid repeated calls to findViewById
	 */
	private class ViewHolder {
		public ImageView image;	
		public TextView name, size;
	}
}
