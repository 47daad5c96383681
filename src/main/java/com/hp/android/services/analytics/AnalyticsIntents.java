/*
 * Every builder starts from serviceIntent, which sets the action and names AnalyticsService inside
 * APP_PACKAGE as the explicit target; each then adds its own fields as extras under fixed string
 * keys. The overloads build on each other: the enum, count and force-tracking variants all end in
 * the varargs page builder or the four-argument event builder, and the force variants add
 * EXTRA_FORCE_TRACKING afterwards. The helpers that read device state, and the two send methods,
 * get the application context from EprintApplication; the send methods start the service
 * themselves instead of returning the intent. The nested enums hold the fixed page paths and the
 * category, label, value and source strings that callers pass in.
 */
package com.hp.android.services.analytics;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.auth.EprintAccounts;

/**
 * Builds the intents the screens hand to {@link AnalyticsService}: pages, events, custom
 * dimensions and orders. The action names one of the four kinds, the extras carry the fields that
 * the matching {@link AnalyticsAction} reads.
 */
public final class AnalyticsIntents
{
    /**
     * Each builder sets exactly one of these four actions through serviceIntent, and no builder
     * sets more than one.
     */
    public static final String ACTION_TRACK_EVENT = "com.hp.android.services.analytics.TRACK_EVENT";
    public static final String ACTION_TRACK_PAGE = "com.hp.android.services.analytics.TRACK_PAGE";
    public static final String ACTION_TRACK_DIMENSIONS = "com.hp.android.services.analytics.TRACK_DIMENSIONS";
    public static final String ACTION_TRACK_ORDER = "com.hp.android.services.analytics.TRACK_ORDER";

    /**
     * Only the PageUrl page overload and the three-string event overload that take a forceTracking
     * flag write this key, so intents from every other builder carry nothing under it.
     */
    static final String EXTRA_FORCE_TRACKING = "force_store_tracking";

    /**
     * serviceIntent pairs this package name with the service's fully qualified class name, so the
     * intent names one exact component and does not depend on intent-filter matching.
     */
    private static final String APP_PACKAGE = "com.hp.android.print";
    /**
     * Keys that printerModelEvent and printPathEvent read from an incoming print intent; if the
     * print intent lacks a key, the dimension value sent is null.
     */
    private static final String PRINTER_MODEL_EXTRA = "org.ralvino.intent.extra.PRINTER_MODEL";
    private static final String PRINTER_CATEGORY_EXTRA = "org.ralvino.intent.extra.PRINTER_CATEGORY";

    /**
     * The constructor is private because the class offers only static builders and nested enums.
     */
    private AnalyticsIntents()
    {
    }

    private static Intent serviceIntent(String action)
    {
        Intent intent = new Intent(action);
        // setClassName makes the intent explicit, so the action only tells the receiver which kind
        // of hit this is and plays no part in delivery.
        intent.setClassName(APP_PACKAGE, AnalyticsService.class.getName());
        return intent;
    }

    // pages

    public static Intent pageIntent(String url, Object... parts)
    {
        // String.valueOf turns a null url into the text "null" instead of throwing; with no parts,
        // the page is the url unchanged.
        StringBuilder page = new StringBuilder(String.valueOf(url));
        for (Object part : parts)
        {
            // Each part is appended after a slash using its toString, so pageIntent("/photos", 3,
            // "grid") gives "/photos/3/grid"; a null element is appended as the text "null".
            page.append('/').append(part);
        }
        Intent intent = serviceIntent(ACTION_TRACK_PAGE);
        // The whole joined path travels in the single "page" extra.
        intent.putExtra("page", page.toString());
        return intent;
    }

    public static Intent pageIntent(PageUrl url)
    {
        // Calls the varargs overload with no parts, so the enum's path is used as is:
        // URL_HOME_SCREEN gives "/home/screen". A null url throws NullPointerException here.
        return pageIntent(url.getUrl());
    }

