/*
 * Loads a flat key/value configuration once, in the static initializer, and serves typed lookups
 * from it. Bundled asset defaults are read first. An optional properties file in the app's private
 * files directory then overrides them key by key, and any SOL stack URL found there also sets
 * usingDevStack to true. getString, getInt and getBoolean all read the same map. isLoggable
 * combines the debug flag, Android's per-tag log settings and per-tag entries prefixed with
 * log.tag. to decide whether a message at a given level is written.
 */
package com.hp.eprint.utils;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.Log;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Hold configuration values.
 */
@SuppressWarnings({
        "PublicInnerClass", "JavaDoc", "ClassWithTooManyDependencies", "OverlyComplexClass",
        "ClassWithJavadoc" })
public class AppConfig {

    public static final String FAKE_SSID_KEY = "fakeSsid";

    public static final String DISPATCH_PERIOD_KEY = "dispatchPeriod";

    public static final String LOG_DEBUG_KEY = "logDebug";
    public static final String PPL_STACK_URL_KEY = "PPL_STACK_URL";
    public static final String SOL_STACK_URL_KEY = "SOL_STACK_URL";
    public static final String LEDM_PORT_KEY = "LEDM_PORT";
    public static final String USING_DEV_STACK_KEY = "usingDevStack";
    public static final String CONSUMER_KEY_PROPERTY = "CONSUMER_KEY";
    public static final String CONSUMER_SECRET_PROPERTY = "CONSUMER_SECRET";
    public static String USE_CUSTOM_OAUTH_KEY = "useCustomOauth";
    // getLogLevel cuts tags to this length before asking Log.isLoggable, but the config-file
    // lookup still uses the full tag.
    private static final int MAX_TAG_LENGTH = 23;

    /**
     * <p/>
     * Key that can be used to set the log level for a specific tag. The key is the tag with the
     * prefix "log.tag.". The value is the name of one of the LogLevel values. Example: log.tag
     * .MainActivity is the key for the log level for MainActivity.
     */
    private static final String LOG_TAG_PREFIX = "log.tag.";
    private static final String TAG = AppConfig.class.getName();
    // Written only by the static initializer through loadDefaults and loadExternal, so later reads
    // see a fixed map.
    private static final Map<String, String> values = new HashMap<String, String>();

    static {
        Logger.verbose(TAG, "\n\n\n\n\n\nLooking for default properties file.");
        Properties props = new Properties();
        Resources resources = EprintApplication.getAppContext().getResources();
        AssetManager assetManager = resources.getAssets();
        InputStream inputStream;
        try {
            // A missing or unreadable asset only logs a warning. The map then starts without
            // defaults, and lookups of absent keys give null, 0 or false.
            inputStream = assetManager.open("default.properties", AssetManager.ACCESS_UNKNOWN);
            props.load(inputStream);
            loadDefaults(props);
        } catch (IOException e) {
            Logger.warning(TAG, "Error reading properties file.", e);
        }

        File configDir = EprintApplication.getAppContext().getFilesDir();
        File propertyFile = new File(configDir, "unified.properties");
        Logger.verbose(TAG, "\n\n\n\n\n\nLooking for external properties file.");
        // When this file is absent, only the defaults apply. It is loaded after the defaults so
        // its entries replace those with the same key.
        if (propertyFile.exists()) {
            Properties externalProps = new Properties();
            Logger.verbose(TAG, "\t\t\tFound external properties file.");
            try {
                externalProps.load(new FileInputStream(propertyFile));
                loadExternal(externalProps);
            } catch (IOException e) {
                Logger.warning(TAG, "Error reading properties file.", e);
            }
        }
    }

    /**
     * Obtain an integer value from the configuration data.
     *
     * @param key key used to look up integer value
     * @return an integer, or 0 if no value was found
     */
    public static int getInt(String key) {
        int result = 0;
        String value = getString(key);
        if (value != null) {
            // A missing key gives 0, for example no dispatchPeriod entry returns 0. A non-numeric
            // value throws NumberFormatException to the caller.
            result = Integer.parseInt(value);
        }
        return result;
    }

    /**
     * @param defaults Stored properties.
     */
    private static void loadDefaults(Properties defaults) {
        //Put values of default properties into values list.
        for (Map.Entry<Object, Object> entry : defaults.entrySet()) {
            // Properties.load stores keys and values as strings, so these casts hold for loaded
            // files.
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();
            Logger.verbose(TAG, "Property: " + key + "=" + value);
            values.put(key, value);
        }
    }

