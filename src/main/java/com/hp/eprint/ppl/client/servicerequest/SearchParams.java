/*
 * Collects the inputs of a service search: directory id, keywords, result limit, segments, profile
 * and location. SearchRequest reads them to build its query, and toBundle copies them into an
 * Android Bundle under the ATTRIBUTE_ keys. The profile starts as FULL and can only be changed
 * from inside the package or from subclasses.
 */
package com.hp.eprint.ppl.client.servicerequest;

import android.location.Location;
import android.os.Bundle;

import java.util.ArrayList;

public class SearchParams {

    public static final String DIRECTORY_ID = "ATTRIBUTE_DIRECTORY_ID";

    public static final String KEYWORDS = "ATTRIBUTE_KEYWORDS";
    public static final String MAX_RESULTS = "ATTRIBUTE_MAX_RESULTS";
    public static final String SEGMENTS = "ATTRIBUTE_SEGMENTS";
    public static final String PROFILE = "ATTRIBUTE_PROFILE";
    public static final String LOCATION = "ATTRIBUTE_LOCATION";

    private String directoryId;

    private String keywords;
    /**
     * The default of zero means no limit is sent, because SearchRequest adds maxresults only when
     * the value is positive.
     */
    private int maxResults;
    /**
     * Segments are only appended. getSegments returns this same list, so changes made through it
     * affect later searches and bundles.
     */
    private ArrayList<String> segments = new ArrayList<String>();
    private SearchProfile profile;
    private Location location;

    public SearchParams() {
        setProfile(SearchProfile.FULL);
    }

    public String getDirectoryId() {
        return directoryId;
    }

    public void setMaxResults(int maxResults) {
        this.maxResults = maxResults;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    protected void setProfile(SearchProfile profile) {
        this.profile = profile;
    }

    public void setDirectoryId(String directoryId) {
        this.directoryId = directoryId;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public int getMaxResults() {
        return maxResults;
    }

    public void addSegment(String segment) {
        this.segments.add(segment);
    }

    public ArrayList<String> getSegments() {
        return segments;
    }

    public SearchProfile getProfile() {
        return profile;
    }

    public Location getLocation() {
        return location;
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString(DIRECTORY_ID, directoryId);
        bundle.putString(KEYWORDS, keywords);
        bundle.putInt(MAX_RESULTS, maxResults);
        bundle.putStringArrayList(SEGMENTS, segments);
        // The profile is stored by its enum name, such as "FULL", not by ordinal.
        bundle.putString(PROFILE, profile.name());
        // Location is Parcelable, so it goes into the bundle as it is.
        bundle.putParcelable(LOCATION, location);
        return bundle;
    }

}
