/*
 * Lets the user enter an email address to get a verification code, or shows the already registered
 * address with a link back to the input form. The button and the Enter key both go through
 * submitEmail, which checks connectivity, format and printer addresses before starting
 * EmailActivationTask. On a background thread that task removes the current app account, creates
 * one for the entered address and asks the registration server to send a verification email. Back
 * on the UI thread the outcome becomes an ActivationResult shown as a dialog, or is held in
 * pendingResult until the window regains focus. After a success, dismissing the code-sent dialog
 * opens PinRegistrationActivity unless ActivationReceiver has meanwhile flagged an outside account
 * removal; that flag also makes onResume relaunch this screen.
 */
package com.hp.android.print.registration;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences.Editor;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;
import com.hp.android.print.auth.EprintAccountAuthenticator;
import com.hp.android.print.auth.EprintAccountDataStore;
import com.hp.android.print.auth.EprintAccounts;
import com.hp.android.print.utils.ActivityLauncher;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.print.utils.EmailValidator;
import com.hp.android.print.utils.NetworkConnectivity;
import com.hp.android.print.utils.UiUtils;
import com.hp.android.services.analytics.AnalyticsIntents;
import com.hp.android.services.analytics.AnalyticsIntents.AnalyticsDimension;
import com.hp.android.services.analytics.AnalyticsIntents.AnalyticsValue;
import com.hp.android.services.analytics.AnalyticsIntents.PageUrl;
import com.hp.eprint.cloud.api.RegistrationClient;
import com.hp.eprint.utils.InternetController;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Allows the user to enter his or hers email address in order to receive activation code.
 * User must first enter the email address and then press the "Activate" in order to receive activation code.
 */
public class EmailRegistrationActivity extends AbstractRegistrationActivity
{
    /**
     * Intent extra read in setupModalBackground, defaulting to true when absent; false makes the
     * modal backdrop transparent, and the value is passed on to the PIN screen.
     */
    public static final String HAS_SHADOW_BACKGROUND_EXTRA = "HasShadowBackground";
    // Constants
    private static final int SENDING_CODE_DIALOG = 4658;
    /**
     * Dialog ids passed to showDialog and matched in onCreateDialog; any id not listed there falls
     * through to the superclass.
     */
    private static final int INVALID_EMAIL_DIALOG = 4659;
    private static final int PRINTER_EMAIL_DIALOG = 4660;
    private static final int CODE_SENT_DIALOG = 4661;
    private static final int NO_INTERNET_DIALOG = 1638;

    /**
     * Opened through ActivityLauncher by the two underlined text views set up in initViews.
     */
    private static final String HP_CONNECTED_URL = "http://www.portal.example";
    private static final String PRIVACY_STATEMENT_URL = "http://www.vendor.example/go/privacy";

    /**
     * Outcome of one activation attempt, chosen in handleTaskResult: SUCCESS when the task returns
     * true, otherwise COMMUNICATION_ERROR if internet was available when the task began, else
     * INTERNET_ERROR.
     */
    public enum ActivationResult
    {
        SUCCESS, COMMUNICATION_ERROR, INTERNET_ERROR
    }

    /**
     * Child positions in the ViewFlipper, so they must follow the order of its children in the
     * layout: input form first, activated page second.
     */
    private static final int INPUT_PAGE_INDEX = 0;
    private static final int ACTIVATED_PAGE_INDEX = 1;

