/*
 * Browses the folders of one cloud account, passed as a serialized CloudAccount in
 * EXTRA_CLOUD_ACCOUNT. The root FolderBrowserFragment is tagged EXTRA_ROOT_FOLDER, and each opened
 * folder replaces the current one on the back stack. onDismiss unwinds that stack and refreshes
 * the root. Selecting a non-empty file sends it out in a print intent built from the launch
 * intent. An unlinked account closes the screen with RESULT_CODE_DONE so the caller can offer to
 * relink.
 */
package com.hp.android.print.cloudproviders;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.hp.android.print.R;
import com.hp.android.print.nfc.NfcHelper;
import com.hp.android.print.file.FileActionListener;
import com.hp.android.print.file.FolderBrowserFragment;
import com.hp.android.print.utils.ActivityLauncher;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.print.utils.FileType;
import com.hp.android.print.utils.FileUtils;
import com.hp.android.services.analytics.AnalyticsIntents;

import java.io.File;
import java.util.ArrayList;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Content browser for the cloud providers. Allows to navigate the contents and
 * select a file to print. Selecting a file calls the printing workflow.
 */
public class CloudContentListActivity extends FragmentActivity implements FileActionListener {

    public static String EXTRA_CLOUD_ACCOUNT = "CLOUD_ACCOUNT";
    /**
     * Also used as the root fragment's tag, which onDismiss looks up.
     */
    public static String EXTRA_ROOT_FOLDER = "ROOT_FOLDER";

    /**
     * Custom result code that CloudListActivity checks to start its relink prompt.
     */
    public static int RESULT_CODE_DONE = 1234;

    private Intent intent;
    private NfcHelper nfcHelper;
    private TextView titleView;

    @Override
    public void onAccountUnlinked() {
        // Returns the launch intent, which still carries the account.
        setResult(RESULT_CODE_DONE, intent);
        finish();
    }

    @Override
    public void onErrorDismissed(FolderBrowserFragment fragment) {
        //noop
    }

    @Override
    public void onFolderOpened(FolderBrowserFragment oldFragment, FolderBrowserFragment newFragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Adding to the back stack lets Back return to the parent folder.
        transaction.addToBackStack(null);
        transaction.replace(R.id.fragment_content, newFragment);
        transaction.commit();
    }

    @Override
    public void onFileSelected(FolderBrowserFragment fragment, File file, Boolean openFile) {
        // File.length() is 0 for a missing file as well as an empty one, so both take the error
        // branch.
        if (file != null && file.length() > 0) {
            FileType type = FileType.fromExtension(FileUtils.extractFileExtension(file.getName()));
            // Copies the launching intent's extras. Clearing the component below drops any
            // explicit target, so the custom print action resolves through intent filters instead.
            Intent printIntent = new Intent(getIntent());

            ArrayList<Uri> dataUris = new ArrayList<>();
            dataUris.add(Uri.fromFile(file));

            printIntent.setComponent(null);
            printIntent.setAction("org.ralvino.intent.action.PRINT");
            // The MIME type comes from the file extension via FileType.
            printIntent.setType(type.getMimeType());
            printIntent.putParcelableArrayListExtra("org.ralvino.intent.extra.DATA_ARRAY", dataUris);

            ActivityLauncher.launch(this, printIntent);

        } else {
            startService(AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_PREVIEW_ERROR_INVALID));
            DialogUtils.showMessageDialog(this, R.string.cOops, getString(R.string.cErrorFileInvalid), null);
        }
    }

    @Override
    public void onTitleChanged(CharSequence message) {
        titleView.setText(message);
    }

    @Override
    public void onModeChanged(boolean selectionMode) {
        //noop
    }

    @Override
    protected void attachBaseContext(Context baseContext) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(baseContext));
    }

    @Override
    public void onDismiss() {
        // With back stack entries, each is popped immediately so the root fragment is back in
        // place before the tag lookup. For example, two nested folders give two pops and then a
        // refresh of the root. With no entries this acts as Back.
        int entries = getSupportFragmentManager().getBackStackEntryCount();
        if (entries > 0) {
            while (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStackImmediate();
            }
            ((FolderBrowserFragment) getSupportFragmentManager().findFragmentByTag(EXTRA_ROOT_FOLDER)).refresh();
        } else {
            onBackPressed();
        }
    }

    @Override
    public void onFolderRefreshing(FolderBrowserFragment fragment) {
        //noop
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cloud_content_list_activity);
        DialogUtils.initialize(this);
        intent = getIntent();
        nfcHelper = new NfcHelper(this);

        titleView = (TextView) this.findViewById(R.id.txt_app_title);

        // The title view doubles as a back button.
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        CloudAccount account = (CloudAccount) intent.getSerializableExtra(EXTRA_CLOUD_ACCOUNT);
        // The root fragment is labelled with the provider's title, and its second argument is
        // null.
        FolderBrowserFragment fragment = FolderBrowserFragment.newInstance(getString(account.getProvider().titleRes), null, account.getProvider());


        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Runs on every onCreate, so after recreation the restored root fragment is replaced by a
        // new one under the same tag.
        fragmentTransaction.replace(R.id.fragment_content, fragment, EXTRA_ROOT_FOLDER);
        fragmentTransaction.commit();


    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // NFC intents arriving here only prompt the user to pick content, and are ignored while
        // NfcHelper reports a task running.
        if (!NfcHelper.isNfcPerformingTask() && nfcHelper.parseNfcIntent(intent) != null) {
            Toast.makeText(this, R.string.cNFCSelectContent, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        nfcHelper.nfcOnPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        nfcHelper.nfcOnResume();
    }

}
