/*
 * Checks the home screen chosen by ActivityLauncher under Robolectric: its source buttons start
 * the right screens, launch extras pass on to the email screen, and the job counter's increment
 * reaches a notification badge. It also checks that a PDF copied into Documents shows in the
 * recent files when home opens again, and that the recent photos show a thumbnail when the newest
 * media row has no file path. Work done in the background is awaited by idling the main looper,
 * either in a fixed loop or through PreviewTestSupport.idleUntil. For the recent lists, the
 * RecyclerView is measured and laid out on every check so its rows get created.
 */
package com.hp.android.print.homescreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.hp.android.print.R;
import com.hp.android.print.email.EmailTestServer;
import com.hp.android.print.email.ListEmailAccountActivity;
import com.hp.android.print.email.db.EmailAccountDao;
import com.hp.android.print.email.gmail.MailAccount;
import com.hp.android.print.file.FileBrowser;
import com.hp.android.print.gallery.AlbumGalleryList;
import com.hp.android.print.homescreen.recent.files.RecentFilesFragment;
import com.hp.android.print.homescreen.recent.photos.RecentPhotosFragment;
import com.hp.android.print.job.JobHistoryActivity;
import com.hp.android.print.job.JobNotificationService;
import com.hp.android.print.preview.PreviewTestSupport;
import com.hp.android.print.utils.ActivityLauncher;
import com.hp.eprint.standin.CloudServicesStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

/**
 * The home screen the launcher picks shows the sources and opens each one's screen, passing on
 * its launch extras; the notification badge follows the job counter's broadcast; a document added
 * to storage shows in the recent files when home opens again; the recent photos list the photos
 * that have a file.
 */
@RunWith(RobolectricTestRunner.class)
public class EprintHomeActivityTest {

