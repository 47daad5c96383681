/*
 * Passes the Bundle given at construction to a subclass's create method whenever a ViewModel is
 * requested.
 */
package com.hp.android.print.utils;

import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public abstract class SavedStateViewModelFactory implements ViewModelProvider.Factory {

	private final Bundle defaultArgs;

	public SavedStateViewModelFactory(@Nullable Bundle defaultArgs) {
		this.defaultArgs = defaultArgs;
	}

	@NonNull
	@Override
	public <T extends ViewModel> T create(@NonNull Class<T> clazz) {
		// The result is cast unchecked, so a subclass returning another ViewModel type causes a
		// ClassCastException at the caller.
		return (T) create((Class) clazz, defaultArgs);
	}

	protected abstract ViewModel create(@NonNull Class<ViewModel> modelClass, @Nullable Bundle defaultArgs);

}
