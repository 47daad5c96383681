/*
 * Phone home screen: bindViews finds five entries (photos, files, web, email, cloud) plus a
 * notifications button, and onClick routes their taps to a method that opens each screen. Photos
 * and files are always clickable, while web, email and cloud follow the signed-in state, first at
 * bind time and then through update when AccountStateNotifier reports a change. Each screen is
 * opened by rewriting the shared launchIntent's component and passing it to ActivityLauncher.
 * Email and cloud may start screens for a result under request codes 11 and 3, which
 * onActivityResult turns into a follow-up launch; onTouch only recolours the pressed entry.
 */
package com.hp.android.print;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.hp.android.print.cloudproviders.CloudAddActivity;
import com.hp.android.print.cloudproviders.CloudConstants;
import com.hp.android.print.cloudproviders.CloudListActivity;
import com.hp.android.print.cloudproviders.CloudPromoDialog;
import com.hp.android.print.cloudproviders.CloudProvider;
import com.hp.android.print.cloudproviders.CloudProviderManager;
import com.hp.android.print.email.EmailProvidersActivity;
import com.hp.android.print.email.ListEmailAccountActivity;
import com.hp.android.print.email.storage.EmailSession;
import com.hp.android.print.file.FileBrowser;
import com.hp.android.print.gallery.AlbumGalleryList;
import com.hp.android.print.job.JobHistoryActivity;
import com.hp.android.print.utils.ActivityLauncher;
import com.hp.android.print.utils.Event;
import com.hp.android.print.utils.Logger;
import com.hp.android.print.webbrowser.WebBrowserActivity;
import com.hp.eprint.utils.AccountStateNotifier;
import com.hp.eprint.utils.BadgeUtils;
import com.readystatesoftware.viewbadger.BadgeView;

/**
 * Home screen of the eprint app  for phone
 */
public class EprintHomePhoneActivity extends EprintHomeActivity implements View.OnClickListener, View.OnTouchListener {
    static final String TAG2 = EprintHomePhoneActivity.class.getName();
    /**
     * Preferences file holding the show-once cloud promo flag read by showCloudPromo.
     */
    private static final String PREFS_NAME = "HOME_SCREEN";

    protected ImageView imagesIcon;

    protected ImageView fileIcon;
    protected ImageView webIcon;
    protected ImageView emailIcon;
    protected ImageView cloudIcon;

    protected TextView fileLabel;
    protected TextView webLabel;
    protected TextView imagesLabel;
    protected TextView emailLabel;
    protected TextView cloudLabel;

    protected View photosContainer;
    protected View filesContainer;
    protected View webContainer;
    protected View emailContainer;
    protected View cloudContainer;

    /**
     * Like the other open methods, this overwrites whatever component an earlier launch left on
     * the shared launchIntent before launching it.
     */
    private void openPhotos() {
        Logger.debug(TAG2,"Entering PHOTO...");
        prepareLaunch();
        launchIntent.setComponent(new ComponentName(EprintHomePhoneActivity.this, AlbumGalleryList.class));
        ActivityLauncher.launch(EprintHomePhoneActivity.this, launchIntent);
    }

    // Receives count of notifications when it changes
    protected final CloudCountReceiver cloudCountReceiver = new CloudCountReceiver(this);

    private void openWeb() {
        Logger.debug(TAG2,"Entering WEB...");
        prepareLaunch();
        launchIntent.setComponent(new ComponentName(EprintHomePhoneActivity.this, WebBrowserActivity.class));
        ActivityLauncher.launch(EprintHomePhoneActivity.this, launchIntent);
    }

    private void openFiles() {
        Logger.debug(TAG2,"Entering FILE...");
        prepareLaunch();
        launchIntent.setComponent(new ComponentName(EprintHomePhoneActivity.this, FileBrowser.class));
        ActivityLauncher.launch(EprintHomePhoneActivity.this, launchIntent);
    }

