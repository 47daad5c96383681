/*
 * Drives the file browser, its search screen and the temporary-file deletion service under
 * Robolectric, with mounted external storage emptied before each test. Listing, type counts and
 * search results are filled on a background thread and posted to the main looper, so the tests
 * poll: they idle the main looper and sleep briefly until the expected adapter or text appears,
 * for at most 200 rounds. Choosing a file is checked through the next started activity, which must
 * carry the print action and the file's Uri in its data-array extra. The deletion service is run
 * synchronously through its intent handler, locking files first and then flushing.
 */
package com.hp.android.print.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.hp.android.print.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The file browser lists the printable files on storage and sends a chosen one to print.
 */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest {

    /**
     * Root of the mounted external storage; tests write their files here so the browser's scans
     * find them.
     */
    private File storage;

    @Before
    public void setUp() {
        // The browser only scans when storage reports mounted, so the state is set before anything
        // reads it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        storage = Environment.getExternalStorageDirectory();
        storage.mkdirs();
        // Clears files left by earlier tests so counts such as "1 files" and adapter sizes hold
        // exactly.
        FileSystemTools.clearLocalFilesFromDisk();
    }

    /**
     * Writes the text as UTF-8 bytes and returns the file so tests can compare its Uri with the
     * one sent to print; an empty string gives a zero-length file.
     */
    private static File write(File dir, String name, String content) throws IOException {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes("UTF-8"));
        }
        return file;
    }

    /** Waits for the background listing to post its result to the main thread. */
    private static ListAdapter awaitList(FileBrowser browser) throws InterruptedException {
        // Up to 200 rounds of idle then 10 ms sleep, about two seconds, before failing; the
        // adapter appears only after the background result reaches the main looper.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ListView list = (ListView) browser.findViewById(android.R.id.list);
            if (list != null && list.getAdapter() != null) {
                return list.getAdapter();
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the file list never loaded");
    }

    /**
     * Builds the browser through its full lifecycle and clicks row 0 of the "my files" list; the
     * assertion fails if that row has no click handler.
     */
    private static FileBrowser openMyFiles() throws InterruptedException {
        FileBrowser browser = Robolectric.buildActivity(FileBrowser.class).setup().get();
        ListView myFiles = (ListView) browser.findViewById(R.id.fragment_file_browser_lv_my_files);
        assertTrue(myFiles.performItemClick(myFiles.getChildAt(0), 0, 0));
        // Runs the posted work of the click so the file list screen starts loading before the
        // caller polls.
        shadowOf(Looper.getMainLooper()).idle();
        return browser;
    }

    @Test
    public void myFilesListsPrintableFilesAndPrintsTheChosenOne() throws Exception {
        File pdf = write(storage, "report.pdf", "%PDF-1.4 test");
        // The bitmap file must be left out of the list: the count check below expects only the
        // PDF.
        write(storage, "picture.bmp", "not printable here");

        FileBrowser browser = openMyFiles();
        ListAdapter adapter = awaitList(browser);

        assertEquals(1, adapter.getCount());
        assertEquals("report.pdf", ((FileItem) adapter.getItem(0)).getName());

        ListView list = (ListView) browser.findViewById(android.R.id.list);
        // A null view is enough because the list's item-click listener is what acts on the
        // position.
        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        // No started activity would mean the file was not sent; the intent must be the print
        // action with the PDF MIME type and the file's Uri first in the data array.
        Intent print = shadowOf(browser).getNextStartedActivity();
        assertNotNull(print);
        assertEquals("org.ralvino.intent.action.PRINT", print.getAction());
        assertEquals("application/pdf", print.getType());
        ArrayList<Uri> uris = print.getParcelableArrayListExtra("org.ralvino.intent.extra.DATA_ARRAY");
        assertEquals(Uri.fromFile(pdf), uris.get(0));
    }

    @Test
    public void anEmptyFileGivesItsMessageInsteadOfPrinting() throws Exception {
        // a PDF, which the list offers offline too (a text file waits for the Internet to be converted)
        write(storage, "empty.pdf", "");

        // A zero-length PDF still shows in the list, so row 0 is that file and clicking it
        // exercises the invalid-file path.
        FileBrowser browser = openMyFiles();
        awaitList(browser);
        ((ListView) browser.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        // Nothing is started; the newest dialog must hold the app's invalid-file string as its
        // message.
        assertEquals(null, shadowOf(browser).getNextStartedActivity());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        assertEquals(browser.getString(R.string.cErrorFileInvalid), message.getText().toString());
    }

    @Test
    public void fileTypesCountTheirFilesAndOpenTheirList() throws Exception {
        write(storage, "a.pdf", "%PDF");
        write(storage, "b.docx", "doc");

        FileBrowser browser = Robolectric.buildActivity(FileBrowser.class).setup().get();
        ListView types = (ListView) browser.findViewById(R.id.fragment_file_browser_lv_type_files);
        // The type list exists at once, but its counts come in later, so this loops until row 0's
        // subtitle reads "1 files" or 200 rounds pass. Only a.pdf counts, since row 0 is the PDF
        // type and the .docx file belongs to another type.
        for (int i = 0; i < 200 && !"1 files".contentEquals(((FileItem) types.getAdapter().getItem(0)).getSubtitle()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(browser.getString(R.string.cPDFs), ((FileItem) types.getAdapter().getItem(0)).getName());
        assertEquals("1 files", ((FileItem) types.getAdapter().getItem(0)).getSubtitle());

        // Clicking the PDF type opens the same list screen as "my files", filtered to that type,
        // so awaitList applies again.
        types.performItemClick(null, 0, 0);
        ListAdapter pdfs = awaitList(browser);
        assertEquals(1, pdfs.getCount());
        assertEquals("a.pdf", ((FileItem) pdfs.getItem(0)).getName());
    }

    @Test
    public void theMenuSearchFindsFilesAfterTheScreenIsRecreated() throws Exception {
        write(storage, "report.pdf", "%PDF-1.4 test");

        // recreated from its saved state, as on turning the phone
        FileBrowser browser = Robolectric.buildActivity(FileBrowser.class).setup().recreate().get();
        ((EditText) browser.findViewById(R.id.fragment_file_browser_et_search)).setText("report");
        ListView found = (ListView) browser.findViewById(R.id.fragment_file_browser_lv_search_files);
        // Typing starts the search; this sleeps first, then idles, until results arrive. Testing
        // for an empty adapter as well as a missing one means the loop also waits past any results
        // shown before the search finishes.
        for (int i = 0; i < 200 && (found.getAdapter() == null || found.getAdapter().getCount() == 0); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, found.getAdapter().getCount());
        assertEquals("report.pdf", ((FileItem) found.getAdapter().getItem(0)).getName());
    }

    @Test
    public void searchFindsFilesByNameAndPrintsOne() throws Exception {
        File wanted = write(storage, "budget-2026.xlsx", "sheet");
        write(storage, "letter.docx", "doc");

        // The separate search screen; its adapter holds File objects, not FileItem, which is why
        // the result is compared with the written file itself.
        FileBrowserSearch search = Robolectric.buildActivity(FileBrowserSearch.class).setup().get();
        ((EditText) search.findViewById(R.id.search_service_txt_keywords)).setText("budget");
        ListView found = (ListView) search.findViewById(R.id.search_lst_files);
        // Waits only for an adapter to be set; the count check below then expects just the .xlsx
        // file, whose name holds the keyword.
        for (int i = 0; i < 200 && found.getAdapter() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, found.getAdapter().getCount());
        assertEquals(wanted, found.getAdapter().getItem(0));

        // Uses the real row view so the click path matches a tap; the print intent is then read
        // with no extra idling.
        found.performItemClick(found.getChildAt(0), 0, 0);
        Intent print = shadowOf(search).getNextStartedActivity();
        assertEquals("org.ralvino.intent.action.PRINT", print.getAction());
        ArrayList<Uri> uris = print.getParcelableArrayListExtra("org.ralvino.intent.extra.DATA_ARRAY");
        assertEquals(Uri.fromFile(wanted), uris.get(0));
    }

    @Test
    public void flushDeletesOldTemporaryFilesButNotLockedOnes() throws Exception {
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        File old = write(cache, "old.jpg", "x");
        File locked = write(cache, "locked.jpg", "x");
        File fresh = write(cache, "fresh.jpg", "x");
        // 2 × 86,400,000 ms is 172,800,000 ms, two days; "old" and "locked" get that age, while
        // "fresh" keeps the current time.
        long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
        old.setLastModified(twoDaysAgo);
        locked.setLastModified(twoDaysAgo);

        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(Uri.fromFile(locked));
        // Locking must come before the flush: the flush then deletes the old unlocked file, keeps
        // the old locked one, and keeps the fresh one for its age alone.
        runService(new Intent(IntelligentFileDeletion.ACTION_LOCK_FILES)
                .putParcelableArrayListExtra("org.ralvino.intent.extra.DATA_ARRAY", uris));
        runService(new Intent(IntelligentFileDeletion.ACTION_FLUSH_FILES));

        assertFalse(old.exists());
        assertTrue(locked.exists());
        assertTrue(fresh.exists());
    }

    private static void runService(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), IntelligentFileDeletion.class);
        // handleIntent runs the service's intent handling on the test thread, so each step has
        // finished when runService returns.
        Robolectric.buildIntentService(IntelligentFileDeletion.class, intent).create().handleIntent();
    }
}