    public static Intent pageIntent(PageUrl url, boolean forceTracking)
    {
        Intent intent = pageIntent(url);
        // The flag is written even when it is false, so the key is always present on intents from
        // this overload.
        intent.putExtra(EXTRA_FORCE_TRACKING, forceTracking);
        return intent;
    }

    public static Intent pageIntent(AnalyticsPageUrl url)
    {
        // Works the same way as the PageUrl form, but for the separate AnalyticsPageUrl set of
        // paths.
        return pageIntent(url.getUrl());
    }

    public static Intent pageIntentForUrl(PageUrl url)
    {
        // This is a plain alias of pageIntent(PageUrl), and no force flag is set.
        return pageIntent(url);
    }

    public static Intent formattedPageIntent(String url, Object... parts)
    {
        // This is a plain alias of the varargs pageIntent.
        return pageIntent(url, parts);
    }

    public static Intent pageCountIntent(String url, int count)
    {
        // The count is boxed into the parts array, so pageCountIntent("/photos/number", 12) gives
        // "/photos/number/12".
        return pageIntent(url, count);
    }

    // events

    public static Intent eventIntent(String category, String action, String label, int value)
    {
        Intent intent = serviceIntent(ACTION_TRACK_EVENT);
        // The four fields go into a Bundle that putExtras merges into the intent; value is stored
        // as an int, unlike the three string fields.
        Bundle extras = new Bundle();
        extras.putString("category", category);
        extras.putString("action", action);
        extras.putString("label", label);
        extras.putInt("value", value);
        intent.putExtras(extras);
        return intent;
    }

    public static Intent eventIntent(String category, String action, String label)
    {
        // Uses 0 as the event value when the caller has none.
        return eventIntent(category, action, label, 0);
    }

    public static Intent eventIntent(String category, String action, String label, boolean forceTracking)
    {
        // Also fixes the value at 0, then writes the force flag, whether true or false.
        Intent intent = eventIntent(category, action, label, 0);
        intent.putExtra(EXTRA_FORCE_TRACKING, forceTracking);
        return intent;
    }

    // custom dimensions

    public static Intent dimensionsIntent(CustomDimension dimension, String value)
    {
        Intent intent = serviceIntent(ACTION_TRACK_DIMENSIONS);
        // Index and scope are converted with intValue, so a CustomDimension that returns null for
        // either throws NullPointerException before any intent is returned; value is copied as
        // given and may be null.
        intent.putExtra("dimension_index", dimension.getIndex().intValue());
        intent.putExtra("dimension_name", dimension.getName());
        intent.putExtra("dimension_value", value);
        intent.putExtra("dimension_scope", dimension.getScopeValue().intValue());
        return intent;
    }

    public static Intent dimensionIntent(CustomDimension dimension, String value)
    {
        // This is a singular-named alias of dimensionsIntent.
        return dimensionsIntent(dimension, value);
    }

    /** The printer model that the print intent carries. */
    public static Intent printerModelEvent(Intent printIntent)
    {
        // getStringExtra returns null when the print intent has no model extra, and that null is
        // sent as the dimension value.
        return dimensionsIntent(CustomDimension.PRINTER, printIntent.getStringExtra(PRINTER_MODEL_EXTRA));
    }

    /** The print path (the printer category) that the print intent carries. */
    public static Intent printPathEvent(Intent printIntent)
    {
        // Has the same shape as printerModelEvent, but reads the category extra and sends it as
        // the PRINT_PATH dimension.
        return dimensionsIntent(CustomDimension.PRINT_PATH, printIntent.getStringExtra(PRINTER_CATEGORY_EXTRA));
    }

    /** Whether this device is activated for the cloud services. */
    public static Intent activationEvent()
    {
        // Registration is read when the intent is built, not when the service handles it, and maps
        // to one of two fixed strings.
        boolean activated = EprintAccounts.isRegistered(EprintApplication.getAppContext());
        return dimensionsIntent(CustomDimension.ACTIVATION, activated ? "Activated" : "Not Activated");
    }

