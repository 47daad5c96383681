/*
 * Holds a process-wide map of string settings, loaded once by a static initializer the first time
 * Config is used. Values come first from the default.properties asset and then from
 * unified.properties in the app's files directory, whose entries replace defaults that have the
 * same key. get, getInt and getBoolean read that map. isLoggable combines the map with the system
 * log settings to decide whether a level is enabled for a tag.
 */
package com.hp.eprint.utils;

import android.content.res.AssetManager;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;

public class Config{

	//Keys for props	
	
	public static final String USE_PRODUCTION_STACK_ID = "useProductionConsumerKey";
	public static final String DEV_ONRAMP_BASE_URL_KEY = "SOL_STACK_URL";
	public static final String PPL_STACK_URL = "PPL_STACK_URL";
	public static final String CONSUMER_KEY = "CONSUMER_KEY";
	public static final String CONSUMER_SECRET = "CONSUMER_SECRET";
	public static final String WEB_PROPERTY_ID = "webPropertyId";
	public static final String FAKE_SSID = "fakeSsid";
	public static final String DISPATCH_PERIOD = "dispatchPeriod";
	public static final String FORCE_EPRINT = "forceEPrint";
	public static final String LOG_DEBUG = "logDebug";
	
	
	private static final String TAG= Config.class.getName();
	/**
	 * Filled only by the static initializer. Later reads see the defaults, overridden by any
	 * external values.
	 */
	private static final Map<String, String> PROPERTIES = new HashMap<String, String>();
	
	public static final String USING_DEV_STACK_KEY = "usingDevStack";
	/* Properties file
	 * First load default/hardcoded values
	 * Load values from external properties file
	 */
	static{
		//Load hardcoded/default values
		final String DEFAULT_PROPERTIES = "default.properties";
		Log.i(TAG, "\n\n\n\n\n\nLooking for default properties file.");
		
		final Properties properties = new Properties();
		AssetManager mgr = EprintApplication.getAppContext().getResources().getAssets();

		InputStream inputStream = null;
    try {
      // A failure opening or parsing the asset is logged and leaves the map without defaults, but
      // the external file below is still read.
      inputStream = mgr.open(DEFAULT_PROPERTIES, AssetManager.ACCESS_UNKNOWN);
			properties.load(inputStream);
			populatePropertiesWithDefaults(properties);
			
    } catch (IOException e) {
    	Log.e(TAG, "Error reading properties file.", e);
    }
		 
    
		//Load values from external properties file
		final File dir = EprintApplication.getAppContext().getFilesDir();
		final String EXTERNAL_PROPERTIES = "unified.properties";
		final File propertiesFile = new File(dir, EXTERNAL_PROPERTIES);
		Log.i(TAG, "\n\n\n\n\n\nLooking for external properties file.");
		
		// Load values from the external file if it exists
		if(propertiesFile.exists()){
			final Properties externalProperties = new Properties();
			Log.i(TAG, "\t\t\tFound external properties file.");
			
			try {
				externalProperties.load(new FileInputStream(propertiesFile));
				populatePropertiesWithExternalValues(externalProperties);
			} catch (IOException e) {
	    	Log.e(TAG, "Error reading properties file.", e);
	    }
		}
	}
	
	/* Load default values from 'default.properties' in the application assets. */
  private static void populatePropertiesWithDefaults(final Properties properties) {
  	final Set<Entry<Object, Object>> entrySet = properties.entrySet();
  	for(final Entry<Object, Object> entry : entrySet){
  		final String key = (String) entry.getKey();
  		final String value = (String) entry.getValue();
  		// The CONSUMER_SECRET value is masked in the log; every other value is logged as read.
  		Log.i(TAG, "Property: " + key + "=" + (CONSUMER_SECRET.equals(key) ? "****" : value));
  		PROPERTIES.put(key, value);
  	}
  }

