/*
 * Holds the preferred list as an in-memory list of printer-extras bundles and renders each bundle
 * either as a cloud or local printer row or as a PPL service row, reusing the row helpers of
 * AllListAdapter and ServiceListAdapter. The activity feeds it through add, which inserts new
 * printers at the top, appends processing entries and re-sorts by last use, or replaces an
 * existing equal entry with a lookup result. Each row's options button offers removal. Removal
 * drops the item, logs analytics, and informs the activity by local broadcast and
 * PreferredManagerService by a service call.
 */
package com.hp.android.print.printer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;
import com.hp.android.print.utils.PrintUriUtils;
import com.hp.android.print.utils.UiUtils;
import com.hp.android.services.analytics.AnalyticsAPI;
import com.hp.eprint.ppl.data.service.Service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PreferredListAdapter extends BaseAdapter {
	/**
	 * Values returned by getItemViewType. They must stay within 0 to TYPE_MAX_COUNT - 1 for
	 * ListView view recycling to work.
	 */
	private final static int TYPE_CLOUD_PRINTER	= 0;
	private final static int TYPE_PPL_SERVICE	= 1;
	private final static int TYPE_LOCAL_PRINTER	= 2;
	private final static int TYPE_MAX_COUNT		= 3;

	/**
	 * Kept in a field so the Remove click handler can dismiss the dialog that contains it.
	 */
	private AlertDialog mRemovePrinterDialog = null;

	private final List<Bundle> mItems;

	private final Activity mActivity;

	/**
	 * The given list is stored as is, not copied, so the caller and the adapter share it.
	 */
	public PreferredListAdapter(Activity activity, List<Bundle> items) {
		mActivity = activity;
		mItems = items;
	}

	public PreferredListAdapter(Activity activity) {
		this(activity, new ArrayList<Bundle>());
	}

	/**
	 * There are three paths. isNew inserts at index 0 without sorting. A processing bundle is
	 * appended and the whole list sorted by last use, newest first. Any other bundle replaces an
	 * equal existing entry at the same index, but an unavailable result may replace only an entry
	 * that is still processing. Example: an entry that was found and is no longer processing then
	 * receives a not-found bundle; the condition evaluates false and the row stays as it was.
	 */
	public void add(Bundle itemExtras, boolean isNew) {
		if(isNew) {
			mItems.add(0, itemExtras);
			notifyDataSetChanged();
		} else if(itemExtras.getBoolean(PreferredListActivity.EXTRA_PRINTER_PROCESSING)) {
			mItems.add(itemExtras);
			Collections.sort(mItems, new PreferredComparator());
			notifyDataSetChanged();
		} else {
			Bundle b = find(itemExtras);
			if(b != null && 
				(!itemExtras.getBoolean(PreferredListActivity.EXTRA_PRINTER_UNAVAILABLE)
						|| (b.getBoolean(PreferredListActivity.EXTRA_PRINTER_PROCESSING)))) {
				final int index = mItems.indexOf(b);
				mItems.remove(index);
				mItems.add(index, itemExtras);
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * Linear search using PrinterComparator.equals. It returns the stored bundle rather than the
	 * argument, and null for a null argument or when nothing matches.
	 */
	public Bundle find(Bundle itemExtras) {
		if(itemExtras !=null) {
			for(Bundle bundle : mItems) {
				if(PrinterComparator.equals(bundle, itemExtras)) {
					return bundle;
				}
			}
		}
		return null;
	}

	@Override
	public int getItemViewType(int position) {
		// Any category other than CLOUD or PPL, LOCAL included, is rendered as a local printer
		// row.
		String category = mItems.get(position).getString("org.ralvino.intent.extra.PRINTER_CATEGORY");
		if (category.equals("com.hpeprint.intent.category.CLOUD")) {
			return TYPE_CLOUD_PRINTER;
		} else if (category.equals("com.hpeprint.intent.category.PPL")) {
			return TYPE_PPL_SERVICE;
		} else {
			return TYPE_LOCAL_PRINTER;
		}
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_MAX_COUNT;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		AllListAdapter.PrinterView printerViewHolder = null;
		ServiceListAdapter.ServiceView serviceViewHolder = null;
		final int type = getItemViewType(position);

		// Inflating only when convertView is null, and otherwise reading its tag, relies on
		// ListView handing back a view of the same type. getViewTypeCount and getItemViewType
		// provide that.
		if (convertView == null) {
			LayoutInflater inflater = mActivity.getLayoutInflater();
			switch (type) {
			case TYPE_CLOUD_PRINTER:
			case TYPE_LOCAL_PRINTER:
				convertView = inflater.inflate(R.layout.all_list_item, null);
				printerViewHolder = AllListAdapter.getNewPrinterView(convertView);
				convertView.setTag(printerViewHolder);
				break;
			case TYPE_PPL_SERVICE:
				convertView = inflater.inflate(R.layout.service_list_item, null);
				serviceViewHolder = ServiceListAdapter.getNewServiceView(convertView);
				convertView.setTag(serviceViewHolder);
				break;
			}
		} else {
			switch (type) {
			case TYPE_CLOUD_PRINTER:
			case TYPE_LOCAL_PRINTER:
				printerViewHolder = (AllListAdapter.PrinterView) convertView.getTag();
				break;
			case TYPE_PPL_SERVICE:
				serviceViewHolder = (ServiceListAdapter.ServiceView) convertView.getTag();
				break;
			}
		}

		final Bundle bundle = mItems.get(position);
		final Bundle traits = bundle.getBundle("com.hpeprint.intent.extra.PRINTER_TRAITS");

		// Built on every bind, so the Remove action captures this row's position and bundle.
		View.OnClickListener optionsClickListener = new View.OnClickListener() {

			@Override
			public void onClick (View v) {
				mRemovePrinterDialog = UiUtils.showClickableTextDialog(mActivity,
						R.string.cOptions,
						R.string.cRemove,
						new View.OnClickListener() {

							@Override
							public void onClick (View v) {
								// Removes the item at the captured position, then dismisses the
								// dialog and informs the activity and the service about the
								// removed printer.
								mItems.remove(position);
								notifyDataSetChanged();
								mRemovePrinterDialog.dismiss();
								UiUtils.showToast(mActivity, mActivity.getString(R.string.cPrinterRemoved));

								final Intent analyticsTrackIntent = AnalyticsAPI.getNewAnalyticsTrackPage(AnalyticsAPI.AnalyticsURL.URL_PRINTERS_PREFERRED_REMOVED);
								EprintApplication.getAppContext().startService(analyticsTrackIntent);
								removePreferredPrinter(bundle);
					}
				});

				// The REMOVE page is tracked when the options dialog opens, and the REMOVED page
				// only when Remove is tapped.
				final Intent analyticsTrackIntent = AnalyticsAPI.getNewAnalyticsTrackPage(AnalyticsAPI.AnalyticsURL.URL_PRINTERS_PREFERRED_REMOVE);
				EprintApplication.getAppContext().startService(analyticsTrackIntent);
			}
		};

		boolean forceGrayOut = bundle.getBoolean(PreferredListActivity.EXTRA_PRINTER_UNAVAILABLE);
		final boolean isLoading = bundle.getBoolean(PreferredListActivity.EXTRA_PRINTER_PROCESSING);

		switch (type) {
		case TYPE_CLOUD_PRINTER:
		case TYPE_LOCAL_PRINTER:
			AllListAdapter.fillPrinterView(mActivity, printerViewHolder, bundle, optionsClickListener);
			break;
		case TYPE_PPL_SERVICE:
			ServiceListAdapter.fillServiceView(serviceViewHolder, bundle, traits, optionsClickListener);
			// A PPL service is also grayed when it does not support the file types of the URIs in
			// the activity's intent. It stays enabled only if supportsFileTypes returns true and
			// the entry is not unavailable.
			forceGrayOut = !new Service(bundle).supportsFileTypes(PrintUriUtils.getUrisFromIntent(mActivity.getIntent())) || forceGrayOut;
			break;
		}

		// Rows still processing are grayed as well as unavailable ones.
		UiUtils.grayOutElement(convertView, forceGrayOut || isLoading);

		return convertView;
	}

	/**
	 * The same intent is first sent as a local broadcast, which reaches PreferredListActivity's
	 * remove receiver. It is then made explicit with setClass and started on
	 * PreferredManagerService.
	 */
	private void removePreferredPrinter(Bundle printerExtras) {
		Intent printerRemovedIntent = new Intent("com.hpeprint.intent.action.REMOVE_PREFERRED_PRINTER");
		printerRemovedIntent.putExtras(printerExtras);
		LocalBroadcastManager.getInstance(mActivity).sendBroadcast(printerRemovedIntent);

		printerRemovedIntent.setClass(mActivity, PreferredManagerService.class);
		mActivity.startService(printerRemovedIntent);
	}

	private final class PreferredComparator implements Comparator<Bundle> {

		@Override
		public int compare(Bundle object1, Bundle object2) {
			long sort1 = object1.getLong("com.hpeprint.intent.extra.PRINTER_LAST_TIME_USED");
			long sort2 = object2.getLong("com.hpeprint.intent.extra.PRINTER_LAST_TIME_USED");

			// Sorts newest last-used time first. A missing key reads as 0, so such entries sort
			// last. Comparing the values instead of subtracting them avoids long overflow.
			return sort1 > sort2 ? -1 : (sort2 > sort1 ? 1 : 0);
		}
	}

	public void clear() {
		mItems.clear();
	}
}
