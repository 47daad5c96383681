/*
 * Backs a drop-down list of history strings and narrows it as the user types. The constructor
 * copies the given entries into items, which getCount, getItem and getView read, and setItems
 * replaces them wholesale. The filter copies items into allItems on its first pass and matches
 * against that copy, then publishResults overwrites items with the matches so only those rows
 * show. Each row is one TextView inflated from a single layout and cached in a ViewHolder.
 */
package com.hp.android.print.webbrowser;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;
import com.hp.android.print.utils.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class HistoryAdapter extends ArrayAdapter implements Filterable {

    private static final int DEFAULT_VIEW_TYPE = 0;
    private static final String TAG = HistoryAdapter.class.getName();
    /**
     * Rows currently shown; replaced by setItems and by each published filter result.
     */
    private final ArrayList<String> items = new ArrayList<>();
    private LayoutInflater inflater;
    /**
     * Null until the first filter pass, then a fixed copy of items from that moment; setItems does
     * not update it.
     */
    private ArrayList<String> allItems;

    public HistoryAdapter(Context context, int resource, int textViewResourceId, List entries
    ) {
        super(context, resource, textViewResourceId, entries);
        String format = String.format(context.getString(R.string.cHistoryNumber), (entries.size()));

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The super constructor gets the same list, but count and row queries are answered from
        // this copy.
        items.addAll(entries);
        notifyDataSetChanged();

    }

    public String getEntry(int position) {
        return items.get(position);
    }

    public void setItems(List<String> entries) {
        items.clear();
        items.addAll(entries);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @NonNull
    @Override
    public Filter getFilter() {
        return new Filter() {

            // Reused by this filter instance and cleared at the start of each pass, so matches
            // from an earlier constraint do not linger.
            private ArrayList<String> matches = new ArrayList<>();

            public String toText(Object o) {
                return (String) o;
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                return toText(resultValue);
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                Logger.info(TAG, "Filtering history by " + constraint);

                matches.clear();
                FilterResults filterResults = new FilterResults();
                // Taken lazily so the first pass captures the unfiltered list; later passes then
                // search the full set even though items has been narrowed to earlier matches.
                if (allItems == null) {
                    allItems = new ArrayList<>(items);
                }

                // A null or empty constraint restores the whole copy.
                if (TextUtils.isEmpty(constraint)) {
                    filterResults.count = allItems.size();
                    filterResults.values = allItems;
                } else {
                    for (String item : allItems) {
                        CharSequence title = constraint.toString().replace(EprintApplication.getAppContext().getString(R.string.http_protocol), "");
                        constraint = title.toString().replace("www", "");
                        // Lower-casing both sides with Locale.US makes the match case-insensitive
                        // under fixed casing rules.
                        if (item.toLowerCase(Locale.US).contains(constraint.toString().toLowerCase(Locale.US))) {
                            matches.add(item);
                        }
                    }
                    filterResults.count = matches.size();
                    filterResults.values = matches;
                }
                return filterResults;

            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                items.clear();
                // Results whose values are not a collection leave the list empty.
                if (results.values instanceof Collection) {
                    items.addAll((Collection) results.values);
                }
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public Object getItem(int position) {
        // Delegates to items, so positions refer to the filtered rows, not to the list passed to
        // the super constructor.
        return getEntry(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return DEFAULT_VIEW_TYPE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);

        Logger.info("HISTORY ADAPTER:", "getView " + position + " " + convertView + " type = " + type);

        ViewHolder viewHolder;
        // A row is built only when no recycled view is given; recycled rows carry their ViewHolder
        // in the tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();

            // The default type is the only case, since getItemViewType returns it for every
            // position and getViewTypeCount is 1.
            switch (type) {
                case DEFAULT_VIEW_TYPE:
                    convertView = inflater.inflate(R.layout.history_drop_down, parent, false);
                    viewHolder.text = (TextView) convertView.findViewById(R.id.history_item);
                    break;
            }

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.text.setText(items.get(position));
        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    public static class ViewHolder {
        TextView text;
    }
}
