/*
 * Phone home screen that opens each source by launching its activity with a copy of the launch
 * intent, and turns a picked file into a print intent. Cloud and email choose between an add
 * screen, launched for result with codes 3 and 11, and a list screen, depending on whether
 * providers or accounts are saved. onActivityResult then forwards a successful add to the matching
 * list screen. onCreate adds DialogUtils initialization after the shared setup.
 */
package com.hp.android.print.homescreen;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.hp.android.print.R;
import com.hp.android.print.cloudproviders.CloudAddActivity;
import com.hp.android.print.cloudproviders.CloudListActivity;
import com.hp.android.print.cloudproviders.CloudListFragment;
import com.hp.android.print.cloudproviders.CloudManager;
import com.hp.android.print.cloudproviders.CloudProviderType;
import com.hp.android.print.email.EmailProvidersActivity;
import com.hp.android.print.email.ListEmailAccountActivity;
import com.hp.android.print.email.db.EmailAccountDao;
import com.hp.android.print.file.FileBrowser;
import com.hp.android.print.gallery.AlbumGalleryList;
import com.hp.android.print.utils.ActivityLauncher;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.print.utils.FileType;
import com.hp.android.print.utils.FileUtils;
import com.hp.android.print.utils.Logger;
import com.hp.android.print.webbrowser.WebBrowserActivity;

import java.io.File;
import java.util.ArrayList;

public class EprintHomePhoneActivity extends EprintHomeActivity {

    private static final String TAG = EprintHomePhoneActivity.class.getName();

    /**
     * The MIME type comes from the file extension; a null file gives a null name, and an unknown
     * type is logged and the file dropped before any intent is built.
     */
    @Override
    public void onFileSelected(File which) {
        String fileName = (which != null) ? which.getName() : null;
        FileType type = FileType.fromExtension(FileUtils.getExtension(fileName));
        if (type == null) {
            Logger.error(TAG, "Can't determine mime type for " + (fileName != null ? fileName : "null"));
            return;
        }

        ArrayList<Uri> uris = new ArrayList<>();
        Uri uri = Uri.fromFile(which);
        uris.add(uri);

        Intent newIntent = new Intent(getIntent());
        // Clears the component copied from the launching intent, so the copy no longer targets the
        // activity that started the home screen.
        newIntent.setComponent(null);
        newIntent.setAction("org.ralvino.intent.action.PRINT");
        if (type != null) {
            newIntent.setType(type.getMimeType());
        }
        // A one-element URI list under the DATA_ARRAY extra carries the single picked file.
        newIntent.putParcelableArrayListExtra("org.ralvino.intent.extra.DATA_ARRAY", uris);

        ActivityLauncher.launchPrint(this, newIntent);
    }

    @Override
    void openFiles() {
        Logger.info(TAG, "Entering FILE...");

        Intent intent = new Intent(launchIntent);
        intent.setComponent(new ComponentName(this, FileBrowser.class));
        ActivityLauncher.launch(this, intent);
    }

    @Override
    void openPhotos() {
        Logger.info(TAG, "Entering PHOTO...");

        Intent intent = new Intent(launchIntent);
        intent.setComponent(new ComponentName(this, AlbumGalleryList.class));
        ActivityLauncher.launch(this, intent);
    }

    @Override
    void openWeb() {
        Logger.info(TAG, "Entering WEB...");

        Intent intent = new Intent(launchIntent);
        intent.setComponent(new ComponentName(this, WebBrowserActivity.class));
        ActivityLauncher.launch(this, intent);
    }

    /**
     * With no saved providers the add screen opens, otherwise the list; both use request code 3,
     * which onActivityResult turns into opening the list with the added provider.
     */
    @Override
    void openCloud() {
        Logger.info(TAG, "Entering CLOUD...");

        boolean hasProvider = CloudManager.getInstance().hasSavedProviders();
        Intent intent = new Intent(launchIntent);
        if (!hasProvider) {
            intent.setComponent(new ComponentName(this, CloudAddActivity.class));
        } else {
            intent.setComponent(new ComponentName(this, CloudListActivity.class));
        }
        ActivityLauncher.launchForResult(this, intent, 3);
    }

    @Override
    void openEmail() {
        Logger.info(TAG, "Entering EMAIL...");

        // The DAO is opened only to count accounts and is closed before anything is launched.
        EmailAccountDao emailAccountDao = new EmailAccountDao();
        emailAccountDao.open();
        int count = emailAccountDao.getCount();
        emailAccountDao.close();

        // Like the other sources, this intent carries the launch extras on to the email screens.
        final Intent intent = new Intent(launchIntent);

        // With at least one account the list opens directly; with none the providers screen opens
        // for result 11.
        if (count > 0) {
            intent.setComponent(new ComponentName(this, ListEmailAccountActivity.class));
            ActivityLauncher.launch(this, intent);
        } else {
            intent.setComponent(new ComponentName(this, EmailProvidersActivity.class));
            ActivityLauncher.launchForResult(this, intent, 11);
        }
    }

    /**
     * The base call runs first so the consent check still applies; only RESULT_OK is handled. Code
     * 11 opens the account list with recently_added and toasts the returned title when there is
     * one, and code 3 opens the cloud list with the provider type from CLOUD_ADD_PROVIDER.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 11) {
                Logger.info(TAG, "Starting the ListEmailAccountActivity");
                Intent intent = new Intent(launchIntent);
                intent.setClass(this, ListEmailAccountActivity.class);
                intent.putExtra("recently_added", true);
                ActivityLauncher.launch(this, intent);

                String emailTitle = data != null ? data.getStringExtra("com.hpeprint.intent.extra.EMAIL_TITLE_SELECTED") : null;
                if (emailTitle != null) {
                    Toast.makeText(this, String.format(getResources().getString(R.string.cEmailAddedSuccesfully), emailTitle), Toast.LENGTH_SHORT).show();
                }
            } else if (requestCode == 3) {
                Intent intent = new Intent(launchIntent);
                intent.setComponent(new ComponentName(this, CloudListActivity.class));
                CloudProviderType type = (CloudProviderType) data.getSerializableExtra("CLOUD_ADD_PROVIDER");
                intent.putExtra(CloudListFragment.PROVIDER_ADDED_KEY, type);

                ActivityLauncher.launch(this, intent);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs after the base onCreate, so the shared layout, buttons and fragments already exist.
        DialogUtils.initialize(this);
    }
}
