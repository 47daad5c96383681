/*
 * Runs at most one content download at a time and holds a page renderer, exposing download
 * progress and render results as LiveData. A task posts 0 when it starts and progress values while
 * running. It then posts a final state at 100 holding either the file URI or the error, and frees
 * the task slot. cancelDownload resets progress to null when a download is running, and
 * clearResults does so when a state is held. saveState records a running download's URL and
 * cookies, and the constructor restarts that download from such a bundle. The last browsed URL
 * lives in shared preferences, shared by all instances.
 */
package com.hp.android.print.webbrowser;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.utils.Result;
import com.hp.android.print.utils.SavedStateViewModelFactory;
import com.hp.eprint.options.PaperSize;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

class WebBrowserFragmentViewModel extends ViewModel {
    /**
     * Renders the current page for printing; getDownloadResults exposes its result LiveData.
     */
    private final WebPageRenderer downloadHelper = new WebPageRenderer();
    private final MutableLiveData<DownloadState> progressLiveData = new MutableLiveData<>();

    private static final String LAST_BROWSED_URL_KEY = "PREF_LAST_BROWSED_URL";

    static void clearLastUrl() {
        SharedPreferences.Editor prefsEditor = EprintApplication.getPreferences().edit();
        // Stores an empty string, the same default loadLastUrl returns when nothing was saved.
        prefsEditor.putString(LAST_BROWSED_URL_KEY, "");
        prefsEditor.apply();
    }

    static void saveLastUrl(String lastUrl) {
        SharedPreferences.Editor prefsEditor = EprintApplication.getPreferences().edit();
        prefsEditor.putString(LAST_BROWSED_URL_KEY, lastUrl);
        prefsEditor.apply();
    }

    static String loadLastUrl() {
        return EprintApplication.getPreferences().getString(LAST_BROWSED_URL_KEY, "");
    }

    void printPage(@NonNull Fragment fragment, @NonNull WebViewEprint webView, @NonNull PaperSize mediaSize, @NonNull String baseUrl) {
        downloadHelper.startRender(fragment, webView, mediaSize, baseUrl);
    }

    private ContentDownloadTask currentTask;

    void startDownload(@NonNull String url, @Nullable String cookies) {


        String imageUrl = url;
        // A different URL cancels the running task, interrupting its thread, and replaces it. The
        // same URL keeps the running task and returns.
        if( currentTask != null ) {
            if(!currentTask.url.equals(imageUrl)) {
                // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the old task
                // posts no final state.
                currentTask.cancel(true);
            } else {
                // Downloading the same URL - do nothing
                return;
            }
        }

        currentTask = new DownloadTask(url, cookies, this);
        currentTask.execute();
    }

    private static class DownloadTask extends ContentDownloadTask {
        /**
         * A weak reference, so a running task does not keep a cleared view model alive. Each
         * callback does nothing once the model is gone.
         */
        private final WeakReference<WebBrowserFragmentViewModel> modelRef;

        DownloadTask(@NonNull String url, @Nullable String cookies, @NonNull WebBrowserFragmentViewModel model) {
            super(url, cookies);

            this.modelRef = new WeakReference<>(model);
        }

        @Override
        protected void onPostExecute(Result<Uri> result) {
            super.onPostExecute(result);

            WebBrowserFragmentViewModel model = modelRef.get();
            if(model != null) {
                if(Result.isSuccess(result)) {
                    // Both outcomes report 100; observers tell success from failure by whether uri
                    // or error is set.
                    model.progressLiveData.setValue(new DownloadState(100, Result.getValue((result)), null));
                } else {
                    model.progressLiveData.setValue(new DownloadState(100, null, Result.getError((result))));
                }

                // Frees the slot, so isDownloading turns false and the same URL can be downloaded
                // again.
                model.currentTask = null;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            WebBrowserFragmentViewModel model = modelRef.get();
            if(model != null) {
                // The value is either a percentage of the content length or, when the length is
                // unknown, a per-chunk counter that stops at 99.
                model.progressLiveData.setValue(new DownloadState(values[0], null, null));
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            WebBrowserFragmentViewModel model = modelRef.get();
            if(model != null) {
                model.progressLiveData.setValue(new DownloadState(0, null, null));
            }
        }
    }

    /**
     * Progress runs from 0 to 100. At 100 exactly one of uri (success) or error (failure) is set;
     * before that both are null.
     */
    static class DownloadState {
        final int progress;
        final Uri uri;
        final Throwable error;

        private DownloadState(int progress, Uri uri, Throwable error) {
            this.progress = progress;
            this.uri = uri;
            this.error = error;
        }
    }

    static ViewModelProvider.Factory factory(Bundle savedInstanceState) {
        return new SavedStateViewModelFactory(savedInstanceState) {
            @Override
            protected ViewModel create(@NonNull Class<ViewModel> modelClass, @Nullable Bundle savedStateBundle) {
                return new WebBrowserFragmentViewModel(savedStateBundle);
            }
        };
    }

    private WebBrowserFragmentViewModel(Bundle savedState) {
        String downUri = null;
        if(savedState != null) {
            downUri = savedState.getString("ViewModel-ContentDownloading-Uri");
        }

        // savedState is non-null here, because downUri can only come from it.
        if(downUri != null) {
            String cookies = savedState.getString("ViewModel-ContentDownloading-Cookies");
            // Resume the download that was running when the state was saved
            currentTask = new DownloadTask(downUri, cookies, this);
            currentTask.execute();
        }
    }

    @Override
    protected void onCleared() {
        super.onCleared();

        // No more callback to report cancel
        resetHelper();

        // Stop the download task
        cancelDownload();
    }

    /**
     * Only a running task is saved, and these keys must match the ones the constructor reads.
     */
    void saveState(Bundle outState) {
        if(currentTask != null) {
            outState.putString("ViewModel-ContentDownloading-Uri", currentTask.url);
            outState.putString("ViewModel-ContentDownloading-Cookies", currentTask.cookies);
        }
    }

    LiveData<Result<ArrayList<Uri>>> getDownloadResults() {
        return downloadHelper.getResult();
    }

    void resetHelper() {
        downloadHelper.cancel();
    }

    boolean hasPendingResult() {
        return downloadHelper.isRendering();
    }

    LiveData<DownloadState> getProgress() {
        return progressLiveData;
    }

    boolean isDownloading() {
        return currentTask != null;
    }

    void cancelDownload() {
        if(currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;

            // A null state means no download is in progress.
            progressLiveData.setValue(null);
        }
    }

    void clearResults() {
        downloadHelper.clearResult();

        // Skips setValue when the state is already null, avoiding a redundant notification.
        if(progressLiveData.getValue() != null) {
            progressLiveData.setValue(null);
        }
    }
}
