/*
 * Turns SearchParams into the path "service/search/<directoryId>/?" followed by a URL-encoded
 * query. Keywords, location, segments and the result limit are added only when present, and the
 * profile is always sent. With no params, the bare "service/search/" path is returned.
 */
package com.hp.eprint.ppl.client.servicerequest;

import android.location.Location;

import com.hp.eprint.client.Request;
import com.hp.eprint.ppl.client.util.FormEncoder;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * HTTP request querying PPL for list of ePrint service records
 */
public class SearchRequest extends Request {

    private SearchParams searchParams;

    public SearchRequest(SearchParams params) {
        this.searchParams = params;
    }

    @Override
    public String getPath() {

        String result = null;

        if (searchParams == null) {
            return "service/search/";
        }

        Map<String, String> parameters = new HashMap<String, String>();
        StringBuffer sb = new StringBuffer();
        List<String> keywords = new ArrayList<String>();
        String keywordText = searchParams.getKeywords();
        if (keywordText != null) {
            // Keywords are split on single spaces and joined again with commas, so "color laser"
            // becomes "color,laser". Two spaces in a row leave an empty token, so "a  b" becomes
            // "a,,b".
            String[] tokens = keywordText.split(" ");
            for (String token : tokens) {
                keywords.add(token);
            }
        }
        if (keywords.size() > 0) {
            sb.append(keywords.get(0));
            for (int i = 1; i < keywords.size(); i++) {
                sb.append(',');
                sb.append(keywords.get(i));
            }
            parameters.put("keywords", sb.toString());
        }
        Location location = searchParams.getLocation();
        if (location != null) {
            // A location adds three fields, latitude, longitude and accuracy, each as its decimal
            // string.
            parameters.put("latitude", String.valueOf(location.getLatitude()));
            parameters.put("longitude", String.valueOf(location.getLongitude()));
            parameters.put("accuracy", String.valueOf(location.getAccuracy()));
        }
        sb = new StringBuffer();
        List<String> segments = searchParams.getSegments();
        if (segments.size() > 0) {
            sb.append(segments.get(0));
            for (int i = 1; i < segments.size(); i++) {
                sb.append(',');
                sb.append(segments.get(i));
            }
            parameters.put("segments", sb.toString());
        }
        if (searchParams.getMaxResults() > 0) {
            parameters.put("maxresults", String.valueOf(searchParams.getMaxResults()));
        }
        // FULL becomes "full". Locale.US keeps the lower-casing the same whatever the device
        // language.
        parameters.put("profile", String.valueOf(searchParams.getProfile().name().toLowerCase(Locale.US)));
        String directoryId = "0"; // default directory
        if (searchParams.getDirectoryId() != null) {
            directoryId = searchParams.getDirectoryId();
        }
        try {
            // The query is whatever FormEncoder produces from the map. If encoding fails, result
            // stays null, so this method can return a null path.
            result = "service/search/" + directoryId + "/?" + FormEncoder.encode(parameters);
        } catch (UnsupportedEncodingException e) {
            // result stays null
        }
        return result;
    }

}