    /** The kind of network the device is on now. */
    public static Intent connectionTypeEvent()
    {
        ConnectivityManager manager = (ConnectivityManager) EprintApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null ConnectivityManager is treated the same as having no active network.
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        // A missing or not-yet-connected network gives "None"; otherwise the platform's type name,
        // such as "WIFI" or "MOBILE", is sent unchanged.
        String type = (network == null || !network.isConnected()) ? "None" : network.getTypeName();
        return dimensionsIntent(CustomDimension.CONNECTION_TYPE, type);
    }

    public static void sendOrientationEvent(Configuration configuration)
    {
        // Only ORIENTATION_LANDSCAPE counts as landscape; portrait, undefined and square all
        // report "Portrait".
        String orientation = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE ? "Landscape" : "Portrait";
        Context context = EprintApplication.getAppContext();
        // Unlike the builders, this starts the service at once with an event in the App category,
        // action "Orientation" and value 0.
        context.startService(eventIntent(AnalyticsDimension.APP.getLabel(), "Orientation", orientation));
    }

    /** The print error that the string resource id names. */
    public static void sendPrintErrorEvent(int errorStringId)
    {
        Context context = EprintApplication.getAppContext();
        // The label is the resource's entry name, not its translated text, so the same error
        // reports the same way in every locale; getResourceEntryName throws
        // Resources.NotFoundException for an unknown id.
        context.startService(eventIntent(AnalyticsDimension.PRINTING.getLabel(), "Error",
                context.getResources().getResourceEntryName(errorStringId)));
    }

    // orders

    public static Intent transactionIntent(AnalyticsTransaction transaction, AnalyticsTransactionItem[] items)
    {
        Intent intent = serviceIntent(ACTION_TRACK_ORDER);
        // The putExtra overloads used here need AnalyticsTransaction and the item array to be
        // Parcelable or Serializable; all items travel under the single "items" key.
        intent.putExtra("transaction", transaction);
        intent.putExtra("items", items);
        return intent;
    }

