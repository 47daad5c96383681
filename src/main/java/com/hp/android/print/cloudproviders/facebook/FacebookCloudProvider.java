/*
 * Lists and downloads photos from a Facebook account through the Graph API, as one cloud data
 * source. A null folder lists the user's albums page by page, and an album folder lists its photos
 * page by page. A separate call fetches up to 15 uploaded photos in a single page. Each JSON reply
 * is parsed with Gson into the graph model classes and turned into FileItem entries. Paged album
 * and photo requests take an id from nextRequestId and are handed to requestTracker, and each
 * callback releases that id before it handles the reply. Graph errors are mapped to FileErrorType
 * values by handleError, and a file is downloaded from the image URL kept in its path.
 */
package com.hp.android.print.cloudproviders.facebook;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;
import com.hp.android.print.cloudproviders.CloudFileDataSource;
import com.hp.android.print.cloudproviders.DownloadTask;
import com.hp.android.print.cloudproviders.facebook.graph.Album;
import com.hp.android.print.cloudproviders.facebook.graph.AlbumList;
import com.hp.android.print.cloudproviders.facebook.graph.Photo;
import com.hp.android.print.cloudproviders.facebook.graph.PhotoCallback;
import com.hp.android.print.cloudproviders.facebook.graph.PhotoList;
import com.hp.android.print.file.FileErrorType;
import com.hp.android.print.file.FileItem;
import com.hp.android.print.file.FileOperationCallback;
import com.hp.android.print.file.FolderUpdateListener;
import com.hp.android.print.utils.FileType;
import com.hp.android.print.utils.FileUtils;
import com.hp.android.print.utils.Logger;
import com.hp.android.print.utils.RequestTracker;
import com.hp.eprint.utils.AppConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * @brief Class that allows interaction with Facebook data source.
 */
public class FacebookCloudProvider extends CloudFileDataSource {
    /**
     * Tag for this class's Logger warnings.
     */
    private static String logTag = FacebookCloudProvider.class.getName();
    /** @brief Maximum number of concurrent requests */
    private final static int MAX_CONCURRENT_REQUESTS = 10;
    /** @brief Singleton instance */
    private static FacebookCloudProvider instance;
    /** @brief Async download task */
    private DownloadTask downloadTask;

    /**
     * Paged album and photo requests go through this tracker, which is built with
     * MAX_CONCURRENT_REQUESTS and a TaskStarter that runs each request with executeAsync. Every id
     * passed to track is released again in that request's callback.
     */
    private final RequestTracker<GraphRequest> requestTracker = new RequestTracker<>(
            MAX_CONCURRENT_REQUESTS, new TaskStarter());

    /** @brief Id of the request */
    private long nextRequestId = 0;

    private final Set<String> pendingItemIds = new HashSet<>();

    /**
     * Builds a file entry for one photo. The subtitle holds the photo id, the path holds the first
     * image's URL (the one fetchFile downloads), the preview path holds the tallest image's URL,
     * and the name is the URL's last path segment. The photo needs at least one image because
     * get(0) is read. Example: a first source ending in /abc_n.jpg?oh=1 gives the name abc_n.jpg,
     * because Uri.getLastPathSegment leaves out the query.
     */
    @NonNull
    private FileItem toFileItem(Photo photo) {
        FileItem item = new FileItem();
        item.setFile(true);
        item.setSubtitle(photo.getId());
        // Pick the first image by default
        String source = photo.getImages().get(0).getSource();
        item.setPath(source);

        item.setModified(photo.getCreatedTime());
        // Photos have a thumbnail, unlike albums, which are built in addAlbum.
        item.setHasThumbnail(true);
        item.setPreviewPath(photo.getLargestImageSource());
        item.setName(Uri.parse(source).getLastPathSegment());
        item.setFileType(FileType.ALL_IMAGES);
        return item;
    }

