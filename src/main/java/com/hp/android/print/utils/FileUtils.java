package com.hp.android.print.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.StatFs;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;

import com.hp.android.exceptions.SDCardSpaceNotAvailableException;
import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;
import com.hp.android.services.analytics.AnalyticsAPI;
import com.hp.eprint.utils.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Description: Provides operations related to file elements and file system.
 */
public class FileUtils {

    private static final char FILE_EXTENSION_SEPARATOR = '.';

    private static final String HIDDEN_FILE_PREFIX = ".";

    private static final int BUFFER_LENGTH = 8 * 1024;

    public static final String DOWNLOADED_FILE_CONSTANT = "attachment";

    public static final String EXTERNAL_CACHE_PATH = "ePrintUnified";

    private static final String NOT_AVAILABLE = "N/A";

    private static final long AVALIABLE_STORAGE_UNLIMITED = -1;

    static final String TAG = FileUtils.class.getName();

    /**
     * Returns true if the mime type is one of PNG or JPEG
     *
     * @param contentType
     *            the mime type
     * @return
     */
    public static boolean isWebImageFile(String contentType)
    {
        MimeType[] validExtensions = new MimeType[]
                { MimeType.JPEG, MimeType.PNG };

        return checkContentTypeAndExtension(validExtensions, contentType);
    }

    /**
     * Returns true if the mime type is PDF
     * 
     * @param contentType
     *            the mime type
     * @return
     */
    public static boolean isPdfFile(String contentType) {
        MimeType[] validExtensions = new MimeType[] { MimeType.PDF };
        return checkContentTypeAndExtension(validExtensions, contentType);
    }

    public static boolean isDocumentFile(String contentType) {

        MimeType[] validExtensions = new MimeType[] { MimeType.PDF, MimeType.DOC, MimeType.DOCX, MimeType.PPT,
                MimeType.PPTX, MimeType.TXT, MimeType.XLS, MimeType.XLSX };

        return checkContentTypeAndExtension(validExtensions, contentType);
    }

    private static boolean checkContentTypeAndExtension(MimeType[] acceptedMimetypes, String contentType) {

        for (MimeType m : acceptedMimetypes)
        {
            // The given string is matched both as a MIME content type and as a bare extension, so
            // "pdf" and a PDF content type both pass.
            if (m.containsContentType(contentType) || m.containsExtension(contentType))
                return true;
        }

        return false;
    }

    /**
     * returns true if the files extension is <i>pdf</i>
     *
     * @param file
     * @return
     */
    public static boolean isPdfFile(File file) {
        return isOfType(file, MimeType.PDF);
    }

    /**
     * returns true if the files extension is <i>epub</i>
     *
     * @param file
     * @return
     */
    public static boolean isEpubFile(File file) {
        return isOfType(file, MimeType.EPUB);
    }

    /**
     * returns true if the files extension is <i>doc</i> or <i>docx</i>
     * 
     * @param file
     * @return
     */
    public static boolean isDocFile(File file) {
        return isOfType(file, MimeType.DOC) || isOfType(file, MimeType.DOCX);
    }

    /**
     * returns true if the files extension is <i>ppt</i> or <i>pptx</i>
     * 
     * @param file
     * @return
     */
    public static boolean isPptFile(File file) {
        return isOfType(file, MimeType.PPT) || isOfType(file, MimeType.PPTX);
    }

    /**
     * returns true if the files extension is <i>xls</i> or <i>xlsx</i>
     * 
     * @param file
     * @return
     */
    public static boolean isXlsFile(File file) {
        return isOfType(file, MimeType.XLS) || isOfType(file, MimeType.XLSX);
    }

    /**
     * returns true if the files extension is <i>txt</i>
     *
     * @param file
     * @return
     */
    public static boolean isTxtFile(File file) {
        return isOfType(file, MimeType.TXT);
    }

    /**
     * returns true if the files extension is <i>jpeg</i> or <i>png</i>
     *
     * @param fileUri
     * @return
     */
    public static boolean isImageFile(String fileUri) {
        Log.d(TAG, "atIsImage " + fileUri);
        return isOfType(fileUri, MimeType.JPEG) || isOfType(fileUri, MimeType.PNG);
    }