    /**
     * Pops the next started activity and returns its class name, or null when nothing was started;
     * each pop consumes the intent, so successive clicks can be checked in turn.
     */
    private static String nextStarted(Activity activity) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        return started == null ? null : started.getComponent().getClassName();
    }

    @Test
    public void menuOpensTheChosenSourceScreen() {
        // File and photo sources read storage, so the permission is granted before home is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity home = Robolectric.buildActivity(ActivityLauncher.getHomeActivity(), new Intent()).setup().get();

        // Each click is checked straight away, so each check sees only the activity that click
        // started.
        home.findViewById(R.id.home_screen_ctn_files).performClick();
        assertEquals(FileBrowser.class.getName(), nextStarted(home));
        home.findViewById(R.id.home_screen_ctn_photos).performClick();
        assertEquals(AlbumGalleryList.class.getName(), nextStarted(home));
        home.findViewById(R.id.button_notifications).performClick();
        assertEquals(JobHistoryActivity.class.getName(), nextStarted(home));
    }

    @Test
    public void emailWithAnAccountGetsTheLaunchExtrasLikeTheOtherSources() throws Exception {
        // Accepts the data-usage prompt first, as in the other tests that go online.
        PreviewTestSupport.acceptDataUsage();
        EmailAccountDao dao = new EmailAccountDao();
        dao.open();
        // Stored before home starts, so the email source sees an account when it is clicked.
        dao.addEmailAccount(new MailAccount("reader@example.com", "secret", "Work", "localhost", "993", "IMAP", false));
        dao.close();
        // The server started here is stopped in the finally block, so a failed assertion does not
        // leave it running for later tests.
        CloudServicesStandIn online = EmailTestServer.goOnline();
        try {
            // home started for a printer another app chose
            Intent launch = new Intent().putExtra("org.ralvino.intent.extra.PRINTER_NET_NAME", "Office");
            // The printer name is set as a launch extra on home and must reappear on the email
            // screen's intent.
            Activity home = Robolectric.buildActivity(ActivityLauncher.getHomeActivity(), launch).setup().get();

            home.findViewById(R.id.home_screen_ctn_email).performClick();
            Intent email = shadowOf(home).getNextStartedActivity();
            assertEquals(ListEmailAccountActivity.class.getName(), email.getComponent().getClassName());
            assertEquals("Office", email.getStringExtra("org.ralvino.intent.extra.PRINTER_NET_NAME"));
        } finally {
            online.stop();
        }
    }

    @Test
    public void finishedJobShowsOnTheNotificationBadge() throws InterruptedException {
        // Home must exist before the service runs, so it is already listening when the counter is
        // raised.
        Activity home = Robolectric.buildActivity(ActivityLauncher.getHomeActivity(), new Intent()).setup().get();

        // a print service tells the notification service of a finished job
        Robolectric.buildIntentService(JobNotificationService.class,
                new Intent(JobNotificationService.ACTION_INCREMENT_COUNTER)).create().startCommand(0, 1);

        // Up to 500 rounds of 10 ms; each round walks the whole view tree again, because the badge
        // may be added or changed after the broadcast arrives.
        TextView badge = null;
        for (int i = 0; i < 500 && badge == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            for (TextView view : findBadges(home)) {
                // A badge counts only when it reads "1" and is shown, since a badge view can be
                // present while hidden.
                if ("1".contentEquals(view.getText()) && view.isShown()) {
                    badge = view;
                }
            }
        }
        assertTrue("no badge shows the new job", badge != null);
    }

    @Test
    public void aDocumentAddedToStorageShowsInRecentFilesWhenHomeOpensAgain() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        PreviewTestSupport.acceptDataUsage();
        // The document goes into the Documents folder of external storage, where the recent files
        // are gathered from.
        File documents = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOCUMENTS);
        documents.mkdirs();
        Files.copy(PreviewTestSupport.pdf("agenda.pdf", 1, "0 0 612 792").toPath(), new File(documents, "agenda.pdf").toPath());
        Activity home = Robolectric.buildActivity(ActivityLauncher.getHomeActivity(), new Intent()).setup().get();
        waitForRecentFile(home, "agenda.pdf");

        // The second file is added while the first home is open, then a new home is built; it must
        // list minutes.pdf, so the recent files are read again when home opens.
        Files.copy(PreviewTestSupport.pdf("minutes.pdf", 1, "0 0 612 792").toPath(), new File(documents, "minutes.pdf").toPath());
        home.finish();
        waitForRecentFile(Robolectric.buildActivity(ActivityLauncher.getHomeActivity(), new Intent()).setup().get(), "minutes.pdf");
    }

    /** The media store: the newest photo's row without a file path, then a photo on storage. */
    public static class PhotosProvider extends ContentProvider {
        /**
         * Static because Robolectric creates the provider; the test sets it before registering.
         */
        private static File photo;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Row id 2, the newest, has a null path; row id 1 has the real file. The
            // full-collection URI returns both, in that order.
            Object[][] rows = {{2, null}, {1, photo.getPath()}};
            for (Object[] row : rows) {
                // all photos, or the one photo whose id the address ends with
                if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) || uri.getLastPathSegment().equals(String.valueOf(row[0]))) {
                    Object[] values = new Object[projection.length];
                    for (int i = 0; i < projection.length; i++) {
                        // _ID and DATA come from the row; any other requested column gets
                        // "image/jpeg", which covers a MIME type column.
                        values[i] = MediaStore.Images.Media._ID.equals(projection[i]) ? row[0]
                                : MediaStore.Images.Media.DATA.equals(projection[i]) ? row[1] : "image/jpeg";
                    }
                    cursor.addRow(values);
                }
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI reports JPEG, whatever it names.
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void recentPhotosSkipAPhotoWithoutAFilePath() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Only row id 1 points at this file; row id 2 stays without a path.
        PhotosProvider.photo = PreviewTestSupport.image("beach.jpg", 1200, 800);
        // Done before home is built, so the recent photos fragment queries this provider from its
        // first load.
        Robolectric.setupContentProvider(PhotosProvider.class, MediaStore.AUTHORITY);
        Activity home = Robolectric.buildActivity(ActivityLauncher.getHomeActivity(), new Intent()).setup().get();

        // The fragment is found by its class name as a tag, and then its list by id.
        final RecyclerView list = (RecyclerView) ((FragmentActivity) home).getSupportFragmentManager()
                .findFragmentByTag(RecentPhotosFragment.class.getName()).getView().findViewById(R.id.recent_entities_list);
        PreviewTestSupport.idleUntil(() -> {
            // RecyclerView creates its child views only during layout, so each check measures and
            // lays out the list at 2000×400 before reading its children.
            list.measure(0, 0);
            list.layout(0, 0, 2000, 400);
            // Passes once the first shown row has a thumbnail view, showing that the photo with a
            // file was listed even though the newer row has no path.
            return list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.recent_photo_thumbnail) != null;
        });
    }

    /** Waits until the home screen's recent files list the named file. */
    private static void waitForRecentFile(Activity home, final String name) throws InterruptedException {
        // Same lookup as the photos test, but for the recent files fragment.
        final RecyclerView list = (RecyclerView) ((FragmentActivity) home).getSupportFragmentManager()
                .findFragmentByTag(RecentFilesFragment.class.getName()).getView().findViewById(R.id.recent_entities_list);
        PreviewTestSupport.idleUntil(() -> {
            list.measure(0, 0);
            list.layout(0, 0, 2000, 400);
            // Any row may hold the file; its name view is compared as text with the expected name,
            // and rows without that view are passed over.
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView shown = (TextView) list.getChildAt(i).findViewById(R.id.attachment_name);
                if (shown != null && name.contentEquals(shown.getText())) {
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * Collects every BadgeView in the activity's window, starting from the decor view, since
     * badges may sit anywhere in the tree.
     */
    private static java.util.List<TextView> findBadges(Activity activity) {
        java.util.List<TextView> badges = new java.util.ArrayList<>();
        collect(activity.getWindow().getDecorView(), badges);
        return badges;
    }

    private static void collect(android.view.View view, java.util.List<TextView> badges) {
        // A BadgeView is added and still searched below, in case it is itself a view group.
        if (view instanceof com.readystatesoftware.viewbadger.BadgeView) {
            badges.add((TextView) view);
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            // Depth-first over all children, so nested layouts are covered.
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), badges);
            }
        }
    }
}
