/*
 * Binds a list of FileNode items to recycled list rows. Rows whose icon marks an online-only type
 * are greyed out while offline, and touches on them are blocked. One position can be highlighted
 * as selected. getView reuses the ItemViewHolder stored in the row's tag, applies typefaces, and
 * hands text and icon to bindViewHolder. It then sets opacity, the touch listener and the
 * selection state from isEnabled and selectedPosition. Subclasses may override getItemLayout,
 * createViewHolder and bindViewHolder, but the holder must still be an ItemViewHolder because
 * getView casts the tag.
 */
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
import com.hp.android.print.utils.Logger;
import com.hp.eprint.utils.AndroidUtils;
import com.hp.eprint.utils.InternetController;
import com.hp.eprint.views.CustomLinearLayout;

import java.util.List;

@SuppressLint("NewApi")
public class FileBrowserAdapter<T extends FileNode> extends ArrayAdapter<T> {
  /**
   * Marks that no row is highlighted, since no real position is -1.
   */
  public static final int NO_SELECTION = -1;
  /**
   * Image opacities use the 0 to 255 scale of AndroidUtils.setImageOpacity, while the text alphas
   * use the 0 to 1 float scale of View.setAlpha.
   */
  public static final int OPAQUE_ALPHA = 255;
  protected static final float ENABLED_ALPHA = 1.0f;
  public static final int DISABLED_ALPHA_INT = 100;
  protected static final float DISABLED_ALPHA = 0.3f;

  public static int VIEW_MODE_LIST = 1;
  public static int VIEW_MODE_GRID = 2;

  protected List<T> items;

  /**
   * getView compares this against each position to set the custom selected state.
   */
  private int selectedPosition = NO_SELECTION;
  
  private LayoutInflater inflater;
  private boolean boldTitles = true;

  public FileBrowserAdapter(Context context, List<T> items) {
    super(context, 0, items);
    this.items = items;
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  public int getSelectedPosition() {
    return selectedPosition;
  }

  protected int getItemLayout(T item) {
    return R.layout.listview_item_file_browser;
  }

  /**
   * ViewHolder pattern to cache widgets, used in {@link #getView(int, View, ViewGroup)}.
   *
   * @param view
   * @return the view holder associated with the given view.
   */
  @NonNull protected ItemViewHolder createViewHolder(View view, T item) {
    // If the layout lacks an id, that field stays null, and getView uses titleView, summaryView
    // and iconView without checks.
    ItemViewHolder holder = new ItemViewHolder();
    holder.titleView = (TextView) view.findViewById(R.id.list_item_file_icon_lbl_title);
    holder.summaryView = (TextView) view.findViewById(R.id.list_item_file_icon_lbl_summary);
    holder.iconView = (ImageView) view.findViewById(R.id.list_item_file_icon_img_thumb);
    holder.switcher = (ViewFlipper) view.findViewById(R.id.list_item_file_icon_switcher);
    holder.thumbnailView = (ImageView) view.findViewById(R.id.list_item_image_thumbnail);
    holder.progressBar = (ProgressBar) view.findViewById(R.id.folder_progress);
    return holder;
  }

  /**
   * The new highlight only appears when getView next runs for the affected rows.
   */
  public void setSelectedPosition(int position) {
    this.selectedPosition = position;
  }

  protected void bindViewHolder(ItemViewHolder holder, T item) {
    holder.titleView.setText(item.getName());
    holder.summaryView.setText(item.getPath());
    holder.iconView.setImageResource(item.getIconId());
  }

  public void setBoldTitles(boolean isBoldTitles) {
    boldTitles = isBoldTitles;
  }



  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    T item = items.get(position);

    View view = null;
    ItemViewHolder holder = null;

    // The holder is stored as the view tag, so recycled rows skip the findViewById lookups.
    if (convertView == null) {
      // we should create the view and its holder
      view = inflater.inflate(getItemLayout(item), null);
      holder = createViewHolder(view, item);
      Logger.info("getViewHolder","Created new viewHolder");
      view.setTag(holder);
    } else {
      // the view exists and we should get the holder
      Logger.info("getViewHolder","Got viewHolder from tag");

      view = convertView;
      holder = (ItemViewHolder) convertView.getTag();
    }

    // Only the title typeface depends on boldTitles; the summary always gets the light typeface.
    if(boldTitles){
      holder.titleView.setTypeface(DialogUtils.getBoldTypeface());
    }
    holder.summaryView.setTypeface(DialogUtils.getLightTypeface());

    bindViewHolder(holder, item);

    // An enabled row gets image opacity 255 and text alpha 1.0, and a disabled row gets 100 and
    // 0.3.
    int imageOpacity = isEnabled(position) ? OPAQUE_ALPHA : DISABLED_ALPHA_INT;
    float textAlpha = isEnabled(position) ? ENABLED_ALPHA : DISABLED_ALPHA;
    
    // Selected items are disabled by isEnabled but still get no blocking listener. The listener is
    // cleared explicitly so a recycled view does not keep one from an earlier row.
    if (item.isSelected() || isEnabled(position)) {
      view.setOnTouchListener(null);
    } else {
      view.setOnTouchListener(offlineTouchListener);
    }

    AndroidUtils.setImageOpacity(holder.iconView, imageOpacity);
    holder.titleView.setEnabled(isEnabled(position));
    holder.titleView.setAlpha(textAlpha);

    // Every item layout root must be a CustomLinearLayout, or this cast throws ClassCastException.
    boolean isSelected = (getSelectedPosition() == position);
    
    ((CustomLinearLayout)view).setCustomSelected(isSelected);

    return view;
  }
  
  
  @Override
  public boolean isEnabled(int position) {
    // A row is disabled when its item is selected, or when its icon marks an online-only type and
    // InternetController reports no connection. For example, an unselected doc item gives false
    // offline and true online.
    T item = items.get(position);
    // The icon is compared against these drawables to mark types that can only be handled online.
    boolean notSupported = item.getIconId() == R.drawable.ic_menu_files_doc
        || item.getIconId() == R.drawable.ic_menu_files_ppt
        || item.getIconId() == R.drawable.ic_menu_files_xls
        || item.getIconId() == R.drawable.ic_menu_files_others;
    boolean enabled = !notSupported || InternetController.getInstance().hasInternet();
    return enabled ?  !item.isSelected():false;
  }
  
  public class ItemViewHolder {
      public TextView titleView;
      public TextView summaryView;
      public ImageView iconView;
      public ViewFlipper switcher;
      public ImageView thumbnailView;
      public ProgressBar progressBar;
    }
  
  /**
   * Installed only on disabled, unselected rows, this returns true so every touch is consumed and
   * no click reaches the list. On ACTION_UP it shows the toast only if still offline.
   */
  private View.OnTouchListener offlineTouchListener = new View.OnTouchListener() {

    @Override
    public boolean onTouch(View v, MotionEvent event) {
      if (event.getAction() == MotionEvent.ACTION_UP) {
        if ( !InternetController.getInstance().hasInternet()) {
          Toast.makeText(getContext(), R.string.cInternetConnectionRequired, Toast.LENGTH_LONG)
              .show();
        }
      }
      return true;
    }
  };
  
}
