/*
 * Wraps an input stream so that a read failure is reported instead of thrown. The first
 * IOException from either array read is logged, kept, and passed to the listener as a
 * BodyLoadException. From then on those reads return -1 without touching the wrapped stream, which
 * callers see as end of stream. The listener is held weakly, so if it has been collected the error
 * is only logged.
 */
package com.hp.android.print.email;

import android.support.annotation.NonNull;

import com.hp.android.print.email.gmail.EmailContent;
import com.hp.android.print.utils.Logger;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import javax.annotation.Nullable;

/**
 * Stream wrapper that can report error on read.
 */
public class ReportingInputStream extends FilterInputStream {
    // log tag
    private static final String TAG = ReportingInputStream.class.getSimpleName();

    // settings
    private final WeakReference<EmailContent.ErrorListener> listenerRef;

    // internal state
    private int bytesRead = 0;
    /**
     * Holds the first read failure, and once set it blocks any further array reads.
     */
    private IOException readError;

    public ReportingInputStream(@NonNull InputStream inputStream, @Nullable EmailContent.ErrorListener listener) {
        super(inputStream);
        // A null listener is allowed and simply yields an empty reference.
        listenerRef = new WeakReference<>(listener);
    }

    private void reportError(@NonNull IOException error) {
        final EmailContent.ErrorListener errorListener = listenerRef.get();
        if (errorListener != null) {
            errorListener.onError(new EmailContent.BodyLoadException(error));
        }
    }

    @Override
    public int read(@NonNull byte[] buffer) {
        // The -1 default is what a caller gets after a failure, the same value as end of stream.
        int result = -1;
        if (readError == null) {
            try {
                result = super.read(buffer);
            } catch (IOException err) {
                Logger.warning(TAG, "Error reading content", err);
                readError = err;
                reportError(readError);
            }
        }
        return result;
    }

    @Override
    public synchronized int read(@NonNull byte[] buffer,
                                 int byteOffset, int byteCount) {
        // Same guard as the one-argument read, on the synchronized offset and count variant.
        int result = -1;
        if (readError == null) {
            try {
                result = super.read(buffer, byteOffset, byteCount);
            } catch (IOException err) {
                Logger.warning(TAG, "Error reading content", err);
                readError = err;
                reportError(readError);
            }
        }
        return result;
    }
}