    /**
     * Returns true if the file is not null and if its extension matches the given mime type
     *
     * @param file the file to check
     * @param mimeType the expected mime type
     * @return true if the file is not null and its extension matches the given mime type
     */
    public static boolean isOfType(File file, MimeType mimeType) {

        // The file name is reduced to its extension before matching; a name with no usable
        // extension passes null to containsExtension.
        return file != null && file.getName() != null ? mimeType.containsExtension(extractFileExtension(file.getName())) : false;
    }

    /**
     * returns true if the extension of the given file name matches the given mime type
     *
     * @param filename
     * @param mimeType
     * @return
     */
    public static boolean isOfType(String filename, MimeType mimeType) {
        return mimeType.containsExtension(extractFileExtension(filename));
    }

    /**
     * Recognizes the acceptable files types which this app prints (TXT, DOC, PDF, PPT, XLS, EPUB, JPG and PNG.)
     *
     * @param filePath
     * @return
     */
    public static boolean isAcceptable(String filePath) {
        File file = null;
        boolean result = false;
        if (isValidFile(filePath)) {
            file = new File(filePath);
        } else {
            return false;
        }

        // isImageFile is given the full path rather than the File, and it matches on the extension
        // of that path.
        if (isDocFile(file) || isEpubFile(file) || isPdfFile(file) || isTxtFile(file) || isXlsFile(file)
                || isImageFile(filePath) || isPptFile(file)) {
            result = true;
        }

        return result;
    }

    public static String buildHiddenFileName(String fileName) {
        return new StringBuilder(HIDDEN_FILE_PREFIX).append(fileName).toString();
    }

    public static String buildFileName(String fileName, String fileExtension) {

        // An empty or null extension leaves the name with no trailing separator.
        return !TextUtils.isEmpty(fileExtension) ? new StringBuilder(fileName).append(FILE_EXTENSION_SEPARATOR)
                .append(fileExtension).toString() : fileName;
    }

    public static String getFilenameWithoutExtension(String fileName) {
        int index = fileName.lastIndexOf(FILE_EXTENSION_SEPARATOR);
        // Only the last dot counts, and a leading dot at index 0 is kept, so ".cfg" is returned
        // unchanged.
        return index > 0 ? fileName.substring(0, index) : fileName;
    }

    /**
     * Splits the file in two - the file name and its extension. If the separator <i>.</i> is the last character of the file or
     * if it is the beggining of the file, it is returned no file extension. If the given file name is <code>null</code>, null is
     * returned If the given file name is empty, null is returned If the file does not contain the separator <i>.</i> no file
     * extension is returned.
     * 
     * @param fileName
     * @return the file name in the first and the extension in the second.
     */
    public static String[] splitFileName(String fileName) {

        if (TextUtils.isEmpty(fileName)) {
            return null;
        }

        String name = null;
        String extension = null;

        int fileExtensionSeparatorIndex = fileName.lastIndexOf(FILE_EXTENSION_SEPARATOR);

        // A dot at index 0, as in a hidden name like ".profile", or a trailing dot leaves the
        // whole string as the name with a null extension, e.g. "a.b.pdf" splits into "a.b" and
        // "pdf".
        if (fileExtensionSeparatorIndex > 0 && fileExtensionSeparatorIndex != fileName.length() - 1) {
            name = fileName.substring(0, fileExtensionSeparatorIndex);
            extension = fileName.substring(fileExtensionSeparatorIndex + 1);
        } else {
            name = fileName;
        }

        return new String[] { name, extension };
    }

    public static String extractFileExtension(String fileName) {

        // Null or empty input gives null here, so splitFileName's null array is never indexed.
        return TextUtils.isEmpty(fileName) ? null : splitFileName(fileName)[1];
    }

    /**
     * Check to make sure the filePath is valid and points to an existing file, that can be read.
     *
     * @param filePath
     * @return
     */
    public static boolean isValidFile(String filePath) {
        boolean result = false;
        if (filePath != null) {
            File file = new File(filePath);

            Log.d(TAG, "Testing file: " + filePath);
            Log.d(TAG, "File exists ? " + file.exists());
            Log.d(TAG, "Is a File ? " + file.isFile());
            Log.d(TAG, "Can be reded ? " + file.canRead());
            Log.d(TAG, "File length " + file.length());

            // Empty files count as invalid, as do directories and unreadable paths.
            if (file.exists() && file.isFile() && file.canRead() && (file.length() > 0)) {
                result = true;
            }
        }

        return result;
    }

