/*
 * Drives an email through loading, showing its HTML body in a WebView, rendering the body to page
 * URIs, and downloading separate attachments. Progress is published on two LiveData streams of
 * OperationResult: loadState carries the STATE_ values and attachmentState carries the ATTACHMENT_
 * values. Background work runs in AsyncTasks that hold only weak references back to this model, so
 * a collected model never receives their results. loadEmail leads to STATE_EMAIL_LOADED, loadBody
 * reports STATE_BODY_PROGRESS then STATE_ATTACHMENTS_LOADED, and attachToFragment leads through
 * STATE_RENDERING to STATE_URIS_READY via urisCallback. saveState stores an id in a Bundle,
 * onCleared writes the email to a cache file named by that id, and the constructor reads that file
 * back and deletes it.
 */
package com.hp.android.print.email;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Xml;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.email.gmail.AttachmentInfo;
import com.hp.android.print.email.gmail.EmailContent;
import com.hp.android.print.email.gmail.EmailManager;
import com.hp.android.print.email.gmail.EmailMessage;
import com.hp.android.print.email.gmail.EmailStorage;
import com.hp.android.print.utils.FileUtils;
import com.hp.android.print.utils.LiveDataObserver;
import com.hp.android.print.utils.Logger;
import com.hp.android.print.utils.OperationResult;
import com.hp.android.print.utils.Result;
import com.hp.android.print.utils.SavedStateViewModelFactory;
import com.hp.android.print.webbrowser.WebPageRenderer;
import com.hp.android.print.webbrowser.WebViewEprint;
import com.hp.eprint.options.PaperSize;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.UUID;

class EmailDetailsFragmentViewModel extends ViewModel {
    /**
     * These are loadState statuses in pipeline order; saveState relies on that order to test for
     * the rendering range.
     */
    static final int STATE_IDLE = 0;
    static final int STATE_EMAIL_LOADING = 1;
    static final int STATE_EMAIL_LOADED = 2;
    static final int STATE_BODY_PROGRESS = 3;
    static final int STATE_ATTACHMENTS_LOADED = 4;
    static final int STATE_RENDERING = 5;
    static final int STATE_URIS_READY = 6;

    /**
     * Attachment statuses start at 10 so they can never be confused with the loadState values 0 to
     * 6.
     */
    static final int ATTACHMENT_IDLE = 10;
    static final int ATTACHMENT_PROGRESS = 11;
    static final int ATTACHMENT_LOADED = 12;

    // Marks values of the email load state
    @Retention(RetentionPolicy.SOURCE)
    @interface ViewModelStateMarker {
    }

    // Marks values of the attachment load state
    @Retention(RetentionPolicy.SOURCE)
    @interface ViewModelModeMarker {
    }

    /**
     * The factory passes the saved Bundle to the private constructor and always builds this type,
     * whatever class is requested.
     */
    static ViewModelProvider.Factory createFactory(Bundle savedState) {
        return new SavedStateViewModelFactory(savedState) {
            @Override
            protected ViewModel create(@NonNull Class<ViewModel> modelClass, @Nullable Bundle savedState) {
                return new EmailDetailsFragmentViewModel(savedState);
            }
        };
    }

    private final static String TAG = EmailDetailsFragmentViewModel.class.getSimpleName();

    /**
     * Pairs the downloaded file with the attachment it came from, so observers of
     * ATTACHMENT_LOADED know which attachment finished.
     */
    static final class AttachmentResult {
        @NonNull
        final AttachmentInfo attachment;
        @NonNull
        final File file;

        AttachmentResult(@NonNull final AttachmentInfo attachmentInfo, @NonNull final File downloaded) {
            attachment = attachmentInfo;
            file = downloaded;
        }
    }

    private static class EmailBodyLoadTask extends AsyncTask<Void, Integer, Result<EmailMessage>> {
        final EmailMessage email;
        private final WeakReference<EmailDetailsFragmentViewModel> modelRef;

