/*
 * Explains why a permission is needed when it can no longer be requested, and sends the user to
 * this app's system settings page. The explanation id travels in the fragment arguments. The
 * button is relabelled, and tapping it dismisses the dialog and opens the app details screen.
 * Closing the dialog any other way opens nothing.
 */
package com.hp.android.print.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.hp.android.print.R;

@SuppressLint("ValidFragment")
public class PermissionSettingsDialog extends DialogFragment
{

    /**
     * Prefix for the data URI that selects this app's details screen, followed by the package
     * name.
     */
    private static final String PACKAGE_URI_PREFIX = "package:";
    private int explanationResId;
    public static final String EXPLANATION_EXTRA = "explanation";

    public static PermissionSettingsDialog newInstance( @StringRes int explanationResId)
    {
        Bundle args = new Bundle();
        args.putInt(EXPLANATION_EXTRA, explanationResId);
        PermissionSettingsDialog frag = new PermissionSettingsDialog();
        frag.setArguments(args);
        return frag;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.permission_dialog, container, false);
        final Button ok = (Button) v.findViewById(R.id.btn_permission);
        ok.setText(getString(R.string.cChangeAppSettings));
        // An id of 0, or missing arguments, keeps the layout's text.
        final int explRes = getArguments() == null ? 0 : getArguments().getInt(EXPLANATION_EXTRA, 0);
        if (explRes != 0)
        {
            TextView textView = (TextView) v.findViewById(R.id.explanation);
            textView.setText(getString(explRes));
        }
        ok.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();

                //show the settings window
                Activity activity = getActivity();
                // Skipped when the fragment is no longer attached, since the package name comes
                // from the activity.
                if (activity != null)
                {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .setData(Uri.parse(PACKAGE_URI_PREFIX + activity.getPackageName()))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        });
        return v;
    }
}
