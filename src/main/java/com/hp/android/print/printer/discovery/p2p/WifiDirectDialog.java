/*
 * A dialog fragment shown while connecting to a Wi-Fi Direct printer through the app's
 * WifiP2pDiscovery. It reports the outcome to a Serializable CompletionListener stored in its
 * arguments. show packs the arguments, shows the fragment under TAG and registers a random id with
 * a static DialogTracker. On each resume the tracker decides whether this instance runs; if so, it
 * starts a connection or shows the stored error again. Connector callbacks change the title, store
 * an error and open a retry/cancel dialog, or store the printer and dismiss. Dismissal and cancel
 * mark the tracker and notify the listener. Only the error survives recreation, through saved
 * state.
 */
package com.hp.android.print.printer.discovery.p2p;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;
import com.hp.android.print.printer.discovery.p2p.WifiP2pDiscovery.DiscoveryListener;
import com.hp.android.print.printer.discovery.p2p.ConnectionEvents.ConnectionEvent;
import com.hp.android.print.printer.manager.CombinedPrinter;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.print.utils.Logger;
import com.hp.android.print.utils.UiUtils;
import com.hp.android.services.analytics.AnalyticsIntents;
import com.hp.eprint.utils.DialogTracker;

import java.io.Serializable;

/**
 * Dialog presented while connecting using Wi-Fi Direct
 */
public class WifiDirectDialog extends DialogFragment implements DiscoveryListener {

    /**
     * printer is set on success. Otherwise error is passed, and it is null when the dialog closed
     * before any event arrived.
     */
    public interface CompletionListener {

        void onComplete(@NonNull WifiDirectDialog dialog, @Nullable CombinedPrinter printer, @Nullable ConnectionEvent error);
    }

    private static final String TAG = WifiDirectDialog.class.getSimpleName();

    private static final String ARG_FRAGMENT_ID = "FragmentId";
    private static final String ARG_PRINTER_ADDRESS = "PrinterAddress";
    private static final String ARG_PRINTER_PASSWORD = "PrinterPassword";
    private static final String ARG_COMPLETION_LISTENER = "CompletionListenerProvider";

    /**
     * Static, so ids outlive fragment and activity recreation and can be matched when a fragment
     * is rebuilt.
     */
    private static final DialogTracker registry = new DialogTracker();

    /**
     * Last connection event. Non-null means onResume shows the error dialog instead of connecting;
     * it is kept in saved state.
     */
    private ConnectionEvent error;
    private AlertDialog errorDialog;
    private String fragmentId;
    /**
     * Set only by onPrinterFound; notifyCompletion reports it in preference to error.
     */
    private CombinedPrinter printer;

    public static WifiDirectDialog findFragment(Activity activity) {
        WifiDirectDialog result = null;

        // executePendingTransactions lets a dialog shown just before, whose transaction may not
        // have run yet, still be found.
        final FragmentManager manager = activity != null ? activity.getFragmentManager() : null;
        if (manager != null) {
            manager.executePendingTransactions();
            result = (WifiDirectDialog) manager.findFragmentByTag(TAG);
        }
        return result;
    }

    /**
     * Has no fields, so it fits in the arguments bundle. It forwards to the host activity, which
     * must implement CompletionListener or the cast throws.
     */
    public static final class ListenerForwarder implements CompletionListener, Serializable {

        @Override
        public void onComplete(@NonNull WifiDirectDialog dialog, @Nullable CombinedPrinter printer,
                @Nullable ConnectionEvent error) {
            final CompletionListener target = (CompletionListener) dialog.getActivity();
            target.onComplete(dialog, printer, error);
        }
    }

    /**
     * Everything needed is stored in arguments so the framework can rebuild the fragment; null
     * optional values are left out.
     */
    private static <Listener extends CompletionListener & Serializable>
    WifiDirectDialog newInstance(@NonNull String fragmentId, @NonNull String address,
            @Nullable String password, @Nullable Listener completionListener) {
        final Bundle args = new Bundle();
        args.putString(ARG_FRAGMENT_ID, fragmentId);
        args.putString(ARG_PRINTER_ADDRESS, address);
        if (password != null) {
            args.putString(ARG_PRINTER_PASSWORD, password);
        }
        if (completionListener != null) {
            args.putSerializable(ARG_COMPLETION_LISTENER, completionListener);
        }

        final WifiDirectDialog result = new WifiDirectDialog();
        result.setArguments(args);
        return result;
    }

    public static void dismissAll() {
        registry.dismissAll();
    }

    /**
     * Show the dialog for connecting to a Wi-Fi Direct device.
     * @param activity current visible activity
     * @param address Wifi Direct address
     * @param password optional connection password
     * @param listener listener to report completion to
     * @param <Listener> listener type, which should implement
     *                  CompletionListener interface and Serializable interface
     */
    public static <Listener extends CompletionListener & Serializable>
    void show(@NonNull Activity activity, @NonNull String address, @Nullable String password, @Nullable Listener listener) {
        // The tracker is keyed by this random id, which is also stored in the arguments so a
        // rebuilt fragment reads it in onCreate.
        final String fragmentId = DialogTracker.randomId();
        final WifiDirectDialog result = newInstance(fragmentId, address, password, listener);
        result.show(activity.getFragmentManager(), TAG);
        registry.register(fragmentId);
    }

    public static boolean isAnyShowing() {
        return registry.hasPendingDialogs();
    }

