/*
 * An empty public class with no fields or methods.
 */
package com.hp.android.print.preview;

public class SendPrintJobTimeTask {
}