    /**
     * @brief Deliver the error to the callback object depending on the error code
     *
     * @param g_response The GraphResponse object with the error
     * @param callback   The callback that should be notified about the error
     */
    private void handleError(final com.facebook.GraphResponse g_response,
                             final FileOperationCallback<List<FileItem>> callback) {
        // The checks run in order and the first match wins. A missing error object gives
        // DATASOURCE_ERROR. LOGIN_RECOVERABLE or an error type of OAuthException gives
        // ACCOUNT_UNLINKED_ERROR. TRANSIENT gives DATASOURCE_ERROR, and anything else gives
        // FOLDER_NOT_FOUND_ERROR. For example, an OAuthException whose category is TRANSIENT is
        // still reported as an unlinked account.
        FacebookRequestError error = g_response.getError();
        if (error == null) {
            callback.onError(FileErrorType.DATASOURCE_ERROR);
        }
        else {
            // The null test comes first so equals is never called on a missing type string.
            boolean invalidTokenException = error.getErrorType() != null &&
                error.getErrorType().equals("OAuthException");

            if ((error.getCategory() == FacebookRequestError.Category.LOGIN_RECOVERABLE) || invalidTokenException) {
                callback.onError(FileErrorType.ACCOUNT_UNLINKED_ERROR);
            }
            else if (g_response.getError().getCategory() == FacebookRequestError.Category.TRANSIENT) {
                callback.onError(FileErrorType.DATASOURCE_ERROR);
            }
            else {
                callback.onError(FileErrorType.FOLDER_NOT_FOUND_ERROR);
            }
        }
    }

    /**
     * @brief Method in charge of recursively getting all albums from FB.
     *
     * @param callback Callback
     * @param items    List of FileItem with the retrieved albums
     * @param after    Cursor of last album in the current page
     */
    private void fetchAlbums(final FileOperationCallback<List<FileItem>> callback,
                             final ArrayList<FileItem> items, String after) {

        // Post-increment, so the first request gets id 0. The same id links track below to release
        // in the callback.
        final Long requestId = nextRequestId++;
        final com.facebook.GraphRequest request = new com.facebook.GraphRequest(
            AccessToken.getCurrentAccessToken(),
            "/" + this.provider.getCredentials().get("USER_ID") + "/albums",
            null,
            com.facebook.HttpMethod.GET,
            new com.facebook.GraphRequest.Callback() {
                @Override
                public void onCompleted(com.facebook.GraphResponse g_response) {
                    // Released first, whatever the outcome, so the id is freed before an error is
                    // reported or the next page is requested.
                    requestTracker.release(requestId);
                    if (g_response.getError() != null) {
                        // An error on any page reports only the error, and albums gathered from
                        // earlier pages are not delivered.
                        handleError(g_response, callback);
                    }
                    else {
                        // The raw JSON body becomes one page of albums, and each album is appended
                        // to the shared items list.
                        AlbumList albumList = new com.google.gson.Gson().fromJson(
                                g_response.getRawResponse(), AlbumList.class);

                        for (Album album : albumList.getData()) {
                            addAlbum(items, album);
                        }

                        // A next link means more albums remain. This page's after cursor starts
                        // the next request, which appends to the same list. Example: with a limit
                        // of 100 and 250 albums, pages of 100, 100 and 50 are fetched, and
                        // onSuccess fires once with all 250 if the third page has no next link.
                        if ((albumList.getPaging() != null) && (albumList.getPaging().getNext() != null)) {
                            fetchAlbums(callback, items, albumList.getPaging().getCursors().getAfter());
                        }
                        else {
                            callback.onSuccess(items);
                        }
                    }
                }
            });
        final Bundle params = new Bundle();
        // Up to 100 albums per page. The cursor is added only when the call continues from an
        // earlier page.
        params.putString("limit", "100");

        if (after != null) {
            params.putString("after", after);
        }
        request.setParameters(params);
        // The request is not executed here. It is handed to the tracker, whose TaskStarter calls
        // executeAsync.
        requestTracker.track(requestId, request);
    }

