/*
 * Serializable base that exposes a printer's serial ID and MAC addresses.
 */
package com.hp.android.print.printer;

import java.io.Serializable;
import java.util.List;

public abstract class PrinterInfo implements Serializable {

    public abstract String getSerialID();

    public abstract List<String> getMacAddress();
}
