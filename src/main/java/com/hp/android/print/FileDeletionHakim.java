/*
 * Keeps a reference count for each image Uri and deletes the image through BitmapLoader once its
 * count is released. The static helpers send explicit broadcasts back to this receiver, and
 * onReceive updates a static map that every receiver instance in the process shares. A Uri must
 * first be registered with ADD, which starts its count at 0, and ACQUIRE on an unregistered Uri is
 * ignored. Example: add followed by two acquires gives 2; one release gives 1, and a second
 * release deletes the image and leaves the entry at 0.
 */
package com.hp.android.print;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class FileDeletionHakim extends BroadcastReceiver {
    // Tag for debugging
    private static final String tag = FileDeletionHakim.class.getSimpleName();

    // DebugLog setting
    private static final boolean debugLogging = DebugLog.isLoggable(tag, Log.DEBUG);

    /**
     * Raw map from Uri to Integer count. Entries are never removed, so a deleted image keeps an
     * entry at 0.
     */
    private static final Map referenceCounts = new HashMap();

    public FileDeletionHakim() {
    }

    public static void addReference(Context context, Uri uri) {
        sendAction(context, "com.hp.android.print.broadcast.ADD_REFERENCE", uri);
    }

    private static void sendAction(Context context, String action, Uri uri) {
        // The intent names this class, so only this receiver gets it. The operation travels in the
        // "ACTION" extra and the Uri as the intent data.
        Intent broadcastIntent = new Intent(context, FileDeletionHakim.class);
        broadcastIntent.putExtra("ACTION", action);
        broadcastIntent.setData(uri);
        context.sendBroadcast(broadcastIntent);
    }

    public static void acquireReference(Context context, Uri uri) {
        sendAction(context, "com.hp.android.print.broadcast.ACQUIRE_REFERENCE", uri);
    }

    public static void releaseReference(Context context, Uri uri) {
        sendAction(context, "com.hp.android.print.broadcast.RELEASE_REFERENCE", uri);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getStringExtra("ACTION");

        if (debugLogging) {
            String message = "Image deletion hakim called: " + action;
        }

        if ("com.hp.android.print.broadcast.ACQUIRE_REFERENCE".equals(action)) {

            if (referenceCounts.containsKey(intent.getData())) {
                int refCount = 1 + ((Integer)referenceCounts.get(intent.getData())).intValue();
                referenceCounts.put(intent.getData(), refCount);
                if (debugLogging) {
                    String message = "Reference counter for " + intent.getData() + " is now " + refCount;
                }
            }
        } else if ("com.hp.android.print.broadcast.RELEASE_REFERENCE".equals(action)) {
            if (debugLogging) {
                String message = "Preparing to release image reference: " + intent.getData();
            }

            if (referenceCounts.containsKey(intent.getData())) {
                int refCount = ((Integer)referenceCounts.get(intent.getData())).intValue();
                if (debugLogging) {
                    String message = "Found image reference, count is: " + refCount;
                }
                // A count of 0 or 1 deletes, so releasing a Uri that was added but never acquired
                // deletes it at once.
                if (refCount <= 1) {
                    BitmapLoader.deleteImage(context, intent.getData());
                    referenceCounts.put(intent.getData(), 0);
                } else {
                    referenceCounts.put(intent.getData(), refCount - 1);
                    if (debugLogging) {
                        String message = "Reference counter for " + intent.getData() + " is now " + (refCount-1);
                    }
                }
            }
        } else if ("com.hp.android.print.broadcast.ADD_REFERENCE".equals(action)) {

            // Adding a known Uri again keeps its current count instead of resetting it.
            if (!referenceCounts.containsKey(intent.getData())) {
                if (debugLogging) {
                    String message = "Adding new observed image: " + intent.getData();
                }
                referenceCounts.put(intent.getData(), 0);
            }
        }
    }
}
