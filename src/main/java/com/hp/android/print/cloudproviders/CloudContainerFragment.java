/*
 * Drives the cloud document tab by stacking child fragments in one container. The provider list
 * sits at the bottom. Above it go a root folder browser for the chosen account, a browser for each
 * opened folder, and finally a file preview. Each browser goes on the back stack under its
 * instance id, so callbacks from FolderBrowserFragment can pop back to any level by that id. The
 * host activity must implement PrintPreviewListener; it is notified after each push and controls
 * horizontal scrolling. Unlinking or removing an account tears down the folder stack rooted at
 * ROOT_FOLDER_TAG, and so does a reset broadcast, which is applied at the next onResume.
 */
package com.hp.android.print.cloudproviders;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.hp.android.print.EprintTabletMainActivity;
import com.hp.android.print.PrintPreviewListener;
import com.hp.android.print.R;
import com.hp.android.print.pendingactions.PendingAction;
import com.hp.android.print.pendingactions.PendingActionsManager;
import com.hp.android.print.file.FileActionListener;
import com.hp.android.print.file.FolderBrowserFragment;
import com.hp.android.print.homescreen.recent.cloud.RecentCloudFragment;
import com.hp.android.print.job.JobCategory;
import com.hp.android.print.preview.BasePreviewFragment;
import com.hp.android.print.preview.PrintPreviewFragment;
import com.hp.android.print.preview.photo.PhotoPreviewFragment;
import com.hp.android.print.preview.pdf.PdfPreviewFragment;
import com.hp.android.print.preview.render.RenderPreviewFragment;
import com.hp.android.print.utils.ActivityLauncher;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.print.utils.FileType;
import com.hp.android.print.utils.FileUtils;
import com.hp.eprint.utils.AndroidUtils;
import com.hp.eprint.views.PreviewBaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class CloudContainerFragment extends PreviewBaseActivity implements CloudListFragment.CloudListListener, FileActionListener {

    /**
     * Page name reported to the host in onActivityCreated.
     */
    public static final String CONTAINER_CLASS_NAME = CloudContainerFragment.class.getName();
    /**
     * The attached activity, cast in onAttach; it receives page-name, scroll and push
     * notifications.
     */
    private PrintPreviewListener hostCallbacks;
    /**
     * Serves as the root browser's fragment tag, back-stack name and instance id at once; popping
     * it inclusively removes every folder and preview stacked above it.
     */
    private static String ROOT_FOLDER_TAG = "RootFolder";
    /**
     * Account whose folders are shown; it is compared by reference in onAccountSelected, so
     * selecting the same instance again keeps the current stack.
     */
    private CloudAccount selectedSource;
    /**
     * Latest provider list, replaced on every showProviderList call.
     */
    private CloudListFragment providerList;
    /**
     * Kept so onDetach unregisters the receiver with the same activity used to register it.
     */
    private Activity hostActivity;
    /**
     * Tag and back-stack name of the preview fragment, looked up by getCurrentFragment.
     */
    private static final String PREVIEW_TAG = "Preview";

    /**
     * Set by ResetReceiver and consumed in onResume, so the stack is torn down only while the
     * fragment is resuming.
     */
    private boolean pendingReset = false;
    private ResetReceiver resetReceiver = new ResetReceiver();

    @Override
    public void onAccountUnlinked() {
        // Offers to relink the account: OK drops the folder stack and opens the provider's account
        // activity for a result, while Cancel returns to a fresh provider list.
        DialogUtils.createChoiceDialog(getActivity(), R.string.account_unlinked_title, R.string.account_unlinked_msg,
                R.string.cOK, R.string.cCancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // Removes the root browser and everything above it before relinking.
                        getChildFragmentManager().popBackStack(ROOT_FOLDER_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        Intent intent = new Intent(getContext(), selectedSource.provider.accountActivity);
                        // Request code 457 is matched in onActivityResult, which rebuilds the
                        // provider list on success.
                        ActivityLauncher.launchForResult(CloudContainerFragment.this, intent, 457);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // Cancel leaves no folder browser behind before the list is shown again.
                        clearFolderStack();
                        showProviderList();
                    }
                }).show();
    }

    @Override
    public void onAccountSelected(final CloudAccount account) {
        // Providers listed in RecentCloudFragment.SOURCES count as CLOUD jobs; any other provider
        // counts as CLOUD_SOCIAL.
        JobCategory jobCategory = Arrays.asList(RecentCloudFragment.SOURCES).contains(account.provider) ? JobCategory.CLOUD : JobCategory.CLOUD_SOCIAL;
        // Recorded on every selection, including a repeat of the current account.
        PendingActionsManager.getCurrent().addAction(new PendingAction(PendingAction.ActionType.SELECT_DOCUMENT_SOURCE, jobCategory.name()));
        // Reference comparison: only a different account object triggers a new root folder push.
        if (selectedSource != account) {
            selectedSource = account;
            // Queues the push on the current thread's message loop, so the fragment transactions
            // run after this callback returns instead of inside it.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    pushSourceFolder(account);
                }
            });
        }
    }

    @Override
    public void onErrorDismissed(FolderBrowserFragment fragment) {
        // Pops the failed browser's entry inclusively, leaving its parent on top.
        getChildFragmentManager().popBackStack(fragment.getInstanceId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public void onFolderOpened(FolderBrowserFragment parent, FolderBrowserFragment folderBrowserFragment) {
        // Flag 0 pops down to the parent but keeps it, so the opened folder's browser is stacked
        // right on top of it.
        getChildFragmentManager().popBackStackImmediate(parent.getInstanceId(), 0);
        // The new browser is added rather than replaced, and its back-stack name is its instance
        // id so later callbacks can pop to it.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
        transaction.addToBackStack(folderBrowserFragment.getInstanceId());
        transaction.add(R.id.cloud_container, folderBrowserFragment);
        transaction.commit();
        // Runs the commit now, so the host is notified only after the browser is in place.
        getChildFragmentManager().executePendingTransactions();
        // Every push in this class ends with this host call.
        hostCallbacks.onSettingsClicked();
    }

    @Override
    public void onFileSelected(FolderBrowserFragment parent, File file, Boolean ignored) {
        // Ignored unless the fragment is resumed with an account selected; selectedSource supplies
        // the provider name for the pending action.
        if (isResumed() && selectedSource != null) {
            // Keeps the parent but drops anything above it, so a preview left from an earlier file
            // is replaced.
            getChildFragmentManager().popBackStackImmediate(parent.getInstanceId(), 0);
            Uri fileUri = Uri.fromFile(file);
            FileType type = FileType.fromUri(fileUri);
            ArrayList<Uri> uriList = new ArrayList<Uri>();
            uriList.add(fileUri);
            // Image paths, matched by file name or by image URL check, get a photo preview.
            // Otherwise a PDF type gets the PDF preview and everything else gets the render
            // preview. For example, a non-image file whose FileType is PDF becomes a
            // PdfPreviewFragment.
            BasePreviewFragment fragment = FileUtils.isImageFile(file.getPath()) || AndroidUtils.isImageUrl(file.getPath()) ?
                    PhotoPreviewFragment.newInstance(uriList) :
                    type == FileType.PDF ? PdfPreviewFragment.createFromUri(fileUri) : RenderPreviewFragment.newInstance(fileUri);

            PendingActionsManager.getCurrent().addAction(new PendingAction(PendingAction.ActionType.OPEN_CLOUD_FILE, selectedSource.getProvider().name()));

            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
            // Using PREVIEW_TAG as both back-stack name and tag lets getCurrentFragment find the
            // preview.
            transaction.addToBackStack(PREVIEW_TAG);
            transaction.add(R.id.cloud_container, fragment, PREVIEW_TAG);
            transaction.commit();
            getChildFragmentManager().executePendingTransactions();
            hostCallbacks.onSettingsClicked();
        }
    }

    @Override
    public void onTitleChanged(CharSequence charSequence) {
        // We ignore this
    }

    @Override
    public void onModeChanged(boolean b) {
        // Passes the flag straight to the host's horizontal scrolling.
        hostCallbacks.setHorizontalScrollEnabled(b);
    }

    @Override
    public void onDismiss() {
        FragmentManager fm = getChildFragmentManager();
        // Reads the top entry, so the back stack must not be empty here.
        FragmentManager.BackStackEntry lastEntry = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1);
        // When dismissed at the root level, the whole folder stack goes and the provider list
        // returns. From deeper levels the stack is cut back to the root browser, which is then
        // refreshed.
        if (ROOT_FOLDER_TAG.equals(lastEntry.getName())) {
            clearFolderStack();
            showProviderList();
        } else {
            fm.popBackStackImmediate(ROOT_FOLDER_TAG, 0);
            ((FolderBrowserFragment) fm.findFragmentByTag(ROOT_FOLDER_TAG)).refresh();
        }
    }

    @Override
    public void onAccountRemoved(CloudAccount account) {
        // Matches by runtime class, not identity. Removing any account of the selected account's
        // class clears the folder stack, and so does any removal while nothing is selected.
        if (selectedSource == null || account.getClass().equals(selectedSource.getClass())) {
            getChildFragmentManager().popBackStackImmediate(ROOT_FOLDER_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    private void pushSourceFolder(final CloudAccount source) {
        // Removes any earlier root stack first, so at most one root browser exists.
        getChildFragmentManager().popBackStackImmediate(ROOT_FOLDER_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FolderBrowserFragment folderBrowserFragment = FolderBrowserFragment.newInstance(
                getString(source.getProvider().titleRes), null, source.getProvider());
        // Makes instance id, tag and back-stack name equal, which onDismiss and the folder
        // callbacks rely on when popping to the root.
        folderBrowserFragment.setInstanceId(ROOT_FOLDER_TAG);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // Added over the provider list rather than replacing it, so popping the root entry reveals
        // the list again.
        transaction.add(R.id.cloud_container, folderBrowserFragment, ROOT_FOLDER_TAG);
        transaction.addToBackStack(folderBrowserFragment.getInstanceId());
        transaction.commit();
        getChildFragmentManager().executePendingTransactions();
        hostCallbacks.onSettingsClicked();
    }

    @Override
    public void onFolderRefreshing(FolderBrowserFragment parent) {
        // Drops the browsers above the refreshing one while keeping it.
        getChildFragmentManager().popBackStack(parent.getInstanceId(), 0);
    }

    /**
     * Removes the root folder browser and every folder opened above it.
     */
    private void clearFolderStack() {
        getChildFragmentManager().popBackStackImmediate(ROOT_FOLDER_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    private void showProviderList() {
        // A new list is built on every call, with true passed to newInstance.
        providerList = CloudListFragment.newInstance(true);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // replace removes whatever fragments the container currently holds.
        transaction.replace(R.id.cloud_container, providerList, CloudListFragment.CLASS_NAME);
        // Allows the commit after the host has saved its state, as can happen when called from a
        // dialog click or from onActivityResult.
        transaction.commitAllowingStateLoss();
    }

    @Override
    protected PrintPreviewFragment getCurrentFragment() {
        // Null when no preview is stacked; a render preview is unwrapped to its active inner
        // fragment.
        Fragment preview = getChildFragmentManager().findFragmentByTag(PREVIEW_TAG);
        return (PrintPreviewFragment) (preview instanceof RenderPreviewFragment ? ((RenderPreviewFragment) preview).getActiveFragment() : preview);
    }

    @Override
    protected boolean canHandleBack() {
        // Cleared on each call and set only when the single remaining entry is about to be popped.
        EprintTabletMainActivity.exitPending = false;
        if (getChildFragmentManager().getBackStackEntryCount() == 1) {
            EprintTabletMainActivity.exitPending = true;
        }
        // False when the back stack is empty, leaving the back press to the caller.
        return getChildFragmentManager().popBackStackImmediate();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // On restore the child fragment manager recreates its own fragments, so the list is added
        // only on first creation.
        if (savedInstanceState == null) {
            showProviderList();
        }
        hostCallbacks.onPageNameChanged(CONTAINER_CLASS_NAME);
        hostCallbacks.setHorizontalScrollEnabled(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 457) {
            if (resultCode == Activity.RESULT_OK) {
                // On success the newly added provider is stored on the host activity's intent
                // under PROVIDER_ADDED_KEY before the list is rebuilt. Other results leave the
                // container as the unlink dialog left it.
                CloudProviderType provider = (CloudProviderType) data.getSerializableExtra("CLOUD_ADD_PROVIDER");
                getActivity().getIntent().putExtra(CloudListFragment.PROVIDER_ADDED_KEY, provider);
                showProviderList();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        hostActivity = activity;
        try {
            // The host must implement PrintPreviewListener; otherwise attaching fails with a
            // ClassCastException naming the activity.
            hostCallbacks = (PrintPreviewListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement " + PrintPreviewListener.class.getName());
        }
        // Listens for the reset action through the in-process LocalBroadcastManager.
        LocalBroadcastManager.getInstance(hostActivity).registerReceiver(resetReceiver, new IntentFilter("com.hpeprint.intent.action.RESET_CLOUD_DATA"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cloud_container, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LocalBroadcastManager.getInstance(hostActivity).unregisterReceiver(resetReceiver);
    }

    @Override
    public void onResume() {
        // A reset received while away is applied here, before super.onResume, by dropping the
        // whole folder stack.
        if (pendingReset) {
            pendingReset = false;
            getChildFragmentManager().popBackStackImmediate(ROOT_FOLDER_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        super.onResume();
    }

    private class ResetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only flags the reset; the stack is changed in the next onResume.
            pendingReset = true;
        }
    }
}
