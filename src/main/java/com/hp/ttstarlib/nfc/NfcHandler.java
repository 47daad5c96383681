package com.hp.ttstarlib.nfc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.Log;

import com.hp.ttstarlib.common.StringUtil;
import com.hp.ttstarlib.handoverselect.IHandoverSelect;
import com.hp.ttstarlib.handoverselect.IHandoverSelectFactory;

import java.io.IOException;

/**
 *
 * A set of Static Functions to help manage NFC states
 *
 */
public class NfcHandler {

    final static String TAG = NfcHandler.class.getName();

    /**
     * Intent to launch NFC settings. You MUST launch this from an Activity Context.
     *
     * @return Intent able to launch settings if NFC present, null if Android version is less
     */
    @SuppressLint("InlinedApi")
    public static Intent getIntentToLaunchNfcSettings (){
        // ACTION_NFC_SETTINGS only exists from API 16, so the check is for API 16; the constant is
        // inlined, hence the lint suppression.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            return new Intent(Settings.ACTION_NFC_SETTINGS);
        } else {
            return null;
        }
    }

    /**
     * Handle old vs new NfcAdapter rules
     * @param context context used to obtain the default adapter
     * @return NfcAdapter for NFC port, or null if Android version does not support NFC and NFC Adapter
     */
    private static NfcAdapter getNfcAdapter (Context context){
        // Below this API level NFC is reported as unavailable even on hardware that has it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return NfcAdapter.getDefaultAdapter(context);
        } else {
            return null;
        }
    }

    /**
     * Check the state of NFC. Possible states are NFC_Enabled, NFC_Disabled, NFC_Not_Available
     *
     * @param context context to manage the NFC port
     * @return status of NFC. NFC_Enabled, NFC_Disabled, NFC_Not_Available
     */
    public static NfcStatus checkNfcStatus(Context context) {
        NfcAdapter nfcAdapter = getNfcAdapter(context);
        if (nfcAdapter != null) {

            if (NfcHandler.isNfcEnabled(nfcAdapter)) {
                return NfcStatus.nfc_enabled;
            } else {
                return NfcStatus.nfc_disabled;
            }
        }
        return NfcStatus.nfc_not_available;
    }

    /**
     * Returns true if NFC is currently active, and false otherwise
     *
     * @param nfcAdapter
     * @return true if active, else false
     */
    private static Boolean isNfcEnabled(NfcAdapter nfcAdapter) {

        if (nfcAdapter == null) {
            return false;
        }
        return nfcAdapter.isEnabled();
    }

    /**
     * Derived only from the adapter being present and enabled.
     */
    public enum NfcStatus {
        nfc_enabled, nfc_disabled, nfc_not_available
    }

    /**
     * <p>
     * Disable receive dispatch.<br>
     * To enable the feature, enableForegroundDispatch(Activity) is used.
     * <p/>
     * @param activity
     */
    public static void disableForgroundDispatch(Activity activity) {

        // use applicationContext to prevent memory leaks
        final Context context = activity.getApplicationContext();
        NfcAdapter nfcAdapter = getNfcAdapter(context);
        if (nfcAdapter != null) {
            // Dispatch is only changed while NFC is enabled, which mirrors the check in
            // enableForegroundDispatch.
            if (nfcAdapter.isEnabled()) {
                nfcAdapter.disableForegroundDispatch(activity);
            }
        }
    }

    /**
     * <p>
     * Enable receive dispatch.<br>
     * To disable the feature, disableForgroundDispatch(Activity) is used.
     * <p/>
     * <p>This feature is subject to an Android "feature", that although one Activity will only
     * communicate with one Tag, the Foreground Activity will receive a broadcast of
     * NDEF_DISCOVERED
     * for each other Activity that is also set to receive dispatch.  This includes Android system
     * level dispatches e.g. "View Google Now", and any 3rd party applications.</p>
     * @param activity
     */
    public static void enableForegroundDispatch(Activity activity) {

        // use applicationContext to prevent memory leaks
        final Context context = activity.getApplicationContext();
        final NfcAdapter nfcAdapter = getNfcAdapter(context);

        if (nfcAdapter != null) {
            if (nfcAdapter.isEnabled()) {

                // SINGLE_TOP delivers the tag to the running instance through onNewIntent instead
                // of starting a new copy of the activity.
                Intent intent = new Intent(context, activity.getClass()).addFlags(
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent pendingIntent = PendingIntent
                        .getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                IntentFilter ndefDiscovered = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
                try {
                    // A wildcard MIME type is valid, so this exception is not expected; it is
                    // rethrown unchecked to keep the method signature free of it.
                    ndefDiscovered.addDataType("*/*");
                } catch (IntentFilter.MalformedMimeTypeException e) {
                    throw new RuntimeException("fail", e);
                }
                IntentFilter tagDiscovered = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
                IntentFilter[] intentFiltersArray = new IntentFilter[] { ndefDiscovered, tagDiscovered };
                // A null tech list together with these filters limits dispatch to NDEF and generic
                // tag discovery.
                nfcAdapter.enableForegroundDispatch(activity, pendingIntent, intentFiltersArray, null);
            }
        }
    }

    /**
     * Check if the Intent has an Tag extra, and if so, return the Tag.
     *
     * @param intent
     * @return Tag, or null.
     */
    public static Tag getNfcExtraTag(final Intent intent) {

        Tag nfcTag = null;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Before ICE_CREAM_SANDWICH this always returns null, even if the intent carries a
            // tag.
            nfcTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        }
        return nfcTag;
    }

    /**
     * try to pull the handoverSelect message from the BaseNdefMessage.
     * The returned NfcResult holds the parsed handoverSelect (or null), the parse result
     * and the raw bytes of the last message.
     *
     * @param handoverSelectFactory
     * @param intent
     * @return
     */
    public static NfcResult parseNewTag(IHandoverSelectFactory handoverSelectFactory, Intent intent) {

        IHandoverSelect hsResult = null;
        ParseResult parseResult = ParseResult.FAIL_UNKNOWN;
        byte[] msgBytes = null;
        // A null intent or factory skips all parsing and yields FAIL_UNKNOWN with null handover
        // and bytes.
        if ((intent != null) && (handoverSelectFactory != null)) {
            String action = intent.getAction();
            // Only TAG_DISCOVERED intents are parsed here; NDEF_DISCOVERED is reported as a
            // separate failure further down even though it may carry the same messages.
            if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
                Parcelable[] msgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
                // The Tag extra alone is not enough; without the NDEF messages extra there is
                // nothing to parse, so FAIL_NO_MESSAGE is returned.
                if (msgs != null) {
                    NdefMessage[] messages = new NdefMessage[msgs.length];
                    for (int i = 0; i < msgs.length; i++) {
                        messages[i] = (NdefMessage) msgs[i];
                    }

                    IHandoverSelect hs = null;
                    // Each message overwrites hs and msgBytes, so only the last message's parse
                    // and bytes survive. A failed parse of the last message discards an earlier
                    // success.
                    for (NdefMessage message : messages) {
                        msgBytes = message.toByteArray();
                        Log.d(TAG, "Message.length: " + msgBytes.length);
                        Log.d(TAG,
                                "Message payload: " + StringUtil.bytesToHexString(msgBytes, ", ", true));
                        hs = handoverSelectFactory.parseMessage(message);

                    }
                    // An empty message array leaves hs null, which is reported as
                    // FAIL_CORRUPTED_TAG rather than FAIL_NO_MESSAGE.
                    hsResult = hs;
                    if (hs != null) {
                        parseResult = ParseResult.SUCCESS;
                    } else {
                        parseResult = ParseResult.FAIL_CORRUPTED_TAG;
                    }
                } else {
                    Log.d(TAG, "null msgs");
                    parseResult = ParseResult.FAIL_NO_MESSAGE;
                }
            } else if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
                // not a handover
                parseResult = ParseResult.FAIL_NDEF_DISCOVERED;
            } else {
                Log.d(TAG, "not Tag_Discovered or NDEF_DISCOVERED: " + action);
                parseResult = ParseResult.FAIL_UNKNOWN;
            }
        }
        return new NfcResult(hsResult, parseResult, msgBytes);
    }

    /**
     * Writes the handoverSelect message to the Tag
     *
     * @param tag
     * @param msg
     * @param makeReadOnly
     * @return result of the write
     */
    public static WriteResult writeHandoverSelect(final Tag tag, final NdefMessage msg,
                                                  final boolean makeReadOnly) {

        // Every path below overwrites rc except a tag that is neither Ndef nor NdefFormatable.
        WriteResult rc = WriteResult.fail_unknown;
        if (msg == null) {
            Log.d(TAG, "NdefMessage is null");
            rc = WriteResult.invalid_message;
        } else if (tag == null) {
            Log.d(TAG, "tag is null");
            rc = WriteResult.invalid_tag;
        } else {
            Ndef ndef = Ndef.get(tag);
            Log.d(TAG, "ndef: " + ndef);
            if (ndef != null) {
                try {
                    ndef.connect();
                    if (!ndef.isWritable()) {
                        rc = WriteResult.fail_not_writable;
                    } else {
                        int messageSize = msg.toByteArray().length;
                        Log.d(TAG, "max Tag size:" + ndef.getMaxSize() + " messageSize: " + messageSize);
                        // Checking capacity before writing gives a distinct fail_not_enough_space
                        // instead of an IOException from the write. The byte length of the full
                        // serialized message is what is compared.
                        if (ndef.getMaxSize() < messageSize) {
                            rc = WriteResult.fail_not_enough_space;
                        } else {
                            ndef.writeNdefMessage(msg);
                            if (!makeReadOnly) {
                                Log.d(TAG, "done Write");
                                rc = WriteResult.success;
                            } else {
                                Log.d(TAG, "attempting to set read only bit ");
                                // The message is already written at this point, so a read-only
                                // failure still counts as a success variant rather than a failure.
                                try {
                                    boolean result = ndef.makeReadOnly();
                                    if (result) {
                                        rc = WriteResult.success_read_only;
                                    } else {
                                        rc = WriteResult.success_cannot_make_read_only;
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    rc = WriteResult.success_cannot_make_read_only;
                                }
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    rc = WriteResult.fail_io_exception;
                } catch (FormatException e) {
                    e.printStackTrace();
                    rc = WriteResult.fail_format_exception;
                } finally {
                    // close() runs only if connect() succeeded; calling it otherwise is skipped,
                    // and a close failure never changes rc.
                    try {
                        if (ndef.isConnected()) {
                            ndef.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // A tag without Ndef support is formatted instead. If it supports neither
                // technology, rc stays fail_unknown.
                NdefFormatable formatable = NdefFormatable.get(tag);
                Log.d(TAG, "Got formatable: " + formatable);
                if (formatable != null) {
                    try {
                        formatable.connect();
                        if (makeReadOnly) {
                            try {
                                formatable.formatReadOnly(msg);
                                Log.d(TAG, "attempted to set readOnly");
                                rc = WriteResult.success_with_format_read_only;
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                formatable.format(msg);
                                Log.d(TAG, "could not format readOnly");
                                rc = WriteResult.success_with_format_not_read_only;
                            }
                        } else {
                            formatable.format(msg);
                            rc = WriteResult.success_with_format;
                        }
                    } catch (TagLostException e) {
                        e.printStackTrace();
                        Log.d(TAG, "ERROR: " + e.getMessage());
                        rc = WriteResult.fail_lost_tag_exception;
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.d(TAG, "ERROR: " + e.getMessage());
                        rc = WriteResult.fail_io_exception;
                    } catch (FormatException e) {
                        e.printStackTrace();
                        Log.d(TAG, "ERROR: " + e.getMessage());
                        rc = WriteResult.fail_format_exception;
                    } finally {
                        try {
                            if (formatable.isConnected()) {
                                formatable.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return rc;
    }

    /**
     * Sets an Android NDEF Tag to read-only mode.
     *
     * @param tag the Android tag
     * @return WriteResult indicating if the operation was success
     */
    public static WriteResult setTagReadOnly(final Tag tag) {

        WriteResult rc = WriteResult.fail_unknown;
        if (tag == null) {
            Log.d(TAG, "tag is null");
            rc = WriteResult.invalid_tag;
        } else {
            Ndef ndef = Ndef.get(tag);
            Log.d(TAG, "ndef: " + ndef);
            // A tag without Ndef support leaves rc as fail_unknown; no format is attempted here.
            if (ndef != null) {
                try {
                    ndef.connect();
                    if (!ndef.isWritable()) {
                        rc = WriteResult.fail_not_writable;
                    } else {
                        // makeReadOnly returning false means the tag refused the lock, reported as
                        // fail_not_read_only.
                        boolean result = ndef.makeReadOnly();
                        if (result) {
                            Log.d(TAG, "done read only");
                            rc = WriteResult.success;
                        } else {
                            rc = WriteResult.fail_not_read_only;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    rc = WriteResult.fail_io_exception;
                } finally {
                    try {
                        if (ndef.isConnected()) {
                            ndef.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return rc;
    }

}