        EmailBodyLoadTask(@NonNull final EmailMessage mail, @NonNull EmailDetailsFragmentViewModel model) {
            email = mail;
            modelRef = new WeakReference<>(model);
        }

        /**
         * Returns true for every download level other than FULL.
         */
        static boolean needsFullBody(@NonNull final EmailMessage email) {
            return email.getDownloadLevel() != EmailMessage.DownloadLevel.FULL;
        }

        @Override
        protected Result<EmailMessage> doInBackground(final Void... params) {
            try {
                // Raising the download level is the only work done here; any exception it throws
                // becomes an error Result instead of crashing the background thread.
                if (email.getDownloadLevel() != EmailMessage.DownloadLevel.FULL) {
                    email.setDownloadLevel(EmailMessage.DownloadLevel.FULL);
                }
                return new Result<>(email);
            } catch (Exception e) {
                Logger.warning(TAG, "Error trying to get the email body HTML", e);
                return new Result<>(e);
            }
        }

        @Override
        protected void onPostExecute(final Result<EmailMessage> result) {
            super.onPostExecute(result);
            // If the model has already been garbage-collected, the result is silently dropped.
            final EmailDetailsFragmentViewModel model = modelRef.get();
            if (model != null && result != null) {
                model.onEmailLoaded(result);
            }
        }
    }

    private static class AttachmentLoadTask extends AsyncTask<Void, Integer, Result<File>> {
        /**
         * This holds the last published percentage, so repeated values from the downloader are not
         * posted again.
         */
        private int progress = 0;
        final EmailMessage email;
        final AttachmentInfo attachmentItem;
        private final WeakReference<EmailDetailsFragmentViewModel> modelRef;
        final WeakReference<Context> contextRef;

        AttachmentLoadTask(@NonNull final Context context, @NonNull final EmailMessage email,
                           @NonNull final AttachmentInfo item, @NonNull EmailDetailsFragmentViewModel model) {
            this.email = email;
            this.attachmentItem = item;
            modelRef = new WeakReference<>(model);
            contextRef = new WeakReference<>(context);
        }

        @Override
        protected Result<File> doInBackground(final Void... params) {
            try {
                // The context comes from a weak reference and is passed as is, so the downloader
                // may receive null once that context is gone.
                File file = EmailManager.getInstance().downloadAttachment(contextRef.get(), email,
                        this.attachmentItem.getFileName(), new FileUtils.ProgressListener() {
                            @Override
                            public boolean onProgress(int percentage) {
                                // For example, callbacks of 5, 5, 6 publish 5 and then 6 only.
                                if (progress != percentage) {
                                    progress = percentage;
                                    publishProgress(progress);
                                }
                                // Returning false after cancel() tells the downloader not to
                                // continue.
                                return !isCancelled();
                            }
                        });
                // A null file counts as a failure, so a Result always carries either a file or an
                // error.
                return file != null ? new Result<>(file) : new Result<File>(new Exception("Error loading file"));
            } catch (Exception e) {
                return new Result<>(e);
            }
        }

        @Override
        protected void onPostExecute(final Result<File> result) {
            super.onPostExecute(result);
            final EmailDetailsFragmentViewModel model = modelRef.get();
            if (model != null && result != null) {
                model.onAttachmentLoaded(this.attachmentItem, result);
            }
        }

        @Override
        protected void onProgressUpdate(final Integer... progress) {
            super.onProgressUpdate(progress);
            final EmailDetailsFragmentViewModel model = modelRef.get();
            if (model != null) {
                // progress[0] is the percentage published from doInBackground.
                model.attachmentState.setValue(new OperationResult(ATTACHMENT_PROGRESS, progress[0]));
            }
        }
    }

