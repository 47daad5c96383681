/*
 * Keeps a lazily created singleton list of PendingActions sets and hands out the newest one while
 * it is active, appending a new set once the current one is deactivated.
 */
package com.hp.android.print.pendingactions;

import java.util.ArrayList;

public class PendingActionsManager {

    private static PendingActionsManager instance;

    private ArrayList<PendingActions> pendingActions = new ArrayList<>();

    public static PendingActionsManager getInstance() {
        if (instance == null) {
            instance = new PendingActionsManager();
        }
        return instance;
    }

    /**
     * On an empty list an inactive set is appended first; it fails the active check, so a second,
     * activated set is added and returned.
     */
    public static PendingActions getCurrent() {
        PendingActionsManager instance = getInstance();
        if (instance.pendingActions.isEmpty()) {
            instance.pendingActions.add(new PendingActions());
        }
        PendingActions result = instance.pendingActions.get(instance.pendingActions.size() - 1);
        if (!result.active) {
            result = instance.createActions();
        }
        return result;
    }

    private PendingActions createActions() {
        PendingActions result;
        result = new PendingActions();
        pendingActions.add(result);
        result.activate();
        return result;
    }

    /**
     * Deactivating makes the next getCurrent start a fresh set; the old set stays in the list.
     */
    public void deactivateCurrent() {
        if (!pendingActions.isEmpty()) {
            PendingActions actions = pendingActions.get(pendingActions.size() - 1);
            actions.deactivate();
        }
    }
}
