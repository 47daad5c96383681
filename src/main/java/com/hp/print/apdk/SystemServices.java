/*
 * Java side of a native printer-services object. It loads the bsnmp, bsnmptools and apdk libraries
 * once and keeps the native handle in nativeInstance. Status, model and device-ID queries go
 * through native methods, while busy waits and status display are forwarded to the UserInterface,
 * which the constructor requires to be non-null.
 */
package com.hp.print.apdk;

public abstract class SystemServices
{
  private static boolean mustLoadLib = true;

  static 
    {
        loadNativeLibraries();
        nativeInitialize();
    }

  protected SystemServices(UserInterface userInterface) {
    if (userInterface == null) {
      throw new IllegalArgumentException("null UserInterface");
    }
    this.userInterface = userInterface;
  }

  static void loadNativeLibraries()
  {
    // The flag makes any later call, such as one from a subclass initializer, load nothing
    // further.
    if (mustLoadLib) {
	   System.loadLibrary("bsnmp");
	   System.loadLibrary("bsnmptools");
	   System.loadLibrary("apdk");
	   mustLoadLib = false;
    }
  }

  public final int busyWait(int msec)
  {
    return this.userInterface.busyWait(msec);
  }

  public final void displayPrinterStatus(int code)
  {
    this.userInterface.displayPrinterStatus(code);
  }

  protected long nativeInstance = 0L;

  protected UserInterface userInterface = null;

  private String strDeviceID = null;

  private String strModel = null;

  private static native void nativeInitialize();

  public final native int getConstructorError();

  public final native String readDeviceID(boolean paramBoolean);

  private native void finalizeNative();

  @Override
  protected void finalize()
  {
    // Releases the native side when the object is garbage collected.
    finalizeNative();
  }

  public final native int getStatusInfo();

  public final native String printerModel();

  public final native boolean printerIsAlive();
}
