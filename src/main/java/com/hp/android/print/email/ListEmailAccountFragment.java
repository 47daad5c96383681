package com.hp.android.print.email;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;
import com.hp.android.print.pendingactions.PendingAction;
import com.hp.android.print.pendingactions.PendingActionsManager;
import com.hp.android.print.email.callbacks.EmailAccountView;
import com.hp.android.print.email.db.EmailAccountDao;
import com.hp.android.print.email.gmail.MailAccount;
import com.hp.android.print.job.JobCategory;
import com.hp.android.print.preview.BasePreviewFragment;
import com.hp.android.print.utils.ActivityLauncher;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.print.utils.Logger;
import com.hp.android.print.utils.PermissionHelper;
import com.hp.android.print.utils.PermissionSettingsDialog;
import com.hp.android.services.analytics.AnalyticsIntents;
import com.hp.android.services.analytics.CustomDimension;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings(value = {"squid:S1700", "squid:MethodCyclomaticComplexity"})
public class ListEmailAccountFragment extends BasePreviewFragment {

    public static final int REQUEST_EDIT_ACCOUNT = 10;

    /**
     * The serialization (saved instance state) Bundle key representing the pending account added
     * info.
     */
    private static final String STATE_PENDING_ACCOUNT = ListEmailAccountFragment.class.getSimpleName() + "-PendingAccount";
    /**
     * The serialization (saved instance state) Bundle key representing whether the permission
     * rationale should be shown.
     */
    private static final String STATE_SHOW_RATIONALE = ListEmailAccountFragment.class.getSimpleName() + "-ShowRationale";
    /**
     * Tag used for Permissions rationale dialog.
     */
    private static final String TAG_PERMISSIONS = "PermissionsTag";

    private static final String KEY_SHOW_ADD_ACCOUNT = "ShowAddAccountOnList";
    private static final String KEY_EMAIL_ID = "EMAIL_ID";
    private static final String KEY_EMAIL_EDITABLE = "EMAIL_EDITABLE";

    public static String TAG = ListEmailAccountFragment.class.getName();

    protected EmailAccountView callback;

    // -1 means nothing selected yet.
    private long selectedAccountId = -1;
    private boolean accountsChanged = false;
    private Intent launchIntent;
    private ListView listView;
    private View footerView;
    private EmailAccountDao accountStore;
    private EmailAccountAdapter adapter;

    private SelectedAccountInfo pendingSelection = null;
    private boolean showRationale;

    public static ListEmailAccountFragment newInstance(boolean showAddAccountOnList) {
        Bundle args = new Bundle();
        args.putBoolean(ListEmailAccountFragment.KEY_SHOW_ADD_ACCOUNT, showAddAccountOnList);
        ListEmailAccountFragment frag = new ListEmailAccountFragment();
        frag.setArguments(args);
        return frag;
    }

