package com.hp.android.print.file;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.hp.android.print.R;
import com.hp.android.print.utils.DialogUtils;
import com.hp.eprint.utils.AndroidUtils;
import com.hp.eprint.utils.InternetController;
import com.hp.eprint.views.CustomLinearLayout;

import java.util.List;

/**
 * Base list adapter for FileItems. It handles view recycling, themed layouts, the selection
 * highlight, and dimming of rows that cannot be opened.
 */
@SuppressLint("NewApi")
public abstract class FileItemAdapter<T extends FileItem> extends ArrayAdapter<T> {

    /** Constant for no selection. */
    public static final int NO_SELECTION = -1;
    /** Constant for full opaqueness. */
    public static final int OPAQUE_ALPHA = 255;
    /** Text alpha when the item is enabled. */
    protected static final float ENABLED_ALPHA = 1f;
    /** Icon opacity when the item is disabled. */
    public static final int DIMMED_OPACITY = 100;
    /** Constant for translucency when the item is disabled. */
    protected static final float DIMMED_ALPHA = 0.3f;

    /** The light theme colors. */
    public static int THEME_LIGHT = 1;
    /** The dark theme colors. */
    public static int THEME_DARK = 2;

    protected final List<? extends T> items;
    private LayoutInflater inflater;
    private int theme;
    private int selectedPosition = NO_SELECTION;
    private boolean titleTypefaceEnabled = true;
    /**
     * This listener is used to remove the oddness affect of making a list item
     * disabled. If an item is disabled, it is very translucent. A user might
     * still tap on the item. To fix the anomaly, the touch listener is only
     * enabled when the item is disabled.
     */
    private View.OnTouchListener disabledTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if (MotionEvent.ACTION_UP == event.getAction() && !InternetController.getInstance()
                    .hasInternet()) {

                Toast.makeText(getContext(), R.string.cInternetConnectionRequired,
                        Toast.LENGTH_LONG).show();
            }