    /**
     * @brief Recursively fetches all photos from the given folder (should be an album)
     *
     * @param folder   The FileItem representing the album
     * @param items    The list where phots that are fetched should be aggregated
     * @param after    In case we want to get items after certain cursor.
     * @param callback The callback which should eventually get the result.
     */
    private void fetchPhotos(final FileItem folder,
                             final ArrayList<FileItem> items,
                             String after,
                             final PhotoCallback callback) {
        final Long requestId = nextRequestId++;

        // The folder path is an album id as set in addAlbum, so an album with id 123 is requested
        // as /123/photos/.
        final com.facebook.GraphRequest request = new com.facebook.GraphRequest(
            AccessToken.getCurrentAccessToken(),
            "/" + folder.getPath() + "/photos/",
            null,
            com.facebook.HttpMethod.GET,
            new com.facebook.GraphRequest.Callback() {
                @Override
                public void onCompleted(com.facebook.GraphResponse g_response) {
                    requestTracker.release(requestId);

                    if (g_response.getError() != null) {
                        // The error response is passed on unmapped. fetchFolder maps it through
                        // handleError, and open treats the folder as empty.
                        callback.onError(g_response);
                    }
                    else {
                        PhotoList photoList = new com.google.gson.Gson().fromJson(
                                g_response.getRawResponse(), PhotoList.class);

                        for (Photo photo : photoList.getData()) {
                            FileItem item = toFileItem(photo);
                            items.add(item);
                        }

                        // Paging stops on an empty page as well as on a missing paging block or
                        // next link. A page with no photos therefore ends the chain even if a
                        // cursor is present.
                        if ((photoList.getData().isEmpty()) || (photoList.getPaging() == null)
                                || (photoList.getPaging().getNext() == null)) {
                            callback.onSuccess(items);
                        }
                        else {
                            fetchPhotos(folder, items, photoList.getPaging().getCursors().getAfter(), callback);
                        }
                    }
                }
            });
        final Bundle params = new Bundle();
        // Only id, images and name are requested here, while fetchRecentFiles also asks for
        // created_time.
        params.putString("fields", "id,images,name");
        params.putString("limit", "100");

        if (after != null) {
            params.putString("after", after);
        }
        request.setParameters(params);
        requestTracker.track(requestId, request);
    }

    /**
     * @brief Adds the given album to the list
     *
     * @param items The list os FileItem where the new album should be added.
     * @param album The Album to be converted into a FileItem
     */
    private void addAlbum(List<FileItem> items, Album album) {
        // An album becomes a folder entry. Its path holds the album id that fetchPhotos later puts
        // into the request path, and no file flag or thumbnail is set.
        FileItem fileItem = new FileItem();
        fileItem.setPath(album.getId());
        fileItem.setName(album.getName());
        items.add(fileItem);
    }

    /**
     * @brief Gets a singleton instance for the provider
     *
     * @return A singleton instance for the provider
     */
    public static FacebookCloudProvider getInstance() {
        // Creates the single provider lazily. The Facebook SDK is then initialised with the domain
        // from AppConfig on any call where the SDK does not yet report itself initialised, so
        // callers get an initialised SDK back with the instance.
        if (instance == null) {
            instance = new FacebookCloudProvider();
        }

        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.setFacebookDomain(AppConfig.getString("FACEBOOK_DOMAIN"));
            FacebookSdk.sdkInitialize(EprintApplication.getAppContext());
        }

