package com.hp.android.print;

import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;

/**
 * The application Robolectric creates for the tests in place of {@link EprintApplication} (it
 * looks for "Test" + the application's name). Robolectric creates the application anew for every
 * test within one process, where Android creates it once; the picture loader the application
 * installs as a process-wide singleton is cleared first, so that the real onCreate runs each time.
 */
public class TestEprintApplication extends EprintApplication {

    @Override
    public void onCreate() {
        try {
            Field singleton = Picasso.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