    /**
     * Opens a short-lived EmailSession only to count stored accounts, and closes it before any
     * screen is launched.
     */
    private void openEmail() {
        Logger.debug(TAG2,"Entering EMAIL...");
        prepareLaunch();
        EmailSession session = new EmailSession();
        session.open();
        int numberOfAccounts = session.getAccountCount();
        session.close();

        // With at least one account the list opens directly; with zero the providers screen is
        // started for a result under request code 11, which onActivityResult handles.
        if (numberOfAccounts > 0)
        {
            launchIntent.setComponent(new ComponentName(EprintHomePhoneActivity.this, ListEmailAccountActivity.class));
            ActivityLauncher.launch(EprintHomePhoneActivity.this, launchIntent);
        }
        else
        {
            launchIntent.setComponent(new ComponentName(EprintHomePhoneActivity.this, EmailProvidersActivity.class));
            ActivityLauncher.launch(EprintHomePhoneActivity.this, launchIntent, 11);
        }

    }

    private void openCloud() {
        Logger.debug(TAG2,"Entering CLOUD...");
        prepareLaunch();

        // With no providers the add screen opens, otherwise the list; both start for a result with
        // request code 3, so any OK result reopens the cloud list with the returned provider.
        if (!CloudProviderManager.getInstance().hasProviders()) {
            launchIntent.setComponent(new ComponentName(
                    EprintHomePhoneActivity.this, CloudAddActivity.class));
        } else {
            launchIntent.setComponent(new ComponentName(
                    EprintHomePhoneActivity.this, CloudListActivity.class));
        }
        ActivityLauncher.launch(EprintHomePhoneActivity.this,
                launchIntent, 3);
    }

