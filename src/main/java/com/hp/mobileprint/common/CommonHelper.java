/*
 * Static helpers for a print service: finding which printer port accepts a TCP connection,
 * choosing a free temporary download file under external storage, converting between Android
 * Bundles and org.json objects, and formatting bytes as a hex dump. The methods share no mutable
 * state, only the constants below. The download path is built in a fixed order: locate or create
 * the cache directory, pick an unused file name in it, then return a file Uri; the file itself is
 * not created.
 */
package com.hp.mobileprint.common;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.hp.mobileprint.printservice.WPrintService;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonHelper {
    /**
     * Limit for each single connect attempt, so findOnlinePort can block for this long times the
     * number of ports it tries.
     */
    public static final int CONNECT_TIMEOUT_MS = 5000;
    private static final String CACHE_SUFFIX = ".cache";
    private static final String DOWNLOAD_FILE_PREFIX = "downloadfile";
    private static final String EXTERNAL_DATA_DIR = "Android/data";
    private static final int HEX_BYTES_PER_LINE = 16;
    /**
     * The JSON null marker, stored in place of null Bundle values so they are written as null.
     */
    private static final Object NULL_SENTINEL = JSONObject.NULL;
    private static final String logTag = CommonHelper.class.getSimpleName();

    /**
     * Tries the ports in WPrintService.PORT_CHECK_ORDER in order and returns the first one that
     * accepts a TCP connection within the timeout. Returns -1 when the address is null or empty or
     * no port answers; connection errors are logged and the next port is tried.
     */
    public static int findOnlinePort(String address) {
        if (!TextUtils.isEmpty(address)) {
            for (int port : WPrintService.PORT_CHECK_ORDER) {
                Socket socket = new Socket();
                try {
                    socket.connect(new InetSocketAddress(address, port), CONNECT_TIMEOUT_MS);
                    Log.e(logTag, "isDeviceOnline(): " + address + ":" + port + " is online");
                    return port;
                } catch (Exception ex) {
                    Log.e(logTag, "isDeviceOnline(): Problem connecting to address on port " + port + ": " + ex.getMessage());
                } finally {
                    try {
                        socket.close();
                    } catch (IOException ex2) {
                        Log.e(logTag, "isDeviceOnline(): Problem closing socket: " + ex2.getMessage());
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Throws StorageException when the cache directory cannot be created. The name is chosen by
     * FileNameUtils.resolveFile, so an existing downloadfile.pdf leads to downloadfile-2.pdf.
     */
    public static Uri createTempDownloadUri(Context context, MimeType mimeType) throws StorageException {
        File cacheDir = getCacheDirectory(context);
        File targetFile = buildDownloadFile(cacheDir, mimeType);
        Log.d(logTag, "Generating temporary download URI: " + targetFile);
        ensureDirectory(cacheDir);
        return Uri.fromFile(targetFile);
    }

    /**
     * Returns null for a null Bundle. Each value passes through toJsonValue; org.json's put
     * removes the key when the value is null, so values toJsonValue cannot convert are left out,
     * and keys whose put throws JSONException are dropped silently.
     */
    public static JSONObject bundleToJson(Bundle jsonBundle) {
        JSONObject jsonObject;
        if (jsonBundle == null) {
            jsonObject = null;
        } else {
            jsonObject = new JSONObject();
            for (String key : jsonBundle.keySet()) {
                try {
                    jsonObject.put(key, toJsonValue(jsonBundle.get(key)));
                } catch (JSONException e) {
                }
            }
        }
        return jsonObject;
    }

    public static String bundleToJsonString(Bundle data) {
        JSONObject json = bundleToJson(data);
        return json != null ? json.toString() : null;
    }

    /**
     * Returns null for null, empty or unparseable JSON instead of throwing.
     */
    public static Bundle jsonStringToBundle(String jsonData) {
        if (TextUtils.isEmpty(jsonData)) {
            return null;
        }
        try {
            return jsonToBundle(new JSONObject(jsonData));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The argument must not be null. Booleans, ints, longs, doubles and strings map to the
     * matching Bundle types, and nested objects become nested Bundles recursively. JSONObject.NULL
     * matches none of the branches, so keys holding JSON null are left out.
     */
    public static Bundle jsonToBundle(JSONObject jsonObject) {
        Bundle b = new Bundle();
        Iterator keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            Object val = jsonObject.opt(key);
            if (val != null) {
                if (val instanceof Boolean) {
                    b.putBoolean(key, ((Boolean) val).booleanValue());
                } else if (val instanceof Integer) {
                    b.putInt(key, ((Integer) val).intValue());
                } else if (val instanceof String) {
                    b.putString(key, (String) val);
                } else if (val instanceof Long) {
                    b.putLong(key, ((Long) val).longValue());
                } else if (val instanceof Double) {
                    b.putDouble(key, ((Double) val).doubleValue());
                } else if (val instanceof JSONObject) {
                    b.putBundle(key, jsonToBundle((JSONObject) val));
                } else if (val instanceof JSONArray) {
                    JSONArray array = (JSONArray) val;
                    ArrayList<Object> list = new ArrayList();
                    for (int i = 0; i < array.length(); i++) {
                        Object e = array.opt(i);
                        if (e instanceof JSONObject) {
                            e = jsonToBundle((JSONObject) e);
                        }
                        if (!(e instanceof JSONArray)) {
                            list.add(e);
                        }
                    }
                    if (!list.isEmpty()) {
                        Object first = list.get(0);
                        ArrayList objects = new ArrayList(list);
                        if (first instanceof Bundle) {
                            b.putParcelableArrayList(key, objects);
                        } else if (first instanceof String) {
                            b.putStringArrayList(key, objects);
                        } else if (first instanceof Integer) {
                            b.putIntegerArrayList(key, objects);
                        }
                    }
                }
            }
        }
        return b;
    }

    /**
     * length must not exceed buff.length. For length 20, one full line starting at offset 0000 is
     * written, then a second line at 0010 holding the last 4 bytes, padded to full width.
     */
    public static String hexDump(byte[] buff, int length) {
        int numLines = length / 16;
        int numTrailingBytes = length % 16;
        StringBuilder dump = new StringBuilder();
        for (int i = 0; i < numLines; i++) {
            appendHexLine(dump, i, 16, 16, buff);
        }
        if (numTrailingBytes > 0) {
            appendHexLine(dump, numLines, 16, numTrailingBytes, buff);
        }
        return dump.toString();
    }

    private static File getExternalAppDataDir(Context context) {
        return new File(new File(Environment.getExternalStorageDirectory(), EXTERNAL_DATA_DIR), context.getPackageName());
    }

    /**
     * Resolves to <external storage>/Android/data/<package>/.cache and creates it if it is
     * missing, throwing StorageException if mkdirs fails.
     */
    private static File getCacheDirectory(Context context) throws StorageException {
        File appDataDir = new File(getExternalAppDataDir(context), CACHE_SUFFIX);
        if (appDataDir.exists() || appDataDir.mkdirs()) {
            return appDataDir;
        }
        throw new StorageException("Failed to mkdir app data directory: " + appDataDir);
    }

    /**
     * OCTET_STREAM has no extension, so for it the name is just downloadfile.
     */
    private static File buildDownloadFile(File storageDirectory, MimeType mimeType) {
        return FileNameUtils.resolveFile(storageDirectory, FileNameUtils.buildFileName(DOWNLOAD_FILE_PREFIX, mimeType.getPrimaryExtension()));
    }

    private static void ensureDirectory(File dir) throws StorageException {
        if (!dir.exists()) {
            Log.d(logTag, "Creating directory " + dir);
            if (!dir.mkdirs()) {
                throw new StorageException("Could not create directory " + dir);
            }
        }
    }

    /**
     * Converts one Bundle value into a value org.json accepts. null becomes JSONObject.NULL, JSON
     * values pass through, Collections and Maps go to the org.json constructors, and arrays are
     * converted element by element. Boxed primitives and Strings are kept, other java.* objects
     * become their toString text, and anything else, such as a nested Bundle, becomes null. Any
     * exception during conversion also gives null.
     */
    private static Object toJsonValue(Object source) {
        Object value = source;
        if (source == null) {
            return NULL_SENTINEL;
        }
        if (value instanceof JSONArray) {
            return value;
        }
        if (value instanceof JSONObject) {
            return value;
        }
        // JSONObject.NULL equals both itself and null, so a value already marked as JSON null is
        // kept.
        if (value.equals(NULL_SENTINEL)) {
            return value;
        }
        try {
            if (value instanceof Collection) {
                return new JSONArray((Collection) value);
            }
            if (value.getClass().isArray()) {
                JSONArray jsonArray = new JSONArray();
                int length = Array.getLength(value);
                for (int i = 0; i < length; i++) {
                    jsonArray.put(toJsonValue(Array.get(value, i)));
                }
                return jsonArray;
            } else if (value instanceof Map) {
                return new JSONObject((Map) value);
            } else {
                if ((value instanceof Boolean) || (value instanceof Byte) || (value instanceof Character) || (value instanceof Double) || (value instanceof Float) || (value instanceof Integer) || (value instanceof Long) || (value instanceof Short) || (value instanceof String)) {
                    return value;
                }
                String packageName = value.getClass().getPackage().getName();
                if (!packageName.startsWith("java.")) {
                    return null;
                }
                return value.toString();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes one line made of a 4-digit hex offset, the bytes in hex, and then the same bytes as
     * ASCII. Missing bytes on a short last line are padded, three spaces in the hex column and one
     * in the text column, so the columns stay aligned.
     */
    private static void appendHexLine(StringBuilder dump, int lineNumber, int lineLength, int numBytes, byte[] buff) {
        dump.append(String.format("%04x", new Object[]{Integer.valueOf(lineNumber * lineLength)}));
        dump.append(" | ");
        for (int j = 0; j < numBytes; j++) {
            // Masking with 255 turns a signed byte into 0..255, so -1 prints as ff.
            dump.append(String.format("%02x", new Object[]{Integer.valueOf(buff[(lineNumber * lineLength) + j] & 255)}));
            dump.append(" ");
        }
        for (int j = numBytes; j < lineLength; j++) {
            dump.append("   ");
        }
        dump.append("| ");
        for (int j = 0; j < numBytes; j++) {
            int ch = buff[(lineNumber * lineLength) + j] & 255;
            // Only codes 32..127 are printed as themselves, and every other byte shows as '.'.
            if (ch < 32 || ch >= 128) {
                ch = 46;
            }
            dump.append((char) ch);
        }
        for (int j = numBytes; j < lineLength; j++) {
            dump.append(" ");
        }
        dump.append("\n");
    }
}
