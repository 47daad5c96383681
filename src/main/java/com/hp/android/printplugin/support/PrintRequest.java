/*
 * Builds and reads Android Intents that carry print-plugin requests, each wrapped in a
 * PrintRequest holder with a final Intent field. Each nested builder collects printer, file, job
 * and protocol settings through chained setters. Its build() checks the required fields, writes
 * them as Intent extras under fixed string keys and wraps the Intent. Builders that take an Intent
 * or a PrintRequest first reject a null value or an empty action, then check that the action
 * matches their request kind and copy back part of the extras, so a received request can be edited
 * and rebuilt. Shared static helpers detect file types, check protocol values and throw
 * IllegalArgumentException for rejected combinations.
 */
package com.hp.android.printplugin.support;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Patterns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Object representing a print-related call on the print plugin API
 * (both requesting & receiving).
 */
public final class PrintRequest
{
    /**
     * The field is final, but the Intent object itself stays mutable for anyone who holds this
     * reference, through the field or through getIntent().
     */
    public final Intent intent;

    /**
     * Private, so instances come only from the builders' build() methods, each passing an Intent
     * it has just filled.
     */
    private PrintRequest(Intent intent)
    {
        this.intent = intent;
    }

    /**
     * Return the file extension for a provided file name.
     *
     * @param fileName A file name string to check.
     * @return The file extension associated with the file name, or an empty
     * string if there is none.
     */
    public static String getFileExtension(String fileName)
    {
        // Takes everything after the last dot: "photo.JPG" gives "JPG" with case kept, "a.tar.gz"
        // gives "gz", and "README" gives "". "name." also gives "", because the substring then
        // starts at the string's length. A null name throws NullPointerException.
        return fileName.lastIndexOf(".") == -1
               ? ""
               : fileName.substring(
                       fileName.lastIndexOf(".") + 1, fileName.length());
    }

    /**
     * Returns -1, 1, 2 and 3 unchanged. 0 and every other value throw IllegalArgumentException,
     * with different messages. Builders call this inside build(), so a bad value stored earlier by
     * setProtocolOverride only fails when the request is built.
     */
    private static int validateProtocol(final int protocolOverride)
    {
        switch(protocolOverride)
        {
            case 0:
                throw new IllegalArgumentException("can't override to FILE");
            case -1:
            case 1:
            case 2:
            case 3:
                return protocolOverride;
            default:
                throw new IllegalArgumentException("invalid protocol value");
        }
    }

    public Intent getIntent()
    {
        return intent;
    }

    /**
     * Every builder constructor that takes an Intent runs this first. It checks only that the
     * Intent exists and has a non-empty action, not which action; each populateFrom checks the
     * action afterwards.
     */
    private static Intent validateIntent(final Intent originalIntent)
    {
        if(originalIntent == null)
        {
            throw new IllegalArgumentException("null request");
        }
        if(TextUtils.isEmpty(originalIntent.getAction()))
        {
            throw new IllegalArgumentException("empty action");
        }
        return originalIntent;
    }

    /**
     * The PrintRequest-taking constructors hand the result to their Intent constructors, so the
     * Intent is validated a second time there.
     */
    private static Intent validateRequest(final PrintRequest request)
    {
        if(request == null)
        {
            throw new IllegalArgumentException("null request");
        }
        return validateIntent(request.intent);
    }

    /**
     * MimeTypeMap returns null for an unknown or empty extension, for example a name with no dot,
     * so callers must handle a null type.
     */
    private static String getMimeType(File fileName)
    {
        final MimeTypeMap mime = MimeTypeMap.getSingleton();
        final String fileExtension = getFileExtension(fileName.getName());
        return mime.getMimeTypeFromExtension(fileExtension);
    }

    /**
     * Lower-cases the name and tests seven suffixes, so "SCAN.JPG" counts as an image while
     * "scan.webp" does not.
     */
    private static boolean isImageFile(File fileName)
    {
        final String nameLower =
                fileName.getName().toLowerCase(Locale.getDefault());
        return nameLower.endsWith(".jpg") ||
               nameLower.endsWith(".jpeg") ||
               nameLower.endsWith(".png") ||
               nameLower.endsWith(".tif") ||
               nameLower.endsWith(".tiff") ||
               nameLower.endsWith(".bmp") ||
               nameLower.endsWith(".gif");
    }

