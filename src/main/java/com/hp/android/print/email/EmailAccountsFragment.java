/*
 * Runs a stacked email-browsing flow inside R.id.email_container using the child fragment manager:
 * account list, then folder list, then message list, then email details, then a preview stacked
 * under TAG. Each level is added with its tag as its back-stack name. Picking a new item at the
 * same level first pops the old entry inclusively, which also removes everything above it.
 * selectedAccount, currentFolder and selectedItem track what is on the stack, and canHandleBack
 * pops one level per back press. Reset broadcasts, account updates and pages that arrive while the
 * fragment is not resumed are held in fields and applied in onResume.
 */
package com.hp.android.print.email;

import android.Manifest;
import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.hp.android.print.PrintPreviewListener;
import com.hp.android.print.R;
import com.hp.android.print.email.callbacks.AttachmentListener;
import com.hp.android.print.email.callbacks.EmailAccountView;
import com.hp.android.print.email.callbacks.EmailFormView;
import com.hp.android.print.email.gmail.Credentials;
import com.hp.android.print.email.gmail.EmailMessage;
import com.hp.android.print.email.gmail.EmailStorage;
import com.hp.android.print.email.gmail.MailAccount;
import com.hp.android.print.preview.PrintPreviewFragment;
import com.hp.android.print.preview.job.JobDetails;
import com.hp.android.print.preview.pdf.PdfPreviewFragment;
import com.hp.android.print.preview.render.JobDetailsListener;
import com.hp.android.print.preview.share.FilePreviewFragment;
import com.hp.android.print.utils.FileType;
import com.hp.eprint.views.PreviewBaseActivity;

import java.util.ArrayList;

public class EmailAccountsFragment extends PreviewBaseActivity implements EmailAccountView, EmailFormView, AttachmentListener, JobDetailsListener {
    public static final String TAG="EmailPrintable";
    public static final String CLASS_NAME = EmailAccountsFragment.class.getName();
    private ArrayList<Uri> pendingUris;
    private FragmentManager fragmentManager;
    private ListEmailAccountFragment accountFragment;
    private FolderListFragment accountDetailFragment;
    private Credentials currentFolder = null;
    private MailAccount selectedAccount = null;
    private EmailMessage selectedItem;
    private SearchFragment messageListFragment = null;
    private PrintPreviewListener listener;
    /**
     * Token attached to delayed showAccount actions, so onDetach can cancel just those actions.
     */
    private static final Object DELAY_TOKEN= "AccountSelectioDelay";
    private Handler handler;
    @SuppressWarnings("FieldCanBeLocal")
    private ResetReceiver resetReceiver = new ResetReceiver();
    /**
     * Set by ResetReceiver and applied in onResume, where the account list is rebuilt by fragment
     * transactions.
     */
    private boolean resetPending = false;
    private boolean refreshPending = false;
    /**
     * Name of the cache file holding the message currently open; clearSelection deletes it.
     */
    private String tempFileName;

    private Activity activity;