    private void onAttachmentLoaded(@NonNull final AttachmentInfo attachmentInfo, @NonNull final Result<File> result) {
        // The task reference is cleared first, so saveState no longer records this attachment as
        // loading.
        attachmentTask = null;
        if (result.value != null) {
            attachmentState.setValue(new OperationResult(ATTACHMENT_LOADED, new AttachmentResult(attachmentInfo, result.value)));
        } else {
            // Failures also use ATTACHMENT_LOADED; observers tell success from failure by whether
            // the payload is an AttachmentResult or a Throwable.
            attachmentState.setValue(new OperationResult(ATTACHMENT_LOADED, result.error != null ? result.error : new Exception("Error loading attachment")));
        }
    }

    private void onEmailLoaded(@NonNull final Result<EmailMessage> result) {
        // The email field is set only on success, so retryLoad falls back to STATE_IDLE after a
        // failed load.
        emailTask = null;
        if (result.value != null) {
            email = result.value;
            loadState.setValue(new OperationResult(STATE_EMAIL_LOADED, result.value));
        } else {
            loadState.setValue(new OperationResult(STATE_EMAIL_LOADED, result.error != null ? result.error : new Exception("Email loading error")));
        }
    }

    /**
     * Success and failure both end in STATE_URIS_READY, carrying either the URI list or an error.
     * The WebView is then detached but keeps its WebViewClient.
     */
    private final LiveDataObserver<Result<ArrayList<Uri>>> urisCallback = new LiveDataObserver<Result<ArrayList<Uri>>>() {
        @Override
        protected void onResult(@NonNull Result<ArrayList<Uri>> result) {
            if (result.value != null) {
                loadState.setValue(new OperationResult(STATE_URIS_READY, result.value));
            } else {
                Throwable error = result.error != null ? result.error : new Exception("Error loading bitmap");
                loadState.setValue(new OperationResult(STATE_URIS_READY, error));
            }
            detachWebView(false);
        }
    };

    /**
     * Serves inline "cid:" parts from the email content to the WebView and collects the load
     * errors that those parts report through onError. The collecting methods are synchronized
     * because WebView calls shouldInterceptRequest on a background thread.
     */
    private class EmailWebViewClient extends WebViewClient implements EmailContent.ErrorListener {
        private static final String CID_PREFIX = "cid:";

        private final Collection<? extends EmailContent.BodyPart2> attachments;
        private final Collection<EmailContent.BodyLoadException> addedAttachments = new ArrayList<>();

        private EmailWebViewClient(@Nullable final EmailContent content) {
            attachments = content != null ? content.attachments : null;
        }

        private EmailContent.BodyPart2 findInlineAttachment(@NonNull final String id) {
            if (attachments != null) {
                for (EmailContent.BodyPart2 attachment : attachments) {
                    // The match ignores case because the requested URL is lowercased before its id
                    // is extracted.
                    if (id.equalsIgnoreCase(attachment.contentId)) {
                        return attachment;
                    }
                }
            }
            return null;
        }

        @NonNull
        synchronized Collection<? extends EmailContent.BodyLoadException> getAddedAttachments() {
            // Returns a copy, so callers can iterate over it without holding this client's lock.
            return new ArrayList<>(addedAttachments);
        }

        @Override
        public synchronized void onError(@NonNull final EmailContent.BodyLoadException exception) {
            addedAttachments.add(exception);
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            super.onPageFinished(view, url);
            // The page-finished signal and 100% progress can arrive in either order. Attachment
            // results are published by whichever of the two arrives second.
            pageFinished = true;
            if (lastProgress >= 100) {
                onAttachmentsLoaded(getAddedAttachments());
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
            Logger.info(TAG, "Checking resources for " + url);
            if ((attachments != null) && (url != null)) {
                final String lowUrl = url.toLowerCase(Locale.ROOT);
                if (lowUrl.startsWith(CID_PREFIX)) {
                    // For example, "CID:Img01@Part" is lowercased to "cid:img01@part", and the id
                    // searched for is "img01@part".
                    EmailContent.BodyPart2 body = findInlineAttachment(lowUrl.substring(CID_PREFIX.length()));
                    if (body != null) {
                        try {
                            // Passing this client as the listener lets the part report load
                            // errors; an exception thrown here is logged and falls through to
                            // null.
                            return new WebResourceResponse(body.contentType, body.encoding, body.openStream(this));
                        } catch (Exception e) {
                            Logger.error(TAG, "Error getting content stream", e);
                        }
                    }
                }
            }
            // Returning null lets the WebView load the request normally.
            return null;
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // Returning true blocks every navigation, so tapping a link cannot replace the email
            // body.
            return true;
        }
    }

