/*
 * Feeds CloudAccount rows to a ListView. Each row shows the account's provider title, mini icon
 * and username, and the row equal to the selected account is highlighted. Both the list and the
 * selection are replaced from outside, and each change calls notifyDataSetChanged so visible rows
 * are rebound.
 */
package com.hp.android.print.cloudproviders;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.hp.android.print.R;
import com.hp.eprint.views.CustomLinearLayout;

import java.util.List;

public class CloudProviderAdapter extends BaseAdapter {
	private final Activity activity;
	private List<CloudAccount> accounts;
	/**
	 * Compared with equals in getView. Null means no row is highlighted.
	 */
	private CloudAccount selectedAccount = null;

	public CloudProviderAdapter(Activity activity, List<CloudAccount> accounts) {
		this.activity = activity;
		this.accounts = accounts;
	}
	
	public CloudAccount getSelectedAccount(){
		return selectedAccount;
	}
	
	public void setSelectedAccount(CloudAccount selectedAccount){
		this.selectedAccount = selectedAccount;
		this.notifyDataSetChanged();
	}
	
	public void setAccounts(List<CloudAccount> providers){
		this.accounts = providers;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Dereferences accounts directly, so a list must be set before the adapter is attached to
		// a view.
		return accounts.size();
	}

	@Override
	public Object getItem(int position) {
		return accounts.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it changes whenever the list changes order.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		final CloudAccount provider = accounts.get(position);

		// Recycled rows keep their old content, so every field below is set on each call to
		// overwrite the previous account's values.
		if (convertView == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			view = inflater.inflate(R.layout.cloud_item, parent, false);
		}
		
		// Requires the root of cloud_item to be a CustomLinearLayout; otherwise the cast throws.
		CustomLinearLayout itemContainer = (CustomLinearLayout) view;
		// Set selected state if required
		itemContainer.setCustomSelected(provider.equals(selectedAccount));

		// Get TextView and ImageView references and set
		// description/image
		TextView txtTitle = (TextView) view.findViewById(R.id.cloud_title);
		TextView txtDescription = (TextView) view
				.findViewById(R.id.cloud_description);
		ImageView imgImage = (ImageView) view.findViewById(R.id.cloud_img);
		txtTitle.setText(provider.getProvider().titleRes);
		txtDescription.setText(provider.getAccountUsername());
		imgImage.setImageResource(provider.getProvider().miniIconRes);

		return view;
	}
}
