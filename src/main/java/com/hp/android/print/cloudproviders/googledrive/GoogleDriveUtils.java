/*
 * Static helpers for Google Drive. createDriveService builds a read-only Drive client for a named
 * account, using an OAuth2 credential that retries with exponential back-off and a root URL read
 * from AppConfig. buildParentQuery and combineQuery assemble Drive search strings, and toFileItem
 * maps a Drive File into the app's FileItem, with the Drive id serving as both path and subtitle.
 */
package com.hp.android.print.cloudproviders.googledrive;

import android.content.Context;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.hp.android.print.file.FileItem;
import com.hp.android.print.utils.FileType;
import com.hp.eprint.utils.AppConfig;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;

/**
 * Builds the Drive service of an account and turns Drive files into file items.
 */
public final class GoogleDriveUtils {

    static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";

    /**
     * Drive query that excludes folders; combined with a parent query, it lists only the files of
     * one folder.
     */
    static final String QUERY_NOT_FOLDER = "mimeType != '" + FOLDER_MIME_TYPE + "'";

    private GoogleDriveUtils() {
    }

    /**
     * The Drive service acting for the given Google account; its credential is the request
     * initializer, as DriveAsyncTask expects.
     */
    public static Drive createDriveService(Context context, String accountName) {
        // Read-only Drive scope; the credential is given the application context, not the caller's
        // context.
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                context.getApplicationContext(), Collections.singletonList(DriveScopes.DRIVE_READONLY))
                .setBackOff(new ExponentialBackOff());
        // Requests are made for this account name; the caller must pass an account the device
        // knows.
        credential.setSelectedAccountName(accountName);
        return new Drive.Builder(AndroidHttp.newCompatibleTransport(), JacksonFactory.getDefaultInstance(), credential)
                .setApplicationName("ePrint")
                .setRootUrl(AppConfig.getString("GOOGLE_DRIVE_ROOT_URL"))
                .build();
    }

    /**
     * The error of a request for an account that is no longer on the device.
     */
    static Exception createAccountRemovedException() {
        return new IOException("The account was removed from the device");
    }

    /**
     * Drive query for the direct children of a folder; for example, id abc gives 'abc' in parents.
     */
    static String buildParentQuery(String folderId) {
        return "'" + folderId + "' in parents";
    }

    /**
     * Joins the conditions with " and ", adding no separator before the first. For example,
     * (QUERY_NOT_FOLDER, "'abc' in parents") gives the not-folder condition followed by " and
     * 'abc' in parents". Passing no conditions gives an empty string.
     */
    static String combineQuery(String... conditions) {
        StringBuilder query = new StringBuilder();
        for (String condition : conditions) {
            if (query.length() > 0) {
                query.append(" and ");
            }
            query.append(condition);
        }
        return query.toString();
    }

    /**
     * A folder becomes a folder item; a file becomes a file item that keeps the Drive id as its
     * path and, when Drive has one, its thumbnail as preview.
     */
    static FileItem toFileItem(File file) {
        FileItem item = new FileItem();
        item.setName(file.getName());
        item.setPath(file.getId());
        // The data source reads the Drive id of a folder to list and of a file to download here.
        item.setSubtitle(file.getId());
        // Only Drive's folder MIME type makes a folder item; every other MIME type is treated as a
        // file.
        if (FOLDER_MIME_TYPE.equals(file.getMimeType())) {
            item.setFile(false);
        } else {
            item.setFile(true);
            // Size and modified time keep FileItem's defaults when Drive leaves them out.
            if (file.getSize() != null) {
                item.setSize(file.getSize());
            }
            if (file.getModifiedTime() != null) {
                // Drive's DateTime value is milliseconds since the epoch, which is what Date
                // expects.
                item.setModified(new Date(file.getModifiedTime().getValue()));
            }
            // The type is derived from the file name, not from Drive's MIME type.
            item.setFileType(FileType.fromFileName(file.getName()));
            boolean hasPreview = file.getThumbnailLink() != null;
            item.setHasThumbnail(hasPreview);
            if (hasPreview) {
                item.setPreviewPath(file.getThumbnailLink());
            }
        }
        return item;
    }
}
