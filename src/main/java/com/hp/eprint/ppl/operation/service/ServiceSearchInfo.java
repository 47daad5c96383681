/*
 * Holds the criteria for a service search and converts them to and from an Android Bundle under
 * the EXTRA_ATTRIBUTE_ keys; OperationGetServices reads it through the getters.
 */
package com.hp.eprint.ppl.operation.service;

import android.location.Location;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Used for operation {@link OperationGetServices}
 */
public class ServiceSearchInfo {

    /**
     * These keys are shared by toBundle and the Bundle constructor, so renaming one stops bundles
     * written under the old name from being read back.
     */
    public static final String EXTRA_ATTRIBUTE_DIRECTORY_ID = "ATTRIBUTE_DIRECTORY_ID";

    public static final String EXTRA_ATTRIBUTE_KEYWORDS = "ATTRIBUTE_KEYWORDS";

    public static final String EXTRA_ATTRIBUTE_LOCATION = "ATTRIBUTE_LOCATION";

    public static final String EXTRA_ATTRIBUTE_MAX_RESULTS = "ATTRIBUTE_MAX_RESULTS";

    public static final String EXTRA_ATTRIBUTE_PROFILE = "ATTRIBUTE_PROFILE";

    public static final String EXTRA_ATTRIBUTE_SEGMENTS = "ATTRIBUTE_SEGMENTS";

    private String mDirectory;

    private String mKeywords;

    private Location mLocation;

    /**
     * Zero, the default, leaves the limit out of the search query.
     */
    private int mMaxResults;

    private ArrayList<String> mSegments;

    private SearchProfile mProfile;

    /**
     * The default profile is FULL and the segment list starts empty.
     */
    public ServiceSearchInfo() {
        this.mSegments = new ArrayList<String>();

        this.setProfile(SearchProfile.FULL);
    }

    public ServiceSearchInfo(Bundle bundle) {
        // This list is overwritten below by whatever the bundle holds under the segments key.
        this.mSegments = new ArrayList<String>();

        this.mDirectory = bundle.getString(EXTRA_ATTRIBUTE_DIRECTORY_ID);
        this.mKeywords = bundle.getString(EXTRA_ATTRIBUTE_KEYWORDS);
        this.mMaxResults = bundle.getInt(EXTRA_ATTRIBUTE_MAX_RESULTS);
        this.mSegments = bundle.getStringArrayList(EXTRA_ATTRIBUTE_SEGMENTS);
        // valueOf needs the exact enum name, as toBundle writes it; an unknown name throws
        // IllegalArgumentException and a missing one NullPointerException.
        this.mProfile = SearchProfile.valueOf(bundle.getString(EXTRA_ATTRIBUTE_PROFILE));
        this.mLocation = bundle.getParcelable(EXTRA_ATTRIBUTE_LOCATION);

    }

    public String getDirectory() {
        return this.mDirectory;
    }

    public void setDirectory(String directory) {
        this.mDirectory = directory;
    }

    public String getKeywords() {
        return this.mKeywords;
    }

    public void setKeywords(String keywords) {
        this.mKeywords = keywords;
    }

    public int getMaxResults() {
        return this.mMaxResults;
    }

    public void setMaxResults(int maxResults) {
        this.mMaxResults = maxResults;
    }

    /**
     * Returns the live list, so changes made by the caller affect this object.
     */
    public ArrayList<String> getSegments() {
        return this.mSegments;
    }

    public void addSegment(String segment) {
        this.mSegments.add(segment);
    }

    public SearchProfile getProfile() {
        return this.mProfile;
    }

    /**
     * Being protected, this leaves code outside the package and subclasses to get the profile from
     * the constructors only.
     */
    protected void setProfile(SearchProfile profile) {
        this.mProfile = profile;
    }

    public Location getLocation() {
        return this.mLocation;
    }

    public void setLocation(Location location) {
        this.mLocation = location;
    }

    public Bundle toBundle() {
        Bundle result = new Bundle();
        result.putString(EXTRA_ATTRIBUTE_DIRECTORY_ID, mDirectory);
        result.putString(EXTRA_ATTRIBUTE_KEYWORDS, mKeywords);
        result.putInt(EXTRA_ATTRIBUTE_MAX_RESULTS, mMaxResults);
        result.putStringArrayList(EXTRA_ATTRIBUTE_SEGMENTS, mSegments);
        // Storing the name lets the Bundle constructor restore the profile with valueOf.
        result.putString(EXTRA_ATTRIBUTE_PROFILE, mProfile.name());
        result.putParcelable(EXTRA_ATTRIBUTE_LOCATION, mLocation);
        return result;
    }
}
