/*
 * Base RecyclerView adapter that holds a list of entities and, while loading is on, appends one
 * loading row after them. getItemViewType is final: it gives that trailing row VIEW_TYPE_LOADING
 * and asks the subclass's getEntityViewType for all other positions. onCreateViewHolder inflates
 * the loading layout itself and hands every other type to createEntityViewHolder. Subclasses bind
 * rows through bindEntityViewHolder, which gives the holder its entity and the shared click
 * listener.
 */
package com.hp.android.print.homescreen.recent;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.hp.android.print.R;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.List;

public abstract class EntityAdapter<T extends Entity, K extends EntityViewHolder<T>> extends
        RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Negative type reserved for the single trailing loading row; the default item type is 0.
     */
    protected static final int VIEW_TYPE_LOADING = -1;

    protected static final int VIEW_TYPE_ITEM = 0;

    private static final int THUMBNAIL_SIZE = 150;

    // listener for item clicks
    public interface OnItemClickListener<T extends Entity> {
        void onItemClick(T item);
    }

    protected OnItemClickListener<T> clickListener;

    private boolean loading = false;

    protected List<T> items = new ArrayList<>();

    protected int getEntityViewType(int position) {
        return VIEW_TYPE_ITEM;
    }

    protected abstract RecyclerView.ViewHolder createEntityViewHolder(ViewGroup parent, int viewType);

    protected void loadThumbnail(ImageView imageView, RequestCreator request) {
        // Every thumbnail is resized to a 150 by 150 square and centre-cropped; if loading fails,
        // the recent_photos_failed drawable is shown.
        request.resize(THUMBNAIL_SIZE, THUMBNAIL_SIZE);
        request.centerCrop();
        request.error(R.drawable.recent_photos_failed);
        request.into(imageView);
    }

    public void setClickListener(OnItemClickListener<T> onItemClickListener) {
        this.clickListener = onItemClickListener;
    }

    protected void bindEntityViewHolder(K holder, int position) {
        holder.setEntity(items.get(position));
        holder.setClickListener(clickListener);
    }

    public void setItems(List<T> items) {
        // Stores the caller's list reference and does not notify the view; callers such as
        // clearAdapter call notifyDataSetChanged themselves.
        this.items = items;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // For example, 4 items while loading gives 5 rows, the last being the loading row.
        return loading ? items.size() + 1 : items.size();
    }

    @Override
    public final int getItemViewType(int position) {
        // With 4 items and loading on, position 4 is the loading row and positions 0 to 3 go to
        // getEntityViewType.
        return (loading && position == items.size()) ? VIEW_TYPE_LOADING : getEntityViewType(position);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // RecyclerView.ViewHolder is abstract, so the loading row uses an empty anonymous
        // subclass.
        return viewType == VIEW_TYPE_LOADING ?  new RecyclerView.ViewHolder(inflater.inflate(R.layout.recent_loading_item, parent, false)) {}
                : createEntityViewHolder(parent, viewType);
    }
}
