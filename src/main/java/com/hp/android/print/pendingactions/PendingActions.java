/*
 * Serializable stack of PendingAction entries, newest first, with an active flag that
 * PendingActionsManager reads to decide whether this set is still current. The typed getters find
 * the newest entry of a type and turn its string into a URL, an EmailProvider or a JobCategory.
 * Each getter returns null when no entry of that type exists.
 */
package com.hp.android.print.pendingactions;

import android.support.annotation.Nullable;

import com.hp.android.print.email.EmailProvider;
import com.hp.android.print.job.JobCategory;

import java.io.Serializable;
import java.util.LinkedList;

public class PendingActions implements Serializable {
    /**
     * Package-visible so that PendingActionsManager.getCurrent can test it; changed only through
     * activate and deactivate.
     */
    boolean active = false;
    private LinkedList<PendingAction> actions = new LinkedList<>();

    private PendingAction findAction(PendingAction.ActionType type) {
        // Iteration starts at the head, so the most recently added action of a type wins.
        for (PendingAction action : actions) {
            if (action.getType() == type) {
                return action;
            }
        }
        return null;
    }

    public void activate() {
        active = true;
    }

    public void addAction(PendingAction action) {
        actions.addFirst(action);
    }

    /**
     * Adds the action unless the newest one has the same type and url, so repeated opens do not
     * stack.
     */
    public void addIfTopIsNotTheSame(PendingAction action) {
        // For example, adding OPEN_WEB_URL with url a twice in a row stores one entry, while a, b,
        // a stores three.
        PendingAction top = actions.peekFirst();
        if (top == null || top.getType() != action.getType()
                || !java.util.Objects.equals(top.getUrl(), action.getUrl())) {
            addAction(action);
        }
    }

    public void deactivate() {
        active = false;
    }

    public boolean hasChangeJobSetup() {
        return findAction(PendingAction.ActionType.CHANGE_JOB_SETUP) != null;
    }

    public String getOpenWebUrl() {
        PendingAction action = findAction(PendingAction.ActionType.OPEN_WEB_URL);
        if (action != null) {
            return action.getUrl();
        }
        return null;
    }
    
    @Nullable
    public EmailProvider getEmailProvider() {
        PendingAction action = findAction(PendingAction.ActionType.SELECT_EMAIL_PROVIDER);
        if (action != null) {
            // The stored string must exactly match a constant name: valueOf throws
            // IllegalArgumentException for an unknown name and NullPointerException for a null
            // one.
            return EmailProvider.valueOf(action.getUrl());
        }
        return null;
    }
    
    public JobCategory getPrintSource() {
        PendingAction action = findAction(PendingAction.ActionType.SELECT_PRINT_SOURCE);
        if (action != null) {
            return JobCategory.valueOf(action.getUrl());
        }
        return null;
        
    }

    public JobCategory getDocumentSource() {
        PendingAction action = findAction(PendingAction.ActionType.SELECT_DOCUMENT_SOURCE);
        if (action != null) {
            return JobCategory.valueOf(action.getUrl());
        }
        return null;
    }
}
