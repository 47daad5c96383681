/*
 * Stores the most recently opened document paths in private SharedPreferences as one
 * newline-joined string, newest first. addFile reads, reorders, trims and writes back the whole
 * list. listFiles reads it and keeps only paths that are still regular files.
 */
package com.hp.ij.ereader.bookshelf;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the documents last opened from the bookshelf, newest first, at most MAX_FILES; files that
 * no longer exist are left out of the list.
 */
public final class RecentDocumentsPolicy {
    static final int MAX_FILES = 20;
    private static final String PREFS = "recent_documents";
    private static final String KEY = "files";
    private static final String SEPARATOR = "\n";

    private RecentDocumentsPolicy() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static List<String> paths(Context context) {
        List<String> paths = new ArrayList<String>();
        // A missing key reads as "", which splits to a single empty piece that the isEmpty check
        // drops, giving an empty list.
        String stored = prefs(context).getString(KEY, "");
        for (String path : stored.split(SEPARATOR)) {
            if (!path.isEmpty()) {
                paths.add(path);
            }
        }
        return paths;
    }

    /**
     * Puts the file first; an earlier entry for it is dropped.
     */
    public static void addFile(Context context, File file) {
        List<String> paths = paths(context);
        String path = file.getAbsolutePath();
        // Removing the path first means reopening a listed file moves it to the front instead of
        // adding a duplicate.
        paths.remove(path);
        paths.add(0, path);
        // With 20 stored paths, a new file makes 21, and the oldest, last one is dropped.
        while (paths.size() > MAX_FILES) {
            paths.remove(paths.size() - 1);
        }
        StringBuilder joined = new StringBuilder();
        for (String entry : paths) {
            if (joined.length() > 0) joined.append(SEPARATOR);
            joined.append(entry);
        }
        // apply writes asynchronously; a later read in the same process already sees the new
        // value.
        prefs(context).edit().putString(KEY, joined.toString()).apply();
    }

    public static List<File> listFiles(Context context) {
        List<File> files = new ArrayList<File>();
        for (String path : paths(context)) {
            File file = new File(path);
            // Missing files are only filtered from the result and stay stored, so they still
            // occupy some of the MAX_FILES places.
            if (file.isFile()) {
                files.add(file);
            }
        }
        return files;
    }

    /**
     * The picker opens on the recent tab only when there is something to show on it.
     */
    public static boolean shouldShowRecent(Context context) {
        // Checks every stored path on disk each time it is called.
        return !listFiles(context).isEmpty();
    }
}
