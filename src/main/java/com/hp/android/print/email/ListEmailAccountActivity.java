/*
 * Hosts the account list fragment and acts as its EmailAccountView. Choosing an account launches
 * the message list with the account's address, provider and default folder. Folder and message
 * callbacks are left to the message list screen, and deleting or updating an account reloads the
 * list. The fragment must exist before onResumeFragments, which may select the first account once.
 */
package com.hp.android.print.email;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;

import com.hp.android.print.R;
import com.hp.android.print.email.callbacks.EmailAccountView;
import com.hp.android.print.email.gmail.Credentials;
import com.hp.android.print.email.gmail.EmailMessage;
import com.hp.android.print.email.gmail.MailAccount;
import com.hp.android.print.utils.ActivityLauncher;

/**
 * Phone screen listing the stored email accounts in a {@link ListEmailAccountFragment}. Choosing an
 * account opens its default folder in {@link ListEmailActivity}. Started with the extra
 * "recently_added", it opens the account that was just added.
 */
public class ListEmailAccountActivity extends FragmentActivity implements EmailAccountView {

    private ListEmailAccountFragment accountFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_email_accounts);

        // A fragment kept across recreation is found by its tag and reused; otherwise a new one is
        // added with commitNow, so it is attached by the time onResumeFragments calls it.
        accountFragment = (ListEmailAccountFragment) getSupportFragmentManager()
                .findFragmentByTag(ListEmailAccountFragment.TAG);
        if (accountFragment == null) {
            accountFragment = ListEmailAccountFragment.newInstance(true);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.email_account_list_container, accountFragment, ListEmailAccountFragment.TAG)
                    .commitNow();
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        if (getIntent().getBooleanExtra("recently_added", false)) {
            // The extra is removed so that later resumes with the same intent do not open the
            // account again.
            getIntent().removeExtra("recently_added");
            // The newest account is listed first.
            accountFragment.selectFirstAccount();
        }
    }

    @Override
    public void showAccount(MailAccount account, boolean skipMessage) {
        // The starting intent is copied so its extras also reach the message list.
        Intent intent = new Intent(getIntent());
        intent.setClass(this, ListEmailActivity.class);
        intent.putExtra("com.hpeprint.intent.extra.EMAIL_ADDRESS_SELECTED", account.getUsername());
        intent.putExtra("com.hpeprint.intent.extra.EMAIL_HOST_SELECTED", account.getProvider());
        intent.putExtra("com.hpeprint.intent.extra.FOLDER_SELECTED", new Credentials(account.getDefaultFolder()));
        ActivityLauncher.launch(this, intent);
    }

    @Override
    public void onFolderSelected(Credentials folder) {
        // folders are shown by ListEmailActivity
    }

    @Override
    public void onEmailSelected(EmailMessage message) {
        // messages are shown by ListEmailActivity
    }

    @Override
    public Credentials getSelectedFolder() {
        // This screen has no folder selection of its own.
        return null;
    }

    @Override
    public void onAccountDeleted(MailAccount account) {
        accountFragment.reloadAccounts();
    }

    @Override
    public void onAccountRemoved(MailAccount account) {
        // the account list reloads itself after a removal
    }

    @Override
    public void onAccountUpdated() {
        accountFragment.reloadAccounts();
    }

    @Override
    public void requestAccountAccess(MailAccount account) {
        // Asks the system for the GET_ACCOUNTS permission.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.GET_ACCOUNTS}, 11);
    }

    /**
     * Requests to disable interaction or show progress have no effect on this screen.
     */
    @Override
    public void setInteractionEnabled(boolean enabled) {
    }

    @Override
    public void setProgressVisible(boolean visible) {
    }
}
