/*
 * Lists the emails of one account folder, hosting a SearchFragment that does the listing and
 * searching, and lets the user switch folders and filter searches. onCreate reads the address,
 * host and folder from the launching intent, binds the views, places the fragment with a null
 * search term and connects the search field's text watcher to it. Folders load through a
 * FolderListTask, and the folders button only becomes usable once onAccountsLoaded delivers them.
 * The top bar toggles between a title bar and a search bar, and back closes search before it
 * leaves. Picking an email saves it through EmailStorage and opens EmailDetailsActivity, and the
 * saved file is deleted once the activity finishes.
 */
package com.hp.android.print.email;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hp.android.print.R;
import com.hp.android.print.nfc.NfcHelper;
import com.hp.android.print.email.callbacks.EmailAccountView;
import com.hp.android.print.email.callbacks.EmailFormView;
import com.hp.android.print.email.callbacks.EmailListCallback;
import com.hp.android.print.email.gmail.Credentials;
import com.hp.android.print.email.gmail.EmailMessage;
import com.hp.android.print.email.gmail.EmailStorage;
import com.hp.android.print.email.gmail.MailAccount;
import com.hp.android.print.utils.ActivityLauncher;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.services.analytics.AnalyticsIntents;
import com.hp.eprint.utils.AndroidUtils;

import java.util.ArrayList;