    /**
     * These are fixed page paths. Because toString returns the path, an entry passed as a part to
     * the varargs pageIntent is appended as its path, leading slash included.
     */
    public enum PageUrl
    {
        URL_ACCOUNTS_PERMISSION_DENIED("/accounts/permission/denied"),
        URL_ACCOUNTS_PERMISSION_GRANTED("/accounts/permission/granted"),
        URL_ACCOUNTS_PERMISSION_REQUEST("/accounts/permission/request"),
        URL_ACTIVATION("/activation"),
        URL_ACTIVATION_ACTIVATING("/activation/activating"),
        URL_ACTIVATION_CODE_ENTER("/activation/code/enter"),
        URL_ACTIVATION_CODE_EXPIRED("/activation/code/expired"),
        URL_ACTIVATION_CODE_SENT("/activation/code/sent"),
        URL_ACTIVATION_ERROR_INVALID_CODE("/activation/error/invalid/code"),
        URL_ACTIVATION_ERROR_INVALID_EMAIL_ADDRESS("/activation/error/invalid/email/address"),
        URL_ACTIVATION_ERROR_NOT_REACH_SERVER("/activation/error/not/reach/server"),
        URL_ACTIVATION_ERROR_PRINTER_EMAIL_ADDRESS("/activation/error/printer/email/address"),
        URL_ACTIVATION_REACTIVATION("/activation/reactivation"),
        URL_ACTIVATION_SENDING_CODE("/activation/sending/code"),
        URL_ADD_PRINTER("/add/printer"),
        URL_ADD_PRINTER_ACTIVATION_REQUIRED("/add/printer/activation/required"),
        URL_ADD_PRINTER_ADDED("/add/printer/added"),
        URL_ADD_PRINTER_ADDING("/add/printer/adding"),
        URL_ADD_PRINTER_INVALID_ADDRESS("/add/printer/invalid/address"),
        URL_ADD_PRINTER_INVALID_EMAIL("/add/printer/invalid/email"),
        URL_ALBUMS_NUMBER("/albums/number"),
        URL_BLE_DIALOG_SUGGESTED("/ble/dialog/suggested"),
        URL_CLOUD_ADD("/cloud/add"),
        URL_CLOUD_ADD_SUCCESS("/cloud/add/success"),
        URL_CLOUD_DELETE("/cloud/delete"),
        URL_CLOUD_ERROR_ACCESSING_CONTENT("/cloud/error/accessing/content"),
        URL_CLOUD_ERROR_ACCESS_EXPIRED("/cloud/error/access/expired"),
        URL_CLOUD_ERROR_FILE_DOESNT_EXIST_ANYMORE("/cloud/error/file/doesnt/exist/anymore"),
        URL_CLOUD_ERROR_FOLDER_DOESNT_EXIST_ANYMORE("/cloud/error/folder/doesnt/exist/anymore"),
        URL_CLOUD_FILES_PROVIDER("/cloud/files/provider"),
        URL_CLOUD_LIST("/cloud/list"),
        URL_CLOUD_LOGIN("/cloud/login"),
        URL_EDIT_CROP("/edit/crop"),
        URL_EDIT_CROP_35x5("/edit/crop/35x5"),
        URL_EDIT_CROP_4x6("/edit/crop/4x6"),
        URL_EDIT_CROP_5x7("/edit/crop/5x7"),
        URL_EDIT_CROP_FREEFORM("/edit/crop/freeform"),
        URL_EDIT_MOVE("/edit/move"),
        URL_EDIT_ROTATE("/edit/rotate"),
        URL_EDIT_ROTATE_FLIPH("/edit/rotate/fliph"),
        URL_EDIT_ROTATE_FLIPV("/edit/rotate/flipv"),
        URL_EDIT_ROTATE_LEFT("/edit/rotate/left"),
        URL_EDIT_ROTATE_RIGHT("/edit/rotate/right"),
        URL_EDIT_SCALE("/edit/scale"),
        URL_EDIT_SCALE_FILL("/edit/scale/fill"),
        URL_EDIT_SCALE_FIT("/edit/scale/fit"),
        URL_EDIT_SCALE_ORIGINAL("/edit/scale/original"),
        URL_EMAIL_ACCOUNTS("/email/accounts"),
        URL_EMAIL_ADD_PROVIDER("/email/add/provider"),
        URL_EMAIL_DELETE_SUCCESS("/email/delete/success"),
        URL_EMAIL_EDIT("/email/edit"),
        URL_EMAIL_EDIT_DELETE("/email/edit/delete"),
        URL_EMAIL_ERROR_ADITIONAL_STEP("/email/error/aditional/step"),
        URL_EMAIL_ERROR_AUTHENTICATION("/email/error/authentication"),
        URL_EMAIL_ERROR_EMAIL_OR_PASSWORD("/email/error/email/or/password"),
        URL_EMAIL_ERROR_TOO_BIG_TO_PRINT("/email/error/too/big/to/print"),
        URL_EMAIL_ERROR_UNABLE_TO_DOWNLOAD("/email/error/unable/to/download"),
        URL_EMAIL_FOLDER_DETAIL("/email/folder/detail"),
        URL_EMAIL_FOLDER_LIST("/email/folder/list"),
        URL_EMAIL_FOLDER_SEARCH("/email/folder/search"),
        URL_ERROR_NO_INTERNET_CONNECTION("/error/no/internet/connection"),
        URL_ERROR_REACH_SERVER("/error/reach/server"),
        URL_ERROR_RESTRICTED_PROFILE("/error/restricted/profile"),
        URL_ERROR_SMALLER_IMAGE("/error/smaller/image"),
        URL_FILES_PERMISSION_DENIED("/files/permission/denied"),
        URL_FILES_PERMISSION_GRANTED("/files/permission/granted"),
        URL_FILES_PERMISSION_REQUEST("/files/permission/request"),
        URL_FILE_BROWSER("/file/browser"),
        URL_FILE_BROWSER_MY_FILES("/file/browser/my/files"),
        URL_HOME_SCREEN("/home/screen"),
        URL_JOB_QUEUE_EPRINT_CANCEL("/job/queue/eprint/cancel"),
        URL_JOB_QUEUE_EPRINT_CANCEL_SUCCESS("/job/queue/eprint/cancel/success"),
        URL_JOB_QUEUE_EPRINT_ERROR("/job/queue/eprint/error"),
        URL_JOB_QUEUE_EPRINT_PROCESSING("/job/queue/eprint/processing"),
        URL_JOB_QUEUE_NOTIFICATIONS("/job/queue/notifications"),
        URL_JOB_QUEUE_PPL("/job/queue/ppl"),
        URL_JOB_QUEUE_REMOVE_NOTIFICATION("/job/queue/remove/notification"),
        URL_JOB_QUEUE_REMOVE_NOTIFICATION_SUCCESS("/job/queue/remove/notification/success"),
        URL_JOB_QUEUE_WIFI_ERROR("/job/queue/wifi/error"),
        URL_LOCATION_PERMISSION_DENIED("/location/permission/denied"),
        URL_LOCATION_PERMISSION_GRANTED("/location/permission/granted"),
        URL_LOCATION_PERMISSION_REQUEST("/location/permission/request"),
        URL_LOCATION_REQUEST("/location/request"),
        URL_PHOTOS_EMPTY("/photos/empty"),
        URL_PHOTOS_MAX_SELECTION("/photos/max/selection"),
        URL_PHOTOS_NUMBER("/photos/number"),
        URL_PHOTOS_PERMISSION_DENIED("/photos/permission/denied"),
        URL_PHOTOS_PERMISSION_GRANTED("/photos/permission/granted"),
        URL_PHOTOS_PERMISSION_REQUEST("/photos/permission/request"),
        URL_PREVIEW_ACTIVATION_REQUIRED("/preview/activation/required"),
        URL_PREVIEW_CONFIRM_COST("/preview/confirm/cost"),
        URL_PREVIEW_ERROR_INVALID("/preview/error/invalid"),
        URL_PREVIEW_ERROR_SDCARD("/preview/error/sdcard"),
        URL_PREVIEW_ERROR_UNAVAILABLE("/preview/error/unavailable"),
        URL_PREVIEW_JOB_CANCELLED("/preview/job/cancelled"),
        URL_PREVIEW_NFC_CONNECTING("/preview/nfc/connecting"),
        URL_PREVIEW_NFC_ERROR_CONNECTION("/preview/nfc/error/connection"),
        URL_PREVIEW_NFC_ERROR_WIFI("/preview/nfc/error/wifi"),
        URL_PREVIEW_NFC_JOB_IS_BEING_SENT("/preview/nfc/job/is/being/sent"),
        URL_PREVIEW_NFC_OPTIONS("/preview/nfc/options"),
        URL_PREVIEW_PHOTO("/preview/photo"),
        URL_PREVIEW_RENDERING_PROBLEM("/preview/rendering/problem"),
        URL_PREVIEW_RENDER_NEEDED("/preview/render/needed"),
        URL_PREVIEW_RENDER_RENDERING("/preview/render/rendering"),
        URL_PREVIEW_SINGLE("/preview/single"),
        URL_PREVIEW_UNABLE_TO_LOAD_IMAGE("/preview/unable/to/load/image"),
        URL_PREVIEW_ZOOM("/preview/zoom"),
        URL_PRINTERS_ALL_COACHMARK("/printers/all/coachmark"),
        URL_PRINTERS_ALL_NUMBER("/printers/all/number"),
        URL_PRINTERS_NFC_CONNECTING("/printers/nfc/connecting"),
        URL_PRINTERS_NFC_ERROR_CONNECTION("/printers/nfc/error/connection"),
        URL_PRINTERS_NFC_ERROR_WIFI("/printers/nfc/error/wifi"),
        URL_PRINTERS_NFC_OPTIONS("/printers/nfc/options"),
        URL_PRINTERS_REMOVE("/printers/remove"),
        URL_PRINTERS_REMOVED("/printers/removed"),
        URL_PRINTERS_SERVICE_COACHMARK("/printers/service/coachmark"),
        URL_PRINTERS_SERVICE_EMPTY("/printers/service/empty"),
        URL_PRINTERS_SERVICE_LOCATION_ERROR("/printers/service/location/error"),
        URL_PRINTERS_SERVICE_MAP_LOCATION_DETAIL("/printers/service/map/location/detail"),
        URL_PRINTERS_SERVICE_MAP_LOCATION_DETAIL_LEGAL("/printers/service/map/location/detail/legal"),
        URL_PRINTERS_SERVICE_NUMBER("/printers/service/number"),
        URL_PRINTERS_SERVICE_SEARCH("/printers/service/search"),
        URL_PRINTERS_SERVICE_SEARCH_TERM("/printers/service/search/term"),
        URL_PRINTERS_WIFI_DIRECT_CONNECTING("/printers/wifi/direct/connecting"),
        URL_PRINTING_PRINTING_PAGE("/printing/printing/page"),
        URL_PRINTING_PRINTING_PAGE_ERROR("/printing/printing/page/error"),
        URL_PRINTING_PROMO_PC_INSTALLED("/printing/promo/pc/installed"),
        URL_PRINTING_PROMO_PPL("/printing/promo/ppl"),
        URL_PRINTING_STOP_PRINTING("/printing/stop/printing"),
        URL_PRINTING_SUCCESS("/printing/success"),
        URL_PRINTING_TERMS_MPL_SERVICE("/printing/terms/mpl/service"),
        URL_PRINT_SETTINGS_COLOR_MODE("/print/settings/color/mode"),
        URL_PRINT_SETTINGS_PAGE_RANGE("/print/settings/page/range"),
        URL_PRINT_SETTINGS_PAGE_RANGE_MULTIPLE("/print/settings/page/range/multiple"),
        URL_PRINT_SETTINGS_PAGE_RANGE_SINGLE("/print/settings/page/range/single"),
        URL_PRINT_SETTINGS_PAPER_SIZE("/print/settings/paper/size"),
        URL_PRINT_SETTINGS_PAPER_TYPE("/print/settings/paper/type"),
        URL_PRINT_SETTINGS_QUALITY("/print/settings/quality"),
        URL_PRINT_SETTINGS_TWO_SIDED("/print/settings/two/sided"),
        URL_SETTINGS("/settings"),
        URL_SETTINGS_DIAGNOSTICS("/settings/diagnostics"),
        URL_SETTINGS_LEGAL_AND_PRIVACY("/settings/legal/and/privacy"),
        URL_SETTINGS_RESETING_DAT("/settings/reseting/dat"),
        URL_SETTINGS_RESET_DATA("/settings/reset/data"),
        URL_SETTINGS_RESET_ERROR("/settings/reset/error"),
        URL_SETTINGS_RESET_SUCCESS("/settings/reset/success"),
        URL_WEB("/web"),
        URL_WEB_AUTHENTICATION("/web/authentication"),
        URL_WEB_DOWNLOADING("/web/downloading"),
        URL_WEB_ERROR_FILE_NOT_SUPPORTED("/web/error/file/not/supported"),
        URL_WEB_ERROR_PAGE_NOT_FOUND("/web/error/page/not/found"),
        URL_WEB_ERROR_TOO_BIG_TO_PRINT("/web/error/too/big/to/print"),
        URL_WELCOME_DIAGNOSTICS("/welcome/diagnostics");

