/*
 * Hosts a two-tab printer picker: tab "All" runs AllListActivity and tab "Service" runs whatever
 * activity a subclass supplies, with an action bar whose button set follows the selected tab.
 * onCreate builds everything in a fixed order, because later steps read views and fields that
 * earlier steps set: tabs, action bar, coachmark overlay, first-run and activation handling,
 * search state, then a connectivity check. The launching intent is copied into originalIntent.
 * That copy is reused to start the add-printer and search screens and is returned to the caller as
 * the result. Subclasses supply the service tab intent, the button setup and the coachmark
 * details, and an NFC tag read on the All tab can switch the printer and finish the activity.
 */
package com.hp.android.print.printer;

import static com.hp.android.services.analytics.AnalyticsIntents.pageIntent;

import android.Manifest;
import android.app.Activity;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.PageChangeListener;
import com.hp.android.print.R;
import com.hp.android.print.auth.EprintAccounts;
import com.hp.android.print.nfc.ConnectionCallback;
import com.hp.android.print.nfc.NfcHelper;
import com.hp.android.print.printer.manager.CombinedPrinter;
import com.hp.android.print.printer.manager.PrintersManager;
import com.hp.android.print.printer.manager.PrinterUtils;
import com.hp.android.print.utils.ActivityLauncher;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.print.utils.IntentUtils;
import com.hp.android.print.utils.Logger;
import com.hp.android.print.utils.NetworkConnectivity;
import com.hp.android.print.utils.PermissionHelper;
import com.hp.android.services.analytics.AnalyticsIntents;
import com.hp.android.services.analytics.AnalyticsIntents.PageUrl;
import com.hp.eprint.utils.ActivityTracker;
import com.hp.wifi.handover.WifiUtils;

import java.util.ArrayList;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Subclasses must supply getServiceIntent, setupButtons and updateCoachmarks; initTexts is an
 * optional hook with an empty default.
 */
