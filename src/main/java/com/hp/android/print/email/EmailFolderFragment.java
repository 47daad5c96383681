/*
 * Shows an email account's folders in a list and reports folder choices to a host that implements
 * OnEmailOperation. The account is looked up by the address given to getInstance, and a
 * folder-list task loads its folders. The list is filled only when the task calls back with a
 * non-empty result. The adapter is created at that point, so later select, counter and highlight
 * calls depend on it. A ViewFlipper switches between a loading view and the list, and a load error
 * offers to edit the account before the screen is left.
 */
package com.hp.android.print.email;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.hp.android.print.R;
import com.hp.android.print.email.connection.EmailAccount;
import com.hp.android.print.email.gmail.FolderInfo;
import com.hp.android.print.email.database.EmailDataSource;
import com.hp.android.print.email.listener.OnEmailFolderListFinish;
import com.hp.android.print.email.listener.OnEmailOperation;
import com.hp.android.print.utils.ActivityUtils;
import com.hp.android.print.utils.UiUtils;
import com.hp.android.services.analytics.AnalyticsAPI;

import java.util.ArrayList;
import java.util.Locale;

public class EmailFolderFragment extends Fragment implements AdapterView.OnItemClickListener, OnEmailFolderListFinish {

	public static final String TAG = EmailFolderFragment.class.getName();
	
	/**
	 * Child indices inside the ViewFlipper: 0 is the folder list, 1 is the loading view shown
	 * while folders are fetched.
	 */
	private static final int FOLDER_LIST_INDEX = 0;
	private static final int FOLDER_LIST_LOADING = 1;
	
	/**
	 * Activity. 
	 */
	private Activity mActivity = null;

	/**
	 * List of folders. 
	 */
	private ListView mListView = null;

	/**
	 * List adapter. 
	 */
	private EmailFolderListAdapter mArrayAdapter = null;


	/**
	 * Read from the database in onCreateView, then passed to the load task and to the account
	 * editor when loading fails.
	 */
	private EmailAccount mEmailAccount;
	
	private LoadFolderListTask mFolderListTask;
	private ViewFlipper mListFolderContent=null;

