/*
 * Every method hands its arguments to the matching AnalyticsIntents factory and returns the
 * intent, which the caller still has to start; only trackOrientation sends its event itself. The
 * ACTION_ constants are the same strings as those in AnalyticsIntents, so intents built through
 * either class carry the same actions. The nested enums hold the fixed page paths and the texts
 * for event categories, actions and labels, each read through getValue.
 */
package com.hp.android.services.analytics;

import android.content.Intent;
import android.content.res.Configuration;

/**
 * The older name of {@link AnalyticsIntents}, still called by some screens: each call builds the
 * same intent for {@link AnalyticsService}.
 */
public final class AnalyticsAPI
{
    public static final String ACTION_TRACK_EVENT = AnalyticsIntents.ACTION_TRACK_EVENT;
    public static final String ACTION_TRACK_PAGE = AnalyticsIntents.ACTION_TRACK_PAGE;
    public static final String ACTION_TRACK_DIMENSIONS = AnalyticsIntents.ACTION_TRACK_DIMENSIONS;
    public static final String ACTION_TRACK_ORDER = AnalyticsIntents.ACTION_TRACK_ORDER;

    private AnalyticsAPI()
    {
    }

    public static Intent getNewAnalyticsTrackPage(AnalyticsURL url, Object... parts)
    {
        // url must not be null; its path is passed on with the extra parts unchanged.
        return AnalyticsIntents.pageIntent(url.getValue(), parts);
    }

    public static Intent getNewAnalyticsTrackPage(String url, Object... parts)
    {
        // The path is passed exactly as given, so it should have the same form as the AnalyticsURL
        // values, with a leading slash.
        return AnalyticsIntents.pageIntent(url, parts);
    }

    public static Intent getNewAnalyticsTrackEvent(String category, String action, String label)
    {
        // The three texts become the category, action and label of the event; the four-argument
        // form below adds a number.
        return AnalyticsIntents.eventIntent(category, action, label);
    }

    public static Intent getNewAnalyticsTrackEvent(String category, String action, String label, int value)
    {
        return AnalyticsIntents.eventIntent(category, action, label, value);
    }

    public static Intent getNewAnalyticsTrackDimension(AnalyticsDimensions dimension, String value)
    {
        // The dimension is matched by constant name; Enum.valueOf throws IllegalArgumentException
        // when CustomDimension has no constant of that name.
        return AnalyticsIntents.dimensionsIntent(CustomDimension.valueOf(dimension.name()), value);
    }

    public static Intent getDimensionIntentPrinter(Intent printIntent)
    {
        // The print intent is passed as given, and AnalyticsIntents builds the event from it.
        return AnalyticsIntents.printerModelEvent(printIntent);
    }

    public static Intent getDimensionIntentPrintPath(Intent printIntent)
    {
        return AnalyticsIntents.printPathEvent(printIntent);
    }

    public static Intent getDimensionIntentActivation()
    {
        return AnalyticsIntents.activationEvent();
    }

    public static Intent getDimensionIntentConnectionType()
    {
        return AnalyticsIntents.connectionTypeEvent();
    }

    public static void trackOrientation(Configuration configuration)
    {
        // This one returns nothing, because AnalyticsIntents sends the orientation event itself.
        AnalyticsIntents.sendOrientationEvent(configuration);
    }

    public static Intent getNewAnalyticsTrackTransaction(AnalyticsTransaction transaction, AnalyticsTransactionItem[] items)
    {
        // The order and all its items become a single intent.
        return AnalyticsIntents.transactionIntent(transaction, items);
    }

