/*
 * Constant intent action and extra keys under the org.ralvino.intent. prefix, plus eight int
 * request codes; the class holds no state and has no methods.
 */
package org.soltazo;

/**
 * Intent strings under "org.ralvino.intent.". This is a different prefix from
 * HpPrintIntents, so equal suffixes in the two classes still give different values.
 */
public class AndroidPrintIntents {
    /**
     * Private and a literal, so every string built from it is a compile-time constant that the
     * Java compiler copies into each class that uses it; changing a value means recompiling those
     * users.
     */
    private static final String PACKAGE_PREFIX = "org.ralvino.intent.";

    /**
     * The eight codes are distinct from each other and from HpPrintIntents.REQUEST_CODE,
     * 0x74000009, which sits between SEVENTH at 0x74000008 and EIGHTH at 0x7400000A; keep any new
     * code off all of these values.
     */
    public static final int REQUEST_CODE_PRIMARY = 0x73000001;
    public static final int REQUEST_CODE_SECONDARY = 0x73000003;
    public static final int REQUEST_CODE_THIRD = 0x74000004;
    public static final int REQUEST_CODE_FOURTH = 0x74000005;
    public static final int REQUEST_CODE_FIFTH = 0x74000006;
    public static final int REQUEST_CODE_SIXTH = 0x74000007;
    public static final int REQUEST_CODE_SEVENTH = 0x74000008;
    public static final int REQUEST_CODE_EIGHTH = 0x7400000A;

    public static final String ACTION_PRINT = PACKAGE_PREFIX + "action.PRINT";
    public static final String ACTION_PRINT_MULTIPLE = PACKAGE_PREFIX + "action.PRINT_MULTIPLE";
    public static final String ACTION_FIND_PRINTER = PACKAGE_PREFIX + "action.FIND_PRINTER";
    public static final String ACTION_PRINTER_FOUND = PACKAGE_PREFIX + "action.PRINTER_FOUND";
    public static final String ACTION_JOB_SETUP = PACKAGE_PREFIX + "action.JOB_SETUP";
    public static final String ACTION_CANCEL_JOB = PACKAGE_PREFIX + "action.CANCEL_JOB";
    public static final String ACTION_GET_JOBS = PACKAGE_PREFIX + "action.GET_JOBS";
    /**
     * Extra keys follow the pattern prefix plus extra.NAME, so EXTRA_ATTRIBUTES reads
     * org.ralvino.intent.extra.ATTRIBUTES.
     */
    public static final String EXTRA_ATTRIBUTES = PACKAGE_PREFIX + "extra.ATTRIBUTES";
    public static final String EXTRA_PRINTER_CATEGORY = PACKAGE_PREFIX +
            "extra.PRINTER_CATEGORY";
    /**
     * The stored key is "org.ralvino.intent.extra.EXTRA_PRINTER_CAPABILITIES", with EXTRA_
     * inside it. Receivers match the full string, so keep it as it is.
     */
    public static final String EXTRA_PRINTER_CAPABILITIES = PACKAGE_PREFIX +
            "extra.EXTRA_PRINTER_CAPABILITIES";
    /**
     * Split across two lines only for width; the + joins at compile time into one string, here
     * org.ralvino.intent.extra.PRINTER.
     */
    public static final String EXTRA_PRINTER = PACKAGE_PREFIX +
            "extra.PRINTER";
    public static final String EXTRA_PRINTER_NET_NAME = PACKAGE_PREFIX +
            "extra.PRINTER_NET_NAME";
    public static final String EXTRA_PRINTER_MODEL = PACKAGE_PREFIX +
            "extra.PRINTER_MODEL";
    public static final String EXTRA_REPLY_TO = PACKAGE_PREFIX +
            "extra.REPLY_TO";
    public static final String EXTRA_DATA_ARRAY = PACKAGE_PREFIX +
            "extra.DATA_ARRAY";
    public static final String EXTRA_APP_SESSION = PACKAGE_PREFIX +
            "extra.APP_SESSION";
    public static final String EXTRA_PRINTER_DOMAIN_NAME = PACKAGE_PREFIX +
            "extra.PRINTER_DOMAIN_NAME";
}
