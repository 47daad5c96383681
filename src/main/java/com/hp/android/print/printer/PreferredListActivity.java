/*
 * Shows the user's preferred printers in a list and returns the one they pick as the activity
 * result. onCreate lays out the views, registers broadcast receivers and fills a shared adapter
 * from PreferredManagerService's preferred list, then asks that service to look for those
 * printers. Found, not-found, added and removed broadcasts update that adapter and switch which of
 * the list, progress bar and empty container is visible; a later connectivity change clears the
 * adapter and repeats the request. Picking a local printer first fetches its capabilities and
 * merges them into the result before the activity finishes.
 */
package com.hp.android.print.printer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.hp.android.print.R;
import com.hp.android.print.utils.Log;
import com.hp.android.print.utils.NetworkUtils;
import com.hp.android.print.utils.UiUtils;
import com.hp.android.services.analytics.AnalyticsAPI;
import com.hp.eprint.local.operation.wprint.GetCapabilitiesOperation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PreferredListActivity extends Activity {

	private final static String TAG = PreferredListActivity.class.getName();
	private final static String PREFIX = PreferredListActivity.class.getPackage().getName();
	/**
	 * Bundle keys that this activity sets on printer bundles: UNAVAILABLE marks a printer that was
	 * not found or whose network is down, and PROCESSING marks one that is still being looked for.
	 */
	protected final static String EXTRA_PRINTER_UNAVAILABLE = PREFIX + ".extra.PRINTER_UNAVAILABLE";
	protected final static String EXTRA_PRINTER_PROCESSING = PREFIX + ".extra.PRINTER_PROCESSING";

	/**
	 * The first connectivity notification received after registering is ignored
	 */
	private boolean mConnectivityNotificationReceived;

	private View mCtnEmptyList;
	private ListView mLstPrinters;
	private ProgressBar mPgbLoading;

	private PreferredListAdapter mPreferredListAdapter;

	private final ConnectivityChangedReceiver mConnectivityChangedReceiver = new ConnectivityChangedReceiver();
    private final IntentFilter mConnectivityChangedFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    private final PreferredPrinterFoundReceiver mPreferredPrinterFoundReceiver = new PreferredPrinterFoundReceiver();
    private final PreferredPrinterNotFoundReceiver mPreferredPrinterNotFoundReceiver = new PreferredPrinterNotFoundReceiver();
    private final PrinterFoundReceiver mPrinterFoundReceiver = new PrinterFoundReceiver();
    private final PrinterAddedReceiver mPrinterAddedReceiver = new PrinterAddedReceiver();
    private final PrinterRemovedReceiver mPrinterRemovedReceiver = new PrinterRemovedReceiver();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		UiUtils.adjustScreenOrientation(this);
        setContentView(R.layout.preferred_list);
		// Must run before registerReceivers and requestPreferredList, because the receivers and
		// the request both use the list, progress bar and adapter assigned here.
		setupViewControls();
		registerReceivers();

		requestPreferredList();
	}

	private void setupViewControls() {
		mLstPrinters = (ListView) findViewById(R.id.preferred_list_lst_printers);
		mPreferredListAdapter = new PreferredListAdapter(this);
        mLstPrinters.setAdapter(mPreferredListAdapter);
        mLstPrinters.setOnItemClickListener(mItemClickListener);
        mPgbLoading = (ProgressBar) findViewById(R.id.preferred_list_pgb_loading);
        mCtnEmptyList = findViewById(R.id.preferred_list_ctn_empty_list);
	}

	private void registerReceivers() {
        registerReceiver(mPreferredPrinterFoundReceiver,
                new IntentFilter("com.hpeprint.intent.action.PREFERRED_PRINTER_FOUND"));
        registerReceiver(mPreferredPrinterNotFoundReceiver,
                new IntentFilter("com.hpeprint.intent.action.PREFERRED_PRINTER_NOT_FOUND"));
        registerReceiver(mPrinterAddedReceiver,
                new IntentFilter("com.hpeprint.intent.action.ADD_PREFERRED_PRINTER"));
        // Removal is heard only through LocalBroadcastManager, so only in-process broadcasts reach
        // it, and onDestroy must unregister it through the same manager.
        LocalBroadcastManager.getInstance(this).registerReceiver(mPrinterRemovedReceiver,
                new IntentFilter("com.hpeprint.intent.action.REMOVE_PREFERRED_PRINTER"));
        // An intent matches only if every category it carries is in this filter, so a
        // printer-found broadcast with a category outside getCategories never reaches the
        // receiver.
        IntentFilter printerFoundFilter = new IntentFilter("org.ralvino.intent.action.PRINTER_FOUND");
        for(String category : getCategories()) {
        	printerFoundFilter.addCategory(category);
        }
        registerReceiver(mPrinterFoundReceiver, printerFoundFilter);
        registerReceiver(mConnectivityChangedReceiver, mConnectivityChangedFilter);
    }

	/**
	 * Builds a new list on each call; registerReceivers adds these categories to the printer-found
	 * filter, so changing this list changes which broadcasts are heard.
	 */
	protected List<String> getCategories() {
		List<String> categories = new ArrayList<String>();
		categories.add("com.hpeprint.intent.category.CLOUD");
        categories.add("com.hpeprint.intent.category.LOCAL");
        categories.add("com.hpeprint.intent.category.PPL");
        return categories;
	}

	/**
	 * With no preferred printer, this only swaps the progress bar for the empty container.
	 * Otherwise each saved bundle is shown as processing and FIND_PREFERRED_PRINTER goes to the
	 * service, whose answers come back through the receivers below.
	 */
	private void requestPreferredList() {
		if(!PreferredManagerService.hasPreferredPrinter()) {
			mPgbLoading.setVisibility(View.GONE);
			mCtnEmptyList.setVisibility(View.VISIBLE);
		} else {
			PreferredList preferredList = PreferredManagerService.getPreferredList();
			for(Bundle printerPreferredBundle : preferredList.getIntentBundles()) {
				// setPrintersToOffline clears this flag again when the search fails for that
				// printer's category.
				printerPreferredBundle.putBoolean(EXTRA_PRINTER_PROCESSING, true);
				addListItem(printerPreferredBundle, false);
			}

			Intent printerQueryIntent = new Intent(this, PreferredManagerService.class);
			printerQueryIntent.setAction("com.hpeprint.intent.action.FIND_PREFERRED_PRINTER");
			startService(printerQueryIntent);
		}
	}

	/**
	 * The first call while the list is GONE swaps the progress bar and empty container for the
	 * list. Only new items get a find check for duplicates; all other items go straight to
	 * adapter.add.
	 */
	private void addListItem(Bundle printerExtras, boolean isNew) {
		if(mLstPrinters.getVisibility() == View.GONE) {
			mPgbLoading.setVisibility(View.GONE);
			mCtnEmptyList.setVisibility(View.GONE);
			mLstPrinters.setVisibility(View.VISIBLE);
		}
		if(isNew) {
			/** 
			 * isNew flag is for when user adds a printer to preferred list
			 * and not just listening to the preferred list printer query
			 */
			if(mPreferredListAdapter.find(printerExtras) == null) {
				mPreferredListAdapter.add(printerExtras, isNew);
			}
		} else {
			mPreferredListAdapter.add(printerExtras, isNew);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Each receiver registered in registerReceivers is unregistered here, the removed receiver
		// through LocalBroadcastManager, to match how it was registered.
		unregisterReceiver(mPreferredPrinterFoundReceiver);
        unregisterReceiver(mPreferredPrinterNotFoundReceiver);
        unregisterReceiver(mPrinterFoundReceiver);
        unregisterReceiver(mPrinterAddedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mPrinterRemovedReceiver);
        unregisterReceiver(mConnectivityChangedReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Reports how many items the list holds at each resume; on the first resume, this is the
		// number of saved bundles that requestPreferredList has just added.
		final Intent analyticsIntent = AnalyticsAPI.getNewAnalyticsTrackPage(AnalyticsAPI.AnalyticsURL.URL_PRNTERS_PREFERRED_NUMBER.getValue(), mLstPrinters.getCount());
		startService(analyticsIntent);
	}

	/**
	 * Only printers already in the adapter are updated, so found broadcasts for printers outside
	 * the preferred list are dropped.
	 */
	private void addIfExists(Bundle printerBundle) {
		if(mPreferredListAdapter.find(printerBundle) != null) {
			addListItem(printerBundle, false);
		}
	}

	/**
	 * Example: with types [LOCAL], only LOCAL items are marked unavailable and not processing, and
	 * CLOUD and PPL items are left as they are. An item with no category never matches. One
	 * notifyDataSetChanged after the loop redraws all changes.
	 */
	private void setPrintersToOffline(List<String> types) {
		for(int i = 0; i < mPreferredListAdapter.getCount(); i++) {
			final Bundle b = (Bundle) mPreferredListAdapter.getItem(i);
			final String category = b.getString("org.ralvino.intent.extra.PRINTER_CATEGORY");
			if(types.contains(category)) {
				b.putBoolean(EXTRA_PRINTER_UNAVAILABLE, true);
				b.putBoolean(EXTRA_PRINTER_PROCESSING, false);
			}
		}
		mPreferredListAdapter.notifyDataSetChanged();
	}

	private final class PreferredPrinterFoundReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final Bundle printerBundle = intent.getExtras();
			// A broadcast without extras reports a failed search; on a mobile network only LOCAL
			// printers go offline, and otherwise printers of all three categories do.
			if(printerBundle != null) {
				addIfExists(printerBundle);
			} else {
				if(NetworkUtils.isMobileNetworkConnected(context)) {
					setPrintersToOffline(Arrays.asList("com.hpeprint.intent.category.LOCAL"));
				} else {
					setPrintersToOffline(Arrays.asList(
							"com.hpeprint.intent.category.CLOUD",
							"com.hpeprint.intent.category.LOCAL",
							"com.hpeprint.intent.category.PPL"));
				}
			}
		}
	}

	private final class PreferredPrinterNotFoundReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final Bundle printerBundle = intent.getExtras();
			Log.d(TAG, "\"" + printerBundle.getString("org.ralvino.intent.extra.PRINTER_MODEL") + "\" was not found while fetching preferred printers");
			// The printer is shown as unavailable and is not dropped from the list.
			printerBundle.putBoolean(EXTRA_PRINTER_UNAVAILABLE, true);
			addListItem(printerBundle, false);
		}
	}

	private final class PrinterFoundReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			addIfExists(intent.getExtras());
		}
	}

	private final class PrinterAddedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// isNew is true here, so a printer already in the adapter is not added twice.
			addListItem(intent.getExtras(), true);
		}
	}

	private final class PrinterRemovedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Nothing is removed here; the list is only swapped for the empty container once the
			// adapter holds no items.
			if(mPreferredListAdapter.getCount() == 0) {
				mLstPrinters.setVisibility(View.GONE);
				mCtnEmptyList.setVisibility(View.VISIBLE);
			}
		}
	}

	private final class ConnectivityChangedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Connectivity state change notification received");
            // Registering for CONNECTIVITY_ACTION delivers its sticky broadcast at once, which
            // describes the current state rather than a change.
            if(!mConnectivityNotificationReceived) {
                mConnectivityNotificationReceived = true;
                Log.d(TAG, "Received first notification once initialized the component. Ignoring it");
            } else {
            	// noConnectivity is only logged; in both states the list is rebuilt.
            	boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                Log.d(TAG, "Connected? " + !noConnectivity);
                // Clearing is needed because requestPreferredList re-adds every saved bundle with
                // isNew false, which skips the duplicate check.
                mPreferredListAdapter.clear();
                requestPreferredList();
            }
        }
    }

	private final AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Clicks on an item view that is running an AlphaAnimation are ignored; the parent's
			// animation is cleared in either case.
			if (view.getAnimation() == null
					|| !(view.getAnimation() instanceof AlphaAnimation)) {
				final Bundle printerExtras = (Bundle) parent.getItemAtPosition(position);
				// The picked printer goes into the launching intent, which is set as the OK result
				// before the category check, so a non-local printer finishes at once with it.
				getIntent().putExtras(printerExtras);
				setResult(RESULT_OK, getIntent());
				final String printerCategory = printerExtras.getString("org.ralvino.intent.extra.PRINTER_CATEGORY");
				if(printerCategory.equals("com.hpeprint.intent.category.LOCAL")) {
					// Capabilities arrive asynchronously, so a local pick finishes from
					// mCapabilitiesCallback rather than here.
					GetCapabilitiesOperation.getCapabilities(getIntent().getExtras(), mCapabilitiesCallback);
				} else {
					finish();
				}
			}
			parent.clearAnimation();
		}
	};

	private final GetCapabilitiesOperation.CapabilitiesCallbackHandler mCapabilitiesCallback = new GetCapabilitiesOperation.CapabilitiesCallbackHandler() {

		@Override
		public void onError(final String error) {
			Log.e(TAG, "Error, Could not retrieve capabilities for the selected printer!! " + PreferredListActivity.this.getClass().getName() + ". Error message: " + error);
			// The result was already set at the click, so on error the caller still gets the
			// printer, only without capabilities.
			finish();
		}

		@Override
		public void onResult(final Bundle capabilities) {
			Log.d(TAG, "Got new capabilities: " + capabilities);
			// getExtras returns a copy, so the capabilities are merged into it and put back into
			// the same Intent object that was passed to setResult.
			Bundle bundle = getIntent().getExtras();
			bundle.putAll(capabilities);
			getIntent().putExtras(bundle);
			finish();
		}
	};
}
