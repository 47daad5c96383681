/*
 * Registers a watcher that is both a context and the observer, sends storage broadcasts through it
 * and checks the order of the callbacks it records. Each broadcast idles the main looper, so the
 * receivers have run before the next step.
 */
package com.hp.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The overseer tells its observer when the external storage comes back or goes away, once per
 * change.
 */
@RunWith(RobolectricTestRunner.class)
public class ExternalStorageStateOverseerTest {

    /** A screen's context that watches the storage. */
    private static class Watcher extends ContextWrapper implements ExternalStorageStateObserver {
        /**
         * Callback names in the order they arrive, compared with the expected list at the end.
         */
        final List<String> events = new ArrayList<String>();

        Watcher(Context base) {
            super(base);
        }

        @Override
        public void onStorageAvailable() {
            events.add("available");
        }

        @Override
        public void onStorageUnavailable() {
            events.add("unavailable");
        }
    }

    private static void broadcast(Context context, String action) {
        // The intent carries the external storage directory as its data, as the platform's media
        // broadcasts do.
        Uri storage = Uri.fromFile(Environment.getExternalStorageDirectory());
        context.sendBroadcast(new Intent(action, storage));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void observerHearsEachChangeOfTheStorage() {
        Watcher watcher = new Watcher(RuntimeEnvironment.getApplication());
        ExternalStorageStateOverseer.register(watcher);

        // Two unmounts in a row must give a single "unavailable"; the scanner-finished broadcast
        // then counts as the storage coming back.
        broadcast(watcher, Intent.ACTION_MEDIA_UNMOUNTED);
        broadcast(watcher, Intent.ACTION_MEDIA_UNMOUNTED);
        broadcast(watcher, Intent.ACTION_MEDIA_SCANNER_FINISHED);

        List<String> expected = new ArrayList<String>();
        expected.add("unavailable");
        expected.add("available");
        assertEquals(expected, watcher.events);
    }
}
