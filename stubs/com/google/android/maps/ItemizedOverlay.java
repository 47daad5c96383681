// Stand-in for com.google.android.maps.ItemizedOverlay of the old Google Maps add-on library, which no registry serves.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/** An overlay of items that the subclass creates by index; populate() reads them in. */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
    private final Drawable defaultMarker;
    private final List<Item> items = new ArrayList<Item>();
    private int lastFocusedIndex = -1;
    private Item focus;

    public ItemizedOverlay(Drawable defaultMarker) {
        this.defaultMarker = defaultMarker;
    }

    /** Sets the drawable's bounds so its bottom centre lies on the item's point. */
    protected static Drawable boundCenterBottom(Drawable drawable) {
        if (drawable != null) {
            int width = drawable.getIntrinsicWidth();
            int height = drawable.getIntrinsicHeight();
            drawable.setBounds(-width / 2, -height, width - width / 2, 0);
        }
        return drawable;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    protected final void populate() {
        items.clear();
        int size = size();
        for (int i = 0; i < size; i++) {
            items.add(createItem(i));
        }
    }

    public Item getItem(int position) {
        return items.get(position);
    }

    protected void setLastFocusedIndex(int lastFocusedIndex) {
        this.lastFocusedIndex = lastFocusedIndex;
    }

    public int getLastFocusedIndex() {
        return lastFocusedIndex;
    }

    public Item getFocus() {
        return focus;
    }

    public void setFocus(Item item) {
        // Only records it; no redraw or focus-change listener follows, unlike the library.
        focus = item;
        lastFocusedIndex = item == null ? -1 : items.indexOf(item);
    }

    /** Called when the item at index is tapped. */
    protected boolean onTap(int index) {
        // Never called here, as taps aren't detected; the library calls it when an item is
        // touched.
        return false;
    }

    public Drawable getDefaultMarker() {
        return defaultMarker;
    }
}