public abstract class PrintersActivity extends TabActivity implements
		ConnectionCallback {

	public final static int DEFAULT_REQUEST_CODE = 95;

	/**
	 * Request codes for the screens launched from the action bar; onActivityResult matches on them
	 * to decide whether to finish with RESULT_OK.
	 */
	private static final int REQUEST_ADD_PRINTER = 122;
	private static final int REQUEST_SEARCH_SERVICE = 123;

	/**
	 * Index of the service tab, the second tab added in setupTabs; the location permission
	 * callback switches to it.
	 */
	private static final int DEFAULT_CODE_ONE = 1;

	private static final String PACKAGE_NAME = PrintersActivity.class
			.getPackage().getName();

	private static final String TAG_SERVICE = "Service";
	private static final String TAG_ALL = "All";

	/**
	 * First-run flag kept in this activity's preferences; once it is stored as false, the
	 * coachmark overlay is no longer shown automatically.
	 */
	private static final String FIRST_RUN_PREF_KEY = PACKAGE_NAME
			+ ".PREF_FIRST_RUN";

	private TabHost tabHost;
	/**
	 * Set by finishWithResult so that finish() keeps the result already recorded instead of
	 * recomputing it.
	 */
	private boolean resultSet;

	/**
	 * Copy of the launching intent. Its component is retargeted for child launches and cleared
	 * again in onActivityResult, and it is the data returned to the caller.
	 */
	private Intent originalIntent;

	private NfcHelper nfcHelper;
	private PrintersManager printerManager;
	/**
	 * Printer that was current when the tabs were built; finish() compares it with the manager's
	 * current printer to tell whether the user changed printers.
	 */
	private CombinedPrinter selectedPrinter;
	private PermissionHelper permissionHelper;

	/**
	 * Tag last reported by the tab change listener; it stays null until the first change, and
	 * updateSearchState treats null as not the service tab.
	 */
	private String currentTabTag;

	private final String className = PrintersActivity.class.getName();

	private ActivationReceiver activationReceiver;

	/**
	 * Records the result without finishing, so callers must follow with finish(). RESULT_OK
	 * carries originalIntent back to the caller, while any other code carries no data.
	 */
	private void finishWithResult(int result) {
		resultSet = true;
		if (result == RESULT_OK) {
			setResult(RESULT_OK, originalIntent);
		} else {
			setResult(result);
		}
	}

	private View actionBar;
	private View printerButtons;
	private View serviceButtons;
	private View listOrMapSelector;
	/**
	 * True while the coachmark overlay is showing; a tap on the overlay hides it only in that
	 * state.
	 */
	private boolean overlayVisible;
	protected ImageView searchButton;
	protected Button mapButton;
	protected Button listButton;
	
    ImageView overlayImage;
    TextView tapToDismissText;
    
    TextView addPrinterText;
    
    TextView viewMapText;
    TextView viewListText;
    
    TextView availableNetworkText;
    ImageView availableNetworkArrow;
    
    ImageView servicesNearbyArrow;
    TextView servicesNearbyText;
    
    TextView searchText;
    ImageView searchArrow;
    
    ImageView viewMapArrow;
	View allPrintersTab;

    private RelativeLayout printersLayout;

    /**
     * Static so other activities can reuse it. It sets the printers list to the height in
     * R.dimen.printers_list_height and does nothing when the layout is missing. The layout params
     * must be FrameLayout.LayoutParams, or the cast throws ClassCastException.
     */
    public static void applyListHeight(final Activity that,
			final RelativeLayout printersLayout) {
		if (printersLayout != null) {
			final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) printersLayout
					.getLayoutParams();
			params.height = that.getResources().getDimensionPixelSize(
					R.dimen.printers_list_height);
			printersLayout.setLayoutParams(params);
		}
	}

	/**
	 * Builds one tab from an indicator view and its content; the intent passed to setContent last
	 * is what the tab hosts.
	 */
	private void addTab(final View view, final int iconLabelRstId,
			final String tabTag, final Intent intent) {
		final View mTabIndicator = createTabIndicator(tabHost.getContext(),
				iconLabelRstId, tabTag);

		final TabHost.TabSpec mTabSpec = tabHost.newTabSpec(tabTag)
				.setIndicator(mTabIndicator).setContent(new TabHost.TabContentFactory() {

					@Override
					public View createTabContent(final String tag) {
						return view;
					}
				});
		mTabSpec.setContent(intent);
		tabHost.addTab(mTabSpec);
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

	/**
	 * When no result has been recorded, the result depends on whether the current printer differs
	 * from the one captured in setupTabs. If it changed, the intent's attributes are removed and
	 * RESULT_OK is returned with originalIntent; otherwise RESULT_CANCELED is returned with the
	 * same intent.
	 */
	@Override
	public void finish() {
		if (resultSet) {
			super.finish();
		} else {
			final boolean isChanged = PrinterUtils.isDifferentPrinter(
					selectedPrinter, printerManager.getCurrentPrinter());
			if (isChanged) {
				IntentUtils.removeAttributes(originalIntent);
			}
			setResult(isChanged ? Activity.RESULT_OK
					: Activity.RESULT_CANCELED, originalIntent);
			super.finish();
		}
	}

	/**
	 * Intent for the second tab's content; setupTabs copies the launch data and the request list
	 * onto it.
	 */
	protected abstract Intent getServiceIntent();

	/**
	 * Called at the end of initActionBar, after searchButton, mapButton and listButton are bound,
	 * so implementations can change them.
	 */
	protected abstract void setupButtons();

	/**
	 * Must run after printerManager and originalIntent are set, because it reads both. Tabs are
	 * added in a fixed order, All at index 0 and Service at index 1, and the click handler below
	 * and the permission callback rely on that order.
	 */
	private void setupTabs() {
		tabHost = getTabHost();

		Intent allIntent = new Intent(this, AllListActivity.class);
		Intent mapIntent = getServiceIntent();
		// Snapshot that finish() later uses to detect a printer change.
		selectedPrinter = printerManager.getCurrentPrinter();
		mapIntent.setData(originalIntent.getData());

		// When the request list extra is present, it is passed on unchanged so the service tab's
		// activity sees the same requests as this one.
		final ArrayList requests = originalIntent
				.getParcelableArrayListExtra("org.ralvino.intent.extra.DATA_ARRAY");
		if (requests != null) {
			mapIntent.putExtra("org.ralvino.intent.extra.DATA_ARRAY", requests);
		}

		addTab(new TextView(this), R.string.cPrinters, TAG_ALL, allIntent);
		addTab(new TextView(this), R.string.cLocations, TAG_SERVICE, mapIntent);

		// Tab index 1 is the service tab added just above. The click is intercepted so the tab
		// only switches once fine location is granted. Otherwise a permission request is made with
		// REQUEST_LOCATION, which onRequestPermissionsResult maps back to switching to tab 1.
		tabHost.getTabWidget().getChildTabViewAt(1)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!permissionHelper
								.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
							permissionHelper
									.requestPermission(
											Manifest.permission.ACCESS_FINE_LOCATION,
											R.string.cAccessFineLocationPPL,
											PermissionHelper.REQUEST_LOCATION);

							final Intent intent = pageIntent(PageUrl.URL_LOCATION_PERMISSION_REQUEST);
							startService(intent);
						} else {
							tabHost.setCurrentTab(1);
						}
					}
				});

		// Registered after the tabs are added, so currentTabTag is filled in only by later tab
		// changes.
		tabHost.setOnTabChangedListener(tabChangeListener);
	}

	/**
	 * Hook run at the end of initOverlay, once the overlay views are bound.
	 */
	protected void initTexts() {
	}

	/**
	 * Requires setContentView to have run. One listener is shared by all the buttons and
	 * dispatches on view id. The list button starts activated, matching the list being shown
	 * first.
	 */
	private void initActionBar() {
		actionBar = findViewById(R.id.bar_action);

		printerButtons = findViewById(R.id.actionBarPrinterButtons);
		serviceButtons = findViewById(R.id.actionBarServiceButtons);

		listOrMapSelector = findViewById(R.id.selectListOrMap);

        printersLayout = (RelativeLayout)findViewById(R.id.rl_printers);

		final ImageView addPrinterButton = (ImageView) findViewById(R.id.actionBarPrinterAddButton);
		searchButton = (ImageView) findViewById(R.id.actionBarServiceSearchButton);
		searchButton.setOnClickListener(clickListener);
		addPrinterButton.setOnClickListener(clickListener);

		mapButton = (Button) findViewById(R.id.actionBarServiceMapButton);
		listButton = (Button) findViewById(R.id.actionBarServiceListButton);
		listButton.setActivated(true);
		mapButton.setOnClickListener(clickListener);
		listButton.setOnClickListener(clickListener);

		final TextView title = (TextView) findViewById(R.id.text_app_title);

		// The title and its arrow exist only in some layouts; when present, tapping either one
		// finishes the activity.
		if (title != null) {
			title.setOnClickListener(clickListener);
			((ImageView) findViewById(R.id.ic_arrow))
					.setOnClickListener(clickListener);
		}

		setupButtons();
	}

	protected boolean isActivated() {
		return EprintAccounts.isRegistered(this);
	}

	/**
	 * Binds the coachmark views used by showCoachmarks and hideOverlay; it must run before
	 * setupStartup, which can show them at once.
	 */
	private void initOverlay() {
		overlayVisible = false;
		
		overlayImage = (ImageView) findViewById(R.id.overlay);
		tapToDismissText = (TextView) findViewById(R.id.tap_to_dismiss);
		
		searchText = (TextView) findViewById(R.id.searchText);
		addPrinterText = (TextView) findViewById(R.id.add_printer_text);;
		
		viewMapText = (TextView) findViewById(R.id.view_map_text);
		viewListText = (TextView) findViewById(R.id.view_list_text);

		searchArrow = (ImageView) findViewById(R.id.search_arrow);
		viewMapArrow = (ImageView) findViewById(R.id.view_map_arrow);

		availableNetworkArrow = (ImageView) findViewById(R.id.printers_available_network_arrow);
		availableNetworkText = (TextView) findViewById(R.id.printers_available_network_text);
		servicesNearbyArrow = (ImageView) findViewById(R.id.print_services_nearby_arrow);
		servicesNearbyText = (TextView) findViewById(R.id.print_services_nearby_text);

		overlayImage.setOnClickListener(clickListener);

		initTexts();
	}

	/**
	 * Shows the coachmarks on first run, then stores false so later launches skip them.
	 * getPreferences is scoped to the activity class, so each subclass keeps its own flag.
	 */
	private void setupStartup() {
		final SharedPreferences preferences = getPreferences(MODE_PRIVATE);

		if (preferences.getBoolean(FIRST_RUN_PREF_KEY, true)) {

			showCoachmarks();

			final SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean(FIRST_RUN_PREF_KEY, false);
			editor.apply();
		}

		// Only an account that is not yet activated needs the activation broadcast; onDestroy
		// unregisters the receiver only when it was created here.
		if (!isActivated()) {
			activationReceiver = new ActivationReceiver();
			final IntentFilter intentFilter = new IntentFilter(
					"com.hpeprint.intent.action.ACTIVATION_COMPLETED");
			registerReceiver(activationReceiver, intentFilter);
		}

		// The modal background exists only in some layouts. There the activity opens with a fade,
		// and a tap on the background finishes it.
		final FrameLayout modalBackground = (FrameLayout) findViewById(R.id.modal_bg);
		if (modalBackground != null) {
			overridePendingTransition(android.R.anim.fade_in,
					android.R.anim.fade_out);

			modalBackground.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
	}

	/**
	 * The dialog appears only when Wi-Fi is reported disabled and mobile data is not connected.
	 * Settings opens the Wi-Fi settings screen, and Cancel just dismisses the dialog.
	 */
	private void checkInternetConnection() {
		if (!WifiUtils.isWifiEnabled(this)
				&& !NetworkConnectivity
						.isMobileConnected(EprintApplication.getAppContext())) {

			final Intent intent = AnalyticsIntents
					.pageIntent(PageUrl.URL_ERROR_NO_INTERNET_CONNECTION);
			startService(intent);

			DialogUtils
					.showTwoButtonDialog(this, R.string.cOops,
							R.string.cErrorWifiOffGeneral,
							R.string.cSettings, R.string.cCancel,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									ActivityLauncher
											.launch(PrintersActivity.this,
													new Intent(
															android.provider.Settings.ACTION_WIFI_SETTINGS));
								}
							},
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									dialog.dismiss();
								}
							}

					);

		}
	}

	/**
	 * Needs tabHost and the overlay views, so it works only after setupTabs and initOverlay. The
	 * shared arrows and texts are shown first. On the service tab, the subclass's updateCoachmarks
	 * decides the search and map/list hints; on the All tab those hints are hidden and the
	 * add-printer hint is shown. An analytics page event records which tab's coachmarks appeared.
	 */
	private void showCoachmarks() {
		final String currentTag = tabHost.getCurrentTabTag();
		overlayVisible = true;
		
		overlayImage.setVisibility(View.VISIBLE);
		tapToDismissText.setVisibility(View.VISIBLE);
		availableNetworkArrow.setVisibility(View.VISIBLE);
		availableNetworkText.setVisibility(View.VISIBLE);
		servicesNearbyArrow.setVisibility(View.VISIBLE);
		servicesNearbyText.setVisibility(View.VISIBLE);
		viewMapArrow.setVisibility(View.VISIBLE);

		if (currentTag.equals(TAG_SERVICE)) {
			// hide add printer text
			addPrinterText.setVisibility(View.GONE);
			updateCoachmarks();
		} else {
			// show add printer text
			searchText.setVisibility(View.GONE);
			searchArrow.setVisibility(View.GONE);
			viewMapText.setVisibility(View.GONE);
			addPrinterText.setVisibility(View.VISIBLE);
		}
		
		startService(currentTag.equals(TAG_ALL ) ? pageIntent(PageUrl.URL_PRINTERS_ALL_COACHMARK) : pageIntent(PageUrl.URL_PRINTERS_SERVICE_COACHMARK));
	}

	protected abstract void updateCoachmarks();

	/**
	 * allPrintersTab is set in createTabIndicator, so this works only after the All tab indicator
	 * has been inflated.
	 */
	private void showDividerLine() {
		allPrintersTab.findViewById(R.id.printers_activity_line_right)
				.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides every overlay view, including those that only a subclass's updateCoachmarks turns on,
	 * so dismissing clears the whole overlay.
	 */
	private void hideOverlay() {
		overlayVisible = false;

		overlayImage.setVisibility(View.GONE);
		tapToDismissText.setVisibility(View.GONE);
		searchText.setVisibility(View.GONE);
		searchArrow.setVisibility(View.GONE);
		availableNetworkArrow.setVisibility(View.GONE);
		availableNetworkText.setVisibility(View.GONE);
		servicesNearbyArrow.setVisibility(View.GONE);
		servicesNearbyText.setVisibility(View.GONE);
		viewMapArrow.setVisibility(View.GONE);
		viewMapText.setVisibility(View.GONE);
		viewListText.setVisibility(View.GONE);
		addPrinterText.setVisibility(View.GONE);
	}

	/**
	 * Registered in setupStartup only while the account is not activated; on the activation
	 * broadcast it refreshes the search button and selector.
	 */
	private final class ActivationReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context c, Intent i) {
			updateSearchState();
		}
	}

	/**
	 * Lets onPause switch to the list and onResume bring the map back.
	 */
	private boolean showingMap = false;

	private final View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(final View clickedView) {
			final int vId = clickedView.getId();
			switch (vId) {
			case R.id.actionBarPrinterAddButton:
				// Retargets originalIntent at the add-printer screen so the child receives the
				// caller's data and extras; onActivityResult clears the component again.
				originalIntent.setComponent(new ComponentName(
						PrintersActivity.this, AddPrinterActivity.class));
				ActivityLauncher
						.launchForResult(PrintersActivity.this, originalIntent,
								REQUEST_ADD_PRINTER);
				break;
			case R.id.actionBarServiceListButton:
				mapButton.setActivated(false);
				listButton.setActivated(true);
				actionBar.setVisibility(View.VISIBLE);
				ServiceTabActivityGroup.getInstance().showTab(
						PrintersActivity.this, ServiceListActivity.class);
				showingMap = false;
				break;
			case R.id.actionBarServiceMapButton:

				mapButton.setActivated(true);
				listButton.setActivated(false);
				// On phones the action bar is hidden while the map shows; tablets keep it visible.
				actionBar.setVisibility(DialogUtils.isTablet() ? View.VISIBLE
						: View.GONE);
				ServiceTabActivityGroup.getInstance().showTab(
						PrintersActivity.this, ServiceMapActivity.class);
				showingMap = true;
				break;
			case R.id.actionBarServiceSearchButton:
				// Same retargeting as for add printer, this time toward the service search screen.
				originalIntent.setComponent(new ComponentName(
						PrintersActivity.this, SearchServiceMapsActivity.class));
				ActivityLauncher
						.launchForResult(PrintersActivity.this, originalIntent,
								REQUEST_SEARCH_SERVICE);
				break;
			case R.id.text_app_title:
				finish();
				break;
			case R.id.ic_arrow:
				finish();
				break;
			case R.id.overlay:
				// Taps on the overlay do nothing unless the coachmarks are showing.
				if (overlayVisible) {
					hideOverlay();
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * For the All tab, the inflated view is stored in allPrintersTab before showDividerLine, which
	 * reads that field. The icon sits left of the label when the layout has an app title, and
	 * above the label otherwise.
	 */
	private View createTabIndicator(final Context context, final int rstId,
			final String tag) {
		View view;

		if (tag.equals(TAG_ALL)) {
			view = allPrintersTab = LayoutInflater.from(context).inflate(
					R.layout.tabs_bg_all_printers, null);
			showDividerLine();
		} else {
			view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
		}

		final TextView title = (TextView) view
				.findViewById(R.id.printers_activity_lbl_tab);
		// Works because onCreate calls setContentView before setupTabs.
		final TextView appTitle = (TextView) findViewById(R.id.text_app_title);

		if (tag.equals(TAG_ALL)) {
			if (appTitle != null) {
				title.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.tabs_printers_icon, 0, 0, 0);
			} else {
				title.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.tabs_printers_icon, 0, 0);
			}
		} else if (tag.equals(TAG_SERVICE)) {
			if (appTitle != null) {
				title.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.tabs_printers_location_icon, 0, 0, 0);
			} else {
				title.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.tabs_printers_location_icon, 0, 0);
			}
		}
		title.setText(rstId);

		return view;
	}

	@Override
	public void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		// Clears the component set by clickListener so that originalIntent again targets nothing
		// when returned. Only RESULT_OK from the add-printer or search screen ends this activity;
		// any other result leaves it open.
		originalIntent.setComponent(null);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_ADD_PRINTER:
				final String newPrinterMessage = getString(R.string.cPrinterAdded);
				DialogUtils.showToast(this, newPrinterMessage);
				final Intent addPrinterIntent = pageIntent(PageUrl.URL_ADD_PRINTER_ADDED);
				startService(addPrinterIntent);
				// finishWithResult must come first so finish() returns RESULT_OK instead of
				// comparing printers.
				finishWithResult(RESULT_OK);
				finish();
				break;
			case REQUEST_SEARCH_SERVICE:
				finishWithResult(RESULT_OK);
				finish();
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The list height comes from a dimension resource that can differ per configuration, so it
		// is re-applied after each change.
		applyListHeight(this, printersLayout);
	
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// The order matters: the content view must exist before setupTabs; printerManager and
		// originalIntent must be set before setupTabs reads them; the action bar and overlay views
		// must exist before setupStartup and updateSearchState touch them.
		super.onCreate(savedInstanceState);

		Logger.info(className, "::onCreate");

		permissionHelper = new PermissionHelper(this);
		
		DialogUtils.initialize(this);

		setContentView(R.layout.printers);

		nfcHelper = new NfcHelper(this);
		printerManager = PrintersManager.getInstance();
		// Starts with the static NFC busy flag cleared so that onNewIntent accepts a tag.
		NfcHelper.setNfcPerformingTask(false);
		// Copied so that retargeting its component leaves the activity's own intent unchanged.
		originalIntent = new Intent(getIntent());

		setupTabs();
		initActionBar();
		initOverlay();
		setupStartup();
		updateSearchState();
		checkInternetConnection();
	}

	@Override
	public void onDestroy() {
		if (activationReceiver != null) {
			unregisterReceiver(activationReceiver);
		}
		nfcHelper.nfcOnDestroy();
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);

		Logger.info(className, "::onNewIntent:");

		// Only the All tab reacts to NFC, and intents carrying the printer extra are skipped. For
		// other intents, a tag is ignored while a previous one is still being handled, and an
		// unreadable tag shows an error toast. A valid tag sets the busy flag and starts switching
		// printers, which ends in onPrinterConnected or onConnectionError.
		final String currentTag = tabHost.getCurrentTabTag();

		if (currentTag != null && currentTag.equals(TAG_ALL)) {
			final Bundle extras = intent.getExtras();
			if (extras == null || !extras.containsKey("org.ralvino.intent.extra.PRINTER")) {
				if (NfcHelper.isNfcPerformingTask()) {
					Logger.info(className, "::onNewIntent:cancelling the NFC parse");
				} else if (nfcHelper.parseNfcIntent(intent) == null) {
					Toast.makeText(this, R.string.cErrorConnectingNFC,
							Toast.LENGTH_LONG).show();
					Logger.info(className, "::onNewIntent:cancelling due invalid tag");
				} else {
					Logger.info(className, "::onNewIntent:performing task");
					NfcHelper.setNfcPerformingTask(true);
					nfcHelper.switchToNfcPrinterFromListener(this);
				}
			}
		}
	}

	@Override
	protected void onPause() {
		// With the map up, the list is shown before pausing; showingMap stays true so onResume
		// restores the map.
		if (showingMap) {
			ServiceTabActivityGroup.getInstance().showTab(this,
					ServiceListActivity.class);
		}

		nfcHelper.nfcOnPause();
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode,
			String permissions[], int[] grantResults) {

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// The arrays are empty when the request is interrupted, so nothing is done then; only the
		// first permission and its result are passed on.
		if (permissions.length < 1 || grantResults.length < 1) {
			return;
		}

		permissionHelper.onRequestPermissionsResult(
				requestCode, permissions[0], grantResults[0], new PageChangeListener() {
					@Override
					public void onPermissionResult(int requestCode, boolean granted) {
						if (!granted) {
							return;
						}
						switch (requestCode) {
							// REQUEST_LOCATION is the request code used when the service tab was
							// tapped; once granted, the tab switch is repeated.
							case PermissionHelper.REQUEST_LOCATION:
								PrintersActivity.this.tabHost
										.setCurrentTab(DEFAULT_CODE_ONE);
						}
					}
				});
	}

	/**
	 * Enables search only for an activated account. When disabled, the button drops to alpha 0x3f
	 * (63 of 255) and loses its background. The list/map selector follows the same state, but only
	 * while the service tab is current.
	 */
	protected void updateSearchState() {
		final boolean state = isActivated();
		if (currentTabTag != null && currentTabTag.equals(TAG_SERVICE)) {
			listOrMapSelector.setVisibility(state ? View.VISIBLE : View.GONE);
		}
		searchButton.setEnabled(state);
		searchButton.setAlpha(state ? 0xff : 0x3f);
		searchButton
				.setBackgroundDrawable(state ? getResources().getDrawable(
						R.drawable.btn_selector_bg_for_text_views) : null);
	}

	@Override
	protected void onResume() {

		// Mirrors onPause by re-showing the map before NFC handling resumes.
		if (showingMap) {
			ServiceTabActivityGroup.getInstance().showTab(this,
					ServiceMapActivity.class);
		}

		// Handle NFC input
		nfcHelper.nfcOnResume();

		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();

		ActivityTracker.onStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();

		ActivityTracker.onStop(this);
	}

	/**
	 * Called by the NfcHelper to indicate that the printer was connected
	 */
	@Override
	public void onPrinterConnected(final CombinedPrinter printer) {
		Logger.info(className, "::onSelect");
		// Clears the busy flag and the listener so that the next tag can be handled.
		NfcHelper.setNfcPerformingTask(false);
		nfcHelper.setResultListener(null);
		// A connection made over NFC sets RESULT_OK with originalIntent before finishing, so
		// finish() does not run its printer comparison.
		finishWithResult(RESULT_OK);
		finish();
	}

	/**
	 * Called by the NfcHelper to indicate that the connect process was
	 * cancelled
	 */
	@Override
	public void onConnectionError(Exception networkError) {
		Logger.info(className, "::onSelectionProcessCanceled");
		// Clears the busy flag and the listener so that a new tag can be tried.
		NfcHelper.setNfcPerformingTask(false);
		nfcHelper.setResultListener(null);

		// Reactivate auto discovery if we are in the auto discover tab
		final String currentTag = tabHost.getCurrentTabTag();
		if (currentTag != null && currentTag.equals(TAG_ALL)) {
			// getCurrentActivity gives the activity hosted by the current tab; discovery restarts
			// only when that activity is the All list, run on its UI thread.
			final Activity currentActivity = getCurrentActivity();
			if (currentActivity != null
					&& currentActivity instanceof AllListActivity) {
				final AllListActivity activity = (AllListActivity) currentActivity;
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						activity.startDiscovery();
					}
				});
			}
		}
	}

	/**
	 * Records the tag for updateSearchState and swaps the action bar buttons. The service tab
	 * shows the search and list/map controls, and any other tag shows the printer buttons; the
	 * divider line is shown in every case.
	 */
	private final TabHost.OnTabChangeListener tabChangeListener = new TabHost.OnTabChangeListener() {

		@Override
		public void onTabChanged(final String tabTag) {
			currentTabTag = tabTag;
			switch (tabTag) {
			case TAG_SERVICE:
				showServiceTab();
				break;
			case TAG_ALL:
				printerButtons.setVisibility(View.VISIBLE);
				serviceButtons.setVisibility(View.GONE);
				listOrMapSelector.setVisibility(View.GONE);
				showDividerLine();
				break;
			default:
				printerButtons.setVisibility(View.VISIBLE);
				serviceButtons.setVisibility(View.GONE);
				showDividerLine();
				break;
			}
		}
	};

	private void showServiceTab() {
		// The selector follows the same activation rule as updateSearchState.
		listOrMapSelector.setVisibility(isActivated() ? View.VISIBLE
				: View.GONE);
		serviceButtons.setVisibility(View.VISIBLE);
		printerButtons.setVisibility(View.GONE);
		showDividerLine();
	}
}
