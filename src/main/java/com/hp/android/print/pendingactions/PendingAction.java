/*
 * Serializable record of one deferred step: its type, plus an optional string that holds a web URL
 * or the name of an enum constant, depending on the type.
 */
package com.hp.android.print.pendingactions;

import java.io.Serializable;

public class PendingAction implements Serializable {
    public enum ActionType {
        OPEN_PREVIEW,
        CHANGE_JOB_SETUP,
        OPEN_CLOUD_FILE,
        OPEN_WEB_URL,
        SELECT_PRINT_SOURCE,
        SELECT_EMAIL_PROVIDER, 
        SELECT_DOCUMENT_SOURCE,
    }

    private ActionType type;

    private String url;

    public PendingAction(ActionType type) {
        this.type = type;
    }

    public PendingAction(ActionType type, String url) {
        this.type = type;
        this.url = url;
    }

    public ActionType getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }
}