    @Override
    public void showCloudPromo() {
        // A missing key reads as true, so on first run the dialog is shown.
        SharedPreferences prefs =
            EprintApplication.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs.getBoolean(EprintHomeActivity.EXTRA_SHOW_CLOUD_PRINTING, true)){
            // The flag is written false before the dialog is shown, so the promo appears only once
            // while the preference is kept, even if the dialog is dismissed at once; apply writes
            // in the background.
            prefs.edit().putBoolean(EprintHomeActivity.EXTRA_SHOW_CLOUD_PRINTING, false).apply();
            new CloudPromoDialog().show(getFragmentManager(), "cloud_printing");
        }
    }

    /**
     * Notifications on signed-in status changed.
     */
    @Override
    public void update(Event eventType, Object details) {
        // Only account-state events are handled; details is unboxed as a Boolean, so such an event
        // must carry a non-null Boolean or the cast throws.
        if(eventType instanceof AccountStateNotifier){
            setEntryEnabled((Boolean)details,
                        webContainer, webIcon, webLabel);
            setEntryEnabled((Boolean)details,
                        emailContainer, emailIcon, emailLabel);
            setEntryEnabled((Boolean)details,
                        cloudContainer, cloudIcon, cloudLabel);
        }
    }

    @Override
    void setEntryEnabled(boolean enabled, View container, View icon, TextView label) {
        // Enabled entries route clicks and touches to this activity's onClick and onTouch at full
        // opacity; disabled ones get the toast listener, no touch feedback and an icon at 30%
        // opacity.
        if(enabled){
            container.setOnClickListener(EprintHomePhoneActivity.this);
            container.setOnTouchListener(EprintHomePhoneActivity.this);
            icon.setAlpha(1f);
            label.setTextColor(getResources().getColor(R.color.unified_font_dark_gray));
        } else {
            container.setOnClickListener(toastClickListener);
            container.setOnTouchListener(null);
            icon.setAlpha(.3f);
            label.setTextColor(getResources().getColor(R.color.unified_font_light_gray));
        }
    }

    @Override
    protected void bindViews() {
        // splashView is assigned here, which is why the base class hides the splash only after
        // bindViews.
        splashView = findViewById(R.id.home_screen_ctn_splash_screen);

        webContainer = findViewById(R.id.home_screen_ctn_web);
        webIcon = (ImageView)findViewById(R.id.button_web);
        webLabel = (TextView)findViewById(R.id.txt_web);
        // Web, email and cloud start enabled only for a signed-in user; update toggles them later.
        setEntryEnabled(AccountStateNotifier.getInstance().isSignedIn(),
                        webContainer, webIcon, webLabel);

        emailContainer = findViewById(R.id.home_screen_ctn_email);
        emailIcon = (ImageView)findViewById(R.id.button_email);
        emailLabel = (TextView)findViewById(R.id.txt_email);
        setEntryEnabled(AccountStateNotifier.getInstance().isSignedIn(),
                        emailContainer, emailIcon, emailLabel);

        cloudContainer = findViewById(R.id.home_screen_ctn_cloud);
        cloudIcon = (ImageView)findViewById(R.id.button_cloud);
        cloudLabel = (TextView)findViewById(R.id.txt_cloud);
        setEntryEnabled(AccountStateNotifier.getInstance().isSignedIn(),
                        cloudContainer, cloudIcon, cloudLabel);

        // Files and photos get this activity's listeners directly, so they stay clickable whatever
        // the account state.
        filesContainer = findViewById(R.id.home_screen_ctn_files);
        filesContainer.setOnClickListener(this);
        filesContainer.setOnTouchListener(this);
        fileIcon = (ImageView)findViewById(R.id.button_file);
        fileLabel = (TextView)findViewById(R.id.txt_file);
        photosContainer = findViewById(R.id.home_screen_ctn_photos);
        photosContainer.setOnClickListener(this);
        photosContainer.setOnTouchListener(this);
        imagesIcon = (ImageView)findViewById(R.id.button_images);
        imagesLabel = (TextView)findViewById(R.id.txt_images);

        int badgeBgColor = Color.parseColor("#FFFFFF");

        View btnNotifications = findViewById(R.id.button_notifications);
        btnNotifications.setOnClickListener(this);

        // A new badge is built on every bind, because the layout, and with it the notifications
        // button, is inflated again on configuration changes.
        notificationBadge = new BadgeView(this, btnNotifications);
        notificationBadge.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_badge_notifications));
        notificationBadge.setTextColor(badgeBgColor);

        BadgeUtils.setVisible(true, notificationBadge);
    }

    @Override
    protected void registerReceivers() {
            // Adds the notification count receiver ahead of the base receivers; it is registered
            // on each resume and unregistered in onDestroy.
            registerReceiver(cloudCountReceiver,
                            new IntentFilter("com.hpeprint.intent.action.UPDATE_NOTIFICATION_COUNT"));
        super.registerReceivers();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base call only logs failures; everything below runs only for RESULT_OK, so a
        // cancelled screen leaves the home screen as it is.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Code 11 comes from openEmail when no account existed: once one is added, the
                // account list opens with recently_added set and a short toast names the chosen
                // title.
                case 11 : {
                    Logger.debug(TAG2,"Starting the ListEmailAccountActivity");
                    launchIntent.setClass(this, ListEmailAccountActivity.class);
                    launchIntent.putExtra("recently_added", true);
                    ActivityLauncher.launch(this, launchIntent);

                    // data is read here without a null check, so this path needs the providers
                    // screen to return a result intent.
                    String templateName = data.getStringExtra("com.hpeprint.intent.extra.EMAIL_TITLE_SELECTED");

                    Resources res = getResources();
                    String text = String.format(res.getString(R.string.cEmailAddedSuccesfully), templateName);

                    Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
                    toast.show();
                }
                break;
                // Code 3 comes from openCloud: the list screen opens with the provider returned
                // under CLOUD_ADD_PROVIDER as its extra.
                case 3 : {
                    launchIntent.setComponent(new ComponentName(
                            EprintHomePhoneActivity.this, CloudListActivity.class));
                    CloudProvider provider =
                            (CloudProvider)data.getSerializableExtra("CLOUD_ADD_PROVIDER");
                    launchIntent.putExtra(CloudConstants.EXTRA_CLOUD_PROVIDER,
                            provider);
                    ActivityLauncher.launch(this, launchIntent);
                }
                break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The printer is stamped here and again inside each open method; the notifications case
        // relies on this call alone.
        prepareLaunch();

        switch (view.getId()) {
        case R.id.button_notifications:
            // setClass replaces the component left by any earlier launch, as setComponent does in
            // the other branches.
            launchIntent.setClass(this, JobHistoryActivity.class);
            ActivityLauncher.launch(this, launchIntent);
            break;
        case R.id.home_screen_ctn_photos:
            openPhotos();
            break;
        case R.id.home_screen_ctn_files:
            openFiles();
            break;
        case R.id.home_screen_ctn_web:
            openWeb();
            break;
        case R.id.home_screen_ctn_email:
            openEmail();
            break;
        case R.id.home_screen_ctn_cloud:
            openCloud();
            break;
        default:
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug(TAG2,"Running on a phone");
    }

    @Override
    public void onDestroy() {
        // Unregisters the count receiver added by registerReceivers; the base onPause removes only
        // the base receivers.
        unregisterReceiver(cloudCountReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only press, release, cancel and outside actions change the look; moves and other actions
        // leave the entry as it is.
        if (event.getAction() == (MotionEvent.ACTION_DOWN)
            || event.getAction() == (MotionEvent.ACTION_UP)
            || event.getAction() == (MotionEvent.ACTION_CANCEL)
            || event.getAction() == (MotionEvent.ACTION_OUTSIDE)) {
            // Get default values
            int listHomeBackground = R.drawable.list_home;
            // These defaults give the released look; ACTION_DOWN switches to the blue background
            // and white text, and the other handled actions restore them. For example, pressing
            // and releasing files: DOWN sets list_home_blue, white text and the active file icon;
            // UP sets list_home, dark grey text and the normal icon.
            int textHomeColor = getResources().getColor(R.color.unified_font_dark_gray);
            // Check action and change values if needed
            if (event.getAction() == (MotionEvent.ACTION_DOWN)) {
                listHomeBackground = R.drawable.list_home_blue;
                textHomeColor = Color.WHITE;
            }
            // Set values according to the view
            switch (v.getId()) {
                case R.id.home_screen_ctn_photos:
                    int icPhotoId = R.drawable.ic_photos_home;
                    if (event.getAction() == (MotionEvent.ACTION_DOWN)) {
                        icPhotoId = R.drawable.ic_photos_home_active;
                    }
                    imagesIcon.setImageResource(icPhotoId);

                    photosContainer.setBackgroundResource(listHomeBackground);

                    imagesLabel.setTextColor(textHomeColor);

                    break;
                case R.id.home_screen_ctn_files:
                    int icFileId = R.drawable.ic_files_home;
                    if (event.getAction() == (MotionEvent.ACTION_DOWN)) {
                        icFileId = R.drawable.ic_files_home_active;
                    }

                    fileIcon.setImageResource(icFileId);
                    filesContainer.setBackgroundResource(listHomeBackground);
                    fileLabel.setTextColor(textHomeColor);

                    break;
                case R.id.home_screen_ctn_web:
                    int icWebId = R.drawable.ic_web_home;
                    if (event.getAction() == (MotionEvent.ACTION_DOWN)) {
                        icWebId = R.drawable.ic_web_home_active;
                    }
                    webIcon.setImageResource(icWebId);
                    webContainer.setBackgroundResource(listHomeBackground);
                    webLabel.setTextColor(textHomeColor);
                    break;
                case R.id.home_screen_ctn_email:
                    // Email and cloud use blue and white icon variants where the other entries use
                    // a normal and an active icon, but follow the same press rule.
                    int icEmailId = R.drawable.ic_email_home_blue;
                    if (event.getAction() == (MotionEvent.ACTION_DOWN)) {
                        icEmailId = R.drawable.ic_email_home_white;
                    }
                    emailIcon.setImageResource(icEmailId);
                    emailContainer.setBackgroundResource(listHomeBackground);
                    emailLabel.setTextColor(textHomeColor);
                    break;
                case R.id.home_screen_ctn_cloud:
                    int icCloudId = R.drawable.ic_cloud_home_blue;
                    if (event.getAction() == (MotionEvent.ACTION_DOWN)) {
                        icCloudId = R.drawable.ic_cloud_home_white;
                    }
                    cloudIcon.setImageResource(icCloudId);
                    cloudContainer.setBackgroundResource(listHomeBackground);
                    cloudLabel.setTextColor(textHomeColor);
                    break;
                default:
                    break;
            }
        }
        // Returning false leaves the event unconsumed, so the view still handles the tap and
        // onClick runs.
        return false;
    }
}
