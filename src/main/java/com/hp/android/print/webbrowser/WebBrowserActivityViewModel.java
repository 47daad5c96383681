/*
 * Keeps one pending Intent in LiveData for the browser activity to observe. setIntentData stores
 * it through setValue, so it must run on the main thread. clearIntent resets it to null, so an
 * activity that observes again does not receive it a second time.
 */
package com.hp.android.print.webbrowser;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.hp.android.print.utils.SavedStateViewModelFactory;

/**
 * Holds intents forwarded to the web browser activity, so they can be observed
 * and launched from there.
 */
class WebBrowserActivityViewModel extends ViewModel {
    private final MutableLiveData<Intent> intentLiveData = new MutableLiveData<>();

    WebBrowserActivityViewModel(Bundle savedState) {

    }

    /**
     * The factory passed to ViewModelProviders. Its create ignores the requested class and builds
     * this type from the saved-state bundle.
     */
    static ViewModelProvider.Factory factory(Bundle savedInstanceState) {
        return new SavedStateViewModelFactory(savedInstanceState) {
            @Override
            protected ViewModel create(@NonNull Class<ViewModel> modelClass, @Nullable Bundle savedStateBundle) {
                return new WebBrowserActivityViewModel(savedStateBundle);
            }
        };
    }

    LiveData<Intent> getIntentData() {
        return intentLiveData;
    }

    void setIntentData(Intent intentData) {
        intentLiveData.setValue(intentData);
    }

    @Override
    protected void onCleared() {
        super.onCleared();
    }

    @CallSuper
    public void clearIntent() {
        // Emits null only when a value is held, so observers of an already empty slot are not
        // notified again. Overrides must call this through super.
        if(intentLiveData .getValue() != null) {
            intentLiveData.setValue(null);
        }
    }
}
