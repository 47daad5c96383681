/*
 * Runs the screen where the user enters an activation code and has it verified off the UI thread.
 * onActivateClicked checks connectivity, then startActivation builds an ActivationTask from the
 * window token, the registration data store and the trimmed code. The task's onPreExecute hides
 * the keyboard and shows the progress dialog, doInBackground stores the code as the verifier and
 * calls RegistrationClient.verifyPin, and onPostExecute removes the dialog and routes on the
 * PinResult. While a registration is pending, a status-bar notification is posted on pause and
 * cleared on resume. The send-again link or an account-removed local broadcast hands over to
 * EmailRegistrationActivity and finishes this screen.
 */
package com.hp.android.print.registration;

import android.accounts.AccountManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;
import com.hp.android.print.auth.EprintAccountAuthenticator;
import com.hp.android.print.auth.EprintAccountDataStore;
import com.hp.android.print.auth.EprintAccounts;
import com.hp.android.print.utils.ActivityLauncher;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.print.utils.Logger;
import com.hp.android.print.utils.NetworkConnectivity;
import com.hp.android.print.utils.UiUtils;
import com.hp.android.services.analytics.AnalyticsIntents;
import com.hp.eprint.cloud.api.RegistrationClient;
import com.hp.eprint.cloud.service.tokens.PinResult;

/**
 * Plugs into AbstractRegistrationActivity through startRegistration and reuses its activateButton,
 * DIALOG_SERVER_ERROR, setAccountResult and local-receiver helpers.
 */
public class PinRegistrationActivity extends AbstractRegistrationActivity {

    private static final String TAG = PinRegistrationActivity.class.getName();

    /**
     * Boolean intent extra, read with a default of true; false makes the modal root transparent.
     * It is forced to false for the notification and email screens and passed on unchanged to the
     * completion screen.
     */
    public static final String SHADOW_BACKGROUND_EXTRA = "HasShadowBackground";

