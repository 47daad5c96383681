/*
 * Checks the orientation setter of PDFPreviewJNI and the cases in which openFile refuses. setUp
 * creates a fresh preview object after the call above, and tearDown destroys it, so each test has
 * its own. Files come from a TemporaryFolder, so the missing and empty cases use real paths inside
 * it.
 */
package com.hp.mobileprint.jni;

import static org.junit.Assert.assertEquals;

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
import java.io.IOException;

/**
 * The PDF preview bridge, on the native preview library the print service loads: it takes only the
 * exact landscape name as landscape, and opens no missing, absent or empty file.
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

    @Test
    public void onlyTheExactLandscapeNameTurnsThePage() {
        preview.setOrientation("landscape");
        // The lowercase string is not taken as the LANDSCAPE constant, so the orientation stays
        // PORTRAIT.
        assertEquals(PDFPreviewJNI.PORTRAIT, preview.getOrientation());

        preview.setOrientation(PDFPreviewJNI.LANDSCAPE);
        assertEquals(PDFPreviewJNI.LANDSCAPE, preview.getOrientation());
    }

    @Test
    public void missingOrEmptyFileIsNotOpened() throws IOException {
        // openFile gives -1 in all three cases: a path that does not exist, a null Uri (the cast
        // selects the Uri overload), and a file of zero bytes.
        assertEquals(-1, preview.openFile(new File(folder.getRoot(), "gone.pdf").getPath()));
        assertEquals(-1, preview.openFile((Uri) null));
        assertEquals(-1, preview.openFile(folder.newFile("empty.pdf").getPath()));
    }
}
