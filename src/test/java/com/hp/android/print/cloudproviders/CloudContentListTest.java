/*
 * Drives each cloud provider's browsing end to end against the local storage server that
 * CloudStorageTestSupport runs over a temporary folder. Each test writes files into that folder
 * and signs in through the provider's web view, the device account or Facebook's screen. It then
 * opens the account from home's Cloud list and waits on the background listing and download work
 * through polling helpers. browseAndPrint holds the flow shared by the three file providers: list
 * the root, load a thumbnail, open Docs, tap letter.pdf, and check the print intent and the
 * downloaded bytes. The failure tests remove the folder, a file or the cache's disk stats after
 * setup, then read the next error dialog.
 */
package com.hp.android.print.cloudproviders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.ListView;

import com.hp.android.print.R;
import com.hp.android.print.cloudproviders.dropbox.CloudDropboxAccountActivity;
import com.hp.android.print.cloudproviders.facebook.CloudFacebookAccountActivity;
import com.hp.android.print.cloudproviders.googledrive.GoogleDriveAccount;
import com.hp.android.print.cloudproviders.onedrive.CloudOnedriveAccountActivity;
import com.hp.android.print.file.FileItem;
import com.hp.android.print.preview.pdf.PdfPreviewActivity;
import com.hp.android.print.utils.FileUtils;
import com.hp.android.print.welcome.StartProgram;
import com.squareup.picasso.Picasso;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Browsing a cloud account (Dropbox, OneDrive, Google Drive; Facebook's albums and photos): its folders and files are listed from
 * the storage server, with thumbnails for pictures; a folder opens, and a chosen file is downloaded
 * and sent to its print preview. A listing or download that fails gives its message.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CloudContentListTest {

    /**
     * The content of the PDF on the server; the printed file must match it byte for byte, so the
     * download is checked exactly rather than by its size alone.
     */
    private static final byte[] PDF = "%PDF-1.4 letter".getBytes();

    /**
     * Made anew before each test, so every test has its own empty storage folder and running
     * servers; stop in tearDown shuts them down and turns the OkHttp switch off.
     */
    private CloudStorageTestSupport cloud;

    @Before
    public void setUp() throws Exception {
        cloud = new CloudStorageTestSupport();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /** Signs in on the provider's sign-in page, as the account screen does. */
    private static CloudAccount signIn(Class<? extends Activity> accountScreen, CloudProviderType type) throws Exception {
        // setup runs create, start and resume; idling the main looper then lets the screen load
        // its sign-in URL into the web view.
        Activity account = Robolectric.buildActivity(accountScreen).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = (WebView) account.findViewById(R.id.web_view);
        // The sign-in URL is fetched outside the web view; the server answers with a redirect, and
        // its Location is the app's return address carrying the result.
        String back = CloudStorageTestSupport.followSignIn(shadowOf(web).getLastLoadedUrl());
        // Handing the return address to the web view client, as a page navigation would, lets the
        // screen take the sign-in and finish; waitUntil polls until it has.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, back);
        CloudStorageTestSupport.waitUntil(account::isFinishing);
        // The provider is read from CloudManager only after the screen has finished, so the
        // account returned is the one the screen stored.
        return CloudManager.getInstance().getProvider(type);
    }

    /** From the launcher: home's Cloud, once online, lists the accounts; the account's row opens its files. */
    private static CloudContentListActivity open(CloudAccount account) throws Exception {
        // Cloud's label is enabled only once home sees the app online, which the support's
        // connectivity answer provides; tapping before that would start nothing.
        Activity home = StartProgram.startHomeThroughAgreement();
        CloudStorageTestSupport.waitUntil(() -> home.findViewById(R.id.txt_cloud).isEnabled());
        StartProgram.tap(home.findViewById(R.id.home_screen_ctn_cloud));
        Activity accounts = StartProgram.startActivity(shadowOf(home).getNextStartedActivity());
        ListView list = (ListView) accounts.findViewById(R.id.list);
        // With one account signed in, it should be the first row; this checks that the listed
        // account is the provider under test before opening it.
        assertEquals(account.provider, ((CloudAccount) list.getAdapter().getItem(0)).provider);
        tapRow(list, 0);
        // The started activity is read from the accounts screen's shadow and built here, since
        // Robolectric does not start activities on its own.
        Activity content = StartProgram.startActivity(shadowOf(accounts).getNextStartedActivity());
        return (CloudContentListActivity) content;
    }

    /** Taps the list's row at the position, shown and enabled (a folder is, once its files are counted). */
    private static void tapRow(ListView list, int position) throws Exception {
        // A row can stay disabled until its folder's contents are counted, and a tap before then
        // would do nothing, so the wait runs before the tap.
        CloudStorageTestSupport.waitUntil(() -> list.getAdapter().isEnabled(position));
        StartProgram.tapRow(list, position);
    }

    /** Waits for the shown folder (another than the one given) to list its contents. */
    private static ListView awaitFolder(CloudContentListActivity activity, Fragment previous) throws Exception {
        // A one-element array lets the lambda hand the found list out, since a lambda can only
        // capture effectively final locals.
        ListView[] list = new ListView[1];
        CloudStorageTestSupport.waitUntil(() -> {
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
            // Passing the previous fragment makes the wait skip it, so after a folder tap only the
            // new folder's list is returned; a fragment that is not yet attached or has no view is
            // also skipped.
            if (shown == null || shown == previous || shown.getView() == null) {
                return false;
            }
            list[0] = (ListView) shown.getView().findViewById(android.R.id.list);
            // A non-null adapter marks the folder as listed and ends the wait.
            return list[0].getAdapter() != null;
        });
        return list[0];
    }

    private static Fragment shown(CloudContentListActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
    }

    /**
     * Finds a row by its FileItem name rather than by index, so the test does not depend on the
     * listing's order; a missing name fails the test and names the file.
     */
    private static int position(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((FileItem) list.getAdapter().getItem(i)).getName())) {
                return i;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    private static byte[] png() throws Exception {
        // A blank 400x300 RGB image encoded as PNG gives the server a real picture, so the
        // thumbnail load has something to decode.
        BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Loads a listed picture's thumbnail through the app's picture loader, off the main thread. */
    private static Bitmap thumbnail(FileItem item) throws Exception {
        Bitmap[] bitmap = new Bitmap[1];
        // Picasso's get blocks and refuses to run on the main thread, so the load runs on its own
        // thread and join waits for it; any failure leaves null, which the caller's assertNotNull
        // reports.
        Thread loader = new Thread(() -> {
            try {
                bitmap[0] = Picasso.with(RuntimeEnvironment.getApplication()).load(item.getPreviewPath()).get();
            } catch (Exception e) {
                bitmap[0] = null;
            }
        });
        loader.start();
        loader.join();
        return bitmap[0];
    }

    /** Lists the root, checks the picture's thumbnail, opens Docs and prints letter.pdf from it. */
    private void browseAndPrint(CloudAccount account) throws Exception {
        CloudContentListActivity activity = open(account);
        ListView root = awaitFolder(activity, null);
        // The root holds exactly the Docs folder and photo.png, as the test wrote them before
        // sign-in.
        assertEquals(2, root.getAdapter().getCount());
        FileItem photo = (FileItem) root.getAdapter().getItem(position(root, "photo.png"));
        Bitmap thumb = thumbnail(photo);
        assertNotNull(thumb);

        // Kept so awaitFolder waits past the root's fragment to the one that Docs opens.
        Fragment rootFolder = shown(activity);
        tapRow(root, position(root, "Docs"));
        ListView docs = awaitFolder(activity, rootFolder);
        // Docs holds only letter.pdf.
        assertEquals(1, docs.getAdapter().getCount());

        tapRow(docs, position(docs, "letter.pdf"));
        // The download runs in the background, and the print intent appears only after it, so the
        // wait comes before the intent is read.
        CloudStorageTestSupport.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent print = shadowOf(activity).getNextStartedActivity();
        assertEquals("org.ralvino.intent.action.PRINT", print.getAction());
        assertEquals("application/pdf", print.getType());
        ArrayList<Uri> files = print.getParcelableArrayListExtra("org.ralvino.intent.extra.DATA_ARRAY");
        // The first URI of the data array points at the downloaded copy, whose bytes must equal
        // PDF.
        assertArrayEquals(PDF, Files.readAllBytes(new File(files.get(0).getPath()).toPath()));
        // Resolving the intent checks that the app's manifest routes this action and PDF type to
        // the PDF preview screen.
        ResolveInfo preview = activity.getPackageManager().resolveActivity(print, 0);
        assertEquals(PdfPreviewActivity.class.getName(), preview.activityInfo.name);
    }

    /** Waits for a message shown after the given dialog and returns its text (the home screen's tip has none). */
    private static String messageAfter(AlertDialog before) throws Exception {
        // Comparing with the dialog taken before the action keeps an older dialog from ending the
        // wait.
        CloudStorageTestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && !TextUtils.isEmpty(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void dropboxListsFoldersAndFilesOpensAFolderAndPrintsADownloadedFile() throws Exception {
        // Writing Docs/letter.pdf creates a Docs folder at the root beside photo.png, which gives
        // the two rows that browseAndPrint expects.
        cloud.write("Docs/letter.pdf", PDF);
        cloud.write("photo.png", png());
        browseAndPrint(signIn(CloudDropboxAccountActivity.class, CloudProviderType.DROPBOX));
    }

    @Test
    public void oneDriveListsFoldersAndFilesOpensAFolderAndPrintsADownloadedFile() throws Exception {
        cloud.write("Docs/letter.pdf", PDF);
        cloud.write("photo.png", png());
        browseAndPrint(signIn(CloudOnedriveAccountActivity.class, CloudProviderType.ONEDRIVE));
    }

    @Test
    public void googleDriveListsFoldersAndFilesOpensAFolderAndPrintsADownloadedFile() throws Exception {
        cloud.write("Docs/letter.pdf", PDF);
        cloud.write("photo.png", png());
        // The device account with the server's address gives the Drive code an account to use;
        // this provider has no web sign-in here.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account(CloudStorageTestSupport.EMAIL, "com.google"));
        // The account as the Drive account screen keeps it once the device's account is chosen.
        Map<String, Object> credentials = new HashMap<>();
        credentials.put(CloudAccount.KEY_ACCOUNT_USERNAME, CloudStorageTestSupport.EMAIL);
        CloudManager.getInstance().logout(new GoogleDriveAccount(credentials));
        browseAndPrint(CloudManager.getInstance().getProvider(CloudProviderType.GOOGLE_DRIVE));
    }

    @Test
    public void facebookListsAlbumsAndTheirPhotosAndPrintsADownloadedPhoto() throws Exception {
        byte[] picture = png();
        cloud.write("Trip/beach.png", picture);
        // Facebook's requests need OkHttp connections in this JVM; see useOkHttpUrls, whose switch
        // stop turns off again.
        CloudStorageTestSupport.useOkHttpUrls();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        Activity signIn = Robolectric.buildActivity(CloudFacebookAccountActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Completes the sign-in through the helper shared with CloudAccountsTest.
        CloudAccountsTest.signInOnFacebooksScreen(signIn);
        CloudStorageTestSupport.waitUntil(signIn::isFinishing);

        CloudContentListActivity activity = open(CloudManager.getInstance().getProvider(CloudProviderType.FACEBOOK));
        ListView albums = awaitFolder(activity, null);
        // Albums are the top level, and Trip is the only album.
        assertEquals(1, albums.getAdapter().getCount());
        Fragment albumList = shown(activity);
        tapRow(albums, position(albums, "Trip"));
        ListView photos = awaitFolder(activity, albumList);
        assertEquals(1, photos.getAdapter().getCount());

        // Trip holds a single photo, so it is row 0.
        tapRow(photos, 0);
        CloudStorageTestSupport.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent print = shadowOf(activity).getNextStartedActivity();
        assertEquals("org.ralvino.intent.action.PRINT", print.getAction());
        ArrayList<Uri> files = print.getParcelableArrayListExtra("org.ralvino.intent.extra.DATA_ARRAY");
        // The printed file must be the photo's exact bytes.
        assertArrayEquals(picture, Files.readAllBytes(new File(files.get(0).getPath()).toPath()));
    }

    @Test
    public void aDropboxListingThatFailsGivesItsMessage() throws Exception {
        CloudAccount account = signIn(CloudDropboxAccountActivity.class, CloudProviderType.DROPBOX);
        // Deleting the storage folder after sign-in makes the root listing fail while the account
        // stays signed in; the folder is still empty here, which File.delete needs.
        assertTrue(cloud.storage.delete());

        // Taken before opening, so messageAfter waits for a dialog raised by the listing and not
        // an earlier one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        CloudContentListActivity activity = open(account);
        // The message names the provider by its display string.
        assertEquals(activity.getString(R.string.cErrorDatasource, activity.getString(R.string.cDropbox)), messageAfter(before));
    }

    @Test
    public void aOneDriveDownloadOfAFileGoneSinceListingGivesItsMessage() throws Exception {
        File report = cloud.write("report.pdf", PDF);
        CloudContentListActivity activity = open(signIn(CloudOnedriveAccountActivity.class, CloudProviderType.ONEDRIVE));
        ListView root = awaitFolder(activity, null);
        // Removed after the listing, so the row is still shown but its download finds nothing.
        assertTrue(report.delete());

        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        tapRow(root, position(root, "report.pdf"));
        assertEquals(activity.getString(R.string.cErrorFileNotFound, activity.getString(R.string.cOneDrive)), messageAfter(before));
        // No print screen is started when the download fails.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aFileAtTheOneDriveRootIsListedWithItsSize() throws Exception {
        cloud.write("report.pdf", PDF);
        CloudContentListActivity activity = open(signIn(CloudOnedriveAccountActivity.class, CloudProviderType.ONEDRIVE));
        ListView root = awaitFolder(activity, null);
        // The row carries the size the server reports; here that is PDF's length, 15 bytes.
        assertEquals(PDF.length, ((FileItem) root.getAdapter().getItem(position(root, "report.pdf"))).getSize());
    }

    @Test
    public void aDropboxDownloadWithNoRoomOnTheDeviceGivesItsMessage() throws Exception {
        cloud.write("report.pdf", PDF);
        CloudContentListActivity activity = open(signIn(CloudDropboxAccountActivity.class, CloudProviderType.DROPBOX));
        ListView root = awaitFolder(activity, null);
        // Removing the cache folder's registered stats after the listing leaves the download with
        // no room recorded for its target folder.
        ShadowStatFs.unregisterStats(FileUtils.getExternalCacheDir());

        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        tapRow(root, position(root, "report.pdf"));
        assertEquals(activity.getString(R.string.cErrorDownloading), messageAfter(before));
        // No print screen is started when the download cannot be stored.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertFalse(new File("nullreport.pdf").exists());
    }
}