import javax.mail.search.SearchTerm;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ListEmailActivity extends FragmentActivity implements View.OnClickListener, EmailListCallback, EmailAccountView, EmailFormView {

    public static final String SEARCH_ACTIVITY_TAG = "search_activity";
    public static final String ALL_ACTIVITY_TAG = "all_activity";
    public static final String FROM_ACTIVITY_TAG = "from_activity";
    public static final String TO_ACTIVITY_TAG = "to_activity";
    public static final String SUBJECT_ACTIVITY_TAG = "subject_activity";


    /**
     * These alpha values are set together with setEnabled, so a disabled button also looks dimmed.
     */
    private final float DISABLED_ALPHA = 0.5f;
    private final float ENABLED_ALPHA = 1.0f;

    private LinearLayout defaultActionBar;
    private ImageButton foldersButton;
    private EditText searchField;
    private TextView titleView;

    /**
     * This is overwritten in onCreate from the intent, and becomes null if that extra is absent.
     */
    private String emailAddress = "";
    /**
     * Holds the path of the last saved email, which onDestroy deletes only when the activity is
     * finishing.
     */
    private String attachmentPath;
    private EmailProvider selectedHost;
    private Credentials selectedFolder;
    /**
     * Starts out empty so that setInteractionEnabled can call isEmpty before any folders have
     * loaded.
     */
    private ArrayList<Credentials> folderList = new ArrayList<Credentials>();
    private RelativeLayout searchActionBar;
    private LinearLayout filterOptionsLayout;
    /**
     * showFragment replaces this every time it runs, so callers always reach the fragment
     * currently shown.
     */
    private SearchFragment emailListFragment;
    private NfcHelper nfcHelper;
    private Intent activityIntent;
    /**
     * Assigned in bindViews, which must run before showFragment because showFragment dims this
     * button.
     */
    private ImageButton searchButton = null;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_list);

        // set AT id
        findViewById(R.id.search_filter_all).setContentDescription(ALL_ACTIVITY_TAG);
        // Each filter button gets its tag as a content description, so it can be found by that
        // text.
        findViewById(R.id.search_filter_from).setContentDescription(FROM_ACTIVITY_TAG);
        findViewById(R.id.search_filter_to).setContentDescription(TO_ACTIVITY_TAG);
        findViewById(R.id.search_filter_subject).setContentDescription(SUBJECT_ACTIVITY_TAG);

        DialogUtils.initialize(this);

        nfcHelper = new NfcHelper(this);

        activityIntent = getIntent();
        emailAddress = activityIntent.getStringExtra("com.hpeprint.intent.extra.EMAIL_ADDRESS_SELECTED");
        selectedHost = (EmailProvider) activityIntent.getSerializableExtra("com.hpeprint.intent.extra.EMAIL_HOST_SELECTED");
        // Must be present, because bindViews reads its username for the title.
        selectedFolder = (Credentials) activityIntent.getSerializableExtra("com.hpeprint.intent.extra.FOLDER_SELECTED");

        bindViews();

        // start searching with null term
        showFragment(null);
        // add fragment search watcher
        searchField.addTextChangedListener(emailListFragment.searchWatcher);
        // Runs asynchronously, and its result arrives later through onAccountsLoaded.
        loadFolders();
    }

    private void showFragment(SearchTerm searchTerm) {
        // search folder
        emailListFragment = SearchFragment.newInstance(emailAddress, selectedFolder, false, searchTerm);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager
                .beginTransaction();
        // Replace swaps out any previous list fragment, so only one list sits in fragment_content.
        fragmentTransaction.replace(R.id.fragment_content, emailListFragment);
        fragmentTransaction.commit();

        // A null term means a plain listing, so the search button stays disabled until
        // setChecked(true) is called.
        if (searchTerm == null) {
            searchButton.setAlpha(DISABLED_ALPHA);
            searchButton.setEnabled(false);
        }
    }

    /**
     * Shared by the arrow and the title, so tapping either acts like the back key.
     */
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    private void bindViews() {
        searchActionBar = (RelativeLayout) findViewById(R.id.email_ctn_action_bar);
        ImageView arrow = (ImageView) findViewById(R.id.ic_arrow);
        titleView = (TextView) findViewById(R.id.txt_email_title);
        // The search button starts disabled, and setChecked enables it.
        searchButton = (ImageButton) findViewById(R.id.btn_search);
        searchButton.setOnClickListener(this);
        searchButton.setAlpha(DISABLED_ALPHA);
        searchButton.setEnabled(false);
        findViewById(R.id.search_email_arrow_left).setOnClickListener(this);
        findViewById(R.id.search_filter_all).setOnClickListener(this);
        findViewById(R.id.search_filter_from).setOnClickListener(this);
        findViewById(R.id.search_filter_to).setOnClickListener(this);
        findViewById(R.id.search_filter_subject).setOnClickListener(this);
        findViewById(R.id.search_email_cancel).setOnClickListener(this);

        searchField = (EditText) findViewById(R.id.search);
        searchField.setContentDescription(SEARCH_ACTIVITY_TAG);
        filterOptionsLayout = (LinearLayout) findViewById(R.id.search_filter_options);
        defaultActionBar = (LinearLayout) findViewById(R.id.search_email_action_bar);

        foldersButton = (ImageButton) findViewById(R.id.btn_folders);
        foldersButton.setOnClickListener(this);
        // The folders button stays disabled until onAccountsLoaded supplies the folder list.
        foldersButton.setEnabled(false);
        foldersButton.setAlpha(DISABLED_ALPHA);

        // back event
        arrow.setOnClickListener(backClickListener);
        titleView.setOnClickListener(backClickListener);
        // The raw username is shown here, while a folder picked later is shown with capitalized
        // words.
        titleView.setText(selectedFolder.getUsername());
    }


    /**
     * Undoes the search-button click by showing the bar that holds the title and buttons, hiding
     * the bar that holds the search field and filters, and telling the fragment to close its
     * search.
     */
    public void showDefaultActionBar() {
        searchActionBar.setVisibility(View.VISIBLE);
        defaultActionBar.setVisibility(View.GONE);
        emailListFragment.closeSearch();
    }

    @Override
    public void onFolderSelected(Credentials credentials) {
        //unused
    }

    @Override
    public void onAccountDeleted(MailAccount account) {
        // Once the account is deleted, this screen closes.
        finish();
    }


    @Override
    public void onAccountRemoved(MailAccount account) {
    }

    @Override
    public void showAccount(MailAccount mailAccount, boolean openFolders) {
    }

    public void loadFolders() {
        new FolderListTask(this).execute(emailAddress);
    }

    @Override
    public void onAccountsLoaded(ArrayList<Credentials> credentialsList) {
        // The list is replaced wholesale, and the button is enabled even for an empty list, unlike
        // in setInteractionEnabled.
        folderList = credentialsList;
        foldersButton.setEnabled(true);
        foldersButton.setAlpha(ENABLED_ALPHA);
    }

    @Override
    public void onEmailSelected(EmailMessage emailMessage) {
        // The copy keeps every extra of the launching intent, including the folder stored by the
        // picker, and adds the host.
        Intent pdfAttachmentIntent = new Intent(getIntent());
        pdfAttachmentIntent.setClass(this, EmailDetailsActivity.class);
        pdfAttachmentIntent.putExtra("com.hpeprint.intent.extra.EMAIL_HOST_SELECTED", selectedHost);

        String emailPath = EmailStorage.saveSelectedEmail(this, pdfAttachmentIntent,
                getClass().getSimpleName(), emailMessage);

        // A null path means the save failed, so nothing is launched and attachmentPath is left
        // unchanged.
        if (emailPath != null) {
            attachmentPath = emailPath;
            ActivityLauncher.launch(this, pdfAttachmentIntent);
        }
    }

    @Override
    public void setProgressVisible(boolean isVisible) {
    }

    @Override
    public void onAccountUpdated() {
        loadFolders();
    }

    @Override
    public void requestAccountAccess(MailAccount account) {
        // Asks for GET_ACCOUNTS using request code 11.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.GET_ACCOUNTS}, 11);
    }

    @Override
    public void setInteractionEnabled(boolean enabled) {
        // The button works only when interaction is allowed and at least one folder has loaded.
        foldersButton.setEnabled(enabled && !folderList.isEmpty());
    }

    @Override
    public void onBackPressed() {
        // While the search-field bar is visible, back closes the search instead of leaving the
        // activity.
        if (defaultActionBar.getVisibility() == View.VISIBLE) {
            showDefaultActionBar();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_search:
                // Animates the filter row with a 50 dp target over 200 ms, then swaps the bars and
                // opens the keyboard on the search field.
                ResizeAnimation resizeAnimation = new ResizeAnimation(filterOptionsLayout, DialogUtils.dpToPx(this, 50));
                resizeAnimation.setDuration(200); // transition duration
                filterOptionsLayout.startAnimation(resizeAnimation);
                searchActionBar.setVisibility(View.GONE);
                defaultActionBar.setVisibility(View.VISIBLE);
                searchField.requestFocus();
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(searchField, 0);
                startService(AnalyticsIntents.pageIntent(
                        AnalyticsIntents.PageUrl.URL_EMAIL_FOLDER_SEARCH));
                break;
            case R.id.search_filter_from:
            case R.id.search_filter_to:
            case R.id.search_filter_all:
            case R.id.search_filter_subject:
                // All four filter buttons are reset to the unselected look first, so only the
                // clicked one ends up highlighted.
                for (View filterButton : new View[]{findViewById(R.id.search_filter_all), findViewById(R.id.search_filter_to), findViewById(R.id.search_filter_from), findViewById(R.id.search_filter_subject)}) {
                    Button b = (Button) filterButton;
                    b.setTextColor(getResources().getColor(R.color.eprint_gray2));
                    b.setBackgroundResource(R.drawable.background_action_bar);
                }
                Button b = (Button) view;
                b.setTextColor(Color.WHITE);
                b.setBackgroundResource(R.color.unified_font_blue);

                // apply search filter
                emailListFragment.applyFilter(view.getId());
                break;
            case R.id.search_email_arrow_left:
            case R.id.search_email_cancel:
                showDefaultActionBar();
                break;
            case R.id.btn_folders:
                if (folderList != null) {
                    AlertDialog.Builder folderDialog = new AlertDialog.Builder(this);
                    // The adapter receives the current folder along with the list.
                    final FolderListAdapter adapter = new FolderListAdapter(folderList, selectedFolder);
                    folderDialog.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The dialog row index is turned into a folder through the adapter.
                            Credentials credentials = adapter.getFolder(which);

                            selectedFolder = credentials;
                            // Stored on the activity intent as well, so later copies of it
                            // (onEmailSelected) carry the newly picked folder.
                            activityIntent.putExtra("com.hpeprint.intent.extra.FOLDER_SELECTED", credentials);
                            // Words in the folder name are capitalized, split on spaces.
                            titleView.setText(AndroidUtils.capitalizeWords(credentials.getUsername(), " "));

                            // start searching
                            showFragment(null);
                        }
                    });
                    folderDialog.show();
                    startService(AnalyticsIntents.pageIntent(
                            AnalyticsIntents.PageUrl.URL_EMAIL_FOLDER_LIST));
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isFinishing is false when the activity is only recreated, so the saved email survives,
        // for example, a rotation.
        if (isFinishing()) {
            EmailStorage.deleteEmailFile(attachmentPath);
            attachmentPath = null;
        }
    }


    @Override
    public void onError(Exception e) {
        //unused
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Nothing is parsed while an NFC task is still running.
        if (NfcHelper.isNfcPerformingTask()) {
            // let's return immediately
            return;
        }

        // The toast appears only when the intent parses to an object.
        Object obj = this.nfcHelper.parseNfcIntent(intent);
        if (null != obj) {
            Toast.makeText(this, R.string.cNFCNextScreen, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onPause() {
        this.nfcHelper.nfcOnPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        this.nfcHelper.nfcOnResume();
        // On every resume the position is reset to -1 and a fresh listener is registered.
        emailListFragment.setPosition(-1);
        emailListFragment.setSelectionListener(new SearchFragment.FolderSelectListener() {
            @Override
            public void onFolderSelected(Credentials reportedFolder, int emailCount) {
                // Marks every matching folder in the loaded list with the email count reported by
                // the fragment.
                for (Credentials folder : folderList) {
                    // Matching uses Credentials.equals, and every match gets the count, not only
                    // the first one.
                    if (folder.equals(reportedFolder)) {
                        folder.setMessageCount(emailCount);
                    }
                }
            }
        });
        super.onResume();
    }

    @Override
    public EditText getSearchField() {
        return searchField;
    }

    @Override
    public Credentials getSelectedFolder() {
        return null;
    }

    @Override
    public View getCancelView() {
        return findViewById(R.id.search_email_cancel);
    }

    @Override
    public LinearLayout getContainerLayout() {
        return (LinearLayout) findViewById(R.id.search_filter_options);
    }

    @Override
    public Boolean isChecked() {
        View view = findViewById(R.id.search_email_cancel);
        // True only when the cancel view exists, has been laid out with a non-zero width and is
        // shown, meaning the search UI is open.
        if (view != null && view.getWidth() != 0 && view.isShown()) {
            return true;
        }
        return false;
    }

    @Override
    public void clearFields() {
        // Gives the four filter buttons the same unselected look as a filter click does, but
        // highlights none of them.
        for (View filterButton : new View[]{findViewById(R.id.search_filter_all), findViewById(R.id.search_filter_to), findViewById(R.id.search_filter_from), findViewById(R.id.search_filter_subject)}) {
            Button b = (Button) filterButton;
            b.setTextColor(getResources().getColor(R.color.eprint_gray2));
            b.setBackgroundResource(R.drawable.background_action_bar);
        }
    }

    @Override
    public void setChecked(Boolean boo) {
        // The search button's alpha and enabled state follow the flag.
        if (boo) {
            searchButton.setAlpha(ENABLED_ALPHA);
            searchButton.setEnabled(true);
        } else {
            searchButton.setAlpha(DISABLED_ALPHA);
            searchButton.setEnabled(false);
        }
    }

    @Override
    public void validate() {
        // Gives the All filter the selected look of white text on blue.
        Button b = (Button) findViewById(R.id.search_filter_all);
        b.setTextColor(Color.WHITE);
        b.setBackgroundResource(R.color.unified_font_blue);
    }

}