    public static int countFiles(File dir, FileFilter fileFilter) {

        int filesCount = 0;
        // listFiles returns null when dir is not a directory or cannot be read, which counts as
        // zero files. Matching subdirectories are recursed into rather than counted, so only plain
        // files add to the total.
        File[] files = dir.listFiles(fileFilter);

        if (files != null) {
            for (File currentFile : files) {
                if (currentFile.isDirectory()) {
                    filesCount += countFiles(currentFile, fileFilter);
                } else {
                    filesCount++;
                }
            }
        }

        return filesCount;
    }

    /**
     * Check to make sure the file can be decoded into an image.
     *
     * @param filePath
     * @return
     */
    public static boolean isValidImage(String filePath) {
        boolean result = false;

        if (filePath != null) {
            Bitmap image = null;

            try {

                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decoding at half size in RGB_565 keeps the memory needed for this validity check
                // low. The bitmap is recycled at once because only the success of decoding
                // matters.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inSampleSize = 2;

                image = BitmapFactory.decodeFile(filePath, options);
            } catch (OutOfMemoryError e) {
                Log.e(TAG, "Error trying to decode image OUT OF MEMORY", e);

            } catch (Exception e) {
                Log.e(TAG, "Error trying to decode the image", e);
            }

            if (image != null) {
                image.recycle();
                result = true;
            }

        }

        return result;
    }

    /**
     * Reads and returns the content from a given input stream. Closes the stream once read.
     *
     * @param is
     *            The InputStream to be read
     * @return an array of bytes representing the content, or null if reading fails
     */

    public static byte[] getBytes(InputStream is) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        int nRead;
        byte[] data = new byte[1024];

