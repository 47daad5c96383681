/*
 * Drives the bookshelf activities under Robolectric, using files created on mounted external
 * storage. AllDocumentsActivity searches the storage and shows a footer until the search finishes,
 * so tests wait for the footer to go before reading the adapter. Picking an item starts the
 * preview activity and records the file with RecentDocumentsPolicy, which RecentDocumentsActivity
 * then lists. Storage is mounted before each test, and the last test removes it to reach the error
 * view.
 */
package com.hp.ij.ereader.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.hp.android.print.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The bookshelf lists the documents on the device's storage and the ones opened lately; picking
 * one opens it in the document preview.
 */
@RunWith(RobolectricTestRunner.class)
public class BookshelfTest {

    @Before
    public void mountStorage() {
        // Every test starts with mounted storage; the removed-storage test overrides this
        // afterwards.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private static File storageFile(String path) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        // Parent folders are made first so nested paths like Documents/report.pdf work;
        // createNewFile leaves an empty file.
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    private static List<String> names(BookshelfBaseActivity activity) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < activity.getListAdapter().getCount(); i++) {
            names.add(activity.getListAdapter().getItem(i).getName());
        }
        // Sorted so the comparison does not depend on the order in which the search found the
        // files.
        java.util.Collections.sort(names);
        return names;
    }

    private static void awaitSearch(AllDocumentsActivity activity) throws InterruptedException {
        // Waits up to 200 rounds of 10 ms, about 2 seconds, while the footer is visible, idling
        // the main looper so results posted to it are applied.
        for (int i = 0; i < 200 && activity.footerView.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void allDocumentsListsSupportedFilesAndPickingOneOpensItsPreview() throws Exception {
        File report = storageFile("Documents/report.pdf");
        storageFile("Download/notes.docx");
        storageFile("DCIM/photo.jpg");
        // The image and the file under the dot folder are not in the expected list below.
        storageFile(".hidden/secret.pdf");

        ActivityController<AllDocumentsActivity> controller = Robolectric.buildActivity(AllDocumentsActivity.class).setup();
        AllDocumentsActivity activity = controller.get();
        awaitSearch(activity);

        List<String> expected = new ArrayList<String>();
        expected.add("notes.docx");
        expected.add("report.pdf");
        assertEquals(expected, names(activity));

        ListView list = activity.getListView();
        // The adapter position of report, so the click hits the row that shows it.
        int position = activity.getListAdapter().getPosition(report);
        shadowOf(list).performItemClick(position);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(BookshelfBaseActivity.PREVIEW_ACTIVITY, started.getComponent().getClassName());
        assertEquals(Uri.fromFile(report), started.getData());
        // The click also records report as the most recent document.
        assertEquals(report, RecentDocumentsPolicy.listFiles(activity).get(0));
    }

    @Test
    public void resumingDuringASearchListsEachDocumentOnce() throws Exception {
        storageFile("Documents/report.pdf");
        storageFile("Download/notes.docx");

        // Paused and resumed right after starting; the assertion checks that no file is listed
        // twice after the resume.
        ActivityController<AllDocumentsActivity> controller = Robolectric.buildActivity(AllDocumentsActivity.class).create().start().resume();
        AllDocumentsActivity activity = controller.pause().resume().get();
        awaitSearch(activity);

        List<String> expected = new ArrayList<String>();
        expected.add("notes.docx");
        expected.add("report.pdf");
        assertEquals(expected, names(activity));
    }

    @Test
    public void recentDocumentsShowTheLatestPickFirstAndSkipDeletedFiles() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File older = storageFile("a.pdf");
        File gone = storageFile("b.pdf");
        File newest = storageFile("c.epub");
        RecentDocumentsPolicy.addFile(app, older);
        RecentDocumentsPolicy.addFile(app, gone);
        RecentDocumentsPolicy.addFile(app, newest);
        // Adding older again moves it to the front instead of adding a second entry, so once gone
        // is skipped the list reads older, then newest.
        RecentDocumentsPolicy.addFile(app, older);
        // Deleted after being recorded; the recent list is expected to omit it.
        gone.delete();

        RecentDocumentsActivity activity = Robolectric.buildActivity(RecentDocumentsActivity.class).setup().get();

        assertEquals(2, activity.getListAdapter().getCount());
        assertEquals(older, activity.getListAdapter().getItem(0));
        assertEquals(newest, activity.getListAdapter().getItem(1));
        // With entries recorded, the policy says the recent list should be shown.
        assertTrue(RecentDocumentsPolicy.shouldShowRecent(app));
    }

    @Test
    public void unreadableStorageShowsTheErrorInsteadOfTheList() {
        // Removed storage replaces the mounted state set in mountStorage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);

        AllDocumentsActivity activity = Robolectric.buildActivity(AllDocumentsActivity.class).setup().get();

        TextView error = (TextView) activity.findViewById(R.id.error_message);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(activity.getString(R.string.sdcard_unmounted), error.getText().toString());
        // The list is hidden while the error message is shown.
        assertEquals(View.GONE, activity.getListView().getVisibility());
    }
}
