/*
 * Gives two checks over the inherited preference state: whether the data-usage agreement is
 * accepted, and whether it is accepted with applications allowed.
 */
package com.hp.android.print.diagnosticsandusage;

import android.content.Context;

/**
 * The application's holder of the data-usage agreement and opt-ins, kept in
 * {@link DataCollectionPreferences}. Usage is tracked only once the agreement is accepted and the
 * applications opt-in is on.
 */
public class DiagnosticsManager extends DataCollectionPreferences {

    public DiagnosticsManager(Context context) {
        super(context);
    }

    public boolean isDataUsageAccepted() {
        return isAccepted();
    }

    public boolean isEnabled() {
        return isAcceptedAndAllowApplications();
    }

    /**
     * Boxes the result of isEnabled, so the value is never null.
     */
    public Boolean getEnabledFlag() {
        return isEnabled();
    }
}
