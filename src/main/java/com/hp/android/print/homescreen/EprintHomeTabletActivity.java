/*
 * Routes tablet home-screen choices to the right screen. Each open method copies launchIntent,
 * adds a "StartFragment" extra naming the fragment to show, and points the copy at
 * EprintTabletMainActivity. When no cloud providers or email accounts are saved yet, it instead
 * opens the matching add screen for a result. onActivityResult turns a RESULT_OK from those add
 * screens (request codes 3 and 11) into the same main-activity launch with extra details.
 * onFileSelected sends a chosen file to the share preview, and onCreate forwards to job history
 * when the starting intent carries that flag.
 */
package com.hp.android.print.homescreen;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.hp.android.print.EprintTabletMainActivity;
import com.hp.android.print.R;
import com.hp.android.print.cloudproviders.CloudAddActivity;
import com.hp.android.print.cloudproviders.CloudContainerFragment;
import com.hp.android.print.cloudproviders.CloudListFragment;
import com.hp.android.print.cloudproviders.CloudManager;
import com.hp.android.print.cloudproviders.CloudProviderType;
import com.hp.android.print.email.EmailAccountsFragment;
import com.hp.android.print.email.EmailProvidersActivity;
import com.hp.android.print.email.db.EmailAccountDao;
import com.hp.android.print.file.FileBrowserFragment;
import com.hp.android.print.gallery.GalleryFragment;
import com.hp.android.print.job.JobHistoryActivity;
import com.hp.android.print.preview.share.ShareFilesPreviewActivity;
import com.hp.android.print.utils.ActivityLauncher;
import com.hp.android.print.utils.Logger;
import com.hp.android.print.webbrowser.WebBrowserContainerFragment;

import java.io.File;
import java.util.ArrayList;

public class EprintHomeTabletActivity extends EprintHomeActivity {

    private static final String TAG = EprintHomeTabletActivity.class.getName();

    @Override
    public void onFileSelected(File file) {
        // The preview expects a list of Uris, so the single chosen file is wrapped as a
        // one-element list.
        ArrayList<Uri> uriList = new ArrayList<>();
        uriList.add(Uri.fromFile(file));

        // Starts from the activity's own incoming intent rather than launchIntent, so its extras
        // travel to the preview; the "StartFragment" extra is then dropped so no fragment choice
        // carried by that intent reaches the preview.
        final Intent previewIntent = new Intent(getIntent());
        previewIntent.setClass(this, ShareFilesPreviewActivity.class);
        previewIntent.removeExtra("StartFragment");
        previewIntent.putParcelableArrayListExtra("org.ralvino.intent.extra.DATA_ARRAY", uriList);

        ActivityLauncher.launch(this, previewIntent);
    }

    @Override
    void openFiles() {
        Logger.info(TAG, "Entering FILE...");
        final Intent fileIntent = new Intent(launchIntent);
        fileIntent.putExtra("StartFragment", FileBrowserFragment.TAG);
        fileIntent.setComponent(new ComponentName(this, EprintTabletMainActivity.class));

        ActivityLauncher.launchActivity(this, fileIntent);
    }

    @Override
    void openPhotos() {
        Logger.info(TAG, "Entering IMAGES...");
        final Intent galleryIntent = new Intent(launchIntent);
        galleryIntent.putExtra("StartFragment", GalleryFragment.TAG);
        galleryIntent.setComponent(new ComponentName(this, EprintTabletMainActivity.class));

        ActivityLauncher.launchActivity(this, galleryIntent);
    }

    @Override
    void openWeb() {
        Logger.info(TAG, "Entering WEB...");
        final Intent webIntent = new Intent(launchIntent);
        webIntent.putExtra("StartFragment", WebBrowserContainerFragment.TAG);
        webIntent.setComponent(new ComponentName(this, EprintTabletMainActivity.class));

        ActivityLauncher.launchActivity(this, webIntent);
    }

