/*
 * Caches the icon, name and clickable area views of one inflated attachment row, looked up once by
 * id so later binding needn't search the row again.
 */
package com.hp.android.print.homescreen.recentemail;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hp.android.print.R;
import com.hp.eprint.views.AlphaImageView;

public class AttachmentHolder {
    public AlphaImageView icon;

    public TextView name;

    public RelativeLayout area;

    public AttachmentHolder(View view) {
        icon = (AlphaImageView) view.findViewById(R.id.attachment_icon);
        name = (TextView) view.findViewById(R.id.attachment_name);
        area = (RelativeLayout) view.findViewById(R.id.attachment_area);
    }
}
