/*
 * String keys for intent actions, categories and extras, all but one built on the
 * com.hpeprint.intent. prefix, plus one int request code. Actions fall into pairs and families by
 * suffix, such as discovery start and stop, connect and disconnect, and unbind and bind service,
 * the last at the end of the file. The class is final and holds only static constants, so it
 * carries no state and needs no call order.
 */
package org.soltazo;

public final class HpPrintIntents {

    /**
     * A literal prefix, so each value below is a compile-time constant that the Java compiler
     * inlines into callers; a changed value only takes effect in classes recompiled against it.
     */
    private static final String PACKAGE_PREFIX = "com.hpeprint.intent.";

    public static final String ACTION_UNBIND_SERVICE = PACKAGE_PREFIX + "action.UNBIND_SERVICE";

    /**
     * Start and stop discovery differ only in their suffix; both share the action. segment like
     * every action here.
     */
    public static final String ACTION_START_DISCOVERY = PACKAGE_PREFIX + "action.START_DISCOVERY";
    public static final String ACTION_STOP_DISCOVERY = PACKAGE_PREFIX + "action.STOP_DISCOVERY";

    public static final String ACTION_CONNECT = PACKAGE_PREFIX + "action.CONNECT";

    public static final String ACTION_DISCONNECT = PACKAGE_PREFIX + "action.DISCONNECT";

    /**
     * PRINTER_CONNECTED and PRINTER_DISCONNECTED are separate strings from CONNECT and DISCONNECT,
     * so a receiver matching one never sees the other.
     */
    public static final String ACTION_PRINTER_CONNECTED = PACKAGE_PREFIX + "action.PRINTER_CONNECTED";

    /**
     * The split literal joins at compile time into
     * com.hpeprint.intent.action.PRINTER_DISCONNECTED; the same split form recurs below with no
     * effect on the values.
     */
    public static final String ACTION_PRINTER_DISCONNECTED = PACKAGE_PREFIX + "action" +
            ".PRINTER_DISCONNECTED";

    /**
     * Eleven category strings. Each is a whole value, so OFFICEJET and OFFICEJET_PRO stay apart
     * only under exact comparison, while a prefix test such as startsWith on OFFICEJET would match
     * both.
     */
    public static final String CATEGORY_DESKJET = PACKAGE_PREFIX + "category.DESKJET";
    public static final String CATEGORY_ENVY = PACKAGE_PREFIX + "category.ENVY";
    public static final String CATEGORY_LASERJET = PACKAGE_PREFIX + "category.LASERJET";
    public static final String CATEGORY_PHOTOSMART = PACKAGE_PREFIX + "category.PHOTOSMART";
    public static final String CATEGORY_OFFICEJET = PACKAGE_PREFIX + "category.OFFICEJET";
    public static final String CATEGORY_OFFICEJET_PRO = PACKAGE_PREFIX + "category.OFFICEJET_PRO";
    public static final String CATEGORY_CLOUD = PACKAGE_PREFIX + "category.CLOUD";
    public static final String CATEGORY_PPL = PACKAGE_PREFIX + "category.PPL";
    public static final String CATEGORY_LOCAL = PACKAGE_PREFIX + "category.LOCAL";
    public static final String CATEGORY_WIFIP2P = PACKAGE_PREFIX + "category.WIFIP2P";
    public static final String CATEGORY_NFC = PACKAGE_PREFIX + "category.NFC";

