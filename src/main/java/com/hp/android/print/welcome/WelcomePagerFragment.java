/*
 * Shows one of three welcome screens, chosen by the string stored under BUNDLE_SELECTED_PAGE in
 * the fragment's arguments; the three BUNDLE_SELECTED_PAGE_WELCOME_* constants are the accepted
 * values.
 */
package com.hp.android.print.welcome;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.hp.android.print.R;

public class WelcomePagerFragment extends Fragment {

	public static final String BUNDLE_SELECTED_PAGE = "BUNDLE_SELECTED_PAGE";
	public static final String BUNDLE_SELECTED_PAGE_WELCOME_MESSAGE = "BUNDLE_SELECTED_PAGE_WELCOME_MESSAGE";
	public static final String BUNDLE_SELECTED_PAGE_WELCOME_PPL = "BUNDLE_SELECTED_PAGE_WELCOME_PPL";
	public static final String BUNDLE_SELECTED_PAGE_WELCOME_ACTIVATE = "BUNDLE_SELECTED_PAGE_WELCOME_ACTIVATE";

	/**
	 * Static, so all instances share it and the latest onCreateView overwrites it.
	 */
	private static String mSelectedPage;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		/*
		 * When creating, retrieve the selected page from its arguments.
		 */
		
		View ret = null;
		// Arguments must be set and must hold this key; otherwise getArguments or the equals call
		// below throws NullPointerException.
		mSelectedPage = getArguments().getString(BUNDLE_SELECTED_PAGE);
		
		if(mSelectedPage.equals(BUNDLE_SELECTED_PAGE_WELCOME_MESSAGE)) {
			// Inflated with no parent, so no layout params come from the container.
			ret = inflater.inflate(R.layout.welcome_message, null);
		} else if(mSelectedPage.equals(BUNDLE_SELECTED_PAGE_WELCOME_PPL)) {
			ret = inflater.inflate(R.layout.welcome_ppl, null);
		} else if(mSelectedPage.equals(BUNDLE_SELECTED_PAGE_WELCOME_ACTIVATE)) {
			ret = inflater.inflate(R.layout.welcome_activate, null);
		}
		// A value that matches none of the three constants returns null, so the fragment has no
		// view.
		return ret;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

}
