/*
 * Adds two LiveData slots, job details and a URI, to the activity view model, and clearIntent
 * empties both along with the pending intent. containerFactory builds this subclass from the
 * saved-state bundle, whatever class is requested.
 */
package com.hp.android.print.webbrowser;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.hp.android.print.preview.job.JobDetails;
import com.hp.android.print.utils.SavedStateViewModelFactory;

/**
 * View model that additionally carries job details and URIs to observers.
 */
class WebTabletContainerViewModel extends WebBrowserActivityViewModel {
    private final MutableLiveData<JobDetails> jobDetailsLiveData = new MutableLiveData<>();
    private final MutableLiveData<Uri> uriLiveData = new MutableLiveData<>();

    private WebTabletContainerViewModel(Bundle savedState) {
        super(savedState);
    }

    static ViewModelProvider.Factory containerFactory(Bundle savedInstanceState) {
        return new SavedStateViewModelFactory(savedInstanceState) {
            @Override
            protected ViewModel create(@NonNull Class<ViewModel> modelClass, @Nullable Bundle savedStateBundle) {
                return new WebTabletContainerViewModel(savedStateBundle);
            }
        };
    }

    void setUri(Uri uri) {
        // Uses setValue, so this must run on the main thread.
        uriLiveData.setValue(uri);
    }

    void setJobDetails(@Nullable JobDetails value) {
        jobDetailsLiveData.setValue(value);
    }

    @Override
    public void clearIntent() {
        // The parent clears the pending intent first; then the job details and the URI are reset,
        // each only when it holds a value.
        super.clearIntent();

        if(jobDetailsLiveData.getValue() != null) {
            jobDetailsLiveData.setValue(null);
        }

        clearUri();
    }

    LiveData<JobDetails> getJobDetails() {
        return jobDetailsLiveData;
    }

    LiveData<Uri> getUri() {
        return uriLiveData;
    }

    void clearUri() {
        // The null check avoids notifying observers about a value that is already clear.
        if(uriLiveData.getValue() != null) {
            uriLiveData.setValue(null);
        }
    }
}
