/*
 * Holder for one error row in RemoteEntityAdapter. It looks up the message text, the retry button
 * and the cloud icon once from the inflated error layout, so binding code can set them through the
 * public fields.
 */
package com.hp.android.print.homescreen.recent;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.hp.android.print.R;

public class ErrorViewHolder extends RecyclerView.ViewHolder {

    public TextView errorMessage;

    public Button retryButton;

    public ImageView cloudIcon;

    public ErrorViewHolder(final View view) {
        super(view);
        errorMessage = (TextView) view.findViewById(R.id.cloud_error_message);
        retryButton = (Button) view.findViewById(R.id.recover_error_button);
        cloudIcon = (ImageView) view.findViewById(R.id.recent_cloud_icon);
    }
}