        private final String url;

        PageUrl(String url)
        {
            this.url = url;
        }

        public String getUrl()
        {
            return url;
        }

        /**
         * toString returns the path rather than the constant name, so string concatenation and
         * StringBuilder.append give "/settings" for URL_SETTINGS instead of "URL_SETTINGS".
         */
        @Override
        public String toString()
        {
            return url;
        }
    }

    /**
     * This set of paths is kept apart from PageUrl; URL_EMAIL_FOLDER_SEARCH has the same path
     * "/email/folder/search" in both enums, so either one reports the same page.
     */
    public enum AnalyticsPageUrl
    {
        URL_EMAIL_FOLDER("/email/folder"),
        URL_EMAIL_FOLDER_SEARCH("/email/folder/search"),
        URL_EMAIL_FOLDER_SEARCH_SERVER("/email/folder/search/server");

        private final String url;

        AnalyticsPageUrl(String url)
        {
            this.url = url;
        }

        public String getUrl()
        {
            return url;
        }

        @Override
        public String toString()
        {
            return url;
        }
    }

    /**
     * These labels act as event categories in sendOrientationEvent and sendPrintErrorEvent; the
     * custom dimensions sent by dimensionsIntent come from CustomDimension instead.
     */
    public enum AnalyticsDimension
    {
        ACTIVATION("Activation"),
        APP("App"),
        EMAIL("Email"),
        PRINTERS("Printers"),
        PRINTING("Printing"),
        SETTINGS("Settings");