    /**
     * This helper and the two below always throw IllegalArgumentException and never return;
     * build() and populateFrom use them to abort on a rejected combination or a wrong action.
     */
    private static void failAddressAndDevice()
    {
        throw new IllegalArgumentException("can't set address & deviceID");
    }

    private static void failIpNotSet()
    {
        throw new IllegalArgumentException("IP address not set");
    }

    private static void failWrongPreviousType()
    {
        throw new IllegalArgumentException("wrong previous request type");
    }

    /**
     * Builder for print-related requests which are not full print requests.
     */
    public static class PrintOptionsBuilder
    {
        /* whether the printer's capabilities should be refreshed */
        private boolean refreshCapabilities = false;
        /**
         * Set by setPrinter or populateFrom. build() rejects an address together with a device ID.
         */
        private String printerAddress = null;
        private String printerHostname = null;
        /**
         * Set only by setPrinterDeviceId or populateFrom. When non-empty, build() sends it instead
         * of a printer address and sets the print-to-file flag to true.
         */
        private String printerDeviceId = null;
        /**
         * Null means no override extra is written. Any int is stored here and is only checked in
         * build().
         */
        private Integer protocolOverride = null;
        /**
         * Fixed by the subclass constructor. It becomes the Intent action and decides whether a
         * capabilities refresh is forced.
         */
        private final String action;

        /**
         * Package-private, so code outside this package gets this builder only through the two
         * subclasses below, each passing its fixed action.
         */
        PrintOptionsBuilder(String action)
        {
            this.action = action;
        }

        public PrintOptionsBuilder setProtocolOverride(final int protocol)
        {
            protocolOverride = protocol;
            return this;
        }

        public PrintOptionsBuilder setPrinter(final String printer)
        {
            if(!TextUtils.isEmpty(printer))
            {
                final Pattern OUR_PATTERN = Patterns.IP_ADDRESS;
                java.util.regex.Matcher matcher = OUR_PATTERN.matcher(printer);
                if(matcher.matches())
                {
                    printerAddress = printer;
                }
                else
                {
                    printerHostname = printer;
                }
            }
            return this;
        }

        public PrintOptionsBuilder setRefreshCapabilities(final boolean value)
        {
            refreshCapabilities = value;
            return this;
        }

        /**
         * A device ID forbids any address or hostname. Without a device ID an IP address is
         * required, so a hostname alone throws.
         */
        public PrintRequest build()
        {
            // For the options-and-status action, refresh-capabilities is sent as true whenever an
            // address is present, whatever setRefreshCapabilities stored.
            final boolean useStatus = TextUtils.equals(action,
                    "org.ralvino.intent.ACTION_GET_PRINT_OPTIONS_AND_STATUS");
            final Intent intent = new Intent(action);

            if(!TextUtils.isEmpty(printerDeviceId))
            {
                if(!TextUtils.isEmpty(printerAddress) ||
                   !TextUtils.isEmpty(printerHostname))
                {
                    failAddressAndDevice();
                }
                intent.putExtra("printer-device-id", printerDeviceId);
            }
            else if(TextUtils.isEmpty(printerAddress))
            {
                failIpNotSet();
            }

            // Always written; it is true exactly when a device ID was given.
            intent.putExtra("print-to-file",
                            !TextUtils.isEmpty(printerDeviceId));

            if(!TextUtils.isEmpty(printerAddress))
            {
                intent.putExtra("printer-address", printerAddress);
                intent.putExtra("refresh-capabilities",
                                refreshCapabilities || useStatus);
            }
            if(!TextUtils.isEmpty(printerHostname))
            {
                intent.putExtra("printer-hostname", printerHostname);
            }

            // Checked last, so an invalid override throws after the other extras are written, and
            // no PrintRequest is returned.
            if(protocolOverride != null)
            {
                intent.putExtra("protocol-override",
                                validateProtocol(protocolOverride));
            }
            return new PrintRequest(intent);
        }

