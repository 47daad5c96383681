/*
 * Extends GridView so the adapter can supply a header that spans the whole first row. setAdapter
 * wraps any adapter in HeaderWrapperAdapter. When the adapter implements HeaderProvider, the
 * wrapper adds headerCount leading positions: position 0 holds a container with the header, and
 * the rest hold invisible spacers of the header's height. After each measure, onMeasure sets
 * headerCount to the column count, so the header row always fills exactly one grid row. The header
 * container measures to the grid's inner width, wider than one cell, and child clipping is kept
 * off so that it can draw across the other columns.
 */
package com.hp.android.print.preview.menu;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

public class PrintSettingsGridView extends GridView {
    public interface HeaderProvider {
        /**
         * Creates a header view for the grid adapter.
         *
         * @return The header view or null if no header is available.
         */
        View createHeaderView(ViewGroup parent);

        /**
         * @return true if the adapter has a header view.
         */
        boolean hasHeader();
    }

    private static class NullHeaderProvider implements HeaderProvider {
        @Override
        public View createHeaderView(ViewGroup parent) {
            return null;
        }

        @Override
        public boolean hasHeader() {
            return false;
        }
    }

    /**
     * Shifts every wrapped position by headerCount when a header exists and passes calls straight
     * through when none does. Cached header and spacer views are dropped on any structural notify
     * so they are rebuilt.
     */
    private static class HeaderWrapperAdapter implements Filterable, WrapperListAdapter {
        private final HeaderProvider headerProvider;
        private final ListAdapter wrappedAdapter;
        private final Set<DataSetObserver> observers = new HashSet<DataSetObserver>();
        /**
         * Starts at 1 and is reset to the column count on each grid measure.
         */
        private int headerCount = 1;
        private ViewWidthFrameLayout headerContainer;
        private View spacerView;
        private final DataSetObserver wrappedObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                // Changes in the wrapped data keep the cached header, while invalidation below
                // drops it.
                HeaderWrapperAdapter.this.notifyChanged(false);
            }