            // Returning true consumes the event even when no message is shown.
            return true;

        }
    };

    /**
     * Initialize the adapter and use the light theme by default.
     * 
     * @param context the application context.
     * @param items the items.
     */
    public FileItemAdapter(Context context, List<T> items) {
        this(context, items, THEME_LIGHT);
    }

    /**
     * Initialize the file picker adapter.
     * 
     * @param context the application context.
     * @param items the items in the adapter.
     * @param theme the theme colors to use for the given theme. The only values
     * are {@code THEME_LIGHT} and {@code THEME_DARK}.
     */
    public FileItemAdapter(Context context, List<T> items, int theme) {
        super(context, 0, items);
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.theme = theme;
    }

    public int getLayoutResource() {
        // Any theme other than THEME_LIGHT uses the dark layout.
        return theme == THEME_LIGHT ? R.layout.listview_item_file_browser
                : R.layout.listview_item_file_browser_dark;
    }

    /**
     * Build a view holder from the inflated view. Can assume that
     * {@code view.getTag()} returns null at this point.
     * 
     * @param inflatedView the view that has been inflated.
     * @return the view holder.
     */
    @NonNull
    protected FileViewHolder createViewHolder(View inflatedView, T inflatedViewData) {
        FileViewHolder viewHolder = new FileViewHolder();
        viewHolder.titleView = (TextView) inflatedView.findViewById(R.id.list_item_file_icon_lbl_title);
        viewHolder.summaryView = (TextView) inflatedView.findViewById(R.id.list_item_file_icon_lbl_summary);
        viewHolder.iconView = (ImageView) inflatedView.findViewById(R.id.list_item_file_icon_img_thumb);
        viewHolder.switcher = (ViewFlipper) inflatedView
                .findViewById(R.id.list_item_file_icon_switcher);
        viewHolder.thumbnailView = (ImageView) inflatedView
                .findViewById(R.id.list_item_image_thumbnail);
        viewHolder.progressBar = (ProgressBar) inflatedView.findViewById(R.id.folder_progress);
        return viewHolder;
    }

    /**
     * Get the text to display on the second line item.
     * 
     * @param inflatedViewData the view data.
     * @return the text.
     */
    protected String getItemSubtitle(T inflatedViewData) {
        // For directories, the child count can be null if the item was not built from a directory
        // File.
        return inflatedViewData.isFile() ? inflatedViewData.getSizeText()
                : getContext().getString(R.string.cNumberFiles, inflatedViewData.getChildCount());
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    /**
     * Bind values from the view item to the view that was inflated.
     * 
     * @param viewHolder the view holder that was create during an inflate call.
     * @param item the model or view data to use for binding
     */
    protected void bindViewHolder(FileViewHolder viewHolder, T item) {
        viewHolder.titleView.setText(getItemTitle(item));
        viewHolder.summaryView.setText(getItemSubtitle(item));
        bindExtras(viewHolder, item);
    }

    public void setTitleTypefaceEnabled(boolean titleTypefaceEnabled) {
        this.titleTypefaceEnabled = titleTypefaceEnabled;
    }

    /**
     * Get the position of the selected item.
     * 
     * @return the position of the selected item.
     */
    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Get the text to display on the first line item.
     * 
     * @param inflatedViewData the view data.
     * @return the text.
     */
    protected String getItemTitle(T inflatedViewData) {
        return inflatedViewData.getName();
    }

    /**
     * Bind extra details to the view holder. Extra methods like
     * {@code getItemTitle} and {@code getItemSubtitle} are called before this
     * method so they do not need to be overridden.
     * 
     * @param holder the view holder to bind.
     * @param viewData the view data.
     */
    protected abstract void bindExtras(FileViewHolder holder, T viewData);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final T data = items.get(position);
        final FileViewHolder holder;
        final View view;

        if (convertView == null) {
            // Inflated without a parent, so layout parameters from the root of the item XML are
            // not applied.
            view = inflater.inflate(getLayoutResource(), null);
            holder = createViewHolder(view, data);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (FileViewHolder) view.getTag();
        }
        // With the title typeface disabled, a recycled view keeps whatever typeface it had before.
        if (titleTypefaceEnabled) {
            holder.titleView.setTypeface(DialogUtils.getBoldTypeface());
        }
        holder.summaryView.setTypeface(DialogUtils.getLightTypeface());
        bindViewHolder(holder, data);

        final int opacity = isEnabled(position) ? OPAQUE_ALPHA : DIMMED_OPACITY;
        final float textAlpha = isEnabled(position) ? ENABLED_ALPHA : DIMMED_ALPHA;

        // Empty directories get no blocking listener. Only non-empty disabled items, meaning files
        // that need conversion while offline, get the message.
        if (!data.isEmpty() && !isEnabled(position)) {
            view.setOnTouchListener(disabledTouchListener);
        } else {
            view.setOnTouchListener(null);
        }

        AndroidUtils.setImageOpacity(holder.iconView, opacity);
        holder.titleView.setEnabled(isEnabled(position));
        holder.titleView.setAlpha(textAlpha);
        boolean selected = getSelectedPosition() == position;
        // The item layouts must have a CustomLinearLayout at the root, or this cast fails.
        CustomLinearLayout customLayout = (CustomLinearLayout) view;
        customLayout.setCustomSelected(selected);

        return view;
    }

    @Override
    public boolean isEnabled(int position) {

        FileItem dataModel = items.get(position);

        // Enabled when it is a file of a known type that is either not convertible or has
        // internet, or when it is a non-empty directory. Files with an unknown type are always
        // disabled.
        return ((dataModel.isFile() && dataModel.getFileType() != null && (!dataModel.getFileType()
                .isConvertible() || InternetController.getInstance().hasInternet())) || !dataModel
                .isFile()) && (dataModel.isFile() || !dataModel.isEmpty());
    }

    public class FileViewHolder {
        public TextView titleView;
        public TextView summaryView;
        public ImageView iconView;
        public ImageView thumbnailView;
        public ViewFlipper switcher;
        public ProgressBar progressBar;
    }
}