    /**
     * Return true if debug logging has been set in the config values.
     *
     * @return true if LOG_DEBUG_KEY is true
     */
    public static boolean isDebugLogging() {
        return getBoolean(LOG_DEBUG_KEY);
    }

    /**
     * Determines if the specified tag is loggable at the specified level.
     * This has the same effect as android.util.Log.isLoggable() except this
     * method can be controlled at runtime using the configuration properties.
     *
     * @param tag the log tag
     * @param level the log level of the message
     */
    public static boolean isLoggable(String tag, int level) {
        // Returns true when level is at or above the tag's threshold. For example, with an INFO
        // threshold Log.DEBUG gives false and Log.WARN gives true.
        LogLevel logLevel = getLogLevel(tag);
        return logLevel.isEnabled(level);
    }

    /**
     * Obtain a String value from the configuration data.
     *
     * @param key key used to look up String value
     * @return a String value or null if key is not found
     */
    public static String getString(String key) {
        String ret = values.get(key);
        return ret;
    }

    /**
     * @param props Stored properties.
     */
    private static void loadExternal(Properties props) {
        for (Map.Entry<Object, Object> entry : props.entrySet()) {
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();
            Logger.verbose(TAG, "Property: " + key + "=" + value);
            values.put(key, value);
            // Any SOL stack URL in the external file, whatever its value, puts usingDevStack=true
            // into the map. loadDefaults has no such check, so the bundled file never triggers
            // this.
            if (key.equals(SOL_STACK_URL_KEY)) {
                Logger.verbose(TAG, "Property: usingDevStack=true");
                values.put(USING_DEV_STACK_KEY, "true");
            }
        }
    }

    /**
     * Obtain a boolean value from the configuration data.
     *
     * @param key key used to look up String value
     * @return boolean or false if key is not found
     */
    public static boolean getBoolean(String key) {
        boolean result = false;
        String value = getString(key);
        if (value != null) {
            // parseBoolean ignores case and returns false for anything other than "true", so a
            // malformed value reads as false instead of failing.
            result = Boolean.parseBoolean(value);
        }
        return result;
    }

    /**
     * <p/>
     * Get the current LogLevel for the specified tag.
     *
     * @param tag The tag of interest.
     * @return logLevel for the tag.
     */
    private static LogLevel getLogLevel(String tag) {
        LogLevel logLevel;
        // The global debug flag overrides every other setting and enables all levels.
        if (isDebugLogging()) {
            logLevel = LogLevel.VERBOSE;
        } else {
            // Android has a limit of 23 characters for the tag
            String tagToUse;
            if (tag.length() > MAX_TAG_LENGTH) {
                tagToUse = tag.substring(0, MAX_TAG_LENGTH);
            } else {
                tagToUse = tag;
            }

            // If verbose or debug is logable we will force higher level
            if (Log.isLoggable(tagToUse, Log.VERBOSE)) {
                logLevel = LogLevel.VERBOSE;
            } else if (Log.isLoggable(tagToUse, Log.DEBUG)) {
                logLevel = LogLevel.DEBUG;
            } else {
                // Otherwise we will use the config file to determine log level
                String tagKey = LOG_TAG_PREFIX + tag;
                String level = getString(tagKey);
                logLevel = level == null ? LogLevel.INFO : LogLevel.valueOf(level);
            }
        }
        return logLevel;
    }

    private static enum LogLevel {
        VERBOSE(Log.VERBOSE),
        DEBUG(Log.DEBUG),
        INFO(Log.INFO),
        WARN(Log.WARN),
        ERROR(Log.ERROR),
        /**
         * One above ERROR, so isEnabled returns false for every Android level and the tag is
         * silenced.
         */
        SUPPRESS(Log.ERROR + 1);

        private final int level;

        private LogLevel(int level) {
            this.level = level;
        }

        /**
         * Check if the specified log level is enabled based on this LogLevel.
         *
         * @param value The log level for the message.
         * @return true if the log level for the message is greater than or
         *         equal to this LogLevel (e.g. if the specified log level is
         *         INFO and this LogLevel is WARN then isEnabled(Log.INFO)
         *         would return false)
         */
        public boolean isEnabled(int value) {
            return value >= level;
        }
    }

}