    /**
     * This id names the cache file for the email; it is restored from saved state so a recreated
     * model can find the file again.
     */
    private final String viewModelId;
    private EmailMessage email;
    private EmailBodyLoadTask emailTask;
    private AttachmentLoadTask attachmentTask;
    private final WebPageRenderer webBrowser = new WebPageRenderer();
    private boolean retainEmail;

    /**
     * When a saved id is found, the constructor restores the cached email, deletes its file, and
     * republishes the email or reloads it. It then either resumes an interrupted attachment
     * download or restores the render-request flag. Without a saved id, or without a readable
     * file, it starts empty.
     */
    private EmailDetailsFragmentViewModel(Bundle savedState) {
        String viewModelId = savedState != null ? savedState.getString("ViewModelId") : null;
        if (viewModelId != null) {
            this.viewModelId = viewModelId;
            final String cacheFile = getEmailCacheFile();
            email = EmailStorage.readEmailFile(cacheFile);
            if (email != null) {
                EmailStorage.deleteEmailFile(cacheFile);
                // An email saved at FULL level is published directly; any lower level goes through
                // loadEmail to finish loading first.
                if (email.getDownloadLevel() == EmailMessage.DownloadLevel.FULL) {
                    loadState.setValue(new OperationResult(STATE_EMAIL_LOADED, email));
                } else {
                    loadEmail(email);
                }
                AttachmentInfo attachment = (AttachmentInfo) savedState.getSerializable("ViewModelLoadingAttachment");
                if (attachment != null) {
                    startAttachmentLoad(email, attachment);
                } else {
                    bodyRenderRequested = savedState.getBoolean("ViewModelBodyRenderRequested");
                }
            }
        } else {
            this.viewModelId = UUID.randomUUID().toString();
        }
    }

    private boolean pageFinished;
    private boolean bodyRenderRequested;
    /**
     * Holding the WebView only weakly keeps this model from keeping it, or its activity, in
     * memory.
     */
    private WeakReference<WebViewEprint> webViewRef;
    private int lastProgress;

    private void onAttachmentsLoaded(@NonNull final Collection<? extends EmailContent.BodyLoadException> attachmentDownloadExceptions) {
        // Only the first collected error is reported. An empty collection gives a
        // STATE_ATTACHMENTS_LOADED with no payload.
        final EmailContent.BodyLoadException error = attachmentDownloadExceptions.isEmpty() ? null : attachmentDownloadExceptions.iterator().next();
        loadState.setValue(error != null ? new OperationResult(STATE_ATTACHMENTS_LOADED, error) : new OperationResult(STATE_ATTACHMENTS_LOADED));
    }

    private void startAttachmentLoad(@NonNull final EmailMessage mail, @NonNull final AttachmentInfo attachment) {
        // The application context is used, which does not belong to any single activity.
        attachmentTask = new AttachmentLoadTask(EprintApplication.getAppContext(), mail, attachment, this);
        // The thread-pool executor lets this download run alongside the body task, which execute()
        // puts on AsyncTask's serial executor.
        attachmentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Progress 0 is posted at once, so observers see the download start before its first
        // callback arrives.
        attachmentState.setValue(new OperationResult(ATTACHMENT_PROGRESS, 0));
    }