        /**
         * Accepts either of the two options actions, whatever this builder's own action is, so a
         * GetPrintOptionsRequest can be seeded from an options-and-status Intent and will then
         * rebuild with its own action. Only the address, hostname, device ID and refresh flag are
         * copied; missing extras become null or false, and a protocol override in the source is
         * not read.
         */
        void populateFrom(final Intent intent)
        {
            final String action = intent.getAction();
            final boolean isOptions = TextUtils.equals(
                    action, "org.ralvino.intent.ACTION_GET_PRINT_OPTIONS");
            final boolean isOptionsCapabilities =
                    TextUtils.equals(action,
                            "org.ralvino.intent.ACTION_GET_PRINT_OPTIONS_AND_STATUS");
            if(!(isOptions || isOptionsCapabilities))
            {
                failWrongPreviousType();
            }
            printerAddress = intent.getStringExtra("printer-address");
            printerHostname = intent.getStringExtra("printer-hostname");
            printerDeviceId = intent.getStringExtra("printer-device-id");
            refreshCapabilities = intent.getBooleanExtra(
                    "refresh-capabilities", false);
        }

        /**
         * Null or empty is accepted, and build() treats it as not set.
         */
        public PrintOptionsBuilder setPrinterDeviceId(
                final String deviceId)
        {
            printerDeviceId = deviceId;
            return this;
        }
    }

    /**
     * Builder for "get print options" request.
     */
    public static final class GetPrintOptionsRequest
            extends PrintOptionsBuilder
    {
        /**
         * Nothing is set yet, so build() throws until a device ID or an IP address is supplied.
         */
        public GetPrintOptionsRequest()
        {
            super("org.ralvino.intent.ACTION_GET_PRINT_OPTIONS");
        }

        /**
         * this() runs first, so the action is fixed before populateFrom copies the fields. A wrong
         * source action throws from populateFrom.
         */
        public GetPrintOptionsRequest(@NonNull        Intent originalIntent)
        {
            this();

            populateFrom(validateIntent(originalIntent));
        }

        public GetPrintOptionsRequest(@NonNull final PrintRequest request)
        {
            this(validateRequest(request));
        }
    }

    /**
     * Builder for "get print options AND status" request
     */
    public static final class GetPrintOptionsAndStatusRequest
            extends PrintOptionsBuilder
    {
        public GetPrintOptionsAndStatusRequest()
        {
            super("org.ralvino.intent.ACTION_GET_PRINT_OPTIONS_AND_STATUS");
        }

        /**
         * Same sequence as GetPrintOptionsRequest; the source Intent may carry either options
         * action.
         */
        public GetPrintOptionsAndStatusRequest(@NonNull Intent originalIntent)
        {
            this();

            populateFrom(validateIntent(originalIntent));
        }

        public GetPrintOptionsAndStatusRequest(@NonNull final PrintRequest request)
        {
            this(validateRequest(request));
        }
    }

    /**
     * Builder for "identify printer" request.
     */
    public static final class IdentifyPrinterBuilder
    {
        private String printerAddress = null;
        private String printerHostname = null;
        private Integer protocolOverride = null;

        public IdentifyPrinterBuilder()
        {
        }

        /**
         * Copies only the address and hostname from a validated identify Intent. Any protocol
         * override must be set again.
         */
        public IdentifyPrinterBuilder(Intent intent)
        {
            populateFrom(validateIntent(intent));
        }

        public IdentifyPrinterBuilder(PrintRequest request)
        {
            this(validateRequest(request));
        }

        private void populateFrom(final Intent intent)
        {
            if(!TextUtils.equals(
                    intent.getAction(),
                    "org.ralvino.intent.ACTION_IDENTIFY_PRINTER"))
            {
                failWrongPreviousType();
            }

            printerAddress = intent.getStringExtra("printer-address");

            printerHostname = intent.getStringExtra("printer-hostname");
        }

        public IdentifyPrinterBuilder setProtocolOverride(int protocol)
        {
            protocolOverride = protocol;
            return this;
        }

        public IdentifyPrinterBuilder setPrinter(final String printer)
        {
            if(!TextUtils.isEmpty(printer))
            {
                final Pattern OUR_PATTERN = Patterns.IP_ADDRESS;
                java.util.regex.Matcher matcher = OUR_PATTERN.matcher(printer);
                if(matcher.matches())
                {
                    printerAddress = printer;
                }
                else
                {
                    printerHostname = printer;
                }
            }
            return this;
        }

