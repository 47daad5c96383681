/*
 * Row holder that remembers its bound entity and reports it to a click listener. The click handler
 * reads the entity field at tap time, not when the listener is set. As a result, calling setEntity
 * after setClickListener still reports the current entity. A null listener makes taps do nothing.
 */
package com.hp.android.print.homescreen.recent;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/** an entity view holder */
public class EntityViewHolder<T extends Entity> extends RecyclerView.ViewHolder {

    private View view;

    private T entity;

    public EntityViewHolder(final View itemView) {
        super(itemView);
        view = itemView;
    }

    public T getEntity() {
        return entity;
    }

    public void setClickListener(final EntityAdapter.OnItemClickListener<T> listener) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(entity);
                }
            }
        });
    }

    public void setEntity(T entity) {
        this.entity = entity;
    }
}
