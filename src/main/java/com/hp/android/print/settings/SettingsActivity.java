/*
 * Builds a settings screen and runs an app-data reset from it. onCreate binds click handlers, the
 * promotion text and the nearby-printers checkbox, and refreshViews updates the account label,
 * Bluetooth rows and promotion button on every resume. A reset starts at a confirmation dialog in
 * onClick; startResetTask shows a progress dialog, creates a ResetDataTask and has a helper thread
 * wait up to 15 seconds for it. The task wipes preferences, databases, caches, credentials and
 * stored printer lists, then announces the reset through broadcasts and service intents. On
 * success its callback shows a toast; on cancellation it checks whether stored data is gone and
 * shows either the toast or a retry dialog.
 */
package com.hp.android.print.settings;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;
import com.hp.android.print.auth.EprintAccountDataStore;
import com.hp.android.print.auth.EprintAccounts;
import com.hp.android.print.bluetoothsmartprinter.BluetoothSmartPrinterActivity;
import com.hp.android.print.cloudproviders.dropbox.DropboxDataSource;
import com.hp.android.print.cloudproviders.CloudManager;
import com.hp.android.print.database.RecentPrintDatabaseHelper;
import com.hp.android.print.diagnosticsandusage.DataCollectionSettingsActivity;
import com.hp.android.print.email.db.EmailAccountDao;
import com.hp.android.print.job.JobNotificationService;
import com.hp.android.print.legalandprivacy.LegalAndPrivacyActivity;
import com.hp.android.print.preview.ble.BleSuggestionManager;
import com.hp.android.print.printer.AddedPrinterList;
import com.hp.android.print.printer.manager.CombinedPrinter;
import com.hp.android.print.registration.PinRegistrationActivity;
import com.hp.android.print.utils.ActivityLauncher;
import com.hp.android.print.utils.ObjectStorage;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.print.utils.ServiceIntentRouter;
import com.hp.android.print.utils.GlobalLayoutWatcher;
import com.hp.android.print.utils.PermissionHelper;
import com.hp.android.print.utils.PrinterControlUtils;
import com.hp.android.print.webbrowser.RecentPageThumbnails;
import com.hp.android.services.analytics.AnalyticsIntents;
import com.hp.eprint.cloud.data.printer.CloudPrinterList;
import com.hp.eprint.utils.ExternalAppLink;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Implements View.OnClickListener so that one onClick serves every row that onCreate registers
 * with setOnClickListener(this), plus the Bluetooth help link.
 */
public class SettingsActivity extends Activity implements View.OnClickListener {

    /**
     * Opened in the browser by the ble_link branch of onClick.
     */
    private static final String BLE_PRINTING_URL = "https://www.vendor.example/go/bleprinting";

    /**
     * Public preference keys; resetAppData writes each of them: the last URL becomes an empty
     * string, the big-page and default-email flags become false, and the clear-cookies flag
     * becomes true.
     */
    public static final String LAST_BROWSED_URL_KEY = "PREF_LAST_BROWSED_URL";
    public static final String WEB_BIG_PAGE_TO_PRINT_KEY = "WEB_BIG_PAGE_TO_PRINT";
    public static final String CLEAR_COOKIES_KEY = "CLEAR_COOKIES";
    public static final String DEFAULT_EMAIL_REGISTERED_KEY = "IsDefaultEmailRegistered";

    /**
     * Created anew by each startResetTask; dismissed by the task's finish and cancel callbacks and
     * by onStop.
     */
    private ProgressDialog m_progressDialog;
    /**
     * Most recent reset task; onDestroy cancels it, and the waiting thread in startResetTask
     * cancels it on timeout or failure.
     */
    private ResetDataTask m_task;
    /**
     * When the SDK is supported, refreshViews shows exactly one of these two rows, chosen by
     * whether fine location permission is granted.
     */
    private RelativeLayout ble_option_layout;
    private LinearLayout bluetooth_layout;
    /**
     * Assigned only when BLE is available, so it stays null otherwise; startResetTask checks for
     * null before touching it.
     */
    private CheckBox cb_ble_option;
    /**
     * Created at most once per instance in onStart and released in onDestroy.
     */
    private GlobalLayoutWatcher promotionTextHelper;


