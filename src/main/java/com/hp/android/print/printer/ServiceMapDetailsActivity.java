/*
 * Shows details for one service printer, which arrives as a serialized CombinedPrinter extra: its
 * name, network name, formatted distance and icon, plus optional address entries and an optional
 * legal link. Tapping the basic-info block sends ACTION_SERVICE_SELECTED as a local broadcast with
 * all of this activity's extras and finishes, which lets ServiceMapActivity take the selection.
 * The legal block opens ServiceDisclaimerActivity with a copy of the same intent. onCreate reads
 * the printer before the three bind steps run, because each of them uses it.
 */
package com.hp.android.print.printer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hp.android.print.R;
import com.hp.android.print.printer.manager.CombinedPrinter;
import com.hp.android.print.utils.ActivityLauncher;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.print.utils.DistanceUtils;
import com.hp.android.print.utils.ImageLoader;
import com.hp.android.services.analytics.AnalyticsIntents;
import com.hp.eprint.ppl.data.service.IntentAddressInfo;
import com.hp.eprint.ppl.data.service.IntentAddressInfoEntry;

import java.util.ArrayList;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ServiceMapDetailsActivity extends Activity {
	
	private LayoutInflater inflater;
	/**
	 * The starting intent. Its extras are forwarded in both click paths.
	 */
	private Intent intent;
	private CombinedPrinter printer;
	private View doneButton;
	
	private final View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Every extra is forwarded, not only the printer, so the receiver in
			// ServiceMapActivity also gets anything else the map passed in, such as DATA_ARRAY.
			case R.id.service_map_details_ctn_service_basic_info:
				// Send a broadcast to the Map Activity so that it will know which printer was selected
				LocalBroadcastManager.getInstance(ServiceMapDetailsActivity.this)
						.sendBroadcast(new Intent(ServiceMapActivity.ACTION_SERVICE_SELECTED).putExtras(intent.getExtras()));
				ServiceMapDetailsActivity.this.finish();
				break;
			case R.id.service_map_details_ctn_legal:
				// Copying the intent keeps all its extras; only the component changes to the
				// disclaimer screen.
				Intent disclaimerIntent = new Intent(intent);
				disclaimerIntent.setComponent(new ComponentName(ServiceMapDetailsActivity.this, ServiceDisclaimerActivity.class));
				Intent googleAnalyticsIntent = AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_PRINTERS_SERVICE_MAP_LOCATION_DETAIL_LEGAL);
				ServiceMapDetailsActivity.this.startService(googleAnalyticsIntent);
				disclaimerIntent.putExtra("HasShadowBackground", false);
				ActivityLauncher.launch(ServiceMapDetailsActivity.this, disclaimerIntent);
				break;
			}
		}
	};

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        DialogUtils.initialize(this);
		setContentView(R.layout.service_map_details);
		
		inflater = getLayoutInflater();
		
		intent = getIntent();
		// Must be set before bindPrinterInfo, addAddressEntries and showLegalLink, since all three
		// dereference it.
		printer = (CombinedPrinter) intent.getSerializableExtra("com.hpeprint.intent.extra.PRINTER_SERIALIZED");

        bindPrinterInfo();
        addAddressEntries();
        showLegalLink();
        
		doneButton = findViewById(R.id.service_map_btn_done);
		doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Done closes the screen without broadcasting, so the map receives no selection.
                ServiceMapDetailsActivity.this.finish();
            }
        });

        startService(AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_PRINTERS_SERVICE_MAP_LOCATION_DETAIL));
	}

	private void bindPrinterInfo() {
		String name = printer.getModel();
		String netName = printer.getNetName();
		float distance = printer.getDistance();
		String serviceIconUrl = printer.getIcon();
		ImageView serviceIcon  = (ImageView) findViewById(R.id.service_map_details_img_service_icon);
        // The default icon is shown until a remote image replaces it, and stays when there is no
        // URL.
        serviceIcon.setImageResource(R.drawable.list_icon);
        if (serviceIconUrl != null) {
            List<Drawable> drawables = new ArrayList<Drawable>();
            // The base icon drawable is handed to the loader together with the URL and the target
            // view.
            Drawable drawable = this.getResources().getDrawable(R.drawable.directorysearch_service_base_icon);
            drawables.add(drawable);
            ImageLoader.getInstance().displayImage(serviceIconUrl, serviceIcon, drawables);
        }

		TextView serviceNameTextView = (TextView) findViewById(R.id.service_map_details_lbl_service_name);
		serviceNameTextView.setText(name);

		TextView serviceDisplayTextView = (TextView) findViewById(R.id.service_map_details_lbl_service_display);
		serviceDisplayTextView.setText(netName);
		
	    TextView serviceDistanceTextView = (TextView) findViewById(R.id.service_map_details_lbl_distance_short);
		String formattedDistance =  DistanceUtils.formatDistance(distance, false);
		serviceDistanceTextView.setText(formattedDistance);
        // Only this block triggers the selection broadcast.
        findViewById(R.id.service_map_details_ctn_service_basic_info).setOnClickListener(clickListener);
	}

    private View createAddressView(IntentAddressInfoEntry entry) {
        // Inflated with a null root, so the XML root's layout params are not kept, and addView
        // gives the view the LinearLayout's default params.
        View v = inflater.inflate(R.layout.service_map_details_address, null);

        TextView title = (TextView) v.findViewById(R.id.service_map_details_address_lbl_title);
        title.setText(entry.getLabel());
        TextView content = (TextView) v.findViewById(R.id.service_map_details_address_lbl_content);
        content.setText(entry.getContent());

        return v;
    }

    /**
     * Without address info, neither the get-there title nor any address rows appear. When present,
     * the rows are added in the order the entries are returned.
     */
    private void addAddressEntries() {
        IntentAddressInfo addressInfo = printer.getIntentAddressInfo();
        if (addressInfo != null) {
        	showGetThereTitle();
            LinearLayout addressDetailsTable = (LinearLayout) findViewById(R.id.service_map_details_ctn_address);
            for (IntentAddressInfoEntry entry : addressInfo.getEntries()) {
                View addressView = createAddressView(entry);
                addressDetailsTable.addView(addressView);
            }
        }
    }
    
	private void showLegalLink() {
		// The legal block becomes visible and clickable only when the directory has at least one
		// disclaimer. Otherwise it keeps its layout visibility and has no listener.
		if( !printer.getDirectory().getDisclaimers().getList().isEmpty()){
			View legal = findViewById(R.id.service_map_details_ctn_legal);
			legal.setVisibility(View.VISIBLE);
            legal.setOnClickListener(clickListener);
		}
	}

	private void showGetThereTitle() {
		String title = printer.getAddressTitle();
		// Falls back to the cGetThere string when the printer has no address title.
		title = title != null ? title : getString(R.string.cGetThere);
		TextView getThereTitle = (TextView)findViewById(R.id.service_map_details_lbl_get_there);
		getThereTitle.setVisibility(View.VISIBLE);
		getThereTitle.setText(title);
		// The divider stroke is shown together with the title.
		findViewById(R.id.service_map_details_img_stroke_get_there).setVisibility(View.VISIBLE);
	}

}
