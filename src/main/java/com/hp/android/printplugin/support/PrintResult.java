/*
 * Turns a result Intent from the print service into a typed wrapper whose getters read named
 * extras. Callers go through fromIntent, which picks the class from the intent's action. An error
 * action gives ErrorResult, a capabilities action gives CapabilitiesResult, and a
 * capabilities-with-status action gives PrinterStatusResult, which is itself a CapabilitiesResult.
 * Any other action gives a plain PrintResult. Each instance holds the intent's extras Bundle,
 * which is never null, so getters fall back to Bundle defaults (null, 0, false) or an empty
 * collection when a key is absent.
 */
package com.hp.android.printplugin.support;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.hp.android.printplugin.support.constants.ConstantsActionReturn;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a result intent returned by the print service and exposes its extras.
 */
public class PrintResult {

    /**
     * The original intent, kept so getAction can report the action that fromIntent used to choose
     * the subclass.
     */
    public final Intent intent;
    /**
     * Protected so the nested subclasses read their keys directly; the constructor makes sure it
     * is non-null.
     */
    protected final Bundle extras;

    /**
     * Private, so callers outside this class get instances only from fromIntent; the nested
     * subclasses can still call it because nested classes share private access within the
     * enclosing class. The intent must be non-null because its extras are read at once.
     */
    private PrintResult(@NonNull Intent intent) {
        this.intent = intent;
        Bundle extras = intent.getExtras();
        // Intent.getExtras returns null when no extras were put, so an empty Bundle is used and
        // every getter then returns its default instead of throwing.
        this.extras = extras == null ? new Bundle() : extras;
    }

    /**
     * Returns null for a null intent. TextUtils.equals treats null and non-null as unequal, so an
     * intent with no action matches none of the three constants and becomes a plain PrintResult.
     * Example: an intent whose action is ACTION_PRINT_SERVICE_RETURN_PRINTER_CAPABILITIES_STATUS
     * fails the first two tests and yields a PrinterStatusResult.
     */
    public static PrintResult fromIntent(Intent intent) {
        PrintResult result = null;
        if (intent != null) {
            String action = intent.getAction();
            if (TextUtils.equals(action, ConstantsActionReturn.ACTION_PRINT_SERVICE_RETURN_ERROR)) {
                result = new ErrorResult(intent);
            } else if (TextUtils.equals(action, ConstantsActionReturn.ACTION_PRINT_SERVICE_RETURN_PRINTER_CAPABILITIES)) {
                result = new CapabilitiesResult(intent);
            } else if (TextUtils.equals(action, ConstantsActionReturn.ACTION_PRINT_SERVICE_RETURN_PRINTER_CAPABILITIES_STATUS)) {
                result = new PrinterStatusResult(intent);
            } else {
                result = new PrintResult(intent);
            }
        }
        return result;
    }

    public Intent getIntent() {
        return intent;
    }

    public String getAction() {
        return intent.getAction();
    }

    /**
     * Reads the request-action extra; null when the service did not set it.
     */
    public String getRequestAction() {
        return extras.getString("request-action");
    }

    /**
     * Decided by runtime type, not by extras: a PrinterStatusResult that carries a print-error
     * extra still reports false.
     */
    public boolean isError() {
        return this instanceof ErrorResult;
    }

    /**
     * Built only for the error return action; its one getter reads the print-error extra and gives
     * null if it is absent.
     */
    public static final class ErrorResult extends PrintResult {

        private ErrorResult(Intent intent) {
            super(intent);
        }

        public String getPrintError() {
            return extras.getString("print-error");
        }
    }

    /**
     * Non-final so PrinterStatusResult can extend it. Every list getter copies the bundle's list
     * into a new ArrayList and returns an empty list when the key is missing or holds another
     * type, so callers may change the result without touching the extras.
     */
    public static class CapabilitiesResult extends PrintResult {

        private CapabilitiesResult(Intent intent) {
            super(intent);
        }

