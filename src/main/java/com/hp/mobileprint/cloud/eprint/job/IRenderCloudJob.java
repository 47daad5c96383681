/*
 * Renders a file to PDF in the cloud and exposes the local path.
 */
package com.hp.mobileprint.cloud.eprint.job;

import android.content.Context;

public interface IRenderCloudJob {
    public String getPDFPath();
    public String doEPrintRenderJob (String filePath, String fileType, IEPrintJobParams eprintJobParams, Context context);
}
