/*
 * Shows one email's sender, subject, date, attachment list and body, and turns the chosen entry
 * into something printable. Arguments packed by newInstance are read in onActivityCreated, where
 * the email is read from storage and the header filled; onResume then asks the view model to load
 * the email if nothing has loaded yet or the last load failed. Two LiveData streams drive the
 * screen. The load state runs from loading, through body rendering, to page URIs handed to the
 * AttachmentListener; the attachment state reports download progress and the finished file. Every
 * step shares one loadingDialog field and one errorDialog field, and most display steps dismiss
 * the other dialog before showing their own.
 */
package com.hp.android.print.email;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.ViewModelProvider;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.hp.android.print.R;
import com.hp.android.print.email.callbacks.AttachmentListener;
import com.hp.android.print.email.gmail.AttachmentInfo;
import com.hp.android.print.email.gmail.EmailMessage;
import com.hp.android.print.email.gmail.EmailStorage;
import com.hp.android.print.preview.BasePreviewFragment;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.print.utils.FileType;
import com.hp.android.print.utils.LiveDataObserver;
import com.hp.android.print.utils.Logger;
import com.hp.android.print.utils.OperationResult;
import com.hp.android.print.webbrowser.WebViewEprint;
import com.hp.android.services.analytics.AnalyticsIntents;
import com.hp.eprint.options.PaperSize;
import com.hp.eprint.utils.InternetController;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Displays the details and attachments of the selected email.
 */
