/*
 * Screen for adding a new mail account or editing a stored one, chosen by a mode extra in the
 * launching intent. onCreate wires the views, then does one of two things: in edit mode it loads
 * the stored account into the fields, and in add mode it pre-fills host, port and description from
 * the provider named in the intent. Text watchers keep the action button enabled only while every
 * required field has text. Pressing the button checks connectivity and the address, builds a
 * MailAccount from the fields and runs ConnectTask. That task verifies the account in the
 * background; on success it writes the account through EmailAccountDao and finishes with
 * RESULT_OK, and on failure it shows an error dialog chosen from the exception.
 */
package com.hp.android.print.email;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.hp.android.print.R;
import com.hp.android.print.nfc.NfcHelper;
import com.hp.android.print.email.db.EmailAccountDao;
import com.hp.android.print.email.gmail.MailAccount;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.print.utils.EmailValidator;
import com.hp.android.print.utils.Logger;
import com.hp.android.services.analytics.AnalyticsIntents;
import com.hp.eprint.utils.InternetController;

import java.util.Locale;

import javax.mail.AuthenticationFailedException;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class EmailAccountManagerActivity extends Activity {

    private static final String LOG_TAG = EmailAccountManagerActivity.class.getName();

    /**
     * Upper bound on stored accounts, checked only when adding: with 10 accounts already stored
     * the add is refused, and with 9 it proceeds.
     */
    public static final int MAX_ACCOUNTS = 10;

    public static final int MODE_EDIT = 1;
    public static final int MODE_ADD = 2;

    /**
     * One of MODE_EDIT or MODE_ADD, read once in onCreate; it decides which click listener the
     * action button gets and whether ConnectTask adds or updates the row.
     */
    private int mode;

    private EmailAccountDao accountDatabase;

    private Activity thisActivity;

    private NfcHelper nfcHelper;

    /**
     * Resolved in onCreate from the provider id extra; sslClickListener reads its ports from here.
     */
    private EmailProvider provider;

    /**
     * Stays null in add mode; in edit mode it holds the stored account loaded by id, and
     * collectAccount writes the field values back into this same object.
     */
    private MailAccount account;

    // view references
    private TextView titleView;
    private TextView actionButton;
    private EditText emailField;
    private EditText passwordField;
    private EditText descriptionField;
    private EditText hostField;
    private EditText portField;
    private CheckBox sslCheckBox;
    private RadioButton imapRadio;
    private TextView seeMoreView;
    private View seeMoreContainer;

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onBackPressed();
        }
    };

    /**
     * Attaches portWatcher only while the port field has focus, so text set by code while the
     * field is unfocused does not count as a user edit.
     */
    View.OnFocusChangeListener focusChangeListener =  new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                portField.addTextChangedListener(portWatcher);
            } else {
                portField.removeTextChangedListener(portWatcher);
            }
        }
    };

    /**
     * Shared by all five input fields; any change re-evaluates whether the action button may be
     * used.
     */
    TextWatcher inputWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
            updateActionButton();
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    };


    // Port field reacts to stuff only when it's in focus
    TextWatcher portWatcher = new TextWatcher() {

        // Once set it stays true for the life of the screen, so later SSL toggles leave the port
        // alone.
        public void afterTextChanged(Editable s) {
            userEditedPort = true;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    };

    /**
     * Set only by portWatcher; read by sslClickListener to decide whether the port may still be
     * replaced with the provider default.
     */
    private Boolean userEditedPort = false;

    View.OnClickListener sslClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            // Example: if the user never touched the port and checks SSL, the field gets
            // provider.getSslPort(); if they uncheck it, the field gets provider.getPlainPort().
            // Clearing focus first detaches portWatcher, so this setText does not flip
            // userEditedPort.
            if (!userEditedPort) {
                // port field won't react
                portField.clearFocus();

                // Manually setting the text
                String port = sslCheckBox.isChecked() ? provider.getSslPort() : provider.getPlainPort();
                portField.setText(port);
            }
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so the library can apply its fonts to views
        // inflated by this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_email_account_manager);

        thisActivity = EmailAccountManagerActivity.this;

        DialogUtils.initialize(this);
        nfcHelper = new NfcHelper(this);
        accountDatabase = new EmailAccountDao();

        // The views must exist, with their watchers attached, before configureForMode and
        // fillFromProvider write into them. As a result, the setText calls in those methods also
        // refresh the action button state.
        initViews();

        final Bundle b = getIntent().getExtras();

        String providerId = b.getString("com.hpeprint.intent.extra.EMAIL_PROVIDER_ID", "");

        // A missing mode extra falls back to MODE_ADD.
        mode = getIntent().getExtras().getInt("com.hpeprint.intent.extra.EMAIL_MANAGER_ACCOUNT_MODE", MODE_ADD);
        provider = EmailProvider.fromHost(providerId);
        configureForMode(mode);
        sendAnalyticsEvent(mode, provider);
        fillFromProvider(provider);
    }

    /**
     * configure the view for the given mode
     */
    private void configureForMode(int mode) {

        // Any mode other than the two constants leaves the action button without a click listener
        // and with its layout text.
        switch (mode) {
            case MODE_ADD:
                actionButton.setOnClickListener(addAccountClickListener);
                actionButton.setText(R.string.cSignIn);
                break;
            case MODE_EDIT:
                titleView.setText(R.string.cEdit);
                actionButton.setOnClickListener(signInClickListener);
                actionButton.setText(R.string.cUpdate);

                Bundle e = getIntent().getExtras();
                // The id defaults to 0 when the extra is absent; the database is opened just for
                // this lookup and closed right after populating the fields.
                long accountId = e.getLong("com.hpeprint.intent.extra.EMAIL_MANAGER_ACCOUNT_EDIT_ID", 0);
                accountDatabase.open();
                account = accountDatabase.getEmailAccount(accountId);
                populateFields(account);
                accountDatabase.close();
                break;
        }
    }

    /**
     * Send analytics events depending on flow
     */
    private void sendAnalyticsEvent(int mode, EmailProvider provider) {
        Intent analyticsIntent = new Intent();
        // The add flow reports the provider's toString as extra page detail; the edit flow reports
        // only the page.
        switch (mode) {
            case MODE_ADD:
                analyticsIntent = AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_EMAIL_ADD_PROVIDER.getUrl(),
                        provider.toString());
                break;
            case MODE_EDIT:
                analyticsIntent = AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_EMAIL_EDIT);
                break;
        }
        startService(analyticsIntent);
    }

    private void populateFields(MailAccount account) {
        emailField.setText(account.getUsername());
        passwordField.setText(account.getPassword());
        descriptionField.setText(account.getDisplayName());
        hostField.setText(account.getHost());
        portField.setText(account.getPort());
        // A null stored SSL flag is shown as unchecked.
        sslCheckBox.setChecked(account.getUseSsl() != null ? account.getUseSsl() : false);
        // Any protocol other than IMAP, compared case-insensitively, leaves the IMAP radio
        // unchecked.
        imapRadio.setChecked("IMAP".equalsIgnoreCase(account.getProtocol()));
    }

    private void fillFromProvider(EmailProvider provider) {
        // In edit mode the fields already hold the stored values, so only the advanced section is
        // expanded to show them.
        if (mode == MODE_EDIT) {
            setSeeMoreVisible(true);
        } else {
            // Add mode starts from the SSL port, and the checkbox is not touched here. A provider
            // with a label hides the advanced section; without a label the section is expanded for
            // manual entry.
            portField.setText(provider.getSslPort());
            hostField.setText(provider.getHost());
            String label = provider.getLabel();
            if (label != null) {
                descriptionField.setText(label);
                setSeeMoreVisible(false);
            } else {
                setSeeMoreVisible(true);
            }
        }
    }

    /**
     * set the see more visibility
     */
    private void setSeeMoreVisible(boolean visible) {

        // The arrow points down while the section is shown and up while it is hidden.
        if (visible) {
            seeMoreContainer.setVisibility(View.VISIBLE);
            seeMoreView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_arrow_down, 0, 0, 0);
        } else {
            seeMoreContainer.setVisibility(View.GONE);
            seeMoreView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_arrow_up, 0, 0, 0);
        }
    }

    private boolean isValidEmail(String email) {
        // Besides passing EmailValidator, the address must be shorter than 255 characters, so at
        // most 254 pass.
        return EmailValidator.isValid(email) && email.length() < 255;
    }

    /**
     * Connect task: manages the up coming linking of an email account
     */
    private class ConnectTask extends AccountVerifyTask {

        /**
         * Connect task
         *
         * @param message         The message to display when connecting
         */
        ConnectTask(Activity context, String message, MailAccount emailAccount) {
            super(context, message, emailAccount);
        }

        /**
         * Display the error dialog.
         */
        private void showErrorDialog(Exception e) {
            Logger.info(LOG_TAG, "Create Error Dialog since the app wasn't able to connect to the email account");

            // getActivity may return null once the screen is gone; then neither the dialog nor the
            // analytics event is sent.
            Activity activity = getActivity();
            if (activity != null) {
                final AnalyticsIntents.PageUrl errorCode;
                final String errorMessage;

                // The [ALERT] text check comes first, so it wins over the provider-specific
                // branches below whatever the provider is.
                if (e instanceof AuthenticationFailedException && e.getMessage().toUpperCase(Locale.getDefault())
                        .contains("[ALERT]")) {

                    // Picks the label between the first and second dot of the host. For
                    // "imap.mail.example.com", host = 5 and hostSuffix = 9, giving "mail" and then
                    // "Mail". For "example.com" there is no second dot, so hostSuffix = 7 and host
                    // = 0, giving "Example". A host with no dot keeps the whole string.
                    int host = getAccount().getHost().indexOf(".") + 1;
                    int hostSuffix = getAccount().getHost().indexOf(".", host);
                    // With only one dot, the text before that dot is used instead.
                    if (hostSuffix < 0) {
                        hostSuffix = host > 0 ? host - 1 : getAccount().getHost().length();
                        host = 0;
                    }
                    String hostTrim = getAccount().getHost().substring(host, hostSuffix);
                    // Capitalises only the first character of the trimmed host label; the rest
                    // keeps its case.
                    String hostUpCase = hostTrim.substring(0, 1).toUpperCase(Locale.getDefault()) + hostTrim
                            .substring(1);
                    errorMessage = String.format(
                            activity.getString(R.string.cEmaiRequiresAdditionalSecurityStep), hostUpCase
                    );
                    errorCode = AnalyticsIntents.PageUrl.URL_EMAIL_ERROR_ADITIONAL_STEP;
                } else if (e instanceof AuthenticationFailedException && getAccount().getProvider()
                        == EmailProvider.YAHOO) {
                    // Authentication failures without the alert text are split by provider
                    // constant: YAHOO and GMAIL each get their own message, and any other provider
                    // falls through to the generic wrong-credentials text.
                    errorMessage = activity.getString(R.string.cIncorrectEmailOrPasswordOrSecurity);
                    errorCode = AnalyticsIntents.PageUrl.URL_EMAIL_ERROR_EMAIL_OR_PASSWORD;
                } else if (e instanceof AuthenticationFailedException && getAccount().getProvider()
                        == EmailProvider.GMAIL) {
                    errorCode = AnalyticsIntents.PageUrl.URL_EMAIL_ERROR_EMAIL_OR_PASSWORD;
                    errorMessage = activity.getString(R.string.account_unlinked_msg );
                } else if (e instanceof AuthenticationFailedException) {
                    errorMessage = activity.getString(R.string.cIncorrectEmailOrPassword);
                    errorCode = AnalyticsIntents.PageUrl.URL_EMAIL_ERROR_EMAIL_OR_PASSWORD;
                } else {
                    // Any exception that is not an AuthenticationFailedException lands here and is
                    // reported as a connection failure.
                    errorMessage = activity.getString(R.string.cUnableToConnect);
                    errorCode = AnalyticsIntents.PageUrl.URL_EMAIL_ERROR_AUTHENTICATION;
                }
                // The analytics page sent matches the branch taken above, so each error message
                // has its own tracked page.
                DialogUtils.showErrorDialog(activity, errorMessage);
                activity.startService(AnalyticsIntents.pageIntent(errorCode));
            }

        }

        /**
         * Save the account and close the screen.
         */
        private void dismissDialog() {
            // save the account in the database
            try {
                // Add or update is chosen by the activity's mode field. The account stored is the
                // one handed to the task, which collectAccount built from the fields.
                accountDatabase.open();
                if (mode == MODE_ADD) {
                    accountDatabase.addEmailAccount(getAccount());
                } else if (mode == MODE_EDIT) {
                    accountDatabase.updateEmailAccount(getAccount());
                }
            } catch (Exception e) {
                // On a storage error the screen stays open with an error dialog. The return still
                // runs the finally block below.
                Logger.info(LOG_TAG, "Create Error Dialog since the app wasn't able to connect to save the account in the database", e);
                Activity activity = getActivity();
                if (activity != null) {
                    DialogUtils.showErrorDialog(activity, R.string.cUnableToConnect);
                }
                return;
            } finally {
                // Runs on success and on failure, closing the database and resetting the account's
                // mail store either way.
                accountDatabase.close();
                getAccount().resetStore();
            }

            Bundle b = new Bundle();
            // The display name goes back to the caller as an extra on the original intent,
            // alongside RESULT_OK.
            b.putString("com.hpeprint.intent.extra.EMAIL_TITLE_SELECTED", getAccount().getDisplayName());
            setResult(Activity.RESULT_OK, getIntent().putExtras(b));
            finish();
        }

        @Override
        protected void onVerifyResult(Pair<Boolean, Exception> result) {
            // The base class is called first. result.first tells success, and result.second
            // carries the exception used to pick the error message.
            super.onVerifyResult(result);
            if (result.first) {
                this.dismissDialog();
            } else {
                this.showErrorDialog(result.second);
            }
        }

        @Override
        protected void onVerifyCancelled(Pair<Boolean, Exception> result) {
            super.onVerifyCancelled(result);
            // The result may be null on cancel, so it is checked before first is read.
            if (result != null && result.first) {
                // reset the store iff it was successful
                getAccount().resetStore();
            }
        }

    }

    private void initViews() {
        ImageView icArrow = (ImageView) findViewById(R.id.ic_arrow);
        // get TextView
        titleView = (TextView) findViewById(R.id.txt_email_title);
        // On tablets the arrow and title are left unwired, so they do not act as back.
        if (!DialogUtils.isTablet()) {
            icArrow.setOnClickListener(backClickListener);
            titleView.setOnClickListener(backClickListener);
        }

        emailField = (EditText) findViewById(R.id.email_address);
        passwordField = (EditText) findViewById(R.id.email_password);
        descriptionField = (EditText) findViewById(R.id.description);
        seeMoreView = (TextView) findViewById(R.id.email_see_more);
        seeMoreView.setOnClickListener(seeMoreClickListener);
        seeMoreContainer = findViewById(R.id.email_see_more_ctn);
        hostField = (EditText) findViewById(R.id.host_name);
        portField = (EditText) findViewById(R.id.email_more_port_number);
        sslCheckBox = (CheckBox) findViewById(R.id.email_more_ssl_checkbox);
        imapRadio = (RadioButton) findViewById(R.id.radio_imap);
        actionButton = (TextView) findViewById(R.id.txt_btn_action);

        sslCheckBox.setOnClickListener(sslClickListener);
        portField.setOnFocusChangeListener(focusChangeListener);

        addTextWatchers();

        // modal_bg exists only in some layouts. When present, the screen uses a fade transition,
        // and a tap on the background closes it without setting a result.
        FrameLayout modal_bg = (FrameLayout) findViewById(R.id.modal_bg);
        if (modal_bg != null) {
            overridePendingTransition(android.R.anim.fade_in,
                    android.R.anim.fade_out); // Animation Fade In Fade Out
            modal_bg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EmailAccountManagerActivity.this.finish();
                }
            });
        }
    }

    /**
     * add the text watchers for enabling/disabling the buttons.
     */
    private void addTextWatchers() {
        emailField.addTextChangedListener(inputWatcher);
        passwordField.addTextChangedListener(inputWatcher);
        descriptionField.addTextChangedListener(inputWatcher);
        hostField.addTextChangedListener(inputWatcher);
        portField.addTextChangedListener(inputWatcher);
    }

    /**
     * collect the account data from the fields. an old account is reused
     * for edit mode.
     */
    private MailAccount collectAccount() {
        MailAccount mailAccount;

        // Reusing the stored object in edit mode keeps anything it carries beyond these fields
        // when updateEmailAccount later receives it.
        if (account != null) {
            mailAccount = account;
        } else {
            mailAccount = new MailAccount();
        }

        mailAccount.setUsername(emailField.getText().toString());
        mailAccount.setPassword(passwordField.getText().toString());
        mailAccount.setDisplayName(descriptionField.getText().toString());
        mailAccount.setHost(hostField.getText().toString());
        mailAccount.setPort(portField.getText().toString());
        mailAccount.setUseSsl(sslCheckBox.isChecked());
        // Any choice other than IMAP is stored as an empty protocol string.
        mailAccount.setProtocol(imapRadio.isChecked() ? "IMAP" : "");

        return mailAccount;
    }

    /**
     * update the enabled state of the action button
     */
    private void updateActionButton() {
        boolean emailHasContent = !emailField.getText().toString().isEmpty();
        boolean passwordHasContent = !passwordField.getText().toString().isEmpty();
        boolean descriptionHasContent = !descriptionField.getText().toString().isEmpty();
        boolean hostHasContent = !hostField.getText().toString().isEmpty();
        boolean portHasContent = !portField.getText().toString().isEmpty();

        // All five fields must be non-empty, and whitespace counts as content. Example: with
        // everything filled except the port, the button stays disabled.
        boolean enabled = emailHasContent
                && passwordHasContent
                && descriptionHasContent
                && hostHasContent
                && portHasContent;

        // Enabled and clickable are always toggled together.
        if (enabled) {
            actionButton.setEnabled(true);
            actionButton.setClickable(true);
        } else {
            actionButton.setEnabled(false);
            actionButton.setClickable(false);
        }
    }

    private View.OnClickListener seeMoreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Flips the section based on its current visibility, so each tap toggles it.
            setSeeMoreVisible(seeMoreContainer.getVisibility() != View.VISIBLE);
        }
    };

    private View.OnClickListener addAccountClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Checks run in this order: connectivity, address format, duplicate address, account
            // limit. The first failure shows its dialog and stops.
            if (InternetController.getInstance().hasInternet()) {

                if (isValidEmail(emailField.getText().toString())) {

                    // Both lookups share one open/close of the database.
                    accountDatabase.open();
                    MailAccount existingAccount = accountDatabase.getEmailAccountByEmail(emailField.getText().toString());
                    int accountCount = accountDatabase.getCount();
                    accountDatabase.close();

                    // Duplicates are found by the typed address, so an address already stored
                    // cannot be added again.
                    if (existingAccount != null) {

                        Logger.info(LOG_TAG, "Canceling the operation since the email is already added in the database");
                        DialogUtils.showErrorDialog(thisActivity, R.string.cAccountExists);

                    } else if (accountCount >= MAX_ACCOUNTS) {

                        Logger.info(LOG_TAG, "Canceling the operation due limit of accounts reached");
                        DialogUtils.showErrorDialog(thisActivity, R.string.cLimitEmailAccountReached);

                    } else {

                        MailAccount mailAccount = collectAccount();
                        // The task runs in the background and this listener returns at once. The
                        // outcome is handled in ConnectTask's onVerifyResult.
                        new ConnectTask(thisActivity, getString(R.string.cPleaseWait), mailAccount).execute();

                    }

                } else {
                    Logger.info(LOG_TAG, "Canceling the operation since the email is invalid");
                    DialogUtils.showErrorDialog(thisActivity, R.string.cInvalidEmailAddressTitle);
                }

            } else {

                Logger.info(LOG_TAG, "Internet connection error");
                DialogUtils.showErrorDialog(thisActivity, R.string.cNoInternetConnectionCheckSettings);

            }
        }
    };

    /**
     * Used in edit mode. Unlike the add listener, it does not check for a duplicate address or the
     * account limit before connecting.
     */
    private View.OnClickListener signInClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (InternetController.getInstance().hasInternet()) {

                if (isValidEmail(emailField.getText().toString())) {

                    Activity linkActivity = EmailAccountManagerActivity.this;
                    MailAccount mailAccount = collectAccount();

                    // The same ConnectTask updates the row instead of adding one, because mode is
                    // MODE_EDIT on this path.
                    new ConnectTask(linkActivity, getString(R.string.cPleaseWait), mailAccount).execute();

                } else {
                    Logger.info(LOG_TAG, "Canceling the operation since the email is invalid");
                    DialogUtils.showErrorDialog(EmailAccountManagerActivity.this, R.string.cInvalidEmailAddressTitle);
                }
            }else {

                Logger.info(LOG_TAG, "Internet connection error");
                DialogUtils.showErrorDialog(EmailAccountManagerActivity.this, R.string.cNoInternetConnectionCheckSettings);

            }



        }
    };

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.info(LOG_TAG, "::onNewIntent");

        // NFC intents are ignored while an NFC task is already running; otherwise a non-null parse
        // result only shows a toast.
        if (!NfcHelper.isNfcPerformingTask())
        {
            if (nfcHelper.parseNfcIntent(intent) != null)
            {
                Toast.makeText(this, R.string.cNFCNextScreen, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onPause() {
        // NFC handling is paused before the activity pauses, and onResume likewise resumes NFC
        // before calling super.onResume.
        nfcHelper.nfcOnPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        nfcHelper.nfcOnResume();
        super.onResume();
    }
}
