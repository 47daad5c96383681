/*
 * Keeps the saved cloud printers as an XML-mapped list under a required CloudPrinters element. It
 * offers lookup by position or URI, iteration, and conversion to intent bundles. Only add keeps
 * entries unique by email address, because it first removes any equal printer.
 */
package com.hp.eprint.cloud.data.printer;

import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root( name = "CloudPrinterList" )
public class CloudPrinterList implements Iterable<CloudPrinter> {
	@ElementList( name = "CloudPrinters" )
	private List<CloudPrinter> mPrinters;

	public CloudPrinterList() {
		mPrinters = new ArrayList<CloudPrinter>();
	}

	/**
	 * Stores the given list itself, so later changes through either reference are shared.
	 */
	public CloudPrinterList(List<CloudPrinter> ins) {
		mPrinters = ins;
	}

	/**
	 * Re-adding a known printer moves it to the end with a fresh last-used time. A printer with no
	 * email matches no entry, so each add of one appends.
	 */
	public void add(CloudPrinter printer) {
		// Remove existing printer with same email address if found
		remove( printer );
		printer.setLastTimeUsed(System.currentTimeMillis());
		mPrinters.add( printer );
	}

	public CloudPrinter find(Uri uri) {
		for (CloudPrinter printer : mPrinters) {
			if (printer.getUri().equals( uri )) {
				return printer;
			}
		}
		return null;
	}

	public CloudPrinter get( int position ) {
		return mPrinters.get( position );
	}

	public CloudPrinter get( Uri uri ) {
		return find(uri);
	}

	public List<CloudPrinter> getAll() {
		return mPrinters;
	}

	@Override
	public Iterator<CloudPrinter> iterator() {
		return mPrinters.iterator();
	}

	/**
	 * Removes only the first entry that CloudPrinter.equals matches, which means the first entry
	 * with the same non-null email.
	 */
	public void remove( CloudPrinter printer ) {
		for ( int i = 0; i < mPrinters.size(); ++i ) {
			if ( mPrinters.get( i ).equals( printer ) ) {
				mPrinters.remove(i);
				break;
			}
		}
	}

	public List<Bundle> getIntentBundles() {
		List<Bundle> bundles = new ArrayList<Bundle>();
		for (CloudPrinter printer : mPrinters) {
			bundles.add(printer.getIntentBundle());
		}
		return bundles;
	}

	public int size() {
		return mPrinters.size();
	}
}