            @Override
            public void onInvalidated() {
                super.onInvalidated();
                HeaderWrapperAdapter.this.notifyInvalidated(true);
            }
        };

        private HeaderWrapperAdapter(@NonNull
        final ListAdapter wrappedAdapter) {
            this.wrappedAdapter = wrappedAdapter;
            headerProvider = wrappedAdapter instanceof HeaderProvider ? (HeaderProvider) wrappedAdapter : new NullHeaderProvider();
        }

        /**
         * The container holds the grid itself as its width source.
         */
        private ViewWidthFrameLayout createHeaderContainer(ViewGroup parent) {
            final ViewWidthFrameLayout container = new ViewWidthFrameLayout(parent);
            container.addView(headerProvider.createHeaderView(container));
            return container;
        }

        void setHeaderCount(final int headerCount) {
            // Only a real change in column count triggers a refresh, so repeated measures with the
            // same count cause no notification loop.
            if (this.headerCount != headerCount) {
                this.headerCount = headerCount;
                if (headerProvider.hasHeader()) {
                    notifyChanged(true);
                }
            }
        }

        void notifyInvalidated(final boolean doNotify) {
            for (final DataSetObserver observer : observers) {
                observer.onInvalidated();
            }
            if (doNotify) {
                headerContainer = null;
                spacerView = null;
            }
        }

        @Override
        public boolean areAllItemsEnabled() {
            return !headerProvider.hasHeader() && wrappedAdapter.areAllItemsEnabled();
        }

        /**
         * Example: with 3 columns and a header, wrapped item 0 is grid position 3.
         */
        int toAdapterPosition(final int gridIndex) {
            return headerProvider.hasHeader() ? gridIndex + headerCount : gridIndex;
        }

        void notifyChanged(final boolean doNotify) {
            for (final DataSetObserver observer : observers) {
                observer.onChanged();
            }
            if (doNotify) {
                headerContainer = null;
                spacerView = null;
            }
        }

        @Override
        public int getCount() {
            // Example: 3 columns and 10 wrapped items give 13 positions.
            return headerProvider.hasHeader() ? headerCount + wrappedAdapter.getCount() : wrappedAdapter.getCount();
        }

        @Override
        public Filter getFilter() {
            return null;
        }

        @Override
        public Object getItem(final int position) {
            if (headerProvider.hasHeader()) {
                if (position >= headerCount) {
                    return wrappedAdapter.getItem(position - headerCount);
                }
                return null;
            }
            return wrappedAdapter.getItem(position);
        }

        @Override
        public long getItemId(final int position) {
            if (headerProvider.hasHeader()) {
                if (position >= headerCount) {
                    return wrappedAdapter.getItemId(position - headerCount);
                }
                // Header and spacer positions have no item and report id -1.
                return -1L;
            }
            return wrappedAdapter.getItemId(position);
        }

        @Override
        public int getItemViewType(final int position) {
            if (headerProvider.hasHeader()) {
                if (position < headerCount) {
                    // Spacers get a type one past the wrapped types, so recycled spacers are never
                    // handed to the wrapped adapter.
                    return position == 0 ? AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER : wrappedAdapter.getViewTypeCount();
                }
                return wrappedAdapter.getItemViewType(position - headerCount);
            }
            return wrappedAdapter.getItemViewType(position);
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            final View result;
            if (headerProvider.hasHeader()) {
                if (position < headerCount) {
                    if (headerContainer == null) {
                        // Created lazily and cached until the next structural notify, so every
                        // pass reuses the same header view.
                        headerContainer = createHeaderContainer(parent);
                    }
                    if (position == 0) {
                        result = headerContainer;
                    } else {
                        // Create a filler for the space taken up by the header for
                        // this column. This preserves the grid functionality we get
                        // by default.
                        spacerView = convertView != null ? convertView : new View(parent.getContext());
                        spacerView.setVisibility(View.INVISIBLE);
                        // Before the header is laid out its height is 0, so spacers built then
                        // have no minimum height.
                        spacerView.setMinimumHeight(headerContainer.getHeight());
                        result = spacerView;
                    }
                } else {
                    result = wrappedAdapter.getView(position - headerCount, convertView, parent);
                }
            } else {
                result = wrappedAdapter.getView(position, convertView, parent);
            }
            return result;
        }

        @Override
        public int getViewTypeCount() {
            final int viewTypeCount;
            if (headerProvider.hasHeader()) {
                // Example: 2 wrapped types with 3 columns give 1 + 2 + 1 = 4, with one slot each
                // for the header and the spacer type. With 1 column there are no spacers, so that
                // extra slot is left out.
                viewTypeCount = 1 + wrappedAdapter.getViewTypeCount() + (headerCount > 1 ? 1 : 0);
            } else {
                viewTypeCount = wrappedAdapter.getViewTypeCount();
            }
            return viewTypeCount;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return wrappedAdapter;
        }

        @Override
        public boolean hasStableIds() {
            return wrappedAdapter.hasStableIds();
        }

        @Override
        public boolean isEmpty() {
            // A grid with a header is never empty, even with no wrapped items.
            return !headerProvider.hasHeader() && wrappedAdapter.isEmpty();
        }

        @Override
        public boolean isEnabled(final int position) {
            if (headerProvider.hasHeader()) {
                // Header and spacer cells can never be clicked.
                return position >= headerCount && wrappedAdapter.isEnabled(position - headerCount);
            }
            return wrappedAdapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(final DataSetObserver observer) {
            if (observer != null) {
                // The wrapper subscribes to the wrapped adapter only when the first observer
                // arrives. Because observers form a set, the same observer registered twice is
                // stored once.
                if (observers.isEmpty()) {
                    wrappedAdapter.registerDataSetObserver(wrappedObserver);
                }
                observers.add(observer);
            }
        }

        @Override
        public void unregisterDataSetObserver(final DataSetObserver observer) {
            if (observer != null) {
                final int size = observers.size();
                // The size taken before removal is 1 only if that removal left the set empty,
                // which is when the wrapper unsubscribes from the wrapped adapter.
                if (observers.remove(observer) && size == 1) {
                    wrappedAdapter.unregisterDataSetObserver(wrappedObserver);
                }
            }
        }
    }

    private static class ViewWidthFrameLayout extends FrameLayout {
        /**
         * The grid is held only weakly; once it is collected, measuring falls back to the given
         * spec.
         */
        private final WeakReference<View> viewRef;

        public ViewWidthFrameLayout(final View view) {
            super(view.getContext());
            viewRef = new WeakReference<View>(view);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            final View view = viewRef.get();
            if (view != null) {
                // Example: a grid measured at 600 px with 16 px padding on each side gives a 568
                // px header, keeping the original measure mode.
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(view.getMeasuredWidth() - view.getPaddingLeft() - view.getPaddingRight(), MeasureSpec.getMode(widthMeasureSpec));
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }

    public PrintSettingsGridView(final Context context) {
        super(context);
        disableClipChildren();
    }

    public PrintSettingsGridView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        disableClipChildren();
    }

    public PrintSettingsGridView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        disableClipChildren();
    }

    /**
     * Returns the caller's own adapter from under the wrapper, or null for a null grid or missing
     * adapter.
     */
    public static ListAdapter getUnwrappedAdapter(final GridView gridView) {
        ListAdapter listAdapter = gridView != null ? gridView.getAdapter() : null;
        if (listAdapter instanceof WrapperListAdapter) {
            listAdapter = ((WrapperListAdapter) listAdapter).getWrappedAdapter();
        }
        return listAdapter;
    }

    private void disableClipChildren() {
        // Calls super directly because the override below ignores every request.
        super.setClipChildren(false);
    }

    /**
     * The position is an index in the caller's own adapter; with 3 columns and a header, 0 selects
     * grid position 3.
     */
    public void selectPosition(final int position) {
        final ListAdapter listAdapter = getAdapter();
        if (listAdapter != null) {
            // This assumes the adapter is always the wrapper set by setAdapter; any other adapter
            // would throw here. The bounds check and setSelection both use the shifted position.
            final int adapterPosition = ((HeaderWrapperAdapter) listAdapter).toAdapterPosition(position);
            if (adapterPosition >= 0 && adapterPosition < listAdapter.getCount()) {
                setSelection(adapterPosition);
            }
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // The column count is read after super.onMeasure, because that call resolves it, including
        // for auto-fit layouts.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final ListAdapter listAdapter = getAdapter();
        if (listAdapter != null) {
            ((HeaderWrapperAdapter) listAdapter).setHeaderCount(getNumColumns());
        }
    }

    @Override
    public void setAdapter(final ListAdapter adapter) {
        // A null adapter clears the grid without wrapping.
        super.setAdapter(adapter != null ? new HeaderWrapperAdapter(adapter) : null);
    }

    @Override
    public void setClipChildren(final boolean clipChildren) {
        // Ignored so that clipping stays disabled.
    }
}
