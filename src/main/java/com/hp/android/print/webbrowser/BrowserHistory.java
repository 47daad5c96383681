/*
 * Keeps a list of history strings in memory and stores it in the application's SharedPreferences
 * as a JSON array under HISTORY_PREFS_KEY. load appends the stored array to the in-memory list,
 * and save rewrites the stored array from the in-memory list plus the new entry. getRecent removes
 * duplicates and trims the in-memory list to the last ten distinct entries. Because getRecent
 * replaces the in-memory list, the next save persists that trimmed list, so the stored history
 * only shrinks after getRecent has been called.
 */
package com.hp.android.print.webbrowser;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class BrowserHistory {

    public final static String HISTORY_PREFS_KEY = "HISTORY_PREFS";

    private static final String TAG = BrowserHistory.class.getName();
    /**
     * The cap is applied only inside getRecent; load and save let the list grow past it.
     */
    private final int MAX_HISTORY_SIZE = 10;
    /**
     * Not applied in this class; callers read it through getDisplayLimit.
     */
    private final int DISPLAY_LIMIT = 3;
    private List<String> entries = new ArrayList<>();

    public void load() {

        Logger.info(TAG, "Loading web browser history");

        final SharedPreferences prefs = EprintApplication.getPreferences();
        // A missing key returns the empty default, which takes the clear branch below.
        final String json = prefs.getString(HISTORY_PREFS_KEY, "");

        try {
            if (!TextUtils.isEmpty(json)) {
                final JSONArray array = new JSONArray(json);
                if (array != null && array.length() > 0) {
                    // Entries are appended in stored order, oldest first, after whatever the list
                    // already holds.
                    for (int i = 0; i < array.length(); i++) {
                        entries.add((String) array.get(i));
                    }
                }
            } else {
                entries.clear();
            }
            Logger.info(TAG, "Loading web browser history: OK!");
        } catch (JSONException e) {
            // Malformed JSON discards anything appended before the failure, which leaves an empty
            // history.
            entries.clear();
            Logger.warning(TAG, "convertStringToJSON exception", e);
        }
    }

    public void save(String entry) {

        Logger.info(TAG, "Saving web browser history");

        // Null or empty entries are ignored and nothing is written.
        if (!TextUtils.isEmpty(entry)) {
            try {
                // The stored array is rebuilt from the whole in-memory list each time, so
                // preferences and memory hold the same sequence once apply has been queued.
                JSONArray array = new JSONArray(entries);
                array.put(entry);

                SharedPreferences.Editor editor = EprintApplication.getPreferences().edit();
                editor.putString(HISTORY_PREFS_KEY, array.toString());
                editor.apply();
                //lets always keep entries up to date with json array
                entries.add(entry);
                Logger.info(TAG, "Saving web browser history: OK!");
            } catch (Exception e) {
                Logger.info(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Gives us list of the most recent entries, without duplicates, newest first
     *
     * @return List of {@link String}
     */
    public List<String> getRecent() {
        //we need to filter duplicates and keep only max_size entries
        ArrayList<String> newestFirst = new ArrayList<>(entries);
        // Example: entries [a, b, a, c] reverse to [c, a, b, a]. The set keeps first occurrences
        // [c, a, b], and reversing back gives [b, a, c], so each string sits at its newest
        // position.
        Collections.reverse(newestFirst);
        LinkedHashSet<String> removeDuplicates = new LinkedHashSet<>(newestFirst);
        ArrayList<String> filteredEntries = new ArrayList<>(removeDuplicates);
        Collections.reverse(filteredEntries);

        // With 12 distinct entries fromIndex is 2, which keeps the last 10; with 10 or fewer
        // entries all are kept.
        int fromIndex = (filteredEntries.size() > MAX_HISTORY_SIZE) ? filteredEntries.size() - MAX_HISTORY_SIZE : 0;
        int toIndex = filteredEntries.size();
        entries = filteredEntries.subList(fromIndex, toIndex);

        ArrayList<String> arrayStringList = new ArrayList<>(entries);
        //the last element is freshest
        Collections.reverse(arrayStringList);
        // Returns a copy, so changes made by callers don't touch the history; [b, a, c] comes back
        // as [c, a, b].
        return arrayStringList;
    }

    public boolean isEmpty() {
        return entries.size() == 0;
    }

    public int getDisplayLimit() {
        return DISPLAY_LIMIT;
    }
}
