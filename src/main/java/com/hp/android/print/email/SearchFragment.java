/*
 * Shows one mail folder as a paged list and lets the user search it. Pages are fetched in the
 * background by SearchTask, and swipe refresh runs a LoadEmailsTask. SearchTask reports back
 * through onEmailAdded, onEmailsLoaded and onLoadFailed, which feed the adapter and the account's
 * cached message list. A single footer view flipper shows the paging state, chosen by
 * setFooterState from the shared fields hasMore, totalCount and searchMode. Focusing the search
 * field enters search mode, where typing filters loaded messages and remote search keeps fetching
 * pages until none remain; closeSearch leaves it.
 */
package com.hp.android.print.email;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.hp.android.print.R;
import com.hp.android.print.email.callbacks.EmailAccountView;
import com.hp.android.print.email.callbacks.EmailFormView;
import com.hp.android.print.email.db.EmailAccountDao;
import com.hp.android.print.email.gmail.Credentials;
import com.hp.android.print.email.gmail.EmailMessage;
import com.hp.android.print.email.gmail.MailAccount;
import com.hp.android.print.preview.BasePreviewFragment;
import com.hp.android.print.utils.ActivityLauncher;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.print.utils.Logger;
import com.hp.android.print.utils.PermissionHelper;
import com.hp.android.services.analytics.AnalyticsIntents;
import com.hp.android.services.analytics.AnalyticsIntents.AnalyticsPageUrl;
import com.hp.eprint.utils.AndroidUtils;
import com.hp.eprint.utils.InternetController;
import com.hp.eprint.views.CustomSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import javax.mail.AuthenticationFailedException;
import javax.mail.search.SearchTerm;

public class SearchFragment extends BasePreviewFragment implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener, View.OnFocusChangeListener, AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener, EmailCallback {
    /**
     * These content descriptions are assigned to the search field and filter buttons in
     * onViewCreated, so those views can be located by these strings.
     */
    public static final String SEARCH_TAG = "search_fragment";
    public static final String ALL_TAG = "all_fragment";
    public static final String FROM_TAG = "from_fragment";
    public static final String TO_TAG = "to_fragment";
    public static final String SUBJECT_TAG = "subject_fragment";
    /**
     * These are the argument keys under which newInstance stores the start-in-search-mode flag and
     * the search term.
     */
    private static final String HEADER_KEY = "SEARCH_HEADER";
    private static final String TERM_KEY = "SEARCH_TERM";
    /** The key used to pass the e-mail account address to the fragment. */
    public static final String PARAM_EMAIL_KEY = "EMAIL_PARAM";
    /**
     * Defines how much of footer should be visible. If it visible less, than
     * further messages load is necessary, otherwise not. 0.8 corresponds 80
     * percents
     */
    private static final double VISIBLE_FRACTION = 0.8;
    private static String TAG = SearchFragment.class.getName();
    /**
     * Number of messages requested per SearchTask. A page that returns fewer than this ends
     * paging.
     */
    private static int PAGE_SIZE = 10;
    private ListView listView;
    private ViewFlipper footerFlipper;
    private TextView remoteLoadingText;
    public EmailAdapter adapter;
    /**
     * Cleared by onEmailsLoaded once a page comes back empty or short. While it is false, loadMore
     * does nothing.
     */
    private boolean hasMore = true;
    private CustomSwipeRefreshLayout swipeRefresh;
    private Credentials folder;
    /**
     * Folder message count. It is -1 until the first loaded message reports a value, and 0 makes
     * updateEmptyState show the empty-list footer.
     */
    private Integer totalCount;
    /**
     * The task that isLoading checks. It is cancelled by closeSearch, onDetach and onStop.
     */
    private AsyncTask currentTask;
    private EmailAccountDao accountStore;
    private MailAccount account;
    private FolderSelectListener selectionListener;
    // Set when closing search so that the next focus gain of the search field is ignored
    private boolean skipNextFocus;
    /**
     * Host callbacks, taken from the parent fragment or the activity in onAttach.
     */
    protected EmailAccountView fragmentListener;

    DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };

    /**
     * Opens the account manager in edit mode for the current account. The result comes back to
     * onActivityResult under REQUEST_EDIT_ACCOUNT, which reloads the account and resumes loading.
     */
    DialogInterface.OnClickListener settingsListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            Intent intent = new Intent(getActivity().getIntent());
            intent.setClass(getActivity(), EmailAccountManagerActivity.class);
            intent.putExtra("com.hpeprint.intent.extra.EMAIL_MANAGER_ACCOUNT_MODE", 1);
            intent.putExtra("com.hpeprint.intent.extra.EMAIL_MANAGER_ACCOUNT_EDIT_ID",
                    account.getId());
            ActivityLauncher.startForResult(SearchFragment.this, intent, ListEmailAccountFragment.REQUEST_EDIT_ACCOUNT);
        }
    };
    private LinearLayout headerLayout;
    private ResizeAnimation headerAnimation;
    private WidthAnimation cancelAnimation;
    private boolean searchMode;
    protected EmailFormView searchBarListener = null;
    private LinearLayout cancelButton;
    /**
     * Acts only in search mode. It refilters when any messages are loaded, and it hides the list
     * while the query is empty, so an empty query shows nothing rather than the whole folder.
     */
    public TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (searchMode) {
                if (adapter.getAllCount() > 0) {
                    filterEmails(s.toString());
                }
                if (s.length() == 0) {
                    listView.setVisibility(View.INVISIBLE);
                } else {
                    listView.setVisibility(View.VISIBLE);
                }
            }
        }
    };
    /**
     * Set when a message is opened so that onDestroy keeps the account store; onResume clears it.
     */
    private boolean itemOpened;

    /**
     * Swipe refresh handler
     */
    private SwipeRefreshTouchListener.RefreshStateListener swipeListener = new SwipeRefreshTouchListener.RefreshStateListener() {

        @Override
        public void onRefreshStateChanged(boolean isRefeshing) {
            fragmentListener.setInteractionEnabled(!isRefeshing);
        }
    };
    private EditText searchInput = null;

    /**
     * The email argument is what loadAccount uses to find the account, and the folder is read back
     * in onActivityCreated.
     */
    public static SearchFragment newInstance(String email, Credentials emailFolder, boolean startInSearchMode,
                                             SearchTerm searchTerm) {
        SearchFragment fragment = new SearchFragment();
        Bundle args = new Bundle();
        args.putString(PARAM_EMAIL_KEY, email);
        args.putSerializable("com.hpeprint.intent.extra.FOLDER_SELECTED", emailFolder);
        args.putBoolean(HEADER_KEY, startInSearchMode);
        args.putSerializable(TERM_KEY, searchTerm);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Null removes the footer entirely. Any other state first re-adds the footer if it was
     * removed, then flips to the child whose id the state names.
     */
    private void setFooterState(FooterState state) {
        if (state == null) {
            listView.removeFooterView(footerFlipper);
        } else {
            if (listView.getFooterViewsCount() == 0) {
                listView.addFooterView(footerFlipper);
            }
            footerFlipper.setVisibility(View.VISIBLE);
            footerFlipper.setDisplayedChild(footerFlipper.indexOfChild(footerFlipper.findViewById(state.labelResId)));
        }
    }

    /**
     * The adapter's Filter runs asynchronously, so the footer is recomputed only in the completion
     * callback, once the filtered count is final.
     */
    private void filterEmails(final String filter) {
        Filter.FilterListener listener = new Filter.FilterListener() {

            @Override
            public void onFilterComplete(int count) {
                updateEmptyState();
            }
        };
        adapter.getFilter().filter(filter, listener);
    }

    /**
     * Authentication failures on Gmail API accounts ask the host for account access when the
     * GET_ACCOUNTS permission is missing; otherwise the account is reported as unlinked. Other
     * providers get a Cancel/Update dialog, and Update opens account editing.
     */
    private void showErrorDialog(Exception e) {
        Logger.warning(TAG, "showErrorDialog", e);
        Activity activity = getActivity();
        if (activity != null) {
            if (e instanceof AuthenticationFailedException) {
                if (account != null && account.getProvider() == EmailProvider.GMAIL_API) {
                    if (fragmentListener != null && !PermissionHelper.checkPermission(Manifest.permission.GET_ACCOUNTS)) {
                        fragmentListener.requestAccountAccess(account);
                    } else {
                        DialogUtils.showMessageDialog(activity, R.string.account_unlinked_title, activity.getString(R.string.account_unlinked_msg));
                    }
                } else {
                    DialogUtils.showTwoButtonDialog(activity, R.string.cOops,
                            R.string.cIncorrectEmailOrPassword, R.string.cCancel,
                            R.string.cUpdate, dismissListener, settingsListener);
                }
            } else {
                // Any other error shows either an unable-to-connect message or a no-internet
                // message, depending on connectivity at that moment.
                if (InternetController.getInstance().hasInternet()) {
                    DialogUtils.showErrorDialog(activity, R.string.cUnableToConnect);
                } else {
                    DialogUtils.showErrorDialog(activity, R.string.cNoInternetConnectionCheckSettings);
                }
            }
        }
    }

    /**
     * Wires up the views and listeners. searchBarListener must already be set, which onAttach
     * guarantees. Swipe refresh starts disabled and is enabled by enableSearchInput once a load
     * ends.
     */
    private void initViews() {
        if (DialogUtils.isTablet()) {
            LinearLayout layout = (LinearLayout) getView().findViewById(R.id.frag_email_lits_header);
            layout.setVisibility(View.VISIBLE);
        }
        listView = ((ListView) getView().findViewById(R.id.lv_email_list));
        swipeRefresh = (CustomSwipeRefreshLayout) getView().findViewById(
                R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setEnabled(false);
        swipeRefresh.setSwipeTouchListener(new SwipeRefreshTouchListener(swipeListener));
        listView.setOnItemClickListener(this);
        footerFlipper = (ViewFlipper) getActivity().getLayoutInflater().inflate(
                R.layout.email_list_footer, null, false);

        // The loading label gets no handlers, unlike the retry and remote search labels, which
        // route to onClick.
        footerFlipper.findViewById(R.id.loading).setOnClickListener(null);
        footerFlipper.findViewById(R.id.loading).setOnTouchListener(null);
        cancelButton = (LinearLayout) getView().findViewById(R.id.email_search_cancel_button);
        // On tablets the cancel button starts with zero width. onFocusChange widens it to 85dp and
        // closeSearch shrinks it back.
        if (DialogUtils.isTablet()) {
            ViewGroup.LayoutParams layoutParams = cancelButton.getLayoutParams();
            layoutParams.width = 0;
            cancelButton.setLayoutParams(layoutParams);
        }
        for (int buttonId : new int[] { R.id.search_filter_all, R.id.search_filter_from,
                R.id.search_filter_to, R.id.search_filter_subject, R.id.search_email_cancel }) {
            getView().findViewById(buttonId).setOnClickListener(this);
        }
        listView.addFooterView(footerFlipper);
        searchInput = searchBarListener.getSearchField();
        headerLayout = searchBarListener.getContainerLayout();
        searchInput.setOnFocusChangeListener(this);
        searchInput.addTextChangedListener(searchWatcher);
        listView.setOnScrollListener(this);
        adapter = new EmailAdapter(getActivity());
        listView.setAdapter(adapter);
        footerFlipper.findViewById(R.id.try_to_continue).setOnClickListener(this);
        TextView text = (TextView) footerFlipper.findViewById(R.id.remote_search_text);
        SpannableString spanString = new SpannableString(text.getText());
        // Underlines the whole remote-search label so it reads as a link.
        spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
        text.setText(spanString);
        footerFlipper.findViewById(R.id.search_email_remote).setOnClickListener(this);
        remoteLoadingText = (TextView) footerFlipper.findViewById(R.id.remote_loading);
        // Sets the initial flipper page; later pages are chosen by view id through setFooterState.
        footerFlipper.setDisplayedChild(1);
    }

    /**
     * Unlocks the search field and enables swipe refresh, ending any refresh spinner. It runs when
     * a non-search load or a refresh ends.
     */
    private void enableSearchInput() {
        searchInput.setFocusable(true);
        searchInput.setFocusableInTouchMode(true);
        searchInput.setEnabled(true);
        searchBarListener.setChecked(true);
        swipeRefresh.setEnabled(true);
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Requests the next page starting at the number of messages already held; for example, with 20
     * loaded it asks for 10 starting at index 20. It is ignored while a task runs or after paging
     * has ended. Outside search mode the search field stays locked until the page completes.
     */
    private void loadMore() {
        if (!isLoading() && hasMore) {
            if (!searchMode) {
                setFooterState(FooterState.LOADING);
            } else {
                updateRemoteLoadingText();
                setFooterState(FooterState.LOADING_REMOTE);
            }
            swipeRefresh.setEnabled(false);
            SearchTask task = new SearchTask(adapter.getAllCount(), PAGE_SIZE, folder, totalCount,
                    this);
            task.execute(account);
            currentTask = task;
            if (!searchMode) {
                searchInput.setEnabled(false);
                searchBarListener.setChecked(false);
            }
        }
    }

    /**
     * Writes the number of messages fetched so far into the remote-loading label. In search mode
     * this repeats after each message arrives.
     */
    private void updateRemoteLoadingText() {
        int size = adapter.getAllCount();
        String text = String.format(getString(R.string.cEmailLoadRemote), size);
        remoteLoadingText.setText(text);
    }

    /**
     * Picks the footer after a page, refresh or filter. Example outside search mode: a page of 7
     * clears hasMore, so with 17 loaded the footer is removed, and with nothing loaded EMPTY_LIST
     * is shown. In search mode, with no more pages and no filtered match, it shows
     * EMPTY_SEARCH_LIST and stops there.
     */
    private void updateEmptyState() {
        if (!searchMode) {
            setFooterState(FooterState.SCROLL_TO_LOAD);
            enableSearchInput();
        } else {
            if (!hasMore && adapter.getCount() == 0) {
                setFooterState(FooterState.EMPTY_SEARCH_LIST);
                return;
            }
        }
        // Applies in both modes, and the hasMore check below can still override it.
        if (totalCount == 0) {
            setFooterState(FooterState.EMPTY_LIST);
        }
        if (!hasMore) {
            if (adapter.getAllCount() == 0) {
                setFooterState(FooterState.EMPTY_LIST);
            } else {
                setFooterState(null);
            }
        }

    }

    /**
     * Reloads the account record for the email argument and releases the previous account's store.
     * Callers therefore get a fresh instance, for example after credentials were edited.
     */
    public MailAccount loadAccount() {
        MailAccount oldAccount = account;
        String emailAccount = getArguments().getString(PARAM_EMAIL_KEY);
        accountStore.open();
        account = accountStore.getEmailAccountByEmail(emailAccount);
        accountStore.close();
        if (oldAccount != null) {
            oldAccount.resetStore();
        }
        return account;
    }

    /**
     * Sets the adapter's filter field from the pressed button, then replays the watcher with the
     * current text so the filter applies at once. Unknown ids keep the previous type.
     */
    public void applyFilter(int id) {
        switch (id) {
            case R.id.search_filter_all:
                adapter.setFilterType(EmailFilter.FilterType.All);
                break;
            case R.id.search_filter_from:
                adapter.setFilterType(EmailFilter.FilterType.From);
                break;
            case R.id.search_filter_subject:
                adapter.setFilterType(EmailFilter.FilterType.Subject);
                break;
            case R.id.search_filter_to:
                adapter.setFilterType(EmailFilter.FilterType.To);
                break;
            default:
                break;
        }
        searchWatcher.afterTextChanged(searchInput.getText());
    }

    /**
     * Called for each message as SearchTask publishes it. The first count reported replaces the -1
     * in totalCount, and later values are ignored. In search mode the message is passed through
     * the adapter's filter.
     */
    @Override
    public void onEmailAdded(EmailMessage email, Integer total) {
        if (totalCount == -1) {
            totalCount = total;
        }
        if (searchMode) {
            adapter.addMessageFiltered(email);
        } else {
            adapter.addMessage(email);
        }
        // Every loaded message is also kept in the account's message list, which is created here
        // on first use.
        if (account.getMessages() == null) {
            account.setMessages(new ArrayList<EmailMessage>());
        }
        account.getMessages().add(email);

        if (searchMode) {
            updateRemoteLoadingText();
        }
    }

    public void setSelectionListener(FolderSelectListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * In search mode the footer falls back to the remote search button so the user can try again.
     * Otherwise search is re-enabled and the retry footer is shown. The dialog is skipped if the
     * fragment is no longer attached.
     */
    @Override
    public void onLoadFailed(Exception e) {
        if (searchMode) {
            setFooterState(FooterState.SEARCH_REMOTE);
        } else {
            enableSearchInput();
            setFooterState(FooterState.RETRY);
        }

        Logger.info(TAG, "Create Error Dialog since the app wasn't able to connect to the email account");
        if (getActivity() != null && isAdded()) {
            showErrorDialog(e);
        }
    }

    @Override
    public void onPartialEmails(List<EmailMessage> result) {
        // not used
    }

    @Override
    public void onEmailsLoaded(List<EmailMessage> result, Integer total) {
        // An empty page or a page shorter than PAGE_SIZE ends paging; for example, 7 results end
        // it and 10 keep it going.
        if (result.isEmpty()) {
            hasMore = false;
        }
        if (result.size() < PAGE_SIZE) {
            hasMore = false;
        }
        // Clearing currentTask first makes isLoading false, so in search mode loadMore fetches the
        // next page immediately. This chains pages until hasMore turns false.
        if (searchMode) {
            currentTask = null;
            loadMore();
        }
        updateEmptyState();
    }

    /**
     * True only while the task is RUNNING, so a finished or cancelled task does not block
     * loadMore.
     */
    public Boolean isLoading() {
        return currentTask != null && currentTask.getStatus() == AsyncTask.Status.RUNNING;
    }

    public void setPosition(int position) {
        adapter.setSelectedPosition(position);
    }

    @Override
    public void onRefreshFailed(Exception e) {
        enableSearchInput();
        if (getActivity() != null && isAdded()) {
            showErrorDialog(e);
        }
    }

    /**
     * Called after a successful refresh of the email list
     */
    @Override
    public void onRefreshed(List<EmailMessage> result, Integer total) {
        // Replaces both the account's list and the adapter's contents with the refreshed messages,
        // then passes the new count to the selection listener.
        account.setMessages((ArrayList<EmailMessage>) result);
        adapter.replaceMessages(result);
        totalCount = total;
        if (selectionListener != null) {
            selectionListener.onFolderSelected(folder, totalCount);
        }
        updateEmptyState();
    }

    /**
     * Leaves search mode. It cancels any running fetch, collapses the header (and, on tablets, the
     * cancel button), clears the query and shows all loaded messages again. On tablets
     * skipNextFocus keeps the next focus gain from reopening search.
     */
    public void closeSearch() {
        searchMode = false;
        if (DialogUtils.isTablet()) {
            skipNextFocus = true;
            cancelAnimation = new WidthAnimation(cancelButton, 0);
            cancelAnimation.setDuration(200);
            cancelButton.startAnimation(cancelAnimation);
        }
        listView.setVisibility(View.VISIBLE);
        if (currentTask != null) {
            currentTask.cancel(true);
        }
        headerAnimation = new ResizeAnimation(headerLayout, 0);
        headerAnimation.setDuration(200);
        headerLayout.startAnimation(headerAnimation);
        searchInput.setText("");
        searchInput.clearFocus();
        // Moves focus to a holder view so that the search field cannot keep it.
        getView().findViewById(R.id.focus_holder).requestFocus();
        filterEmails("");
        AndroidUtils.hideKeyboard(getActivity());
        searchBarListener.clearFields();
        searchBarListener.validate();
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // totalCount starts at -1, meaning unknown, and accountStore must exist before loadAccount
        // runs. No page is requested here; loading starts from onScroll, the footer buttons or an
        // account edit result.
        super.onActivityCreated(savedInstanceState);
        accountStore = new EmailAccountDao();
        folder = (Credentials) getArguments().getSerializable(
                "com.hpeprint.intent.extra.FOLDER_SELECTED");
        totalCount = -1;
        initViews();
        loadAccount();
        Intent pageIntentClicked = AnalyticsIntents.pageIntent(AnalyticsPageUrl.URL_EMAIL_FOLDER);
        getActivity().startService(pageIntentClicked);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After a successful account edit the account is reloaded. If nothing is loading, paging
        // resumes and the host is notified.
        if (requestCode == ListEmailAccountFragment.REQUEST_EDIT_ACCOUNT
                && resultCode == Activity.RESULT_OK) {
            loadAccount();
            if (!isLoading()) {
                this.loadMore();
                fragmentListener.onAccountUpdated();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // The parent fragment, or else the activity, must implement both EmailAccountView and
        // EmailFormView. A failed cast is rethrown with the host's name in the message.
        super.onAttach(activity);
        Object parentFragment = getParentFragment();
        if (parentFragment == null) {
            parentFragment = activity;
        }
        try {
            fragmentListener = (EmailAccountView) parentFragment;
            searchBarListener = (EmailFormView) parentFragment;
        } catch (ClassCastException e) {
            throw new ClassCastException(parentFragment.toString() + " must implement "
                    + EmailAccountView.class.getName());
        }
        super.onAttach(activity);
    }

    /**
     * Footer pages, each naming the id of its child view inside the footer flipper.
     */
    private enum FooterState {
        SCROLL_TO_LOAD(R.id.scroll_to_load), LOADING(R.id.loading), RETRY(
                R.id.try_to_continue), EMPTY_LIST(R.id.no_emails),
        SEARCH_REMOTE(R.id.search_email_remote), LOADING_REMOTE(R.id.email_load_remote),
        EMPTY_SEARCH_LIST(R.id.no_emails_found);

        private final int labelResId;

        private FooterState(int resId) {
            labelResId = resId;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_email_cancel:
                closeSearch();
                break;
            case R.id.search_email_remote:
                // Fetches the next page from the server and records an analytics page view.
                loadMore();
                Intent pageIntentSearchServerEmail = AnalyticsIntents.pageIntent(AnalyticsPageUrl.URL_EMAIL_FOLDER_SEARCH_SERVER);
                getActivity().startService(pageIntentSearchServerEmail);
                break;
            case R.id.search_filter_all:
            case R.id.search_filter_from:
            case R.id.search_filter_subject:
            case R.id.search_filter_to:
                // The host clears its fields, the pressed button is highlighted white on blue, and
                // then its filter is applied.
                searchBarListener.clearFields();
                Button button = (Button) v;
                button.setTextColor(Color.WHITE);
                button.setBackgroundResource(R.color.unified_font_blue);
                applyFilter(v.getId());
                break;

            case R.id.try_to_continue:
                loadMore();
                break;
            default:
                break;
        }
    }

    public interface FolderSelectListener {
        void onFolderSelected(Credentials credentials, int emailCount);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_email_list, container, false);
    }

    /**
     * Releases the account store unless a message was opened from this list and the activity is
     * not finishing.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (account != null && (!itemOpened || getActivity() != null && getActivity().isFinishing())) {
            account.resetStore();
        }
    }

    /**
     * Cancelling stops AsyncTask from delivering further progress or a result to this detached
     * fragment.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (currentTask != null) {
            currentTask.cancel(true);
        }
    }

    /**
     * Focus on the search field enters search mode. The list stays hidden until text is typed,
     * swipe refresh is disabled, and remote search is offered if pages remain. The header grows to
     * 50dp and the cancel button to 85dp, each over 200ms.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.search:
                if (hasFocus) {
                    if (skipNextFocus) {
                        skipNextFocus = false;
                        break;
                    }
                    if (!searchMode) {
                        listView.setVisibility(View.INVISIBLE);
                    }
                    searchMode = true;
                    swipeRefresh.setEnabled(false);
                    if (hasMore) {
                        setFooterState(FooterState.SEARCH_REMOTE);
                    }
                    headerAnimation = new ResizeAnimation(headerLayout,
                            DialogUtils.dpToPx(getActivity(), 50));
                    headerAnimation.setDuration(200);
                    headerLayout.startAnimation(headerAnimation);
                    cancelAnimation = new WidthAnimation(cancelButton,
                            DialogUtils.dpToPx(getActivity(), 85));
                    cancelAnimation.setDuration(200);
                    cancelButton.startAnimation(cancelAnimation);
                    Intent pageIntentSearchEmail = AnalyticsIntents.pageIntent(AnalyticsPageUrl.URL_EMAIL_FOLDER_SEARCH);
                    getActivity().startService(pageIntentSearchEmail);
                }
                break;
        }
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps on the footer are ignored. The position is made adapter-relative by subtracting
        // header views. Both the filtered copy and the matching message in the account list are
        // marked read before the host opens it.
        if (view != footerFlipper) {
            AndroidUtils.hideKeyboard(getActivity());
            position = position - listView.getHeaderViewsCount();
            adapter.setSelectedPosition(position);
            searchInput.clearFocus();
            EmailMessage filteredMsg = (EmailMessage) adapter.getItem(position);
            EmailMessage accountMsg = adapter.findMatchingMessage(filteredMsg);
            accountMsg.setUnread(false);
            filteredMsg.setUnread(false);
            itemOpened = true;
            fragmentListener.onEmailSelected(accountMsg);
        }
    }

    /**
     * Reloads the folder, passing the messages already held, with this fragment as the callback.
     * The search field stays locked until enableSearchInput runs again.
     */
    @Override
    public void onRefresh() {
        LoadEmailsTask loadEmailsTask = new LoadEmailsTask(folder, adapter.getAllMessages(), this);
        loadEmailsTask.execute(account);
        currentTask = loadEmailsTask;
        searchInput.setEnabled(false);
        searchBarListener.setChecked(false);
    }

    @Override
    public void onResume() {
        // Returning to the list clears itemOpened, so a later destroy releases the store.
        super.onResume();
        itemOpened = false;
    }

    /**
     * Loads the next page when the footer is the last visible child and at least 80% shown; for
     * example, a 100px footer with 79px visible returns early. This is skipped in search mode,
     * where paging chains from onEmailsLoaded, and when the flipper's displayed index equals
     * RETRY's ordinal.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        if (visibleItemCount != 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
            View last = view.getChildAt(visibleItemCount - 1);
            if (last == footerFlipper) {
                Rect itemVisibility = new Rect(0, 0, last.getWidth(), last.getHeight());
                view.getChildVisibleRect(last, itemVisibility, null);
                if (itemVisibility.height() < last.getHeight() * VISIBLE_FRACTION) {
                    return;
                }
                if (footerFlipper.getDisplayedChild() != FooterState.RETRY.ordinal() && !searchMode) {
                    loadMore();
                }
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onStop() {
        super.onStop();
        // Outside search mode, a running page fetch is cancelled and the retry footer is shown, so
        // the user can resume loading on return.
        if (!searchMode) {
            enableSearchInput();
            if (isLoading()) {
                currentTask.cancel(true);
                setFooterState(FooterState.RETRY);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        view.findViewById(R.id.search).setContentDescription(SEARCH_TAG);
        view.findViewById(R.id.search_filter_all).setContentDescription(ALL_TAG);
        view.findViewById(R.id.search_filter_from).setContentDescription(FROM_TAG);
        view.findViewById(R.id.search_filter_to).setContentDescription(TO_TAG);
        view.findViewById(R.id.search_filter_subject).setContentDescription(SUBJECT_TAG);
    }
}
