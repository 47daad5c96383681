/*
 * Keyword search screen without a search button. It tweaks the action bar and the keyword field's
 * margin. When the user has no registered account, it hides the search container behind a
 * not-activated panel whose button starts account setup; an activation-completed broadcast then
 * swaps the panel back for the search container.
 */
package com.hp.android.print.printer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hp.android.print.R;
import com.hp.android.print.auth.EprintAccounts;
import com.hp.android.print.utils.DialogUtils;

public class SearchServiceNoMapsActivity extends SearchServiceActivity {

    private View notActivatedView;
    private View mainContainer;

    private ActivationReceiver activationReceiver = new ActivationReceiver();

    private View.OnClickListener activateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EprintAccounts.addAccount(SearchServiceNoMapsActivity.this);
        }
    };

    /**
     * The action bar is GONE on tablets; elsewhere it is INVISIBLE, which hides it but keeps its
     * space. The keyword field gets a right margin of 2dp converted to pixels.
     */
    private void bindViews() {
        findViewById(R.id.search_service_ctn_action_bar).setVisibility(DialogUtils.isTablet() ?
                View.GONE :
                View.INVISIBLE);
        ((RelativeLayout.LayoutParams) findViewById(R.id.search_service_ctn_keywords).getLayoutParams())
                .setMargins(0, 0, DialogUtils.dpToPx(this, 2), 0);
        // The views below are looked up only in this branch, which is also the only one that
        // registers the activation receiver.
        if (!isActivated()) {
            servicesList.setVisibility(View.GONE);
            mainContainer = findViewById(R.id.search_service_ctn);
            mainContainer.setVisibility(View.GONE);

            notActivatedView = findViewById(R.id.search_service_ctn_not_activated);
            notActivatedView.setVisibility(View.VISIBLE);

            Button activateButton = ((Button) findViewById(R.id.search_service_btn_activate));
            activateButton.setOnClickListener(activateClickListener);

            TextView label = ((TextView) findViewById(R.id.search_service_lbl_not_activated));
            label.setText(R.string.cTakeAdvantageNoNearBy);

            // notActivatedView and mainContainer are set just above, and the receiver needs both.
            registerActivationReceiver();
        }
    }

    private boolean isActivated() {
        return EprintAccounts.isRegistered(this);
    }

    private void registerActivationReceiver() {
        registerReceiver(activationReceiver, new IntentFilter("com.hpeprint.intent.action.ACTIVATION_COMPLETED"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindViews();
    }

    private final class ActivationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reveals the search container once activation completes.
            notActivatedView.setVisibility(View.GONE);
            mainContainer.setVisibility(View.VISIBLE);
        }
    }
}
