/*
 * Lists the user's connected cloud accounts and lets the host pick, remove or add one. The host
 * must implement CloudListListener; it is the parent fragment if there is one, otherwise the
 * activity. A click selects an account and notifies the host. A long click opens
 * CloudAccountOptionsDialog with this fragment as its CloudSourceListener, and a removal leads to
 * onAccountRemoved and a reload. The optional add-account footer launches CloudAddActivity, whose
 * result selects the new account. Order matters: onViewCreated finds the ListView,
 * onActivityCreated builds the adapter, and onResume loads accounts from CloudManager.
 */
package com.hp.android.print.cloudproviders;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.hp.android.print.R;
import com.hp.android.print.job.JobCategory;
import com.hp.android.print.pendingactions.PendingAction;
import com.hp.android.print.pendingactions.PendingActionsManager;
import com.hp.android.print.preview.BasePreviewFragment;
import com.hp.android.print.utils.ActivityLauncher;
import com.hp.android.services.analytics.AnalyticsIntents;
import com.hp.android.services.analytics.CustomDimension;

import java.util.List;

public class CloudListFragment extends BasePreviewFragment implements CloudSourceListener {
	
	public static String CLASS_NAME = CloudListFragment.class.getName();
	public static final String ACCOUNT_KEY = "CLOUD_ACCOUNT";
	/**
	 * Extra on the host activity's intent naming a CloudProviderType that was just added.
	 * onActivityCreated consumes it and removes it.
	 */
	public static String PROVIDER_ADDED_KEY = "ProviderAdded";
	/**
	 * Argument flag that enables the add-account footer. It is read again in both refreshAccounts
	 * and showAddFooter.
	 */
	private final static String SHOW_ADD_ACCOUNT_KEY = "ShowAddAccount";
	
	private ListView listView;
	private CloudProviderAdapter adapter;
	/**
	 * Replaced on each refreshAccounts. onItemClick indexes it by row position, so it must be the
	 * same list the adapter shows.
	 */
	private List<CloudAccount> accounts;
	private CloudListListener listener;
	/**
	 * The host activity's intent, captured in onActivityCreated. It is copied as the base of the
	 * add-account intent, so its extras carry over.
	 */
	private Intent activityIntent;
	private View footerView;
	
	public static CloudListFragment newInstance(boolean showAdd){
		Bundle arguments = new Bundle();
		arguments.putBoolean(SHOW_ADD_ACCOUNT_KEY, showAdd);
		CloudListFragment fragment = new CloudListFragment();
		fragment.setArguments(arguments);
		
		return fragment;
	}
	
