/*
 * Shows one email account's folder as a paged list, fetching ten messages per request through
 * LoadEmailsTask and replacing them all through RefreshEmailsTask on swipe-to-refresh; both report
 * back through the OnEmailListLoad callbacks this fragment implements. A ViewFlipper footer shows
 * the list's state (loading, retry, empty, remote search) and is kept in step by setFooterContent
 * and onEmailUpdateFinish. Focusing the search field enters search mode: typed text filters the
 * loaded emails locally through the adapter's filter, and the footer offers to keep fetching from
 * the server. The host (parent fragment, or else the activity) supplies the search field and
 * filter bar and receives selection and scroll-lock calls, so it must be attached before
 * onActivityCreated runs setViews.
 */
package com.hp.android.print.email;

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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.hp.android.print.R;
import com.hp.android.print.email.connection.Email;
import com.hp.android.print.email.connection.EmailAccount;
import com.hp.android.print.email.connection.FolderPojo;
import com.hp.android.print.email.database.EmailDataSource;
import com.hp.android.print.email.listener.OnEmailOperation;
import com.hp.android.print.email.listener.OnEmailSearch;
import com.hp.android.print.preview.BaseFragment;
import com.hp.android.print.utils.ActivityUtils;
import com.hp.android.print.utils.Log;
import com.hp.android.print.utils.UiUtils;
import com.hp.android.services.analytics.AnalyticsAPI;
import com.hp.eprint.utils.Util;
import com.hp.eprint.views.CustomSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;
import javax.mail.search.SearchTerm;

/**
 * Implements the list, refresh, search-field and touch-intercept callbacks itself, so it registers
 * this in setViews rather than creating separate listener objects.
 */
