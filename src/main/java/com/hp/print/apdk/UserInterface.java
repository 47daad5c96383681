/*
 * Callbacks through which SystemServices waits and reports printer status codes.
 */
package com.hp.print.apdk;

public abstract interface UserInterface
{
  public abstract int busyWait(int msec);

  public abstract void displayPrinterStatus(int status);
}