    /**
     * Page paths for screens and dialogs; getNewAnalyticsTrackPage sends the path from getValue,
     * not the constant's name.
     */
    public enum AnalyticsURL
    {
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
        URL_EMAIL_FOLDER("/email/folder"),
        URL_EMAIL_FOLDER_LIST("/email/folder/list"),
        URL_EMAIL_FOLDER_SEARCH("/email/folder/search"),
        URL_EMAIL_FOLDER_SEARCH_SERVER("/email/folder/search/server"),
        URL_ERROR_NO_AVAILABLE_SPACE("/error/no/available/space"),
        URL_ERROR_NO_INTERNET_CONNECTION("/error/no/internet/connection"),
        URL_ERROR_REACH_SERVER("/error/reach/server"),
        URL_ERROR_RESTRICTED_PROFILE("/error/restricted/profile"),
        URL_ERROR_SDCARD_NOT_AVAILABLE("/error/sdcard/not/available"),
        URL_ERROR_SMALLER_IMAGE("/error/smaller/image"),
        URL_FILE_BROWSER("/file/browser"),
        URL_FILE_BROWSER_FILTER("/file/browser/filter"),
        URL_FILE_BROWSER_MY_FILES("/file/browser/my/files"),
        URL_FILE_BROWSER_SEARCH("/file/browser/search"),
        URL_JOB_QUEUE_EPRINT_CANCEL("/job/queue/eprint/cancel"),
        URL_JOB_QUEUE_EPRINT_CANCEL_SUCCESS("/job/queue/eprint/cancel/success"),
        URL_PHOTOS_MAX_SELECTION("/photos/max/selection"),
        URL_PREVIEW_ACTIVATION_REQUIRED("/preview/activation/required"),
        URL_PREVIEW_CONFIRM_COST("/preview/confirm/cost"),
        URL_PREVIEW_ERROR_INVALID("/preview/error/invalid"),
        URL_PREVIEW_ERROR_NOTPRINTABLE("/preview/error/notprintable"),
        URL_PREVIEW_ERROR_SDCARD("/preview/error/sdcard"),
        URL_PREVIEW_ERROR_UNAVAILABLE("/preview/error/unavailable"),
        URL_PREVIEW_NFC_JOB_IS_BEING_SENT("/preview/nfc/job/is/being/sent"),
        URL_PREVIEW_NFC_OPTIONS("/preview/nfc/options"),
        URL_PREVIEW_PHOTO("/preview/photo"),
        URL_PREVIEW_PHOTO_COACHMARK("/preview/photo/coachmark"),
        URL_PREVIEW_RENDERING_PROBLEM("/preview/rendering/problem"),
        URL_PREVIEW_RENDER_NEEDED("/preview/render/needed"),
        URL_PREVIEW_RENDER_RENDERING("/preview/render/rendering"),
        URL_PREVIEW_SINGLE("/preview/single"),
        URL_PREVIEW_SINGLE_COACHMARK("/preview/single/coachmark"),
        URL_PREVIEW_UNABLE_TO_LOAD_IMAGE("/preview/unable/to/load/image"),
        URL_PRINTERS_ERROR_WIFI_DIRECT_CONNECTION("/printers/error/wifi/direct/connection"),
        URL_PRINTERS_NFC_OPTIONS("/printers/nfc/options"),
        URL_PRINTERS_PREFERRED_REMOVE("/printers/preferred/remove"),
        URL_PRINTERS_PREFERRED_REMOVED("/printers/preferred/removed"),
        URL_PRINTERS_WIFI_DIRECT_CONNECTING("/printers/wifi/direct/connecting"),
        URL_PRINTING_SUCCESS("/printing/success"),
        URL_PRINT_SETTINGS_COLOR_MODE("/print/settings/color/mode"),
        URL_PRINT_SETTINGS_MPL_SERVICE_LEGAL("/print/settings/mpl/service/legal"),
        URL_PRINT_SETTINGS_NFC_OPTIONS("/print/settings/nfc/options"),
        URL_PRINT_SETTINGS_PAGE_RANGE("/print/settings/page/range"),
        URL_PRINT_SETTINGS_PAGE_RANGE_MULTIPLE("/print/settings/page/range/multiple"),
        URL_PRINT_SETTINGS_PAGE_RANGE_SINGLE("/print/settings/page/range/single"),
        URL_PRINT_SETTINGS_PAPER_SIZE("/print/settings/paper/size"),
        URL_PRINT_SETTINGS_PAPER_TYPE("/print/settings/paper/type"),
        URL_PRINT_SETTINGS_QUALITY("/print/settings/quality"),
        URL_PRNTERS_PREFERRED_NUMBER("/prnters/preferred/number"),
        URL_WEB_DOWNLOADING("/web/downloading");

        /**
         * The path exactly as sent, always starting with a slash.
         */
        private final String value;

        AnalyticsURL(String value)
        {
            this.value = value;
        }

        public String getValue()
        {
            return value;
        }
    }

    /**
     * Event categories; getValue gives the text that is sent, such as "App", not the constant
     * name.
     */
    public enum EventCategoryName
    {
        APP("App"),
        PRINTING("Printing");

        private final String value;

        EventCategoryName(String value)
        {
            this.value = value;
        }

        public String getValue()
        {
            return value;
        }
    }

    /**
     * Event actions, whose texts may contain spaces, such as "Paper Size".
     */
    public enum EventActionName
    {
        DOCUMENT("Document"),
        INTENTS("Intents"),
        PAPER_SIZE("Paper Size"),
        PAPER_TYPE("Paper Type"),
        PHOTO_RESOLUTION("Photo Resolution"),
        PHOTO_SIZE("Photo Size"),
        QUALITY("Quality"),
        SETTINGS_APPLIED("Settings Applied"),
        TWO_SIDED("Two Sided");

        private final String value;

        EventActionName(String value)
        {
            this.value = value;
        }

        public String getValue()
        {
            return value;
        }
    }

    /**
     * Event labels, sent as their text.
     */
    public enum EventLabelName
    {
        COPIES("Copies"),
        INTENT("Intent"),
        PLAIN("Plain");

        private final String value;

        EventLabelName(String value)
        {
            this.value = value;
        }

        public String getValue()
        {
            return value;
        }
    }
}