        /**
         * Example: with no print-quality extra, getStringArrayList returns null, the if is skipped
         * and an empty list comes back.
         */
        public List<String> getPrintQualities() {
            List<String> out = new ArrayList<>();
            ArrayList<String> in = extras.getStringArrayList("print-quality");
            if (in != null) {
                out.addAll(in);
            }
            return out;
        }

        public String getPrintQualityDefault() {
            return extras.getString("print-quality-default");
        }

        public List<String> getMediaSizeNames() {
            List<String> out = new ArrayList<>();
            ArrayList<String> in = extras.getStringArrayList("media-size-name");
            if (in != null) {
                out.addAll(in);
            }
            return out;
        }

        public String getMediaSizeNameDefault() {
            return extras.getString("media-size-name-default");
        }

        public List<String> getPrinterIconUrls() {
            List<String> out = new ArrayList<>();
            ArrayList<String> in = extras.getStringArrayList("printer-icon-urls");
            if (in != null) {
                out.addAll(in);
            }
            return out;
        }

        public List<String> getOrientationsRequested() {
            List<String> out = new ArrayList<>();
            ArrayList<String> in = extras.getStringArrayList("orientation-requested");
            if (in != null) {
                out.addAll(in);
            }
            return out;
        }

        public String getOrientationRequestedDefault() {
            return extras.getString("orientation-requested-default");
        }

        public List<String> getMimeTypes() {
            List<String> out = new ArrayList<>();
            ArrayList<String> in = extras.getStringArrayList("mime-types");
            if (in != null) {
                out.addAll(in);
            }
            return out;
        }

        /**
         * Bundle.getInt yields 0 for a missing key, so an absent margin, and likewise an absent
         * password length below, reads as zero.
         */
        public int getPrinterMarginLeft() {
            return extras.getInt("printer-margin-left");
        }

        public int getPrinterMarginRight() {
            return extras.getInt("printer-margin-right");
        }

        public int getPrinterMarginTop() {
            return extras.getInt("printer-margin-top");
        }

        public int getPrinterMarginBottom() {
            return extras.getInt("printer-margin-bottom");
        }

        /**
         * Packs the four margins into a Rect in the constructor's left, top, right, bottom order;
         * margins left 10, top 20, right 30, bottom 40 give Rect(10, 20, 30, 40). The fields hold
         * margin sizes rather than coordinates, so read them one at a time instead of using width
         * or height.
         */
        public Rect getPrinterMargins() {
            return new Rect(getPrinterMarginLeft(), getPrinterMarginTop(), getPrinterMarginRight(), getPrinterMarginBottom());
        }

        /**
         * The new list holds the same Bundle objects as the extras, so changing one of those
         * Bundles changes what later calls return.
         */
        public List<Bundle> getReadyCaps() {
            List<Bundle> out = new ArrayList<>();
            ArrayList<Bundle> in = extras.getParcelableArrayList("ready-caps");
            if (in != null) {
                out.addAll(in);
            }
            return out;
        }

        public String getPrinterAddress() {
            return extras.getString("printer-address");
        }

        public String getMultipleDocumentHandlingDefault() {
            return extras.getString("multiple-document-handling-default");
        }

        public List<String> getMultipleDocumentHandlingSupported() {
            List<String> out = new ArrayList<>();
            ArrayList<String> in = extras.getStringArrayList("multiple-document-handling-supported");
            if (in != null) {
                out.addAll(in);
            }
            return out;
        }

        /**
         * Bundle.getBoolean returns false for a missing key, so this and the other flag getters
         * default to false.
         */
        public boolean isPasswordRequired() {
            return extras.getBoolean("password-required");
        }

        /**
         * True only when fromIntent built a PrinterStatusResult, that is, for the
         * capabilities-with-status action.
         */
        public boolean isStatus() {
            return this instanceof PrinterStatusResult;
        }

        public String getPrinterName() {
            return extras.getString("printer-name");
        }

        public String getPrinterMakeModel() {
            return extras.getString("printer-make-model");
        }

