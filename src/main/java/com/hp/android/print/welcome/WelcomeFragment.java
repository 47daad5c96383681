/*
 * Page for the welcome pager; it only inflates welcome_fragment with no parent, so the layout
 * root's own layout parameters are not applied.
 */
package com.hp.android.print.welcome;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.hp.android.print.R;

public class WelcomeFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.welcome_fragment, null);
    }
}
