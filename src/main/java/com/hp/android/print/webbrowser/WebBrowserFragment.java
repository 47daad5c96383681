/*
 * Runs an in-app web browser whose pages, or files linked from them, can be sent on for printing.
 * A WebViewEprint is driven by the address field, the go, back and forward buttons and a history
 * drop-down, while the web view client and chrome client callbacks write into shared state:
 * actionState for the go button icon, securityState for the lock icon, and hasError plus load
 * progress for whether Print is enabled. Links and downloads with a supported document, image or
 * text type go to the view model's download, whose LiveData results reach the observers registered
 * in onCreate and end in printWebFile or the host listener's handleUris. Rendered pages go through
 * viewModel.printPage instead. Views must be bound in onCreateView before onActivityCreated wires
 * their listeners, and the last URL is saved on pause, cleared on stop and reloaded on resume.
 */
package com.hp.android.print.webbrowser;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.Filter.FilterListener;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.PrintPreviewListener;
import com.hp.android.print.R;
import com.hp.android.print.pendingactions.PendingAction;
import com.hp.android.print.pendingactions.PendingActionsManager;
import com.hp.android.print.job.JobCategory;
import com.hp.android.print.preview.BasePreviewFragment;
import com.hp.android.print.preview.web.WebPreviewFragment;
import com.hp.android.print.utils.BundleCache;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.print.utils.FileType;
import com.hp.android.print.utils.FileUtils;
import com.hp.android.print.utils.LiveDataObserver;
import com.hp.android.print.utils.Logger;
import com.hp.android.print.utils.Result;
import com.hp.android.services.analytics.AnalyticsIntents;
import com.hp.android.services.analytics.CustomDimension;
import com.hp.eprint.options.PaperSize;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The host must be an activity or parent fragment implementing BrowserCallback, checked in
 * onAttach. Touch interception from WebViewEprint, history filter results and preparing-dialog
 * dismissal all call back into this fragment.
 */
