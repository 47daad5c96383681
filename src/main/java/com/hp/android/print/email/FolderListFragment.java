package com.hp.android.print.email;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;
import com.hp.android.print.email.callbacks.EmailAccountView;
import com.hp.android.print.email.callbacks.EmailListCallback;
import com.hp.android.print.email.db.EmailAccountDao;
import com.hp.android.print.email.gmail.Credentials;
import com.hp.android.print.email.gmail.MailAccount;
import com.hp.android.print.email.gmail.GmailAccount.AuthFailedException;
import com.hp.android.print.preview.BasePreviewFragment;
import com.hp.android.print.utils.ActivityLauncher;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.print.utils.Logger;
import com.hp.android.services.analytics.AnalyticsIntents;
import com.hp.eprint.utils.InternetController;

import java.util.ArrayList;
import java.util.Locale;

import javax.mail.AuthenticationFailedException;

/**
 * Fragment that handles the email folder list.
 */
public class FolderListFragment extends BasePreviewFragment implements View.OnClickListener, AdapterView.OnItemClickListener, EmailListCallback {

	/**
	 * Tag used for logging.
	 */
	public static final String TAG = FolderListFragment.class.getName();

	/**
	 * Param index of the loading state.
	 */
	private static final int STATE_LOADING = 1;
	/**
	 * Param index of the retry state.
	 */
	private static final int STATE_RETRY = 2;
	/**
	 * Param index of the content state.
	 */
	private static final int STATE_CONTENT = 0;
	/**
	 * Flag that indicates if should go back through the back stack.
	 */
	private boolean backRequested;
	/**
	 * Callback assigned to this Fragment. This is where messages are sent.
	 */
	private EmailAccountView callbacks;
	/**
	 * Account whose folders are displayed.
	 */
	private MailAccount account;
	/**
	 * Listener that handles the cancel event invoked by the error messages of the task.
	 * We just go back the back stack.
	 */
	private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface di) {
			if (getActivity() != null) {
				getActivity().onBackPressed();
			}
		}
	};
	/**
	 * Listener that handles a click on the cancel button of an error dialog.
	 * We are simply canceling the fragment with this.
	 */
	private DialogInterface.OnClickListener cancelClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface di, int i) {
			di.cancel();
		}
	};
	/**
	 * Task that loads the folder list on a background thread.
	 */
	private FolderListTask loadTask;
	/**
	 * View where the folder names are displayed
	 */
	private ListView folderListView = null;
	/**
	 * Adapter that stores the Folder information.
	 */
	private FolderListAdapter adapter = null;
	/**
	 * Flipper that shows the current UI state, retry or progress.
	 */
	private ViewFlipper contentFlipper = null;
	/**
	 * Retry button.
	 */
	private TextView retryButton;

	/**
	 * The email is passed through the arguments bundle so it survives fragment re-creation;
	 * loadAccount reads it back under the same "EMAIL_PARAM" key.
	 */
	public static FolderListFragment newInstance(String email) {
		FolderListFragment fragment = new FolderListFragment();
		Bundle bundle = new Bundle();
		bundle.putString("EMAIL_PARAM", email);
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Listener for the click action on the "Edit account..." button
	 */
	DialogInterface.OnClickListener editAccountListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			if (getActivity() != null) {
				Intent editAccountIntent = new Intent(getActivity(), EmailAccountManagerActivity.class);
				editAccountIntent.putExtra("com.hpeprint.intent.extra.EMAIL_MANAGER_ACCOUNT_MODE", 1);
				editAccountIntent.putExtra("com.hpeprint.intent.extra.EMAIL_MANAGER_ACCOUNT_EDIT_ID", account.getId());
				// Request code 10 must match the check in onActivityResult, which reloads the
				// account or schedules a back navigation.
				ActivityLauncher.startActivityForResult(FolderListFragment.this, editAccountIntent, ListEmailAccountFragment.REQUEST_EDIT_ACCOUNT);
			}
		}
	};

	/**
	 * Loads the account given in the arguments.
	 */
	private void loadAccount() {
		// The DAO is opened and closed around a single lookup, so no connection is held between
		// loads.
		EmailAccountDao oDao = new EmailAccountDao();
		oDao.open();

		// If the argument is missing, the lookup is done with a null email.
		String email = getArguments().getString("EMAIL_PARAM", null);

		account = oDao.getEmailAccountByEmail(email);
		oDao.close();
	}

	public FolderListFragment() {
		super();
	}

	/**
	 * Locates the default folder in the received credentials and puts it to the beginning of
	 * the Arraylist. 
	 */
	private void moveDefaultFolderToTop(ArrayList<Credentials> credentials) {
		for (int i = 0; i < credentials.size(); i++) {
			String accountName = credentials.get(i).getAccountName();
						
			// Matching ignores case using the English locale, so a locale such as Turkish cannot
			// change how letters like "i" compare.
			String defaultFolder = account.getDefaultFolder();
			
			if (accountName.toUpperCase(Locale.ENGLISH).equals(defaultFolder.toUpperCase(Locale.ENGLISH))) {
				// Only the first match is moved to index 0; the rest keep their order.
				credentials.add(0,credentials.remove(i));
				break;
			}
		}
	}
	
	public void setSelectedIndex(int position){
		adapter.setSelectedPosition(position);
	}

	public void updateFolderCount(Credentials newFolder, int count){
		for (int i = 0; i < this.adapter.getCount(); i++) {			
			// Every adapter entry equal to the folder is updated, not just the first one.
			if (newFolder.equals(this.adapter.getFolder(i))){
				// The unread count is stored through setType; the adapter shows it only when it is
				// zero or more.
				adapter.getFolder(i).setMessageCount(count);
			}
		}

		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onError(Exception ex) {		
		// Clearing the task reference first lets onDetach and onPause skip cancelling a task that
		// has already ended.
		loadTask = null;
			
		FragmentActivity activity = getActivity();
		
		// The task can finish after the fragment has detached, so with no activity no dialog can
		// be shown.
		if (null == activity) {
			return;
		}
		
		if (ex instanceof AuthFailedException) {
			
			if (callbacks != null) {
				// An unlinked account goes to the parent callback when there is one, and only
				// otherwise to a plain alert.
				callbacks.onAccountDeleted(account);
			} else {
				DialogUtils.showMessageDialog(activity, R.string.account_unlinked_title, getString(R.string.account_unlinked_msg));
			}
		} else if (ex instanceof AuthenticationFailedException) {
			// Cancelling the dialog, whether by its button or by back, also navigates back out of
			// this fragment.
			DialogUtils.showTwoButtonDialog(activity, R.string.cOops, R.string.cIncorrectEmailOrPassword, R.string.cCancel, R.string.cUpdate, cancelClickListener, editAccountListener).setOnCancelListener(cancelListener);
		} else {
			// A generic failure picks its message by whether the device is online at that moment.
			boolean hasInternet = InternetController.getInstance().hasInternet();
			DialogUtils.showErrorDialog(activity, hasInternet ? R.string.cUnableToConnect : R.string.cNoInternetConnectionCheckSettings);
		}
	}

	/**
	 * Account are loaded, fill out the adapter with the data.
	 */
	@Override
	public void onAccountsLoaded(ArrayList<Credentials> list){
		// An empty or null list leaves the loading state on screen and installs no adapter.
		loadTask = null;
		// Validate the credentials
		if (list != null && list.size() >  0) {

			// The default folder is moved before the adapter is built, so it is listed first.
			moveDefaultFolderToTop(list);

			adapter = new FolderListAdapter(list, callbacks.getSelectedFolder());
			folderListView.setOnItemClickListener(this);
			folderListView.setAdapter(adapter);
			contentFlipper.setDisplayedChild(STATE_CONTENT);			
			// The selected folder is announced again after loading, so the listener gets the
			// current selection.
			callbacks.onFolderSelected(callbacks.getSelectedFolder());
		}
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Display the loading spinner
		contentFlipper.setDisplayedChild(STATE_LOADING);

		retryButton.setOnClickListener(this);

		// Start the load task for the folder list
		loadTask = new FolderListTask(this);
		// The loaded account must exist before this point; onCreateView runs loadAccount before
		// onActivityCreated.
		loadTask.execute(account);
		
		// Send the page analytics
		Intent analytics = AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_EMAIL_FOLDER_LIST);
		EprintApplication.getAppContext().startService(analytics);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Handle the user coming back from account manager by reloading the account details and reloading the tree
		if (requestCode == ListEmailAccountFragment.REQUEST_EDIT_ACCOUNT) {
			if (resultCode != Activity.RESULT_OK) {
				// Navigation is put off to onResume, because onActivityResult runs before the
				// fragment has resumed.
				backRequested = true;
			} else {
				// After editing, the account is read again from the database so the task sees the
				// new credentials.
				loadAccount();
				contentFlipper.setDisplayedChild(STATE_LOADING);
				loadTask = new FolderListTask(this);
				loadTask.execute(account);
			}
		}
	}



	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Make sure this fragment will be called back with the selected item
		Object targetFragment = getParentFragment();
		if (null == targetFragment) {
			targetFragment = activity;
		}

		try {
			callbacks = (EmailAccountView) targetFragment;
		} catch (ClassCastException e) {
			// The message names the activity even when the cast that failed was on the parent
			// fragment.
			throw new ClassCastException(getActivity().toString() + " must implement " + EmailAccountView.class.getName());
		}
	}

	public void onClick(View view) {

		// Start the load task again
		if (loadTask != null && (loadTask.getStatus() != AsyncTask.Status.RUNNING || loadTask.isCancelled())) {
			contentFlipper.setDisplayedChild(STATE_LOADING);
			loadTask = new FolderListTask(this);
			loadTask.execute(account);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View theView = inflater.inflate(R.layout.fragment_folder_list, container, false);

		folderListView = (ListView) theView.findViewById(R.id.fragment_folder_list);
		folderListView.setFocusable(false);

		contentFlipper = (ViewFlipper) theView.findViewById(R.id.frag_folder_list_content);
		retryButton = (TextView) theView.findViewById(R.id.frag_folder_retry);

		loadAccount();

		return theView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// AccountOperationTask runs on the account when the fragment is destroyed, whether or not
		// loading succeeded.
		new AccountOperationTask().execute(account);
	}


	@Override
	public void onDetach() {
		super.onDetach();
		// Cancel the in flight task
		if (loadTask != null) {
			// Switching to the retry view lets the user restart a load that was cut off.
			contentFlipper.setDisplayedChild(STATE_RETRY);
			loadTask.cancel(true);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		switch (adapterView.getId()) {
		case R.id.fragment_folder_list:
			Credentials credentialSelected = adapter.getFolder(position);
			callbacks.onFolderSelected(credentialSelected);
			((FolderListAdapter) adapterView.getAdapter()).setSelectedPosition(position);

			break;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stop loading anything if we're pausing.
		if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
			contentFlipper.setDisplayedChild(STATE_RETRY);
			loadTask.cancel(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// If we were requested to go back, actually go back.
		if (backRequested) {
			Logger.info(TAG, "Sw was requested to go back");
			// The flag is reset before navigating so that a later resume does not navigate back
			// twice.
			backRequested = false;
			Activity activity = getActivity();
			if (activity != null) {
				activity.onBackPressed();
			}
		}
	}
}
