/*
 * Builds the GET search path from a ServiceSearchInfo, and no body is sent. Each set criterion
 * becomes a query parameter, HttpUtils encodes them, and the result is appended to a path for one
 * directory. The profile is always included, lower-cased with Locale.US so that FULL becomes
 * "full" whatever the device language.
 */
package com.hp.eprint.ppl.operation.service;

import android.location.Location;

import com.hp.eprint.ppl.operation.utils.HttpUtils;
import com.hp.eprint.remote.HttpMethod;
import com.hp.eprint.remote.OperationInfo;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;

public class OperationGetServices implements OperationInfo {

    private ServiceSearchInfo mSearchInfo;

    public OperationGetServices(ServiceSearchInfo searchInfo) {
        this.mSearchInfo = searchInfo;
    }

    @Override
    public String getUrl() {
        String result = null;

        // Without search info the bare search path is returned with no query string.
        if (this.mSearchInfo == null) {
            result = "service/search/";
        } else {
            // A HashMap holds the parameters, so their order in the query string is not fixed.
            Map<String, String> queryParams = new HashMap<String, String>();

            // Keywords
            StringBuffer strKeywords = new StringBuffer();
            ArrayList<String> keywords = new ArrayList<String>();
            String keywordText = this.mSearchInfo.getKeywords();
            if (keywordText != null) {
                // Keywords are split on single spaces and rejoined with commas, so "print photo"
                // becomes "print,photo"; two adjacent spaces yield an empty keyword between
                // commas.
                String[] tokens = keywordText.split(" ");
                for (String keyword : tokens) {
                    keywords.add(keyword);
                }
            }
            if (keywords.size() > 0) {
                strKeywords.append(keywords.get(0));
                for (int i = 1; i < keywords.size(); i++) {
                    strKeywords.append(',');
                    strKeywords.append(keywords.get(i));
                }
                queryParams.put("keywords", strKeywords.toString());
            }

            // Location
            Location location = this.mSearchInfo.getLocation();
            if (location != null) {
                queryParams.put("latitude", String.valueOf(location.getLatitude()));
                queryParams.put("longitude", String.valueOf(location.getLongitude()));
                queryParams.put("accuracy", String.valueOf(location.getAccuracy()));
            }

            // Segments
            StringBuffer strSegments = new StringBuffer();
            ArrayList<String> segments = this.mSearchInfo.getSegments();
            // Segments are joined the same way, e.g. ["a", "b"] gives "a,b"; an empty list leaves
            // the parameter out.
            if (segments.size() > 0) {
                strSegments.append(segments.get(0));
                for (int i = 1; i < segments.size(); i++) {
                    strSegments.append(',');
                    strSegments.append(segments.get(i));
                }
                queryParams.put("segments", strSegments.toString());
            }

            // MaxResults
            if (this.mSearchInfo.getMaxResults() > 0) {
                // Zero or a negative value leaves this parameter out.
                queryParams.put("maxresults", String.valueOf(this.mSearchInfo.getMaxResults()));
            }

            // Profile
            queryParams.put("profile", String.valueOf(this.mSearchInfo.getProfile().name().toLowerCase(Locale.US)));

            // Directory
            String searchInfoDirectory = "0";
            // Directory "0" is used when none is set.
            if (this.mSearchInfo.getDirectory() != null) {
                searchInfoDirectory = this.mSearchInfo.getDirectory();
            }

            try {
                // If encoding throws, the exception is swallowed and null is returned.
                result = "service/search/" + searchInfoDirectory + "/?" + HttpUtils.encodeParametersAsString(queryParams);
            } catch (UnsupportedEncodingException e) {
            }

        }

        return result;
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.GET;
    }

    @Override
    public HttpEntity getEntity() {
        return null;
    }

}
