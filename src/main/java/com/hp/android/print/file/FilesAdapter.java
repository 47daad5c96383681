/*
 * Binds a list of file items to rows, reusing recycled rows through a view holder kept in the tag
 * and filling each row from the item's name, subtitle and thumbnail. isEnabled decides row state
 * from the item's thumbnail, emptiness and the shared InternetController. getView turns that state
 * into a dimmed title and image and, for disabled non-empty non-PDF rows, a touch handler that
 * warns about the missing connection. The selected position is stored here and pushed to the row's
 * CustomLinearLayout on each bind, so callers set it and then ask for a redraw.
 */
package com.hp.android.print.file;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.hp.android.print.R;
import com.hp.eprint.utils.InternetController;
import com.hp.eprint.utils.Util;
import com.hp.eprint.views.CustomLinearLayout;

import java.util.List;

@SuppressLint("NewApi")
public class FilesAdapter<T extends FileItem> extends ArrayAdapter<T> {

    protected static final float ALPHA_VALUE_ENABLED_FLOAT = 1.0f;
    protected static final float ALPHA_VALUE_DISABLED_FLOAT = 0.3f;
    protected static final int ALPHA_VALUE_ENABLED = 255;
    protected static final int ALPHA_VALUE_DISABLED = 100;
    /**
     * Positions start at zero, so -1 leaves every row unselected.
     */
    public static final int NONE_SELECTED = -1;
    
    public static int STYLE_LIGHT = 1;
    public static int STYLE_DARK =2;

    protected final int style;
    private LayoutInflater mLayoutInflater;
    protected List<T> items;
    private int selectedPosition = NONE_SELECTED;
    protected int singleItemLayout = 0;
    private boolean isTitleBold = true;
    
    public FilesAdapter(final Context context, final List<T> items, final int style) {
        // Resource id 0 is passed because getView here inflates singleItemLayout itself.
        super(context, 0, items);
        this.style = style;
        this.items = items;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        singleItemLayout = R.layout.listview_item_file_browser;
    }
    
    public void setIsTitleBold(boolean isBold){
        isTitleBold = isBold;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final ViewHolder holder;
        // A fresh row looks up its three views once and stores them in the tag; a recycled row
        // reads them back.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(singleItemLayout, null);
            holder = new ViewHolder();
            holder.titleLabel = (TextView) convertView.findViewById(R.id.list_item_file_icon_lbl_title);
            holder.subtitleLabel = (TextView) convertView.findViewById(R.id.list_item_file_icon_lbl_summary);
            holder.fileImg = (ImageView) convertView.findViewById(R.id.list_item_file_icon_img_thumb);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final FileItem item = items.get(position);
        holder.titleLabel.setText(item.getName());
        if(isTitleBold){
            holder.titleLabel.setTypeface(Typeface.DEFAULT_BOLD);
        }
        holder.subtitleLabel.setText(item.getSubtitle());
        holder.fileImg.setImageResource(item.getThumbId());
        
        int alpha = Integer.valueOf(ALPHA_VALUE_ENABLED);
        float alphaFloat = FilesAdapter.ALPHA_VALUE_ENABLED_FLOAT;
        if (!isEnabled(position)) {
            alpha = ALPHA_VALUE_DISABLED;    
        } 
        if(isEnabled(position)){
        	alphaFloat = FilesAdapter.ALPHA_VALUE_ENABLED_FLOAT;
        }
        else{
        	alphaFloat = FilesAdapter.ALPHA_VALUE_DISABLED_FLOAT;
        }
        // Offline, a non-empty doc, ppt, xls or others-type item is disabled; such rows get the
        // warning handler, and every other row has it cleared so a recycled view does not keep it.
        if (!item.isEmpty() && !isEnabled(position) && 
        		item.getThumbId() != R.drawable.ic_menu_files_pdf) {
            convertView.setOnTouchListener(mDocumentDisabledTouch);
        } else { // clear the touch listener
            convertView.setOnTouchListener(null);
        }
        // Image alpha is the integer 255 or 100, while the title uses the float 1.0 or 0.3.
        Util.setImageAlpha(holder.fileImg, alpha);
        holder.titleLabel.setEnabled(isEnabled(position));
        holder.titleLabel.setAlpha(alphaFloat);
        final boolean isSelected = (getSelectedPosition() == position);
        ((CustomLinearLayout) convertView).setCustomSelected(isSelected);
        return convertView;
    }
    
    /**
     * Consumes every touch on the row by returning true; on ACTION_UP it shows the connection
     * toast only if the device is still offline.
     */
    private View.OnTouchListener mDocumentDisabledTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (MotionEvent.ACTION_UP == event.getAction()) {
                if(!InternetController.getInstance().hasInternet()){
                    Toast.makeText(getContext(), R.string.cInternetConnectionRequired, Toast.LENGTH_LONG).show();
                }
            }
            return true;
        }
    };
    
    protected class ViewHolder {
        TextView titleLabel;
        TextView subtitleLabel;
        ImageView fileImg;
    }

    /**
     * A row is enabled when its item is non-empty and either its thumbnail is not doc, ppt, xls or
     * others, or there is internet; e.g. a non-empty pdf row stays enabled offline while an xls
     * row does not.
     */
    @Override
    public boolean isEnabled(final int position) {
        final FileItem item = items.get(position);
        return (((item.getThumbId() != R.drawable.ic_menu_files_doc
                	&& item.getThumbId() != R.drawable.ic_menu_files_ppt
                	&& item.getThumbId() != R.drawable.ic_menu_files_xls
                	&& item.getThumbId() != R.drawable.ic_menu_files_others
                ) || InternetController.getInstance().hasInternet())
                && item.isEmpty() == false );
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(final int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }
}
