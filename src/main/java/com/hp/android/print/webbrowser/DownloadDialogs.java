/*
 * Builds a title-less dialog holding a progress bar with a 1 to 100 range, then writes clamped
 * percentages into that bar and a percentage label. updateProgress skips a null dialog and any
 * view the dialog's layout lacks.
 */
package com.hp.android.print.webbrowser;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hp.android.print.R;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class DownloadDialogs {
    public static Dialog createProgressDialog(@Nonnull Context context) {
        Dialog progress = new Dialog(context);

        progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progress.setContentView(R.layout.web_downloader_progress_bar);

        ProgressBar pb = (ProgressBar) progress.findViewById(R.id.web_downloader_pgr_bar);
        // Starts at 1 rather than 0, the same floor that updateProgress enforces.
        pb.setProgress(1);
        pb.setMax(100);

        return progress;
    }

    public static void updateProgress(@Nullable Dialog progress, int value) {
        if(progress != null) {
            // Keeps the value in the bar's 1..100 range, so the label never leaves it either. For
            // example, 0 shows 1% and 130 shows 100%.
            if(value < 1)
                value = 1;
            else if(value > 100)
                value = 100;

            ProgressBar pb = (ProgressBar) progress.findViewById(R.id.web_downloader_pgr_bar);

            if(pb != null) {
                pb.setProgress(value);
            }

            TextView tv = (TextView)progress.findViewById(R.id.web_downloader_lbl_percentage);
            if(tv != null) {
                String t = String.valueOf(value) + "%";
                tv.setText(t);
            }
        }
    }
}
