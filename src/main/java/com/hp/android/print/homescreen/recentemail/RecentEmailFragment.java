/*
 * Shows recent emails from every stored mail account on the home screen. loadData reads the
 * accounts from the database and either shows an add-account prompt or starts a RecentEmailLoader.
 * hasChangedProviders reports whether the stored accounts differ from those last loaded. Tapping
 * an email saves it to storage, queues pending actions and opens a preview or details screen,
 * keeping the saved path so the file can be deleted when the activity finishes. Tapping an
 * attachment downloads it in the background and passes the file to selectFile.
 */
package com.hp.android.print.homescreen.recentemail;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.hp.android.print.R;
import com.hp.android.print.pendingactions.PendingAction;
import com.hp.android.print.pendingactions.PendingActionsManager;
import com.hp.android.print.email.EmailAccountManagerActivity;
import com.hp.android.print.email.EmailDetailsActivity;
import com.hp.android.print.email.EmailProvidersActivity;
import com.hp.android.print.email.FolderDownloadTask;
import com.hp.android.print.email.db.EmailAccountDao;
import com.hp.android.print.email.gmail.AttachmentInfo;
import com.hp.android.print.email.gmail.EmailMessage;
import com.hp.android.print.email.gmail.EmailStorage;
import com.hp.android.print.email.gmail.MailAccount;
import com.hp.android.print.homescreen.recent.EntityAdapter;
import com.hp.android.print.homescreen.recent.ErrorEntity;
import com.hp.android.print.homescreen.recent.FailureReason;
import com.hp.android.print.homescreen.recent.RemoteEntityAdapter;
import com.hp.android.print.homescreen.recentfiles.RecentFragmentBase;
import com.hp.android.print.job.JobCategory;
import com.hp.android.print.preview.share.ShareFilesPreviewActivity;
import com.hp.android.print.utils.ActivityLauncher;
import com.hp.android.print.utils.DialogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RecentEmailFragment extends RecentFragmentBase<EmailItem, MailAccount> {

    public static final String TAG = RecentEmailFragment.class.getName();

    /**
     * Set in onAttach and used for the toast shown when an account cannot open attachments.
     */
    private Context context;

    /**
     * Accounts used by the last loadData. It is null until then, so hasChangedProviders reports a
     * change before the first load.
     */
    private Set<MailAccount> selectedAccounts = null;

    /**
     * Path returned by EmailStorage for the email last opened from this list. onDestroy deletes it
     * once the activity is finishing.
     */
    private String pendingFilePath;

    /**
     * The download runs on the shared thread-pool executor with info as its only parameter. On
     * success the downloaded file is selected as an email job; on failure nothing happens.
     */
    private void openAttachment(EmailMessage message, AttachmentInfo info) {
        FolderDownloadTask.DownloadCallback callback = new FolderDownloadTask.DownloadCallback() {

            @Override
            public void onDownloadFailed() {
            }

            @Override
            public void onDownloadSucceeded(File attachedFile) {
                selectFile(attachedFile.getPath(), JobCategory.EMAIL);
            }
        };

        new FolderDownloadTask(getContext(), message, callback).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR, info);
    }

    @Override
    protected String getTitle() {
        return getString(R.string.cRecentEmails);
    }

    @Override
    protected List<View> createExtraViews(LayoutInflater inflater) {
        List<View> result = new ArrayList<View>();
        result.add(buildAddMessageView(inflater));
        return result;
    }

    @Override
    protected void onAccountUnlinked(ErrorEntity<MailAccount> entry) {
        // Opens the account manager for the account whose row failed, passing that account's id
        // under the edit-id extra together with the mode extra.
        Intent intent = new Intent(getActivity(), EmailAccountManagerActivity.class);
        intent.putExtra("com.hpeprint.intent.extra.EMAIL_MANAGER_ACCOUNT_MODE", 1);
        intent.putExtra("com.hpeprint.intent.extra.EMAIL_MANAGER_ACCOUNT_EDIT_ID",
                entry.getValue().getId());

        ActivityLauncher.launch(getActivity(), intent);

    }

    @Override
    protected void loadData() {
        // The dao is opened before the try, and the finally block closes it on every path,
        // including the early return when there are no accounts.
        EmailAccountDao dao = new EmailAccountDao();
        dao.open();
        selectedAccounts = new HashSet<MailAccount>(dao.getAllEmailAccounts());
        try {
            // With no accounts, only the add-account prompt is shown and the adapter is emptied;
            // no loader is started.
            if (selectedAccounts.isEmpty()) {
                showChildView(R.id.recent_mail_add_msg);
                clearAdapter();
                return;
            }
            showLoading();
            showRecentView();
            // Any previous loader is cancelled first, so its tasks are marked cancelled and
            // deliver nothing into the new load.
            if (collector != null) {
                collector.cancel();
            }
            // The accounts come from a HashSet, so each distinct account gets exactly one loader
            // task.
            collector = new RecentEmailLoader(selectedAccounts.toArray(new MailAccount[selectedAccounts.size()]));
            collector.load(this);
        } finally {
            dao.close();
        }
    }

    @Override
    protected boolean hasChangedProviders() {
        EmailAccountDao dao = new EmailAccountDao();
        dao.open();
        // Set equality relies on MailAccount's equals and hashCode, so order doesn't matter.
        // Before the first load selectedAccounts is null, and the method returns true.
        Set<MailAccount> current = new HashSet<MailAccount>(dao.getAllEmailAccounts());
        dao.close();
        return !current.equals(selectedAccounts);
    }

    @Override
    protected RemoteEntityAdapter<EmailItem, MailAccount> createRemoteAdapter() {
        RecentEmailAdapter adapter = new RecentEmailAdapter();
        // Attachments open only for providers that support them; other providers get a toast. This
        // matches the dimmed attachment rows drawn by the adapter.
        adapter.setClickListener(new AttachmentClickListener() {
            @Override
            public void onAttachmentClicked(AttachmentInfo info, EmailItem item) {
                if (item.getAccount().supportsAttachments()) {
                    openAttachment(item.getMessage(), info);
                } else {
                    Toast.makeText(context,
                            getString(R.string.cUnableToOpenAttachment),
                            Toast.LENGTH_LONG).show();
                }
            }
        });
        // RecentEmailAdapter declares setClickListener only for AttachmentClickListener, so this
        // call goes to an inherited overload that handles taps on the whole item.
        adapter.setClickListener(new EntityAdapter.OnItemClickListener<EmailItem>() {
            @Override
            public void onItemClick(EmailItem entity) {
                Intent intent = new Intent();
                // Tablets open the email details screen; other devices open the share preview.
                Class<?> cls = DialogUtils.isTablet() ? EmailDetailsActivity.class
                        : ShareFilesPreviewActivity.class;
                intent.setComponent(new ComponentName(getActivity(), cls));
                intent.putExtra("AUTO_RENDER_BODY", true);
                EmailMessage message = entity.getMessage();
                // The storage key joins the simple names of the host activity and this fragment,
                // or uses the fragment's name alone when no activity is attached.
                String key = getActivity() != null ? getActivity().getClass().getSimpleName()
                        + getClass().getSimpleName() : getClass().getSimpleName();
                String path = EmailStorage.saveSelectedEmail(getContext(), intent, key, message);
                // If saving fails and path is null, nothing is queued or launched. On success,
                // three pending actions record the print source, the document source and the
                // provider before the screen opens.
                if (path != null) {
                    intent.putExtra("com.hpeprint.intent.extra.EMAIL_HOST_SELECTED",
                            entity.getAccount());
                    PendingActionsManager.getCurrent().addAction(
                            new PendingAction(PendingAction.ActionType.SELECT_PRINT_SOURCE,
                                    JobCategory.EMAIL.name()));
                    PendingActionsManager.getCurrent().addAction(
                            new PendingAction(PendingAction.ActionType.SELECT_DOCUMENT_SOURCE,
                                    JobCategory.EMAIL.name()));
                    PendingActionsManager.getCurrent().addAction(
                            new PendingAction(PendingAction.ActionType.SELECT_EMAIL_PROVIDER,
                                    entity.getAccount().name()));
                    ActivityLauncher.launch(getActivity(), intent);
                    // Stored only after a successful save, so onDestroy deletes the file only when
                    // one was created.
                    pendingFilePath = path;
                }
            }
        });
        return adapter;
    }

    @Override
    protected String getNoFilesMessage() {
        return getString(R.string.cErrorNoRecentEmail);
    }

    private View buildAddMessageView(final LayoutInflater inflate) {
        View zone = inflate.inflate(R.layout.recent_email_add_message,
                null);
        Button button = (Button) zone.findViewById(R.id.button_add);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity().getIntent());
                intent.setComponent(new ComponentName(getActivity(), EmailProvidersActivity.class));
                // A copy of the host activity's intent is redirected to the provider list and
                // started for a result with request code 11.
                ActivityLauncher.launchForResult(RecentEmailFragment.this, intent, 11);
            }

        });
        return zone;
    }

    @Override
    public void onAttach(Context activity) {
        context = activity;
        super.onAttach(activity);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The saved email is deleted only while the fragment is still added and its activity is
        // finishing. A destroy while the activity isn't finishing keeps both the file and the
        // path.
        if (pendingFilePath != null && isAdded()) {
            if (getActivity() != null && getActivity().isFinishing()) {
                EmailStorage.deleteEmailFile(pendingFilePath);
                pendingFilePath = null;
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only a load that is still pending is cancelled, and it is recorded as ABORTED. A
        // finished load is left as it is.
        if (collector != null && collector.isPending()) {
            collector.cancel();
            setFailure(FailureReason.ABORTED);
        }
    }
}
