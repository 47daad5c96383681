/*
 * Contract for rendering a file under given job settings and reporting the rendered path.
 */
package com.hp.mobileprint.cloud.eprint.job;

import android.content.Context;

public interface DocumentRenderer {
    public String getRenderedPath();
    public String renderJob(String fileToSend, String documentType, JobSettings settings,
            Context context);
}
