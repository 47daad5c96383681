package com.hp.mobileprint.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The PDF preview bridge opens a document through the native preview library the print service
 * loads, and reports its pages, orientation and whether a page must turn to fit the paper.
 */
@RunWith(RobolectricTestRunner.class)
public class PDFPreviewJNITest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PDFPreviewJNI preview;

    @Before
    public void setUp() {
        // the library the print service loads through its library loader
        com.c.a.e.a(RuntimeEnvironment.getApplication(), "hpmp");
        preview = new PDFPreviewJNI();
    }

    @After
    public void tearDown() {
        preview.destroy();
    }

    private File pdf(String name, int pages, String mediaBox) throws IOException {
        StringBuilder body = new StringBuilder("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n");
        body.append("2 0 obj << /Type /Pages /Count ").append(pages).append(" /MediaBox [").append(mediaBox).append("] >> endobj\n");
        for (int i = 0; i < pages; i++) {
            body.append(3 + i).append(" 0 obj << /Type /Page /Parent 2 0 R >> endobj\n");
        }
        body.append("%%EOF\n");
        File file = folder.newFile(name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(body.toString().getBytes(StandardCharsets.US_ASCII));
        out.close();
        return file;
    }

    @Test
    public void openedDocumentReportsItsPagesAndSize() throws IOException {
        File doc = pdf("letter.pdf", 3, "0 0 612 792");

        assertTrue(preview.openFile(Uri.fromFile(doc)) > 0);

        assertEquals(3, preview.getCountPages());
        assertEquals(612f, preview.getPageWidth(), 0.01f);
        assertEquals(792f, preview.getPageHeight(), 0.01f);
    }

    @Test
    public void landscapePageOnPortraitPaperNeedsRotation() throws IOException {
        preview.openFile(pdf("wide.pdf", 1, "0 0 842 595").getPath());

        assertTrue(preview.checkRotation(612, 792));
        assertFalse(preview.checkRotation(792, 612));
    }

    @Test
    public void onlyTheExactLandscapeNameTurnsThePage() {
        preview.setOrientation("landscape");
        assertEquals(PDFPreviewJNI.PORTRAIT, preview.getOrientation());

        preview.setOrientation(PDFPreviewJNI.LANDSCAPE);
        assertEquals(PDFPreviewJNI.LANDSCAPE, preview.getOrientation());
    }

    @Test
    public void missingOrEmptyFileIsNotOpened() throws IOException {
        assertEquals(-1, preview.openFile(new File(folder.getRoot(), "gone.pdf").getPath()));
        assertEquals(-1, preview.openFile((Uri) null));
        assertEquals(-1, preview.openFile(folder.newFile("empty.pdf").getPath()));
    }
}
