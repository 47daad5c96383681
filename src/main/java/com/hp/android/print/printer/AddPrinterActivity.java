/*
 * Lets the user type a printer address, classifies it as an email (cloud) or IP (local) path, and
 * searches for it through DiscoveryManager. doOperation checks activation and connectivity, opens
 * a progress dialog, and starts the search and a 30 second timer. A found printer goes through
 * checkReturnPrinter, which compares it against the stored AddedPrinterList before returnPrinter
 * saves it, sets it as current and finishes with RESULT_OK. The timeout and the progress dialog's
 * dismissal both stop the timer and drop the search listener. Pausing only stops the timer and
 * marks it for restart on resume.
 */
package com.hp.android.print.printer;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import com.hp.android.print.R;
import com.hp.android.print.auth.EprintAccounts;
import com.hp.android.print.printer.manager.CombinedPrinter;
import com.hp.android.print.printer.manager.DiscoveryManager;
import com.hp.android.print.printer.manager.PrintCategory;
import com.hp.android.print.printer.manager.PrintersManager;
import com.hp.android.print.printer.manager.PrinterFoundListener;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.print.utils.UiUtils;
import com.hp.android.print.utils.EmailValidator;
import com.hp.android.print.utils.Logger;
import com.hp.android.print.utils.NetworkConnectivity;
import com.hp.android.print.utils.ObjectStorage;
import com.hp.android.print.utils.WifiUtils;
import com.hp.android.services.analytics.AnalyticsIntents;
import com.hp.android.services.analytics.AnalyticsIntents.PageUrl;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class AddPrinterActivity extends Activity
{

    private static final String TAG = AddPrinterActivity.class.getName();

    /**
     * Dialog ids are kept clear of UiUtils.DIALOG_NO_CONNECTION_ERROR_ID, which is used for the
     * no-connection dialog.
     */
    private static final int DIALOG_INVALID_ADDRESS = 5000;
    private static final int DIALOG_ACTIVATION_REQUIRED = 5001;
    private static final int DIALOG_INVALID_EMAIL = 5002;
    private static final int DIALOG_ADDING = 5003;
    private static final int DIALOG_DUPLICATED_PRINTER = 5004;

    /**
     * Thirty seconds. This value is both the duration and the tick interval, so only onFinish
     * matters.
     */
    private static final int PRINTER_SEARCH_TIMEOUT_MS = 30000;

    /**
     * The launching intent, handed back unchanged with RESULT_OK.
     */
    private Intent returnIntent;

    /**
     * Set just before the duplicate dialog opens; its use-printer button returns it and its cancel
     * button clears it.
     */
    private CombinedPrinter duplicatePrinter;

    /**
     * Null whenever no search is being timed. Every stop path cancels it and then nulls it, so
     * later checks see no timer.
     */
    private CountDownTimer searchTimer;

    /**
     * True only when onPause stopped a running timer. onResume clears it and restarts the timer,
     * and dismissing the progress dialog also clears it.
     */
    private boolean searchPending;

    private EditText printerSearchInput;

	private RelativeLayout printerListLayout;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it lives for the whole activity.
     */
    private final ActivationReceiver activationReceiver = new ActivationReceiver();

    private final class ActivationReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, final Intent intent)
		{
			Logger.info(TAG, "::ActivationDoneReceiver:onReceive: " + DialogUtils.bundleToString(intent.getExtras()));
            // After activation completes, this repeats the cloud search with the current text and
            // restarts the timer, whatever type the text parses to.
            DiscoveryManager.getInstance().findCloudPrinter(getSearchText(), printerFoundReceiver);
            startSearchTimer();
		}
	}

    // ---------------------------------------- printer type parser ---------------------------------------------------------/

    private PrintPath parsePrinterType(String printAddress)
    {
        // Classification is delegated to EmailValidator.parsePrintPath; NONE means the text is
        // neither an email nor an IP address.
        return EmailValidator.parsePrintPath(printAddress);
    }

	private final PrinterFoundListener printerFoundReceiver = new PrinterFoundListener()
	{

		@Override
		public void onPrinterFound(CombinedPrinter printer)
		{
			Logger.info(TAG, "::SinglePrinterFoundReceiver:onReceive: " + printer);
            // Removing the progress dialog dismisses it, so its dismiss listener also stops the
            // timer and drops the search listener before the duplicate check.
            removeDialog(DIALOG_ADDING);
            checkReturnPrinter(printer);

		}
	};

	private final View.OnClickListener addButtonClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Logger.info(TAG, "::mClickListener:onClick");
			// A tap on the title starts an operation only for non-blank trimmed text.
			if(getSearchText().length() > 0)
			{
				doOperation();
			}
		}
	};

	private final View.OnKeyListener searchKeyListener = new View.OnKeyListener()
	{
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event)
		{
			Logger.info(TAG, "::mKeyListener:onKey");
			boolean result = false;
			// Only key-down events act, so one press of Enter or D-pad center starts one operation
			// and is consumed; other keys return false and pass through.
			if(event.getAction() == KeyEvent.ACTION_DOWN)
			switch(keyCode)
			{
				case KeyEvent.KEYCODE_DPAD_CENTER:
				case KeyEvent.KEYCODE_ENTER:
					doOperation();
					result = true;
					break;
			}
			return result;
		}
	};

    /**
     * Cancels any running search timer first, so a dialog shown mid-search is not followed by the
     * timeout error.
     */
    private void displayDialog(final int id)
    {
        Logger.info(TAG, "::displayDialog: " + id);

        if(searchTimer != null)
        {
            searchTimer.cancel();
            searchTimer = null;
        }
        // With managed dialogs, onCreateDialog runs only the first time an id is shown until
        // removeDialog(id) is called. Any analytics sent there therefore fire when the dialog is
        // created, not on every show.
        showDialog(id);
    }

    private void returnPrinter(final CombinedPrinter printer)
    {
        Logger.info(TAG, "::returnPrinter: " + printer);

        if(searchTimer != null)
        {
            searchTimer.cancel();
            searchTimer = null;
        }

        // The printer becomes current and is saved before the result is set and the activity
        // finishes.
        PrintersManager.getInstance().setCurrentPrinter(printer);
        saveAddedPrinter(printer);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    private void startActivation()
	{
		EprintAccounts.addAccount(AddPrinterActivity.this);
	}

	private void saveAddedPrinter(final CombinedPrinter printer)
	{
		// Loads the stored list, or starts an empty one if nothing is stored. The printer's cloud
		// or local side is added by type, and the whole list is saved back.
		AddedPrinterList addedPrinterList = ObjectStorage.load(AddedPrinterList.class);
		if(addedPrinterList == null)
		{
            addedPrinterList = new AddedPrinterList();
		}

        // The type is parsed again from the field text, not taken from the printer, so the field
        // must still hold the searched address.
        if(getPrinterType() == PrintPath.EMAIL)
        {
            addedPrinterList.addCloudPrinter(printer.getCloudPrinter());
        }
        else
        {
            addedPrinterList.addLocalPrinter(printer.getLocalPrinter());
        }

        ObjectStorage.save(addedPrinterList, AddedPrinterList.class);
	}

	private PrintPath getPrinterType()
	{
		return parsePrinterType(getSearchText());
	}

	private void checkReturnPrinter(final CombinedPrinter newPrinter)
	{
		Logger.info(TAG, "::checkReturnPrinter: " + newPrinter);
		final AddedPrinterList addedPrinterList = ObjectStorage.load(AddedPrinterList.class);
		if(addedPrinterList != null)
		{
            // EMAIL text maps to CLOUD and IP text to LOCAL; stored printers of that category are
            // compared with the new printer's path for that category.
            final PrintCategory category = getPrinterConnectionType();
            // The loop runs over a copy, so the remove call below cannot break iteration with a
            // ConcurrentModificationException.
            for(final Printer printer : new ArrayList<Printer>(addedPrinterList.getPrinters(category)))
			{
				if(printer.equals(newPrinter.getPrintingPath(category)))
				{
					// An equal printer with the same net name counts as a duplicate and stops here
					// with the duplicate dialog. An equal printer with a different net name only
					// triggers the removal call and a save, and the loop continues.
					if(printer.getNetName().equals(newPrinter.getPrintingPath(category).getNetName()))
					{
                        // The stored entry, not the new printer, is what the use-printer button
                        // returns.
                        this.duplicatePrinter = new CombinedPrinter(printer);
                        displayDialog(DIALOG_DUPLICATED_PRINTER);
                        return;
					}
                    addedPrinterList.getPrinters(category).remove(newPrinter.getPrintingPath());
					ObjectStorage.save(addedPrinterList, AddedPrinterList.class);
				}
			}
            // Reached when no duplicate is found, including when the list is empty.
            returnPrinter(newPrinter);
		}
		else
		{
            returnPrinter(newPrinter);
		}
	}

	private String getSearchText()
	{
		// Listener removals pass this text as the key, so they name the search only while the
		// field still holds the text the search started with.
		return printerSearchInput.getText().toString().trim();
	}

	private void setupViewControls()
	{
        Logger.info(TAG, "::setupViewControls");
        TextView title = (TextView) findViewById(R.id.add_printer_lbl_action_bar_add);

		printerListLayout = (RelativeLayout) findViewById(R.id.rl_printers);
		title.setOnClickListener(addButtonClickListener);
        printerSearchInput = (EditText) findViewById(R.id.add_printer_txt_search);

        // An EmailValidator watches the field's text and is given the title view, which acts as
        // the add button.
        printerSearchInput.addTextChangedListener(new EmailValidator(title, printerSearchInput, 2));
        printerSearchInput.setOnKeyListener(searchKeyListener);
	}

	private void adjustBottomLine()
	{
		printerSearchInput.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{

			@Override
			public void onGlobalLayout()
			{
				Logger.info(TAG, "::adjustBottomLineOfPrinterInput:onGlobalLayout");
			}

		});
	}

	private void registerActivationReceiver()
	{
		Logger.info(TAG, "::registerActivationCompletedReceiver");
        // Unregistered in onDestroy; the two calls must stay paired, because unregistering a
        // receiver that is not registered throws IllegalArgumentException.
        this.registerReceiver( activationReceiver, new IntentFilter("com.hpeprint.intent.action.ACTIVATION_COMPLETED"));

	}

	private void doOperation()
	{
		Logger.info(TAG, "::doOperation");
		PrintPath printerType = getPrinterType();
		// The checks run in order. Cloud without activation shows the activation dialog; cloud
		// while offline, or IP without Wi-Fi, shows the no-connection dialog; NONE shows the
		// invalid-address dialog; otherwise the search runs. For example, an email address typed
		// while unregistered and offline shows only the activation dialog.
		if(printerType == PrintPath.EMAIL && !isActivated())
		{
            startService(AnalyticsIntents.pageIntent(PageUrl.URL_ADD_PRINTER_ACTIVATION_REQUIRED));
            displayDialog(DIALOG_ACTIVATION_REQUIRED);
		}
		else if(printerType == PrintPath.EMAIL && !NetworkConnectivity.isOnline(this))
		{
            displayDialog(UiUtils.DIALOG_NO_CONNECTION_ERROR_ID);
		}
        else if(printerType == PrintPath.IP_ADDRESS && !WifiUtils.isConnectedToWifi(this))
        {
            displayDialog(UiUtils.DIALOG_NO_CONNECTION_ERROR_ID);
        }
		else if(printerType == PrintPath.NONE)
		{
            displayDialog(DIALOG_INVALID_ADDRESS);
		}
		else
		{
            //hide keyboard before displaying progress
            DialogUtils.hideKeyboard(this,printerSearchInput.getApplicationWindowToken());
			// Showing the progress dialog through displayDialog cancels any old timer, and
			// startSearchTimer below then starts a fresh one.
			displayDialog(DIALOG_ADDING);
            if(printerType == PrintPath.EMAIL)
            {
                DiscoveryManager.getInstance().findCloudPrinter(getSearchText(), printerFoundReceiver);
            }
            else
            {
                DiscoveryManager.getInstance().findLocalPrinter(getSearchText(), false, printerFoundReceiver);
            }
            startSearchTimer();
		}
	}

    private boolean isActivated()
    {
        return EprintAccounts.isRegistered(this);
    }

    private void startSearchTimer()
    {
        // Cancels any previous timer so only one runs; each call restarts the full thirty seconds.
        if (searchTimer != null)
        {
            searchTimer.cancel();
        }

        searchTimer = new CountDownTimer(PRINTER_SEARCH_TIMEOUT_MS, PRINTER_SEARCH_TIMEOUT_MS)
        {
            @Override
            public void onTick(long millisUntilFinished)
            {
            }

            @Override
            public void onFinish()
            {
                Logger.info(TAG, "::countDownTimer:onFinish");
                // Gives up the search: drops the listener keyed by the current text, closes the
                // progress dialog and shows the access error. The spent timer is cleared, so a
                // later pause does not restart it.
                searchTimer = null;
                DiscoveryManager.getInstance().removePrinterFoundListener(getSearchText());
                removeDialog(DIALOG_ADDING);
                showDialog(DIALOG_INVALID_EMAIL);
            }
        };

        searchTimer.start();
    }


    private PrintCategory getPrinterConnectionType() {
        final PrintPath printPath = getPrinterType();
        // EMAIL maps to CLOUD, IP_ADDRESS maps to LOCAL, and anything else gives null.
        return printPath == PrintPath.EMAIL
                ? PrintCategory.CLOUD
                : printPath == PrintPath.IP_ADDRESS
                ? PrintCategory.LOCAL
                : null;
    }

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context with Calligraphy so its font handling applies to this activity's
		// views.
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		Logger.info(TAG, "::onConfigurationChanged");
		// On a configuration change, the printer list's height is recomputed through
		// PrintersActivity.applyListHeight.
		PrintersActivity.applyListHeight(this, printerListLayout );

	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        Logger.info(TAG, "::onCreate");
		super.onCreate( savedInstanceState );
        returnIntent = getIntent();
        DialogUtils.initialize(this);
		setContentView( R.layout.add_printer );
        // This must precede adjustBottomLine and any key or click handling, because it binds
        // printerSearchInput.
        setupViewControls();
        adjustBottomLine();
        registerActivationReceiver();
		startService(AnalyticsIntents.pageIntent(PageUrl.URL_ADD_PRINTER));
	}

    @Override
    public Dialog onCreateDialog(final int id)
	{
		Dialog d = null;

		Logger.info(TAG, "::onCreateDialog");
		switch(id)
		{
			// The shared no-connection id from UiUtils; the dialog ids above are chosen not to
			// collide with it.
			case UiUtils.DIALOG_NO_CONNECTION_ERROR_ID:
				startService(AnalyticsIntents.pageIntent(PageUrl.URL_ERROR_NO_INTERNET_CONNECTION));
				d = UiUtils.showSimpleErrorDialog(this, R.string.cNoInternetConnectionCheckSettings);
				break;
			case DIALOG_INVALID_ADDRESS:
                startService(AnalyticsIntents.pageIntent(PageUrl.URL_ADD_PRINTER_INVALID_ADDRESS));
                d = UiUtils.showSimpleErrorDialog(this, R.string.cInvalidPrinterAddressError);
				break;
            case DIALOG_ACTIVATION_REQUIRED:
                // Cancel only dismisses; Activate dismisses and then starts account activation.
                d = UiUtils.showTwoButtonDialog(this,
                                             R.string.cActivationRequired, R.string.cActivationRequiredToAddEPrint,
													R.string.cCancel, R.string.cActivate, new DialogInterface.OnClickListener()
												{
													@Override
													public void onClick(DialogInterface dialog, int which)
													{
														dialog.dismiss();
													}
												},
													new DialogInterface.OnClickListener()
												{
													@Override
													public void onClick(DialogInterface dialog, int which)
													{
														dialog.dismiss();
														startActivation();
													}
												});
				break;
            case DIALOG_INVALID_EMAIL:
                startService(AnalyticsIntents.pageIntent(PageUrl.URL_ADD_PRINTER_INVALID_EMAIL));
                d = UiUtils.showSimpleErrorDialog(this, R.string.cPrinterAccess);
				break;
			case DIALOG_ADDING:
				startService(AnalyticsIntents.pageIntent(PageUrl.URL_ADD_PRINTER_ADDING));
				// This dismiss listener runs on any dismissal, including the removeDialog calls
				// after a printer is found or the search times out.
				d = UiUtils.createWaitDialog(this, R.string.cAdding,
                                             getString( R.string.cPleaseWait), new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface dialog)
					{
						// Removing the dialog here means the next DIALOG_ADDING is built again by
						// onCreateDialog and reports its analytics page again.
						removeDialog(DIALOG_ADDING);
						searchPending = false;
						DiscoveryManager.getInstance().removePrinterFoundListener(getSearchText());
                        if (searchTimer != null)
                        {
                            searchTimer.cancel();
                            searchTimer = null;
                        }
					}
				});
				break;
			case DIALOG_DUPLICATED_PRINTER:
                // This dialog is never removed, so later duplicates reuse it, and the use-printer
                // button reads duplicatePrinter at click time.
                d = UiUtils.showTwoButtonDialog(this, R.string.cOops, R.string.cDuplicatedPrinter, R.string.cUsePrinter, R.string.cCancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        returnPrinter(duplicatePrinter);
                    }
                }, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        duplicatePrinter = null;
                        dialog.dismiss();

                    }
                });
                break;
			default:
				// Ids not handled above fall back to Activity's default, which returns null.
				d = super.onCreateDialog(id);
		}
		return d;
	}

	@Override
	public void onDestroy()
	{
        Logger.info(TAG, "::onDestroy");
		// Drops any listener registered under the current text before the receiver is
		// unregistered.
		DiscoveryManager.getInstance().removePrinterFoundListener(getSearchText());
        this.unregisterReceiver(activationReceiver);
		super.onDestroy();
	}

    @Override
    protected void onPause()
    {
        Logger.info(TAG, "::onPause");
        // searchPending is set only when a timer was actually running.
        if (searchTimer != null)
        {
            searchTimer.cancel();
            searchTimer = null;
            searchPending = true;
        }
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Only the timer restarts, with the full thirty seconds; the discovery request made before
        // the pause is not sent again.
        if (searchPending)
        {
            searchPending = false;
            startSearchTimer();
        }
    }
}