    /**
     * Job extras share the extra.JOB_ start; for example, EXTRA_JOB_ID is
     * com.hpeprint.intent.extra.JOB_ID.
     */
    public static final String EXTRA_JOB_ID = PACKAGE_PREFIX + "extra.JOB_ID";
    public static final String EXTRA_JOB_PROCESSING_UUID = PACKAGE_PREFIX + "extra" +
            ".JOB_PROCESSING_UUID";
    public static final String EXTRA_JOB_STATUS = PACKAGE_PREFIX + "extra.JOB_STATUS";
    public static final String EXTRA_JOB_CREATED_DATE = PACKAGE_PREFIX + "extra.JOB_CREATED_DATE";
    public static final String EXTRA_JOB_FILES = PACKAGE_PREFIX + "extra.JOB_FILES";
    public static final String EXTRA_JOB_FILE_NAME = PACKAGE_PREFIX + "extra.JOB_FILE_NAME";
    public static final String EXTRA_JOB_FILE_STATUS = PACKAGE_PREFIX + "extra.JOB_FILE_STATUS";
    /**
     * The only int here, sitting among string keys; its value 0x74000009 differs from all eight
     * request codes in AndroidPrintIntents.
     */
    public static final int REQUEST_CODE = 0x74000009;
    /**
     * The NFC and WIFIP2P extras sit beside CATEGORY_NFC and CATEGORY_WIFIP2P but are separate
     * strings in the extra. namespace.
     */
    public static final String EXTRA_NFC_INTENT = PACKAGE_PREFIX + "extra.NFC_INTENT";
    public static final String EXTRA_NFC_PASSWORD = PACKAGE_PREFIX + "extra.NFC_PASSWORD";
    public static final String EXTRA_WIFIP2P_RETRY = PACKAGE_PREFIX + "extra.WIFIP2P_RETRY";
    /**
     * The email extras cover provider, account mode and edit id, and the selected folder, email,
     * subject, address, title and host; each is a separate key.
     */
    public static final String EXTRA_EMAIL_PROVIDER_ID = PACKAGE_PREFIX + "extra" +
            ".EMAIL_PROVIDER_ID";
    public static final String EXTRA_EMAIL_MANAGER_ACCOUNT_MODE = PACKAGE_PREFIX + "extra" +
            ".EMAIL_MANAGER_ACCOUNT_MODE";
    public static final String EXTRA_EMAIL_MANAGER_ACCOUNT_EDIT_ID = PACKAGE_PREFIX + "extra" +
            ".EMAIL_MANAGER_ACCOUNT_EDIT_ID";
    public static final String EXTRA_FOLDER_SELECTED = PACKAGE_PREFIX + "extra.FOLDER_SELECTED";
    public static final String EXTRA_EMAIL_SELECTED = PACKAGE_PREFIX + "extra.EMAIL_SELECTED";
    public static final String EXTRA_EMAIL_SELECTED_SUBJECT = PACKAGE_PREFIX + "extra" +
            ".EMAIL_SELECTED_SUBJECT";
    public static final String EXTRA_ATTACHMENTS_ENABLED = PACKAGE_PREFIX + "extra" +
            ".ATTACHMENTS_ENABLED";
    public static final String EXTRA_EMAIL_ADDRESS_SELECTED = PACKAGE_PREFIX + "extra" +
            ".EMAIL_ADDRESS_SELECTED";
    public static final String EXTRA_EMAIL_TITLE_SELECTED = PACKAGE_PREFIX + "extra" +
            ".EMAIL_TITLE_SELECTED";
    public static final String EXTRA_EMAIL_HOST_SELECTED = PACKAGE_PREFIX + "extra" +
            ".EMAIL_HOST_SELECTED";
    public static final String EXTRA_PRINT_EMAIL_BODY = PACKAGE_PREFIX + "extra" +
            ".PRINT_EMAIL_BODY";
    /**
     * Two supplies keys, one for product number and one for make and model, both under
     * extra.SUPPLIES_PRINTER_.
     */
    public static final String EXTRA_SUPPLIES_PRINTER_PRODUCT_NUMBER = PACKAGE_PREFIX + "extra" +
            ".SUPPLIES_PRINTER_PRODUCT_NUMBER";
    public static final String EXTRA_SUPPLIES_PRINTER_MAKE_AND_MODEL = PACKAGE_PREFIX + "extra" +
            ".SUPPLIES_PRINTER_MAKE_AND_MODEL";
    public static final String EXTRA_SELECT_PRINT_SOURCE = PACKAGE_PREFIX + "extra" +
            ".SELECT_PRINT_SOURCE";
    public static final String EXTRA_CLOUD_SOURCE = PACKAGE_PREFIX + "extra.CLOUD_SOURCE";
    public static final String EXTRA_FORCE_RELEASE_FILES = PACKAGE_PREFIX + ".extra" +
            ".FORCE_RELEASE_FILES";
    public static final String EXTRA_SHOW_PRINTERS_NEARBY = "extra.SHOW_PRINTERS_NEARBY";

    public static final String EXTRA_JOB_IS_IMAGE = PACKAGE_PREFIX + "extra.JOB_IS_IMAGE";
    public static final String EXTRA_JOB_DISPLAYED = PACKAGE_PREFIX + "extra.JOB_DISPLAYED";
    public static final String EXTRA_JOB_IS_NEW = PACKAGE_PREFIX + "extra.JOB_IS_NEW";
    /**
     * EXTRA_PRINTER_ADDRESS and EXTRA_INET_ADDRESS below are different keys, so a value stored
     * under one is not found under the other.
     */
    public static final String EXTRA_PRINTER_ADDRESS = PACKAGE_PREFIX + "extra.PRINTER_ADDRESS";

