/*
 * Receives the outcome of a file operation: an error, percent progress, or the result.
 */
package com.hp.android.print.file;

public interface FileOperationCallback<T> {
	void onError(FileErrorType errorType);

	void onProgress(int percentage);

	void onSuccess(T file);
}