        private final String label;

        AnalyticsDimension(String label)
        {
            this.label = label;
        }

        public String getLabel()
        {
            return label;
        }
    }

    /**
     * Unlike PageUrl, this enum does not override toString, so callers must use getLabel:
     * OPT_INS.getLabel() is "Opt Ins", but appending OPT_INS gives "OPT_INS".
     */
    public enum AnalyticsLabel
    {
        ACCESS_POINTS("Access Points"),
        ACTIVATE("Activate"),
        ALL("All"),
        ATTACHMENT("Attachment"),
        BLE_BT_ENABLED("Ble Bt Enabled"),
        BLE_CAPABLE("Ble Capable"),
        BLE_DIALOG("Ble Dialog"),
        BLE_HARDWARE("Ble Hardware"),
        BLE_PRINTERS_DETECTED("Ble Printers Detected"),
        BLE_PRINTERS_LISTED("Ble Printers Listed"),
        BLE_READY("Ble Ready"),
        BLE_SETTINGS("Ble Settings"),
        BLE_SOFTWARE("Ble Software"),
        BLE_SUGGESTION("Ble Suggestion"),
        BLE_SUGGESTION_WIFIP2P("Ble Suggestion Wifip2p"),
        CLOUD("Cloud"),
        CLOUD_PRINTERS_LISTED("Cloud Printers Listed"),
        COMBINED("Combined"),
        DOCUMENT("Document"),
        EXTERNAL_LINK("External Link"),
        HTML_PDF("Html Pdf"),
        INTENTS("Intents"),
        INTENTS_URL("Intents Url"),
        KEYBOARD_SUBMIT("Keyboard Submit"),
        OPT_INS("Opt Ins"),
        OPT_IN_BLE("Opt In Ble"),
        PAPER_SIZE("Paper Size"),
        PAPER_TYPE("Paper Type"),
        PHOTO_RESOLUTION("Photo Resolution"),
        PHOTO_SIZE("Photo Size"),
        QUALITY("Quality"),
        SEND_AGAIN("Send Again"),
        SETTINGS_APPLIED("Settings Applied"),
        TWO_SIDED("Two Sided"),
        WIFI_DEVICES("Wifi Devices"),
        WIFI_P2P_PRINTERS_LISTED("Wifi P2p Printers Listed"),
        WIFI_PRINTERS("Wifi Printers"),
        WIFI_PRINTERS_LISTED("Wifi Printers Listed");

