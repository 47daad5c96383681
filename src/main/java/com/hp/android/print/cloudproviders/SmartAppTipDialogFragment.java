/*
 * Shows a tip dialog built from a custom layout. Its text is rendered from an HTML-formatted
 * string resource, and a button closes it.
 */
package com.hp.android.print.cloudproviders;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.hp.android.print.R;

public class SmartAppTipDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Inflated without a parent because the builder attaches it as the dialog's view.
        View dialogView = inflater.inflate(R.layout.new_home_screen_dialog, null);
        TextView promotionText = (TextView) dialogView.findViewById(R.id.promotion_text);
        // Html.fromHtml turns the markup in the string into styled text.
        promotionText.setText(Html.fromHtml(getString(R.string.cGetHPSmartAppTip)));
        builder.setView(dialogView);
        dialogView.findViewById(R.id.btn_got_it).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing through the DialogFragment also removes it from its fragment manager.
                dismiss();
            }
        });
        return builder.create();
    }
}