        /**
         * An IP address is required even when a hostname is set; the hostname, if any, is sent
         * alongside it.
         */
        public PrintRequest build()
        {
            final Intent intent = new Intent(
                    "org.ralvino.intent.ACTION_IDENTIFY_PRINTER");

            if(TextUtils.isEmpty(printerAddress))
            {
                failIpNotSet();
            }
            if(!TextUtils.isEmpty(printerAddress))
            {
                intent.putExtra("printer-address", printerAddress);
            }
            if(!TextUtils.isEmpty(printerHostname))
            {
                intent.putExtra("printer-hostname", printerHostname);
            }

            if(protocolOverride != null)
            {
                intent.putExtra("protocol-override",
                                validateProtocol(protocolOverride));
            }
            return new PrintRequest(intent);
        }
    }

    /**
     * Builder for the "get final print settings" request.
     */
    public static final class FinalSettingsBuilder
    {
        /**
         * Package-private, unlike the other fields. It holds paths from setFiles, or the file-list
         * extra copied from a source Intent.
         */
        String[] fileList;
        private Bundle extras;
        private String printerAddress = null;
        private String printerHostname = null;
        private Integer protocolOverride = null;
        private String documentCategory = null;
        private String mimeType = null;

        public FinalSettingsBuilder()
        {
        }

        public FinalSettingsBuilder(Intent intent)
        {
            populateFrom(validateIntent(intent));
        }

        public FinalSettingsBuilder(PrintRequest request)
        {
            this(validateRequest(request));
        }

        /**
         * Copies the address, hostname, file list and category, but not the MIME type, extras or
         * protocol override. build() therefore sets a null type unless setFiles is called
         * afterwards.
         */
        private void populateFrom(final Intent intent)
        {
            if(!TextUtils.equals(
                    intent.getAction(),
                    "org.ralvino.intent.ACTION_GET_FINAL_PRINT_SETTINGS"))
            {
                failWrongPreviousType();
            }

            printerAddress = intent.getStringExtra("printer-address");
            printerHostname = intent.getStringExtra("printer-hostname");
            fileList = intent.getStringArrayExtra("file-list");
            documentCategory = intent.getStringExtra(
                    "print-document-category");
        }

        public FinalSettingsBuilder setProtocolOverride(int protocol)
        {
            protocolOverride = protocol;
            return this;
        }

        /**
         * Replaces any earlier Bundle rather than merging with it. Null is ignored, so the
         * previous Bundle stays.
         */
        public FinalSettingsBuilder setExtras(final Bundle newExtras)
        {
            if(newExtras != null)
            {
                extras = newExtras;
            }
            return this;
        }

        public FinalSettingsBuilder setPrinter(final String printer)
        {
            if(!TextUtils.isEmpty(printer))
            {
                final Pattern OUR_PATTERN = Patterns.IP_ADDRESS;
                java.util.regex.Matcher matcher = OUR_PATTERN.matcher(printer);
                if(matcher.matches())
                {
                    printerAddress = printer;
                }
                else
                {
                    printerHostname = printer;
                }
            }
            return this;
        }

        public FinalSettingsBuilder setFiles(final ArrayList<Uri> fileUris)
        {
            // An empty list returns without touching the stored list, category or MIME type. A
            // null list throws NullPointerException.
            if(!fileUris.isEmpty())
            {
                final ArrayList<String> fileNameList = new ArrayList<>();
                boolean first = true;
                String previousMimeType = null;
                for(final Uri uri : fileUris)
                {
                    // Only the URI's path is kept, so scheme and authority are dropped. A URI with
                    // no path makes the File constructor throw NullPointerException.
                    final File file = new File(uri.getPath());
                    final String mimeType = getMimeType(file);
                    // the first file decides the document category
                    if(first)
                    {
                        if(isImageFile(file))
                        {
                            documentCategory = "Photo";
                        }
                        else
                        {
                            documentCategory = "Doc";
                        }
                        first = false;
                        previousMimeType = mimeType;
                    }
                    else if(previousMimeType == null || !previousMimeType
                            .equals(mimeType))
                    {
                        // A later file whose type differs from the running value, or that follows
                        // an unknown type, switches the running value to a fixed mixed-type
                        // string. Later files then compare against that string, so a.jpg, b.pdf,
                        // c.pdf still ends with it, while a.jpg, b.jpg ends with image/jpeg.
                        previousMimeType = "image/hpimage";
                    }
                    else
                    {
                        previousMimeType = mimeType;
                    }

                    fileNameList.add(file.getPath());
                }

                // Replaces any list copied earlier from a source Intent.
                fileList = fileNameList.toArray(new String[fileNameList.size()]);
                // Null only when exactly one file was given and its type is unknown. With a second
                // file, a null first type always switches to the mixed-type string.
                this.mimeType = previousMimeType;
            }
            return this;
        }

