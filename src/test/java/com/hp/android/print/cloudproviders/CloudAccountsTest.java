/*
 * Drives the cloud account screens end to end under Robolectric, with a CloudStorageTestSupport
 * created before each test and stopped after it. Robolectric records started activities without
 * launching them, so addAccount builds each next screen from the recorded intent and passes
 * results back with receiveResult, in the order Android would. Sign-in takes the URL a web view
 * last loaded, follows it with CloudStorageTestSupport.followSignIn and feeds the returned URL to
 * the web view's client. Removal is a long press on the first account row followed by the first
 * option of the dialog it opens.
 */
package com.hp.android.print.cloudproviders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.FacebookActivity;
import com.hp.android.print.R;
import com.hp.android.print.cloudproviders.dropbox.CloudDropboxAccountActivity;
import com.hp.android.print.cloudproviders.facebook.CloudFacebookAccountActivity;
import com.hp.android.print.cloudproviders.googledrive.CloudGoogleDriveAccountActivity;
import com.hp.android.print.cloudproviders.onedrive.CloudOnedriveAccountActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * Cloud accounts: one is added from the account list through the provider's sign-in (Dropbox,
 * OneDrive, Facebook with its profile read after; Google Drive with the device's Google
 * account), the list shows it, and signing out removes it.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CloudAccountsTest {

    private CloudStorageTestSupport cloud;

    @Before
    public void setUp() throws Exception {
        cloud = new CloudStorageTestSupport();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /**
     * Taps add in the account list, picks the provider, signs in on its page and hands each
     * screen's result back as Android would; returns the account list, resumed again.
     */
    private CloudListActivity addAccount(CloudProviderType type, Class<? extends Activity> accountScreen) throws Exception {
        // Kept as a controller, so the list can be paused and resumed around the screens started
        // from it.
        ActivityController<CloudListActivity> listController = Robolectric.buildActivity(CloudListActivity.class).setup();
        CloudListActivity list = listController.get();
        list.findViewById(R.id.iv_add).performClick();
        ShadowActivity.IntentForResult add = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(CloudAddActivity.class.getName(), add.intent.getComponent().getClassName());
        // Paused while the add screen covers it; receiveResult below comes before resume, matching
        // Android's order of onActivityResult before onResume.
        listController.pause();

        CloudAddActivity adding = Robolectric.buildActivity(CloudAddActivity.class, add.intent).setup().get();
        ListView services = (ListView) adding.findViewById(R.id.cloud_service_list);
        // Finds the provider's row by comparing the adapter's items by identity; the loop doesn't
        // stop, so the last match wins, and with no match the position stays -1.
        int position = -1;
        for (int i = 0; i < services.getAdapter().getCount(); i++) {
            if (services.getAdapter().getItem(i) == type) {
                position = i;
            }
        }
        // Clicks the row by position with no view and id 0; the add screen then starts the
        // provider's account screen for a result.
        services.performItemClick(null, position, 0);
        ShadowActivity.IntentForResult signIn = shadowOf(adding).getNextStartedActivityForResult();
        assertEquals(accountScreen.getName(), signIn.intent.getComponent().getClassName());

        Activity account = Robolectric.buildActivity(accountScreen, signIn.intent).setup().get();
        // Idled so that the work the screen posted while starting has run before its web view or
        // started activities are read.
        shadowOf(Looper.getMainLooper()).idle();
        if (type == CloudProviderType.FACEBOOK) {
            signInOnFacebooksScreen(account);
        } else {
            WebView web = (WebView) account.findViewById(R.id.web_view);
            // followSignIn turns the page the web view last loaded into the URL to return to.
            // Calling shouldOverrideUrlLoading with that URL is what the web view would do on the
            // redirect, and true means the client handled it.
            String back = CloudStorageTestSupport.followSignIn(shadowOf(web).getLastLoadedUrl());
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, back));
        }
        // Waits because finishing may follow work off the main thread, such as trading a code for
        // tokens.
        CloudStorageTestSupport.waitUntil(account::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(account).getResultCode());

        // Results travel back one screen at a time: the account screen's result goes to the add
        // screen, which must then finish, and the add screen's result goes to the list.
        shadowOf(adding).receiveResult(signIn.intent, Activity.RESULT_OK, shadowOf(account).getResultIntent());
        assertTrue(adding.isFinishing());
        shadowOf(list).receiveResult(add.intent, Activity.RESULT_OK, shadowOf(adding).getResultIntent());
        listController.resume();
        shadowOf(Looper.getMainLooper()).idle();

        // The new account opens its content straight away.
        Intent content = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(CloudContentListActivity.class.getName(), content.getComponent().getClassName());
        assertEquals(type, ((CloudAccount) content.getSerializableExtra(CloudContentListActivity.EXTRA_CLOUD_ACCOUNT)).provider);
        return list;
    }

    /**
     * Signs in on the Facebook SDK's screen, which the account screen starts, in its web dialog,
     * and hands its result back.
     */
    static void signInOnFacebooksScreen(Activity account) throws Exception {
        // The account screen starts the SDK's FacebookActivity for a result instead of showing a
        // web view itself.
        ShadowActivity.IntentForResult login = shadowOf(account).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), login.intent.getComponent().getClassName());
        // the same start stands among the plain starts too, where a later screen's start is looked for
        shadowOf(account).clearNextStartedActivities();
        ActivityController<FacebookActivity> controller = Robolectric.buildActivity(FacebookActivity.class, login.intent);
        // The instance is taken before setup, so its calling activity is set before onCreate runs.
        FacebookActivity facebook = controller.get();
        // started for a result by the account screen
        shadowOf(facebook).setCallingActivity(account.getComponentName());
        controller.setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The SDK shows its sign-in page in a dialog, so the web view is found by searching the
        // latest dialog's view tree.
        WebView web = webViewIn(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        String back = CloudStorageTestSupport.followSignIn(shadowOf(web).getLastLoadedUrl());
        // The return value isn't checked here; success is judged by the Facebook screen finishing.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, back);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(facebook.isFinishing());
        // The result code and intent are handed on unchanged, as the account screen would get them
        // from Android.
        shadowOf(account).receiveResult(login.intent, shadowOf(facebook).getResultCode(), shadowOf(facebook).getResultIntent());
    }

    /**
     * Depth-first search that returns the first WebView in child order, or null when the tree
     * holds none; the loop's instanceof test stops it at leaves.
     */
    private static WebView webViewIn(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView web = webViewIn(((ViewGroup) view).getChildAt(i));
            if (web != null) {
                return web;
            }
        }
        return null;
    }

    private static ListView accounts(CloudListActivity list) {
        return (ListView) list.findViewById(R.id.list);
    }

    /** Holds a finger on the list's first row, shown with a size, until the press is a long one. */
    private static void holdOnFirstRow(ListView accounts) {
        // The list must be shown with at least one laid-out row, because the touch events use the
        // row's real size and position.
        assertTrue(accounts.isShown() && accounts.getChildCount() > 0);
        View row = accounts.getChildAt(0);
        assertTrue(row.getWidth() > 0 && row.getHeight() > 0);
        // Touches the centre of the row in list coordinates: half its width across, and its top
        // plus half its height down.
        float x = row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        assertTrue(accounts.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0)));
        // Advancing the clock past the tap and long-press timeouts lets the list's delayed press
        // checks run while the finger is still down, so the press counts as long.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
                ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout()));
        accounts.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String rowText(ListView accounts, int position, int viewId) {
        // Builds a fresh row view from the adapter instead of reading a laid-out child, so any
        // position can be read.
        View row = accounts.getAdapter().getView(position, null, accounts);
        return ((TextView) row.findViewById(viewId)).getText().toString();
    }

    @Test
    public void addingADropboxAccountListsItAndSigningOutRemovesIt() throws Exception {
        CloudListActivity list = addAccount(CloudProviderType.DROPBOX, CloudDropboxAccountActivity.class);

        ListView accounts = accounts(list);
        assertEquals(1, accounts.getAdapter().getCount());
        // The title is the provider's name string, and the description is the signed-in address.
        assertEquals(list.getString(R.string.cDropbox), rowText(accounts, 0, R.id.cloud_title));
        assertEquals(CloudStorageTestSupport.EMAIL, rowText(accounts, 0, R.id.cloud_description));

        holdOnFirstRow(accounts);
        // The long press opens an options dialog, and its first item signs the account out.
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(options);
        shadowOf(options).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();

        // The adapter is looked up again after the sign-out and must be empty, and CloudManager
        // must no longer hold a Dropbox provider.
        ListAdapter left = accounts(list).getAdapter();
        assertEquals(0, left.getCount());
        assertNull(CloudManager.getInstance().getProvider(CloudProviderType.DROPBOX));
    }

    @Test
    public void addingAOneDriveAccountTradesItsCodeForTokensAndListsIt() throws Exception {
        CloudListActivity list = addAccount(CloudProviderType.ONEDRIVE, CloudOnedriveAccountActivity.class);

        ListView accounts = accounts(list);
        assertEquals(1, accounts.getAdapter().getCount());
        assertEquals(list.getString(R.string.cOneDrive), rowText(accounts, 0, R.id.cloud_title));
        CloudAccount account = CloudManager.getInstance().getProvider(CloudProviderType.ONEDRIVE);
        // The stored account must carry a token, which shows that the code from the sign-in
        // redirect was traded for one.
        assertNotNull(account.getToken());
    }

    @Test
    public void addingAFacebookAccountReadsItsProfileListsItAndSigningOutRemovesIt() throws Exception {
        // The Facebook path needs useOkHttpUrls and the INTERNET permission in place before the
        // account screen starts.
        CloudStorageTestSupport.useOkHttpUrls();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        CloudListActivity list = addAccount(CloudProviderType.FACEBOOK, CloudFacebookAccountActivity.class);

        ListView accounts = accounts(list);
        assertEquals(1, accounts.getAdapter().getCount());
        assertEquals(list.getString(R.string.cFacebook), rowText(accounts, 0, R.id.cloud_title));
        // The description is the name read from the profile after sign-in, not an address.
        assertEquals("reader", rowText(accounts, 0, R.id.cloud_description));

        holdOnFirstRow(accounts);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, accounts(list).getAdapter().getCount());
        assertNull(CloudManager.getInstance().getProvider(CloudProviderType.FACEBOOK));
    }

    @Test
    public void addingAGoogleDriveAccountWithTheDevicesGoogleAccountListsIt() throws Exception {
        // the device: Google Play services, a Google account, and the right to list the accounts
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account(CloudStorageTestSupport.EMAIL, "com.google"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);

        // This sign-in screen is started directly, not through the add screen, and it starts an
        // account picker for a result.
        CloudGoogleDriveAccountActivity signIn = Robolectric.buildActivity(CloudGoogleDriveAccountActivity.class).setup().get();
        ShadowActivity.IntentForResult picker = shadowOf(signIn).getNextStartedActivityForResult();
        assertNotNull(picker);
        // Answers the picker with the device account's name, as the system picker would return it.
        shadowOf(signIn).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, CloudStorageTestSupport.EMAIL));
        // Finishing may wait on work off the main thread, so the test waits before it checks the
        // result code.
        CloudStorageTestSupport.waitUntil(signIn::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());

        // A list built only now shows the account, so the list must read the stored accounts when
        // it starts.
        CloudListActivity list = Robolectric.buildActivity(CloudListActivity.class).setup().get();
        ListView accounts = accounts(list);
        assertEquals(1, accounts.getAdapter().getCount());
        assertEquals(list.getString(R.string.cGoogleDrive), rowText(accounts, 0, R.id.cloud_title));
        assertEquals(CloudStorageTestSupport.EMAIL, rowText(accounts, 0, R.id.cloud_description));
    }
}
