/*
 * parseNdefIntent takes the first NDEF message of a tag intent, has the given NdefFactory parse
 * it, and wraps the outcome in a ParseResult. startForegroundDispatch and stopForegroundDispatch
 * turn on and off the delivery of NDEF tag intents to the given activity, and both do nothing on a
 * device without an NFC adapter.
 */
package com.hp.nfc.tag;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Parcelable;

import com.hp.handover.NdefFactory;
import com.hp.handover.NfcMessage;
import com.hp.nfc.ParseResult;
import com.hp.nfc.ParseStatus;

/**
 * Reads the handover message of an NFC tag intent, and routes tag intents to the foreground
 * activity while it runs.
 */
public final class NfcTagReader {
    private NfcTagReader() {
    }

    /**
     * The first NDEF message of the intent, parsed by the factory.
     */
    public static ParseResult parseNdefIntent(NdefFactory factory, Intent intent) {
        Parcelable[] messages = intent == null ? null : intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        // A null intent, a missing extra, an empty array or a first entry of another type all give
        // NO_MESSAGE; only the first message is ever read.
        if (messages == null || messages.length == 0 || !(messages[0] instanceof NdefMessage)) {
            return new ParseResult(ParseStatus.NO_MESSAGE, null);
        }
        NfcMessage parsed = factory.parse((NdefMessage) messages[0]);
        if (parsed == null) {
            return new ParseResult(ParseStatus.INVALID_MESSAGE, null);
        }
        return new ParseResult(ParseStatus.SUCCESS, parsed);
    }

    public static void startForegroundDispatch(Activity activity) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        if (adapter == null) {
            return;
        }
        // SINGLE_TOP hands a tag that arrives while the activity is on top to the running instance
        // instead of starting a new one.
        Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The pending intent is mutable so the system can add the tag extras when it fires.
        PendingIntent pending = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_MUTABLE);
        IntentFilter[] filters = {new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED)};
        adapter.enableForegroundDispatch(activity, pending, filters, null);
    }

    public static void stopForegroundDispatch(Activity activity) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        if (adapter != null) {
            adapter.disableForegroundDispatch(activity);
        }
    }
}
