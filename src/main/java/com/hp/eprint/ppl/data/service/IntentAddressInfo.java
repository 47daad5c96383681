/*
 * Carries the address lines of a service between Bundle form and an object that Simple XML can
 * write. It is built either from XML or from a list of bundles, each holding a label and a content
 * under Service's keys. Lines can then be looked up by label, or written back into an intent
 * bundle by fillAddressInfo().
 */
package com.hp.eprint.ppl.data.service;

import android.os.Bundle;

import java.io.Serializable;
import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The address of a service as it travels in an intent: a title and the labelled lines that
 * {@link Service} put in the bundle.
 */
@Root(strict = false)
public class IntentAddressInfo implements Serializable {

    /**
     * The bundle constructor leaves this null; it comes from setTitle() or from XML.
     */
    @Element(required = false)
    private String mTitle;

    /**
     * Starts empty, so a new object always has a list to add to and iterate.
     */
    @ElementList(required = false)
    private ArrayList<IntentAddressInfoEntry> mEntries = new ArrayList<IntentAddressInfoEntry>();

    /**
     * No-argument constructor, used when the object is built from XML.
     */
    public IntentAddressInfo() {
    }

    public IntentAddressInfo(ArrayList<Bundle> addressBundles) {
        // Bundles are read in order; a bundle missing either key gives an entry with null in that
        // place.
        for (Bundle b : addressBundles) {
            mEntries.add(new IntentAddressInfoEntry(b.getString(Service.EXTRA_PPL_SERVICE_ADDRESS_INFO_LABEL),
                    b.getString(Service.EXTRA_PPL_SERVICE_ADDRESS_INFO_CONTENT)));
        }
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public ArrayList<IntentAddressInfoEntry> getEntries() {
        return mEntries;
    }

    /** The content of the line with the given label (any case), or null. */
    public String getInfo(String label) {
        for (IntentAddressInfoEntry entry : mEntries) {
            // The first match wins, so when labels repeat the later lines are never returned; a
            // null label argument matches nothing.
            if (entry.getLabel() != null && entry.getLabel().equalsIgnoreCase(label)) {
                return entry.getContent();
            }
        }
        return null;
    }

    /** Puts the title and the lines back into a bundle, as {@link Service} first wrote them. */
    public void fillAddressInfo(Bundle intentBundle) {
        // An empty title and an empty list are both left out, so readers of the bundle must allow
        // for absent keys.
        if (mTitle != null && mTitle.length() > 0) {
            intentBundle.putString(Service.EXTRA_PPL_SERVICE_ADDRESS_TITLE, mTitle);
        }
        if (mEntries.size() > 0) {
            ArrayList<Bundle> addressArray = new ArrayList<Bundle>();
            for (IntentAddressInfoEntry entry : mEntries) {
                Bundle b = new Bundle();
                b.putString(Service.EXTRA_PPL_SERVICE_ADDRESS_INFO_LABEL, entry.getLabel());
                b.putString(Service.EXTRA_PPL_SERVICE_ADDRESS_INFO_CONTENT, entry.getContent());
                addressArray.add(b);
            }
            // Each line is stored as a bundle with the same label and content keys, so the list
            // read back has the shape the bundle constructor takes.
            intentBundle.putParcelableArrayList(Service.EXTRA_PPL_SERVICE_ADDRESS_INFO, addressArray);
        }
    }
}