    /**
     * Analytics event under the settings dimension with the BLE opt-in label; the value is the YES
     * or NO option value chosen in the checkbox listener.
     */
    private Intent buildBleOptInIntent(String value) {
        return AnalyticsIntents.eventIntent(AnalyticsIntents.AnalyticsDimension.SETTINGS.getLabel(),
                AnalyticsIntents.AnalyticsLabel.OPT_IN_BLE.getLabel(), value);
    }

    /**
     * Called from onResume and from both reset callbacks, so the screen reflects the current
     * account, permission and app-install state each time.
     */
    private void refreshViews() {
        TextView accountTextView = (TextView) findViewById(R.id.settings_lbl_email_registered);
        if (EprintAccounts.isRegistered(this)) {
            // Show the account name
            accountTextView.setText(EprintAccounts.getAccountName(this));
            accountTextView.setVisibility(View.VISIBLE);
        } else {
            // Hide the account link
            accountTextView.setVisibility(View.GONE);
        }
        // If the SDK is unsupported, neither row is touched here, so the Bluetooth row stays
        // hidden as onCreate left it. With location permission the checkbox row shows; without it,
        // the row that opens BluetoothSmartPrinterActivity shows instead.
        if (BleSuggestionManager.isSdkSupported()) {
            if (PermissionHelper.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
                ble_option_layout.setVisibility(View.VISIBLE);
                bluetooth_layout.setVisibility(View.GONE);
            } else {
                ble_option_layout.setVisibility(View.GONE);
                bluetooth_layout.setVisibility(View.VISIBLE);
            }
        }
        if(PrinterControlUtils.isPromotionEnabled()) {
            final TextView printerControlBtn = (TextView)findViewById(R.id.settings_ctn_promotion_btn);
            final ExternalAppLink link = ExternalAppLink.PRINTER_CONTROL_SETTINGS;
            // A null intent means no launchable target was found, so the button reads Install and
            // leads to the store; otherwise it reads Open.
            final Intent intent = PrinterControlUtils.getLaunchIntent(this, link);
            if(intent==null) {
                printerControlBtn.setText(R.string.cInstall);
            } else {
                printerControlBtn.setText(R.string.cOpen);
            }
            // The listener is replaced on every refresh, so it always captures the intent computed
            // on this same call and its action matches the label just set.
            printerControlBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(intent == null) {
                        // the intent is null -> open the store app
                        PrinterControlUtils.trackButtonClick(link, R.string.cInstall, 1);
                        PrinterControlUtils.openStore(SettingsActivity.this, link.getUri());
                    } else {
                        // the intent is known -> open the app
                        PrinterControlUtils.trackButtonClick(link, R.string.cOpen, 1);
                        ActivityLauncher.launchWithFlags(SettingsActivity.this, intent, 0);
                    }
                }
            });
        }
    }

    /**
     * Runs from the GlobalLayoutWatcher callback after layout. If the view has no layout yet,
     * lineCount and maxLines are both 0 and the text is left unchanged.
     */
    private void addEllipsisExpandLink(@NonNull final TextView textView) {
        final Layout layout = textView.getLayout();

        final int lineCount;
        if (layout != null) {
            lineCount = layout.getLineCount();
        } else {
            lineCount = 0;
        }

        final int maxLines;
        if (layout != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // textView.getMaxLines() is only available on Build.VERSION_CODES.JELLY_BEAN or newer
            maxLines = textView.getMaxLines();
        } else {
            maxLines = 0;
        }

        // Acts only when the text fills every allowed line and the last visible line is
        // ellipsized. maxLines is positive only when layout is non-null, so the short-circuit
        // keeps getEllipsisCount from running on a null layout.
        if (maxLines > 0 && lineCount >= maxLines && layout.getEllipsisCount(lineCount - 1) > 0) {
            //show Read more link

            final int s = layout.getLineStart(lineCount - 1) + layout.getEllipsisStart(lineCount - 1);
            final CharSequence text = textView.getText();
            // With 200 characters and a cut point of 150, the condition holds and the truncated
            // version replaces the text. A cut point at or past the last character leaves the text
            // as it is.
            if (s < text.length() - 1) {
                // The formatted string wraps the kept prefix, and the span below covers only its
                // final character, making that single character the tap target that expands the
                // text.
                final String substring = String.format(getString(R.string.cEllipsizeFormat), text.subSequence(0, s));
                SpannableString spannable = new SpannableString(substring);
                ClickableSpan span = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        expandText(textView);
                    }
                };
                int length = spannable.length();
                spannable.setSpan(span, length - 1, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                textView.setText(spannable);
                // ClickableSpan receives taps only when a LinkMovementMethod is set on the view.
                textView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }

    private void showDataResetToast() {
        DialogUtils.showToast(EprintApplication.getAppContext(), (CharSequence) getResources().getString(R.string.cYourDataHasBeenReset));
    }

    /**
     * Reloads the full promotion text from resources rather than un-truncating the current text,
     * lifts the line limit to 99, and asks the container to re-measure. Clearing the movement
     * method and click listener stops later taps from expanding again. Both the span and the
     * onCreate click listener end up here.
     */
    private void expandText(@NonNull TextView textView) {
        textView.setText(Html.fromHtml(getString(R.string.cGetHPSmartAppTip)));
        textView.setMaxLines(99);
        findViewById(R.id.settings_container_layout).requestLayout();
        textView.setMovementMethod(null);
        textView.setOnClickListener(null);
    }

    /**
     * Shown by onCancelled when stored data survived the reset. Retry runs startResetTask again;
     * the listener ignores every other button, so Cancel only closes the dialog.
     */
    private void showResetRetryDialog() {
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        startResetTask();
                        break;
                }
            }
        };
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.cResetAppDataRetry);
        builder.setTitle(R.string.cResetAppData);
        builder.setPositiveButton(R.string.cRetry, onClickListener);
        builder.setNegativeButton(R.string.cCancel, onClickListener);
        // The isFinishing check keeps the dialog from being shown on an activity that is already
        // going away; the analytics page below is still sent.
        if (!isFinishing()) {
            builder.show();
        }
        Intent intent = AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_SETTINGS_RESET_DATA);
        startService(intent);
    }

    private void startResetTask() {
        SharedPreferences preferences = EprintApplication.getAppContext().getSharedPreferences("ANALYTICS_SERVICE", Context.MODE_PRIVATE);
        boolean isAnalyticsEnabled = EprintApplication.getDiagnosticsManager().isEnabled();

        // The resetting page hit is sent only while diagnostics collection is enabled.
        if (isAnalyticsEnabled) {
            Intent intent = AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_SETTINGS_RESETING_DAT, true);
            startService(intent);
        }

        String title = getResources().getString(R.string.cResettingEllipsis);
        String message = getResources().getString(R.string.cPleaseWait);

        // on API 21+ use the custom dialog style
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            m_progressDialog = new ProgressDialog(this, R.style.custom_dialog);
        } else {
            m_progressDialog = new ProgressDialog(this);
        }
        m_progressDialog.setTitle(title);
        m_progressDialog.setMessage(message);
        m_progressDialog.show();
        // Cancelling the dialog with back only dismisses it; no cancel listener is attached, so
        // the reset task keeps running.
        m_progressDialog.setCancelable(true);

        // restore the Bluetooth printing option to its default
        if (cb_ble_option != null && cb_ble_option.getVisibility() == View.VISIBLE) {
            cb_ble_option.setChecked(true);
        }
        // A new task is created on each call because an AsyncTask instance can execute only once.
        m_task = new ResetDataTask();

        // The helper thread blocks on get for at most 15 seconds. A timeout, interruption, task
        // exception or prior cancellation each lead to cancel(true) and an error page hit. A
        // cancelled task reports through onCancelled instead of onPostExecute.
        Thread callTask = new Thread(new Runnable() {
            @Override
            public void run() {
                m_task.execute(new Void[0]);
                // Built before waiting but sent only from the failure branch.
                Intent intent = AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_SETTINGS_RESET_ERROR);
                try {
                    m_task.get(15, TimeUnit.SECONDS);
                } catch (InterruptedException | ExecutionException | TimeoutException | CancellationException e) {
                    m_task.cancel(true);                                 //.. cancels the task
                    startService(intent);                                //.. reports the reset error
                }
            }
        });

        callTask.start();
    }

    /**
     * Wraps the base context with Calligraphy so views inflated by this activity get its font
     * handling.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Dispatches on view id. An id with no matching case does nothing, and the Intent created
     * first then goes unused.
     */
    @Override
    public void onClick(View view) {
        Intent intent;
        intent = new Intent();
        switch (view.getId()) {
            case R.id.settings_ll_diagnostics_and_usage:
                intent.setComponent(new ComponentName(this, DataCollectionSettingsActivity.class));
                intent.putExtra("LOADED_FROM_SETTINGS", true);
                ActivityLauncher.launch(SettingsActivity.this, intent);
                break;
            case R.id.settings_ll_legal_and_privacy:
                intent.setComponent(new ComponentName(this, LegalAndPrivacyActivity.class));
                ActivityLauncher.launch(SettingsActivity.this, intent);
                break;
            case R.id.settings_ll_bluetooth:
                intent.setComponent(new ComponentName(this, BluetoothSmartPrinterActivity.class));
                ActivityLauncher.launch(SettingsActivity.this, intent);
                break;
            case R.id.settings_btn_reset_app_data:
                // Same confirmation pattern as the retry dialog: only the positive button starts
                // the reset, and the negative button just closes the dialog.
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                startResetTask();
                                break;
                        }
                    }
                };
                AlertDialog.Builder builder;
                builder = DialogUtils.createDialogBuilder(this);
                builder.setMessage(R.string.cResetAppDataDescriptionWithoutEmail);
                builder.setTitle(R.string.cResetAppData);
                builder.setNegativeButton(R.string.cCancel, onClickListener);
                builder.setPositiveButton(R.string.cReset, onClickListener);
                if (!isFinishing()) {
                    builder.show();
                }
                // Recorded when the dialog appears, whatever the user then chooses.
                Intent analyticsIntent = AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_SETTINGS_RESET_DATA);
                startService(analyticsIntent);
                break;

            case R.id.ble_link:
                ActivityLauncher.openUrl(this, Uri.parse(BLE_PRINTING_URL));
                break;
        }
    }

    /**
     * DialogUtils is initialized before anything here uses it, and setContentView must run before
     * any findViewById call.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DialogUtils.initialize(this);

        Intent intent = AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_SETTINGS);
        startService(intent);

        setContentView(R.layout.settings_view);

        // The same promotion flag is checked in onStart and refreshViews, so promotion views are
        // configured only when it is on; otherwise the container and its separator are hidden.
        if(PrinterControlUtils.isPromotionEnabled()) {
            final TextView promotionText = (TextView)findViewById(R.id.settings_ctn_promotion_text);
            promotionText.setText(Html.fromHtml(getString(R.string.cGetHPSmartAppTip)));
            promotionText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    expandText(promotionText);
                }
            });
        } else {
            findViewById(R.id.settings_ctn_promotion).setVisibility(View.GONE);
            findViewById(R.id.settings_ctn_promotion_separator).setVisibility(View.GONE);
        }

        LinearLayout legalAndPrivacy = (LinearLayout) findViewById(R.id.settings_ll_legal_and_privacy);
        legalAndPrivacy.setOnClickListener(this);

        LinearLayout diagnosticsAndUsageLayout = (LinearLayout) findViewById(R.id.settings_ll_diagnostics_and_usage);
        diagnosticsAndUsageLayout.setOnClickListener(this);

        Button  resetButton  = (Button) findViewById(R.id.settings_btn_reset_app_data);
        resetButton.setOnClickListener(this);

        bluetooth_layout = (LinearLayout) findViewById(R.id.settings_ll_bluetooth);
        bluetooth_layout.setOnClickListener(this);
        // refreshViews never re-shows this row when the SDK is unsupported, so hiding it here is
        // final.
        if (!BleSuggestionManager.isSdkSupported()) {
            bluetooth_layout.setVisibility(View.GONE);
        }

        // Done button closes the settings
        ((TextView) findViewById(R.id.txt_btn_done)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        LinearLayout accountsLayout = (LinearLayout) findViewById(R.id.settings_ll_printing_on_the_go);
        accountsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EprintAccounts.addAccount(SettingsActivity.this);
            }
        });

        // modal_bg exists only in some layout variants. When it is present, the activity uses fade
        // transitions and a tap on the background closes it.
        final FrameLayout modalBg = (FrameLayout) findViewById(R.id.modal_bg);
        if (modalBg != null) {
            // Use a fade transition for the modal activity
            this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

            modalBg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        // The preference defaults to true when it is missing. The listener is attached after the
        // initial setChecked, so loading the saved value neither rewrites the preference nor sends
        // an analytics event.
        ble_option_layout = (RelativeLayout) findViewById(R.id.settings_ll_ble_option);
        if (BleSuggestionManager.isBleAvailable(EprintApplication.getAppContext())) {
            cb_ble_option = (CheckBox) findViewById(R.id.ch_ble_option);
            SharedPreferences sharedPref = EprintApplication.getPreferences();
            boolean checked = sharedPref.getBoolean("extra.SHOW_PRINTERS_NEARBY", true);
            cb_ble_option.setChecked(checked);
            cb_ble_option.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    EprintApplication.getPreferences().edit().putBoolean("extra.SHOW_PRINTERS_NEARBY", isChecked).apply();
                    String value = isChecked ? AnalyticsIntents.OptionValue.YES.getValue()
                            : AnalyticsIntents.OptionValue.NO.getValue();
                    startService(buildBleOptInIntent(value));
                }
            });
        } else {
            ble_option_layout.setVisibility(View.GONE);
        }

        // The link is underlined by hand; taps reach the ble_link branch of onClick through the
        // listener set below.
        TextView ble_link = (TextView) findViewById(R.id.ble_link);
        ble_link.setMovementMethod(LinkMovementMethod.getInstance());
        ble_link.setPaintFlags(ble_link.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        ble_link.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        // Cancelling routes any running reset to onCancelled. Removing the layout listener and
        // clearing the field detaches the watcher from the promotion text view.
        super.onDestroy();
        if(m_task != null) {
            m_task.cancel(true);
        }
        if(this.promotionTextHelper != null) {
            this.promotionTextHelper.removeListener();
            this.promotionTextHelper = null;
        }
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Fills the retiring-app label with a message and an info link; the provider lets
        // DialogUtils reach this activity when the link is used.
        DialogUtils.setLinkText((TextView) findViewById(R.id.settings_lbl_app_retiring), getString(R.string.cAppRetiringMessage), getString(R.string.cAppRetiringInfoLink), new DialogUtils.ActivityProvider() {
            @Override
            public Activity getActivity() {
                return SettingsActivity.this;
            }
        });

    }

    @Override
    public void onResume() {
        // Re-evaluated on every resume so that changes made in other screens, such as adding an
        // account, granting permission or installing an app, show up on return.
        super.onResume();
        refreshViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The null check keeps repeated stop/start cycles from stacking layout watchers on the
        // same view.
        if(PrinterControlUtils.isPromotionEnabled() && this.promotionTextHelper == null) {
            final TextView promotionText = (TextView) findViewById(R.id.settings_ctn_promotion_text);
            this.promotionTextHelper = new GlobalLayoutWatcher(promotionText, new GlobalLayoutWatcher.LayoutCallback() {
                @Override
                public void onLayoutComplete() {
                    addEllipsisExpandLink(promotionText);
                }
            });
        }
    }

    @Override
    protected void onStop() {
        // The dialog is dismissed while the screen is hidden, but the task keeps running and its
        // callbacks call dismiss again later.
        super.onStop();
        if (m_progressDialog != null) {
            m_progressDialog.dismiss();
        }
    }

    /**
     * Async Task used to reset the app data in the background
     */
    public class ResetDataTask extends AsyncTask {

        /**
         * Runs on the worker thread via doInBackground. Preference edits are batched in one editor
         * and applied together. Databases, caches, stored printer lists, the account,
         * notifications and the Facebook session are then cleared, and reset intents are sent out.
         * Always returns null.
         */
        protected Void resetAppData(Void... params) {
            SharedPreferences.Editor editor = EprintApplication.getPreferences().edit();
            editor.putString(LAST_BROWSED_URL_KEY, "");

            EmailAccountDao emailAccountDao = new EmailAccountDao();
            emailAccountDao.deleteDatabase();

            // Clean Dropbox cache
            DropboxDataSource.clearCache();

            // Clean cloud provider credentials
            CloudManager.getInstance().clearSavedCredentials();

            // Clean up cookies
            CookieSyncManager.createInstance(SettingsActivity.this);
            // CookieSyncManager.createInstance has to be called before CookieManager is used on
            // older platform versions.
            CookieManager.getInstance().removeAllCookie();
            editor.putBoolean(CLEAR_COOKIES_KEY, true);
            editor.putString("HISTORY_PREFS", "");

            //Reset option for showing the entire page in the web browser
            editor.putBoolean(WEB_BIG_PAGE_TO_PRINT_KEY, false);
            //Reset Bluetooth option - enabled by default
            editor.putBoolean("extra.SHOW_PRINTERS_NEARBY", true);
            //Reset option for showing the entire page in the web browser
            editor.putBoolean(WEB_BIG_PAGE_TO_PRINT_KEY, false);
            //Reset email account flag
            editor.putBoolean(DEFAULT_EMAIL_REGISTERED_KEY, false);
            // apply writes every put above in one asynchronous batch.
            editor.apply();

            // Clean web db
            RecentPrintDatabaseHelper.deleteWebDatabase(getApplicationContext());

            // reset the recent pages thumbnails list
            RecentPageThumbnails.clearThumbnails();

            final SharedPreferences analyticsPrefs = EprintApplication.getAppContext().getSharedPreferences("ANALYTICS_SERVICE", Context.MODE_PRIVATE);
            // The success page is reported here, before the printer lists, account and sessions
            // below are cleared.
            if (EprintApplication.getDiagnosticsManager().isEnabled()) {
                Intent intent = AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_SETTINGS_RESET_SUCCESS, true);
                startService(intent);
            }

            // clean printer lists
            ObjectStorage.delete(CombinedPrinter.class);
            ObjectStorage.delete(AddedPrinterList.class);

            // ask for NFC again
            analyticsPrefs.edit().putBoolean("alwaysAskForNfc", true).apply();

            // remove the stored account
            EprintAccounts.removeAccount(EprintApplication.getAppContext());

            // notify all those who depend on printer list
            ServiceIntentRouter.routeIntent(SettingsActivity.this, new Intent("com.hpeprint.intent.action.RESET_PRINTER_DATA"));
            LocalBroadcastManager.getInstance(SettingsActivity.this).sendBroadcast(new Intent("com.hpeprint.intent.action.RESET_PRINTER_DATA"));
            LocalBroadcastManager.getInstance(SettingsActivity.this).sendBroadcast(new Intent("com.hpeprint.intent.action.RESET_EMAIL_DATA"));
            LocalBroadcastManager.getInstance(SettingsActivity.this).sendBroadcast(new Intent("com.hpeprint.intent.action.RESET_CLOUD_DATA"));
            LocalBroadcastManager.getInstance(SettingsActivity.this).sendBroadcast(new Intent("com.hpeprint.intent.action.RESET_RECENT_DATA"));
            ServiceIntentRouter.routeIntent(SettingsActivity.this, new Intent("com.hpeprint.intent.action.RESET_JOB_DATA"));

            // hide job notifications
            Intent intent = new Intent(SettingsActivity.this, JobNotificationService.class);
            intent.setAction(JobNotificationService.ACTION_HIDE_NOTIFICATION);
            SettingsActivity.this.startService(intent);

            //cancel pin activation notification
            PinRegistrationActivity.cancelActivationNotification();

            // facebook session reset
            if (!FacebookSdk.isInitialized()) {
                // The SDK is initialized first if needed, because LoginManager is used right
                // after.
                FacebookSdk.sdkInitialize(SettingsActivity.this.getApplicationContext());
            }
            // Logs out the Facebook session.
            LoginManager.getInstance().logOut();

            return null;
        }

        /**
         * Runs on the main thread from onPostExecute: closes the progress dialog, refreshes the
         * views and shows the success toast.
         */
        protected void onResetFinished(Void result) {
            m_progressDialog.dismiss();
            refreshViews();
            showDataResetToast();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return resetAppData((Void[]) params);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            m_progressDialog.dismiss();
            refreshViews();

            CombinedPrinter combinedPrinters = ObjectStorage.load(CombinedPrinter.class);
            AddedPrinterList addedPrinters = ObjectStorage.load(AddedPrinterList.class);
            CloudPrinterList cloudPrinters = ObjectStorage.load(CloudPrinterList.class);
            EprintAccountDataStore eprintAccount = EprintAccounts.getAccountStore(EprintApplication.getAppContext());

            if (combinedPrinters == null && addedPrinters == null && cloudPrinters == null && eprintAccount == null) {
                showDataResetToast();
            } else {
                showResetRetryDialog();
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            onResetFinished((Void) result);
        }
    }
}