    // Fields
    private EmailActivationTask activationTask;
    private AutoCompleteTextView emailField;
    private ViewFlipper flipper;
    /**
     * Set by ActivationReceiver when an account removal is broadcast outside the task's own
     * removal step, and cleared only by a successful activation. While true, onResume relaunches
     * the screen and dismissing the code-sent dialog does not open the PIN screen.
     */
    private boolean accountChanged;
    /**
     * True only while the task is removing the old account, so the broadcast caused by that
     * removal is not counted as an outside change.
     */
    private boolean checkInProgress;
    private final ActivationReceiver activationReceiver = new ActivationReceiver();
    /**
     * Follows onWindowFocusChanged; a task result that arrives while this is false is stored in
     * pendingResult instead of being shown.
     */
    private boolean hasWindowFocus;
    private ActivationResult pendingResult;
    /**
     * Ignores clicks while the trimmed field is empty; otherwise logs an analytics event through a
     * service intent and takes the same submitEmail path as the Enter key.
     */
    private final OnClickListener activateClickListener = new OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                if (getEmailText().length() > 0)
                {
                    final Intent event = AnalyticsIntents.eventIntent(AnalyticsDimension.ACTIVATION.getLabel(),
                                                                      AnalyticsIntents.AnalyticsLabel.ACTIVATE.getLabel(),
                                                                      AnalyticsValue.EMAIL.getValue());
                    EprintApplication.getAppContext().startService(event);
                    submitEmail();
                }
            }
        };

    /**
     * Reacts on key-down only, so one press submits once instead of on both down and up. Enter and
     * D-pad centre are consumed so the field does not handle them too; every other key is returned
     * unconsumed. There is no empty check here, so empty text reaches submitEmail's validation.
     */
    private final OnKeyListener enterKeyListener = new OnKeyListener()
        {
            @Override
            public boolean onKey(final View v, final int keyCode, final KeyEvent event)
            {
                boolean consumed = false;
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    switch (keyCode)
                    {

                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    {
                        final Intent event1 = AnalyticsIntents.eventIntent(AnalyticsDimension.ACTIVATION.getLabel(),
                                                                           AnalyticsIntents.AnalyticsLabel.KEYBOARD_SUBMIT.getLabel(),
                                                                           AnalyticsIntents.AnalyticsValue.ACTIVATE.getValue());
                        EprintApplication.getAppContext().startService(event1);
                        submitEmail();
                        consumed = true;
                        break;
                    }

                    }
                }
                return consumed;
            }
        };

    // Helpers

    private boolean isAlreadyRegistered()
    {
        return EprintAccounts.isRegistered(this);
    }

    /**
     * Builds the autocomplete suggestions from device accounts: keeps names that pass
     * isValidEmail, skips accounts of the app's own type, drops repeated names and sorts
     * alphabetically. For example accounts a@x, a@x (second provider) and b@y give [a@x, b@y].
     */
    private List<String> getAccountEmails()
    {
        final Account[] accounts = AccountManager.get(this).getAccounts();
        final List<String> emails = new LinkedList<String>();

        for (final Account account : accounts)
        {
            if (isValidEmail(account.name) && !account.type.equals("com.hp.eprint") && !emails.contains(account.name))
            {
                emails.add(account.name);
            }
        }

        Collections.sort(emails);

        return emails;
    }

    private ArrayAdapter<String> createAccountAdapter()
    {
        final List<String> emails = getAccountEmails();
        return new ArrayAdapter<String>(this, R.layout.text_drop_down, R.id.item, emails);
    }

    /**
     * A new task is created on every call because an AsyncTask can execute only once; the window
     * token is taken now so onPreExecute can hide the soft keyboard.
     */
    private void startActivationTask()
    {
        activationTask = new EmailActivationTask(emailField.getApplicationWindowToken());
        activationTask.execute((Void[])null);
    }

    private String getEmailText()
    {
        return emailField.getText().toString().trim();
    }

    /**
     * Passes only when EmailValidator accepts the address and the field's current text is under
     * 255 characters.
     */
    private boolean isValidEmail(final String email)
    {
        return EmailValidator.isValid(email) && emailField.length() < 255;
    }

    /**
     * Addresses with this ending are refused in submitEmail with PRINTER_EMAIL_DIALOG rather than
     * sent for activation.
     */
    private boolean isPrinterEmail(final String email)
    {
        return email.endsWith("printmail.example");
    }

    /**
     * Checks run in this order: offline gives the no-connection dialog plus an analytics page, an
     * invalid address gives INVALID_EMAIL_DIALOG, a printer address gives PRINTER_EMAIL_DIALOG,
     * and only an address passing all three starts the task.
     */
    private void submitEmail()
    {
        String email;
        if (NetworkConnectivity.isOnline(EmailRegistrationActivity.this))
        {
            email = getEmailText();

            if (isValidEmail(email))
            {
                if (isPrinterEmail(email))
                {
                    showDialog(PRINTER_EMAIL_DIALOG);
                }
                else
                {
                    startActivationTask();
                }
            }
            else
            {
                showDialog(INVALID_EMAIL_DIALOG);
            }
        }
        else
        {
            final Intent analytics = AnalyticsIntents.pageIntent(PageUrl.URL_ACTIVATION_ERROR_NOT_REACH_SERVER, true);
            startService(analytics);
            // device offline dialog
            showDialog(UiUtils.DIALOG_NO_CONNECTION_ERROR_ID);
        }
    }

    /**
     * Does nothing before the first task exists; cancel(true) may interrupt the background thread,
     * and runActivation checks isCancelled between its steps.
     */
    private void cancelActivationTask()
    {
        if (activationTask != null)
        {
            activationTask.cancel(true);
        }
    }

    /**
     * Must run after setContentView because every view is looked up by id; the email field gets
     * the validator watcher, the Enter-key listener and the account suggestions.
     */
    private void initViews()
    {
        // email input form
        activateButton = (TextView)findViewById(R.id.txt_btn_activate);

        activateButton.setOnClickListener(activateClickListener);

        emailField = (AutoCompleteTextView)findViewById(R.id.auto_complete_txt_email);
        final EmailValidator emailValidator = new EmailValidator(activateButton, emailField, 1);
        emailField.addTextChangedListener(emailValidator);
        emailField.setOnKeyListener(enterKeyListener);
        emailField.setAdapter(createAccountAdapter());

        // activation state control
        flipper = (ViewFlipper)findViewById(R.id.registration_flipper);

        //open hp connected
        final TextView hpConnectedTxt = (TextView)findViewById(R.id.txt_hp_connected);
        hpConnectedTxt.setLinksClickable(false);
        hpConnectedTxt.setMovementMethod(ScrollingMovementMethod.getInstance());

        //Underline
        final int underLine = hpConnectedTxt.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG;
        hpConnectedTxt.setPaintFlags(underLine);

        hpConnectedTxt.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    ActivityLauncher.openUri(EmailRegistrationActivity.this, Uri.parse(HP_CONNECTED_URL));
                }
            });

        //open hp privacy statement
        final TextView hpPrivacyStatementTxt = (TextView)findViewById(R.id.txt_hp_privacy_statement);
        hpPrivacyStatementTxt.setMovementMethod(LinkMovementMethod.getInstance());

        //Underline
        final int underLine2 = hpPrivacyStatementTxt.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG;
        hpPrivacyStatementTxt.setPaintFlags(underLine2);

        hpPrivacyStatementTxt.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    final Intent analytics = AnalyticsIntents.eventIntent(AnalyticsDimension.ACTIVATION.getLabel(), AnalyticsIntents.AnalyticsLabel.EXTERNAL_LINK.getLabel(), AnalyticsIntents.AnalyticsValue.PRIVACY_STATEMENT.getValue(), true);
                    startService(analytics);
                    ActivityLauncher.openUri(EmailRegistrationActivity.this, Uri.parse(PRIVACY_STATEMENT_URL));
                }
            });


        final TextView activatedEmailPrompt = (TextView)findViewById(R.id.txt_activated_email);
        final String accountName = EprintAccounts.getAccountName(this);

        // With no stored account name the prompt keeps the text from the layout.
        if (accountName != null)
        {
            activatedEmailPrompt.setText(accountName);
        }

        final TextView changeEmailLink = (TextView)findViewById(R.id.txt_change_email_link);
        changeEmailLink.setMovementMethod(LinkMovementMethod.getInstance());
        changeEmailLink.setPaintFlags(changeEmailLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // Switching back to the input page reveals the warning about the preferred list and stores
        // IsDefaultEmailRegistered as true; apply writes the preference asynchronously.
        changeEmailLink.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                flipper.setDisplayedChild(INPUT_PAGE_INDEX);
                final TextView warning = (TextView)findViewById(R.id.txt_email_warning_clear_preferred_list);
                warning.setVisibility(View.VISIBLE);

                //Analytics
                final Intent analytics = AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_ACTIVATION_REACTIVATION, true);
                startService(analytics);

                final Editor editor = EprintApplication.getPreferences().edit();
                editor.putBoolean("IsDefaultEmailRegistered", true);
                editor.apply();

            }
        });
    }

    //Modal dialog
    private boolean hasShadowBackground = true;
    /**
     * Acts only when the layout has the modal backdrop view: it sets the transition animation,
     * reads the shadow extra and lets a tap on the backdrop close the screen. Otherwise
     * hasShadowBackground stays true for the PIN screen.
     */
    private void setupModalBackground()
    {
        final FrameLayout modalBg = (FrameLayout)findViewById(R.id.modal_bg_er);
        if(modalBg != null)
        {
            //raise activity animation
            overridePendingTransition(android.R.anim.fade_in, R.anim.anim_activity_out);
            hasShadowBackground = getIntent().getBooleanExtra(HAS_SHADOW_BACKGROUND_EXTRA, true);

            if(!hasShadowBackground)
            {
                modalBg.setBackgroundResource(android.R.color.transparent);
            }

            modalBg.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    //close activity
                    finish();
                }
            });
        }
    }
    /**
     * Picks the starting page: the activated page when an account is registered, the input form
     * otherwise.
     */
    private void showActivationState()
    {
        if (isAlreadyRegistered())
        {
            // activated
            flipper.setDisplayedChild(ACTIVATED_PAGE_INDEX);
        }
        else
        {
            // input form
            flipper.setDisplayedChild(INPUT_PAGE_INDEX);
        }
    }

    /**
     * Listens for ACCOUNT_REMOVED_ACTION between onCreate and onDestroy; events received while
     * checkInProgress is true are ignored.
     */
    private final class ActivationReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context arg0, final Intent arg1)
        {
            if (!checkInProgress)
            {
                accountChanged = true;
            }
        }
    }

    /**
     * Starts the task directly, without the connectivity, format and printer-address checks that
     * submitEmail applies.
     */
    @Override
    protected void startRegistration()
    {
        startActivationTask();
    }

    // ==============================================
    // Activity life cycle methods
    // ==============================================

    /**
     * Called when the activity is starting.
     * 
     * @param savedInstanceState a Bundle object that contains the activity's previous state. null if the activity is being created for the first time.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        // Order matters: the layout must exist before initViews looks up views, and flipper must
        // be assigned before showActivationState uses it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.email_registration);
        initViews();
        setupModalBackground();
        showActivationState();

        registerLocalReceiver(activationReceiver, new IntentFilter(EprintAccountAuthenticator.ACCOUNT_REMOVED_ACTION));

        final Intent analytics = AnalyticsIntents.pageIntent(PageUrl.URL_ACTIVATION);
        startService(analytics);
    }

    /**
     * Creates dialog
     * 
     * @param dialogId Id of dialog to be created
     */
    @Override
    protected Dialog onCreateDialog(final int dialogId)
    {
        Dialog dialog;

        // Android keeps a dialog built here until removeDialog, so each analytics page fires when
        // a dialog is first built, not on every show. SENDING_CODE_DIALOG is removed on dismiss
        // and is therefore rebuilt with the current address each time.
        switch (dialogId)
        {
        case SENDING_CODE_DIALOG:
            final Intent analytics = AnalyticsIntents.pageIntent(PageUrl.URL_ACTIVATION_SENDING_CODE, true);
            startService(analytics);
            dialog = DialogUtils.createProgressDialog(this, R.string.cSendingCode, getString(R.string.cToThisEmailAddress, getEmailText()), new OnDismissListener()
            {
                @Override
                public void onDismiss(final DialogInterface dialog)
                {
                    // Dismissing the progress dialog, including by the user, cancels the running
                    // task.
                    removeDialog(SENDING_CODE_DIALOG);
                    cancelActivationTask();
                }
            });
            break;

        case INVALID_EMAIL_DIALOG:
            final Intent analyticsInvalid = AnalyticsIntents.pageIntent(PageUrl.URL_ACTIVATION_ERROR_INVALID_EMAIL_ADDRESS, true);
            startService(analyticsInvalid);
            dialog = DialogUtils.createInfoDialog(this, R.string.cInvalidEmailAddressTitle, getString(R.string.cInvalidEmailAddressDescription), null);
            break;

        case PRINTER_EMAIL_DIALOG:
            final Intent analyticsPrinter = AnalyticsIntents.pageIntent(PageUrl.URL_ACTIVATION_ERROR_PRINTER_EMAIL_ADDRESS, true);
            startService(analyticsPrinter);
            dialog = DialogUtils.createMessageDialog(this, R.string.cPrinterEmailAddressEnterAnother);
            break;

        case CODE_SENT_DIALOG:
            final Intent analyticsCodeSent = AnalyticsIntents.pageIntent(PageUrl.URL_ACTIVATION_CODE_SENT, true);
            startService(analyticsCodeSent);
            dialog = DialogUtils.createInfoDialog(this, R.string.cActivationCodeSent, getString(R.string.cPleaseCheckEmail, getAccountType()), new OnDismissListener()
            {
                @Override
                public void onDismiss(final DialogInterface dialog)
                {
                    // Goes on to the PIN screen and closes this one only when no outside account
                    // change was seen; otherwise the dialog just closes.
                    if (!accountChanged)
                    {
                        final Intent intent = new Intent(EmailRegistrationActivity.this, PinRegistrationActivity.class);
                        intent.putExtra(HAS_SHADOW_BACKGROUND_EXTRA, hasShadowBackground);
                        ActivityLauncher.launchActivity(EmailRegistrationActivity.this, intent);
                        finish();
                    }
                }
            });
            break;

        // Both ids produce the same no-internet dialog and analytics page.
        case NO_INTERNET_DIALOG:
        // device offline dialog
        case UiUtils.DIALOG_NO_CONNECTION_ERROR_ID:
            final Intent analyticsOffline = AnalyticsIntents.pageIntent(PageUrl.URL_ERROR_NO_INTERNET_CONNECTION);
            startService(analyticsOffline);
            dialog = DialogUtils.createInfoDialog(this, R.string.cOops, getString(R.string.cNoInternetConnectionCheckSettings), null);
            break;

        default:
            // Ids not handled here, such as DIALOG_SERVER_ERROR, are built by the superclass.
            dialog = super.onCreateDialog(dialogId);
        }

        return dialog;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Pairs with the registration in onCreate.
        unregisterLocalReceiver(activationReceiver);
    }

    /**
     * Allows back button to cancel activation task.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Cancels any running task, then lets the default back handling proceed.
            cancelActivationTask();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Relaunches with the same intent so the screen is rebuilt for the current account state.
        if (accountChanged)
        {
            final Intent intent = getIntent();
            finish();
            ActivityLauncher.launchActivity(this, intent);
        }
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus)
    {
        hasWindowFocus = hasFocus;

        // Shows a stored result once focus returns, then clears it so it appears only once.
        if (hasWindowFocus && pendingResult != null)
        {
            handleActivationResult(pendingResult);
            pendingResult = null;
        }
    }

    /**
     * SUCCESS opens CODE_SENT_DIALOG; the two error results log the same analytics page but show
     * the server-error and no-internet dialogs respectively.
     */
    private void handleActivationResult(final ActivationResult result)
    {
        switch (result)
        {
        case SUCCESS:
            showDialog(CODE_SENT_DIALOG);
            break;

        case COMMUNICATION_ERROR:
        {
            final Intent analytics = AnalyticsIntents.pageIntent(PageUrl.URL_ACTIVATION_ERROR_NOT_REACH_SERVER);
            startService(analytics);
            // cannot contact server dialog
            showDialog(DIALOG_SERVER_ERROR);
            break;
        }

        case INTERNET_ERROR:
        {
            final Intent analytics = AnalyticsIntents.pageIntent(PageUrl.URL_ACTIVATION_ERROR_NOT_REACH_SERVER);
            startService(analytics);
            showDialog(NO_INTERNET_DIALOG);
            break;
        }

        }
    }

    /**
     * AsyncTask to authenticate a user
     */
    private class EmailActivationTask extends AsyncTask<Void, Void, Boolean>
    {
        private final IBinder windowToken;
        /**
         * Taken at the start of the background work; it decides between COMMUNICATION_ERROR and
         * INTERNET_ERROR when the task fails.
         */
        private boolean hasInternet;

        public EmailActivationTask(final IBinder windowToken)
        {
            super();
            this.windowToken = windowToken;
        }

        /**
         * Builds a new client for each request; true means the server accepted the request to send
         * the verification email.
         */
        private boolean checkEmailWithServer(final String email)
        {
            final RegistrationClient registrationClient = new RegistrationClient(getRegistrationService());
            return registrationClient.sendVerificationEmail(email);
        }

        /**
         * Runs on the background thread. It fails with false when removing the current account
         * fails, on cancellation, when creating the new account returns null, or when the server
         * request fails; the server is contacted only after the account was created.
         */
        protected Boolean runActivation(final Void... params)
        {
            hasInternet = InternetController.getInstance().hasInternet();

            EprintAccounts.isRegistered(EmailRegistrationActivity.this);

            // Set before the removal so ActivationReceiver ignores the broadcast that removal
            // produces; it is cleared again in both branches below.
            checkInProgress = true;

            if (EprintAccounts.removeAccount(EmailRegistrationActivity.this) && !isCancelled())
            {
                EprintAccountDataStore emailAccount;
                checkInProgress = false;
                final String email = getEmailText();

                if (!isCancelled())
                {
                    emailAccount = EprintAccounts.createAccount(EmailRegistrationActivity.this, email);

                    if (emailAccount != null && checkEmailWithServer(email))
                    {
                        // Cleared so that dismissing the code-sent dialog goes on to the PIN
                        // screen.
                        accountChanged = false;
                        return true;
                    }
                }
            }
            else
            {
                checkInProgress = false;
            }

            return false;
        }

        /**
         * Runs on the UI thread. Removing the progress dialog triggers its dismiss listener, whose
         * cancel call has no effect on a task that has already finished. For example, false with
         * hasInternet true gives COMMUNICATION_ERROR and the server-error dialog.
         */
        protected void handleTaskResult(final Boolean isSuccess)
        {
            ActivationResult result;
            removeDialog(SENDING_CODE_DIALOG);
            if (isSuccess)
            {
                result = ActivationResult.SUCCESS;
            }
            else if (hasInternet)
            {
                result = ActivationResult.COMMUNICATION_ERROR;
            }
            else
            {
                result = ActivationResult.INTERNET_ERROR;
            }
            if (hasWindowFocus)
            {
                handleActivationResult(result);
            }
            else
            {
                pendingResult = result;
            }
        }

        @Override
        protected Boolean doInBackground(final Void... params)
        {
            return runActivation(params);
        }

        /**
         * AsyncTask skips this after a successful cancel, so a cancelled attempt shows no result
         * dialog.
         */
        @Override
        protected void onPostExecute(final Boolean result)
        {
            handleTaskResult(result);
        }

        @Override
        protected void onPreExecute()
        {
            // Runs on the UI thread before the background work starts: hides the soft keyboard and
            // shows the progress dialog.
            DialogUtils.hideKeyboard(EmailRegistrationActivity.this, windowToken);
            showDialog(SENDING_CODE_DIALOG);
        }
    }

}
