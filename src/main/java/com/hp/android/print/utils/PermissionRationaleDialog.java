/*
 * Explains why a permission is needed and issues the system permission request when the dialog is
 * dismissed. newInstance stores the permission, request code and explanation in the fragment
 * arguments. onCreateView reads them for the text, and onDismiss reads them for the request. Since
 * onDismiss runs however the dialog closes, the request follows whether or not the button was
 * used.
 */
package com.hp.android.print.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.hp.android.print.R;

@SuppressLint("ValidFragment")
public class PermissionRationaleDialog extends DialogFragment
{
    public static final String PERMISSION_EXTRA = "permission";
    public static final String REQUEST_CODE_EXTRA = "request_code";
    public static final String EXPLANATION_EXTRA = "explanation";

    /**
     * Arguments rather than fields keep these values when the system recreates the fragment.
     */
    public static PermissionRationaleDialog newInstance(@NonNull String permission, int requestCode, @StringRes int explanationResId)
    {
        Bundle args = new Bundle();
        args.putString(PERMISSION_EXTRA, permission);
        args.putInt(REQUEST_CODE_EXTRA, requestCode);
        args.putInt(EXPLANATION_EXTRA, explanationResId);
        PermissionRationaleDialog frag = new PermissionRationaleDialog();
        frag.setArguments(args);
        return frag;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.permission_dialog, container, false);
        final Button ok = (Button) v.findViewById(R.id.btn_permission);
        // An explanation id of 0, or missing arguments, keeps the text from the layout.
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
                // Dismissing is enough, because the request itself is made in onDismiss.
                dismiss();
            }
        });
        return v;
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        // Without an attached activity, arguments or a permission argument, nothing is requested;
        // a missing request code falls back to 0.
        Activity activity = getActivity();
        if (activity != null)
        {
            Bundle args = getArguments();
            if (args != null)
            {
                String permission = args.getString(PERMISSION_EXTRA);
                int requestCode = args.getInt(REQUEST_CODE_EXTRA, 0);
                if (permission != null)
                {
                    android.support.v4.app.ActivityCompat.requestPermissions(activity,
                                                                 new String[]
                                                                         {permission}, requestCode);
                }
            }
        }
    }
}