        public PrintRequest build()
        {
            Intent intent = new Intent(
                    "org.ralvino.intent.ACTION_GET_FINAL_PRINT_SETTINGS");

            if(TextUtils.isEmpty(printerAddress))
            {
                failIpNotSet();
            }
            if(!TextUtils.isEmpty(printerAddress))
            {
                intent.putExtra("printer-address", printerAddress);
            }
            // Merged after the address, so a printer-address key inside the extras replaces the
            // one written just before.
            if(extras != null)
            {
                intent.putExtras(extras);
            }

            // The list and category are sent only together, so a list copied from an Intent that
            // had no category extra is not sent.
            if(fileList != null && documentCategory != null)
            {
                intent.putExtra("print-document-category",
                                documentCategory);
                intent.putExtra("file-list", fileList);
            }

            if(protocolOverride != null)
            {
                intent.putExtra("protocol-override",
                                validateProtocol(protocolOverride));
            }

            // A null value leaves the built Intent without a type, for example when setFiles was
            // never called.
            intent.setType(mimeType);
            return new PrintRequest(intent);
        }
    }

    /**
     * Builder for the "print" request.
     */
    public static final class PrintBuilder
    {
        String[] fileList;
        private Bundle extras;
        private String printerAddress = null;
        private String printerHostname = null;
        private String jobHandle;
        private Integer protocolOverride = null;
        private String documentCategory = null;
        private String mimeType = null;
        private String jobUsername;
        /**
         * Keeps the caller's array as given, not a copy, so changes the caller makes to it before
         * build() appear in the request.
         */
        private char[] jobPassword;

        public PrintBuilder()
        {
        }

        public PrintBuilder(Intent intent)
        {
            populateFrom(validateIntent(intent));
        }

        public PrintBuilder(PrintRequest request)
        {
            this(validateRequest(request));
        }

        /**
         * Copies the address, hostname and file list only. The category is not read, so build()
         * omits the copied list unless setFiles is called again.
         */
        private void populateFrom(final Intent intent)
        {
            if(!TextUtils.equals(intent.getAction(),
                                 "org.ralvino.intent.ACTION_PRINT"))
                failWrongPreviousType();

            printerAddress = intent.getStringExtra("printer-address");
            printerHostname = intent.getStringExtra("printer-hostname");

            fileList = intent.getStringArrayExtra("file-list");
        }

        public PrintBuilder setProtocolOverride(int protocol)
        {
            protocolOverride = protocol;
            return this;
        }

        public PrintBuilder setExtras(final Bundle newExtras)
        {
            if(newExtras != null)
            {
                extras = newExtras;
            }
            return this;
        }

        /**
         * Null keeps the earlier handle; an empty string is accepted and sent.
         */
        public PrintBuilder setJobHandle(final String newJobHandle)
        {
            if(newJobHandle != null)
            {
                jobHandle = newJobHandle;
            }
            return this;
        }

        /**
         * Both parts must be non-null to replace the stored pair; otherwise the call changes
         * nothing.
         */
        public PrintBuilder setJobCredentials(
                final String username, final char[] password)
        {
            if(username != null && password != null)
            {
                jobUsername = username;
                jobPassword = password;
            }
            return this;
        }