public class ListEmailFragment extends BaseFragment implements AbsListView.OnScrollListener, SwipeRefreshLayout.OnRefreshListener, OnEmailListLoad,
        AdapterView.OnItemClickListener, View.OnClickListener, View.OnFocusChangeListener, CustomSwipeRefreshLayout.OnInterceptTouchEventListener {

    /**
     * Argument key for the account's email address, read back in loadEmailAccount to look up the
     * stored account.
     */
    public static final String EMAIL_PARAM = "EMAIL_PARAM";

    private static String TAG = ListEmailFragment.class.getName();

    private static final String SEARCH_HEADER = "SEARCH_HEADER";

    private static final String SEARCH_TERM = "SEARCH_TERM";

    /**
     * Share of the footer's height that must be on screen before a scroll triggers the next page;
     * with a 100 px footer, at least 80 px must show.
     */
    private static final double VISIBLE_FOOTER_RATIO = 0.8;

    /**
     * Sentinel for mFolderCount meaning no server total has arrived yet; onPartialListLoad
     * replaces it with the first total it receives.
     */
    private static final int COUNT_NOT_SET = -1;

    /** Number of emails obtained for each request */
    private static int EMAIL_AMOUNT = 10;

    public final static int EMAIL_LIST_CONTENT_MAIN = 0;

    public final static int EMAIL_LIST_CONTENT_SEARCH_ON_SERVER = 1;

    /**
     * The ordinal of each constant is used as the ViewFlipper child index in setFooterContent and
     * onScroll, so this order must match the order of children in the footer layout.
     */
    private enum FooterOptions {
        SCROLL_TO_LOAD, LOADING, RETRY, EMPTY_LIST, SEARCH_REMOTE, LOADING_REMOTE;
    }

    public ListEmailAdapter listAdapter;

    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * The load or refresh currently in progress; isLoading and the lifecycle methods check its
     * status to avoid running two fetches at once.
     */
    private AsyncTask loadEmailTask;

    private ListView lvEmailList;

    private ViewFlipper listFooter;

    private EmailAccount account;

    private EmailDataSource emailDb;

    private Activity mActivity;

    private OnEmailOperation mListener;

    /**
     * Y position of the last ACTION_DOWN, used by onInterceptTouchEvent to measure vertical drag
     * distance.
     */
    private float mFirstY = 0;

    /** True if this instance has more emails to show or false otherwise */
    private boolean hasMoreEmails = true;

    private FolderPojo mFolder;

    /**
     * Server-side total for the folder, COUNT_NOT_SET until the first email arrives; a value of 0
     * makes onEmailUpdateFinish show the empty footer.
     */
    private Integer mFolderCount;

    private OnEmailSearch mOnEmailSearch = null;

    private EditText mSearchemailstr = null;

    private LinearLayout mHeaderEmailListTablet = null;

    private LinearLayout mCancelEmailSearch = null;

    /**
     * True while the search field is in use; it changes footer choices, disables paging on scroll,
     * and makes finished batches chain into the next one.
     */
    private boolean onSearchMode = false;

    private LinearLayout searchfilters;

    private EmailFiltersResizeAnimation resizeAnimation;

    private EmailCancelButtonResizeAnimation cancelResizeAnimation;

    /**
     * Set when a tablet cancels a search, so that the next focus gain on the search field is
     * ignored once instead of reopening search mode.
     */
    private boolean exitSearch;

    private TextView mLoadingRemoteMessage;

    private OnEmailCountChangeListener onEmailCountChangeListener;

    /**
     * Listener for handling folder count change events.
     */
    public interface OnEmailCountChangeListener {
        /**
         * Called when a folder's count changes.
         * 
         * @param folder The pojo of the folder that changed
         * @param count The new total count
         */
        public void onEmailCountChange(FolderPojo folder, int count);
    }

    /**
     * Set a listener to handle folder count change events.
     * 
     * @param newListener Listener for email count changes.
     */
    public void setOnEmailCountChangeListener(OnEmailCountChangeListener newListener) {
        onEmailCountChangeListener = newListener;
    }

    @Override
    public void onAttach(Activity activity) {
        // The host is cast to both callback interfaces; if it implements neither one, the cast
        // fails here and attaching stops with a ClassCastException.
        super.onAttach(activity);
        mActivity = getActivity();
        // A parent fragment takes priority over the activity as the callback target, so the list
        // can be nested inside another fragment.
        Object listener = getParentFragment();
        if (listener == null) {
            listener = activity;
        }

        try {
            mListener = (OnEmailOperation) listener;
            mOnEmailSearch = (OnEmailSearch) listener;
        } catch (ClassCastException e) {
            throw new ClassCastException(listener.toString() + " must implement " + OnEmailOperation.class.getName());
        }
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_email_list, container, false);
    }

    /**
     * Packs the account address, folder, search-header flag and search term into the arguments
     * bundle, so the fragment can be recreated by the system with the same values.
     */
    public static ListEmailFragment getInstance(String email, FolderPojo folder, boolean showSearchHeader, SearchTerm sterm) {
        ListEmailFragment fragment = new ListEmailFragment();
        Bundle arguments = new Bundle();
        arguments.putString(EMAIL_PARAM, email);
        arguments.putSerializable("com.hpeprint.intent.extra.FOLDER_SELECTED", folder);
        arguments.putBoolean(SEARCH_HEADER, showSearchHeader);
        arguments.putSerializable(SEARCH_TERM, sterm);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The data source must exist before loadEmailAccount runs, and setViews needs the inflated
        // view, so these steps keep this order.
        emailDb = new EmailDataSource(getActivity());
        mFolder = (FolderPojo) getArguments().getSerializable("com.hpeprint.intent.extra.FOLDER_SELECTED");
        // Resetting to the sentinel lets the first loaded email supply the folder's total count.
        mFolderCount = COUNT_NOT_SET;
        setViews();
        loadEmailAccount();
        Intent trackPage = AnalyticsAPI.getNewAnalyticsTrackPage(AnalyticsAPI.AnalyticsURL.URL_EMAIL_FOLDER);
        getActivity().startService(trackPage);
    }

    /**
     * Opens the database only for this single lookup by email address and closes it straight away;
     * the result replaces the account field and is returned as well.
     */
    public EmailAccount loadEmailAccount() {
        String emailAccount = getArguments().getString(EMAIL_PARAM);
        emailDb.open();
        account = emailDb.getEmailAccountByEmail(emailAccount);
        emailDb.close();
        return account;
    }

    private void loadEmailList() {
        // Skips the call while a task is running or after the last page, so repeated scroll events
        // cannot start overlapping fetches.
        if (!isLoading() && hasMoreEmails) {
            if (!onSearchMode) {
                setFooterContent(FooterOptions.LOADING);
            } else {
                updateRemoteLoadingMessageCount();
                setFooterContent(FooterOptions.LOADING_REMOTE);
            }
            swipeRefreshLayout.setEnabled(false);
            // The offset is the number of emails already held by the adapter; for example, with 20
            // loaded, the task asks for emails 20 onward, 10 at a time.
            LoadEmailsTask task = new LoadEmailsTask(listAdapter.getCountOriginalData(), EMAIL_AMOUNT, mFolder, mFolderCount, this);
            task.execute(account);
            loadEmailTask = task;
            // Outside search mode the search field and button stay disabled until
            // onEmailUpdateFinish or enableRefreshAndSearch turns them back on.
            if (!onSearchMode) {
                mSearchemailstr.setEnabled(false);
                mOnEmailSearch.setSearchButtonEnabled(false);
            }
        }
    }

    private void setViews() {
        // Only tablets show the list header.
        if (UiUtils.isTablet()) {
            mHeaderEmailListTablet = (LinearLayout) getView().findViewById(R.id.frag_email_lits_header);
            mHeaderEmailListTablet.setVisibility(View.VISIBLE);
        }
        lvEmailList = (ListView) getView().findViewById(R.id.lv_email_list);
        swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        // Pull-to-refresh stays disabled until the first load completes, when
        // enableRefreshAndSearch turns it on.
        swipeRefreshLayout.setEnabled(false);
        ((CustomSwipeRefreshLayout) swipeRefreshLayout).addOnInterceptTouchEventListener(this);
        lvEmailList.setOnItemClickListener(this);
        listFooter = (ViewFlipper) getActivity().getLayoutInflater().inflate(R.layout.email_list_footer, null, false);
        listFooter.findViewById(R.id.loading).setOnClickListener(null);
        listFooter.findViewById(R.id.loading).setOnTouchListener(null);
        mCancelEmailSearch = (LinearLayout) getView().findViewById(R.id.email_search_cancel_button);
        if (UiUtils.isTablet()) {
            ViewGroup.LayoutParams params = mCancelEmailSearch.getLayoutParams();
            // On tablets the cancel button starts at zero width and grows to 85 dp when search
            // begins.
            params.width = 0;
            mCancelEmailSearch.setLayoutParams(params);
        }
        int[] views = { R.id.search_filter_all, R.id.search_filter_from, R.id.search_filter_to, R.id.search_filter_subject, R.id.search_email_cancel };
        for (int vw : views) {
            View generalview = getView().findViewById(vw);
            generalview.setOnClickListener(this);
        }
        // set listeners
        lvEmailList.addFooterView(listFooter);
        mSearchemailstr = mOnEmailSearch.getSearchView();
        searchfilters = mOnEmailSearch.getFilterOptionsView();
        mSearchemailstr.setOnFocusChangeListener(this);
        mSearchemailstr.addTextChangedListener(onsearchtextchange);
        lvEmailList.setOnScrollListener(this);
        // Starts with an empty adapter, so the first scroll check finds the footer in view and
        // starts the first page load.
        listAdapter = new ListEmailAdapter(getActivity());
        lvEmailList.setAdapter(listAdapter);
        listFooter.findViewById(R.id.try_to_continue).setOnClickListener(this);
        TextView tv = (TextView) listFooter.findViewById(R.id.remote_search_text);
        SpannableString spanString = new SpannableString(tv.getText());
        // Underlines the whole remote-search label so that it reads as a link.
        spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
        tv.setText(spanString);
        listFooter.findViewById(R.id.search_email_remote).setOnClickListener(this);
        mLoadingRemoteMessage = (TextView) listFooter.findViewById(R.id.remote_loading);
        // Starts on the loading child, which matches the state when the first page is requested.
        listFooter.setDisplayedChild(FooterOptions.LOADING.ordinal());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancels any fetch that is still running so it does not call back into a detached
        // fragment.
        if (loadEmailTask != null) {
            loadEmailTask.cancel(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disconnecting runs as a background task so network work stays off the main thread during
        // teardown.
        new DesconnectFromEmail().execute(account);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only a normal list load is stopped here; a running search fetch keeps going. The
        // interrupted load is replaced by the retry footer so the user can resume it later.
        if (!onSearchMode) {
            enableRefreshAndSearch();
            if (isLoading()) {
                loadEmailTask.cancel(true);
                setFooterContent(FooterOptions.RETRY);
            }
        }
    }

    private void setFooterContent(FooterOptions option) {
        // A null option removes the footer entirely, which is how the list shows that every email
        // has been loaded.
        if (option == null) {
            lvEmailList.removeFooterView(listFooter);
        } else {
            // Re-adds the footer if an earlier call removed it, for example when a refresh follows
            // a finished list.
            if (lvEmailList.getFooterViewsCount() == 0) {
                lvEmailList.addFooterView(listFooter);
            }
            listFooter.setVisibility(View.VISIBLE);
            listFooter.setDisplayedChild(option.ordinal());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 10 matches the edit-account screen opened from onUpdateClick; after new
        // credentials are saved, the account is reloaded and fetching resumes.
        if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
            loadEmailAccount();
            if (!isLoading()) {
                loadEmailList();
                mListener.loadFoldersList();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // At the bottom when the last visible row is the last item; for example, first 5 plus 6
        // visible is at least a total of 11.
        if (visibleItemCount != 0 && (firstVisibleItem + visibleItemCount >= totalItemCount)) {
            // reached the bottom of the ListView
            final View child = view.getChildAt(visibleItemCount - 1);

            if (child == listFooter) {
                // check if we can display more than the VISIBLE_FOOTER_RATIO of the footer.
                Rect r = new Rect(0, 0, child.getWidth(), child.getHeight());
                // The rectangle is narrowed to the part of the footer actually on screen, so its
                // height measures how much of the footer shows.
                view.getChildVisibleRect(child, r, null);
                if (!(r.height() < child.getHeight() * VISIBLE_FOOTER_RATIO)) {
                    // check that we are not in an error state
                    if (listFooter.getDisplayedChild() != FooterOptions.RETRY.ordinal()) {
                        // In search mode, paging comes from the remote-search button instead of
                        // scrolling.
                        if (!onSearchMode) {
                            loadEmailList();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // We don't need to do anything here
    }

    @Override
    public void onRefresh() {
        // The refresh task receives the emails already loaded, and its result replaces the whole
        // list in onRefreshEmail.
        RefreshEmailsTask newtask = new RefreshEmailsTask(mFolder, listAdapter.getOriginalData(), this);
        newtask.execute(account);
        loadEmailTask = newtask;
        // Search is locked while the refresh runs, the same way loadEmailList locks it.
        mSearchemailstr.setEnabled(false);
        mOnEmailSearch.setSearchButtonEnabled(false);
    }

    @Override
    public void onSearchEmailComplete(List<Email> emails) {

    }

    @Override
    public void onRefreshEmail(List<Email> email, Integer newTotalCount) {
        // The refreshed list replaces both the account's cached emails and the adapter contents,
        // then listeners get the new total.
        account.setEmails((ArrayList<Email>) email);
        listAdapter.resetEmails(email);
        mFolderCount = newTotalCount;
        if (onEmailCountChangeListener != null) {
            onEmailCountChangeListener.onEmailCountChange(mFolder, mFolderCount);
        }
        onEmailUpdateFinish();
    }

    @Override
    public void onRefreshError(Exception error) {
        enableRefreshAndSearch();
        if (mActivity != null && isAdded()) {
            showErrorDialog(error);
        }

    }

    @Override
    public void onListLoaded(List<Email> emails, Integer totalCount) {
        // If the amount of emails is 0 or it is less than the amount of requested emails, we remove the footer as there is no more emails to load.
        if (emails.isEmpty() || emails.size() < EMAIL_AMOUNT) {
            hasMoreEmails = false;
        }
        if (onSearchMode) {
            // Clearing the task reference makes isLoading false, so the guard in loadEmailList
            // lets the next batch start; in search mode fetching continues until a short batch
            // arrives.
            loadEmailTask = null;
            loadEmailList();
        }
        onEmailUpdateFinish();
    }

    @Override
    public void onPartialListLoad(Email email, Integer totalCount) {
        // Only the first total is kept during a load; onRefreshEmail is the path that replaces it.
        if (mFolderCount == COUNT_NOT_SET) {
            mFolderCount = totalCount;
        }
        // In search mode new emails go into the filtered results so they match the current query,
        // rather than only into the full list.
        if (onSearchMode) {
            listAdapter.addFilteredEmail(email);
        } else {
            listAdapter.addEmail(email);
        }

        // The account's email list is created lazily on the first email.
        if (account.getEmails() == null) {
            account.setEmails(new ArrayList<Email>());
        }
        account.getEmails().add(email);
        if (onSearchMode) {
            updateRemoteLoadingMessageCount();
        }
    }

    private void onEmailUpdateFinish() {
        // Later footer calls override earlier ones, so the empty and finished checks below take
        // priority over the scroll prompt.
        if (!onSearchMode) {
            setFooterContent(FooterOptions.SCROLL_TO_LOAD);
            enableRefreshAndSearch();
        }
        // An empty folder on the server shows the empty footer even if hasMoreEmails is still
        // true.
        if (mFolderCount == 0) {
            setFooterContent(FooterOptions.EMPTY_LIST);
        }
        if (!hasMoreEmails) {
            // With no more emails, an empty adapter shows the empty footer; otherwise the footer
            // is removed, since nothing is left to load.
            if (listAdapter.getCountOriginalData() == 0) {
                setFooterContent(FooterOptions.EMPTY_LIST);
            } else {
                setFooterContent(null);
            }
        }
    }

    @Override
    public void onError(Exception error) {
        // In search mode a failure brings back the remote-search prompt so it can be tried again;
        // otherwise controls are unlocked and the retry footer is shown.
        if (onSearchMode) {
            setFooterContent(FooterOptions.SEARCH_REMOTE);
        } else {
            enableRefreshAndSearch();
            setFooterContent(FooterOptions.RETRY);
        }
        Log.d(TAG, "Create Error Dialog since the app wasn't able to connect to the email account");
        // The dialog is only shown while the fragment is attached, since it needs a live activity.
        if (mActivity != null && isAdded()) {
            showErrorDialog(error);
        }
    }

    private void showErrorDialog(Exception error) {
        // AuthenticationFailedException is a subclass of MessagingException, so it must be tested
        // first or bad credentials would show the connection message.
        if (error instanceof AuthenticationFailedException) {
            UiUtils.showTwoButtonDialog(mActivity, R.string.cOops, R.string.cIncorrectEmailOrPassword, R.string.cCancel, R.string.cUpdate, onCancelClick,
                    onUpdateClick);
        } else if (error instanceof MessagingException) {
            UiUtils.showSimpleErrorDialog(mActivity, R.string.cNoInternetConnectionCheckSettings);
        } else {
            UiUtils.showSimpleErrorDialog(mActivity, R.string.cUnableToConnect);
        }
    }

    /**
     * Reuses the host activity's intent to open the account editor for this account, with request
     * code 10 so that onActivityResult reloads once it returns.
     */
    DialogInterface.OnClickListener onUpdateClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Intent intent = getActivity().getIntent();
            intent.setClass(getActivity(), EmailAccountManagerActivity.class);
            intent.putExtra("com.hpeprint.intent.extra.EMAIL_MANAGER_ACCOUNT_MODE", 1);
            intent.putExtra("com.hpeprint.intent.extra.EMAIL_MANAGER_ACCOUNT_EDIT_ID", account.getId());
            ActivityUtils.startActivityForResult(ListEmailFragment.this, intent, 10);
        }
    };

    DialogInterface.OnClickListener onCancelClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };

    /**
     * Undoes every lock that loads and refreshes place on search and pull-to-refresh, and stops
     * any refresh spinner that is showing.
     */
    private void enableRefreshAndSearch() {
        mSearchemailstr.setFocusable(true);
        mSearchemailstr.setFocusableInTouchMode(true);
        mSearchemailstr.setEnabled(true);
        mOnEmailSearch.setSearchButtonEnabled(true);
        swipeRefreshLayout.setEnabled(true);
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Fills the remote-loading text with the number of emails loaded so far, so the footer shows
     * progress during a server search.
     */
    private void updateRemoteLoadingMessageCount() {
        int count = listAdapter.getCountOriginalData();
        String loadingMessage = String.format(getString(R.string.cEmailLoadRemote), count);
        mLoadingRemoteMessage.setText(loadingMessage);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicks on the footer are ignored; its own buttons handle them.
        if (view != listFooter) {
            Util.closeSoftKeyboard(getActivity());
            // ListView positions include header rows; with one header, position 3 maps to adapter
            // item 2.
            int correctPosition = position - lvEmailList.getHeaderViewsCount();
            listAdapter.setSelected(correctPosition);
            mSearchemailstr.clearFocus();
            mListener.onEmailSelect((Email) listAdapter.getItem(correctPosition));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.try_to_continue:
                loadEmailList();
                break;
            case R.id.search_email_remote:
                loadEmailList();
                Intent trackSearchServer = AnalyticsAPI.getNewAnalyticsTrackPage(AnalyticsAPI.AnalyticsURL.URL_EMAIL_FOLDER_SEARCH_SERVER);
                getActivity().startService(trackSearchServer);
                break;
            case R.id.search_filter_all:
            case R.id.search_filter_from:
            case R.id.search_filter_to:
            case R.id.search_filter_subject:
                // Clears the highlight from every filter button before marking the pressed one, so
                // only one filter is highlighted at a time.
                mOnEmailSearch.cleanUpFilterSelection();
                Button tv = (Button) v;
                tv.setTextColor(Color.WHITE);
                tv.setBackgroundResource(R.color.unified_font_blue);
                setFilterToAdapter(v.getId());
                break;
            case R.id.search_email_cancel:
                cancelSearch();
                break;
        }

    }

    /**
     * After choosing the filter field, it re-runs the watcher with the current text so the results
     * update without new typing.
     */
    public void setFilterToAdapter(int id) {
        switch (id) {
            case R.id.search_filter_all:
                listAdapter.setEmailFilter(ListEmailAdapterFilter.EmailFilterEnum.All);
                break;
            case R.id.search_filter_from:
                listAdapter.setEmailFilter(ListEmailAdapterFilter.EmailFilterEnum.From);
                break;
            case R.id.search_filter_to:
                listAdapter.setEmailFilter(ListEmailAdapterFilter.EmailFilterEnum.To);
                break;
            case R.id.search_filter_subject:
                listAdapter.setEmailFilter(ListEmailAdapterFilter.EmailFilterEnum.Subject);
                break;
        }
        onsearchtextchange.afterTextChanged(mSearchemailstr.getText());

    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.search_email_str:
                if (hasFocus) {
                    // After a tablet cancel, the search field may regain focus on its own; this
                    // flag absorbs that single focus gain so search mode does not reopen.
                    if (exitSearch) {
                        exitSearch = false;
                        break;
                    }
                    // The list stays hidden until text is typed, since an empty query has no
                    // results to show.
                    if (!onSearchMode) {
                        lvEmailList.setVisibility(View.INVISIBLE);
                    }
                    onSearchMode = true;
                    swipeRefreshLayout.setEnabled(false);
                    // The remote-search prompt appears only if the server may still hold emails
                    // that have not been loaded.
                    if (hasMoreEmails) {
                        setFooterContent(FooterOptions.SEARCH_REMOTE);
                    }
                    // Filter options
                    resizeAnimation = new EmailFiltersResizeAnimation(searchfilters, UiUtils.getPixelsFromDp(getActivity(), 50));
                    resizeAnimation.setDuration(200);
                    searchfilters.startAnimation(resizeAnimation);
                    cancelResizeAnimation = new EmailCancelButtonResizeAnimation(mCancelEmailSearch, UiUtils.getPixelsFromDp(getActivity(), 85));
                    cancelResizeAnimation.setDuration(200);
                    mCancelEmailSearch.startAnimation(cancelResizeAnimation);

                    Intent trackSearch = AnalyticsAPI.getNewAnalyticsTrackPage(AnalyticsAPI.AnalyticsURL.URL_EMAIL_FOLDER_SEARCH);
                    getActivity().startService(trackSearch);
                }
                break;
        }
    }

    public TextWatcher onsearchtextchange = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Typing only affects the list in search mode, and filtering only runs once some
            // emails are loaded; clearing the text hides the list again.
            if (onSearchMode) {
                if (listAdapter.getCountOriginalData() > 0) {
                    listAdapter.getFilter().filter(s.toString());
                }
                if (s.length() == 0) {
                    lvEmailList.setVisibility(View.INVISIBLE);
                } else {
                    lvEmailList.setVisibility(View.VISIBLE);
                }
            }
        }

    };

    /**
     * Search mode is switched off first, so the text reset below does not trigger filtering
     * through the watcher; the adapter filter is then cleared with an explicit call.
     */
    public void cancelSearch() {
        onSearchMode = false;

        // for tablets we need to make the cancelsearch button smaller
        if (UiUtils.isTablet()) {
            exitSearch = true;
            cancelResizeAnimation = new EmailCancelButtonResizeAnimation(mCancelEmailSearch, 0);
            cancelResizeAnimation.setDuration(200);
            mCancelEmailSearch.startAnimation(cancelResizeAnimation);
        }
        lvEmailList.setVisibility(View.VISIBLE);
        // Stops any server search still fetching batches.
        if (loadEmailTask != null) {
            loadEmailTask.cancel(true);
        }
        resizeAnimation = new EmailFiltersResizeAnimation(searchfilters, 0);
        resizeAnimation.setDuration(200);
        searchfilters.startAnimation(resizeAnimation);
        mSearchemailstr.setText("");
        mSearchemailstr.clearFocus();
        // Moving focus to a holder view keeps the search field from being refocused, which would
        // start search mode again.
        getView().findViewById(R.id.focus_holder).requestFocus();
        listAdapter.getFilter().filter("");
        Util.closeSoftKeyboard(getActivity());
        mOnEmailSearch.cleanUpFilterSelection();
        mOnEmailSearch.selectDefaultFilterOption();
        // Restores the normal footer and unlocks refresh and search, as at the end of a load.
        onEmailUpdateFinish();
    }

    public void setSelected(int position) {
        listAdapter.setSelected(position);
    }

    /**
     * A task that is pending or finished counts as idle; only RUNNING blocks a new load.
     */
    public Boolean isLoading() {
        return loadEmailTask != null && loadEmailTask.getStatus() == AsyncTask.Status.RUNNING;
    }

    @Override
    public void onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mFirstY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                mListener.setHorizontalScrollEnabled(true);
                break;
            case MotionEvent.ACTION_MOVE:
                // A vertical drag of more than 10 px from the touch-down point locks horizontal
                // scrolling in the host so the list can scroll; lifting the finger or cancelling
                // the gesture unlocks it.
                if (Math.abs(event.getY() - mFirstY) > 10) {
                    mListener.setHorizontalScrollEnabled(false);
                }
                break;
            // A cancelled gesture enables horizontal scrolling again, as lifting the finger does.
            case MotionEvent.ACTION_CANCEL:
                mListener.setHorizontalScrollEnabled(true);
                break;

        }
    }
}