    private void detachWebView(boolean clearClient) {
        // The renderer is always cancelled, and the chrome client is always removed, so stale
        // progress stops updating loadState. The WebViewClient is cleared only when clearClient is
        // true.
        webBrowser.cancel();
        final WebViewEprint webView = (webViewRef != null) ? webViewRef.get() : null;
        if (webView != null) {
            if (clearClient) {
                webView.setWebViewClient(null);
            }
            webView.setWebChromeClient(null);
            webView.stopLoading();
        }
        webViewRef = null;
    }

    private void cancelEmailLoad() {
        if (emailTask != null) {
            emailTask.cancel(false);
            emailTask = null;
        }
    }

    @NonNull
    private String getEmailCacheFile() {
        // For example, the id "abc" gives "abc.email" inside the external cache directory.
        final String fileName = viewModelId + ".email";
        final String cacheDirPath = FileUtils.getExternalCacheDir();
        return new File(cacheDirPath, fileName).getAbsolutePath();
    }

    private final MutableLiveData<OperationResult> loadState = new MutableLiveData<>();

    LiveData<OperationResult> getLoadState() {
        return loadState;
    }

    void loadEmail(@NonNull final EmailMessage emailMessage) {
        if (emailTask != null) {
            // If the same message object is still loading, the existing task is kept instead of
            // being restarted.
            if (getLoadStateValue() == STATE_EMAIL_LOADING && emailTask.email == emailMessage) {
                // Task already running
                return;
            }
            emailTask.cancel(false);
            emailTask = null;
        }
        // The previous email and WebView state are dropped first, so nothing from the old message
        // survives a new load.
        email = null;
        detachWebView(false);
        // A message already at FULL level is published right away, without starting a background
        // task.
        if (EmailBodyLoadTask.needsFullBody(emailMessage)) {
            emailTask = new EmailBodyLoadTask(emailMessage, this);
            emailTask.execute();
            loadState.setValue(new OperationResult(STATE_EMAIL_LOADING));
        } else {
            email = emailMessage;
            loadState.setValue(new OperationResult(STATE_EMAIL_LOADED, emailMessage));
        }
    }

    void loadAttachment(@NonNull final EmailMessage email, @NonNull final AttachmentInfo attachment) {
        // Any running download is cancelled and attachmentState is reset before the new download
        // starts.
        cancelAttachmentLoad();
        if (attachmentTask != null) {
            if (getAttachmentStateValue() == ATTACHMENT_IDLE && attachmentTask.email == email && attachmentTask.attachmentItem == attachment) {
                // Already running
                return;
            }
            attachmentTask.cancel(false);
            attachmentTask = null;
        }
        startAttachmentLoad(email, attachment);
    }

    void loadBody(@NonNull final EmailMessage email, @NonNull final WebViewEprint webView, final boolean loadFullContent) {
        // The old client is cleared so its callbacks cannot act on this new load.
        detachWebView(true);
        webViewRef = new WeakReference<>(webView);

        final EmailContent content = email.getBody();

        // The body falls back from the content HTML to the plain body text, and finally to an
        // empty page.
        String html = content != null ? content.html : null;
        // Falls back to the body text, then to an empty page, so loadData never receives null.
        if (html == null) {
            html = email.getBodyText();
        }
        if (html == null) {
            html = "";
        }

        // A new client is created for each load, so the inline parts and collected errors belong
        // to this email only.
        final EmailWebViewClient client = new EmailWebViewClient(content);
        webView.setWebViewClient(client);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(final android.webkit.WebView view, final int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Repeated progress values are ignored, so each percentage is posted at most once.
                if (newProgress != lastProgress) {
                    lastProgress = newProgress;
                    if (lastProgress >= 100) {
                        if (pageFinished) {
                            onAttachmentsLoaded(client.getAddedAttachments());
                        } else {
                            // Reaching 100% before the page has finished is reported as 99, so
                            // observers do not treat the body as complete too early.
                            loadState.setValue(new OperationResult(STATE_BODY_PROGRESS, 99));
                        }
                    } else {
                        loadState.setValue(new OperationResult(STATE_BODY_PROGRESS, newProgress));
                    }
                }
            }
        });
        // These flags are reset before loading starts, so values left over from an earlier page
        // cannot trigger completion early.
        lastProgress = 0;
        pageFinished = false;
        loadState.setValue(new OperationResult(STATE_BODY_PROGRESS, 0));

