/*
 * Stores one object per class in the app's private file storage, as XML written and read by
 * XmlUtils, and names each file after the class's simple name. Loading the class runs a one-time
 * cleanup that deletes a fixed legacy file name from that storage. The persist, retrieve and
 * delete methods all lock the class, so one call cannot run while another is reading or writing a
 * file. Errors are logged and swallowed: persist gives no result, and retrieve returns null.
 */
package com.hp.android.print.utils;

import android.content.Context;

import com.hp.android.print.EprintApplication;
import com.hp.eprint.client.XmlUtils;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/***
 * This class is used to store and retrieve serializable objects to/from non-volatile memory
 */
public class StorageManager {

    private static final String TAG = StorageManager.class.getName();
    private static final String PREFERRED_FILE_NAME = "PreferredList_config_file";
    /**
     * Taken once at class load from the application, so EprintApplication must already have its
     * context when any method here is first used.
     */
    private static final Context sContext = EprintApplication.getAppContext();

    static {
        // remove the obsolete preferred list config file
        String[] storedFileNames = sContext.fileList();
        // Scans the whole private file list and deletes only an exact name match.
        for (String fileName : storedFileNames) {
            Log.d(TAG, "Stored file list: " + fileName);
            if (fileName.equals(PREFERRED_FILE_NAME)) {
                Log.d(TAG, "Deleting obsolete file: " + fileName);
                sContext.deleteFile(PREFERRED_FILE_NAME);
            }
        }
    }

    /***
     * Persists the given object to non-volatile memory
     * @param object the object to persist
     * @param classToBeStored the class whose name determines the storage file
     */
    public static synchronized <T> void persist(T object, Class<? extends T> classToBeStored) {
        // A null object or class makes this a silent no-op, and any existing file is left
        // unchanged.
        if ((object == null) || (classToBeStored == null)) {
            return;
        }

        String storeFileName = getStoredFilename(classToBeStored.getName());

        Log.d(TAG, "Persisting stored file " + storeFileName);

        FileOutputStream fos = null;
        try {
            // MODE_PRIVATE replaces an existing file. If serialisation yields nothing, an old
            // stored copy is therefore left as an empty file.
            fos = sContext.openFileOutput(storeFileName, Context.MODE_PRIVATE);
            FileDescriptor fileDescriptor = (fos == null) ? null : fos.getFD();
            if ((fos == null) || (fileDescriptor == null) || !fileDescriptor.valid()) {
                Log.d(TAG, "The Output stream to open " + storeFileName
                        + " is null!! The class received was "
                        + classToBeStored.getName());
                return;
            }

            // The false flag is also passed to readXml in retrieve, so writing and reading use the
            // same setting.
            byte[] xmlBuffer = XmlUtils.writeXml(object, false);

           /* Write only if there is something to write, else exit */
            if ((xmlBuffer != null) && (xmlBuffer.length > 0)) {
                fos.write(xmlBuffer);
            } else {
                Log.d(TAG, "Nothing to persist");
            }
        } catch (FileNotFoundException fnfex) {
            Log.e(TAG, "File not found: " + storeFileName, fnfex);
        } catch (IOException ioex) {
            Log.e(TAG, "Error writing to file " + storeFileName, ioex);
        } finally {
            // Closing happens on every path, including the early return for an invalid descriptor.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ioex) {
                    Log.e(TAG, "Error while closing stream", ioex);
                }
            }
        }
    }

    /***
     * Retrieves the object of the given Class from non-volatile memory
     * @param classToBeStored the class of the object to retrieve
     * @return the reconstituted object loaded from memory
     */
    public static synchronized <T> T retrieve(Class<? extends T> classToBeStored) {
        // The class must not be null, because getName is called on it before any check.
        String storeFileName = getStoredFilename(classToBeStored.getName());

        Log.d(TAG, "Retrieving stored file " + storeFileName);

        T inflatedObjectFromXml = null;
        FileInputStream fis = null;
        try {
            fis = sContext.openFileInput(storeFileName);
            FileDescriptor fileDescriptor = (fis == null) ? null : fis.getFD();
            if ((fis != null) && (fileDescriptor != null) && (fileDescriptor.valid())) {
                // This cast is unchecked, so a type mismatch would only surface where the caller
                // uses the result.
                inflatedObjectFromXml = (T) XmlUtils.readXml(fis, classToBeStored, false);
            } else {
                Log.e(TAG, "Could not find stored file " + storeFileName);
            }
        } catch (FileNotFoundException fnfex) {
            // A missing file is the normal "nothing stored yet" case, so it is logged at debug
            // level and null is returned.
            Log.d(TAG, "File not found: " + storeFileName);
        } catch (IOException ioex) {
            Log.e(TAG, "Error reading file " + storeFileName + ": " + ioex);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ioex) {
                    Log.e(TAG, "Error while opening stream", ioex);
                }
            }
        }
        // This is null when no file exists, when reading fails, or when readXml itself returns
        // null.
        return inflatedObjectFromXml;
    }

    /***
     * Deletes the object from non-volatile memory
     */
    public static synchronized <T> boolean delete(Class<? extends T> classToBeStored) {
        String storeFileName = getStoredFilename(classToBeStored.getName());
        Log.d(TAG, "Deleting stored file " + storeFileName);
        // Returns false when no file for this class exists.
        return sContext.deleteFile(storeFileName);
    }

    private static String getStoredFilename(String className) {
        if (className == null) {
            return null;
        }
        // "com.x.Foo" gives "Foo_config_file"; a name with no dot (index -1) is used whole.
        // Classes with the same simple name in different packages map to one file.
        int dotLocation = className.lastIndexOf('.');
        return className.substring(dotLocation + 1) + "_config_file";
    }
}
