/*
 * Builds the CombinedPrinter that the picker tests use for a print location. It is a PPL-category
 * printer bundle whose nested traits carry its directory, as a serialized Directory with one
 * disclaimer and a display policy the caller chooses. The traits also hold a distance,
 * coordinates, one street address line and an address title.
 */
package com.hp.android.print.printer;

import android.net.Uri;
import android.os.Bundle;

import com.hp.android.print.printer.manager.CombinedPrinter;
import com.hp.eprint.ppl.data.directory.Directory;
import com.hp.eprint.ppl.data.service.Service;

import java.util.ArrayList;

/** Test support: a print location as the print location discovery hands it on, in its bundle. */
final class PrintLocations {

    /**
     * No instances; only the static factory is used.
     */
    private PrintLocations() {
    }

    /** A service of the directory "Copy shops" with its address and the directory's terms of use. */
    static CombinedPrinter harbourPrint(String disclaimerPolicy) {
        // The directory's single disclaimer, a title and a text, is one bundle in a list.
        Bundle terms = new Bundle();
        terms.putString(Directory.EXTRA_PPL_DIRECTORY_DISCLAIMER_TITLE, "Terms of use");
        terms.putString(Directory.EXTRA_PPL_DIRECTORY_DISCLAIMER_TEXT, "Documents are kept for 24 hours.");
        ArrayList<Bundle> disclaimers = new ArrayList<Bundle>();
        disclaimers.add(terms);
        Bundle directory = new Bundle();
        directory.putString(Directory.EXTRA_PPL_DIRECTORY_ID, "7");
        directory.putString(Directory.EXTRA_PPL_DIRECTORY_NAME, "Copy shops");
        directory.putParcelableArrayList(Directory.EXTRA_PPL_DIRECTORY_DISCLAIMERS, disclaimers);
        // The display policy comes from the caller and is the only value that differs between
        // printers built here.
        directory.putString(Directory.EXTRA_PPL_DIRECTORY_DISCLAIMERS_DISPLAY_POLICY, disclaimerPolicy);

        Bundle street = new Bundle();
        // Each address line is a bundle of a label key and its content; this one is labelled as
        // the street.
        street.putString(Service.EXTRA_PPL_SERVICE_ADDRESS_INFO_LABEL, Service.EXTRA_PPL_SERVICE_ADDRESS_LABEL_STREET);
        street.putString(Service.EXTRA_PPL_SERVICE_ADDRESS_INFO_CONTENT, "4 Pier Road");
        ArrayList<Bundle> address = new ArrayList<Bundle>();
        address.add(street);
        Bundle traits = new Bundle();
        // The directory id is stored both as a plain string and inside the Directory object, and
        // both hold the same id.
        traits.putString("DIRECTORY_ID", "7");
        traits.putSerializable(Service.SERVICE_DIRECTORY_OBJECT, new Directory(directory));
        traits.putString(Service.EXTRA_PPL_SERVICE_DISTANCE, "1.5");
        traits.putString(Service.EXTRA_PPL_SERVICE_LATITUDE, "45.4");
        traits.putString(Service.EXTRA_PPL_SERVICE_LONGITUDE, "-73.5");
        traits.putParcelableArrayList(Service.EXTRA_PPL_SERVICE_ADDRESS_INFO, address);
        traits.putString(Service.EXTRA_PPL_SERVICE_ADDRESS_TITLE, "At the harbour");

        Bundle printer = new Bundle();
        printer.putString("org.ralvino.intent.extra.PRINTER_CATEGORY", "com.hpeprint.intent.category.PPL");
        // The printer URI begins with the same directory id used in the traits.
        printer.putParcelable("org.ralvino.intent.extra.PRINTER", Uri.parse("ppl://7-22"));
        printer.putString("org.ralvino.intent.extra.PRINTER_MODEL", "Harbour Print");
        printer.putString("org.ralvino.intent.extra.PRINTER_NET_NAME", "Harbour Print, pier 4");
        printer.putBundle("com.hpeprint.intent.extra.PRINTER_BUNDLE", traits);
        // The CombinedPrinter is made straight from the bundle, as discovery hands it on.
        return new CombinedPrinter(printer);
    }
}
