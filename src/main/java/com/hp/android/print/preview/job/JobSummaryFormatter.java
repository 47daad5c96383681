/*
 * Builds a short settings summary from a job: the paper size name plus the total printed pages,
 * which are selected pages times copies. It uses a single-page or a multi-page string resource
 * depending on that total.
 */
package com.hp.android.print.preview.job;

import android.content.Context;
import android.support.annotation.Nullable;

import com.hp.android.print.R;
import com.hp.android.print.utils.FileType;
import com.hp.eprint.options.PaperSize;

public final class JobSummaryFormatter {

    public static String buildSummary(@Nullable Context context, @Nullable JobDetails jobDetails, boolean canChangePaperSize) {
        // A null context or job yields an empty summary.
        String jobSummary = "";
        if (context != null && jobDetails != null) {
            String pageSize = "";
            int numberOfSelectedPages = jobDetails.getNumberOfSelectedPages();
            int copies = jobDetails.getJobSetupData().getCopies();

            PaperSize paperSize = jobDetails.getJobSetupData().getPaperSize();
            // if no paper size in the job properties use default
            if (paperSize == null) {
                FileType type = jobDetails.getPrintType();
                if (type != null && type.isImage()) {
                    // With no paper size set, image jobs show 4x6 and every other job shows the
                    // default size.
                    paperSize = PaperSize.SIZE_4x6;
                } else {
                    paperSize = PaperSize.getDefault();
                }
            }

            if (paperSize != null) {
                pageSize = paperSize.getDisplayName(context);
            }
            jobSummary = pageSize;
            
            // Example: 3 selected pages and 2 copies make 6, which formats the multi-page text. A
            // total of 1 uses the single-page text, and 0 leaves only the paper size name.
            int total = numberOfSelectedPages * copies;
            if (total > 0) {
                if (total == 1) {
                    jobSummary = String.format(context.getString(R.string.cSinglePageSettingsSummary), pageSize);
                } else {
                    jobSummary = String.format(context.getString(R.string.cMultiPageSettingsSummary), total, pageSize);
                }
            }
        }
        return jobSummary;
    }


}