    public static final String EXTRA_PRINTER_MANUALLY_ADDED = PACKAGE_PREFIX +
            "extra.PRINTER_MANUALLY_ADDED";
    /**
     * The two PPL keys share the extra.PPL_PRINTER_ start, so only the ID versus DIRECTORY_ID tail
     * tells them apart.
     */
    public static final String EXTRA_PPL_PRINTER_ID = PACKAGE_PREFIX + "extra.PPL_PRINTER_ID";
    public static final String EXTRA_PPL_PRINTER_DIRECTORY_ID = PACKAGE_PREFIX +
            "extra.PPL_PRINTER_DIRECTORY_ID";
    public static final String EXTRA_INET_ADDRESS = PACKAGE_PREFIX + "extra.INET_ADDRESS";
    public static final String EXTRA_PRINTER_BUNDLE = PACKAGE_PREFIX + "extra.PRINTER_BUNDLE";
    public static final String EXTRA_PRINTER_SERIALIZED = PACKAGE_PREFIX +
            "extra.PRINTER_SERIALIZED";

    /**
     * The printer detail keys from here through the MAC address and model number all use the
     * extra.PRINTER_ start, for example com.hpeprint.intent.extra.PRINTER_SERIAL.
     */
    public static final String EXTRA_PRINTER_STATUS = PACKAGE_PREFIX + "extra" +
            ".PRINTER_STATUS";
    public static final String EXTRA_PRINTER_FAMILY = PACKAGE_PREFIX + "extra" +
            ".PRINTER_FAMILY";
    public static final String EXTRA_PRINTER_IMAGES = PACKAGE_PREFIX + "extra" +
            ".PRINTER_IMAGES";
    public static final String EXTRA_PRINTER_SUB_CATEGORY = PACKAGE_PREFIX + "extra" +
            ".PRINTER_SUB_CATEGORY";
    public static final String EXTRA_PRINTER_LAST_TIME_USED = PACKAGE_PREFIX + "extra" +
            ".PRINTER_LAST_TIME_USED";
    public static final String EXTRA_PRINTER_SERIAL = PACKAGE_PREFIX + "extra" +
            ".PRINTER_SERIAL";
    public static final String EXTRA_PRINTER_UUID = PACKAGE_PREFIX + "extra" +
            ".PRINTER_UUID";
    public static final String EXTRA_PRINTER_MAC_ADDRESS = PACKAGE_PREFIX + "extra" +
            ".PRINTER_MAC_ADDRESS";
    public static final String EXTRA_PRINTER_MODEL_NUMBER = PACKAGE_PREFIX + "extra" +
            ".PRINTER_MODEL_NUMBER";
    /**
     * The file metadata keys share extra.FILE_METADATA_; EXTRA_FILE_ORIGINAL_ARRAY after them uses
     * extra.FILE_ORIGINAL_ instead, so a match on the metadata start does not catch it.
     */
    public static final String EXTRA_FILE_METADATA_ARRAY = PACKAGE_PREFIX + "extra" +
            ".FILE_METADATA_ARRAY";
    public static final String EXTRA_FILE_METADATA_SIZE = PACKAGE_PREFIX + "extra" +
            ".FILE_METADATA_SIZE";
    public static final String EXTRA_FILE_METADATA_TOTAL_PAGES = PACKAGE_PREFIX + "extra" +
            ".FILE_METADATA_TOTAL_PAGES";
    public static final String EXTRA_FILE_METADATA_NAME = PACKAGE_PREFIX + "extra" +
            ".FILE_METADATA_NAME";
    public static final String EXTRA_FILE_METADATA_TYPE = PACKAGE_PREFIX + "extra" +
            ".FILE_METADATA_TYPE";
    public static final String EXTRA_FILE_METADATA_RENDER = PACKAGE_PREFIX + "extra" +
            ".FILE_METADATA_RENDER";
    public static final String EXTRA_FILE_ORIGINAL_ARRAY = PACKAGE_PREFIX + "extra" +
            ".FILE_ORIGINAL_ARRAY";