    @Override
    void openCloud() {
        Logger.info(TAG, "Entering CLOUD...");
        // Saved providers decide the path: with none, the user must add one first and the list
        // opens only after that screen reports success.
        final boolean hasProviders = CloudManager.getInstance().hasSavedProviders();
        final Intent cloudIntent = new Intent(launchIntent);
        if(!hasProviders) {
            cloudIntent.setComponent(new ComponentName(this, CloudAddActivity.class));
            // Request code 3 is the value onActivityResult matches to reopen the cloud list once a
            // provider has been added.
            ActivityLauncher.launchActivityForResult(this, cloudIntent, 3);
            return;
        }

        cloudIntent.putExtra("StartFragment", CloudContainerFragment.CONTAINER_CLASS_NAME);
        cloudIntent.setComponent(new ComponentName(this, EprintTabletMainActivity.class));
        ActivityLauncher.launchActivity(this, cloudIntent);
    }

    @Override
    void openEmail() {
        Logger.info(TAG, "Entering EMAIL...");

        // The DAO is opened only long enough to read the account count and is closed before any
        // activity is launched.
        final EmailAccountDao emailAccountDao = new EmailAccountDao();
        emailAccountDao.open();
        final int numEmailAccounts = emailAccountDao.getCount();
        emailAccountDao.close();

        final Intent emailIntent = new Intent(launchIntent);
        if (numEmailAccounts > 0) {
            emailIntent.putExtra("StartFragment", EmailAccountsFragment.CLASS_NAME);
            // Clears any "recently added" flag inherited from launchIntent; that flag is set to
            // true only by the onActivityResult path after a new account is added.
            emailIntent.removeExtra("email_recently_added");
            emailIntent.setComponent(new ComponentName(this, EprintTabletMainActivity.class));
            ActivityLauncher.launchActivity(this, emailIntent);
        }
        else{
            emailIntent.setComponent(new ComponentName(this, EmailProvidersActivity.class));
            // Request code 11 is matched in onActivityResult to open the accounts list after an
            // account is added.
            ActivityLauncher.launchActivityForResult(this, emailIntent, 11);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results fall through without launching anything.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 11) {
                final Intent emailIntent = new Intent(launchIntent);
                emailIntent.putExtra("StartFragment", EmailAccountsFragment.CLASS_NAME);
                emailIntent.putExtra("email_recently_added", true);
                emailIntent.setComponent(new ComponentName(this, EprintTabletMainActivity.class));
                // The toast needs both a result intent and the selected title extra; without them
                // the accounts list still opens, just with no toast.
                final String emailTitle = data !=  null ? data.getStringExtra("com.hpeprint.intent.extra.EMAIL_TITLE_SELECTED") : null;
                if (emailTitle != null) {
                    Toast.makeText(
                            this,
                            String.format(getResources().getString(R.string.cEmailAddedSuccesfully), emailTitle),
                            Toast.LENGTH_SHORT)
                            .show();
                }
                ActivityLauncher.launchActivity(this, emailIntent);
            } else if (requestCode == 3) {
                final Intent cloudIntent = new Intent(launchIntent);
                cloudIntent.putExtra("StartFragment", CloudContainerFragment.CONTAINER_CLASS_NAME);
                // The added provider type is read from the result and passed on under
                // PROVIDER_ADDED_KEY, so the list fragment can tell which provider was just added.
                final CloudProviderType cloudProviderType = (CloudProviderType) data.getSerializableExtra("CLOUD_ADD_PROVIDER");
                cloudIntent.setComponent(new ComponentName(this, EprintTabletMainActivity.class));
                cloudIntent.putExtra(CloudListFragment.PROVIDER_ADDED_KEY, cloudProviderType);
                ActivityLauncher.launchActivity(this, cloudIntent);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.info(TAG, "Running on a tablet");

        if (getIntent().getBooleanExtra("OPEN_HISTORY_SCREEN", false)) {
            // The flag is removed from the activity's own intent object, so later reads of
            // getIntent() in this activity, such as the copy made in onFileSelected, no longer
            // carry it.
            getIntent().removeExtra("OPEN_HISTORY_SCREEN");
            final Intent openHistoryIntent = new Intent(launchIntent);
            openHistoryIntent.setComponent(new ComponentName(this, JobHistoryActivity.class));
            ActivityLauncher.launchActivity(this, openHistoryIntent);
        }
    }
}