public class WebBrowserFragment extends BasePreviewFragment implements DialogInterface.OnDismissListener, FilterListener,
						      WebViewEprint.OnInterceptTouchEventListener {
    public static final String TAG = WebBrowserFragment.class.getName(); //$NON-NLS-1$
    /**
     * Load percentage above which Print may be enabled, and at or above which onReceivedError
     * leaves Print alone; e.g. progress 80 enables Print, and a failure reported at 80 does not
     * disable it.
     */
    private static final int PROGRESS_THRESHOLD = 75;

    private static final String ABOUT_BLANK_URL = "about:blank";

    /**
     * Keys for the UI state written in onSaveInstanceState and read back in onActivityCreated; the
     * web view's own state goes through BundleCache under KEY_WEB_VIEW_STATE rather than straight
     * into the Bundle.
     */
    private final static String KEY_GO_BUTTON_ACTION = "go_button_action";
    private static final String KEY_HAS_ERROR_FLAG = "has_error_flag";
    private static final String KEY_PRINT_BUTTON_SHOWN = "print_button_being_displayed";
    private static final String KEY_FIELD_TEXT = "field_text";
    private final static String KEY_TEXT_VISIBILITY = "key_text_visibility";
    private final static String KEY_WEBVIEW_VISIBILITY = "key_webview_visibility";
    private static final String KEY_WEB_VIEW_STATE = "web_view_state_bundle";

    /**
     * Matched case-sensitively anywhere in a console message to mark the page as mixed content.
     */
    private static final String INSECURE_CONTENT_MESSAGE = "insecure content";


    private RelativeLayout emptyView;
    private TextView printButton;
    private ImageButton goButton;
    private ImageButton goBackButton;
    private ImageButton goForwardButton;
    private ProgressBar progressBar;
    private LinearLayout addressBar;

    private EditText urlField;
    private ListView historyList;
    private View historyHeader;
    private TextView historyTitle;
    private View shadowView;
    private BrowserHistory historyStore;
    private HistoryAdapter historyAdapter;

    private ImageView arrowIcon;
    private TextView titleView;

    private boolean isTablet;
    private Animation historyShowAnimation;
    private Animation historyHideAnimation;

    /**
     * Go button modes: RELOAD shows refresh, STOP shows cancel while a page loads, GO shows
     * forward after the user edits the address. setActionState keeps the icon in step with the
     * mode.
     */
    private static final int ACTION_RELOAD = 1;
    private static final int ACTION_STOP = 2;
    private static final int ACTION_GO = 3;

    /**
     * Drives the address field's lock icon in onPageFinished; onPageStarted sets it from the
     * scheme, and later callbacks for that page only move it to MIXED or BAD_CERTIFICATE.
     */
    private SecurityState securityState;
    private BrowserCallback listener;

    private WebBrowserFragmentViewModel viewModel;
    private int actionState;
    /**
     * Set when the main page load fails so Print stays disabled; cleared on each page start and on
     * the first progress report above the threshold.
     */
    private boolean hasError;
    /**
     * Allows only one unsupported-format dialog at a time; that dialog's dismiss listener clears
     * it.
     */
    protected boolean fileErrorShown = false;

    /**
     * Single slot shared by the download progress dialog, the preparing dialog and error dialogs;
     * most callers dismiss whatever it holds before storing a new dialog.
     */
    private Dialog progressDialog;
    private WebViewEprint webView;
    /**
     * The attached host, saved in onAttach and used for resources and for the preview-listener
     * check.
     */
    private Context context;

    /**
     * True once the current page has had an SSL error or an insecure-content console message;
     * reset in onPageStarted and read by handleSslProceed.
     */
    private boolean sslErrorOccurred = false;


    /**
     * Feeds console messages into the security state and load progress into the progress bar, the
     * go button and the Print button.
     */
    private final WebChromeClient webChromeClient = new WebChromeClient() {
	// Returns true only for insecure-content messages, which also mark the page MIXED; every other
	// message returns false so the default handling still applies.
	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
	    boolean isHandled = true;
	    Logger.info(TAG, "Web view message: " + consoleMessage.message());
	    if (consoleMessage.message() != null &&
		    consoleMessage.message().contains(INSECURE_CONTENT_MESSAGE)) {
		sslErrorOccurred = true;
		setSecurityState(SecurityState.SECURITY_STATE_MIXED);
	    } else {
		isHandled = false;
	    }
	    return isHandled;
	}

	// At 100 the bar hides, the button returns to reload and the nav buttons refresh; below 100
	// only the bar moves. Print is enabled only past the threshold with a real address in the
	// field and no error: a report of 80 on a loaded page enables it, while 80 with an empty field
	// or about:blank disables it.
	@Override
	public void onProgressChanged(WebView view, int progress) {
	    if (progressBar.getVisibility() == View.INVISIBLE) {
		progressBar.setVisibility(View.VISIBLE);
	    }
	    if (progress == 100) {
		progressBar.setVisibility(View.INVISIBLE);
		setActionState(ACTION_RELOAD);
		updateNavButtons();
	    } else {
		progressBar.setProgress(progress);
	    }
	    if (progress > PROGRESS_THRESHOLD && !getUrlText().equals("") && !getUrlText().equals(ABOUT_BLANK_URL)) {
		if (!hasError) {
		    printButton.setEnabled(true);
		    updateNavButtons();
		}
		// Because the flag is cleared here, an error holds Print back only for this report; the
		// next report above the threshold can enable it.
		hasError = false;
	    } else {
		printButton.setEnabled(false);
	    }
	}
    };

    /**
     * Starts with an empty arguments Bundle so newInstance and onActivityCreated can read and
     * write arguments without a null check.
     */
    public WebBrowserFragment() {
	setArguments(new Bundle());
    }

    /**
     * The URI stored here is loaded once in onActivityCreated and then set to null in the
     * arguments.
     */
    public static WebBrowserFragment newInstance(Uri uri) {
	WebBrowserFragment fragment = new WebBrowserFragment();
	Bundle params = fragment.getArguments();
	params.putParcelable("WEB_URI_KEY", uri);
	fragment.setArguments(params);
	return fragment;
    }

    /**
     * Clears the static last-URL slot, so the next onResume does not reload an old address and may
     * show the history list instead.
     */
    public static void clearState() {
	WebBrowserFragmentViewModel.clearLastUrl();
    }

    /**
     * Creates and shows the download dialog on the first report and only updates it on later ones,
     * so the first progress value is not applied. Cancelling the dialog cancels the download in
     * the view model.
     */
    private void showProgress(int progress) {
	if (progressDialog == null) {
	    progressDialog = DownloadDialogs.createProgressDialog(getContext());
	    progressDialog.setCancelable(true);
	    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialogInterface) {
		    viewModel.cancelDownload();
		}
	    });
	    progressDialog.show();
	} else {
	    DownloadDialogs.updateProgress(progressDialog, progress);
	}
    }

    /**
     * Acts on the current go button mode: reload the page, stop loading, or load the typed
     * address. In every mode the history list is then hidden without animation.
     */
    private final OnClickListener goClickListener = new OnClickListener() {
	@Override
	public void onClick(View button) {
	    switch (actionState) {
	    case ACTION_RELOAD:
		webView.reload();
		updateNavButtons();
		hideKeyboard();
		toggleHistory(false);
		break;
	    case ACTION_STOP:
		webView.stopLoading();
		setActionState(ACTION_RELOAD);
		break;
	    // STOP is set at once so the button shows cancel before onPageStarted sets it as well.
	    case ACTION_GO:
		loadUrlOnWebView(getUrlText());
		setActionState(ACTION_STOP);
	    }
	    hideHistoryList();
	}
    };

    private final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {

	@Override
	public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyevent) {
	    boolean handled = false;
	    if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_NULL) {
		loadUrlOnWebView(getUrlText());
		handled = true;
	    }
	    return handled;
	}
    };

    /**
     * Page-level callbacks: track the security state, show the lock icon, answer authentication
     * and certificate prompts, and send document links to the downloader instead of the web view.
     */
    private final WebViewClient webViewClient = new WebViewClient() {
	// Each resource of a SECURE page that is not https, data: or about: drops the state to MIXED;
	// e.g. an http image on an https page. Other states are left as they are.
	@Override
	public void onLoadResource(WebView view, String url) {

	    Logger.info(TAG, "onLoadResource url=" + url);

	    if (url != null && url.length() > 0) {
		if (securityState == SecurityState.SECURITY_STATE_SECURE) {
		    if (!URLUtil.isHttpsUrl(url) && !URLUtil.isDataUrl(url) && !URLUtil.isAboutUrl(url)) {
			securityState = SecurityState.SECURITY_STATE_MIXED;
		    }
		}
	    }
	    Logger.info(TAG, "securityState is " + securityState);
	}


	// A GO mode set by typing is kept, so the user's edit still shows the forward icon. MIXED or
	// BAD_CERTIFICATE shows the open lock, a still-secure https page the closed lock, and plain
	// http clears the icon; other schemes leave the icon as it was.
	@Override
	public void onPageFinished(WebView view, String url) {
	    Logger.info(TAG, "onPageFinished");
	    Logger.info(TAG, "\n\t url =" + url);
	    Logger.info(TAG, "\n\t sec state =" + securityState);
	    if (actionState != ACTION_GO) {
		setActionState(ACTION_RELOAD);
	    }

	    if (securityState == SecurityState.SECURITY_STATE_MIXED ||
		    securityState == SecurityState.SECURITY_STATE_BAD_CERTIFICATE) {
		Drawable icon = context.getResources().getDrawable(R.drawable.ic_menu_unlock);
		urlField.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
	    } else if (URLUtil.isHttpsUrl(url) && securityState == SecurityState.SECURITY_STATE_SECURE) {
		Drawable icon = context.getResources().getDrawable(R.drawable.ic_menu_lock);
		urlField.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
	    } else if (URLUtil.isHttpUrl(url)) {
		urlField.setCompoundDrawables(null, null, null, null);
	    }
	}

	// Resets the per-page flags and picks the starting security state from the scheme; other
	// schemes such as about: keep the previous state.
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
	    urlField.setText(url);
	    sslErrorOccurred = false;
	    hasError = false;
	    setActionState(ACTION_STOP);
	    if (URLUtil.isHttpUrl(url)) {
		setSecurityState(SecurityState.SECURITY_STATE_NOT_SECURE);
	    } else if (URLUtil.isHttpsUrl(url)) {
		setSecurityState(SecurityState.SECURITY_STATE_SECURE);
	    }
	}

	// Always sends the analytics page and puts the button back to reload. Print is affected only
	// when the main address fails early: with progress at 80, or a failing URL that does not begin
	// with the field text such as a resource on another host, it returns without disabling Print.
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	    Logger.info(TAG, "onReceivedError");
	    setActionState(ACTION_RELOAD);
	    if (getActivity() != null) {
		Intent intent =
			AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_WEB_ERROR_PAGE_NOT_FOUND);
		getActivity().startService(intent);
	    }
	    Logger.info(TAG, "HTTP: " + errorCode + " - " + description + " - " + failingUrl);

	    if (failingUrl != null &&
		    (progressBar.getProgress() >= PROGRESS_THRESHOLD || !failingUrl.startsWith(getUrlText()))) {
		return;
	    }
	    printButton.setEnabled(false);
	    hasError = true;
	    super.onReceivedError(view, errorCode, description, failingUrl);
	}

	// Asks for credentials: Log in passes the typed name and password to the handler, while Cancel
	// or backing out of the dialog calls cancel.
	@Override
	public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler, String host, String realm) {
	    Logger.info(TAG, "onReceivedHttpAuthRequest");

	    Intent intent = AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_WEB_AUTHENTICATION);
	    getActivity().startService(intent);

	    AlertDialog.Builder alertBuilder = DialogUtils.createDialogBuilder(getActivity());
	    alertBuilder.setTitle(R.string.cAuthenticationRequired);
	    alertBuilder.setMessage(getResources().getString(R.string.cServerRequiresNamePassword));

	    // Inflate layout
	    LayoutInflater inflater = (LayoutInflater) getActivity()
		    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    final View dialogView = inflater.inflate(R.layout.web_authentication_dialog, null);
	    alertBuilder.setView(dialogView);

	    alertBuilder.setPositiveButton(getString(R.string.cLogIn), new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int id) {
		    Editable username = ((EditText) dialogView.findViewById(R.id.webdialog_username)).getText();
		    Editable password = ((EditText) dialogView.findViewById(R.id.webdialog_password)).getText();
		    handler.proceed(username.toString(), password.toString());
		}
	    });

	    alertBuilder.setNegativeButton(getString(R.string.cCancel), new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int id) {
		    handler.cancel();
		}
	    });

	    alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
		    handler.cancel();
		}
	    });

	    final AlertDialog dialog = alertBuilder.create();

	    // handle done action from keyboard
	    final TextView passwordField = ((TextView) dialogView.findViewById(R.id.webdialog_password));
	    passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		    Logger.info(TAG, "onEditorAction");
		    boolean handled = false;
		    if (actionId == EditorInfo.IME_ACTION_DONE) {
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			handled = true;
		    }
		    return handled;
		}
	    });

	    // Showing fails once the window token is gone, for example after the host has closed; the
	    // request is then only logged.
	    try {
		dialog.show();
	    } catch (WindowManager.BadTokenException ex) {
		Logger.warning(TAG, "The web browser view was closed", ex);
	    }

	}

	// Records the SSL error and asks whether to accept the certificate; Accept proceeds and Cancel
	// cancels the load. handleSslProceed runs right after the dialog appears, and because
	// sslErrorOccurred was just set, it records BAD_CERTIFICATE.
	@Override
	public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
	    Logger.info(TAG, "SSL Error: " + error);
	    sslErrorOccurred = true;
	    setActionState(ACTION_RELOAD);
	    android.app.AlertDialog.Builder builder = DialogUtils.createDialogBuilder(getActivity());
	    builder.setTitle(R.string.cAcceptWebsiteCertificate);
	    builder.setMessage(R.string.cAcceptAllertText);
	    builder.setPositiveButton(R.string.cAcceptButtonTitle, new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int id) {
		    handler.proceed();
		}
	    });

	    builder.setNegativeButton(R.string.cCancel, new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int id) {
		    handler.cancel();
		}
	    });

	    final AlertDialog dialog = builder.create();
	    dialog.show();

	    handleSslProceed(error);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    Logger.info(TAG, "shouldOverrideUrlLoading");
	    try {
		URL realUrl = new URL(url);
		String type = MimeTypeMap.getFileExtensionFromUrl(realUrl.toString());
		if (TextUtils.isEmpty(type)) {
		    type = MimeTypeMap.getFileExtensionFromUrl(realUrl.getFile());
		}

		if (!TextUtils.isEmpty(type) && ((FileUtils.isDocumentFileName(type) && !viewModel.isDownloading())
			|| FileUtils.isTextFileName(type))) {
		    downloadFile(url, getCookies(url));
		    return true;
		}
	    } catch (MalformedURLException e) {
		Logger.warning(TAG, "Should Override Url Loading during URL creation", e);
	    }

	    Logger.info(TAG, "Should Override Url finishes OK url = " + url);
	    urlField.setText(url);
	    WebBrowserFragmentViewModel.saveLastUrl(url);
	    return false;
	}
    };

    /**
     * Disables the button first, so another tap cannot start a second print until something
     * enables it again. An address with an image or text extension is downloaded and printed as a
     * file; anything else is printed as the rendered page on the default paper size, after
     * listener.onCancel and the preparing dialog.
     */
    private final OnClickListener printClickListener = new OnClickListener() {

	@Override
	public void onClick(View button) {
	    button.setEnabled(false);
	    String url = getUrlText();
	    String type = MimeTypeMap.getFileExtensionFromUrl(url);
	    if (!TextUtils.isEmpty(type) &&
		    (FileUtils.isImageFileName(type) || FileUtils.isTextFileName(type))) {
		downloadFile(url, getCookies(url));
	    } else {
		WebBrowserFragmentViewModel.saveLastUrl(url);
		if (listener != null) {
		    listener.onCancel();
		}
		showPreparingDialog();
		PaperSize size = PaperSize.getDefault();
		viewModel.printPage(WebBrowserFragment.this, webView, size,
			urlField.getText().toString());
	    }
	}
    };

    /**
     * Requires historyHeader to be inflated first, because the history title is looked up inside
     * it. The global layout listener refreshes the back and forward buttons whenever the
     * fragment's view is more than 100 pixels shorter than the window's root view.
     */
    private void bindViews(View root) {
	emptyView = (RelativeLayout) root.findViewById(R.id.web_empty_text);
	printButton = (TextView) root.findViewById(R.id.txt_btn_print);
	goButton = (ImageButton) root.findViewById(R.id.webgo);
	goBackButton = (ImageButton) root.findViewById(R.id.webgoback);
	goForwardButton = (ImageButton) root.findViewById(R.id.webgoforward);
	progressBar = (ProgressBar) root.findViewById(R.id.progressbar_web);
	titleView = (TextView)root.findViewById(R.id.txt_app_title);
	arrowIcon = (ImageView)root.findViewById(R.id.ic_arrow);
	urlField = (EditText) root.findViewById(R.id.weburl);
	addressBar = (LinearLayout) root.findViewById(R.id.web_address_bar);
	historyList = (ListView) root.findViewById(R.id.webhistory);
	webView = (WebViewEprint) root.findViewById(R.id.web_view);
	historyTitle = (TextView) historyHeader.findViewById(R.id.history_title);
	shadowView = root.findViewById(R.id.view_shadow);

	final View root_layout = root;

	ViewTreeObserver viewTreeObserver = root.getViewTreeObserver();
	viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
	    @Override
	    public void onGlobalLayout() {
		int root_h=root_layout.getRootView().getHeight();
		int layout_h=root_layout.getHeight();
		int diff=root_h-layout_h;
		if(diff>100){
		    updateNavButtons();
		}
	    }
	});


	// The web view's state is saved and restored by hand through BundleCache, so the parent's
	// automatic saving is switched off for it.
	webView.setSaveFromParentEnabled(false);
	webView.setOnInterceptTouchEventListener(this);

    }

    private void setSecurityState(SecurityState state) {
	securityState = state;
    }

    /**
     * Records the raw text in history before turning it into a loadable address, so history holds
     * what was typed, not the expanded URL.
     */
    private void loadUrlOnWebView(String url) {
	Logger.info(TAG, "loadUrlOnWebView url=" + url);

	historyStore.save(url);

	viewModel.resetHelper();

	List<String> historyList = historyStore.getRecent();
	// Visibility is read before setItems and written back after, so the list keeps the visibility
	// it had before the refresh.
	int currentVisibility = this.historyList.getVisibility();
	historyAdapter.setItems(historyList);
	this.historyList.setVisibility(currentVisibility);
	toggleHistory(false);
	// Text without a dot, or with whitespace, becomes a search: 'print help' is appended to the
	// query prefix. The baidu_query prefix is used when the default locale's country is China or
	// Taiwan, otherwise google_query.
	if ((!url.contains(".")) || (url.matches(".*\\s.*"))) {
	    String language = Locale.getDefault().getCountry();
	    boolean isBaidu = language.equals(Locale.CHINA.getCountry()) ||
		    language.equals(Locale.TAIWAN.getCountry());
	    String baseUrl = isBaidu ? getString(R.string.baidu_query) :
		    getString(R.string.google_query);
	    url = baseUrl + url;
	} else {
	    try {
		URL realUrl = new URL(url);
		Logger.info(TAG, "the url is valid " + realUrl.getQuery());
	    } catch (MalformedURLException e) {
		Logger.verbose(TAG, "RegexTools - Not valid url " + url, e);
		url = getString(R.string.http_protocol) + url;
	    }

	}

	updateNavButtons();
	hideKeyboard();
	webView.setVisibility(View.VISIBLE);
	// The old page is cleared and the empty view hidden before loading; the lock icon is removed
	// until onPageFinished sets it again.
	webView.clearView();
	emptyView.setVisibility(View.GONE);
	urlField.setCompoundDrawables(null, null, null, null);
	webView.loadUrl(url);
	webView.requestFocus(View.FOCUS_DOWN);
    }

    /**
     * Results come back through the progress and result LiveData observed in onCreate; the cookie,
     * which may be null, carries the web view's session for the URL.
     */
    private void downloadFile(@NonNull final String url, @Nullable String cookie) {
	viewModel.startDownload(url, cookie);
    }

    /**
     * Wires listeners on the views bound in onCreateView, then either restores saved UI and web
     * view state or starts blank with the web view hidden. Two pending actions for the web source
     * are registered, and the cookie sync instance used in onPause and onResume is created. Web
     * view clients and settings are applied last, and after that any URI from newInstance is
     * loaded once.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
	super.onActivityCreated(savedInstanceState);

	PendingActionsManager.getCurrent().addAction(new PendingAction(PendingAction.ActionType.SELECT_PRINT_SOURCE, JobCategory.WEB.name()));
	PendingActionsManager.getCurrent().addAction(new PendingAction(PendingAction.ActionType.SELECT_DOCUMENT_SOURCE, JobCategory.WEB.name()));

	CookieSyncManager.createInstance(getActivity());

	updateNavButtons();
	// Create the History Store
	historyStore = new BrowserHistory();
	historyStore.load();

	// Set up the adapter for the history items
	historyAdapter = new HistoryAdapter(getActivity(), R.layout.history_drop_down,
		R.id.history_item, historyStore.getRecent());

	// Setting button functionality
	goBackButton.setBackgroundColor(Color.TRANSPARENT);
	goForwardButton.setBackgroundColor(Color.TRANSPARENT);

	goBackButton.setOnClickListener(new OnClickListener() {
	    @Override
	    public void onClick(View v) {
		if (webView.canGoBack()) webView.goBack();
	    }
	});

	goForwardButton.setOnClickListener(new OnClickListener() {
	    @Override
	    public void onClick(View v) {
		if (webView.canGoForward()) webView.goForward();
	    }
	});

	goButton.setOnClickListener(goClickListener);
	printButton.setOnClickListener(printClickListener);

	if (isTablet) {
	    OnClickListener arrowClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
		    if (getActivity() != null) {
			getActivity().finish();
		    }
		}
	    };
	    titleView.setOnClickListener(arrowClickListener);
	    arrowIcon.setOnClickListener(arrowClickListener);
	}

	historyList.setEmptyView(new View(getActivity()));

	urlField.requestFocus();
	InputMethodManager inputMetodManager = (InputMethodManager) getActivity()
		.getSystemService(Context.INPUT_METHOD_SERVICE);
	if (inputMetodManager != null) {
	    inputMetodManager.showSoftInput(urlField, 0);
	}

	urlField.setOnEditorActionListener(editorActionListener);

	urlField.addTextChangedListener(new TextWatcher() {

	    // Any edit removes the lock icon, since it no longer matches the text.
	    @Override
	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		urlField.setCompoundDrawables(null, null, null, null);
	    }

	    // Editing while the field has focus switches the button to GO. Only changes that insert
	    // fewer than 10 characters touch the history filter: text at least the display limit long
	    // is filtered with this fragment as listener, so onFilterComplete updates the count, and
	    // emptied text resets the filter and the title.
	    @Override
	    public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (urlField.hasFocus()) {
		    setActionState(ACTION_GO);
		}
		if (count < 10) {
		    if (s.length() >= historyStore.getDisplayLimit()) {
			historyAdapter.getFilter().filter(s, WebBrowserFragment.this);
		    } else if (s.length() == 0) {
			if (historyAdapter != null) {
			    historyAdapter.getFilter().filter("");
			    historyTitle.setText(R.string.cHistory);
			}
		    }
		}
	    }

	    @Override
	    public void afterTextChanged(Editable e) {
	    }
	});

	// Touching the field opens the history list; returning false lets the field still take focus
	// and place the cursor.
	urlField.setOnTouchListener(new View.OnTouchListener() {
	    @Override
	    public boolean onTouch(View v, MotionEvent event) {
		toggleHistory(true);
		return false;
	    }
	});

	// Picking an entry puts it in the field and loads that exact text.
	historyList.setOnItemClickListener(new OnItemClickListener() {

	    @Override
	    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		urlField.setText(historyList.getItemAtPosition(position).toString());
		loadUrlOnWebView(getUrlText());
	    }

	});
	// The header cannot be selected, and it is added before setAdapter is called below.
	historyList.addHeaderView(historyHeader, null, false);

	// Set up Animations
	historyShowAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_history_window_in);
	historyShowAnimation.setAnimationListener(animationListener);
	historyHideAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_history_window_out);
	historyHideAnimation.setAnimationListener(animationListener);
	historyList.setAdapter(historyAdapter);

	// A saved mode of 0 or less is restored as RELOAD.
	if (savedInstanceState != null) {
	    int actionState = savedInstanceState.getInt(KEY_GO_BUTTON_ACTION);
	    setActionState((actionState <= 0) ? ACTION_RELOAD : actionState);

	    hasError = savedInstanceState.getBoolean(KEY_HAS_ERROR_FLAG);
	    boolean enablePrintButton = savedInstanceState.getBoolean(KEY_PRINT_BUTTON_SHOWN);
	    printButton.setEnabled(enablePrintButton);
	    String url = savedInstanceState.getString(KEY_FIELD_TEXT);
	    urlField.setText(url == null ? "" : url);
	    emptyView.setVisibility(savedInstanceState.getInt(KEY_TEXT_VISIBILITY));

	    // After either branch, every cached entry under this key is dropped, so a saved web view
	    // state is read at most once.
	    Bundle webViewInfo = BundleCache.restoreBundle(savedInstanceState, KEY_WEB_VIEW_STATE);
	    if (webViewInfo != null) {
		webView.restoreState(webViewInfo);
	    }

	    webView.setVisibility(savedInstanceState.getInt(KEY_WEBVIEW_VISIBILITY));
	} else {
	    hasError = false;
	    printButton.setEnabled(false);
	    urlField.requestFocus();
	    webView.setVisibility(View.GONE);
	}
	BundleCache.removeEntriesWithPrefix(KEY_WEB_VIEW_STATE);
	// Lifting a finger closes the history list; the event is always passed on to the web view's
	// own handling.
	webView.setOnTouchListener(new View.OnTouchListener() {
	    @Override
	    public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
		    toggleHistory(false);
		}
		return webView.onTouchEvent(event);
	    }
	});

	webView.setWebChromeClient(webChromeClient);
	webView.setWebViewClient(webViewClient);
	// Downloads whose MIME type passes the document or image check are fetched; any other type
	// stops loading and shows one unsupported-format dialog naming the type.
	webView.setDownloadListener(new android.webkit.DownloadListener() {
	    @Override
	    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType,
	                                long fileSize) {
		Logger.info(TAG, "Download file size: " + String.valueOf(fileSize));
		Logger.info(TAG, "Download mimetype: " + mimeType);
		Logger.info(TAG, "Download user agent: " + userAgent);
		Logger.info(TAG, "Download content disposition: " + contentDisposition);
		Logger.info(TAG, "Download URL: " + url);
		if (FileUtils.isDocumentFileName(mimeType) || FileUtils.isImageFileName(mimeType)) {
		    downloadFile(url, getCookies(url));
		} else {
		    showUnsupportedFormat(String.format(getString(R.string.cFormatNotSupported), mimeType));
		}
	    }
	});

	webView.getSettings().setLoadWithOverviewMode(true);
	webView.getSettings().setUseWideViewPort(true);
	webView.getSettings().setJavaScriptEnabled(true);
	webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
	webView.getSettings().setSupportZoom(true);
	webView.getSettings().setBuiltInZoomControls(true);
	webView.getSettings().setDomStorageEnabled(true);
	webView.getSettings().setSaveFormData(true);
	// Starts NOT_SECURE so onPageFinished has a defined state before the first onPageStarted.
	setSecurityState(SecurityState.SECURITY_STATE_NOT_SECURE);

	// Loaded once, then set to null in the arguments so later runs of onActivityCreated do not
	// load it again.
	Uri uri = getArguments().getParcelable("WEB_URI_KEY");
	if (uri != null) {
	    loadUri(uri);
	    getArguments().putParcelable("WEB_URI_KEY", null);
	}
    }

    /**
     * The callback comes from the parent fragment when nested, otherwise from the activity; a host
     * that is not a BrowserCallback fails at once with a RuntimeException.
     */
    @Override
    public void onAttach(Context context) {
	super.onAttach(context);
	this.context = context;
	try {
	    if (getParentFragment() == null) {
		listener = (BrowserCallback) getActivity();
	    } else {
		listener = (BrowserCallback) getParentFragment();
	    }
	} catch (ClassCastException ce) {
	    Logger.warning(TAG, "WebBrowserFragment should receive an WebEventsListener.");
	    throw new RuntimeException(ce);
	}

    }

    /**
     * On phones the root width is recomputed from the new screen width; tablets keep the layout's
     * own width.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
	super.onConfigurationChanged(newConfig);
	if (!isTablet) {
	    int contentWidth = computeContentWidth();
	    View root = getView();
	    if (root != null) {
		ViewGroup.LayoutParams lp = new LinearLayout.LayoutParams(contentWidth, ViewGroup.LayoutParams.MATCH_PARENT);
		root.setLayoutParams(lp);
	    }
	}
    }

    /**
     * isTablet is read before super.onCreate. Finished download results call handleUris or show
     * the selection error, then clearResults; progress states with neither an error nor a URI only
     * update the download dialog.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
	isTablet = DialogUtils.isTablet();
	super.onCreate(savedInstanceState);

	viewModel = ViewModelProviders.of(this, WebBrowserFragmentViewModel.factory(savedInstanceState)).get(WebBrowserFragmentViewModel.class);

	viewModel.getDownloadResults().observe(this, new LiveDataObserver<Result<ArrayList<Uri>>>() {
	    @Override
	    public void onResult(@NonNull Result<ArrayList<Uri>> result) {
		if (Result.isSuccess(result)) {
		    handleSelectedFiles(Result.getData(result));
		} else {
		    handleSelectionError(Result.getError(result));

		}
		viewModel.clearResults();
	    }
	});

	viewModel.getProgress().observe(this, new LiveDataObserver<WebBrowserFragmentViewModel.DownloadState>() {
	    @Override
	    public void onResult(@NonNull WebBrowserFragmentViewModel.DownloadState state) {
		if (state.error != null) {
		    viewModel.clearResults();
		    showDownloadError(state.error);
		} else if (state.uri != null) {
		    viewModel.clearResults();
		    printWebFile(state.uri);
		} else {
		    showProgress(state.progress);
		}
	    }
	});
    }

    /**
     * On Lollipop and later, whole-document drawing is enabled before the layout creates the web
     * view, so later draws can cover the full page and not only its visible part.
     */
    @SuppressLint("NewApi")
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	    WebView.enableSlowWholeDocumentDraw();
	}

	View view = inflater.inflate(R.layout.web, container, false);
	// Inflated before bindViews, which looks up the history title inside it.
	historyHeader = inflater.inflate(R.layout.listview_header_web_history, null, false);
	bindViews(view);
	if (!isTablet) {
	    int contentWidth = computeContentWidth();
	    view.setLayoutParams(new FrameLayout.LayoutParams(contentWidth, FrameLayout.LayoutParams.MATCH_PARENT));
	}
	return view;
    }

    @Override
    public void onDestroy() {
	super.onDestroy();
	viewModel.resetHelper();
    }

    /**
     * Destroys the web view together with the view hierarchy; later use of webView needs the new
     * view from onCreateView.
     */
    @Override
    public void onDestroyView() {
	super.onDestroyView();
	if (webView != null) {
	    webView.destroy();
	}
    }

    @Override
    public void onDetach() {
	super.onDetach();
	listener = null;
    }

    /**
     * Runs when the preparing dialog closes, because showPreparingDialog passes this fragment as
     * its dismiss listener.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
	dismissProgressDialog();
    }

    /**
     * For example, 3 matches shows the numbered History title with 3, and no matches restores the
     * plain title.
     */
    @Override
    public void onFilterComplete(int count) {
	if (count > 0) {
	    historyTitle.setText(String.format(getString(R.string.cHistoryNumber), count));
	} else {
	    historyTitle.setText(R.string.cHistory);
	}
    }

    /**
     * Saves the field text as the last URL for onResume; onStop clears it again, so it survives
     * only a pause without a stop.
     */
    @Override
    public void onPause() {
	super.onPause();
	// resume/pause for cookie sync
	CookieSyncManager.getInstance().stopSync();
	hideHistoryList();
	webView.onPause();
	WebBrowserFragmentViewModel.saveLastUrl(getUrlText());
    }

    /**
     * Notifies a preview host first. A pending cookie-clear resets the browser to blank; otherwise
     * the field shows the web view's current URL. After history is reloaded, an empty saved URL
     * with non-empty history opens the list, while a saved URL is reloaded unless a download is
     * still running.
     */
    @Override
    public void onResume() {
	super.onResume();
	notifyHostIfNeeded();

	if (webView != null && urlField != null) {
	    if (shouldClearCookies()) {
		resetWebView();
	    } else {
		urlField.setText(webView.getUrl());
	    }
	    webView.onResume();
	}

	// resume/pause for cookie sync
	CookieSyncManager.getInstance().startSync();

	// History needs to be redrawn
	historyStore.load();
	List<String> historyList = historyStore.getRecent();
	historyAdapter.setItems(historyList);
	hideHistoryList();
	if (!historyStore.isEmpty() && TextUtils.isEmpty(getSavedUrl())) {
	    if (emptyView.isShown()) {
		emptyView.setVisibility(View.GONE);
	    }
	    showHistoryList();
	} else if (!TextUtils.isEmpty(getSavedUrl()) && !viewModel.isDownloading()) {
	    loadUrlOnWebView(getSavedUrl());
	}


	Intent intent = AnalyticsIntents.dimensionsIntent(CustomDimension.SOURCE,
		AnalyticsIntents.AnalyticsSource.WEB.toString());
	getActivity().startService(intent);

	intent = AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_WEB);
	getActivity().startService(intent);
    }

    /**
     * Old cached web view bundles are removed before the new one is stored, so only the latest can
     * be restored; the view model writes its own state into the same Bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
	BundleCache.removeEntriesWithPrefix(KEY_WEB_VIEW_STATE);
	Bundle webInfo = new Bundle();
	webView.saveState(webInfo);
	BundleCache.saveBundle(webInfo, outState, KEY_WEB_VIEW_STATE);
	outState.putBoolean(KEY_HAS_ERROR_FLAG, hasError);
	outState.putBoolean(KEY_PRINT_BUTTON_SHOWN, printButton.isShown());
	outState.putInt(KEY_GO_BUTTON_ACTION, actionState);
	outState.putInt(KEY_WEBVIEW_VISIBILITY, webView.getVisibility());
	outState.putInt(KEY_TEXT_VISIBILITY, emptyView.getVisibility());
	viewModel.saveState(outState);

    }

    /**
     * A result still pending in the view model brings the preparing dialog back, e.g. after the
     * fragment was stopped while a print was being prepared.
     */
    @Override
    public void onStart() {
    	super.onStart();
    	if (viewModel.hasPendingResult()) {
    		showPreparingDialog();
	    }
    }

    /**
     * Clears the saved URL so the next onResume does not reload it, empties the web cache
     * including disk files, stops loading and dismisses any dialog.
     */
    @Override
    public void onStop() {
	super.onStop();
	WebBrowserFragmentViewModel.saveLastUrl(null);
	webView.clearCache(true);
	webView.stopLoading();
	dismissProgressDialog();
    }


    /**
     * A recorded SSL error always gives BAD_CERTIFICATE; without one, a SECURE page becomes MIXED
     * and any other state stays.
     */
    private void handleSslProceed(SslError error) {
	Logger.info(TAG, "handleProceededAfterSslError enter");
	Logger.info(TAG, "\n\tgetCurrentUrl=" + getUrlText());
	Logger.info(TAG, "\n\tmCurrentState=" + securityState);


	if (sslErrorOccurred) {
	    setSecurityState(SecurityState.SECURITY_STATE_BAD_CERTIFICATE);
	} else if (getSecurityState() == SecurityState.SECURITY_STATE_SECURE) {
	    setSecurityState(SecurityState.SECURITY_STATE_MIXED);
	}

	Logger.info(TAG, "handleProceededAfterSslError left");
	Logger.info(TAG, "\n\tmCurrentState=" + securityState);
    }


    /**
     * Replaces any dialog with an error dialog and passes the listener a null list.
     */
    private void handleSelectionError(final Throwable error) {
	dismissProgressDialog();
	progressDialog = DialogUtils.createErrorDialog(getActivity(), R.string.cSelectedContent);
	progressDialog.show();

	if (listener != null) {
	    listener.handleUris((ArrayList<Uri>)null);
	}
    }

    private void handleSelectedFiles(final ArrayList<Uri> uris) {
	if (listener != null) {
	    listener.handleUris(uris);
	}
    }

    /**
     * Screen width minus the main menu width, minus the side menu as well on a tablet in
     * landscape; e.g. 1080 pixels wide with a 300 pixel menu gives 780.
     */
    private int computeContentWidth() {
	DisplayMetrics dm = new DisplayMetrics();
	getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

	int screenWidth = dm.widthPixels;
	int mainFragmentWidth = getResources().getDimensionPixelSize(R.dimen.main_menu_fragment_width);
	int contentWidth = screenWidth - mainFragmentWidth;

	if (DialogUtils.isTablet() && !DialogUtils.isPortrait()){
	    contentWidth -= DialogUtils.getSideMenuWidth(getContext());
	}

	return contentWidth;
    }

    /**
     * The title always resets to plain History, and an animation starts only when visibility must
     * change. The animation listener sets VISIBLE when the show animation starts and INVISIBLE
     * when the hide animation ends.
     */
    private void toggleHistory(boolean show) {
	Animation animation = null;
	historyTitle.setText(R.string.cHistory);
	if (show && (historyList.getVisibility() == View.INVISIBLE || historyList.getVisibility() == View.GONE)) {
	    animation = historyShowAnimation;
	} else if (!show && historyList.getVisibility() == View.VISIBLE) {
	    animation = historyHideAnimation;
	}

	if (animation != null) {
	    animation.reset();
	    historyList.startAnimation(animation);
	}
    }

    /**
     * On a tablet with neither back nor forward history, both buttons are removed and the address
     * bar gets left padding in their place; otherwise both show, enabled as navigation allows.
     */
    private void updateNavButtons() {
	goForwardButton.setEnabled(webView.canGoForward());
	goBackButton.setEnabled(webView.canGoBack());
	if (!webView.canGoForward() && !webView.canGoBack() && isTablet) {
	    goBackButton.setVisibility(View.GONE);
	    goForwardButton.setVisibility(View.GONE);
	    int padding = context.getResources().getDimensionPixelSize(R.dimen.default_padding);
	    addressBar.setPadding(padding, 0, 0, 0);
	} else {
	    goBackButton.setVisibility(View.VISIBLE);
	    goForwardButton.setVisibility(View.VISIBLE);
	    addressBar.setPadding(0, 0, 0, 0);
	}
    }

    /**
     * Returns the cookie header for the URL, or null when there is none; only whether one exists
     * is logged.
     */
    private String getCookies(String url) {
	String cookies = CookieManager.getInstance().getCookie(url);
	Logger.verbose(TAG, "Cookie present: " + (cookies != null));

	return cookies;
    }

    /**
     * Stores the mode and sets the matching icon; the button is made visible in every mode.
     */
    private void setActionState(int state) {
	actionState = state;
	goButton.setVisibility(View.VISIBLE);

	int imageRef = 0;

	switch (actionState) {
	case ACTION_RELOAD:
	    imageRef = R.drawable.ic_refresh;
	    break;
	case ACTION_STOP:
	    imageRef = R.drawable.ic_navigation_cancel;
	    break;
	case ACTION_GO:
	    imageRef = R.drawable.ic_forward_active;
	    break;
	}

	goButton.setImageDrawable(context.getResources().getDrawable(imageRef));
    }

    /**
     * A DownloadException with ERROR_NO_SPACE gets the no-space message; every other error gets
     * the generic one. The dismiss listener empties the shared slot only if it still holds this
     * dialog, so a newer dialog stored there is kept.
     */
    private void showDownloadError(final Throwable error) {
	    dismissProgressDialog();

	    int messageRes = R.string.cWeHadProblemDownloading;
	    if (error instanceof DownloadException) {
		    DownloadException downloadError = (DownloadException) error;
		    switch (downloadError.errorType) {
			    case DownloadException.ERROR_NO_SPACE:
				    messageRes = R.string.cNoAvailableSpace;
				    break;
			    default:
				    break;
		    }
	    }

	    progressDialog = DialogUtils.createErrorDialog(getContext(), messageRes);
	    progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
		    @Override
		    public void onDismiss(DialogInterface dialogInterface) {
			    if (progressDialog == dialogInterface) {
				    progressDialog = null;
			    }
		    }
	    });
	    progressDialog.show();
    }

    /**
     * Builds a print intent from a copy of the host activity's intent, with its component removed,
     * the custom PRINT action and a one-item URI list; the type is set only when FileType
     * recognises the URI. Without a listener it only dismisses the dialog.
     */
    private void printWebFile(@NonNull Uri uri) {
	    dismissProgressDialog();
	    if (listener != null) {
		    FileType fileType = FileType.fromUri(uri);

		    ArrayList<Uri> uriList = new ArrayList<>();
		    uriList.add(uri);

		    Intent intent = new Intent(getActivity().getIntent());
		    intent.setComponent(null);
		    intent.setAction("org.ralvino.intent.action.PRINT");
		    intent.putParcelableArrayListExtra("org.ralvino.intent.extra.DATA_ARRAY", uriList);
		    if (fileType != null) {
			    intent.setType(fileType.getMimeType());
		    }
		    listener.handleIntent(intent);
	    }
    }

    /**
     * Stops the load and reports the analytics page every time, but shows a dialog only when none
     * from here is open.
     */
    private void showUnsupportedFormat(String message) {
	Logger.info(TAG, "Showing message: " + message);

	webView.stopLoading();

	Intent intent = AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_WEB_ERROR_FILE_NOT_SUPPORTED);
	getActivity().startService(intent);


	OnDismissListener unsetFileErrorListener = new OnDismissListener() {
	    @Override
	    public void onDismiss(DialogInterface dialog) {
		fileErrorShown = false;
	    }
	};

	if (!fileErrorShown) {
	    DialogUtils.showErrorDialog(getActivity(), message, unsetFileErrorListener);
	    fileErrorShown = true;
	}
    }

    private String getUrlText() {
	return urlField.getText().toString();
    }

    /**
     * Hides the soft keyboard tied to the address field's window.
     */
    private void hideKeyboard() {
	InputMethodManager imm = (InputMethodManager) getActivity()
		.getSystemService(Context.INPUT_METHOD_SERVICE);
	imm.hideSoftInputFromWindow(urlField.getWindowToken(), 0);
    }

    /**
     * Visibility is set at the start of the show animation, so the list is on screen while it
     * slides in, and at the end of the hide animation, so it stays on screen until it has slid
     * out.
     */
    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {

	@Override
	public void onAnimationStart(Animation animation) {
	    if (animation == historyShowAnimation) {
		historyList.setVisibility(View.VISIBLE);
	    }
	}

	@Override
	public void onAnimationEnd(Animation animation) {
	    if (animation == historyHideAnimation) {
		historyList.setVisibility(View.INVISIBLE);
	    }
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
    };

    /**
     * Calls onPrintClicked on the host only when a fragment tagged WebPreviewFragment.TAG exists
     * and the host implements PrintPreviewListener.
     */
    private void notifyHostIfNeeded() {
	// not preview (no WEB preview fragment but MENU fragment instead)
	if (getFragmentManager().findFragmentByTag(WebPreviewFragment.TAG) == null) {
	    return;
	}

	if (!(context instanceof PrintPreviewListener)) {
	    return;
	}

    	// preview
	((PrintPreviewListener) context).onPrintClicked();
    }

    /**
     * Reads the CLEAR_COOKIES preference, which is false when absent.
     */
    private boolean shouldClearCookies() {
	SharedPreferences sharedPref = EprintApplication.getPreferences();
	return sharedPref.getBoolean("CLEAR_COOKIES", false);
    }

    /**
     * Returns to the blank start screen and clears the preference flag, so one request causes one
     * reset.
     */
    private void resetWebView() {
	urlField.setText("");
	clearCookiesFlag();
	urlField.requestFocus();
	emptyView.setVisibility(View.VISIBLE);
	webView.setVisibility(View.GONE);
	viewModel.resetHelper();
	webView.loadUrl("about:blank");
    }

    /**
     * Hides at once, without the animation used by toggleHistory(false).
     */
    private void hideHistoryList() {
	historyList.setVisibility(View.INVISIBLE);
    }

    private void showHistoryList() {
	historyList.setVisibility(View.VISIBLE);
    }

    private void clearCookiesFlag() {
	final SharedPreferences.Editor editor = EprintApplication.getPreferences().edit();
	editor.putBoolean("CLEAR_COOKIES", false);
	editor.apply();
    }

    /**
     * A null state is treated as, and stored as, NOT_SECURE.
     */
    private SecurityState getSecurityState() {
	if (securityState == null) {
	    securityState = SecurityState.SECURITY_STATE_NOT_SECURE;
	}
	return securityState;
    }

    /**
     * Returns true only while the lifecycle is at least RESUMED.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
	return getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
    }

    public String getSavedUrl() {
	return WebBrowserFragmentViewModel.loadLastUrl();
    }

    /**
     * Shows and saves the URI before loading, so a pause during the load keeps it as the last URL;
     * the views must already be bound.
     */
    public void loadUri(Uri uri) {
	urlField.setText(uri.toString());
	WebBrowserFragmentViewModel.saveLastUrl(uri.toString());
	loadUrlOnWebView(uri.toString());
    }

    /**
     * Returns true when the list was on screen and a hide animation was started, so the caller
     * knows the request was handled here.
     */
    public boolean hideHistoryIfShown() {
	boolean ret = false;
	if (historyList.isShown()) {
	    toggleHistory(false);
	    ret = true;
	}
	return ret;
    }

    public boolean isHistoryShown() {
	return historyList.getVisibility() == View.VISIBLE;
    }

    /**
     * Enables Print as well as hiding the shadow.
     */
    public void hideShadow() {
	if (shadowView != null) {
	    printButton.setEnabled(true);
	    shadowView.setVisibility(View.GONE);
	}
    }

    public void showShadow() {
	if (shadowView != null) {
	    shadowView.setVisibility(View.VISIBLE);
	}
    }

    /**
     * A tap on the shadow acts as a back press on the host activity.
     */
    public void setShadowClickListener() {
	if (shadowView != null) {
	    shadowView.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View view) {
		    if (getActivity() != null) {
			getActivity().onBackPressed();
		    }
		}
	    });
	}
    }

    /**
     * Without a context nothing is shown; the previous dialog has still been dismissed.
     */
    public void showPreparingDialog() {
	dismissProgressDialog();
	Context context = getContext();

	if (context != null) {
	    progressDialog = DialogUtils.createProgressDialog(context, R.string.cPreparingEllipsis,
		    context.getString(R.string.cPleaseWait), this);
	    progressDialog.show();
	}
    }

    /**
     * True while the shared slot holds any dialog and the fragment is added, not only a progress
     * dialog.
     */
    public boolean isProgressShowing() {
	return progressDialog != null && isAdded();
    }

    /**
     * Does nothing once the fragment is no longer added, which leaves the slot holding its dialog.
     */
    public void dismissProgressDialog() {
	if (progressDialog != null && isAdded()) {
	    progressDialog.dismiss();
	    progressDialog = null;
	}
    }
}