    private void notifyCompletion() {
        // Reached when the dialog closes with neither a printer nor an error, and the group is
        // removed here. The error path's cancel buttons call cancelConnection themselves.
        if (printer == null && error == null) {
            getConnector().removeGroup();
        }
        CompletionListener listener = null;
        final Bundle args = getArguments();
        if (args != null) {
            listener = (CompletionListener) args.getSerializable(ARG_COMPLETION_LISTENER);
        }
        // Skipped when detached from the activity, since ListenerForwarder reaches the target
        // through getActivity.
        if (listener != null && getActivity() != null) {
            if (printer != null) {
                listener.onComplete(this, printer, null);
            } else {
                listener.onComplete(this, null, error);
            }
        }
    }

    private void startConnection() {
        Logger.error(TAG, "WiFi Direct: starting the connection");
        final Bundle arguments = getArguments();
        final String address = arguments.getString(ARG_PRINTER_ADDRESS);
        // A missing address throws instead of asking the connector to connect to nothing.
        if (address == null) {
            Logger.warning(TAG, "WiFi Direct: Address is not specified in arguments");
            throw new NullPointerException();
        }
        final String password = arguments.getString(ARG_PRINTER_PASSWORD);
        final WifiP2pDiscovery connector = getConnector();
        // This fragment is the listener, so status, event and printer callbacks come back here
        // until onPause removes it.
        connector.connect(address, password, this);
    }

    private void cancelConnection() {
        final WifiP2pDiscovery connector = getConnector();
        connector.removeGroup();
    }

    private void showErrorDialog() {
        // At most one error dialog is open; further events while it shows only replace error.
        if (errorDialog == null) {
            Logger.error(TAG, "WiFi Direct: Presenting error dialog");
            errorDialog = UiUtils.showTwoButtonDialog(getActivity(),
                    R.string.cOops, R.string.cErrorCouldNotConnectNFC,
                    R.string.cRetry, R.string.cCancel,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (errorDialog != null) {
                                // Clearing error first keeps a later dismissal from reporting the
                                // old event and lets onResume reconnect.
                                error = null;
                                errorDialog.dismiss();
                                errorDialog = null;
                                startConnection();
                            }
                        }
                    }, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel removes the group, then dismiss reports the stored error to
                            // the listener.
                            if (errorDialog != null) {
                                errorDialog.dismiss();
                                errorDialog = null;
                                cancelConnection();
                                dismiss();
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (errorDialog != null) {
                                errorDialog.dismiss();
                                errorDialog = null;
                                cancelConnection();
                                dismiss();
                            }
                        }
                    });
            errorDialog.show();
        }
    }

    @Override
    public void onStatusChanged(int status) {
        // Codes 0 to 2 change the title and others are ignored. When there is no dialog, the
        // callback is only logged.
        final Dialog dialog = getDialog();
        if (dialog == null) {
            Logger.warning(TAG, "Dialog is not resumed but connection delegate is called");
        } else {
            switch (status) {
                case 0: // connecting
                    dialog.setTitle(R.string.cConnectingToWiFi);
                    break;

                case 1: // connected
                    dialog.setTitle(R.string.cConnectedToWiFi);
                    break;

                case 2: // evaluating capabilities
                    dialog.setTitle(R.string.cEvaluatingCapabilities);
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onEvent(ConnectionEvent event) {
        // The event is kept so it is reported on dismissal and survives recreation.
        error = event;
        showErrorDialog();
    }

    @Override
    public void onPrinterFound(CombinedPrinter printer) {
        this.printer = printer;
        // dismiss runs notifyCompletion, which then reports this printer.
        dismiss();
    }

    public void closeDialog() {
        dismiss();
    }

    protected WifiP2pDiscovery getConnector() {
        return EprintApplication.getWifiDirectManager();
    }

    @Override
    public void dismiss() {
        registry.markDismissed(fragmentId);
        notifyCompletion();
        super.dismiss();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        Logger.info(TAG, "WiFi Direct: cancel");
        registry.markDismissed(fragmentId);
        notifyCompletion();
        super.onCancel(dialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments always exist because fragments are built through newInstance.
        fragmentId = getArguments().getString(ARG_FRAGMENT_ID);
        if (savedInstanceState != null) {
            error = (ConnectionEvent) savedInstanceState.getSerializable(TAG + "-Error");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final View dialog = inflater.inflate(R.layout.job_sending_dialog, null);
        builder.setView(dialog);

        final TextView messageLabel = (TextView) dialog.findViewById(R.id.job_sending_text);
        messageLabel.setVisibility(View.VISIBLE);
        messageLabel.setText(R.string.cNeedToAlowAccessOnPrinter);
        builder.setTitle(R.string.cConnectingToWiFi);

        // Records an analytics page view, sent only while attached to an activity.
        final Intent trackerPageIntent = AnalyticsIntents.pageIntent(
                AnalyticsIntents.PageUrl.URL_PRINTERS_WIFI_DIRECT_CONNECTING);
        final Activity parent = getActivity();
        if (parent != null) {
            parent.startService(trackerPageIntent);
        }

        return builder.create();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The id is unregistered only when the fragment is gone for good. On a configuration
        // change it stays, so the rebuilt instance is still known to the tracker.
        if (isRemoving() || getActivity().isFinishing()) {
            registry.unregister(fragmentId);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        registry.markDismissed(fragmentId);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The error dialog is closed on pause; error stays set, so onResume shows it again.
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }
        registry.shouldShow(fragmentId, null);

        // Stops callbacks while paused. startConnection in onResume registers again through
        // connect.
        getConnector().removeDiscoveryListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only when the tracker approves does the fragment act. For example, an error saved across
        // a rotation shows the error dialog instead of reconnecting.
        if (registry.shouldShow(fragmentId, this)) {
            if (error == null) {
                startConnection();
            } else {
                showErrorDialog();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the error is saved; printer is not, and a finished connection has already dismissed
        // the dialog.
        if (error != null) {
            outState.putSerializable(TAG + "-Error", error);
        }
    }
}
