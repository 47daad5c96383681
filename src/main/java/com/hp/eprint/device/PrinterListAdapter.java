/*
 * ArrayAdapter shows each item's toString in a one-line text row, so Printer.toString decides the
 * label, and the given list backs the adapter.
 */
package com.hp.eprint.device;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * The printers found on Wi-Fi, one line each (name or model).
 */
class PrinterListAdapter extends ArrayAdapter<Printer> {

    PrinterListAdapter(Context context, List<Printer> printers) {
        super(context, android.R.layout.simple_list_item_1, printers);
    }
}
