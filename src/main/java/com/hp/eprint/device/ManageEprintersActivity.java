/*
 * Acts only as a trampoline: PrintersActivityChooser picks which activity class to start, and this
 * screen starts it and closes.
 */
package com.hp.eprint.device;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.hp.android.print.printer.PrintersActivityChooser;

/**
 * Management of the signed-in user's ePrint printers: opens the printers screen the program uses
 * on this device and steps out of the way.
 */
public class ManageEprintersActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, new PrintersActivityChooser(this).getPrintersActivityClass()));
        // Finishing at once drops this empty screen from the back stack, so Back does not return
        // to it.
        finish();
    }
}
