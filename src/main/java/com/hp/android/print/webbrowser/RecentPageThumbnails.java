/*
 * Saves and loads square thumbnail images of recent web pages in a subdirectory of the app's
 * internal files directory. saveThumbnail creates that subdirectory when needed and writes a JPEG
 * named after the current time; loadThumbnail decodes a file and crops it to 300 by 300 pixels;
 * clearThumbnails deletes the files and then the directory.
 */
package com.hp.android.print.webbrowser;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.utils.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

public class RecentPageThumbnails {
    // Width in pixel
    private static final int THUMBNAIL_WIDTH = 300;
    // Height in pixel
    private static final int THUMBNAIL_HEIGHT = 300;

    //This path is appended to the app's internal directory
    private static String thumbnailDir = "/webRecentPagesThumbnail/";
    private static String JPEG_EXTENSION = ".jpg";

    private static final String TAG = RecentPageThumbnails.class.getName();

    public static Bitmap loadThumbnail(String appFileImagePath){

        Bitmap bitmap = BitmapFactory.decodeFile(appFileImagePath);
        // extractThumbnail scales and then crops around the centre, so a 600 by 400 image is
        // scaled to 450 by 300 and its middle 300 by 300 kept.
        Bitmap resized = ThumbnailUtils.extractThumbnail(bitmap, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT);

        return resized;
    }

    public static File saveThumbnail(Bitmap thumbnail) {
        String internalDirString = EprintApplication.getAppContext().getFilesDir().getAbsolutePath();

        ensureDirectory(internalDirString);
        // The name is the epoch time in milliseconds, so two saves within the same millisecond
        // write to one file.
        final File outputFile = new File(internalDirString + thumbnailDir + new Date().getTime() + JPEG_EXTENSION);

        OutputStream out = null;

        try {
            out = new FileOutputStream(outputFile);
        }
        catch ( FileNotFoundException e ) {
            Logger.warning(TAG, "File Not Found :: "+e.getMessage());
        }

        // Quality 85 on the 0 to 100 JPEG scale.
        thumbnail.compress(Bitmap.CompressFormat.JPEG, 85, out);
        if ( out != null ) {
            try {
                out.close();
            } catch (IOException e) {
                Logger.warning(TAG, "IO Exception :: " + e.getMessage());
            }
        }

        return outputFile;
    }

    public static void clearThumbnails(){

        File dir = new File(EprintApplication.getAppContext().getFilesDir().getAbsolutePath() + thumbnailDir);
        if(dir.isDirectory()) {
            String[] children = dir.list();
            for (String aChildren : children) {
                deleteFile(new File(dir, aChildren).getPath());
            }
        }
        // The directory goes last because File.delete only removes a directory once it is empty.
        dir.delete();
    }

    public static void ensureDirectory(String dirToCreate){
        File dir = new File(dirToCreate + thumbnailDir);
        if(!dir.exists()){
            // mkdir creates only the last level, so the internal files directory itself must
            // already exist.
            dir.mkdir();
        }
    }

    public static void deleteFile(String appFileImagePath){
        File file = new File(appFileImagePath);
        file.delete();
    }
}