        private final String label;

        AnalyticsLabel(String label)
        {
            this.label = label;
        }

        public String getLabel()
        {
            return label;
        }
    }

    /**
     * toString still gives the constant name here, so YES.toString() is "YES" while YES.getValue()
     * is "Yes"; pass getValue wherever the display text is wanted.
     */
    public enum AnalyticsValue
    {
        ACTIVATE("Activate"),
        BLE_BT_ENABLED_NO("Ble Bt Enabled No"),
        BLE_BT_ENABLED_YES("Ble Bt Enabled Yes"),
        BLE_CAPABLE_NO("Ble Capable No"),
        BLE_CAPABLE_YES("Ble Capable Yes"),
        BLE_HW_NO("Ble Hw No"),
        BLE_HW_YES("Ble Hw Yes"),
        BLE_READY_NO("Ble Ready No"),
        BLE_READY_YES("Ble Ready Yes"),
        BLE_SETTING_NO("Ble Setting No"),
        BLE_SETTING_YES("Ble Setting Yes"),
        BLE_SW_NO("Ble Sw No"),
        BLE_SW_YES("Ble Sw Yes"),
        COPIES("Copies"),
        EMAIL("Email"),
        E_PRINT_ONLY("E Print Only"),
        FOUR_OR_MORE_PRINTERS_IN_THE_NETWORK("Four Or More Printers In The Network"),
        INTENT("Intent"),
        NO("No"),
        ONE_PRINTER_IN_THE_NETWORK("One Printer In The Network"),
        PLAIN("Plain"),
        PRIVACY_STATEMENT("Privacy Statement"),
        TWO_TO_THREE_PRINTERS_IN_THE_NETWORK("Two To Three Printers In The Network"),
        WIFI_BLE("Wifi Ble"),
        WIFI_DIRECT_BLE("Wifi Direct Ble"),
        WIFI_DIRECT_ONLY("Wifi Direct Only"),
        WIFI_EPRINT("Wifi Eprint"),
        WIFI_EPRINT_BLE("Wifi Eprint Ble"),
        WIFI_EPRINT_WIFI_DIRECT("Wifi Eprint Wifi Direct"),
        WIFI_EPRINT_WIFI_DIRECT_BLE("Wifi Eprint Wifi Direct Ble"),
        WIFI_ONLY("Wifi Only"),
        WIFI_WIFI_DIRECT("Wifi Wifi Direct"),
        WIFI_WIFI_DIRECT_BLE("Wifi Wifi Direct Ble"),
        YES("Yes"),
        ZERO("Zero");

        private final String value;

        AnalyticsValue(String value)
        {
            this.value = value;
        }

        public String getValue()
        {
            return value;
        }
    }

    /**
     * A two-entry set whose text matches AnalyticsValue.YES and AnalyticsValue.NO.
     */
    public enum OptionValue
    {
        NO("No"),
        YES("Yes");

        private final String value;

        OptionValue(String value)
        {
            this.value = value;
        }

        public String getValue()
        {
            return value;
        }
    }

    /**
     * toString returns the display name, so passing an entry as a part to pageIntent("/x",
     * AnalyticsSource.EMAIL) gives "/x/Email" rather than "/x/EMAIL".
     */
    public enum AnalyticsSource
    {
        CLOUD("Cloud"),
        EMAIL("Email"),
        PHOTOS("Photos"),
        WEB("Web");

        private final String name;

        AnalyticsSource(String name)
        {
            this.name = name;
        }

        /**
         * getName differs from Enum.name(): EMAIL.getName() is "Email", while EMAIL.name() is
         * "EMAIL".
         */
        public String getName()
        {
            return name;
        }

        @Override
        public String toString()
        {
            return name;
        }
    }
}