    /**
     * Notify listener about the new account selection if the access to accounts is granted. If no
     * permission is granted for required account, it will ask for permissions.
     *
     * @param position The position of the account selected in the list.
     * @param editable Flag forwarded to the listener together with the selected account.
     */
    private void onAccountSelected(int position, boolean editable) {
        final MailAccount account = adapter.getAccount(position);
        Activity activity = getActivity();
        if (activity != null) {
            // Only accounts that need auth require GET_ACCOUNTS; the others are selected directly
            // without a context attached.
            if (account.requiresAuth()) {
                if (!PermissionHelper.checkPermission("android.permission.GET_ACCOUNTS")) {
                    // The tap is stored so onRequestPermissionsResult can finish it. The rationale
                    // state from before the request is kept to detect a permanent denial
                    // afterwards.
                    pendingSelection = new SelectedAccountInfo(position, editable);
                    showRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity,
                            "android.permission.GET_ACCOUNTS");
                    requestPermissions(new String[]{"android.permission.GET_ACCOUNTS"}, 11);
                } else {
                    account.attachContext(getContext());
                    applyAccountSelection(account, position, editable);
                }
            } else {
                applyAccountSelection(account, position, editable);
            }
        }
    }

    /**
     * Actually apply the account selection regardless of permission. Notifies the listener, marks
     * the account as selected in the list and records the selected email provider.
     *
     * @param account  The account selected.
     * @param position The position of the account selected in the list.
     * @param editable Flag forwarded to the listener together with the selected account.
     */
    private void applyAccountSelection(MailAccount account, int position, boolean editable) {
        callback.showAccount(account, editable);

        adapter.setSelectedId(adapter.getItemId(position));
        // The id is read back from the adapter at the same position, so selectedAccountId matches
        // what the list highlights.
        this.selectedAccountId = adapter.getItemId(position);

        EmailProvider emailProvider = EmailProvider.fromHost(account.getHost());
        PendingActionsManager.getCurrent().addAction(new PendingAction(PendingAction.ActionType.SELECT_EMAIL_PROVIDER, emailProvider.name()));
    }

    /**
     * Refresh the list footer depending on the number of email accounts
     */
    private void refreshFooter() {
        //show footer add account if accounts are below 10 and are supported
        //and in any other case remove it
        accountStore.open();
        int size = accountStore.getCount();
        accountStore.close();

        // Any footer is removed first, so the list ends with at most one footer: add-account under
        // 10 accounts, or the limit notice at 10 or more.
        removeFooter();
        if (size < 10 && DialogUtils.isAddAccountSupported()) {
            addAddAccountFooter();
        }

        // Under 10 accounts with add-account unsupported, or hidden by arguments, the list has no
        // footer at all.
        if (size >= 10 && listView.getFooterViewsCount() == 0) {
            addLimitFooter();
        }
    }

    private void removeFooter() {
        if (listView.getFooterViewsCount() > 0) {
            listView.removeFooterView(footerView);
            listView.invalidate();
            footerView = null;
        }
    }

    private void addAddAccountFooter() {
        Activity activity = getActivity();
        // The footer is added only when the fragment was created with showAddAccountOnList true;
        // the default false hides it for a missing key.
        if (activity != null && getArguments().getBoolean(KEY_SHOW_ADD_ACCOUNT, false) && listView.getFooterViewsCount() == 0) {
            //Make sure not adding more than one footer
            footerView = activity.getLayoutInflater().inflate(R.layout.add_account_footer, null);
            footerView.setOnClickListener(addAccountClickListener);
            listView.addFooterView(footerView);
            listView.invalidate();
        }
    }


    private void addLimitFooter() {
        Activity activity = getActivity();
        if (activity != null) {
            footerView = activity.getLayoutInflater().inflate(R.layout.list_email_account_footer_limit, null);
            footerView.setOnClickListener(null);
            listView.addFooterView(footerView);
            listView.invalidate();
        }
    }

    private void initViews() {
        listView = (ListView) getView().findViewById(R.id.email_list);
        listView.setOnItemLongClickListener(itemLongClickListener);
        listView.setOnItemClickListener(itemClickListener);
        listView.setFocusable(false);

        reloadAccounts();
        refreshFooter();
    }

    public void reloadAccounts() {
        // The footer is refreshed before the adapter is set, so the footer count reflects the
        // database even before the list content changes. initViews calls refreshFooter a second
        // time afterwards.
        refreshFooter();

        accountStore.open();
        List<MailAccount> accounts = accountStore.getAllEmailAccounts();
        accountStore.close();

        // This cast assumes getAllEmailAccounts returns an ArrayList and throws ClassCastException
        // for any other List.
        adapter = new EmailAccountAdapter(EprintApplication.getAppContext(), (ArrayList<MailAccount>) accounts);
        listView.setAdapter(adapter);
        // The selection is reapplied by id, so it survives the adapter being replaced, as long as
        // the item ids stay the same.
        adapter.setSelectedId(selectedAccountId);

        Intent intent = AnalyticsIntents.pageCountIntent(AnalyticsIntents.PageUrl.URL_EMAIL_ACCOUNTS.toString(), accounts.size());
        EprintApplication.getAppContext().startService(intent);
    }

    /**
     * Set the current id for the selected account.
     *
     * @param accountId The current account ID for selected account
     */
    public void setSelectedAccountId(long accountId) {
        this.selectedAccountId = accountId;
        adapter.setSelectedId(selectedAccountId);
    }

    /**
     * Automatically select the first account in the account list.
     */
    public void selectFirstAccount() {
        // This does nothing when the list is empty or not yet built; otherwise it selects position
        // 0 as editable.
        if (adapter != null && adapter.getCount() > 0) {
            accountsChanged = false;
            onAccountSelected(0, true);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The launch intent is copied into the add-account intent, so that activity receives the
        // same extras this screen was started with.
        launchIntent = getActivity().getIntent();
        if (savedInstanceState != null) {
            pendingSelection = savedInstanceState.getParcelable(STATE_PENDING_ACCOUNT);
            showRationale = savedInstanceState.getBoolean(STATE_SHOW_RATIONALE);
        }
        // Email is recorded as both the print source and the document source for later replay.
        PendingActionsManager.getCurrent().addAction(
                new PendingAction(PendingAction.ActionType.SELECT_PRINT_SOURCE,
                        JobCategory.EMAIL.name()));
        PendingActionsManager.getCurrent().addAction(
                new PendingAction(PendingAction.ActionType.SELECT_DOCUMENT_SOURCE,
                        JobCategory.EMAIL.name()));
        initViews();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //reload when the user add a new email account
        if (requestCode == 11 && resultCode == Activity.RESULT_OK) {
            reloadAccounts();
            // It is set after the reload so onResume, which runs after this callback, auto-selects
            // the first account of the refreshed list.
            accountsChanged = true;
            String title = data != null ? data.getStringExtra("com.hpeprint.intent.extra.EMAIL_TITLE_SELECTED") : null;
            Context context = getContext();
            if (title != null && context != null) {
                Toast.makeText(context, String.format(getResources().getString(R.string.cEmailAddedSuccesfully), title), Toast.LENGTH_SHORT).show();
            }
        }

        if (requestCode == REQUEST_EDIT_ACCOUNT && resultCode == Activity.RESULT_OK) {
            reloadAccounts();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // A fresh DAO is created on every attach; each use opens it and closes it again right
        // away.
        accountStore = new EmailAccountDao();

        // The callback is the parent fragment when nested, otherwise the hosting activity; either
        // must implement EmailAccountView.
        Object cb = getParentFragment();
        if (cb == null) {
            cb = activity;
        }

        try {
            callback = (EmailAccountView) cb;
        } catch (ClassCastException cce) {
            // The cast failure is re-thrown with the offending host named, to make the missing
            // interface obvious.
            throw new ClassCastException(cb.toString() + " must implement " + EmailAccountView.class.getName());
        }
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Capture the print source
        Intent refreshIntent = AnalyticsIntents.dimensionIntent(
                CustomDimension.SOURCE, AnalyticsIntents.AnalyticsSource.EMAIL.toString());
        getActivity().startService(refreshIntent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_email_accounts, container, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Request code 11 is shared on purpose: the GET_ACCOUNTS permission request in
        // onAccountSelected and the add-account launch both use 11, but they arrive through
        // different callbacks (onRequestPermissionsResult here, onActivityResult for the launch),
        // so the two never collide.
        if (requestCode == 11) {
            // Check if the permission was granted, so the pending account can be selected.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && pendingSelection != null) {
                int selectedPosition = pendingSelection.position;
                try {
                    // The position was captured before the permission prompt; if the list was
                    // reloaded in between it may point at a different account or be out of range,
                    // which the catch below only logs.
                    final MailAccount account = adapter.getAccount(selectedPosition);
                    account.attachContext(getContext());
                    // The editable flag stored with the pending selection is forwarded, so a
                    // permission-gated tap is reported the same as a direct tap.
                    applyAccountSelection(account, selectedPosition, pendingSelection.editable);
                } catch (Throwable e) {
                    Logger.error(TAG, "Error selecting account " + e.toString());
                }
            } else {
                // The settings dialog opens only when the rationale was not showable before the
                // request and still is not after it. This is the "don't ask again" / policy-denied
                // case, where the system dialog will not appear again. A first plain denial flips
                // requestAllowed to true and shows nothing.
                boolean requestAllowed = ActivityCompat.shouldShowRequestPermissionRationale(
                        activity, "android.permission.GET_ACCOUNTS");
                // Permission denied or no pending selection.
                if (!showRationale && !requestAllowed) {
                    //OS Denied the permission and we can show the permissions rationale screen.
                    PermissionSettingsDialog permDialog = PermissionSettingsDialog.newInstance(R.string.cAccessGetAccounts);
                    permDialog.show(getActivity().getFragmentManager(), TAG_PERMISSIONS);
                }
                showRationale = requestAllowed;
            }
            // The pending selection is dropped after every result for this request, granted or
            // not, so a later grant never replays an old tap.
            pendingSelection = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Dismiss the permissions dialog if the permission has been granted meanwhile.
        Fragment frag = getActivity().getFragmentManager().findFragmentByTag(TAG_PERMISSIONS);
        // A dialog left from before rotation or from the settings screen is dismissed once the
        // permission has been granted outside the app.
        if (frag instanceof PermissionSettingsDialog) {
            PermissionSettingsDialog dlg = (PermissionSettingsDialog) frag;
            if (PermissionHelper.checkPermission("android.permission.GET_ACCOUNTS")) {
                dlg.dismiss();
                frag = null;
            }
        } else {
            frag = null;
        }
        // If there is no rationale dialog showing
        if (frag == null && accountsChanged) {
            // Reset the changed state
            accountsChanged = false;
            // Auto-select the first account if there are any accounts
            selectFirstAccount();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values are saved only while a selection is pending; otherwise a restore leaves
        // showRationale false and pendingSelection null.
        if (pendingSelection != null) {
            outState.putParcelable(STATE_PENDING_ACCOUNT, pendingSelection);
            outState.putBoolean(STATE_SHOW_RATIONALE, showRationale);
        }

    }

    /**
     * Listener for the click on the add account footer. This will start the email providers
     * activity.
     */
    private View.OnClickListener addAccountClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            Intent i = new Intent(launchIntent);
            i.setComponent(
                    new ComponentName(EprintApplication.getAppContext(), EmailProvidersActivity.class));
            ActivityLauncher.startForResult(ListEmailAccountFragment.this, i, 11);
        }
    };

    /**
     * Listener to manage long click on the email accounts list. The clicked position is used to
     * display the options dialog.
     */
    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            Bundle args = new Bundle();
            MailAccount account = adapter.getAccount(position);
            // The dialog rebuilds a MailAccount with just its id to edit or delete it.
            args.putLong(KEY_EMAIL_ID, account.getId());
            args.putBoolean(KEY_EMAIL_EDITABLE,
                    account.getProvider() != EmailProvider.GMAIL_API);

            AccountOptionsDialogFragment mDialog = AccountOptionsDialogFragment.newInstance(args);
            mDialog.setCallback(callback);
            mDialog.setParentFragment(ListEmailAccountFragment.this);
            mDialog.show(getFragmentManager(), AccountOptionsDialogFragment.class.getName());
            return true;
        }
    };

    /**
     * Listener to manage click on the email accounts list. The clicked position is used to select
     * the account.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            onAccountSelected(position, false);
        }
    };

    /**
     * This Dialog Fragment will appear when user long click on any of the scanned accounts
     */
    public static class AccountOptionsDialogFragment extends DialogFragment {
        // Use this instance of the interface to deliver action events
        private EmailAccountView callback;
        private EmailAccountDao accountStore = new EmailAccountDao();

        private MailAccount account;
        private ListEmailAccountFragment parentFragment;
        private long emailId;

        /**
         * Create a new instance with the given arguments.
         */
        public static AccountOptionsDialogFragment newInstance(Bundle args) {
            AccountOptionsDialogFragment f = new AccountOptionsDialogFragment();
            f.setArguments(args);
            return f;
        }

        public void setParentFragment(ListEmailAccountFragment mainFragment) {
            this.parentFragment = mainFragment;

        }

        public void setCallback(EmailAccountView callback) {
            this.callback = callback;
        }

        @Override
        @NonNull
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            emailId = getArguments().getLong(KEY_EMAIL_ID);
            boolean editable = getArguments().getBoolean(KEY_EMAIL_EDITABLE);

            account = new MailAccount();
            account.setId(emailId); //needed to identify the account

            Intent intent = AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_EMAIL_EDIT_DELETE);
            EprintApplication.getAppContext().startService(intent);

            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            int iconsResId = editable ? R.array.emails_account_options : R.array.cloud_account_options;

            final CharSequence[] items = getResources().getTextArray(iconsResId);
            builder.setTitle(R.string.cOptions)
                    .setItems(items, new DialogInterface.OnClickListener() {
                        private final String editLabel = getResources().getString(R.string.cEdit);
                        private final String removeLabel = getResources().getString(R.string.cRemove);

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            CharSequence selected = items[which];
                            // The choice is matched by comparing label text with R.string.cEdit /
                            // cRemove, so the option arrays must contain exactly those strings or
                            // the tap does nothing.
                            if (selected.equals(editLabel)) {
                                Intent i = new Intent(getActivity().getIntent());
                                i.setClass(getActivity(), EmailAccountManagerActivity.class);
                                i.putExtra("com.hpeprint.intent.extra.EMAIL_MANAGER_ACCOUNT_MODE", 1);
                                i.putExtra("com.hpeprint.intent.extra.EMAIL_MANAGER_ACCOUNT_EDIT_ID", account.getId());
                                ActivityLauncher.launchForResult(parentFragment, i, REQUEST_EDIT_ACCOUNT);
                            } else if (selected.equals(removeLabel)) {
                                accountStore.open();
                                accountStore.deleteEmailAccount(account);
                                accountStore.close();
                                // parentFragment is set only through setParentFragment and is not
                                // restored after the dialog is recreated, so this relies on the
                                // dialog living in the same fragment instance that opened it.
                                parentFragment.reloadAccounts();

                                Intent intent = AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_EMAIL_DELETE_SUCCESS);
                                getActivity().startService(intent);

                                Toast.makeText(getActivity(), R.string.cEmailRemoved, Toast.LENGTH_LONG).show();

                                callback.onAccountRemoved(account);
                            }
                        }
                    });
            return builder.create();
        }


    }

    /**
     * Holder for an account selection waiting for the accounts permission.
     *
     */
    private static class SelectedAccountInfo implements Parcelable {

        final int position;
        final boolean editable;

        SelectedAccountInfo(int position, boolean editable) {
            this.position = position;
            this.editable = editable;
        }

        /**
         * The field order must match writeToParcel: the int position, then editable as one byte
         * where non-zero means true.
         */
        SelectedAccountInfo(Parcel in) {
            position = in.readInt();
            editable = in.readByte() != 0;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeInt(position);
            out.writeByte((byte) (editable ? 1 : 0));
        }

        public static final Creator<SelectedAccountInfo> CREATOR =
                new Creator<SelectedAccountInfo>() {

                    @Override
                    public SelectedAccountInfo createFromParcel(Parcel source) {
                        return new SelectedAccountInfo(source);
                    }

                    @Override
                    public SelectedAccountInfo[] newArray(int size) {
                        return new SelectedAccountInfo[size];
                    }
                };
    }

}
