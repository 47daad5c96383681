/*
 * Extends EntityAdapter with error rows placed after the items and any loading row, one row per
 * ErrorEntity in the errors list. Any position past the items that is not the loading row gets
 * ERROR_VIEW_TYPE. onBindViewHolder maps it back into the errors list and wires its retry button.
 * Item rows are bound through the base binding followed by the subclass's bindItemViewHolder.
 */
package com.hp.android.print.homescreen.recent;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.hp.android.print.R;

import java.util.ArrayList;
import java.util.List;

public abstract class RemoteEntityAdapter<T extends Entity, K> extends EntityAdapter<T, EntityViewHolder<T>> {

    // error view type
    private static final int ERROR_VIEW_TYPE = -2;

    // listener for retrying a failed load
    public interface OnErrorRetryListener<K> {
        void onRetry(ErrorEntity<K> errorEntity);
    }

    /**
     * getErrors hands out this same list, so changes made through it change the row count; the
     * adapter does not notify on its own.
     */
    private List<ErrorEntity<K>> errors = new ArrayList<>();

    private OnErrorRetryListener<K> errorRetryListener;

    @Override
    protected final int getEntityViewType(int position) {
        // With 3 items and no loading row, positions 0 to 2 go to getEntityType and position 3
        // onward are error rows.
        return position < items.size() ? getEntityType(position) : ERROR_VIEW_TYPE;
    }

    @Override
    protected final RecyclerView.ViewHolder createEntityViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return viewType != ERROR_VIEW_TYPE ? createItemViewHolder(parent, viewType)
                : new ErrorViewHolder(inflater.inflate(R.layout.recent_remote_error, parent, false));
    }

    public List<ErrorEntity<K>> getErrors() {
        return errors;
    }

    public void setErrorRetryListener(OnErrorRetryListener<K> onErrorRetryListener) {
        this.errorRetryListener = onErrorRetryListener;
    }

    protected abstract void bindErrorViewHolder(ErrorViewHolder holder, ErrorEntity<K> error);

    protected abstract int getEntityType(int position);

    protected abstract EntityViewHolder<T> createItemViewHolder(ViewGroup parent, int viewType);

    protected abstract void bindItemViewHolder(EntityViewHolder<T> holder, int position);

    @Override
    public int getItemCount() {
        // For example, 3 items while loading plus 2 errors gives 6 rows.
        return super.getItemCount() + errors.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == ERROR_VIEW_TYPE) {
            ErrorViewHolder errorViewHolder = ((ErrorViewHolder) holder);
            // we can retry
            final ErrorEntity<K> error = errors.get(position - super.getItemCount());
            bindErrorViewHolder(errorViewHolder, error);

            // An unlinked account gets an Update label; every other reason gets Retry.
            if (error.getReason() == FailureReason.ACCOUNT_UNLINKED) {
                errorViewHolder.retryButton.setText(R.string.cUpdate);
            } else {
                errorViewHolder.retryButton.setText(R.string.cRetry);
            }
            errorViewHolder.retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at click time, so one set after binding still receives
                    // the retry.
                    if (errorRetryListener != null) {
                        errorRetryListener.onRetry(error);
                    }
                }
            });
        } else if (getItemViewType(position) != VIEW_TYPE_LOADING) {
            @SuppressWarnings("unchecked")
            EntityViewHolder<T> viewHolder = ((EntityViewHolder<T>) holder);
            // The base binding sets the entity and click listener first, then the subclass fills
            // in the row's own views; loading rows get no binding at all.
            bindEntityViewHolder(viewHolder, position);
            bindItemViewHolder(viewHolder, position);
        }
    }
}
