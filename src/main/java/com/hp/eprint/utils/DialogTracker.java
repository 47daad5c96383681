/*
 * Remembers, for each string id, whether a dialog fragment has been marked shown or dismissed, so
 * the owner can decide whether to show a recreated fragment. Ids come from randomId or from the
 * caller. shouldShow binds the current fragment to the id's state and answers whether to show it.
 * dismiss, dismissAll and markDismissed record dismissal and close any live fragment. Fragments
 * are held weakly, so a state can outlive its fragment.
 */
package com.hp.eprint.utils;

import android.app.DialogFragment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;

/**
 * Track the dialogs that have been started.
 */
public class DialogTracker {

    /**
     * Per-id record whose shown and dismissed flags both start false.
     */
    private static class DialogState {

        private WeakReference<DialogFragment> fragment;
        private boolean shown;
        private boolean dismissed;

        DialogFragment getFragment() {
            return fragment != null ? fragment.get() : null;
        }

        void setFragment(DialogFragment fragment) {
            this.fragment = fragment != null ? new WeakReference<>(fragment) : null;
        }

        void setShown(boolean shown) {
            this.shown = shown;
        }

        void setDismissed(boolean dismissed) {
            this.dismissed = dismissed;
        }

        boolean isShown() {
            return shown;
        }

        boolean isDismissed() {
            return dismissed;
        }
    }

    /**
     * Map from id to the corresponding dialog state object.
     */
    private final Map<String, DialogState> dialogStates = new ArrayMap<>();

    @NonNull
    public static String randomId() {
        return UUID.randomUUID().toString();
    }

    public void register(@NonNull String id) {
        if (!dialogStates.containsKey(id)) {
            dialogStates.put(id, new DialogState());
        }
    }

    /**
     * An unknown id with a fragment gets a new state and returns true, because the state is not
     * marked shown. A state marked shown returns false, and the first such call also dismisses the
     * fragment. A null fragment clears the stored reference and returns false.
     */
    public boolean shouldShow(@NonNull String id, @Nullable DialogFragment fragment) {

        // Ensure the dialog has a state
        DialogState state = dialogStates.get(id);
        if (state == null) {
            if (fragment == null) {
                // No state and no fragment, no dialog.
                return false;
            }
            dialogStates.put(id, state = new DialogState());
        }

        // Associate the dialog with the state
        state.setFragment(fragment);

        if (fragment != null) {
            if (!state.isShown()) {
                // Dialog not yet shown, so do it
                return true;
            }
            if (!state.isDismissed()) {
                // Dialog shown, but not dismissed, so dismiss it
                state.setDismissed(true);
                fragment.dismiss();
            }
        }

        // Dialog probably just dismissed, so lets not display
        return false;
    }

    public void dismissAll() {
        // Iterates over a copy of the keys, so entries removed while dismissing cannot break the
        // loop.
        for (String id : new LinkedList<>(dialogStates.keySet())) {
            dismiss(id);
        }
    }

    public void unregister(@NonNull String id) {
        dialogStates.remove(id);
    }

    public void markDismissed(@NonNull String id) {
        DialogState state = dialogStates.get(id);
        if (state != null) {
            state.setDismissed(true);
        }
    }

    /**
     * Pending means neither shown nor dismissed, so a freshly registered id counts as pending.
     */
    public boolean hasPendingDialogs() {
        boolean pendingDialogs = false;
        for (DialogState state : dialogStates.values()) {
            if (!state.isShown() && !state.isDismissed()) {
                pendingDialogs = true;
                break;
            }
        }
        return pendingDialogs;
    }

    public void dismiss(@NonNull String id) {
        DialogState state = dialogStates.get(id);
        if (state != null) {
            DialogFragment fragment = state.getFragment();
            if (fragment != null) {
                if (!state.isDismissed()) {
                    state.setDismissed(true);
                    fragment.dismiss();
                }
            } else {
                // With no live fragment there is nothing to close, so the state is marked shown
                // instead. A fragment later passed to shouldShow is then dismissed rather than
                // shown.
                state.setShown(true);
            }
        }
    }
}
