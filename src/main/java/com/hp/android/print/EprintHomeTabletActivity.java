/*
 * Drives the tablet home screen: a grid of entry buttons that start the main tablet activity on a
 * chosen fragment (or a setup screen first), a job notification list, and a two-page pager with an
 * indicator. On each resume, any existing job receivers are unregistered and hideSplashScreen
 * rebuilds the notification area from the job service's counts; receivers are registered and a job
 * list requested only when jobs are pending. Account online state greys out or restores the web,
 * email and cloud entries through setEntryEnabled. Every launch reuses the inherited launchIntent,
 * so extras put for one destination stay on it for later launches unless removed.
 */
package com.hp.android.print;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.hp.android.print.cloudproviders.CloudAddActivity;
import com.hp.android.print.cloudproviders.CloudConstants;
import com.hp.android.print.cloudproviders.CloudFragment;
import com.hp.android.print.cloudproviders.CloudProvider;
import com.hp.android.print.cloudproviders.CloudProviderManager;
import com.hp.android.print.diagnosticsandusage.DiagnosticsAndUsageActivity;
import com.hp.android.print.email.EmailFragment;
import com.hp.android.print.email.EmailProvidersActivity;
import com.hp.android.print.email.db.EmailSession;
import com.hp.android.print.file.FileFragment;
import com.hp.android.print.gallery.GalleryFragment;
import com.hp.android.print.job.JobActionDialog;
import com.hp.android.print.job.JobActionListener;
import com.hp.android.print.job.JobHistoryActivity;
import com.hp.android.print.job.JobNotificationAdapter;
import com.hp.android.print.job.JobNotificationService;
import com.hp.android.print.job.NotificationListener;
import com.hp.android.print.printer.manager.CombinedPrinter;
import com.hp.android.print.printer.manager.PrinterManager;
import com.hp.android.print.utils.ActivityLauncher;
import com.hp.android.print.utils.ErrorDialogHelper;
import com.hp.android.print.utils.Event;
import com.hp.android.print.utils.Logger;
import com.hp.android.print.utils.SupplyUrlBuilder;
import com.hp.android.print.webbrowser.WebFragment;
import com.hp.android.services.analytics.AnalyticsAction;
import com.hp.android.services.analytics.AnalyticsCategory;
import com.hp.android.services.analytics.AnalyticsScreen;
import com.hp.android.services.analytics.AnalyticsUrl;
import com.hp.android.services.analytics.AnalyticsUtils;
import com.hp.eprint.utils.AccountStateNotifier;