        try {

            // Reads until end of stream. On IOException the method returns null, and the stream is
            // still closed in the finally block.
            while ((nRead = is.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
            }

            buffer.flush();

        } catch (IOException ioex) {
            Log.e(TAG, "Error while getting bytes from InputStream " + ioex.getMessage());
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e(TAG, "Error closing stream after reading its bytes");
                }
            }
        }

        return buffer.toByteArray();
    }

    public static Uri saveFile(byte[] src, String filePath, String tag) {

        Log.d(FileUtils.class.getSimpleName(), "Params: " + src + " filePath " + filePath + "called by " + tag);

        FileOutputStream fos = null;

        Uri uri = null;

        try {

            if (src != null) {
                fos = new FileOutputStream(filePath);
                fos.write(src);
                // Closed here so that write errors surface inside the try; the finally block then
                // closes it again, which has no effect on a closed stream.
                fos.close();

                Log.d(tag, "Informed path: " + filePath + " File created ? " + new File(filePath).isFile());

                // Parsed from a plain path with no file scheme, unlike storeBmpOnCache, which uses
                // Uri.fromFile. Null is returned when src is null or writing fails.
                uri = Uri.parse(filePath);

            }
        } catch (FileNotFoundException e) {
            Log.e(tag, "FileNotFoundException : ", e);

        } catch (IOException e) {
            Log.e(tag, "FileNotFoundException : ", e);

        } finally {

            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ioex) {
                    Log.e(TAG, "Exception while closing stream", ioex);
                }
            }
        }
        return uri;
    }

    /**
     * Copies the contents of a given URI do a given file.
     *
     * @param context
     *            A context to ask for a content resolver to resolve the URI
     * @param attachmentUri
     *            the URI to be resolved
     * @param outputFile
     *            the file that will store the content pointed by the URI
     * @return true if the file is successfully created, false otherwise
     * @throws SDCardSpaceNotAvailableException
     */
    public static boolean createFile(Context context, Uri attachmentUri, File outputFile)
            throws SDCardSpaceNotAvailableException {
        boolean created = false;

        InputStream inputStream = null;
        OutputStream outputStream = null;

        Log.d(TAG, "Creating file.");

        try {
            inputStream = context.getContentResolver().openInputStream(attachmentUri);
            outputStream = new FileOutputStream(outputFile);

            byte[] buffer = new byte[BUFFER_LENGTH];
            int bytesRead = inputStream.read(buffer);

            while (bytesRead != -1) {
                outputStream.write(buffer, 0, bytesRead);
                bytesRead = inputStream.read(buffer);
            }

            outputStream.flush();

            // Set only after every byte has been copied and flushed, so a partial copy reports
            // false, although the partial output file is left on disk.
            created = true;

        } catch (FileNotFoundException e) {
            Log.e(TAG, "Could not open one of the streams."+e.getMessage());
        } catch (IOException ioex) {

            // ENOSPC is detected by its text in the exception message, and only that case is
            // rethrown as SDCardSpaceNotAvailableException; other IO errors are logged and false
            // is returned. A null message would throw here.
            if (ioex.getMessage().contains("ENOSPC")) {
                throw new SDCardSpaceNotAvailableException("There is no space available to write the file");
            }

            Log.e(TAG, "Error creating content file.", ioex);

        } finally {

            Util.closeSilently(inputStream);
            Util.closeSilently(outputStream);
        }

        return created;
    }

    /**
     * @param os
     *            a bitmap stored as a byte stream
     * @param fileName
     * @return a uri pointing to the file in the cache
     * @throws IOException
     *             if cannot get the cache dir or error opening the file
     */
    public static Uri storeBmpOnCache(ByteArrayOutputStream os, String fileName) throws IOException {
        FileOutputStream fos = null;
        Uri uri = null;

        try {
            // This may return null when no storage has room; the File is then resolved against the
            // working directory.
            String mediaPath = getAvailableStorageCacheDir();

            File f = new File(mediaPath, fileName);

            Log.d(TAG, "Writing file " + f.getPath());

            fos = new FileOutputStream(f);
            fos.write(os.toByteArray());
            fos.close();

            uri = Uri.fromFile(f);

        } finally {

            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ioex) {
                    Log.d(TAG, "Error closing output stream");
                }
            }

        }

        return uri;
    }

    /**
     * Returns the file size - converted to other size units - of a given file.
     *
     * @param fileUri
     * @return
     */
    public static String getFormattedFileSize(Uri fileUri) {

        String size = NOT_AVAILABLE;

        if ((fileUri != null) && isValidFile(fileUri.getPath())) {
            File fileToRender = new File(fileUri.getPath());

            size = Formatter.formatFileSize(EprintApplication.getAppContext(), fileToRender.length());
        }
        return size;
    }

    /**
     * Returns the external cache dir.
     *
     * @return external cache dir
     */
    public static String getExternalCacheDir() {
        File externalCacheDir = EprintApplication.getAppContext().getExternalCacheDir();

        String externalCacheDirPath = null;

        if (externalCacheDir != null) {

            File ePrintCacheDir = new File(externalCacheDir, EXTERNAL_CACHE_PATH);
            // The mkdirs result is ignored, so the returned path may point to a directory that
            // does not exist. The trailing slash lets callers append file names directly.
            ePrintCacheDir.mkdirs();

            externalCacheDirPath = ePrintCacheDir.getPath() + "/";

        }

        return externalCacheDirPath;
    }

    /**
     * Returns the number of bytes available in a storage. It discounts from the storage a given percent limit. As example,
     * consider a storage size as 2000 MB and available space as 1800 MB. Setting a percent limit as 75, the method returns 450MB
     * instead of 1800MB
     *
     * @param path
     *            the path to the file storage
     * @param discountPercentLimit
     *            the percent limit that will be discount in the result
     * @return the number of bytes available. the result discounts the value of the <i>discountPercentLimit</i>
     */
    private static long getStorageSpaceAvailable(String path, int discountPercentLimit) {
        // Stays -1 when StatFs throws, and a caller comparing it against a positive file size then
        // treats the storage as full.
        long availableSpace = AVALIABLE_STORAGE_UNLIMITED;
        try {
            StatFs stat = new StatFs(path);
            // Both factors are widened to long before multiplying so that large volumes do not
            // overflow int, e.g. 500000 blocks of 4096 bytes is about 2 GB, which is past
            // Integer.MAX_VALUE.
            availableSpace = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();

            // Keeps (100 - discountPercentLimit) percent of the free space, e.g. 1800 MB free with
            // a limit of 60 leaves 1800 - 1080 = 720 MB. The multiplication is done on the long
            // before dividing, so percentages below 100 are not lost to integer truncation.
            availableSpace = availableSpace - ((discountPercentLimit * availableSpace) / 100);

        } catch (Exception e) {
            Log.e(TAG, "Available space in storage - in bytes= " + availableSpace, e);
        }

        return availableSpace;
    }

    /**
     * Returns the cache dir. Looks first on external storage than internal storage
     *
     * @return
     */
    public static String getAvailableStorageCacheDir() {
        return getAvailableStorageCacheDir(AVALIABLE_STORAGE_UNLIMITED);
    }

    public static String getAvailableStorageCacheDir(long fileSize) {

        Log.d(TAG, "Looking for a storage to store " + fileSize + " byte(s)");

        String externalCacheDir = getExternalCacheDir();

        if (externalCacheDir != null) {
            long availableSpaceExternal = getStorageSpaceAvailable(externalCacheDir, 0);

            // A size of zero or less (the -1 default) skips the space check, so the external cache
            // dir is returned whenever it exists.
            if (fileSize <= 0 || availableSpaceExternal > fileSize) {
                Log.d(TAG, "Space available on external storage");
                return externalCacheDir;
            }

        }

        // Internal storage is tried only after the external dir is missing or too small.
        String internalCacheDir = EprintApplication.getAppContext().getCacheDir().getPath();

        if (internalCacheDir != null) {
            // Internal storage is held back by 60 percent, so a file is only placed there when it
            // fits within 40 percent of the free space.
            long availableSpaceInternal = getStorageSpaceAvailable(internalCacheDir, 60);

            if (fileSize <= 0 || availableSpaceInternal > fileSize) {
                Log.d(TAG, "Space available on internal storage");
                return internalCacheDir;
            }
        }

        Log.d(TAG, "No storage space available");
        return null;
    }

    /**
     * Retrievs a file from the external cache directory. The file does not need to exist. This method does not create neither does check for external storage space available.
     * 
     * @param fileName
     * @return a pointer to the file at the external cache folder
     */
    public static File getExternalCacheDir(String fileName) {
        // Resolves directly under the external cache dir, not under the EXTERNAL_CACHE_PATH
        // subfolder used by getExternalCacheDir().
        File externalCacheDir = EprintApplication.getAppContext().getExternalCacheDir();
        return externalCacheDir != null ? new File(externalCacheDir, fileName) : null;
    }

    public static void showGenericNoSdCardMessage(final Intent printerIntent, final Context printerContext) {
        final Intent intent = AnalyticsAPI.getNewAnalyticsTrackPage(AnalyticsAPI.AnalyticsURL.URL_ERROR_SDCARD_NOT_AVAILABLE);
        printerContext.startService(intent);
        showNoSdCardMessage(printerIntent, printerContext, R.string.cSDcardNotAvailable);
    }

    public static void showPreviewNoSdCardMessage(final Intent printerIntent, final Context printerContext) {
        final Intent intent = AnalyticsAPI.getNewAnalyticsTrackPage(AnalyticsAPI.AnalyticsURL.URL_PREVIEW_ERROR_SDCARD);
        printerContext.startService(intent);
        showNoSdCardMessage(printerIntent, printerContext, R.string.cErrorSdcard);
    }

    public static void showPreviewSdCardSpaceNotAvailable(final Intent printerIntent, final Context printerContext) {
        final Intent intent = AnalyticsAPI.getNewAnalyticsTrackPage(AnalyticsAPI.AnalyticsURL.URL_ERROR_NO_AVAILABLE_SPACE);
        // The analytics service is started from the application context here, while the sibling
        // methods use printerContext.
        EprintApplication.getAppContext().startService(intent);
        showNoSdCardMessage(printerIntent, printerContext, R.string.cNoAvailableSpace);
    }

    public static void showNoSdCardMessage(final Intent printerIntent, final Context printerContext, final int resId) {
        final AlertDialog alertDialog = new AlertDialog.Builder(printerContext).create();
        alertDialog.setTitle(R.string.cOops);

        alertDialog.setMessage(printerContext.getResources().getString(resId));
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                alertDialog.dismiss();
                final Intent intent;
                if (printerIntent != null) {
                    intent = IntentUtils.getPrinterIntent(printerIntent);
                } else {
                    intent = new Intent();
                }
                intent.setClass(printerContext, ActivityUtils.getMainActivityClass());

                final boolean thirdParty = EprintApplication.getOppenedBy3thApp();
                // When the app was opened by another app, cancelling simply closes that activity.
                // Otherwise the main activity is brought back to the top with the printer data.
                // Both branches cast the context to Activity, so printerContext must be one.
                if (thirdParty) {
                    ((Activity) printerContext).finish();
                } else {
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    ActivityUtils.startActivity((Activity) printerContext, intent);
                }
            }
        });
        alertDialog.show();
    }

    public static ArrayList<String> filesToPaths(List<File> files) {
        ArrayList<String> listOfPaths = new ArrayList<String>(files.size());
        for (File file : files) {
            listOfPaths.add(file.getAbsolutePath());
        }

        return listOfPaths;
    }

    /**
     * Progress of a stream copy; returning false stops the copy.
     */
    public interface ProgressListener {
        boolean onProgress(int percentage);
    }

    /**
     * Copies the stream into the file at filePath and closes the stream. The listener gets the
     * percentage of expectedSize copied so far (nothing when the size is unknown, 0 or less).
     * @return the file, or null when the listener stopped the copy (the partial file is deleted)
     */
    public static File copyStreamToFile(String filePath, InputStream in, long expectedSize, ProgressListener listener)
            throws IOException {
        File file = new File(filePath);
        boolean stopped = false;
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            long copied = 0;
            int read;
            while (!stopped && (read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                copied += read;
                if (listener != null && expectedSize > 0) {
                    stopped = !listener.onProgress((int) Math.min(100, copied * 100 / expectedSize));
                }
            }
        } finally {
            out.close();
            in.close();
        }
        if (stopped) {
            file.delete();
            return null;
        }
        return file;
    }

    public static boolean isSupportedFile(String filePath) {
        return isAcceptable(filePath);
    }

    public static String getExtension(String fileName) {
        return extractFileExtension(fileName);
    }

    public static String appendExtension(String fileName, String fileExtension) {
        return buildFileName(fileName, fileExtension);
    }

    public static String getExternalCacheDirPath() {
        return getExternalCacheDir();
    }

    /** Copies the content to the file; a full storage is reported as an image error. */
    public static boolean copyUriToFile(Context context, Uri uri, File outputFile) throws com.hp.eprint.utils.ImageException {
        try {
            return createFile(context, uri, outputFile);
        } catch (SDCardSpaceNotAvailableException e) {
            throw new com.hp.eprint.utils.ImageException(e.getMessage());
        }
    }

    public static byte[] readAllBytes(InputStream is) {
        return getBytes(is);
    }

    public static boolean matchesAnyType(File file, List<FileType> types) {
        return FileHelper.matchesAnyType(file, types);
    }

    public static boolean isImage(String fileName) {
        return isImageFile(fileName);
    }

    /**
     * The web browser checks the type it has for a link or a download: an extension ("jpg") or a
     * MIME type.
     */
    public static boolean isImageFileName(String type) {
        return isWebImageFile(type);
    }

    public static boolean isDocumentFileName(String type) {
        return isDocumentFile(type);
    }

    public static boolean isTextFileName(String type) {
        return checkContentTypeAndExtension(new MimeType[] { MimeType.TXT }, type);
    }

    public static boolean isReadableFile(File file) {
        return file != null && file.isFile() && file.canRead();
    }

    public static String formatFileSize(File file) {
        return Formatter.formatFileSize(EprintApplication.getAppContext(), file.length());
    }

    /** Newest first. */
    public static void sortFiles(List<com.hp.android.print.file.FileItem> files) {
        java.util.Collections.sort(files, new java.util.Comparator<com.hp.android.print.file.FileItem>() {
            @Override
            public int compare(com.hp.android.print.file.FileItem first, com.hp.android.print.file.FileItem second) {
                return com.hp.android.print.file.FileItem.compareByModified(first, second);
            }
        });
    }

    public static void showPreviewSdcardError(Intent printerIntent, Context context) {
        showPreviewNoSdCardMessage(printerIntent, context);
    }

    public static void showSdcardNotAvailable(Intent printerIntent, Context context) {
        showGenericNoSdCardMessage(printerIntent, context);
    }

    /** A storage directory with room for the given number of bytes, or null. */
    public static String findStorageDir(long fileSize) {
        return getAvailableStorageCacheDir(fileSize);
    }

    public static String getFileSizeText(Uri fileUri) {
        return getFormattedFileSize(fileUri);
    }

    public static boolean isDecodableImage(String filePath) {
        return isValidImage(filePath);
    }
}