    /**
     * Job actions follow; like every action here they read com.hpeprint.intent.action.NAME, for
     * example action.DELETE_JOB.
     */
    public static final String ACTION_PREVIEW = PACKAGE_PREFIX + "action.PREVIEW";
    public static final String ACTION_RENDER = PACKAGE_PREFIX + "action.RENDER";
    public static final String ACTION_DELETE_JOB = PACKAGE_PREFIX + "action.DELETE_JOB";
    public static final String ACTION_DELETE_OLD_JOBS = PACKAGE_PREFIX + "action" +
            ".DELETE_OLD_JOBS";
    public static final String ACTION_RESET_JOB_DATA = PACKAGE_PREFIX + "action.RESET_JOB_DATA";

    public static final String ACTION_MARK_JOB_AS_DISPLAYED = PACKAGE_PREFIX + "action" +
            ".MARK_JOB_AS_DISPLAYED";

    public static final String ACTION_MARK_JOB_AS_VIEWED_ON_NOTIFICATION = PACKAGE_PREFIX +
            "action.MARK_JOB_AS_VIEWED_ON_NOTIFICATION";

    /**
     * An endsWith test on COMPLETED would match JOB_SUBMISSION_COMPLETED, JOB_COMPLETED and
     * JOB_NOT_COMPLETED alike, and all three share action.JOB_, so compare whole strings.
     */
    public static final String ACTION_JOB_FOUND = PACKAGE_PREFIX + "action.JOB_FOUND";
    public static final String ACTION_NO_MORE_JOBS = PACKAGE_PREFIX + "action.NO_MORE_JOBS";
    public static final String ACTION_JOB_SUBMISSION_COMPLETED = PACKAGE_PREFIX + "action" +
            ".JOB_SUBMISSION_COMPLETED";
    public static final String ACTION_JOB_COMPLETED = PACKAGE_PREFIX + "action.JOB_COMPLETED";
    public static final String ACTION_JOB_NOT_COMPLETED = PACKAGE_PREFIX + "action" +
            ".JOB_NOT_COMPLETED";
    public static final String ACTION_UPDATE_NOTIFICATION_COUNT = PACKAGE_PREFIX + "action" +
            ".UPDATE_NOTIFICATION_COUNT";

    public static final String ACTION_QUEUED_JOB_CANCELED = PACKAGE_PREFIX + "action" +
            ".QUEUED_JOB_CANCELED";

    public static final String ACTION_PRINTER_NOT_FOUND = PACKAGE_PREFIX + "action" +
            ".PRINTER_NOT_FOUND";

    public static final String ACTION_START_LISTING_PPL_SERVICES = PACKAGE_PREFIX + "action" +
            ".START_LISTING_PPL_SERVICES";

    /**
     * FIND_SINGLE_PRINTER and SINGLE_PRINTER_FOUND differ from FIND_PRINTER and PRINTER_FOUND in
     * AndroidPrintIntents by both prefix and suffix, so the two sets never collide.
     */
    public static final String ACTION_FIND_SINGLE_PRINTER = PACKAGE_PREFIX + "action" +
            ".FIND_SINGLE_PRINTER";
    public static final String ACTION_SINGLE_PRINTER_FOUND = PACKAGE_PREFIX + "action" +
            ".SINGLE_PRINTER_FOUND";

    /**
     * Four RESET_ actions cover printer, email, cloud and recent data; ACTION_RESET_JOB_DATA above
     * is a fifth with the same action.RESET_ start.
     */
    public static final String ACTION_RESET_PRINTER_DATA = PACKAGE_PREFIX + "action" +
            ".RESET_PRINTER_DATA";
    public static final String ACTION_RESET_EMAIL_DATA = PACKAGE_PREFIX + "action" +
            ".RESET_EMAIL_DATA";
    public static final String ACTION_RESET_CLOUD_DATA = PACKAGE_PREFIX + "action" +
            ".RESET_CLOUD_DATA";
    public static final String ACTION_RESET_RECENT_DATA = PACKAGE_PREFIX + "action" +
            ".RESET_RECENT_DATA";
    public static final String ACTION_ACCOUNT_REMOVED = PACKAGE_PREFIX + "action" +
            ".ACCOUNT_REMOVED";
    public static final String ACTION_ACTIVATION_COMPLETED = PACKAGE_PREFIX + "action" +
            ".ACTIVATION_COMPLETED";

    public static final String ACTION_BIND_SERVICE = PACKAGE_PREFIX + "action.BIND_SERVICE";
}