    /**
     * Dialog ids checked first in onCreateDialog, so they must differ from the ids the superclass
     * handles, or those dialogs would be shadowed.
     */
    private static final int DIALOG_ACTIVATING = 4652 + 10;
    private static final int DIALOG_INVALID_CODE = 4653 + 10;
    private static final int DIALOG_EXPIRED = 4654 + 10;
    /**
     * A fixed id lets cancelActivationNotification remove what showActivationNotification posted,
     * and makes repeated posts replace one notification instead of stacking.
     */
    private static final int NOTIFICATION_ID = 926296;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it only redirects while this
     * activity exists.
     */
    private final EmailRedirectReceiver emailRedirectReceiver = new EmailRedirectReceiver();
    private final View.OnClickListener activateClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // The button is also disabled by the text watcher, but this check keeps an empty or
            // all-blank code from starting a task.
            if (getPinCode().length() > 0) {
                onActivateClicked();
            }
        }
    };

    private EditText pinCodeText;
    private TextView pinCodeLabel;
    private TextView sendAgainLink;

    private final View.OnKeyListener keyListener = new View.OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Filtering to ACTION_DOWN makes one key press start activation once, since the up
            // event of the same press is also delivered here.
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }
            // Returning false here and for other keys leaves normal editing to the EditText; Enter
            // and D-pad center are consumed only when a code is present.
            if (getPinCode().length() == 0) {
                return false;
            }
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    onActivateClicked();
                    return true;
                default:
                    return false;
            }
        }
    };

    /**
     * Null whenever no task is running; cancelActivation and the dismiss listener of the progress
     * dialog clear it.
     */
    private ActivationTask activationTask;
    /**
     * Stays true unless the layout has the modal root and the intent passes false; forwarded on
     * success.
     */
    private boolean showShadowBackground = true;

    private void openEmailRegistration(boolean setResult) {
        //launch EmailRegistration activity
        Intent intent = new Intent(this, EmailRegistrationActivity.class);
        intent.putExtra(SHADOW_BACKGROUND_EXTRA, false);
        if (setResult) {
            // With setResult true, the authenticator response is forwarded so the email screen can
            // answer the AccountManager caller. The account-removed path passes false and forwards
            // nothing.
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, (Parcelable) getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE));
        }
        ActivityLauncher.launch(this, intent);
        finish();
    }

    /**
     * Static and based on the application context, so it works without an instance of this
     * activity.
     */
    public static void cancelActivationNotification() {
        NotificationManager notificationManager =
                (NotificationManager) EprintApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    public static void showActivationNotification() {
        // Posts nothing once the registration is no longer pending.
        if (isActivationPending()) {
            Context context = EprintApplication.getAppContext();
            String ticker = context.getString(R.string.cHPEPrint);
            String text = context.getString(R.string.cActivationNotificationPending);
            String contentText = context.getString(R.string.cActivationNotificationText);

            Intent notificationIntent = new Intent(context, PinRegistrationActivity.class);
            notificationIntent.putExtra(SHADOW_BACKGROUND_EXTRA, false);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls and
            // refreshes its extras, so the notification opens this screen without the shadow
            // background.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            Notification notification = new Notification.Builder(context)
                    .setSmallIcon(getNotificationIcon())
                    .setTicker(ticker)
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(text)
                    .setContentText(contentText)
                    .setContentIntent(contentIntent).getNotification();

            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.notify(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Must run after setContentView, because every view is looked up here.
     */
    private void initViews() {
        activateButton = (TextView) findViewById(R.id.txt_btn_activate);
        activateButton.setOnClickListener(activateClickListener);

        pinCodeLabel = (TextView) findViewById(R.id.pinRegistrationCodeLabel);
        pinCodeLabel.setText(getString(R.string.cPleaseEnterActivationCodeSent, getAccountType()));

        pinCodeText = (EditText) findViewById(R.id.pinRegistrationCodeText);
        pinCodeText.setOnKeyListener(keyListener);
        pinCodeText.addTextChangedListener(new TextWatcher() {

            // Enables the button only while the trimmed text is non-empty, so a code of spaces
            // only keeps it disabled.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (pinCodeText.getText().toString().trim().length() > 0) {
                    activateButton.setEnabled(true);
                } else {
                    activateButton.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        sendAgainLink = (TextView) findViewById(R.id.pinRegistrationSendAgainLink);
        if (DialogUtils.isTablet()) {
            final LinearLayout sendAgainLayout = (LinearLayout) findViewById(R.id.sendAgainLayout);
            final TextView pinNotReceivedEmailView = (TextView) findViewById(R.id.pinNotReceivedEmail);
            // Posted to a Handler so the widths are read after the first layout pass, when they
            // are measured. Example: an email text 200 px wide plus a 150 px link gives 350, which
            // is below a 400 px row, so the row turns horizontal; at 420 px required it is left
            // unchanged.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    int spaceRequired = pinNotReceivedEmailView.getWidth() + sendAgainLink.getWidth();
                    if (spaceRequired < sendAgainLayout.getWidth()) {
                        sendAgainLayout.setOrientation(LinearLayout.HORIZONTAL);
                    }
                }
            });
        }

        sendAgainLink = (TextView) findViewById(R.id.pinRegistrationSendAgainLink);
        sendAgainLink.setMovementMethod(LinkMovementMethod.getInstance());
        sendAgainLink.setPaintFlags(sendAgainLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        sendAgainLink.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Logs the send-again event to the analytics service before leaving this screen.
                Intent intent = AnalyticsIntents.eventIntent(AnalyticsIntents.AnalyticsDimension.ACTIVATION.getLabel(),
                        AnalyticsIntents.AnalyticsLabel.SEND_AGAIN.getLabel(),
                        AnalyticsIntents.AnalyticsValue.ZERO.getValue(), 0);
                EprintApplication.getAppContext().startService(intent);

                openEmailRegistration(true);
            }
        });
    }

    /**
     * Only layouts that contain the modal root get the fade transition, the optional transparent
     * background and tap-outside-to-close.
     */
    private void setupModalBackground() {
        FrameLayout root = (FrameLayout) findViewById(R.id.modal_bg_pr);
        if (root != null) {
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            showShadowBackground = getIntent().getBooleanExtra(SHADOW_BACKGROUND_EXTRA, true);
            if (!showShadowBackground) {
                root.setBackgroundResource(android.R.color.transparent);
            }
            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }

    }

    /**
     * The window token is captured now so onPreExecute can hide the keyboard that belongs to the
     * code field.
     */
    private void startActivation() {
        activationTask = new ActivationTask(pinCodeText.getApplicationWindowToken(),
                (EprintAccountDataStore) getRegistrationService(),
                getPinCode()
        );
        activationTask.execute(new Void[0]);
    }

    private String getPinCode() {
        return pinCodeText.getText().toString().trim();
    }

    private void cancelActivation() {
        if (activationTask != null) {
            // A task cancelled with cancel(true) never reaches onPostExecute, so no result screen
            // or error dialog follows.
            activationTask.cancel(true);
            activationTask = null;
        }
    }

    private void onActivateClicked() {
        if (NetworkConnectivity.isOnline(this)) {
            startActivation();
        } else {
            // No task starts offline; only the superclass no-connection dialog is shown.
            showDialog(UiUtils.DIALOG_NO_CONNECTION_ERROR_ID);
        }
    }

    private static boolean isActivationPending() {
        return EprintAccounts.isRegistrationPending(EprintApplication.getAppContext());
    }

    private static int getNotificationIcon() {
        // Lollipop and later get the white icon resource; earlier releases get the plain one.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.notification_hp_logo_white : R.drawable.notification_hp_logo;
    }

    @Override
    protected void startRegistration() {
        // The superclass hook runs the same activation that the activate button and the Enter key
        // start.
        startActivation();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pin_registration);
        initViews();
        setupModalBackground();

        // Called after setupModalBackground, so this transition pair is the one that applies.
        overridePendingTransition(android.R.anim.fade_in, R.anim.anim_activity_out);

        startService(AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_ACTIVATION_CODE_ENTER, true));

        // A local broadcast of account removal sends the user back to email registration without
        // forwarding the authenticator response.
        registerLocalReceiver(emailRedirectReceiver, new IntentFilter(EprintAccountAuthenticator.ACCOUNT_REMOVED_ACTION));
    }

    @Override
    public Dialog onCreateDialog(int id) {
        // Each case logs its page view only when the dialog is created. Invalid and expired
        // dialogs are cached after their first showDialog, while the progress dialog is removed on
        // dismiss and so is rebuilt and logged each time.
        Dialog dialog;
        switch (id) {
            case DIALOG_ACTIVATING:
                startService(AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_ACTIVATION_ACTIVATING, true));
                dialog = DialogUtils.createProgressDialog(this, R.string.cActivatingEllipsis, getString(R.string.cPleaseWait),
                        new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // Dismissing, including with Back, cancels the running task. The
                                // removeDialog in onActivationResult also ends up here, where
                                // cancelling the finished task does nothing and only clears the
                                // field.
                                removeDialog(DIALOG_ACTIVATING);
                                cancelActivation();
                            }
                        }
                );
                break;
            case DIALOG_INVALID_CODE:
                startService(AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_ACTIVATION_ERROR_INVALID_CODE, true));
                dialog = DialogUtils.createErrorDialog(this, R.string.cInvalidActivationCode);
                break;
            case DIALOG_EXPIRED:
                startService(AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_ACTIVATION_CODE_EXPIRED, true));
                dialog = DialogUtils.createChoiceDialog(this, R.string.cOops,
                        R.string.cPreviousActivationHasExpired, R.string.cCancel, R.string.cSendAgain,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Send again goes to email registration and forwards the authenticator
                        // response; the other button only closes the dialog.
                        openEmailRegistration(true);
                    }
                }
                                                               );
                break;
            default:
                // The superclass creates the server-error and no-connection dialogs.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onDestroy() {
        // Stops the background verification so its result is not delivered to a destroyed
        // activity.
        cancelActivation();
        super.onDestroy();
        unregisterLocalReceiver(emailRedirectReceiver);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A restored progress dialog has no running task behind it in this instance.
        if (activationTask == null) {
            removeDialog(DIALOG_ACTIVATING);
        }
    }

    @Override
    protected void onPause() {
        // Runs on every pause; showActivationNotification posts only while registration is
        // pending, so the user can come back through the notification.
        showActivationNotification();

        super.onPause();
    }

    @Override
    protected void onResume() {
        // Clears the notification when the user returns while registration is still pending.
        if (isActivationPending()) {
            cancelActivationNotification();
        }

        super.onResume();
    }

    private final class EmailRedirectReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            openEmailRegistration(false);
        }
    }

    /**
     * Its constructor runs on the UI thread, each instance is executed once, and its result is
     * dispatched through onActivationResult.
     */
    private class ActivationTask extends AsyncTask<Void, Void, PinResult> {

        private final IBinder windowToken;
        private final EprintAccountDataStore cloudAuth;
        private final String pinCode;

        public ActivationTask(IBinder windowToken, EprintAccountDataStore cloudAuth, String pinCode) {
            this.windowToken = windowToken;
            this.cloudAuth = cloudAuth;
            // A null code becomes an empty string, so setVerifier never receives null.
            this.pinCode = (pinCode != null) ? pinCode : "";
        }

        protected PinResult doActivation(Void... unused) {
            // UNKNOWN is the fallback for a null data store and for any throwable, and it falls to
            // the default branch below, the server-error dialog.
            PinResult status = PinResult.UNKNOWN;
            // account manager can in theory be null, if it explodes then we will display an error dialog.
            if (cloudAuth != null) {
                try {
                    // The code must be stored as the verifier before the authorization header is
                    // built, because the client reads it from the same data store.
                    cloudAuth.setVerifier(pinCode);
                    status = new RegistrationClient(cloudAuth).verifyPin();

                    if (status == PinResult.OK) {
                        // Only a confirmed OK marks the store as registered and reports the
                        // account name as the authenticator result.
                        cloudAuth.setRegisteredUnified(true);
                        setAccountResult(cloudAuth.getAccountName(), "com.hp.eprint");
                    }
                } catch (Throwable ex) {
                    status = PinResult.UNKNOWN;
                }
            }

            return status;
        }

        protected void onActivationResult(PinResult status) {
            try {
                removeDialog(DIALOG_ACTIVATING);
            } catch (IllegalArgumentException ex) {
                Logger.warning(TAG, "This should NOT happen at all, but let's catch it anyway just to play safe");
            }
            // OK opens the completion screen and finishes this one; invalid and expired codes get
            // their own dialogs; every other status shows the server-error dialog.
            switch (status) {
                case OK:
                    Intent intent = new Intent(PinRegistrationActivity.this, ActivationCompletedActivity.class);
                    // Keeps the completion screen's background consistent with how this screen was
                    // opened.
                    intent.putExtra(SHADOW_BACKGROUND_EXTRA, showShadowBackground);
                    ActivityLauncher.launch(PinRegistrationActivity.this, intent);

                    finish();
                    break;
                case INVALID_PIN:
                    showDialog(DIALOG_INVALID_CODE);
                    break;
                case EXPIRED_PIN:
                    showDialog(DIALOG_EXPIRED);
                    break;
                default:
                    showDialog(DIALOG_SERVER_ERROR);
                    break;
            }
        }

        // delegate for AsynchTask
        @Override
        protected PinResult doInBackground(Void... unused) {
            return doActivation(unused);
        }

        // delegate for AsynchTask
        @Override
        protected void onPostExecute(PinResult status) {
            onActivationResult(status);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the progress dialog is up before the
            // network call starts.
            DialogUtils.hideKeyboard(PinRegistrationActivity.this, windowToken);
            showDialog(DIALOG_ACTIVATING);
        }
    }
}