public class EmailDetailsFragment extends BasePreviewFragment implements WebViewEprint.OnInterceptTouchEventListener {
    /**
     * Argument key; when true, the body is rendered for printing as soon as attachments are
     * loaded, with no tap needed.
     */
    public static final String ARG_AUTO_RENDER_BODY = "AUTO_RENDER_BODY";
    private static final String TAG = EmailDetailsFragment.class.getName();
    private EmailDetailsFragmentViewModel viewModel;
    /**
     * The email read from storage in onActivityCreated; the header, the retry action and the load
     * calls all use it.
     */
    private EmailMessage email;
    private AlertDialog errorDialog;
    /**
     * Holds either the text progress dialog from showLoadingDialog or the progress-bar dialog from
     * showDownloadProgress; isLoadingDialogShowing tells which one it is.
     */
    private Dialog loadingDialog;
    /**
     * Set in onAttach and cleared in onDetach.
     */
    private Activity activity;
    private TextView submitter;
    private TextView subject;
    private LinearLayout attachmentCountContainer;
    private TextView attachmentCount;
    private TextView date;
    private ListView attachmentList;
    private EmailProvider host;
    private WebViewEprint webView;
    private AttachmentListAdapter attachmentAdapter;
    /**
     * The parent fragment or activity, chosen in onAttach; it receives ready attachments and ready
     * pages, and it turns swiping on and off.
     */
    private AttachmentListener listener;
    /**
     * Y coordinate of the last ACTION_DOWN, used to measure vertical drag in
     * onInterceptTouchEvent.
     */
    private float touchStartY = 0;
    AdapterView.OnItemClickListener attachmentClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Position 0 is always the body entry that the load-state observer inserts at the head
            // of the adapter list, so tapping it renders the body with the default paper size
            // instead of downloading a file.
            if (position == 0) {
                PaperSize pagePaper = PaperSize.getDefault();
                viewModel.attachToFragment(webView, EmailDetailsFragment.this, pagePaper);

            } else if (host.supportsAttachments()) {
                AttachmentInfo info = (AttachmentInfo) attachmentAdapter.getItem(position);
                viewModel.loadAttachment(email, info);

            } else {
                Toast.makeText(getContext(), getString(R.string.cUnableToOpenAttachment), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Packs the email string, its provider and the auto-render flag into the arguments bundle so
     * they survive fragment recreation; onActivityCreated reads the first two and the
     * ATTACHMENTS_LOADED branch reads the flag.
     */
    public static EmailDetailsFragment newInstance(String emailJson,
                                                   EmailProvider provider,
                                                   boolean print) {
        EmailDetailsFragment fragment = new EmailDetailsFragment();
        Bundle args = new Bundle();
        args.putString("com.hpeprint.intent.extra.EMAIL_SELECTED", emailJson);
        args.putSerializable("com.hpeprint.intent.extra.EMAIL_HOST_SELECTED", provider);
        args.putSerializable(ARG_AUTO_RENDER_BODY, print);
        fragment.setArguments(args);
        return fragment;
    }

    private void initViews(@NonNull View v) {
        // Binds the views and configures the WebView; this must run before populateHeader or any
        // observer branch that touches these fields.
        webView = (WebViewEprint) v.findViewById(R.id.web_view);
        webView.setSaveEnabled(false);
        webView.setSaveFromParentEnabled(false);
        webView.setDrawingCacheEnabled(true);
        webView.setInitialScale(100);
        // JavaScript stays off, so scripts inside email HTML are not run.
        webView.getSettings().setJavaScriptEnabled(false);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setOnInterceptTouchEventListener(this);
        // The file URL access settings only exist from API 16, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webView.getSettings().setAllowFileAccessFromFileURLs(false);
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }
        webView.setFocusable(false);
        webView.getSettings().setDefaultTextEncodingName(Xml.Encoding.UTF_8.toString());

        submitter = (TextView) v.findViewById(R.id.email_submitter);
        subject = (TextView) v.findViewById(R.id.email_subject);
        attachmentCountContainer = (LinearLayout) v.findViewById(R.id.attachment_count_container);
        attachmentCount = (TextView) v.findViewById(R.id.number_attachment);
        date = (TextView) v.findViewById(R.id.email_date);
        attachmentList = (ListView) v.findViewById(R.id.list_attachments);

        attachmentList.setFocusable(false);
    }

    /**
     * Reports the attachment size to analytics as a bucket five units wide, built from the size
     * divided by 5120.
     */
    private void trackAttachmentSize(AttachmentInfo info) {
        int attachmentMbs = Math.round(info.getSizeBytes() / 5120);
        int rangeEnd = 0;
        int rangeBegin;
        // Moves the bucket up until the quotient falls below its end: 7 gives 0-5, then 5-10, and
        // stops with "5mb-10mb"; 0 stays at "0mb-5mb"; exactly 5 moves on to "5mb-10mb".
        do {
            rangeBegin = rangeEnd;
            rangeEnd += 5;
        } while (attachmentMbs >= rangeEnd);

        String dimension = AnalyticsIntents.AnalyticsDimension.EMAIL.getLabel();
        String label = AnalyticsIntents.AnalyticsLabel.ATTACHMENT.getLabel();
        String value = rangeBegin + "mb-" + rangeEnd + "mb";
        Intent eventAttachmentWithEmailIntent = AnalyticsIntents.eventIntent(dimension, label, value);
        // Analytics events go out as a service intent started on the host activity.
        getActivity().startService(eventAttachmentWithEmailIntent);
    }

    /**
     * Shows or updates the text progress dialog for loading the email or rendering the body.
     */
    private void showLoadingDialog(@NonNull OperationResult result) {
        dismissErrorDialog();
        // A new dialog is built only when none is held; if one is held and it is not the download
        // progress dialog, only its title changes to the current phase.
        if (loadingDialog == null) {
            loadingDialog = DialogUtils.createProgressDialog(activity, loadingMessageId(result), activity.getString(R.string.cPleaseWait), null);
            // Captured so that each listener clears the field only while it still points to this
            // dialog, not to one created later.
            final Dialog dialog = loadingDialog;
            loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    if (dialog == loadingDialog) {
                        loadingDialog = null;
                    }
                }
            });
            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (dialog == loadingDialog) {
                        loadingDialog = null;
                    }
                    // Cancelling the load, for example with back, also leaves the screen.
                    Activity a = getActivity();
                    if (a != null) {
                        a.onBackPressed();
                    }
                }
            });
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.show();
        } else if (!isLoadingDialogShowing()) {
            loadingDialog.setTitle(loadingMessageId(result));
        }
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Shows attachment download progress in a dialog with a 0-100 progress bar, reusing that
     * dialog across updates.
     */
    private void showDownloadProgress(@NonNull OperationResult result) {
        dismissErrorDialog();
        Integer progress = (Integer) result.getValue();
        // A missing value counts as 0.
        if (progress == null) {
            progress = 0;
        }
        // Progress 0 marks a new download, so any held dialog, such as the text progress dialog,
        // is dropped and a fresh progress-bar dialog is built below.
        if (progress == 0) {
            dismissLoadingDialog();
        }
        if (loadingDialog == null) {
            loadingDialog = new Dialog(getContext());
            loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            loadingDialog.setContentView(R.layout.web_downloader_progress_bar);
            loadingDialog.setCanceledOnTouchOutside(false);
            final Dialog dialog = loadingDialog;
            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // Cancelling stops the download in the view model before the dialog is
                    // released.
                    viewModel.cancelAttachmentLoad();
                    if (dialog == loadingDialog) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                }
            });
            loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    if (dialog == loadingDialog) {
                        loadingDialog = null;
                    }
                }
            });
            ProgressBar pgr_bar = (ProgressBar) loadingDialog.findViewById(R.id.web_downloader_pgr_bar);
            pgr_bar.setMax(100);
            pgr_bar.setProgress(progress);
            loadingDialog.show();
        } else {
            ProgressBar pgr_bar = (ProgressBar) loadingDialog.findViewById(R.id.web_downloader_pgr_bar);
            // The held dialog may be the text progress dialog, which has no progress bar; in that
            // case nothing is updated.
            if (pgr_bar != null) {
                pgr_bar.setProgress(progress);
            }
        }
    }

    /**
     * Picks the title by phase, relying on the order of the state constants: any status below
     * STATE_EMAIL_LOADED means the email is still loading, and anything from it on means
     * preparing.
     */
    private int loadingMessageId(@NonNull OperationResult result) {
        int message;
        if (result.getStatus() < EmailDetailsFragmentViewModel.STATE_EMAIL_LOADED) {
            message = R.string.cLoadingEllipsis;
        } else {
            message = R.string.cPreparingEllipsis;
        }
        return message;
    }

    private void dismissErrorDialog() {
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }
    }

    /**
     * Fills the header from the email; the attachment count row is only ever made visible here,
     * never hidden.
     */
    private void populateHeader() {
        submitter.setText(email.getSender());
        subject.setText(email.getSubject());
        if (email.hasAttachments()) {
            attachmentCountContainer.setVisibility(View.VISIBLE);
            attachmentCount.setText(String.valueOf(email.getAttachmentCount()));
        }

        // Uses the device's locale date format.
        DateFormat df = android.text.format.DateFormat.getDateFormat(activity);
        // A missing sent date leaves the date field as it is.
        Date sentDate = email.getSentDate();
        if (sentDate != null) {
            date.setText(df.format(sentDate));
        }
    }

    /**
     * Chooses an error dialog by the status that the failed result carries.
     */
    private void showError(OperationResult result) {
        dismissLoadingDialog();
        dismissErrorDialog();
        int status = result.getStatus();

        // A failed email load gets a message that depends on whether the device is online, and
        // being offline is also reported to analytics.
        if (status == EmailDetailsFragmentViewModel.STATE_EMAIL_LOADED) {
            if (!InternetController.getInstance().hasInternet()) {
                Intent errorIntent = AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_ERROR_NO_INTERNET_CONNECTION);
                activity.startService(errorIntent);
                errorDialog = DialogUtils.createMessageDialog(activity, R.string.cNoInternetConnectionCheckSettings);
            } else {
                errorDialog = DialogUtils.createMessageDialog(activity, R.string.cUnableToDownloadEmail);
            }
        } else if (status == EmailDetailsFragmentViewModel.STATE_ATTACHMENTS_LOADED) {
            // A failure at the attachments step offers Retry, which reloads the body with the flag
            // set to true; OK just closes the dialog.
            errorDialog = DialogUtils.createChoiceDialog(activity, R.string.cOops, R.string.cUnableToDownloadEmail, R.string.cRetry, R.string.cOK,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            viewModel.loadBody(email, webView, true);
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    });
        } else {
            // Any other failing status is treated as content too big to print.
            errorDialog = DialogUtils.createMessageDialog(activity, R.string.cSelectedContentEmail);
            final Intent pageIntent = AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_EMAIL_ERROR_TOO_BIG_TO_PRINT);
            activity.startService(pageIntent);
        }
        // As with the loading dialog, the dismiss listener clears the field only if no newer error
        // dialog has replaced this one.
        final Dialog dialog = errorDialog;
        errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (dialog == errorDialog) {
                    errorDialog = null;
                }
            }
        });
        errorDialog.show();
    }

    /**
     * Sizes the attachment list to show at most three rows. With five entries and row height h it
     * becomes 3h + 30 pixels; with two entries it is 2h. An empty adapter leaves the height
     * unchanged.
     */
    private void updateAttachmentListHeight() {
        int count = attachmentAdapter.getCount();
        if (count != 0) {
            int def_vis_items = 3;
            int visible_items = count > def_vis_items ? def_vis_items : count;
            int itemHeight = visible_items * activity.getResources().getDimensionPixelSize(R.dimen.item_attach_height);
            int offset = count > def_vis_items ? def_vis_items * 10 : 0;
            attachmentList.getLayoutParams().height = (itemHeight + offset);
        }
    }

    /**
     * Shows why an attachment could not be had: no internet connection, or a failed download.
     */
    private void showDownloadError(@NonNull OperationResult result) {
        dismissLoadingDialog();
        dismissErrorDialog();
        // The unable-to-download page is always logged; the no-internet page is logged as well
        // when the device is offline.
        final Intent pageIntent = AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_EMAIL_ERROR_UNABLE_TO_DOWNLOAD);
        getActivity().startService(pageIntent);
        if (!InternetController.getInstance().hasInternet()) {
            Intent errorIntent = AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_ERROR_NO_INTERNET_CONNECTION);
            activity.startService(errorIntent);
            errorDialog = DialogUtils.createMessageDialog(activity, R.string.cNoInternetConnectionCheckSettings);
        } else {errorDialog = DialogUtils.createMessageDialog(activity, R.string.cWeHadProblemDownloading);}
        final Dialog dialog = errorDialog;
        errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (errorDialog == dialog) {
                    errorDialog = null;
                }
            }
        });
        errorDialog.show();
    }

    /**
     * Handles a finished attachment download: it clears the attachment state in the view model,
     * logs the size, and passes the local file to the listener.
     */
    private void onFileReady(@NonNull final OperationResult result) {
        EmailDetailsFragmentViewModel.AttachmentResult attachmentResult = (EmailDetailsFragmentViewModel.AttachmentResult) result.getValue();
        dismissLoadingDialog();
        dismissErrorDialog();
        viewModel.clearAttachmentState();
        trackAttachmentSize(attachmentResult.attachment);
        Uri uri = Uri.fromFile(attachmentResult.file);
        FileType fileType = FileType.fromUri(uri);
        // Files whose type cannot be derived from the URI are reported as a download error rather
        // than passed on.
        if (fileType != null) {
            listener.onAttachmentReady(uri, fileType);
        } else {
            showDownloadError(result);
        }
    }

    /**
     * True only when the held dialog is the download progress-bar dialog, detected by its progress
     * bar view; a text progress dialog or no dialog gives false.
     */
    boolean isLoadingDialogShowing() {
        return loadingDialog != null && loadingDialog.findViewById(R.id.web_downloader_pgr_bar) != null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean handledEvent = false;
        Logger.info(TAG, ev.toString());
        Lifecycle lifecycle = getLifecycle();
        if (lifecycle.getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_UP:
                    listener.setSwipeEnabled(true);
                    break;
                case MotionEvent.ACTION_DOWN:
                    touchStartY = ev.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (Math.abs(ev.getY() - touchStartY) > 10.0F) {
                        listener.setSwipeEnabled(false);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    listener.setSwipeEnabled(false);
                    break;
            }
            // Every action, including ones not listed, counts as handled while resumed.
            handledEvent = true;
        }
        return handledEvent;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The email is read from storage using the string argument set by newInstance.
        email = EmailStorage.readEmailFile(getArguments().getString("com.hpeprint.intent.extra.EMAIL_SELECTED"));
        host = (EmailProvider) getArguments().getSerializable("com.hpeprint.intent.extra.EMAIL_HOST_SELECTED");
        View v = getView();
        if (v != null) {
            initViews(v);
        }
        populateHeader();
        final Intent pageIntent = AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_EMAIL_FOLDER_DETAIL);
        activity.startService(pageIntent);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is the parent fragment when this fragment is nested, and the activity
        // otherwise. Either one must implement AttachmentListener, or attaching fails with a
        // ClassCastException that names the parent.
        Object parent = getParentFragment();
        if (parent == null) {
            parent = getActivity();
        }
        try {
            this.listener = (AttachmentListener) parent;
            this.activity = getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(parent.toString()
                    + " must implement " + AttachmentListener.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The factory receives the saved state so the view model can restore what saveState wrote
        // in onSaveInstanceState.
        ViewModelProvider.Factory factory = EmailDetailsFragmentViewModel.createFactory(savedInstanceState);
        viewModel = ViewModelProviders.of(this, factory).get(EmailDetailsFragmentViewModel.class);
        // Reset on each creation; onDestroy sets it again from whether the screen is going away.
        viewModel.setRetainEmail(false);
        // Both observers are tied to this fragment's lifecycle, so results are delivered only
        // while it is at least started.
        viewModel.getLoadState().observe(this, new LiveDataObserver() {
                    @Override
                    protected void onResult(@NonNull Object object) {
                        final OperationResult result = (OperationResult) object;
                        // Any error goes to showError whatever the status; the status then decides
                        // which message appears.
                        if (result.getError() != null) {
                            showError(result);
                        } else {
                            switch (result.getStatus()) {
                                case EmailDetailsFragmentViewModel.STATE_EMAIL_LOADING:
                                case EmailDetailsFragmentViewModel.STATE_RENDERING:
                                    showLoadingDialog(result);
                                    break;

                                case EmailDetailsFragmentViewModel.STATE_EMAIL_LOADED:
                                    // Body loading starts as soon as the email is loaded, and the
                                    // list below is built from the same message.
                                    viewModel.loadBody((EmailMessage) result.getValue(), webView, false);
                                    EmailMessage emailMessage = (EmailMessage) result.getValue();
                                    ArrayList<AttachmentInfo> attachmentInfoList = emailMessage.getAttachments();
                                    ArrayList<AttachmentInfo> localAttachments;
                                    if (attachmentInfoList != null) {
                                        // A copy, so inserting the body entry leaves the email's
                                        // own attachment list unchanged.
                                        localAttachments = new ArrayList(attachmentInfoList);
                                    } else {
                                        localAttachments = new ArrayList<>();
                                    }
                                    // Add email body as the first attachment since it can be printed
                                    AttachmentInfo emailBody = new AttachmentInfo(getString(R.string.cEmailBody), 0);
                                    // A body entry of size 0 goes in at index 0; the click
                                    // listener depends on the body sitting at this position.
                                    localAttachments.add(0, emailBody);
                                    attachmentAdapter = new AttachmentListAdapter(activity, localAttachments, host);
                                    attachmentList.setAdapter(attachmentAdapter);
                                    attachmentList.setOnItemClickListener(attachmentClickListener);
                                    // The height is set after the adapter because it counts the
                                    // adapter's entries.
                                    updateAttachmentListHeight();
                                    break;

                                case EmailDetailsFragmentViewModel.STATE_BODY_PROGRESS: {
                                    Integer progress = (Integer) result.getValue();
                                    // Only the start of body progress, 0 or a missing value, shows
                                    // the text progress dialog; later values change nothing here.
                                    if (progress == null || progress == 0) {
                                        showLoadingDialog(result);
                                    }
                                    break;
                                }

                                case EmailDetailsFragmentViewModel.STATE_ATTACHMENTS_LOADED: {
                                    boolean autoPrint = getArguments().getBoolean(ARG_AUTO_RENDER_BODY);
                                    // Renders the body when the arguments ask for it or the view
                                    // model records a body render request. Otherwise it closes the
                                    // text progress dialog but leaves a download progress dialog
                                    // open.
                                    if (autoPrint || viewModel.isBodyRenderRequested()) {

                                        PaperSize mPagePaperSize = PaperSize.getDefault();
                                        viewModel.attachToFragment(webView, EmailDetailsFragment.this, mPagePaperSize);
                                    } else {
                                        if (!isLoadingDialogShowing()) {
                                            dismissLoadingDialog();
                                        }
                                    }
                                }
                                break;
                                case EmailDetailsFragmentViewModel.STATE_URIS_READY: {
                                    ArrayList pageList = (ArrayList) result.getValue();
                                    dismissLoadingDialog();
                                    // An empty page list still closes the dialog but hands nothing
                                    // to the listener.
                                    if (!pageList.isEmpty()) {
                                        listener.onPagesReady(pageList);
                                    }
                                }
                                break;
                            }
                        }
                    }
                }
        );
        // Attachment downloads report on their own stream: errors, progress and the finished file.
        viewModel.getAttachmentState().observe(this,
                new LiveDataObserver() {
                    @Override
                    protected void onResult(@NonNull Object object) {
                        final OperationResult result = (OperationResult) object;
                        if (result.getError() != null) {
                            showDownloadError(result);
                        } else {
                            switch (result.getStatus()) {
                                case EmailDetailsFragmentViewModel.ATTACHMENT_PROGRESS:
                                    showDownloadProgress(result);
                                    break;
                                case EmailDetailsFragmentViewModel.ATTACHMENT_LOADED:
                                    onFileReady(result);
                                    break;
                            }
                        }
                    }
                });
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run before any WebView is created; it makes WebView draw the whole document rather
        // than only the visible part, so the full body can be captured.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WebView.enableSlowWholeDocumentDraw();
        }
        View view = inflater.inflate(R.layout.fragment_email_details, container, false);
        // Layout params held by the base class, when set, replace the inflated ones.
        if (layoutParams != null) {
            view.setLayoutParams(layoutParams);
        }

        return view;
    }

    @Override
    public void onDestroy() {
        viewModel.retryLoad();
        // The email is retained only when the fragment is being removed or its activity is
        // finishing, not when it is destroyed for recreation.
        final boolean isFinishing = this.isRemoving() || activity.isFinishing();
        viewModel.setRetainEmail(isFinishing);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Destroys the WebView and drops the activity and listener references once detached.
        webView.destroy();
        activity = null;
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts loading when nothing has loaded yet, when the model is idle, or when the email
        // load failed. Since && binds tighter than ||, the last case needs both STATE_EMAIL_LOADED
        // and an error.
        OperationResult result = viewModel.getLoadState().getValue();
        if (result == null
                || result.getStatus() == EmailDetailsFragmentViewModel.STATE_IDLE
                || result.getStatus() == EmailDetailsFragmentViewModel.STATE_EMAIL_LOADED && result.getError() != null) {
            viewModel.loadEmail(email);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes view model state, which createFactory reads back in onCreate.
        viewModel.saveState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dialogs are closed only when the fragment is being removed; a plain stop keeps them
        // open.
        if (this.isRemoving()) {
            dismissLoadingDialog();
            dismissErrorDialog();
        }
    }

}
