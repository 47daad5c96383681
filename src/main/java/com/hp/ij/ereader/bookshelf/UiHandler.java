/*
 * Runs on the main looper, so list and footer changes driven by search results happen on the UI
 * thread whichever thread sends the message.
 */
package com.hp.ij.ereader.bookshelf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Brings the search results of AllDocumentsActivity onto the main thread: message 0 adds the
 * found file to the list, message 1 hides the searching footer.
 */
class UiHandler extends Handler {
    /**
     * A weak reference keeps queued messages from holding a finished activity; once it is gone,
     * messages are dropped.
     */
    private final WeakReference<AllDocumentsActivity> activityRef;

    UiHandler(AllDocumentsActivity activity) {
        super(Looper.getMainLooper());
        activityRef = new WeakReference<AllDocumentsActivity>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
        AllDocumentsActivity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        if (msg.what == 0 && msg.obj instanceof File) {
            // Message 0 without a File object is ignored.
            activity.getListAdapter().add((File) msg.obj);
        } else if (msg.what == 1 && activity.footerView != null) {
            activity.footerView.setVisibility(View.GONE);
        }
    }
}
