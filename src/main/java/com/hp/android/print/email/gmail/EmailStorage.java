/*
 * Passes a selected EmailMessage between screens. It Java-serializes the message into a file under
 * the app's external cache directory and puts that file's path, and the subject when there is one,
 * into an Intent as extras. Readers take the path back from the Intent and deserialize the file.
 * Every read or write failure is logged and turned into a null result instead of an exception.
 */
package com.hp.android.print.email.gmail;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.hp.android.print.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.UUID;

public final class EmailStorage {
    private static final String TAG = EmailStorage.class.getSimpleName();
    private static final String STORAGE_SUFFIX = ".emailstorage";

    @Nullable
    public static EmailMessage loadSelectedEmail(@Nullable Intent intent) {
        // A missing intent or extra gives a null path, which readEmailFile turns into a null
        // result.
        String path = getSelectedEmailPath(intent);
        return readEmailFile(path);
    }

    @Nullable
    public static String saveSelectedEmail(@NonNull Context context, @NonNull Intent intent, @Nullable String
        emailPath, @Nullable EmailMessage emailMessage) {
        // Returns the written file's absolute path, or null when emailMessage is null or saving
        // fails. The intent is changed only on success.
        String path = null;
        if (emailMessage != null) {
            path = saveEmailToCache(context, emailPath, emailMessage);
            if (path != null) {
                intent.putExtra("com.hpeprint.intent.extra.EMAIL_SELECTED", path);
                String subject = emailMessage.getSubject();
                if (subject != null) {
                    intent.putExtra("com.hpeprint.intent.extra.EMAIL_SELECTED_SUBJECT", subject);
                }
            }
        }
        return path;
    }

    @Nullable
    public static String saveEmailToCache(@NonNull Context context, @Nullable String emailPath, @Nullable
    EmailMessage emailMessage) {
        String path = null;
        if (emailMessage != null) {
            File cacheDir = context.getExternalCacheDir();
            try {
                File localFile = null;
                if (emailPath != null) {
                    // With a given name, the file is emailPath plus ".emailstorage" inside the
                    // cache directory. Any older copy is deleted first, so saving again under the
                    // same name replaces it.
                    localFile = new File(cacheDir, emailPath + STORAGE_SUFFIX);
                    if (localFile.exists()) {
                        localFile.delete();
                    }
                }
                if (localFile == null) {
                    // Without a name, a new uniquely named file is created with a random UUID
                    // prefix.
                    localFile = File.createTempFile(UUID.randomUUID().toString(), STORAGE_SUFFIX, cacheDir);
                }

                ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(localFile, false));
                oos.writeObject(emailMessage);
                oos.close();
                // This absolute path is what callers keep and later pass to readEmailFile,
                // writeEmailFile or deleteEmailFile.
                path = localFile.getAbsolutePath();
            } catch (Exception e) {
                Logger.warning(TAG, "Error serializing email", e);
            }
        }
        return path;
    }

    /**
     * A null path is ignored, and delete failures are only logged.
     */
    public static void deleteEmailFile(String path) {
        if (path != null) {
            try {
                new File(path).delete();
            } catch (Exception e) {
                Logger.error(TAG, "Error deleting selected email storage");
            }
        }
    }

    /**
     * Overwrites the file at path with a fresh serialized copy of email. Errors are only logged.
     */
    public static void writeEmailFile(@NonNull String path, @NonNull EmailMessage email) {
        try {
            ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(path, false));
            oos.writeObject(email);
            oos.close();
        } catch (Exception e) {
            Logger.warning(TAG, "Error serializing email", e);
        }
    }

    @Nullable
    public static EmailMessage readEmailFile(@Nullable String path) {
        EmailMessage email = null;
        if (path != null) {
            try {
                ObjectInputStream ois = new ObjectInputStream(new FileInputStream(path));
                // Any failure, including a file that holds some other type, leaves the result
                // null.
                email = (EmailMessage) ois.readObject();
                ois.close();
            } catch (Exception e) {
                Logger.warning(TAG, "Error deserializing email", e);
            }
        }
        return email;
    }

    @Nullable
    public static String getSelectedEmailPath(@Nullable Intent intent) {
        return intent != null ? intent.getStringExtra("com.hpeprint.intent.extra.EMAIL_SELECTED") : null;
    }

    @Nullable
    public static String getSelectedEmailSubject(@Nullable Intent intent) {
        return intent != null ? intent.getStringExtra("com.hpeprint.intent.extra.EMAIL_SELECTED_SUBJECT") : null;
    }
}