	/**
	 * Host that receives folder selections and supplies the currently selected folder; set in
	 * onAttach.
	 */
	private OnEmailOperation mEmailOperations; 

	
	@Override
	public void onAttach(Activity activity) { 
		super.onAttach(activity);
		mActivity = activity;
		
		// A parent fragment takes precedence over the activity as host, so the fragment works both
		// nested and placed directly in an activity; whichever is used must implement
		// OnEmailOperation or attaching fails.
		Object parent = getParentFragment();
		if (null==parent) {
			parent=activity;
		}
		try {
			mEmailOperations = (OnEmailOperation) parent;
		} catch (ClassCastException e) {
			throw new ClassCastException(mActivity.toString()
					+ " must implement " + OnEmailOperation.class.getName());
		}
	}
	/** 
	 * Method to instantiate the fragment. 
	 * 
	 * @param email Email address of the account.
	 * @return Email folder list.
	 */
	public static EmailFolderFragment getInstance(String email) {
		EmailFolderFragment fragment = new EmailFolderFragment();
		
		Bundle arguments = new Bundle();
		// The address is read back under the same key in onCreateView to find the stored account.
		arguments.putString("EMAIL_PARAM", email);
		fragment.setArguments(arguments);
		
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout=inflater.inflate(R.layout.fragment_folder_list, container, false);
		
		// Find the ListView resource and assign it to an attribute of this class.
		mListView = (ListView) layout.findViewById(R.id.fragment_folder_list); 
		mListView.setFocusable(false);
		
		//folder list content
		mListFolderContent=(ViewFlipper)layout.findViewById(R.id.frag_folder_list_content);
		
		// The database is opened only for this single lookup and closed straight after it.
		EmailDataSource emailDb=new EmailDataSource(mActivity);
		emailDb.open();
		mEmailAccount=emailDb.getEmailAccountByEmail(getArguments().getString("EMAIL_PARAM", null));
		emailDb.close();
		
		return layout;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The loading view stays shown until onListFolderLoadFinish receives a non-empty list.
		mListFolderContent.setDisplayedChild(FOLDER_LIST_LOADING);
		 
		//start thread to load folderlist
		mFolderListTask = new LoadFolderListTask(this, mActivity);
		mFolderListTask.execute(mEmailAccount);
		
		// Reports a page view for the folder list to the analytics service.
		Intent analy=AnalyticsAPI.getNewAnalyticsTrackPage(AnalyticsAPI.AnalyticsURL.URL_EMAIL_FOLDER_LIST);
		mActivity.startService(analy);
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		
		// Stops the load task if one was started, so it does not keep working for a detached
		// fragment.
		if (null!=mFolderListTask) {
			mFolderListTask.cancel(true);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// Only clicks from the folder list are handled; the host is told first, then the clicked
		// row is highlighted.
		switch (parent.getId()) { 
		case R.id.fragment_folder_list:
			// Item selected
			FolderInfo folderselected = mArrayAdapter.getItem(position);
			mEmailOperations.onFolderSelect(folderselected);
			
			EmailFolderListAdapter adp=(EmailFolderListAdapter) parent.getAdapter();
			adp.setSelectedFolder(position);
			break;
		}
	}
	
	@Override
	public void onListFolderLoadFinish(ArrayList<FolderInfo> result) {
		 
		// A null or empty result does nothing, so the loading view remains on screen.
		if (null!=result && result.size()>0) {
			
			
			// Inbox is moved to the top before the adapter is built, so positions used later by
			// setSelected refer to the reordered list.
			orderInboxToTheBeginning(result);
			
			// Create the array that is used to populate the ListView.
			// Create an ArrayAdapter that will contain all list items. 
			mArrayAdapter = new EmailFolderListAdapter(mActivity, result, mEmailOperations.getSelectedFolder()); 
			
			// Attach the adapter to the ListView so that array items are loaded in the ListView.
			mListView.setOnItemClickListener(this);
			mListView.setAdapter(mArrayAdapter);
			
			//Show the ListView
			mListFolderContent.setDisplayedChild(FOLDER_LIST_INDEX);
			
			//Request load message list
			mEmailOperations.onFolderSelect(mEmailOperations.getSelectedFolder());
			
		}
		
	}

	@Override
	public void onFolderLoadError(Exception error) {
		// The dialog is only shown while attached, since it needs the activity; the screen is left
		// with a back press right after the dialog is shown.
		if(isAdded()) {
			UiUtils.showTwoButtonDialog(mActivity, R.string.cOops, 
					R.string.cIncorrectEmailOrPassword, R.string.cCancel, R.string.cUpdate, 
					onCancelClick, onUpdateClick);
			mActivity.onBackPressed();
		}
	}
	
	/**
	 * Reuses the activity's own intent, retargets it to the account manager in edit mode (mode
	 * value 1) with this account's id, and expects a result under the edit-account request code.
	 */
	DialogInterface.OnClickListener onUpdateClick=new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			// Start the manager of account
			Intent accountManager = mActivity.getIntent();
			accountManager.setClass(mActivity, EmailAccountManagerActivity.class);
			accountManager.putExtra("com.hpeprint.intent.extra.EMAIL_MANAGER_ACCOUNT_MODE", 1);
			accountManager.putExtra("com.hpeprint.intent.extra.EMAIL_MANAGER_ACCOUNT_EDIT_ID", mEmailAccount.getId());
			ActivityUtils.startActivityForResult(mActivity, accountManager, ListEmailAccountFragment.REQUEST_EDIT_ACCOUNT);
		}
	};
	
	DialogInterface.OnClickListener onCancelClick=new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	};
	
	/**
	 * Putting INBOX to beginning.
	 * @param folders List of folders, reordered in place.
	 */
    private void orderInboxToTheBeginning(ArrayList<FolderInfo> folders) {
    	
    	// Counts folders until one whose full name equals "INBOX", ignoring case; for example,
    	// [Sent, Inbox, Drafts] stops at pos 1 and becomes [Inbox, Sent, Drafts].
    	int pos=0;
        for(FolderInfo ef:folders) {
            if (ef.getFullName().toUpperCase(Locale.ENGLISH).equals("Inbox".toUpperCase(Locale.ENGLISH)))
                break;
            
            pos++;
        }
        
        // OK Inbox was there so just put it on the top
        if (pos < folders.size()) {
            // Removing and reinserting at index 0 shifts the earlier folders down by one; when no
            // Inbox was found, pos equals the size and this step is skipped.
            folders.add(0, folders.remove(pos));
        }
        
    }

	
	/**
	 * Needs the adapter, which exists only after a non-empty folder list has loaded.
	 */
	public void setSelected(int position) {
		mArrayAdapter.setSelectedFolder(position);
	}
	
	/**
	 * Sets the count on every list item equal to the given folder, then redraws the list; like
	 * setSelected, it needs a loaded adapter.
	 */
	public void updateFolderCounter(FolderInfo folder, int count) {
		for(int i=0;i<mArrayAdapter.getCount();i++) {
			if(folder.equals(mArrayAdapter.getItem(i))){
				mArrayAdapter.getItem(i).setMessageCount(count);
			}
		}
		mArrayAdapter.notifyDataSetChanged();
	}
}