        public int getJobMinimumPasswordLength() {
            return extras.getInt("job-minimum-password-length");
        }

        public int getJobMaximumPasswordLength() {
            return extras.getInt("job-maximum-password-length");
        }

        public List<String> getJobPasswordEncryptionSupported() {
            List<String> out = new ArrayList<>();
            ArrayList<String> in = extras.getStringArrayList("job-password-encryption-supported");
            if (in != null) {
                out.addAll(in);
            }
            return out;
        }

        public List<String> getPrintColorModes() {
            List<String> out = new ArrayList<>();
            ArrayList<String> in = extras.getStringArrayList("print-color-mode");
            if (in != null) {
                out.addAll(in);
            }
            return out;
        }

        public String getPrintColorModeDefault() {
            return extras.getString("print-color-mode-default");
        }

        public List<String> getSides() {
            List<String> out = new ArrayList<>();
            ArrayList<String> in = extras.getStringArrayList("sides");
            if (in != null) {
                out.addAll(in);
            }
            return out;
        }

        /**
         * Reads the same print-color-mode-default key as getPrintColorModeDefault, so the two
         * always return the same value.
         */
        public String getDefaultColorMode() {
            return extras.getString("print-color-mode-default");
        }

        public List<String> getMediaSources() {
            List<String> out = new ArrayList<>();
            ArrayList<String> in = extras.getStringArrayList("media-source");
            if (in != null) {
                out.addAll(in);
            }
            return out;
        }

        public String getMediaSourceDefault() {
            return extras.getString("media-source-default");
        }

        public boolean isSupported() {
            return extras.getBoolean("is-supported");
        }

        public boolean isDesignjet() {
            return extras.getBoolean("is-designjet");
        }

        /**
         * The key matches ConstantsAuthentication.IS_USER_AUTH_REQUIRED, so code that writes that
         * constant is read here.
         */
        public boolean isUserAuthRequired() {
            return extras.getBoolean("is-user-auth-required");
        }

        public boolean canPrintSecure() {
            return extras.getBoolean("can-print-secure");
        }

        public boolean isIdentifyPrinterSupported() {
            return extras.getBoolean("identify-printer-supported");
        }

        public boolean isFullBleedSupported() {
            return extras.getBoolean("full-bleed-supported");
        }

        public boolean isBorderedSupported() {
            return extras.getBoolean("bordered-supported");
        }

        public boolean supportsCancel() {
            return extras.getBoolean("supports-cancel");
        }

        public List<String> getGenericMediaTypes() {
            List<String> out = new ArrayList<>();
            ArrayList<String> in = extras.getStringArrayList("generic-media-type");
            if (in != null) {
                out.addAll(in);
            }
            return out;
        }

        public List<String> getMediaTypes() {
            List<String> out = new ArrayList<>();
            ArrayList<String> in = extras.getStringArrayList("media-type");
            if (in != null) {
                out.addAll(in);
            }
            return out;
        }
    }

    /**
     * Created for the capabilities-with-status action; it inherits every capability getter and
     * adds status fields read from the same extras.
     */
    public static final class PrinterStatusResult extends CapabilitiesResult {
        private PrinterStatusResult(Intent intent) {
            super(intent);
        }

        public String getPrinterStatus() {
            // Bundle.getString with a default returns print-state-unknown both when the key is
            // missing and when it maps to null, so this never returns null.
            return extras.getString("printer-status", "print-state-unknown");
        }

        /**
         * A missing array becomes a zero-length array, so callers can loop over the result without
         * a null check.
         */
        public String[] getPrintJobBlockedInfo() {
            String[] result = extras.getStringArray("print-job-blocked-info");
            return result == null ? new String[0] : result;
        }

        public String getDeviceIdentifier() {
            return extras.getString("device-identifier");
        }

        /**
         * Same print-error key as ErrorResult.getPrintError, but isError still returns false for
         * this class.
         */
        public String getPrintError() {
            return extras.getString("print-error");
        }
    }

}
