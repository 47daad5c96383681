/*
 * Wraps a PrintJobInfo so a menu can mark it selected and sort it. Label and icon come from the
 * wrapped item, while ordering uses a priority that selection overrides. Equality and hashing use
 * the wrapped item alone, so selection state and priority never affect lookups.
 */
package com.hp.android.print.preview.menu;

import android.content.Context;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.hp.android.print.job.info.PrintJobInfo;

public class SelectableItem<T extends PrintJobInfo> implements PrintJobInfo, Comparable {

    /**
     * Subtracted from a selected item's priority so it sorts ahead of every unselected one. For
     * example, priority 5 when selected becomes 5 - 2147483646 = -2147483641, which is below any
     * non-negative unselected priority.
     */
    private static final int SELECTED_OFFSET = Integer.MAX_VALUE - 1;

    @NonNull
    public final T item;
    private boolean selected;
    private final int priority;

    public SelectableItem(@NonNull T item, boolean selected, @IntRange(from = 0) int priority) {
        this.item = item;
        this.selected = selected;
        this.priority = priority;
    }

    @Nullable
    static <T extends PrintJobInfo> SelectableItem<T> wrap(@Nullable T item) {
        if (item != null) {
            return new SelectableItem<>(item, false, 0);
        }
        return null;
    }

    @Nullable
    static PrintJobInfo unwrap(@Nullable PrintJobInfo printJobInfo) {
        if ((printJobInfo instanceof SelectableItem)) {
            return ((SelectableItem<?>) printJobInfo).item;
        }
        return printJobInfo;
    }

    @Override
    public int getIconResId() {
        return item.getIconResId();
    }

    public int compareByPriority(@NonNull SelectableItem<T> another) {
        int priority = this.priority - (this.selected ? SELECTED_OFFSET : 0);
        int anotherPriority = another.priority - (another.selected ? SELECTED_OFFSET : 0);
        return Integer.valueOf(priority).compareTo(anotherPriority);
    }

    @Override
    public String getLabel(Context context) {
        return item.getLabel(context);

    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public int compareTo(@NonNull Object another) {
        return compareByPriority((SelectableItem<T>) another);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SelectableItem && ((SelectableItem) o).item.equals(item);
    }

    @Override
    public int hashCode() {
        return item.hashCode();
    }


}
