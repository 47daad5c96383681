/*
 * Feeds a list of CloudProviderType values to a list view. Each row shows only that type's icon,
 * and getItem returns the type itself.
 */
package com.hp.android.print.cloudproviders;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.hp.android.print.R;

import java.util.List;

public class CloudServiceAdapter extends BaseAdapter{
	private final Activity activity;
	/**
	 * Kept as given and never replaced, since there is no setter.
	 */
	private final List<CloudProviderType> services;

	public CloudServiceAdapter(Activity activity, List<CloudProviderType> services){
		this.activity = activity;
		this.services = services;
	}
	
	@Override
	public int getCount() {
		return services.size();
	}

	@Override
	public Object getItem(int position) {
		return services.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is simply the position.
		return position;
	}
    
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {	
		View view = convertView;		
		final CloudProviderType provider = services.get(position);

		// Inflates cloud_service_item only when there is no recycled view. The icon is set on
		// every call, so a reused row never keeps the old type's image.
		if (convertView == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			view = inflater.inflate(R.layout.cloud_service_item, parent, false);
		}
		
		ImageView imgImage = (ImageView) view.findViewById(R.id.image);
		imgImage.setImageResource(provider.iconRes);

		return view;
	}

}