        return instance;
    }

    /**
     * @brief Gets all the items from the given folder
     *
     * @param folder   The folder to list items from
     * @param callback The callback that should receive the result of the operation
     */
    private void fetchFolder(final FileItem folder,
                             final FileOperationCallback<List<FileItem>> callback) {

        // Starts with an empty list and no cursor, passes the gathered photos straight to the
        // caller, and maps any Graph error through handleError.
        fetchPhotos(folder, new ArrayList<FileItem>(), null, new PhotoCallback() {
            @Override
            public void onSuccess(List<FileItem> results) {
                callback.onSuccess(results);
            }

            @Override
            public void onError(com.facebook.GraphResponse g_response) {
                handleError(g_response, callback);
            }
        });
    }

    @Override
    public void open(final FileItem folder, final FolderUpdateListener listener) {
        // Fetches every photo page of the folder to decide whether it holds any supported file,
        // then marks the folder unchecked and notifies the listener. On an error it logs a warning
        // and treats the folder as empty.
        fetchPhotos(folder, new ArrayList<FileItem>(), null, new PhotoCallback() {
            @Override
            public void onSuccess(List<FileItem> files) {
                // isEmpty stays true unless some file passes isFileSupported. Each pass overwrites
                // it, and the loop stops at the first supported file. Example: unsupported,
                // supported, unsupported gives false after the second file, and an empty list
                // leaves it true.
                boolean isEmpty = true;
                for (FileItem file : files) {
                    isEmpty = !isFileSupported(file);
                    if (!isEmpty) {
                        break;
                    }
                }
                folder.setEmpty(isEmpty);
                folder.setChecked(false);
                listener.onFolderUpdated(folder);
            }

            @Override
            public void onError(com.facebook.GraphResponse g_response) {
                Logger.warning(logTag, "Error validating folder items folder: " +
                        folder.getName() +
                        " Exception: " +
                        g_response.getError());
                folder.setEmpty(true);
                folder.setChecked(false);
                listener.onFolderUpdated(folder);
            }
        });
    }

    @Override
    protected void fetchRecentFiles(final FileOperationCallback<List<FileItem>> callback) {
        // The capacity matches the limit of 15 requested below.
        final List<FileItem> items = new ArrayList<>(15);

        // This handler reads a single page and does not follow paging. Its request is run directly
        // rather than through requestTracker, so no id is released here.
        final GraphRequest.Callback listener =
            new GraphRequest.Callback() {
                @Override
                public void onCompleted(com.facebook.GraphResponse g_response) {
                    if (g_response.getError() != null) {
                        handleError(g_response, callback);
                    }
                    else {
                        PhotoList photoList = new com.google.gson.Gson().fromJson(
                                g_response.getRawResponse(), PhotoList.class);

                        for (Photo photo : photoList.getData()) {
                            FileItem item = toFileItem(photo);
                            items.add(item);
                        }
                        callback.onSuccess(items);
                    }
                }
            };

        // Send the request after a short delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 400 ms after fetchRecentFiles on the Looper of the calling thread, because
                // new Handler() binds to that thread and throws if it has none.
                final com.facebook.GraphRequest request = new com.facebook.GraphRequest(
                    AccessToken.getCurrentAccessToken(),
                    "/me/photos/",
                    null,
                    com.facebook.HttpMethod.GET,
                    listener);

                final Bundle params = new Bundle();
                // Requests up to 15 of the user's uploaded photos with id, images and
                // created_time. toFileItem turns created_time into the item's modified date.
                params.putString("fields", "id,images,created_time");
                params.putString("limit", String.valueOf(15));
                params.putString("type", "uploaded");

                request.setParameters(params);
                request.executeAsync();
            }
        }, 400);
    }

    @Override
    protected void fetchFile(final FileItem item, final FileOperationCallback<File> callback) {
        // The saved name joins the photo id kept in the subtitle, a dot and the extension
        // FileUtils takes from the item name. The download itself reads the image URL held in the
        // path.
        String filename = item.getSubtitle() + "." + FileUtils.extractFileExtension(item.getName());
        // The task is kept in a field so cancel can reach it. A later fetch replaces the field, so
        // cancel then stops only the newest download.
        downloadTask = new DownloadTask(item.getPath(), filename, callback);
        downloadTask.execute();
    }

    @Override
    protected void fetchFolderContents(final FileItem folder,
                                       final FileOperationCallback<List<FileItem>> callback) {
        // A null folder is the root and lists albums. Any other folder is treated as an album and
        // lists its photos.
        if (folder == null) {
            fetchAlbums(callback, new ArrayList<FileItem>(), null);
        }
        else {
            fetchFolder(folder, callback);
        }
    }

    @Override
    public void cancel() {
        // Only the download task is cancelled. Graph requests already started still run and call
        // their callbacks.
        if ((downloadTask != null) && !downloadTask.isCancelled()) {
            downloadTask.cancel(true);
        }
    }

    @Override
    public String getTitle() {
        // context is inherited from CloudFileDataSource.
        return context.getString(R.string.cFacebook);
    }

    /**
     * Starts a tracked GraphRequest when the tracker asks for it. executeAsync returns a
     * GraphRequestAsyncTask, which is an AsyncTask, so it matches the tracker's return type. The
     * class is static, so it holds no reference to the provider.
     */
    private static class TaskStarter
            implements RequestTracker.TaskStarter<GraphRequest> {
        @Override
        public AsyncTask start(@NonNull GraphRequest request) {
            return request.executeAsync();
        }
    }
}
