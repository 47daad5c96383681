/*
 * Checks FileDeletionHakim's reference counting on real files in the cache directory. The main
 * looper is idled after each release, so any deletion posted there has run before the file is
 * checked.
 */
package com.hp.android.print;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * A temporary image is deleted once the last screen that acquired it releases it.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDeletionHakimTest {

    @Test
    public void imageIsDeletedWhenItsLastReferenceIsReleased() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File image = new File(context.getCacheDir(), "print.jpg");
        assertTrue(image.createNewFile());
        // The same file URI is passed to every call, so all of them refer to one tracked file.
        Uri uri = Uri.fromFile(image);

        // The file is added once and acquired twice; the first release must leave it and the
        // second must delete it.
        FileDeletionHakim.addReference(context, uri);
        FileDeletionHakim.acquireReference(context, uri);
        FileDeletionHakim.acquireReference(context, uri);
        FileDeletionHakim.releaseReference(context, uri);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("still held once", image.exists());

        FileDeletionHakim.releaseReference(context, uri);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(image.exists());
    }

    @Test
    public void imageNeverAddedIsLeftAlone() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File image = new File(context.getCacheDir(), "other.jpg");
        assertTrue(image.createNewFile());

        // A release with no earlier add or acquire must leave the file on disk.
        FileDeletionHakim.releaseReference(context, Uri.fromFile(image));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(image.exists());
    }
}
