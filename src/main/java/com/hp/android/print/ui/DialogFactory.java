/*
 * Builds simple alert dialogs for the activities; the error dialogs are managed ones, removed on
 * OK so that the next showDialog builds them again with a fresh message.
 */
package com.hp.android.print.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.hp.android.print.R;

/**
 * The plain dialogs of the screens: an error with a title and a message, a message alone, the
 * "what's new" notice. Each one closes with OK and is then removed from its activity.
 */
public final class DialogFactory {

	private DialogFactory() {
	}

	public static Dialog createErrorDialog(final Activity activity, final int id, int titleId, String message) {
		return new AlertDialog.Builder(activity)
				.setTitle(titleId)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// removeDialog drops the activity's saved dialog of this id, so
						// onCreateDialog runs again next time instead of showing the old message.
						activity.removeDialog(id);
					}
				})
				.create();
	}

	public static Dialog createDialog(Activity activity, int id, int titleId, String message) {
		// Gives exactly the dialog createErrorDialog builds.
		return createErrorDialog(activity, id, titleId, message);
	}

	public static Dialog createWhatsNewDialog(Activity activity) {
		// A null button listener only dismisses, so this dialog is not removed from the activity.
		return new AlertDialog.Builder(activity)
				.setTitle(R.string.whats_new_title)
				.setMessage(R.string.whats_new_message)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}

	public static void show(Activity activity, int messageId) {
		// Built and shown at once rather than through showDialog, so no dialog id is involved.
		new AlertDialog.Builder(activity)
				.setMessage(messageId)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
