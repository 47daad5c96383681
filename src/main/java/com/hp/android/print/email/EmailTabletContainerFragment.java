/*
 * Hosts the tablet email pane as one stack of child fragments: the account list at the bottom,
 * then the folder list for the chosen account, the email list for the chosen folder, the details
 * of the chosen email, and at most one print preview on top. Each selection callback pops the
 * stack back to the previous level's entry, adds a new fragment under a back stack name taken from
 * the selection (EmailFolderFragment.TAG, the folder's full name, the email's toString, or
 * TAG_EMAIL_PRINTABLE), and records the selection in a field. onBackPressed unwinds by those same
 * names in reverse order, so the recorded selections must match what was pushed. A local reset
 * broadcast only raises a flag, and the next onResume rebuilds the account list from scratch. The
 * host activity must implement OnContainerFragmentLoaded; it is told when the container loads and
 * is asked to scroll right after each push.
 */
package com.hp.android.print.email;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.hp.android.print.OnContainerFragmentLoaded;
import com.hp.android.print.R;
import com.hp.android.print.email.connection.Email;
import com.hp.android.print.email.connection.EmailAccount;
import com.hp.android.print.email.connection.FolderPojo;
import com.hp.android.print.email.listener.OnEmailOperation;
import com.hp.android.print.email.listener.OnEmailSearch;
import com.hp.android.print.email.listener.OnPrintableOperationsListener;
import com.hp.android.print.preview.PdfPreviewFragment;
import com.hp.android.print.preview.PrintPreview;
import com.hp.android.print.preview.RenderPreviewFragment;
import com.hp.android.print.preview.ShareContainerFragment;
import com.hp.android.print.utils.MimeType;
import com.hp.eprint.views.TabletContainer;

import java.util.ArrayList;

/**
 * This fragments manages the email navigation into accounts, folders and email
 * messages through a 4 fragment stack. User is able to navigate forward and
 * backward using a Container with all the fragments inside.
 */
public class EmailTabletContainerFragment extends TabletContainer implements OnEmailOperation, OnPrintableOperationsListener, RenderPreviewFragment.RenderPreviewCallback, OnEmailSearch {

    /**
     * Tag to identify the fragments reused in this container
     */
    public static final String TAG_EMAIL_PRINTABLE = "EmailPrintable";
    
    /**
     * Container global name
     */
    public static final String TAG = EmailTabletContainerFragment.class.getName();

    /**
     * Owner activity
     */
    private Activity mActivity;

    /**
     * Reference to the Email Account List fragment to use it directly outside this container
     */
    private ListEmailAccountFragment mEmailAccountListFragment;
    
    /**
     * Reference to the Folder List fragment to use it directly outside this container
     */
    private EmailFolderFragment mEmailFolderFragment;
    
    /**
     * Reference to the email currently selected
     */
    private Email mSelectedEmail;
    
    /**
     * Fragment manager reference
     */
    private FragmentManager mFragMannager;
    
    /**
     * Set in onAttach from the host activity; used to report loading and to request scrolling
     * after every fragment push.
     */
    private OnContainerFragmentLoaded onFragmentLoadedCallback;
    
    /**
     * A Folder POJO which is used to categorize the emails from the mail
     * server. Default is set to "Inbox".
     */
    public final FolderPojo DEFAULT_FOLDER = new FolderPojo("Inbox");

    /**
     * Its full name is both the back stack name and the fragment tag of the pushed email list.
     * onBackPressed sets it to null after popping that list, and account selection or removal
     * resets it to DEFAULT_FOLDER.
     */
    private FolderPojo mSelectedFolder = DEFAULT_FOLDER;

    /**
     * Reference to the email account selected
     */
    private EmailAccount mEmailAccount = null;

    /**
     * Reference to the list fragment on right side of screen
     */
    private ListEmailFragment mEmailListFrag = null;

