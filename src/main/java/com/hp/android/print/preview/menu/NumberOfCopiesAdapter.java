/*
 * Supplies the copy-count list, one row per number starting at minValue, and keeps track of the
 * chosen number. getView reuses recycled rows through a ViewHolder and highlights the row whose
 * value equals the selection. It also gives each row a click handler that stores the new value,
 * redraws the list, and then tells the listener if one is set.
 */
package com.hp.android.print.preview.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.hp.android.print.R;

public class NumberOfCopiesAdapter extends BaseAdapter {
    public interface OnNumberSelectedListener {

        void onNumberSelected(Integer number);
    }

    private Integer minValue = 1;

    private Integer maxValue = 99;

    private final LayoutInflater inflater;

    private Integer selectedValue;

    private OnNumberSelectedListener listener;

    /**
     * min is unboxed when it is passed to setSelectedValue, so a null min throws a
     * NullPointerException here.
     */
    public NumberOfCopiesAdapter(Context context, Integer min, Integer max) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        minValue = min;
        this.maxValue = max;
        setSelectedValue(minValue);
    }

    public Integer getSelectedValue() {
        return selectedValue;
    }

    public void setSelectedValue(final int number) {
        selectedValue = number;
    }

    public void setOnNumberSelectedListener(OnNumberSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // Positions run from 0 to maxValue - 1 and getItem adds minValue to them, so with min 1
        // and max 99 the rows show 1 to 99.
        return maxValue;
    }

    @Override
    public Object getItem(int position) {
        return minValue + position;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions counted from 1.
        return position + 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Integer value = minValue + position;
        final ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.preview_listview_item_number_copies, null);
            holder = new ViewHolder();
            holder.text = (TextView) convertView.findViewById(R.id.preview_listview_item_number_copies_tv_value);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.text.setText(value.toString());

        // This uses equals because boxed Integers outside the small cached range can be distinct
        // objects, so == could miss a match. The row root must be a CustomSelectedFrameLayout, or
        // the casts below throw.
        if (value.equals(getSelectedValue())) {
            ((CustomSelectedFrameLayout) convertView).setCustomSelected(true);
        } else {
            ((CustomSelectedFrameLayout) convertView).setCustomSelected(false);
        }

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setSelectedValue(value);
                // Rebinds the visible rows so the old highlight clears and the new one appears
                // before the listener runs.
                notifyDataSetChanged();

                if (listener != null) {
                    listener.onNumberSelected(value);
                }
            }
        });

        return convertView;
    }

    public class ViewHolder {
        TextView text;
    }
}
