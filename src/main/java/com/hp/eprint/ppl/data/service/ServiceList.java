/*
 * Holds an ordered, XML-mapped list of Service entries that are matched by URI. add drops any
 * entry with the same URI, then appends the new one stamped with the current time, so entries run
 * from least to most recently added. remove and find scan the list linearly by URI, and
 * getIntentBundles turns each entry into a Bundle in list order.
 */
package com.hp.eprint.ppl.data.service;

import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "ServiceList")
public class ServiceList implements Iterable<Service> {

    /**
     * Simple XML maps this to the "Services" element list; the no-argument constructor starts it
     * as an empty ArrayList.
     */
    @ElementList(name = "Services")
    private List<Service> mServices;

    public ServiceList() {
        this(new ArrayList<Service>());
    }

    /**
     * Keeps the given list itself rather than a copy, so later add and remove calls also change
     * the caller's list.
     */
    public ServiceList(List<Service> printers) {
        mServices = printers;
    }

    public List<Service> getAll() {
        return mServices;
    }

    public Service get(int location) {
        return mServices.get(location);
    }

    /**
     * Removing by URI first keeps a single entry for that URI from this call on. For example,
     * adding a service whose URI sits at index 0 of three entries drops that entry and appends the
     * new object at index 2.
     */
    public void add(Service service) {
        remove(service.getUri());
        service.setLastTimeUsed(System.currentTimeMillis());
        mServices.add(service);
    }

    /**
     * Stops after the first match, so only one entry is removed; a URI that is not present leaves
     * the list unchanged.
     */
    public void remove(Uri uri) {
        for (int index = 0; index < mServices.size(); index++) {
            if (uri.equals(mServices.get(index).getUri())) {
                mServices.remove(index);
                break;
            }
        }
    }

    public List<Bundle> getIntentBundles() {
        return getIntentBundles(mServices);
    }

    public static List<Bundle> getIntentBundles(List<Service> services) {
        ArrayList<Bundle> bundles = new ArrayList<Bundle>();

        for (Service s : services) {
            bundles.add(s.getIntentBundle());
        }

        return bundles;
    }

    public int size() {
        return mServices.size();
    }

    @Override
    public Iterator<Service> iterator() {
        return mServices.iterator();
    }

    /**
     * Returns the first entry whose URI equals uri, or null when none does.
     */
    public Service find(Uri uri) {
        for (Service service : mServices) {
            if (service.getUri().equals(uri)) {
                return service;
            }
        }

        return null;
    }
}