        /**
         * Same walk as FinalSettingsBuilder.setFiles: the category comes from the first file, and
         * one MIME type, or the mixed-type string, covers all files.
         */
        public PrintBuilder setFiles(final ArrayList<Uri> fileUris)
        {
            if(!fileUris.isEmpty())
            {
                final ArrayList<String> fileNameList = new ArrayList<>();
                boolean first = true;
                String previousMimeType = null;
                for(final Uri uri : fileUris)
                {
                    final File file = new File(uri.getPath());
                    final String mimeType = getMimeType(file);
                    // the first file decides the document category
                    if(first)
                    {
                        if(isImageFile(file))
                        {
                            documentCategory = "Photo";
                        }
                        else
                        {
                            documentCategory = "Doc";
                        }
                        first = false;
                        previousMimeType = mimeType;
                    }
                    else if(previousMimeType == null || !previousMimeType
                            .equals(mimeType))
                    {
                        previousMimeType = "image/hpimage";
                    }
                    else
                    {
                        previousMimeType = mimeType;
                    }

                    fileNameList.add(file.getPath());
                }

                fileList = fileNameList.toArray(new String[fileNameList.size()]);
                this.mimeType = previousMimeType;
            }
            return this;
        }

        public PrintRequest build()
        {
            final Intent intent = new Intent("org.ralvino.intent.ACTION_PRINT");
            if(TextUtils.isEmpty(printerAddress))
            {
                failIpNotSet();
            }
            if(!TextUtils.isEmpty(printerAddress))
            {
                intent.putExtra("printer-address", printerAddress);
            }
            // Merged before the job handle, files, override and credentials, so those keys, when
            // set, overwrite same-named keys inside the extras.
            if(extras != null)
            {
                intent.putExtras(extras);
            }

            if(jobHandle != null)
            {
                intent.putExtra("print-job-handle", jobHandle);
            }

            if(fileList != null && documentCategory != null)
            {
                intent.putExtra("print-document-category",
                                documentCategory);
                intent.putExtra("file-list", fileList);
            }

            if(protocolOverride != null)
            {
                intent.putExtra("protocol-override",
                                validateProtocol(protocolOverride));
            }

            // Sent only as a pair, matching the rule in setJobCredentials.
            if(jobUsername != null && jobPassword != null)
            {
                intent.putExtra("job-username", jobUsername);
                intent.putExtra("job-password", jobPassword);
            }

            intent.setType(mimeType);
            return new PrintRequest(intent);
        }

        /**
         * Same IPv4-or-hostname routing as the other builders' setPrinter.
         */
        public PrintBuilder setPrinter(final String printer)
        {
            if(!TextUtils.isEmpty(printer))
            {
                final Pattern OUR_PATTERN = Patterns.IP_ADDRESS;
                java.util.regex.Matcher matcher = OUR_PATTERN.matcher(printer);
                if(matcher.matches())
                {
                    printerAddress = printer;
                }
                else
                {
                    printerHostname = printer;
                }
            }
            return this;
        }
    }

    /**
     * Builder for the "find print service" request.
     */
    public static class PrintServiceIntentBuilder
    {
        /**
         * Required by build(). It supplies the package name for the explicit component set there.
         */
        private Context context;
        private String appIdentifier = null;
        private Integer protocolOverride = null;

        public PrintServiceIntentBuilder setProtocolOverride(
                final int protocol)
        {
            protocolOverride = protocol;
            return this;
        }

        public PrintServiceIntentBuilder setContext(final Context context)
        {
            this.context = context;
            return this;
        }

        public PrintServiceIntentBuilder setAppIdentifier(
                final String appIdentifier)
        {
            this.appIdentifier = appIdentifier;
            return this;
        }

        /**
         * Fails on a missing context before writing any extra. setClassName pairs the context's
         * package with a fixed service class name, which makes the Intent explicit.
         */
        public PrintRequest build()
        {
            final Intent intent = new Intent(
                    "org.ralvino.intent.ACTION_GET_PRINT_SERVICE");
            if(context == null)
            {
                throw new IllegalArgumentException("context not set");
            }
            intent.setClassName(context, "com.hp.mobileprint.printservice.WPrintService");
            final Bundle originalExtras = new Bundle();
            intent.putExtras(originalExtras);
            // Written only when non-empty; null and "" are both skipped.
            if(!TextUtils.isEmpty(appIdentifier))
            {
                intent.putExtra("print-app-identifier", appIdentifier);
            }

            // Validated here, so a bad value set earlier throws at build time.
            if(protocolOverride != null)
            {
                intent.putExtra("protocol-override",
                                validateProtocol(protocolOverride));
            }
            return new PrintRequest(intent);
        }
    }
}