    /**
     * Only sets a flag; all rebuilding is deferred to onResume.
     */
    private class ResetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            resetPending = true;
        }
    }

    /**
     * Deletes the cached file before dropping its name, because once the name is cleared the file
     * can no longer be found.
     */
    private void clearSelection(){
        EmailStorage.deleteEmailFile(tempFileName);
        tempFileName = null;
        selectedItem = null;
    }

    /**
     * Reports whether the search is open. The cancel view counts only when it is shown and has
     * been laid out with a nonzero width. canHandleBack uses this to close the search before it
     * pops any level.
     */
    @Override
    public Boolean isChecked() {
        View v = getView().findViewById(R.id.search_email_cancel);
        if(v != null) {
            if(v.getWidth() != 0 && v.isShown()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onAttachmentReady(Uri uri, FileType fileType) {
        Intent intent = activity.getIntent();
        // Removes any preview already stacked under TAG, so only one preview sits on top.
        getChildFragmentManager().popBackStackImmediate(TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ArrayList<Uri> arrayList = new ArrayList<>();
        arrayList.add(uri);
        // The single attachment is also placed on the host activity's intent, under the same
        // data-array extra that onPagesReady fills.
        intent.putParcelableArrayListExtra("org.ralvino.intent.extra.DATA_ARRAY", arrayList);
        PrintPreviewFragment printableFragment = FilePreviewFragment.createPreviewFragment(arrayList, uri);

        ft.addToBackStack(TAG);
        ft.setCustomAnimations(R.anim.slide_left,R.anim.slide_right);
        ft.add(R.id.email_container, printableFragment, TAG);
        ft.commit();
        // Runs the add at once, so the preview exists before the listener is told.
        getChildFragmentManager().executePendingTransactions();
        listener.onSettingsClicked();
    }


    @Override
    public void onEmailSelected(EmailMessage emailMessage) {

        // A message is ignored when no account is selected. The message's toString() is its tag
        // and back-stack name. Reselecting a message that is already shown does nothing, while a
        // new message first pops the previous message's details.
        if(selectedAccount != null) {
            Fragment emailDetailsFragment = fragmentManager.findFragmentByTag(emailMessage.toString());
            if(emailDetailsFragment == null) {
                if(selectedItem!=null){
                    fragmentManager.popBackStackImmediate(selectedItem.toString(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
                String prefix;
                // The cache file prefix is the host activity's simple class name followed by this
                // class's name. For a host named MainActivity it would be
                // MainActivityEmailAccountsFragment. When detached, the prefix is only this
                // fragment's name.
                if(getActivity()!=null){
                    prefix=getActivity().getClass().getSimpleName()+getClass().getSimpleName();
                }else{
                    prefix=getClass().getSimpleName();
                }
                tempFileName = EmailStorage.saveEmailToCache(getContext(),prefix, emailMessage);
                selectedItem = emailMessage;
                EmailDetailsFragment fragment = EmailDetailsFragment.newInstance(tempFileName, selectedAccount.getProvider(), false);
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_left,R.anim.slide_right);
                transaction.addToBackStack(emailMessage.toString());
                transaction.add(R.id.email_container, fragment, emailMessage.toString());
                transaction.commit();

                fragmentManager.executePendingTransactions();
                listener.onSettingsClicked();
            }
        }
    }



    @Override
    public void onAccountRemoved(MailAccount account) {
        // Only close the folder list when the removed account is the one being shown.
        if (selectedAccount != null && selectedAccount.getId() == account.getId()) {
            onAccountDeleted(account);
        }
    }

    @Override
    public void setChecked(Boolean check) {

    }

    @Override
    public void showAccount(final MailAccount account, boolean animate) {
        Runnable action = new Runnable() {
            @Override
            public void run() {
                // The same username means the account is already shown, so nothing is rebuilt.
                if (selectedAccount != null && selectedAccount.getUsername().equals(account.getUsername())) {
                    return;
                }
                // Popping the folder list inclusively also removes any message list and email
                // details added above it.
                fragmentManager.popBackStackImmediate(FolderListFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                accountDetailFragment = FolderListFragment.newInstance(account.getUsername());
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.slide_left,R.anim.slide_right);
                fragmentTransaction.addToBackStack(FolderListFragment.TAG);
                fragmentTransaction.add(R.id.email_container, accountDetailFragment, FolderListFragment.TAG);
                fragmentTransaction.commit();

                fragmentManager.executePendingTransactions();
                listener.onSettingsClicked();
                selectedAccount = account;
                // currentFolder starts at the account's default folder even though no message list
                // for it is stacked. A later pop by that name then finds nothing and returns
                // false.
                currentFolder = new Credentials(account.getDefaultFolder());
            }
        };
        // When animating, the switch runs 100 ms later on the handler under DELAY_TOKEN. With no
        // handler (after onDetach) it runs immediately.
        if(animate && handler != null) {
            handler.postAtTime(action, DELAY_TOKEN, SystemClock.uptimeMillis() + 100);
        } else {
            action.run();
        }
    }

    @Override
    public void onFolderSelected(Credentials folder) {
        // Each folder's getPassword() value serves as the tag and back-stack name of its message
        // list. Selecting the folder already shown does nothing. Otherwise the previous folder's
        // list, and any email details above it, are popped first.
        if(selectedAccount != null) {
            Fragment fragment = fragmentManager.findFragmentByTag(folder.getPassword());
            if(fragment == null) {
                if(currentFolder != null){
                    fragmentManager.popBackStackImmediate(currentFolder.getPassword(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
                messageListFragment = SearchFragment.newInstance(selectedAccount.getUsername(), folder, true,null);
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_left,R.anim.slide_right);
                transaction.addToBackStack(folder.getPassword());
                transaction.add(R.id.email_container, messageListFragment, folder.getPassword());
                transaction.commit();
                fragmentManager.executePendingTransactions();
                listener.onSettingsClicked();
                currentFolder = folder;
                // Message counts reported by the list are forwarded to the folder list, so
                // accountDetailFragment must already have been set by showAccount.
                messageListFragment.setSelectionListener(new SearchFragment.FolderSelectListener() {
                    @Override
                    public void onFolderSelected(Credentials reportedFolder, int count) {
                        accountDetailFragment.updateFolderCount(reportedFolder,count);
                    }
                });

            }
        }
    }

    @Override
    public void showJobDetails(JobDetails jobDetails) {
        // Same top-of-stack replacement as onAttachmentReady, here for a PDF job and without
        // animation.
        getChildFragmentManager().popBackStackImmediate(TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        PdfPreviewFragment printableFragment = PdfPreviewFragment.newInstance(jobDetails);

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.addToBackStack(TAG);
        ft.add(R.id.email_container, printableFragment, TAG);
        ft.commit();
        getChildFragmentManager().executePendingTransactions();
        listener.onSettingsClicked();
    }

    @Override
    public void onPagesReady(ArrayList<Uri> uris) {
        // Fragment transactions are only committed while the fragment is resumed. Otherwise a copy
        // of the URIs is kept for onResume to replay, and a null list is dropped.
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            getChildFragmentManager().popBackStackImmediate(TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            activity.getIntent().putParcelableArrayListExtra("org.ralvino.intent.extra.DATA_ARRAY", uris);
            EmailPreviewFragment printableFragment = EmailPreviewFragment.newInstance2(uris);

            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.addToBackStack(TAG);
            ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
            ft.add(R.id.email_container, printableFragment, TAG);
            ft.commit();
            getChildFragmentManager().executePendingTransactions();
            listener.onSettingsClicked();
        } else if(uris != null){
            pendingUris = new ArrayList<>(uris);
        }
    }

    @Override
    public void setSwipeEnabled(boolean enabled) {
    }

    @Override
    public void setProgressVisible(boolean show) {
        // Progress visibility is passed straight to the listener's horizontal scroll flag. For
        // example, setInteractionEnabled(false) gives show = true, so scrolling is enabled.
        listener.setHorizontalScrollEnabled(show);
    }

    @Override
    public void clearFields() {
        // Resets the four search filter buttons to gray text on the action bar background;
        // validate then highlights only the "all" filter. Both methods need the fragment's view to
        // exist.
        final int fields[] = new int[]{R.id.search_filter_all,
                                       R.id.search_filter_to,
                                       R.id.search_filter_from,
                                       R.id.search_filter_subject,
                                       };

        for(int fieldId : fields) {
            final Button button = (Button) getView().findViewById(fieldId);
            button.setTextColor(getResources().getColor(R.color.eprint_gray2));
            button.setBackgroundResource(R.drawable.background_action_bar);
        }
    }

    public void onSearchCleared() {

    }

    @Override
    public void onAccountDeleted(MailAccount account) {
        // Pops the folder list and everything above it, then drops the cached message, folder and
        // account selection.
        fragmentManager.popBackStackImmediate(FolderListFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager.executePendingTransactions();
        clearSelection();
        currentFolder = null;
        selectedAccount = null;
    }

    @Override
    public void onAccountUpdated() {
        // Only flags the refresh; onResume then asks the account list to select its first account.
        setRefreshPending(true);
    }

    @Override
    public void requestAccountAccess(MailAccount account) {
        // Asks for GET_ACCOUNTS with request code 11.
        requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, 11);
    }

    @Override
    public void setInteractionEnabled(boolean enabled) {
        setProgressVisible(!enabled);
    }

    public void setRefreshPending(boolean pending) {
        this.refreshPending = pending;
    }

    @Override
    protected PrintPreviewFragment getCurrentFragment() {
        // Returns null when no preview is stacked under TAG.
        Fragment f = getChildFragmentManager().findFragmentByTag(TAG);
        return (PrintPreviewFragment) f;
    } /**
     * Check if this fragment can handle back action with some of its own inner fragments. Each fragment in the hierarchy of {@link PreviewBaseActivity}
     * must handle it's own back clicks and pass it alonge if needed.
     * @return true if this fragment handled the back click.
     */

    @Override
    protected boolean canHandleBack() {
        // Here we return from email detail page to listing, from listing back to account details, and from account details back to accounts.
        if (!getChildFragmentManager().popBackStackImmediate(TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE)) {
            // Each branch pops one level, topmost first. popBackStackImmediate returns false when
            // no entry has that name, so a missing level falls through to the next check. This
            // branch closes the email details and clears the message list's highlighted position.
            if (selectedItem != null && fragmentManager.popBackStackImmediate(selectedItem.toString(), FragmentManager.POP_BACK_STACK_INCLUSIVE)) {
                clearSelection();
                messageListFragment.setPosition(-1);
            } else if (messageListFragment != null && isChecked()) {
                messageListFragment.closeSearch();
            } else if (currentFolder != null &&  fragmentManager.popBackStackImmediate(currentFolder.getPassword(), FragmentManager.POP_BACK_STACK_INCLUSIVE)) {
                accountDetailFragment.setSelectedIndex(-1);
                currentFolder = null;
            } else if (fragmentManager.popBackStackImmediate(FolderListFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE)) {
                selectedAccount = null;
                if (accountFragment != null) {
                    accountFragment.setSelectedAccountId(-1);
                }
            } else {
                // Nothing is left to pop, so the back press is left to the caller.
                return false;
            }
        }
        // We handled it.
        return true;
    }


    @Override
    public View getCancelView() {
        return getView().findViewById(R.id.search_email_cancel);
    }

    @Override
    public EditText getSearchField() {
        return(EditText) getView().findViewById(R.id.search);
    }

    @Override
    public LinearLayout getContainerLayout() {
        return (LinearLayout) getView().findViewById(R.id.search_filter_options);
    }

    @Override
    public void validate() {
        final Button button = (Button) getView().findViewById(R.id.search_filter_all);
        button.setTextColor(Color.WHITE);
        button.setBackgroundResource(R.color.unified_font_blue);
    }

    @Override
    public Credentials getSelectedFolder() {
        return currentFolder;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // fragmentManager is only assigned here, so the callbacks that use it need this to have
        // run. An account list found by its tag, such as one restored with the child fragments, is
        // reused so the stack is not duplicated.
        fragmentManager = getChildFragmentManager();
        accountFragment = (ListEmailAccountFragment) fragmentManager.findFragmentByTag(ListEmailAccountFragment.TAG);
        if (accountFragment == null) {
            accountFragment = ListEmailAccountFragment.newInstance(true);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // The account list is the bottom back-stack entry; onResume's reset pops it by this
            // name and rebuilds it.
            fragmentTransaction.addToBackStack(ListEmailAccountFragment.TAG);
            fragmentTransaction.replace(R.id.email_container, accountFragment, ListEmailAccountFragment.TAG);
            fragmentTransaction.commit();
        }
        listener.onPageNameChanged(CLASS_NAME);
        listener.setHorizontalScrollEnabled(true);
        super.onActivityCreated(savedInstanceState);
    }



    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        try {
            // The host activity must implement PrintPreviewListener, since the navigation steps
            // report to it.
            listener = (PrintPreviewListener) activity;
        }catch(ClassCastException e){
            throw new ClassCastException(activity.toString() + " must implement " + PrintPreviewListener.class.getName());
        }

        // The handler binds to the thread running onAttach and drives both the delayed account
        // switch and the replay of pending pages.
        handler = new Handler();
        LocalBroadcastManager.getInstance(this.activity).registerReceiver(resetReceiver, new IntentFilter("com.hpeprint.intent.action.RESET_EMAIL_DATA"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.email_container, container, false);
    }

    @Override
    public void onDestroy() {
        // Only a real removal or a finishing activity deletes the cached message, so the file
        // survives a recreation.
        if (isRemoving() || getActivity().isFinishing()) {
            clearSelection();
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(resetReceiver);
        if(handler != null) {
            // Drops delayed account switches. With handler set to null, later showAccount calls
            // run at once and onResume skips the replay.
            handler.removeCallbacksAndMessages(DELAY_TOKEN);
            handler = null;
        }
    }

    @Override
    public void onResume() {
        // A reset broadcast arrived: rebuild the account list.
        if(resetPending) {
            resetPending = false;
            // Popping the account list inclusively empties the whole stack before a fresh list
            // replaces it.
            fragmentManager.popBackStackImmediate(ListEmailAccountFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            clearSelection();
            currentFolder = null;
            selectedAccount = null;
            accountFragment = ListEmailAccountFragment.newInstance(true);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.addToBackStack(ListEmailAccountFragment.TAG);
            fragmentTransaction.replace(R.id.email_container, accountFragment, ListEmailAccountFragment.TAG);
            fragmentTransaction.commit();
        }

        // Runs after any reset, so in that case it acts on the newly created list.
        if(refreshPending) {
            accountFragment.selectFirstAccount();
            refreshPending = false;
        }
        super.onResume();
        if(pendingUris != null && !pendingUris.isEmpty() && handler != null) {
            final ArrayList<Uri> pending = pendingUris;
            // Cleared before posting, so the same pages are not replayed twice. The post runs
            // after onResume has returned, when the lifecycle reports RESUMED, so onPagesReady
            // shows the pages instead of storing them again.
            pendingUris = null;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onPagesReady(pending);
                }
            });
        }
    }




}