public class EprintHomeTabletActivity extends EprintHomeActivity implements
		View.OnClickListener, View.OnTouchListener, JobActionListener,
		NotificationListener {

	/**
	 * Boolean extra read in onCreate; when true, the diagnostics and usage screen is started on
	 * top of this one.
	 */
	public static final String EXTRA_OPEN_DIAGNOSTICS = "OpenDiagnostics";

	private ListView notificationList;
	JobNotificationAdapter notificationAdapter;
	ViewFlipper notificationFlipper;
	private ImageView emailButton;
	private ImageView cloudButton;
	private ImageView webButton;

	/**
	 * Pending job count from the last hideSplashScreen run; onConfigurationChanged rebuilds the
	 * notification area only while it is zero.
	 */
	int pendingJobCount;
	private TextView webLabel;
	private TextView emailLabel;
	private TextView cloudLabel;
	private TextView fileLabel;
	private TextView imagesLabel;
	TextView pageIndicator;
	private final static String TAG3 = EprintHomeTabletActivity.class.getName();

	/**
	 * Both receivers are built once with this activity and are registered and unregistered
	 * repeatedly over the activity's life, never recreated.
	 */
	private final BroadcastReceiver jobFoundReceiver = new JobFoundReceiver(
			this);

	private final BroadcastReceiver submissionReceiver = new SubmissionReceiver(
			this);
	/**
	 * Drives a two-state indicator: only the page index matters, so any page past the first shows
	 * the second dot as active.
	 */
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int arg0) {
			// Page 0 puts the active drawable on the left; e.g. selecting page 1 or page 2 both
			// put it on the right.
			if (arg0 == 0) {
				pageIndicator.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.ic_indications_active, 0,
						R.drawable.ic_indications, 0);
			} else {
				pageIndicator.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.ic_indications, 0,
						R.drawable.ic_indications_active, 0);
			}
		}
	};

	/**
	 * Builds a market details URI from the package id and opens it through openUri.
	 */
	private void openMarketPage(String hppcPackageTablet) {
		openUri("market://details?id=" + hppcPackageTablet);
	}

	/**
	 * Opens any URI with ACTION_VIEW in a new task; if no activity can handle it, the error is
	 * only logged and the user sees nothing.
	 */
	private void openUri(String url) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Logger.logError(TAG3, "Error trying to open google play", e);
		}
	}

	/**
	 * Resets the notification area from the job service's static counts: the adapter is emptied,
	 * the first flipper child shown, and a refresh requested from the service when it reported
	 * jobs before.
	 */
	private void hideSplashScreen() {
		if (notificationAdapter != null) {
			notificationAdapter.clear();
		}

		notificationFlipper.setDisplayedChild(0);
		int lastJobCount = JobNotificationService.getLastJobCount();
		pendingJobCount = JobNotificationService.getPendingJobCount();

		// A refresh is only requested when the last count was above zero, so a device with no
		// earlier jobs starts no service here.
		if (lastJobCount > 0) {
			Intent startServiceIntent = new Intent(this,
					JobNotificationService.class);
			startServiceIntent.setAction(JobNotificationService.ACTION_REFRESH);
			startService(startServiceIntent);
		}
		// With pending jobs, the count is reported to analytics, list listeners are attached and
		// receivers registered so jobs can refill the cleared adapter; with none, the second
		// flipper child (also used once the list empties) is shown and zero is reported.
		if (pendingJobCount > 0) {
			startService(AnalyticsUtils.createValueIntent(
					AnalyticsUrl.URL_JOB_QUEUE_NOTIFICATIONS.getValue(),
					pendingJobCount));
			hideSplashAnimated();
			hideSplashImmediately();
		} else {
			notificationFlipper
					.setDisplayedChild(1);
			startService(AnalyticsUtils.createValueIntent(
					AnalyticsUrl.URL_JOB_QUEUE_NOTIFICATIONS.getValue(), 0));
		}
	}

	/**
	 * Attaches tap and long-press handlers to the notification list; the handlers read items back
	 * from the adapter by position, so they rely on the adapter's order matching the list.
	 */
	private void hideSplashAnimated() {

		notificationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Bundle bundle = (Bundle) notificationAdapter.getItem(position);
				// The adapter is told of the click before the job is opened, in that order.
				notificationAdapter.onItemClicked(position, bundle);
				notificationAdapter.openJob(bundle);
			}
		});

		notificationList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				Bundle item = (Bundle) notificationAdapter.getItem(position);
				// The list position is stored in the item bundle itself, so the action dialog
				// carries it back with the job data.
				item.putInt(JobHistoryActivity.EXTRA_POSITION, position);
				// The dialog is kept in the inherited jobActionDialog field, replacing any
				// previous one.
				EprintHomeTabletActivity.this.jobActionDialog = JobActionDialog.newInstance(item,
						EprintHomeTabletActivity.this);
				EprintHomeTabletActivity.this.jobActionDialog.show(item);
				// Returning true consumes the long press so a normal item click does not also
				// fire.
				return true;
			}
		});

	}

	/**
	 * Registers both job receivers and then broadcasts the jobs request; registering first means
	 * replies to the request can be received.
	 */
	private void hideSplashImmediately() {

		IntentFilter intentFilter = new IntentFilter(
				"com.hpeprint.intent.action.JOB_SUBMISSION_COMPLETED");

		// Specify the priority of this receiver.
		intentFilter.setPriority(getResources().getInteger(
				R.integer.medium_priority));

		// Must be balanced by setupSettingsButton, which unregisters both receivers before the
		// next registration on resume and on pause.
		EprintHomeTabletActivity.this.registerReceiver(submissionReceiver,
				intentFilter);

		EprintHomeTabletActivity.this.registerReceiver(jobFoundReceiver,
				new IntentFilter("com.hpeprint.intent.action.JOB_FOUND"));

		// The action string is used as it stands; the answer arrives through the receivers
		// registered just above.
		Intent getJobsIntent = new Intent("org.ralvino.intent.action.GET_JOBS");

		// Ask for the current list of jobs
		this.sendBroadcast(getJobsIntent);

	}

	/**
	 * Opens the supplies page: an analytics event is sent, then a URL is built from the current
	 * printer; with no current printer both make-and-model and SKU are passed as null.
	 */
	private void fadeOutSplash() {
		String makeAndModel = null;
		String id = null;
		CombinedPrinter printer = PrinterManager.getInstance().getCurrentPrinter();
		if (printer != null) {
			makeAndModel = printer.getMakeAndModel();
			id = printer.getSku();
		}
		startService(AnalyticsUtils.createEventIntent(
				AnalyticsCategory.SUPPLIES.getValue(),
				AnalyticsScreen.HOME.getValue(),
				AnalyticsAction.BUYNOW.getValue()));
		openUri(SupplyUrlBuilder.buildUrl(makeAndModel, id));

	}

	/**
	 * Removes the job at the given index from the adapter and shows a message chosen by whether
	 * the print was cancelled or only the notification removed.
	 */
	@Override
	public void onNotificationRemoved(int idx, boolean cancelPrint) {
		notificationAdapter.removeJob(idx);

		ErrorDialogHelper.showMessage(
				EprintHomeTabletActivity.this,
				(CharSequence) getString(cancelPrint ? R.string.cPrintingIsCanceled
						: R.string.cNotificationRemoved));

		// When the last job is removed, the flipper switches to the same empty-state child that
		// hideSplashScreen shows when no jobs are pending.
		if (notificationAdapter.getCount() == 0) {
			notificationFlipper
					.setDisplayedChild(1);
		}
	}

	@Override
	public void onJobAdded(Bundle jobBundle) {
		notificationAdapter.addJob(jobBundle);
	}

	/**
	 * Only account state events are handled; eventData must be a non-null Boolean, since it is
	 * unboxed directly, and it toggles the web, email and cloud entries together.
	 */
	@Override
	public void onEventChanged(Event event, Object eventData) {
		if (event instanceof AccountStateNotifier) {
			boolean accountOnline = (Boolean) eventData;
			setEntryEnabled(accountOnline, null, this.webButton, this.webLabel);
			setEntryEnabled(accountOnline, null, this.emailButton,
					this.emailLabel);
			setEntryEnabled(accountOnline, null, this.cloudButton,
					this.cloudLabel);
		}

	}

	/**
	 * Enabled entries use this activity for clicks and touch highlighting with full opacity and a
	 * selector text colour; disabled ones get the inherited toast listener, no touch listener (so
	 * no pressed highlight), half opacity and a flat grey label.
	 */
	@Override
	void setEntryEnabled(boolean enabled, View hintView,
			View entryView, TextView entryLabelView) {

		if (enabled) {
			entryView.setOnClickListener(this);
			entryView.setOnTouchListener(this);
			entryView.setAlpha(1.0f);
			entryLabelView.setTextColor(getResources().getColorStateList(
					R.color.home_tablet_button_selector));
		} else {
			entryView.setOnClickListener(toastClickListener);
			entryView.setOnTouchListener(null);
			entryView.setAlpha(0.5f);
			entryLabelView.setTextColor(getResources().getColor(
					R.color.unified_font_light_gray));
		}
	}

	/**
	 * Looks up all views, creates the notification adapter and pager, and applies the current
	 * account state to the three account-dependent entries; file and images are always wired to
	 * this activity.
	 */
	@Override
	void bindViews() {
		notificationList = (ListView) findViewById(R.id.home_tablet_lv_notifications);
		notificationAdapter = new JobNotificationAdapter(this);
		notificationList.setAdapter(notificationAdapter);
		notificationFlipper = (ViewFlipper) findViewById(R.id.home_tablet_vf_notifications);

		ViewPager pager = (ViewPager) findViewById(R.id.home_whats_new_pager);
		pager.setAdapter(new WhatsNewPagerAdapter(getSupportFragmentManager()));
		pager.setOnPageChangeListener(pageChangeListener);

		pageIndicator = (TextView) findViewById(R.id.home_indicator);

		webButton = (ImageView) findViewById(R.id.button_web);
		webLabel = (TextView) findViewById(R.id.txt_web);
		setEntryEnabled(AccountStateNotifier.getInstance().isOnline(), null, this.webButton,
				this.webLabel);

		emailButton = (ImageView) findViewById(R.id.button_email);
		emailLabel = (TextView) findViewById(R.id.txt_email);
		setEntryEnabled(AccountStateNotifier.getInstance().isOnline(), null, this.emailButton,
				this.emailLabel);

		cloudButton = (ImageView) findViewById(R.id.button_cloud);
		cloudLabel = (TextView) findViewById(R.id.txt_cloud);
		setEntryEnabled(AccountStateNotifier.getInstance().isOnline(), null, this.cloudButton,
				this.cloudLabel);

		ImageView fileButton = (ImageView) findViewById(R.id.button_file);
		fileButton.setOnTouchListener(this);
		fileButton.setOnClickListener(this);

		fileLabel = (TextView) findViewById(R.id.txt_file);

		ImageView imagesButton = (ImageView) findViewById(R.id.button_images);
		imagesButton.setOnTouchListener(this);
		imagesButton.setOnClickListener(this);
		imagesLabel = (TextView) findViewById(R.id.txt_images);

		// Scan and supplies only get click listeners, so onTouch never highlights them.
		TextView scanButton = (TextView) findViewById(R.id.home_tablet_tv_scan);
		TextView suppliesButton = (TextView) findViewById(R.id.home_tablet_tv_supplies);
		scanButton.setOnClickListener(this);
		suppliesButton.setOnClickListener(this);

		// Hides the promotion views when the helper says so
		if (ErrorDialogHelper.shouldHidePromotion()) {

			View view = findViewById(R.id.home_screen_promotion);
			if (view != null)
				view.setVisibility(View.GONE);

			view = findViewById(R.id.home_screen_promotion_title);
			if (view != null)
				view.setVisibility(View.GONE);

		}
		// splashView is an inherited field assigned here.
		splashView = findViewById(R.id.home_screen_ctn_splash_screen);
	}

	/**
	 * Unregisters both job receivers; unregisterReceiver throws IllegalArgumentException for a
	 * receiver that is not registered, so each call is caught separately and calling this at any
	 * time is harmless.
	 */
	void setupSettingsButton() {
		try {
			EprintHomeTabletActivity.this.unregisterReceiver(jobFoundReceiver);
		} catch (IllegalArgumentException e) {
			// means not registered
		}
		try {
			EprintHomeTabletActivity.this.unregisterReceiver(submissionReceiver);
		} catch (IllegalArgumentException e) {
			// means not registered
		}
	}

	/**
	 * Handles results of the two setup screens started from onClick: request 11 from the email
	 * providers screen and request 3 from the cloud add screen; any result other than RESULT_OK is
	 * ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == 11) {
				// The email_recently_added flag set here stays on the shared launchIntent, which
				// is why the email click path removes it before a normal launch.
				launchIntent.putExtra("StartFragment",
						EmailFragment.FRAGMENT_ID);
				launchIntent.putExtra(
						"email_recently_added", true);
				launchIntent.setComponent(new ComponentName(this,
						EprintTabletMainActivity.class));
				// The selected title is formatted into the success toast before the main activity
				// is started.
				String title = data
						.getStringExtra("com.hpeprint.intent.extra.EMAIL_TITLE_SELECTED");
				Toast.makeText(
						this,
						String.format(getResources().getString(
								R.string.cEmailAddedSuccesfully), title),
						Toast.LENGTH_SHORT).show();
				ActivityLauncher.start(EprintHomeTabletActivity.this, launchIntent);
			} else if (requestCode == 3) {
				launchIntent.putExtra("StartFragment",
						CloudFragment.FRAGMENT_ID);
				// The provider chosen on the add screen is forwarded so the cloud fragment can
				// open it directly.
				CloudProvider provider = (CloudProvider) data
						.getSerializableExtra("CLOUD_ADD_PROVIDER");
				launchIntent.putExtra(CloudConstants.EXTRA_CLOUD_PROVIDER, provider);
				launchIntent.setComponent(new ComponentName(this,
						EprintTabletMainActivity.class));

				ActivityLauncher.start(EprintHomeTabletActivity.this, launchIntent);
			}
		}
	}

	/**
	 * Each entry sets StartFragment on the shared launchIntent and points it at the main tablet
	 * activity, except where setup is needed first.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.home_tablet_tv_scan:
			openMarketPage("com.hp.printercontrol");
			break;
		case R.id.home_tablet_tv_supplies:
			fadeOutSplash();
			break;
		case R.id.button_web:
			Logger.log(TAG3, "Entering WEB...");
			launchIntent.putExtra("StartFragment",
					WebFragment.FRAGMENT_ID);
			launchIntent.setComponent(new ComponentName(this,
					EprintTabletMainActivity.class));
			ActivityLauncher.start(EprintHomeTabletActivity.this, launchIntent);
			break;
		case R.id.button_email:
			
			Logger.log(TAG3, "Entering EMAIL...");

			// The session is opened only to count accounts and closed straight after; zero
			// accounts sends the user to provider setup with request code 11 instead.
			EmailSession emailSession = new EmailSession();
			emailSession.open();
			int count = emailSession.getAccountCount();
			emailSession.close();

			if (count > 0) {

				launchIntent.putExtra("StartFragment",
						EmailFragment.FRAGMENT_ID);
				// Clears a flag that a previous successful email setup may have left on the shared
				// intent.
				launchIntent
						.removeExtra("email_recently_added");

				launchIntent.setComponent(new ComponentName(this,
						EprintTabletMainActivity.class));

				ActivityLauncher.start(EprintHomeTabletActivity.this, launchIntent);
			} else {
				launchIntent.setComponent(new ComponentName(this,
						EmailProvidersActivity.class));
				ActivityLauncher.startForResult(
						EprintHomeTabletActivity.this,
						launchIntent,
						11);
			}
			break;
		case R.id.button_cloud:
			Logger.log(TAG3, "Entering CLOUD...");

			// With no cloud providers yet, the add screen is started with request code 3, and
			// onActivityResult continues to the cloud fragment.
			if (!CloudProviderManager.getInstance().hasProviders()) {
				launchIntent.setComponent(new ComponentName(this,
						CloudAddActivity.class));
				ActivityLauncher.startForResult(EprintHomeTabletActivity.this, launchIntent,
						3);
			} else {
				launchIntent.putExtra("StartFragment",
						CloudFragment.FRAGMENT_ID);
				launchIntent.setComponent(new ComponentName(this,
						EprintTabletMainActivity.class));
				ActivityLauncher.start(EprintHomeTabletActivity.this, launchIntent);
			}
			break;
		case R.id.button_file:
			Logger.log(TAG3, "Entering FILE...");

			launchIntent.putExtra("StartFragment",
					FileFragment.FRAGMENT_ID);
			launchIntent.setComponent(new ComponentName(this,
					EprintTabletMainActivity.class));
			ActivityLauncher.start(EprintHomeTabletActivity.this, launchIntent);

			break;
		case R.id.button_images:
			Logger.log(TAG3, "Entering IMAGES...");

			launchIntent.putExtra("StartFragment",
					GalleryFragment.FRAGMENT_ID);
			launchIntent.setComponent(new ComponentName(this,
					EprintTabletMainActivity.class));
			ActivityLauncher.start(EprintHomeTabletActivity.this, launchIntent);

			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
		// The notification area is rebuilt only when no jobs were pending at the last rebuild;
		// with pending jobs, e.g. a count of 2, the current list and receivers are kept as they
		// are.
		if (pendingJobCount == 0) {
			setupSettingsButton();
			hideSplashScreen();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.log(TAG3, "Running on a tablet");
		sendBroadcast(new Intent(JobHistoryActivity.ACTION_JOB_HISTORY));
		// Read before the diagnostics check so the diagnostics screen can be told it was opened
		// from this home screen.
		boolean loadedFromHome = !EprintApplication.isLaunchedExternally();
		if (getIntent()
				.getBooleanExtra(EXTRA_OPEN_DIAGNOSTICS, false)) {
			Intent diagnosticsIntent = new Intent(this,
					DiagnosticsAndUsageActivity.class);
			if (loadedFromHome) {
				diagnosticsIntent.putExtra(
						"LoadedFromHome",
						true);
			}
			ActivityLauncher.start(this, diagnosticsIntent);
		}
		if (getIntent().getBooleanExtra("OPEN_HISTORY_SCREEN", false)) {
			// The extra is removed from the activity's intent so later reads of the same intent do
			// not open the history screen again.
			getIntent().removeExtra("OPEN_HISTORY_SCREEN");
			launchIntent.setComponent(new ComponentName(this,
					JobHistoryActivity.class));
			ActivityLauncher.start(this, launchIntent);
		}
	}

	@Override
	protected void onPause() {
		// Receivers are unregistered before super.onPause, so no job broadcasts reach this
		// activity while it is paused.
		setupSettingsButton();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Unregistering before hideSplashScreen means any earlier registration is dropped before
		// it registers again.
		setupSettingsButton();
		hideSplashScreen();
	}

	/**
	 * Mirrors pressed state onto each entry and its label: ACTION_DOWN activates both, while UP,
	 * OUTSIDE and CANCEL deactivate them; other actions such as moves leave the state unchanged.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN
				|| event.getAction() == MotionEvent.ACTION_UP
				|| event.getAction() == MotionEvent.ACTION_OUTSIDE
				|| event.getAction() == MotionEvent.ACTION_CANCEL) {
			switch (view.getId()) {
			case R.id.button_web:
				webLabel.setActivated(event.getAction() == MotionEvent.ACTION_DOWN);
				view.setActivated(event.getAction() == MotionEvent.ACTION_DOWN);
				break;
			case R.id.button_email:
				emailLabel
						.setActivated(event.getAction() == MotionEvent.ACTION_DOWN);
				view.setActivated(event.getAction() == MotionEvent.ACTION_DOWN);
				break;
			case R.id.button_cloud:
				cloudLabel
						.setActivated(event.getAction() == MotionEvent.ACTION_DOWN);
				view.setActivated(event.getAction() == MotionEvent.ACTION_DOWN);
				break;
			case R.id.button_file:
				fileLabel
						.setActivated(event.getAction() == MotionEvent.ACTION_DOWN);
				view.setActivated(event.getAction() == MotionEvent.ACTION_DOWN);
				break;
			case R.id.button_images:
				imagesLabel
						.setActivated(event.getAction() == MotionEvent.ACTION_DOWN);
				view.setActivated(event.getAction() == MotionEvent.ACTION_DOWN);
				break;
			}
		}
		// Returning false leaves the event unconsumed, so the click listener still receives the
		// tap.
		return false;
	}
}