        // When full content is requested, the WebView reloads its current page instead of loading
        // the HTML string.
        if (loadFullContent) {
            webView.reload();
        } else {
            webView.loadData(html, "text/html; charset=utf-8", Xml.Encoding.UTF_8.toString());
        }
    }

    void attachToFragment(@NonNull final WebViewEprint vWebview, @NonNull final Fragment fragment, @NonNull final PaperSize paperSize) {
        // The render-request flag is cleared here; the constructor sets it back only from saved
        // state.
        bodyRenderRequested = false;
        detachWebView(false);
        // The observer is registered with observeForever, so it receives the render result even
        // without a lifecycle owner.
        webBrowser.getResult().observeForever(urisCallback);
        webBrowser.startRender(fragment, vWebview, paperSize, null);
        loadState.setValue(new OperationResult(STATE_RENDERING));
    }

    void setRetainEmail(final boolean retain) {
        retainEmail = retain;
    }

    @Override
    protected void onCleared() {
        super.onCleared();

        // Tasks are cancelled and the WebView is released before the email is saved. The email is
        // written to the cache file unless retainEmail is set.
        cancelEmailLoad();
        detachWebView(true);
        cancelAttachmentLoad();
        if (!retainEmail && email != null) {
            EmailStorage.writeEmailFile(getEmailCacheFile(), email);
        }
    }

    void saveState(@NonNull final Bundle outState) {
        outState.putString("ViewModelId", viewModelId);
        // Null is stored when no download is running, so the constructor resumes nothing.
        outState.putSerializable("ViewModelLoadingAttachment", attachmentTask != null ? attachmentTask.attachmentItem : null);
        final int state = getLoadStateValue();
        // Because STATE_URIS_READY directly follows STATE_RENDERING, this flag is true only while
        // rendering is in progress.
        outState.putBoolean("ViewModelBodyRenderRequested", state >= STATE_RENDERING && state < STATE_URIS_READY);
    }

    int getLoadStateValue() {
        final OperationResult state = loadState.getValue();
        // With no value posted yet, the state reads as STATE_IDLE.
        return state != null ? state.getStatus() : STATE_IDLE;
    }

    boolean isBodyRenderRequested() {
        return bodyRenderRequested;
    }

    /**
     * Retrying publishes STATE_EMAIL_LOADED again, or STATE_IDLE when no email is held, so
     * observers restart from that point.
     */
    void retryLoad() {
        detachWebView(true);
        if (email != null) {
            loadState.setValue(new OperationResult(STATE_EMAIL_LOADED, email));
        } else {
            loadState.setValue(new OperationResult(STATE_IDLE));
        }
    }

    //
    // Attachment load
    //
    private final MutableLiveData<OperationResult> attachmentState = new MutableLiveData<>();

    LiveData<OperationResult> getAttachmentState() {
        return attachmentState;
    }

    int getAttachmentStateValue() {
        OperationResult state = attachmentState.getValue();
        // With no value posted, this reads as ATTACHMENT_IDLE, which is the state after
        // cancelAttachmentLoad or clearAttachmentState.
        return state != null ? state.getStatus() : ATTACHMENT_IDLE;
    }

    void cancelAttachmentLoad() {
        if (attachmentTask != null) {
            attachmentTask.cancel(false);
            attachmentTask = null;
        }
        // Posting null resets attachmentState, so getAttachmentStateValue reports ATTACHMENT_IDLE
        // afterwards.
        attachmentState.setValue((OperationResult) null);
    }

    void clearAttachmentState() {
        attachmentState.setValue((OperationResult) null);
    }
}
