package com.hp.android.print.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.hp.android.ExternalStorageStateObserver;
import com.hp.android.ExternalStorageStateOverseer;
import com.hp.android.print.AppHelper;
import com.hp.android.print.ConnectivityChecker;
import com.hp.android.print.DebugLog;
import com.hp.android.print.IntentKeys;
import com.hp.android.print.LifecycleListener;
import com.hp.android.print.OptionsMenuHelper;
import com.hp.android.print.PrintActivity;
import com.hp.android.print.PrinterMonitor;
import com.hp.android.print.R;
import com.hp.android.print.UsageTracker;
import com.hp.eprint.device.Printer;
import com.hp.eprint.device.PrinterDiscoveryListener;
import com.hp.eprint.device.PrinterDiscoverySource;
import com.hp.eprint.device.PrinterDiscoverer;
import com.hp.eprint.job.PrintJob;
import com.hp.eprint.media.MediaSize;

/**
 * An abstract activity that provces method to preview and then perform a print
 * job. Screens which derive from this class must supply a layout containing at
 * minimum a {@link SettingsView} (R.id.settings_view) and {@link Button}
 * (R.id.print_button).
 */
public abstract class AbstractPreviewActivity extends PrintActivity implements View.OnClickListener,
		ExternalStorageStateObserver, LifecycleListener, PrinterDiscoveryListener {

	private static final String	logTag	= AbstractPreviewActivity.class.getSimpleName();

	private static final boolean	debugLogging	= DebugLog.isLoggable(logTag, Log.DEBUG);

	/**
	 * Helper method to ease managemnt of view state changes.
	 */
	static protected void setViewEnabled(View view, boolean shouldBeEnabled) {
		view.setEnabled(shouldBeEnabled);
		view.setFocusable(shouldBeEnabled);
		view.setClickable(shouldBeEnabled);
	}

	static protected void trackEvent(String category, String action) {
		UsageTracker.trackEvent(category, action);
	}

	static protected void trackEventWithValue(String category, String action, String label, int value) {
		UsageTracker.trackEventWithValue(category, action, label, value);
	}

	protected Button	printButton;

	protected SettingsView	settingsView;

	private AppHelper							connectionChecker;

	private PrintTaskThread						printThread;

	protected Printer							printer;

	public PrintJob								printJob;

	private PrinterMonitor						printerMonitor;

	private PrinterDiscoverer					printerDiscoverer;

	protected Intent							previewIntent;

	private String								originalMimeType		= null;

	private boolean								holdsSemaphore			= false;

	private final DialogInterface.OnClickListener	positiveListener	= new PositiveClickListener(this);
	private final DialogInterface.OnClickListener	negativeListener	= new NegativeClickListener(this);
	private ExternalStorageStateOverseer			storageOverseer;

	private PreviewCallback						previewCallback			= null;

	/**
	 * Safely set the printer. If the job has been created, the printer will be
	 * updated within the job object.
	 * 
	 * @param aPrinter
	 *            the new printer
	 */
	private void setPrinter(final Printer aPrinter) {
		// Locking on the activity serializes this with createJob and showMessage, so the job, the
		// monitor and the printer field change together.
		synchronized (this)
		{
			if (aPrinter == null) {
				Log.e(logTag, "attempt to set null printer", new Exception());
			} else {
				if (debugLogging) {
					String message = "Setting printer to " + aPrinter;
				}
				// Without a job only the monitor and the field are updated; createJob later builds
				// the job from the printer field.
				if (printJob != null) {
					printJob.setPrinter(aPrinter);
				} else {
					Log.e(logTag, "job is null when setting new printer", new Exception());
				}
				printerMonitor.setPrinter(aPrinter);
				printer = aPrinter;

				// The printer can arrive from a discovery thread, so the label is updated on the
				// UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						settingsView.setPrinterName(aPrinter.toString());
					}
				});
			}
		}
	}

	/**
	 * Callback executed when the external storage state has changed
	 */
	@Override
	public final void onStorageStateChanged() {
	}

	@Override
	public final void setSettingsImage(int resId) {
		settingsView.setStatusIcon(resId);
	}

	/**
	 * The job travels in the intent, and the result comes back through onActivityResult under the
	 * same request code.
	 */
	protected final void startJobSetup(int jobSetupFlags, String message, boolean allowDelete) {
		final Intent i = new Intent(IntentKeys.JOB_SETUP_ACTION);
		i.putExtra("_PRINTJOB", printJob);
		i.putExtra("_JOB_SETUP_FLAGS", jobSetupFlags);
		i.putExtra(IntentKeys.EXTRA_TEXT, message);
		i.putExtra(IntentKeys.EXTRA_BOOLEAN, allowDelete);
		startActivityForResult(i, R.integer.REQUEST_CODE_JOB_SETUP);
	}

	/**
	 * Create the PrintJob based on an intent
	 * 
	 * @param c
	 *            the {@link Context} that will raise the job
	 * @param activity
	 *            the {@link Class} of the activity
	 */
	protected final void createJob(final Context c, final Class activity) {
		// The job is created only once; later calls keep the existing job and intent, even if the
		// arguments differ.
		synchronized (this)
		{
			if (printJob == null) {
				previewIntent = new Intent(c, activity);
				// The pending MIME type is used by one job only and then cleared.
				if (originalMimeType != null) {
					previewIntent.putExtra("original_mime_type", originalMimeType);
					originalMimeType = null;
				}
				if (debugLogging) {
					String message = "creating job with printer " + printer;
				}
				// The printer may still be null here; setPrinter then attaches it to the job when
				// discovery finds one.
				printJob = new PrintJob(printer, previewIntent);
			}
		}
	}

	/**
	 * Called when a printer is found. The printer is only taken over when no
	 * printer is set yet.
	 */
	@Override
	public void onPrinterFound(Printer printer) {
		// Only the first discovered printer is taken, so a chosen or restored printer is never
		// replaced by discovery.
		if (this.printer == null) {
			String message = "Printer found " + printer;
			setPrinter(printer);
		}
	}

	/**
	 * Create the PrintJob based on an intent action
	 * 
	 * @param intentAction
	 */
	protected final void showMessage(String intentAction) {
		// Same rules as createJob, but the intent carries only an action and no target class.
		synchronized (this)
		{
			if (printJob == null) {

				previewIntent = new Intent(intentAction);
				if (debugLogging) {
					String message = "creating job with printer " + printer;
				}
				printJob = new PrintJob(printer, previewIntent);
			}
		}
	}

	/**
	 * Set the media size of the job. The implementation should display the
	 * media size or otherwise notify the user about the size of the print job.
	 * 
	 * @param job
	 *            the PrintJob from which to pull the media size and update the
	 *            display
	 * @return true if the media size was set
	 */
	protected boolean showJobMediaSize(PrintJob job) {
		// A custom size holds no fixed name, so the job's actual dimensions are shown instead.
		MediaSize mediaSize = job.getRequestedMediaSize();
		if (mediaSize == MediaSize.CUSTOM) {
			// if the media size is custom, display it in as much detail as possible
			mediaSize = job.getMediaSize();
		}
		settingsView.setSettingsText(mediaSize.getDisplayName(this));

		// This base version always accepts the job; subclasses can return false to have a job
		// setup result ignored.
		return true;
	}

	/**
	 * Begin printing
	 * 
	 * @return true if the print task was started, false if there was some
	 *         failure (such as no connectivity to a printer) which prevents
	 *         printing to start
	 */
	protected boolean startPrint() {
		// A printer with an email address prints over the internet and needs a connection; any
		// other printer needs Wi-Fi.
		if (printer != null) {
			if (printer.hasEmail() && !ConnectivityChecker.isConnected(this)) { // is it a cloud printer without connectivity?
				showDialog(R.integer.DIALOG_NO_CONNECTION_ERROR);
			} else {
				if (printer.hasEmail() || connectionChecker.isWifiEnabled()) {
					// A new thread is created for each print; cancelPrint interrupts only the
					// latest one.
					printThread = new PrintTaskThread(this);
					printThread.start();
					UsageTracker.trackEventWithValue("orientation", "print", getOrientationName(), 1);
					return true;
				} else {
					showDialog(R.integer.dialog_wifi_disabled);
				}
			}
		} else {
			showMessageResource(R.string.no_printer_selected);
		}
		// False covers every case where the thread was not started, including the dialogs shown
		// above.
		return false;
	}

	protected String getScreenName() {
		// For example, a subclass named PhotoPreview is tracked as "/PhotoPreview".
		return "/" + this.getClass().getSimpleName();
	}

	@Override
	public final void onWindowHidden() {
		onDetached();
		if (holdsSemaphore) {
			PrintTaskThread.semaphore.release();
		}
	}

	@Override
	public final void onWindowShown() {
		onAttached();
		if (holdsSemaphore) {
			PrintTaskThread.semaphore.release();
		}
	}

	/**
	 * Perform action necessary when the settings button is pressed
	 */
	protected abstract void onSettingsRequested();

	/**
	 * Cancels a print that is running. If no print job is running, nothing
	 * happens.
	 * 
	 * @return true if a print job was cancelled, false otherwise
	 */
	protected boolean cancelPrint() {
		boolean cancelled = false;
		// Only a live thread counts as a cancellation; a finished or missing thread returns false.
		if (printThread != null) {
			if (printThread.isAlive()) {
				printThread.interrupt();
				cancelled = true;
			}
		}
		return cancelled;
	}

	/**
	 * Callback executed when this view is no longer shown.
	 */
	protected abstract void onDetached();

	/**
	 * Callback executed when this view is shown.
	 */
	protected abstract void onAttached();

	protected final String getOrientationName() {
		String orientation = "UNDEFINED";
		// Any other value, such as an undefined orientation, is reported as "UNDEFINED".
		switch (getResources().getConfiguration().orientation) {
			case Configuration.ORIENTATION_LANDSCAPE:
				orientation = "LANDSCAPE";
				break;
			case Configuration.ORIENTATION_PORTRAIT:
				orientation = "PORTRAIT";
				break;
			case Configuration.ORIENTATION_SQUARE:
				orientation = "SQUARE";
				break;
		}
		return orientation;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (debugLogging) {
			String message = "Activity result for request " + requestCode + " resulted in " + resultCode + " ("
					+ data + ")";
		}
		// parse the intent and update the printjob
		if (requestCode == R.integer.REQUEST_CODE_JOB_SETUP) {
			// a canceled job setup leaves the job unchanged
			if (resultCode != RESULT_CANCELED) {

				// The setup screen returns a whole job; its settings are copied into the existing
				// job so that references to printJob stay valid.
				PrintJob incomingJob = data.getParcelableExtra("_PRINTJOB");
				if (incomingJob != null) {
					if (showJobMediaSize(incomingJob)) {
						Printer newPrinter = incomingJob.getPrinter();
						// Comparing with the job's printer avoids resetting the monitor and label
						// when nothing changed.
						if (newPrinter != null && !newPrinter.equals(printJob.getPrinter())) {
							// the printer can change in JobSetup
							if (debugLogging) {
								String message = "New printer: " + newPrinter;
							}
							setPrinter(newPrinter);
						}
						// The copy happens after setPrinter, so the incoming printer also ends up
						// in the job.
						printJob.copyFrom(incomingJob);
					}
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		switch (id)
		{
			case R.id.settings_view:
				onSettingsRequested();
				break;
			case R.id.print_button:
				// One button does two things: it starts a print while previewing and cancels while
				// printing.
				final ViewState state = settingsView.getViewState();
				if (state == ViewState.PREVIEWING) {
					startPrint();
				} else if (state == ViewState.PRINTING) {
					cancelPrint();
				} else {
					Log.e(logTag, "Printing with state = ERROR", new Exception());
				}
				break;
			default:
				Log.e(logTag, "onClick called with unknown view", new Exception());
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		connectionChecker = new AppHelper(this);

		// setup and start the background thread that monitor the printers.
		printerMonitor = new PrinterMonitor(this);
		// The monitor reports status changes back to this activity, for example through
		// setSettingsImage.
		printerMonitor.setListener(this);
		printerMonitor.start();

		// Screen views are tracked only on a fresh start, not on recreation after a rotation.
		if (savedInstanceState == null) {
			UsageTracker.trackScreen(getScreenName());
		} else {
			// restore the saved job
			printJob = savedInstanceState.getParcelable("saved_job");
			if (printJob != null) {
				// The printer and intent are taken from the restored job so that they match it
				// again.
				printer = printJob.getPrinter();
				previewIntent = printJob.getRasterIntent();
			}
		}
		// Registered here and unregistered in onDestroy, so both happen once per instance.
		storageOverseer = ExternalStorageStateOverseer.register(this);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		switch (id)
		{
			case R.integer.dialog_wifi_disabled:
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.enable_wifi).setMessage(R.string.why_enable_wifi)
						.setPositiveButton(R.string.yes, positiveListener)
						.setNegativeButton(R.string.no, negativeListener);
				dialog = builder.create();
				break;
			case R.integer.DIALOG_NO_CONNECTION_ERROR:
				dialog = DialogFactory.createDialog(this, id, R.string.networkErrorTitle, getString(R.string.networkErrorConnectionRequired));
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return OptionsMenuHelper.createOptionsMenu(this, menu);
	}

	@Override
	protected void onDestroy() {
		/* stop the printer monitor */
		if (printerMonitor != null) {
			printerMonitor.interrupt();
		}
		unregisterReceiver(storageOverseer);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
			this.finish();
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int id = item.getItemId();
		boolean handled = true;
		switch (id)
		{
			case R.id.mi_print_setup:
				onSettingsRequested();
				break;
			default:
				handled = OptionsMenuHelper.handleOptionsItem(this, item);
		}
		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Discovery and any running print stop when the screen leaves the foreground.
		if (printerDiscoverer != null) {
			printerDiscoverer.interrupt();
		}
		// A print started before pausing is cancelled, not continued in the background.
		cancelPrint();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The settings menu item follows the panel, which is disabled while printing or in the
		// error state.
		menu.findItem(R.id.mi_print_setup).setEnabled(settingsView.isEnabled());
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (printer != null) {
			settingsView.setPrinterName(printer.toString());
		} else {
			// prepare to find the first printer on the network
			if (printerDiscoverer != null) {
				printerDiscoverer.removeListener(this);
				printerDiscoverer.interrupt();
			}
			printerDiscoverer = new PrinterDiscoverer(this);
			((PrinterDiscoverySource) printerDiscoverer).addListener(this);
			printerDiscoverer.start();
		}
		if (printJob != null) {
			MediaSize mediaSize = printJob.getRequestedMediaSize();
			// Same display rule as showJobMediaSize: a custom size shows the job's actual
			// dimensions.
			if (mediaSize == MediaSize.CUSTOM) {
				mediaSize = printJob.getMediaSize();
			}
			settingsView.setSettingsText(mediaSize.getDisplayName(this));
		}
		storageOverseer.checkStorageState();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (outState != null) {
			// save the printjob
			outState.putParcelable("saved_job", printJob);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public final void setContentView(int layoutResId) {
		super.setContentView(layoutResId);

		// Every layout must contain these two views; without them the casts or listener calls
		// fail.
		settingsView = (SettingsView) findViewById(R.id.settings_view);
		settingsView.setOnClickListener(this);

		printButton = (Button) findViewById(R.id.print_button);
		printButton.setOnClickListener(this);
	}
}
