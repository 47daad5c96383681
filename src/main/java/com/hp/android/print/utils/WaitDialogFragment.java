package com.hp.android.print.utils;

import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hp.android.print.R;

/**
 * Displays a wait dialog.
 */
public class WaitDialogFragment extends DialogFragment {

	/**
	 * Argument keys for the title and message string resource ids; newInstance writes them and
	 * onCreateView reads them back.
	 */
	private static final String ARG_TITLE = "WaitDialogHorizontal_arg_title";
	private static final String ARG_MESSAGE = "WaitDialogHorizontal_arg_message";


	/**
	 * Creates the fragment for displaying a wait dialog.
	 * @param title The title of the dialog.
	 * @param message The message of the dialog.
	 * @return A new Fragment.
	 */
	public static WaitDialogFragment newInstance(@StringRes int title, @StringRes int message) {
		// The ids go into the arguments Bundle rather than fields so the framework can restore
		// them when it recreates the fragment.
		Bundle args = new Bundle();
		args.putInt(ARG_TITLE, title);
		args.putInt(ARG_MESSAGE, message);
		WaitDialogFragment fragment = new WaitDialogFragment();
		fragment.setArguments(args);
		return fragment;
	}


	@Override
	public @Nullable View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.job_sending_dialog, container);
		final TextView jobSendingText = (TextView) view.findViewById(R.id.job_sending_text);
		// The text view is forced visible so the message shows whatever visibility the layout
		// gives it.
		jobSendingText.setVisibility(View.VISIBLE);

		final Bundle bundle = getArguments();
		final int title = bundle.getInt(ARG_TITLE);
		final int message = bundle.getInt(ARG_MESSAGE);

		jobSendingText.setText(message);
		// getDialog() is non-null only while the fragment is shown as a dialog; embedding it as a
		// plain fragment would throw here.
		getDialog().setTitle(title);
		return view;
	}

}