	/* Load values from 'unified.properties' in the app's private files directory as a second step, overriding defaults. */
	private static void populatePropertiesWithExternalValues(
			final Properties externalProperties){
  	final Set<Entry<Object, Object>> entrySet = externalProperties.entrySet();
  	for(final Entry<Object, Object> entry : entrySet){
  		final String key = (String) entry.getKey();
  		final String value = (String) entry.getValue();
  		Log.i(TAG, "Property: " + key + "=" + (CONSUMER_SECRET.equals(key) ? "****" : value));
  		PROPERTIES.put(key, value);
  		
  		// Any external SOL_STACK_URL entry, whatever its value, also sets usingDevStack to "true".
  		// A SOL_STACK_URL that appears only in the defaults does not.
  		if(key.equals("SOL_STACK_URL")){
  			Log.i(TAG, "Property: " + USING_DEV_STACK_KEY + "=" + true);
      	PROPERTIES.put(USING_DEV_STACK_KEY, String.valueOf(true));
  		}
  	}		
	}

	public static String get(final String key){
		return PROPERTIES.get(key);
	}

	public static int getInt(final String key){
		final String value = get(key);
		// A missing key yields 0. A value that is present but not numeric makes Integer.parseInt
		// throw NumberFormatException.
		return (value == null) ? 0 : Integer.parseInt(value);
	}

	public static boolean getBoolean(final String key){
		final String value = get(key);
		// A missing key yields false. Boolean.parseBoolean returns true only for "true" in any
		// case, so "yes" or "1" read as false.
		return (value == null) ? false : Boolean.parseBoolean(value);
	}
	
	public static boolean logDebug(){
		return getBoolean(LOG_DEBUG);
	}
	
  private static final String LOG_TAG = "log.tag.";
  private static final int MAX_LOG_TAG_LENGTH = 23;

  public static boolean isLoggable(final String tag, final int level) {
  	final LogLevel logLevel = getLogLevel(tag);
    return logLevel.isLoggable(level);
  }
  
  private static LogLevel getLogLevel(final String tag) {
  	final LogLevel logLevel;

    // When logDebug is true, every level is enabled for every tag, and the system and per-tag
    // settings are bypassed.
    if (logDebug()){
    	logLevel = LogLevel.VERBOSE;
    } else {
    	final String systemLogTag;
	    // The system check uses at most the first 23 characters of the tag. For example, a
	    // 30-character tag is checked by its 23-character prefix, while the config lookup below
	    // uses the full tag.
	    if (tag.length() > MAX_LOG_TAG_LENGTH) {
	      systemLogTag = tag.substring(0, MAX_LOG_TAG_LENGTH);
	    } else {
	      systemLogTag = tag;
	    }
    	
      if(android.util.Log.isLoggable(systemLogTag, android.util.Log.VERBOSE)){
      	logLevel = LogLevel.VERBOSE;
      } else if (android.util.Log.isLoggable(systemLogTag, android.util.Log.DEBUG)){
      	logLevel = LogLevel.DEBUG;
      } else {
      	// The fallback is the property log.tag.<tag>, which must exactly name a LogLevel constant
      	// such as WARN, or Enum.valueOf throws IllegalArgumentException. With no such entry, the
      	// level is INFO.
      	final String logLevelValue = Config.get(LOG_TAG + tag);
				logLevel = (logLevelValue == null) ? 
						LogLevel.INFO : LogLevel.valueOf(logLevelValue);
      }
    }

    return logLevel;
  }
  
  private static enum LogLevel{
  	VERBOSE(android.util.Log.VERBOSE),
  	DEBUG(android.util.Log.DEBUG),
  	INFO(android.util.Log.INFO),
  	WARN(android.util.Log.WARN),
  	ERROR(android.util.Log.ERROR),
  	/**
  	 * This is one above ERROR, so no android.util.Log level reaches it, and SUPPRESS turns off all
  	 * output.
  	 */
  	SUPPRESS(android.util.Log.ERROR + 1);
  	
  	private final int level;
  	
  	private LogLevel(final int level){
  		this.level = level;
  	}
  	
    public boolean isLoggable(final int logLevel){
    	// A message is logged when its level is at least the threshold. With INFO as the
    	// threshold, WARN (5) passes and DEBUG (3) is rejected.
    	return logLevel >= level;
    }
  }

  public static String useCustomOauth = "useCustomOauth";
}