	/**
	 * Passes the account at that position to the options dialog, replacing the dialog's empty
	 * arguments. Returning true consumes the long click so no normal click follows.
	 */
	private AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {	
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			
			CloudAccountOptionsDialog options = CloudAccountOptionsDialog.newInstance();
			Bundle argsBundle = new Bundle();
			argsBundle.putSerializable(ACCOUNT_KEY, (CloudAccount) adapter.getItem(position));
			options.setArguments(argsBundle);
			options.setListener(CloudListFragment.this);
			
			options.show(getFragmentManager(), CloudAccountOptionsDialog.class.getName());
			return true;
		}
	};
	
	/**
	 * Reloads the accounts from CloudManager and reattaches the adapter, then updates the footer.
	 */
	private void refreshAccounts() {
		boolean showAdd = getArguments().getBoolean(SHOW_ADD_ACCOUNT_KEY,
				false);
		accounts = CloudManager.getInstance().getAllProviders();
		adapter.setAccounts(accounts);
		listView.setAdapter(adapter);
		if (showAdd) {
			// When every login provider already has an account, there is nothing left to add and
			// the footer is removed. For example, as many accounts as login providers hides it.
			if (accounts.size() == CloudProviderType.getLoginProviders(getContext()).length){
				hideAddFooter();
			}else if (listView.getFooterViewsCount() == 0){
				//First time its being added
				hideAddFooter(); // Remove if it exists
				// Re-adds the footer when it is absent, for example after removing an account
				// frees a provider again.
				showAddFooter();
			}
		}
		listView.setOnItemLongClickListener(longClickListener);
	}
	
	View.OnClickListener addAccountClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Copies the host intent so its extras reach CloudAddActivity. The result comes back
			// to onActivityResult under REQUEST_CODE_ADD_CLOUD.
			Intent intent = new Intent(activityIntent);
			intent.setComponent(new ComponentName(getContext(), CloudAddActivity.class));
			ActivityLauncher.startActivityForResult(CloudListFragment.this, intent, CloudAddActivity.REQUEST_CODE_ADD_CLOUD);
		}
	};

	/**
	 * Does nothing unless the argument flag is set. Each call inflates a new footer with its
	 * separator hidden, and footerView keeps the reference that hideAddFooter needs to remove it.
	 */
	private void showAddFooter(){
		boolean showAdd = getArguments().getBoolean(SHOW_ADD_ACCOUNT_KEY,
				false);
		if (showAdd){
			footerView = getActivity().getLayoutInflater().inflate(R.layout.add_account_footer, null);

			View lineView = footerView.findViewById(R.id.line_horizontal_gray_dark);
			lineView.setVisibility(View.INVISIBLE);

			footerView.setOnClickListener(addAccountClickListener);
			listView.addFooterView(footerView);
			listView.invalidate();
		}
	}
	
	private void hideAddFooter(){
		// Needs the stored reference. Clearing it afterwards makes a second call a no-op.
		if (listView.getFooterViewsCount() > 0 && footerView!=null){
			listView.removeFooterView(footerView);
			listView.invalidate();
			footerView =null;
		}
	}
	
	/**
	 * Builds the adapter from accounts, which is null on first creation. The list arrives later,
	 * when refreshAccounts in onResume sets it and attaches the adapter to the ListView.
	 */
	private void initAdapter(){
		adapter = new CloudProviderAdapter(getActivity(), accounts);

		showAddFooter();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
				public void onItemClick(AdapterView<?> parent,
						View view, int position, long id) {
					// Highlights the row and hands its account to the host.
					CloudAccount account = accounts.get(position);
					adapter.setSelectedAccount(account);
					listener.onAccountSelected(account);
				}
			});
	}
	
	@Override
	public void onSourceChosen(CloudAccount account) {
		// Drops the highlight if the removed account was selected, then tells the host, reloads
		// the list and reports a deletion page view with the provider's analytics key.
		if(account.equals(adapter.getSelectedAccount())){
			adapter.setSelectedAccount(null);
		}
		listener.onAccountRemoved(account);
		refreshAccounts();

		Intent trackIntent = AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_CLOUD_DELETE.getUrl(),
				account.provider.analyticsKey);
		getActivity().startService(trackIntent);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		initAdapter();
		
		//Check if it's added a new account
		activityIntent = getActivity().getIntent();
		// A provider type in the host intent means an account was just added, so it is selected at
		// once. The extra is removed so that a later recreation does not select it again. Without
		// one, the list page view and the cloud source dimension are reported instead.
		CloudProviderType providerType = (CloudProviderType) (activityIntent).getSerializableExtra(PROVIDER_ADDED_KEY);
		
		if(providerType!=null){
			CloudAccount account = CloudManager.getInstance().getProvider(providerType);
			listener.onAccountSelected(account);
			activityIntent.removeExtra(PROVIDER_ADDED_KEY);
		}else{
			Intent trackIntent = AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_CLOUD_LIST);
			getActivity().startService(trackIntent);

			Intent dimensionIntent = AnalyticsIntents.dimensionsIntent(CustomDimension.SOURCE,
					AnalyticsIntents.AnalyticsSource.CLOUD.toString());
			getActivity().startService(dimensionIntent);
		}

		// Queues a SELECT_PRINT_SOURCE pending action tagged with the cloud category on every
		// creation, whichever branch ran.
		PendingActionsManager
				.getCurrent()
				.addAction(new PendingAction(
						PendingAction.ActionType.SELECT_PRINT_SOURCE,
						JobCategory.CLOUD.name()));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a successful add is handled. The new account is looked up by the provider type
		// returned under CLOUD_ADD_PROVIDER, highlighted, and passed to the host.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == CloudAddActivity.REQUEST_CODE_ADD_CLOUD) {
				// Refresh account list
				refreshAccounts();

				// Auto select added account and click on it
				CloudProviderType provider = (CloudProviderType) data
						.getSerializableExtra("CLOUD_ADD_PROVIDER");
				CloudAccount account = CloudManager.getInstance().getProvider(
						provider);
				adapter.setSelectedAccount(account);

				listener.onAccountSelected(account);
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		// A parent fragment takes priority over the activity as the listener. A host that does not
		// implement it fails at attach time with a message naming the interface.
		Object parent = getParentFragment();
		if (parent == null){
			parent = activity;
		}
		try {
			listener = (CloudListListener) parent;
		} catch (ClassCastException e) {
			throw new ClassCastException(parent.toString()
					+ " must implement " + CloudListListener.class.getName());
		}

		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.cloud_list_fragment, container, false);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every resume, so accounts added or removed elsewhere are shown.
		refreshAccounts();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Runs before onActivityCreated, which uses listView through initAdapter.
		listView = (ListView) view.findViewById(R.id.list);
	}

	/**
	 * Implemented by the host. onAccountSelected fires on a click, after an add, and for a
	 * provider named in the intent. onAccountRemoved fires after the options dialog clears an
	 * account.
	 */
	public interface CloudListListener {
		public void onAccountSelected(CloudAccount account);
		public void onAccountRemoved(CloudAccount account);
	}
}
