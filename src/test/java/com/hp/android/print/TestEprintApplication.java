/*
 * Resets process-wide state by reflection around the real application start. Any missing field
 * becomes an IllegalStateException, so the test run stops at once instead of going on with stale
 * state.
 */
package com.hp.android.print;

import com.hp.android.print.printer.manager.PrintersManager;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.print.utils.GeoLocationHelper;
import com.hp.android.print.utils.UiUtils;
import com.hp.eprint.utils.ConnectivityMonitor;
import com.hp.eprint.utils.InternetController;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;

/**
 * The application Robolectric creates for the tests in place of {@link EprintApplication} (it
 * looks for "Test" + the application's name). Robolectric creates the application anew for every
 * test within one process, where Android creates it once per process. So that each test starts as
 * a fresh process would, the process-wide singletons that hold the previous application (the
 * picture loader, the connectivity monitor and the internet watcher built on it, and the phone or
 * tablet flag read once from the device's configuration) are cleared, and the printers manager,
 * which the app's classes keep for the process, loses the earlier test's screens as observers
 * and its current printer, before the real onCreate runs. The maps support, which the real
 * onCreate reads once from the device's features, is read again once the test has given the
 * device its features.
 */
public class TestEprintApplication extends EprintApplication {

    @Override
    public void onCreate() {
        // Shut down before the connectivity monitor it is built on is cleared on the next lines.
        InternetController.shutdown();
        clear(Picasso.class, "singleton");
        clear(ConnectivityMonitor.class, "instance");
        clear(DialogUtils.class, "requiresPortraitOrientation");
        clear(UiUtils.class, "sRequiresPortraitOrientation");
        // Runs before super.onCreate, so the app starts with no earlier observers and no current
        // printer.
        freshPrintersManager();
        super.onCreate();
        // Cleared after super.onCreate; otherwise the value that onCreate read from the device
        // before the test set its features would stay.
        clear(GeoLocationHelper.class, "mapsSupported");
    }

    /**
     * The printers manager, which lives as long as the process, loses the earlier test's screens as
     * observers and its current printer: a fresh process has none until one is found or restored.
     */
    private static void freshPrintersManager() {
        // The manager object is kept and emptied, not replaced; a null instance means there is
        // nothing to reset.
        try {
            Field singleton = PrintersManager.class.getDeclaredField("instance");
            singleton.setAccessible(true);
            PrintersManager manager = (PrintersManager) singleton.get(null);
            if (manager != null) {
                manager.deleteObservers();
                Field current = PrintersManager.class.getDeclaredField("currentPrinter");
                current.setAccessible(true);
                current.set(manager, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes null into a field found by getDeclaredField, which sees only fields declared on owner
     * itself, not inherited ones. A renamed field throws NoSuchFieldException, which is rethrown
     * as IllegalStateException.
     */
    private static void clear(Class<?> owner, String field) {
        try {
            Field singleton = owner.getDeclaredField(field);
            singleton.setAccessible(true);
            // Passing null as the object works only for static fields; for an instance field,
            // Field.set throws NullPointerException.
            singleton.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