    /**
     * Inner class to handle the email data reset broadcast
     */
    private class EmailResetReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only records the reset; the account list is rebuilt in the next onResume.
            mHasResetedAccounts = true;
        }
        
    }
    
    /**
     * Registered in onAttach and unregistered in onDetach.
     */
    private EmailResetReceiver mEmailResetReceiver = new EmailResetReceiver();
    private boolean mHasResetedAccounts = false;

    /**
     * Set from outside through setEmailRecentlyAdded and cleared after being acted on once in
     * onResume.
     */
    private boolean mEmailRecentlyAdded = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;

        try {
            // A host that does not implement the callback fails here, with a message naming the
            // required interface.
            onFragmentLoadedCallback = (OnContainerFragmentLoaded) activity;
        } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement " + OnContainerFragmentLoaded.class.getName());
        }

        // Goes through LocalBroadcastManager, so only reset intents sent through the same local
        // manager in this process reach the receiver.
        LocalBroadcastManager.getInstance(mActivity).registerReceiver(
                mEmailResetReceiver, new IntentFilter("com.hpeprint.intent.action.RESET_EMAIL_DATA"));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Uses the activity stored in onAttach, so it is the same manager instance the receiver
        // was registered with.
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(
                mEmailResetReceiver);
    }

    /**
     * Approach of backwards navigation into this container as an inner stack 
     * of each one of 4 fragments allowed (accounts, folders, emails, body). 
     */
    @Override
    public boolean onBackPressed() {
        // Levels are tried from the top down. Each pop is inclusive, removing the named entry and
        // everything above it, and returns false when no entry has that name, which moves on to
        // the next branch. Example with an account, folder and email open: the first back removes
        // the email details; the second cancels an active search, or else removes the email list;
        // the third removes the folder list; the fourth finds nothing and returns false.
        boolean handled = true;
        if (getChildFragmentManager().popBackStackImmediate(TAG_EMAIL_PRINTABLE,
                FragmentManager.POP_BACK_STACK_INCLUSIVE)) {

            // Do nothing

        } else if (mSelectedEmail != null 
                && mFragMannager.popBackStackImmediate(mSelectedEmail.toString(),
                        FragmentManager.POP_BACK_STACK_INCLUSIVE)) {
            
            mSelectedEmail = null;
            // Clears the highlighted row in the email list, since -1 matches no position.
            mEmailListFrag.setSelected(-1);
            
        } else if (mEmailListFrag != null 
                && isSearching()) {
            
            // Search is cancelled without popping, so the email list stays in place.
            mEmailListFrag.cancelSearch();
            
        } else if (mSelectedFolder != null 
                && mFragMannager.popBackStackImmediate(mSelectedFolder.getFullName(), 
                        FragmentManager.POP_BACK_STACK_INCLUSIVE)) {
            
            // The folder's email list is gone, so the folder list loses its highlight.
            mEmailFolderFragment.setSelected(-1);
            mSelectedFolder = null;
            
        } else if (mFragMannager.popBackStackImmediate(EmailFolderFragment.TAG,
                        FragmentManager.POP_BACK_STACK_INCLUSIVE)) {
            
            // Popping the folder level leaves only the account list, so the account selection is
            // cleared too.
            mEmailAccount = null;
            mEmailAccountListFragment.setSelected(-1L);
            
        } else {
            // The account list is never popped here; returning false leaves back handling to the
            // caller.
            handled = false;
        }
        
        return handled;
    }
    
    @Override
    public void onResume() {
        // Pops everything down to and including the account list entry, then pushes a fresh
        // account list. Clearing mEmailAccount makes the next onAccountSelect load folders even
        // for the account that was open before.
        if (mHasResetedAccounts) {
            // Email data was reset, so reload the account list from scratch
            mHasResetedAccounts = false;
            mEmailAccount = null;
            mFragMannager.popBackStackImmediate(ListEmailAccountFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            mEmailAccountListFragment = ListEmailAccountFragment.getInstance(true);
            FragmentTransaction transaction = mFragMannager.beginTransaction();
            transaction.addToBackStack(ListEmailAccountFragment.TAG);
            transaction.replace(R.id.email_container, mEmailAccountListFragment, ListEmailAccountFragment.TAG);
            transaction.commit();
        }
        // Runs after the reset block, so when both flags are set the newly created account list is
        // the one that opens the last added account.
        if (mEmailRecentlyAdded) {
            // User has just added a new Account
            mEmailAccountListFragment.openLastAddedEmail();
            mEmailRecentlyAdded = false;
        }
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.email_container, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Must be set before any selection callback runs, since every push and pop below goes
        // through it.
        mFragMannager = getChildFragmentManager();
        // A null bundle means a first creation, so the account list is pushed as the bottom entry.
        // On recreation the child manager restores its own fragments, and only the account and
        // folder list references are looked up again by tag.
        if (savedInstanceState == null) {
            // Protected against fragment backstack creation by reloading
            mEmailAccountListFragment = ListEmailAccountFragment.getInstance(true);
            FragmentTransaction transaction = mFragMannager.beginTransaction();
            transaction.addToBackStack(ListEmailAccountFragment.TAG);
            transaction.replace(R.id.email_container, mEmailAccountListFragment, ListEmailAccountFragment.TAG);
            transaction.commit();
        } else {
            mEmailAccountListFragment = (ListEmailAccountFragment) mFragMannager.findFragmentByTag(ListEmailAccountFragment.TAG);
            mEmailFolderFragment = (EmailFolderFragment) mFragMannager.findFragmentByTag(EmailFolderFragment.TAG);
        }
        // Reports the load to the host and turns horizontal scrolling on.
        onFragmentLoadedCallback.onFragmentLoaded(TAG);
        onFragmentLoadedCallback.setHorizontalScrollEnabled(true);
        super.onActivityCreated(savedInstanceState);
    }
    
    /**
     * Add account selected
     */
    @Override
    public void onAccountSelect(EmailAccount acc) {
        // Accounts are compared by their account string, so selecting the open account again does
        // nothing.
        if (mEmailAccount == null
                || !mEmailAccount.getAccount().equals(acc.getAccount())) {
            // Load the folders fragment into view
            mFragMannager.popBackStackImmediate(EmailFolderFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            mEmailFolderFragment = EmailFolderFragment.getInstance(acc.getAccount());
            FragmentTransaction transaction = mFragMannager.beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
            transaction.addToBackStack(EmailFolderFragment.TAG);
            // Added rather than replaced, so the account list stays in the container underneath
            // and is visible again when this entry is popped.
            transaction.add(R.id.email_container, mEmailFolderFragment, EmailFolderFragment.TAG);
            transaction.commit();
            // Runs the commit now, so the folder fragment is already attached when the scroll is
            // requested and when later calls search by tag.
            mFragMannager.executePendingTransactions();
            onFragmentLoadedCallback.scrollRightLater();            
            mEmailAccount = acc;
            // each time a user selects a email account, reset the selected folder to Inbox 
            mSelectedFolder = DEFAULT_FOLDER;
        }
    }

    /**
     * Add folder selected
     */
    @Override
    public void onFolderSelect(FolderPojo folder) {
        // Does nothing without an open account or when a fragment tagged with this folder's full
        // name already exists, as happens when the shown folder is selected again.
        if (mEmailAccount != null
                && mFragMannager.findFragmentByTag(folder.getFullName()) == null) {
            if (mSelectedFolder != null) {
                // Removes the previous folder's email list together with any details or preview
                // above it; if no entry has that name, nothing is popped.
                mFragMannager.popBackStackImmediate(mSelectedFolder.getFullName(),
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            
            // Load the email fragment into view
            mEmailListFrag = ListEmailFragment.getInstance(mEmailAccount.getAccount(), folder, true, null);
            
            FragmentTransaction transaction = mFragMannager.beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
            transaction.addToBackStack(folder.getFullName());
            transaction.add(R.id.email_container, mEmailListFrag, folder.getFullName());
            transaction.commit();
            mFragMannager.executePendingTransactions();
            onFragmentLoadedCallback.scrollRightLater();            
            mSelectedFolder = folder;
            // Email count changes reported by the list are passed on to the folder list so its
            // counter for that folder updates.
            mEmailListFrag.setOnEmailCountChangeListener(new ListEmailFragment.OnEmailCountChangeListener() {
                @Override
                public void onEmailCountChange(FolderPojo folder, int count) {
                    mEmailFolderFragment.updateFolderCounter(folder, count);
                }
            });
        }
    }

    @Override
    public FolderPojo getSelectedFolder() {
        return mSelectedFolder;
    }
    
    @Override
    public void onEmailSelect(Email email) {
        // Ignored without an open account or when details for this email, tagged by its toString,
        // are already shown.
        if (mEmailAccount != null
                && mFragMannager.findFragmentByTag(email.toString()) == null) {

            if (mSelectedEmail != null) {
                mFragMannager.popBackStackImmediate(mSelectedEmail.toString(),
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

            // The details fragment gets the current folder's name and the account string; this
            // needs mSelectedFolder to be set.
            EmailDetailsFragment fragment = EmailDetailsFragment.getInstance(
                    email, mSelectedFolder.getName(), mEmailAccount.getAccount());

            FragmentTransaction transaction = mFragMannager.beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
            transaction.addToBackStack(email.toString());
            transaction.add(R.id.email_container, fragment, email.toString());
            transaction.commit();
            mFragMannager.executePendingTransactions();
            onFragmentLoadedCallback.scrollRightLater();            
            mSelectedEmail = email;
        }
    }

    @Override
    public void onBodyEmailReadyToPrint(ArrayList<Uri> filePaths) {
        // Drops any preview already on top, so at most one preview is stacked.
        getChildFragmentManager().popBackStackImmediate(TAG_EMAIL_PRINTABLE,
                FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // put file paths info to parent activity intent [for preview & print ]
        Intent intent = mActivity.getIntent();
        intent.putParcelableArrayListExtra("org.ralvino.intent.extra.DATA_ARRAY", filePaths);

        // Shows the rendered body files as a preview on top of the email details.
        EmailBodyPreviewFragment printPreviewFragment = EmailBodyPreviewFragment.newInstance(filePaths);

        FragmentTransaction fts = getChildFragmentManager().beginTransaction();
        fts.addToBackStack(TAG_EMAIL_PRINTABLE);
        fts.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
        fts.add(R.id.email_container, printPreviewFragment, TAG_EMAIL_PRINTABLE);
        fts.commit();
        getChildFragmentManager().executePendingTransactions();
        onFragmentLoadedCallback.scrollRightLater();      
    }

    @Override
    public void onDownloadFile(Uri fileUri, MimeType mimeType) {
        Intent intent = mActivity.getIntent();
        // Removes any existing preview before the downloaded file's preview is pushed.
        getChildFragmentManager().popBackStackImmediate(TAG_EMAIL_PRINTABLE,
                FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction fts = getChildFragmentManager().beginTransaction();

        // The single downloaded file is wrapped in a one-item list because the intent extra and
        // the preview factory both take a list.
        ArrayList<Uri> urlPath = new ArrayList<Uri>();
        urlPath.add(fileUri);
        intent.putParcelableArrayListExtra("org.ralvino.intent.extra.DATA_ARRAY", urlPath);

        // Pick the preview fragment matching the downloaded file's type
        PrintPreview printPreviewFragment = ShareContainerFragment.getFragmentFromFileType(urlPath, fileUri);

        fts.addToBackStack(TAG_EMAIL_PRINTABLE);
        fts.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
        fts.add(R.id.email_container, printPreviewFragment, TAG_EMAIL_PRINTABLE);
        fts.commit();
        getChildFragmentManager().executePendingTransactions();
        onFragmentLoadedCallback.scrollRightLater();      
    }
    
    @Override
    public void onRenderComplete(ArrayList<Uri> filePath, String originalDocumentName) {
        // Replaces whatever preview is on top with a PDF preview of the rendered files; unlike the
        // other pushes, no slide animation is set.
        getChildFragmentManager().popBackStackImmediate(TAG_EMAIL_PRINTABLE,
                FragmentManager.POP_BACK_STACK_INCLUSIVE);
        PdfPreviewFragment printPreviewFragment =
                PdfPreviewFragment.newInstance(filePath, false, originalDocumentName);
        FragmentTransaction fts = getChildFragmentManager().beginTransaction();
        fts.addToBackStack(TAG_EMAIL_PRINTABLE);
        fts.add(R.id.email_container, printPreviewFragment, TAG_EMAIL_PRINTABLE);
        fts.commit();
        getChildFragmentManager().executePendingTransactions();
        onFragmentLoadedCallback.scrollRightLater();      
    }
    
    @Override
    public void setHorizontalScrollEnabled(boolean value) {
        // Forwards straight to the host.
        onFragmentLoadedCallback.setHorizontalScrollEnabled(value);
    }
    
    public void setEmailRecentlyAdded(boolean isRecentlyAdded) {
        mEmailRecentlyAdded = isRecentlyAdded;
    }
    
    @Override
    public void loadFoldersList() {
        // Do nothing
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Asks the host to scroll right again after a configuration change such as rotation.
        onFragmentLoadedCallback.scrollRightLater();      
    }
    
    @Override
    public void onAccountRemoved(EmailAccount acc) {
        // Acts only when the removed account is the open one, matched by id; popping the folder
        // entry clears folders, emails, details and preview, leaving just the account list.
        if (mEmailAccount != null
                && mEmailAccount.getId() == acc.getId()) {
            mFragMannager.popBackStackImmediate(EmailFolderFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            mFragMannager.executePendingTransactions();
            mEmailAccount = null;
            mSelectedEmail = null;
            mSelectedFolder = DEFAULT_FOLDER;
        }
    }

    @Override
    public void onAccountEdit() {
        // Do nothing
    }

    @Override
    public Boolean isSearching() {
        // Search counts as active only when the search cancel view exists, has been laid out with
        // a non-zero width and is shown. Needs the view to be created, since getView() is
        // dereferenced.
        View vwCancel = getView().findViewById(R.id.search_email_cancel);
        return (vwCancel != null && vwCancel.getWidth() != 0 && vwCancel.isShown()) ? true : false;
    }

    @Override
    public void cleanUpFilterSelection() {
        // Restores all four filter buttons to the unselected colour and background;
        // selectDefaultFilterOption then highlights the "all" button.
        int filters[] = { R.id.search_filter_all, R.id.search_filter_to, R.id.search_filter_from, R.id.search_filter_subject };
        for (int vw : filters) {
            Button tv = (Button) getView().findViewById(vw);
            tv.setTextColor(getResources().getColor(R.color.eprint_gray2));
            tv.setBackgroundResource(R.drawable.background_action_bar);
        }
    }

    @Override
    public View getCancelView() {
        return getView().findViewById(R.id.search_email_cancel);
    }

    @Override
    public EditText getSearchView() {
        return (EditText) getView().findViewById(R.id.search_email_str);
    }

    @Override
    public LinearLayout getFilterOptionsView() {
        return (LinearLayout)getView().findViewById(R.id.search_filter_options);
    }

    @Override
    public void selectDefaultFilterOption() {
        Button tv = (Button) getView().findViewById(R.id.search_filter_all);
        tv.setTextColor(Color.WHITE);
        tv.setBackgroundResource(R.color.unified_font_blue);
    }

    @Override
    public void setSearchButtonEnabled(Boolean isSuccess) {
    }
}
