/*
 * Asks an external print service, through WPrintConnection, for a local printer's print options
 * and reports once to a Callback. fetch sends a request intent with a Messenger around a
 * ResponseHandler and may post a timeout message to that same handler. The handler turns the reply
 * into capabilities, a CapabilitiesException, or a TimeoutException on timeout. Each outcome calls
 * cancel first, which detaches the handler, so a late reply or a pending timeout no longer reaches
 * the fetcher. Set the callback before fetch; once a request ends, fetch can run again.
 */
package com.hp.android.print.printer.discovery;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.hp.discovery.net.NetworkDevice;
import com.hp.android.print.printer.PrinterCapabilities;
import com.hp.android.print.utils.Logger;
import com.hp.eprint.local.data.printer.LocalPrinter;
import com.hp.eprint.local.wprint.WPrintConnection;

import org.soltazo.PrinterBundleMapper;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

public class CapabilitiesFetcher {

    /**
     * Carries the extras of an error reply so callers can look at what the service sent back.
     */
    public static class CapabilitiesException extends Exception {
        public final Bundle extras;

        CapabilitiesException(Bundle extras) {
            this.extras = extras;
        }
    }

    /**
     * Ten seconds; a timeout of zero or less means fetch posts no timeout at all.
     */
    private static final long DEFAULT_TIMEOUT_MS = 10000;
    /**
     * Replies are recognized by carrying an Intent in obj, so this what value marks only the
     * timeout message.
     */
    private static final int TIMEOUT_MESSAGE = Integer.MIN_VALUE;

    private static final String TAG = CapabilitiesFetcher.class.getSimpleName();

    public final LocalPrinter printer;
    private ResponseHandler responseHandler;
    private Callback callback;
    private long timeoutMs;

    /**
     * Set by fetch. logElapsedTime measures from it, so 2350 ms prints as "2.35 sec".
     */
    private long startTimeMillis;

    public interface Callback {
        void onResult(@Nullable PrinterCapabilities caps, @Nullable Exception error);
    }

    public CapabilitiesFetcher(@NonNull LocalPrinter printer) {
        this(printer, DEFAULT_TIMEOUT_MS);
    }

    public CapabilitiesFetcher(@NonNull LocalPrinter printer, long timeoutMs) {
        this.printer = printer;
        this.timeoutMs = timeoutMs;
    }

    /**
     * caps can be null when the reply had no extras; this is still reported as success.
     */
    private void onCapabilitiesReceived(PrinterCapabilities caps) {
        logElapsedTime(null);
        // Detaching before the callback makes any later reply or the pending timeout a no-op.
        cancel();
        if (callback != null) {
            callback.onResult(caps, null);
        }
    }

    private void onFailure(Exception e) {
        logElapsedTime(e);
        cancel();
        if (callback != null) {
            callback.onResult(null, e);
        }
    }

    private void logElapsedTime(Exception e) {
        final long elapsedTime = System.currentTimeMillis() - startTimeMillis;
        final String message = String.format(Locale.ROOT,
                "Fetching capabilities finished in %.2f sec", elapsedTime / 1000.0);
        if (e != null) {
            Logger.warning(TAG, message, e);
        } else {
            Logger.error(TAG, message);
        }
    }

    /**
     * Ignored while a request is pending, which is when responseHandler is non-null.
     */
    public void fetch() {
        if (responseHandler != null) {
            return;
        }

        startTimeMillis = System.currentTimeMillis();

        Logger.error(TAG, "Fetching capabilities for " + printer.getModel());
        // The path of the printer URI is what the service receives as the printer address.
        String ipStr = printer.getUri().getPath();

        Bundle requestExtras = new Bundle();
        requestExtras.putBoolean("refresh-capabilities", true);
        requestExtras.putString("printer-address", ipStr);

        Intent getLocalCaps = new Intent("org.ralvino.intent.ACTION_GET_PRINT_OPTIONS");
        getLocalCaps.putExtras(requestExtras);

        // The Handler binds to the calling thread's Looper, so fetch must run on a thread with a
        // Looper. Replies and the timeout are handled on that thread.
        responseHandler = new ResponseHandler(this);
        final Messenger messenger = new Messenger(responseHandler);

        try {
            final WPrintConnection connection = WPrintConnection.getInstance();
            connection.sendIntent(getLocalCaps, messenger);
            if (timeoutMs > 0) {
                // The timeout is posted only after the send succeeds. If sending throws, onFailure
                // reports at once and no timeout is queued.
                responseHandler.sendEmptyMessageDelayed(TIMEOUT_MESSAGE, timeoutMs);
            }
        } catch (Exception e) {
            Logger.warning(TAG, "Exception while connecting to wprint service", e);
            onFailure(e);
        }
    }

    public void setCallback(@Nullable CapabilitiesFetcher.Callback callback) {
        this.callback = callback;
    }

    /**
     * Only the first call after fetch has any effect. A queued timeout is not removed, but it
     * finds a cleared reference and does nothing.
     */
    public void cancel() {
        if (responseHandler != null) {
            responseHandler.detach();
            responseHandler = null;
        }
    }

    private static class ResponseHandler extends Handler {
        /**
         * Weak, so a queued message such as the ten-second timeout does not keep the fetcher
         * alive. detach clears it to silence the handler.
         */
        private final WeakReference<CapabilitiesFetcher> fetcherRef;

        ResponseHandler(@NonNull CapabilitiesFetcher fetcher) {
            fetcherRef = new WeakReference<>(fetcher);
        }

        void detach() {
            fetcherRef.clear();
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                Logger.warning(TAG, "Local caps fetcher did received null message");
                return;
            }

            // Messages without an Intent are ignored unless they are the timeout.
            if (!(msg.obj instanceof Intent)) {
                if (msg.what == TIMEOUT_MESSAGE) {
                    Logger.error(TAG, "Local caps fetcher should cancel");
                    // The fetcher is read before detach, since detach clears the reference.
                    final CapabilitiesFetcher fetcher = fetcherRef.get();
                    detach();
                    if (fetcher != null) {
                        fetcher.onFailure(new TimeoutException());
                    }
                }
                return;
            }

            Intent msgIntent = (Intent) msg.obj;
            // Needed so extras holding parcelled NetworkDevice objects can be unmarshalled.
            msgIntent.setExtrasClassLoader(NetworkDevice.class.getClassLoader());
            Bundle extras = msgIntent.getExtras();
            String msgAction = msgIntent.getAction();

            if ("org.ralvino.intent.ACTION_RETURN_PRINT_CAPABILITIES".equals(msgAction)) {
                PrinterCapabilities capabilities = null;

                // Missing or empty extras give null capabilities rather than a failure.
                if (extras != null && !extras.isEmpty()) {
                    capabilities = PrinterBundleMapper.toPrinterCapabilities(extras);
                }

                final CapabilitiesFetcher fetcher = fetcherRef.get();
                if (fetcher != null) {
                    fetcher.onCapabilitiesReceived(capabilities);
                }
            } else if ("org.ralvino.intent.ACTION_RETURN_PRINT_ERROR".equals(msgAction)) {
                final CapabilitiesFetcher fetcher = fetcherRef.get();
                if (fetcher != null) {
                    fetcher.onFailure(new CapabilitiesFetcher.CapabilitiesException(extras));
                }
            } else {
                Logger.error(TAG, "Unexpected action: " + msgAction);
            }
        }
    }
}
