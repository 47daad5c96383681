package com.hp.android.print;

import android.os.Binder;

/**
 * The binder the print service hands to the screens that bind to control its printing
 * (service.PrintService's print binder).
 */
public abstract class PrintDialogFactory extends Binder {
}
