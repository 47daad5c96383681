/*
 * Shows a titled list of options for one cloud account, which it reads from its arguments under
 * CloudListFragment.ACCOUNT_KEY. Choosing the first option clears that account's credentials and
 * then passes the account to the registered CloudSourceListener. The other options do nothing. The
 * caller must replace the arguments with a bundle that holds the account and set the listener
 * before showing the dialog, as CloudListFragment's long-click handler does.
 */
package com.hp.android.print.cloudproviders;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.hp.android.print.R;

public class CloudAccountOptionsDialog extends DialogFragment{

	/**
	 * Held only on this instance, not in the argument bundle, so onClick checks it for null before
	 * calling it.
	 */
	private CloudSourceListener listener;
	
	/**
	 * Starts with an empty argument bundle, so onCreateDialog finds no account unless setArguments
	 * is called again with one.
	 */
	public static CloudAccountOptionsDialog newInstance(){
		Bundle arguments = new Bundle();
		CloudAccountOptionsDialog dialog = new CloudAccountOptionsDialog();
		dialog.setArguments(arguments);
		
		return dialog;
	}	
	
	public void setListener(CloudSourceListener listener){
		this.listener = listener;
		
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final CloudAccount account = (CloudAccount) getArguments().getSerializable(CloudListFragment.ACCOUNT_KEY);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.cOptions)
		       .setItems(R.array.cloud_account_options, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int which) {
		               switch (which) {
						case 0:
							// A null account skips the clearing but is still passed to the
							// listener.
							if(account!=null){
								account.clearCredentials();
							}
							if(listener!=null){
								listener.onSourceChosen(account);
							}
		                    break;
						default:
							break;
		               }
		           }
		       });
		
		return builder.create();
	}
	
	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
	}
}
