/*
 * Supplies a list of copy counts, one row per number starting at minCopies, and highlights the
 * selected row. On a tap it updates the selection, redraws the list and reports the value through
 * the callback.
 */
package com.hp.android.print.preview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.hp.android.print.R;

public class CopyPickerAdapter extends BaseAdapter {

	public interface CopyPickerAdapterCallback {
		void onCopyValueSelected(Integer value);
	}

	private final CopyPickerAdapterCallback callback;
	private final LayoutInflater layoutInflater;

	private Integer minCopies = 1;
	private Integer maxCopies = 99;
	private Integer selectedCopyValue;

	public CopyPickerAdapter(final Context context, final CopyPickerAdapterCallback callback, final Integer minCopies,
			final Integer maxCopies) {
		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.callback = callback;
		this.minCopies = minCopies;
		this.maxCopies = maxCopies;
		// Selection starts at the smallest value, so that row is highlighted before any tap.
		setSelectedCopyValue(this.minCopies);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Position 0 maps to minCopies and position n to minCopies + n.
		final Integer value = minCopies + position;
		ViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.preview_listview_item_number_copies, null);
			viewHolder = new ViewHolder();

			viewHolder.tvValue = (TextView) convertView.findViewById(R.id.preview_listview_item_number_copies_tv_value);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.tvValue.setText(value.toString());

		// Each row's root view must be a CustomSelectedFrameLayout for this cast to succeed.
		if (value.equals(getSelectedCopyValue())) {
			((CustomSelectedFrameLayout) convertView).setCustomSelected(true);
		} else {
			((CustomSelectedFrameLayout) convertView).setCustomSelected(false);
		}

		// The listener is set on every bind because a recycled row may now show a different value.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setSelectedCopyValue(value);
				// Rebinds the visible rows so the old highlight clears and the new one appears.
				notifyDataSetChanged();
				callback.onCopyValueSelected(value);
			}
		});

		return convertView;
	}

	public class ViewHolder {
		TextView tvValue;
	}

	@Override
	public int getCount() {
		// The row count is maxCopies itself, so the values shown run from minCopies to minCopies +
		// maxCopies - 1; for example, 2 and 10 give 2 through 11.
		return maxCopies;
	}

	@Override
	public Object getItem(int position) {
		return minCopies + position;
	}

	@Override
	public long getItemId(int position) {
		return position + 1;
	}

	public Integer getSelectedCopyValue() {
		return selectedCopyValue;
	}

	public void setSelectedCopyValue(Integer selectedCopyValue) {
		this.selectedCopyValue = selectedCopyValue;
	}
}
