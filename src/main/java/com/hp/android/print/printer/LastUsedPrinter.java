package com.hp.android.print.printer;

import android.os.Bundle;

import com.hp.android.print.utils.IntentUtils;
import com.hp.android.print.utils.Log;
import com.hp.android.print.utils.UiUtils;
import com.hp.eprint.cloud.data.printer.CloudPrinter;
import com.hp.eprint.local.data.printer.LocalPrinter;
import com.hp.eprint.ppl.data.service.Service;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A simple *serializable* entity whose job it is to maintain the user's last known used printer.
 */
@Root(name = "LastUsedPrinter", strict = false)
public class LastUsedPrinter {
  private static final String TAG = LastUsedPrinter.class.getName();

  /**
   * These defaults apply only when the framework builds an instance for deserialization. Both
   * constructors below clear all three fields.
   */
  @Element(name = "LocalPrinter", required = false)
  private LocalPrinter mLocalPrinter = new LocalPrinter();

  @Element(name = "CloudPrinter", required = false)
  private CloudPrinter mCloudPrinter = new CloudPrinter();

  @Element(name = "PplService", required = false)
  private Service mPplService = new Service();

  /**
   * At most one of the three fields is set, chosen by the bundle's category. A bundle with none of
   * these categories, or a null one from the no-argument constructor, leaves the object empty.
   */
  public LastUsedPrinter(Bundle intentPrinter) {
    Log.d(TAG, "Creating with printer: " + UiUtils.bundleToString(intentPrinter));
    mLocalPrinter = null;
    mCloudPrinter = null;
    mPplService = null;
    
    if (IntentUtils.isCategory(intentPrinter, "com.hpeprint.intent.category.LOCAL")) {
      mLocalPrinter = new LocalPrinter(intentPrinter);
      Log.d(TAG, "Local Printer created: " + mLocalPrinter);
    } else if (IntentUtils.isCategory(intentPrinter, "com.hpeprint.intent.category.CLOUD")) {
      mCloudPrinter = new CloudPrinter(intentPrinter);
      Log.d(TAG, "Cloud Printer created: " + mCloudPrinter);
    } else if (IntentUtils.isCategory(intentPrinter, "com.hpeprint.intent.category.PPL")) {
      mPplService = new Service(intentPrinter);
      // The log text says Cloud Printer, but this branch builds a PPL service.
      Log.d(TAG, "Cloud Printer created: " + mPplService);
    }
  }

  /**
   * The convenience constructor in case we construct first then fill in.
   */
  public LastUsedPrinter() {
    this(null);
  }

  /**
   * Retrieve the printer maintained by the internally defined {@code LastUsedPrinter}.
   * 
   * @return The last known printer. This is null if an appropriate printer was not found.
   */
  public Object getLastUsedPrinter() {
    // Only one field is ever set through the constructor or setters, but deserialized data could
    // fill more than one. The local, cloud, PPL order then decides which one is returned.
    Object lastPrinter;

    // Prioritize them in the order: local, cloud, ppl.
    if (mLocalPrinter != null) {
      Log.d(TAG, "Retrieving a local printer");
      lastPrinter = mLocalPrinter;
    } else if (mCloudPrinter != null) {
      Log.d(TAG, "Retrieving a cloud printer");
      lastPrinter = mCloudPrinter;
    } else if (mPplService != null) {
      Log.d(TAG, "Retrieving a PPL service");
      lastPrinter = mPplService;
    } else {
      Log.d(TAG, "Retrieving no printer");
      lastPrinter = null;
    }
    return lastPrinter;
  }

  /**
   * Set a local printer.
   * 
   * @param printer
   *          A local printer to set.
   */
  public void setLocalPrinter(LocalPrinter printer) {
    // Each setter clears the other two fields, which keeps at most one printer kind stored.
    // Passing null clears all three.
    mLocalPrinter = printer;
    mCloudPrinter = null;
    mPplService = null;
  }

  /**
   * Retrieve a local printer (if exists).
   * 
   * @return A local printer if set.
   */
  public LocalPrinter getLocalPrinter() {
    return mLocalPrinter;
  }
  
  /**
   * Set a cloud printer.
   * 
   * @param printer
   *          A cloud printer.
   */
  public void setCloudPrinter(CloudPrinter printer) {
    mLocalPrinter = null;
    mCloudPrinter = printer;
    mPplService = null;
  }

  /**
   * Retrieve a cloud printer (if exists).
   * 
   * @return A cloud service printer if set.
   */
  public CloudPrinter getCloudPrinter() {
    return mCloudPrinter;
  }

  /**
   * Set a PPL service.
   * 
   * @param printer
   *          A PPL service an android user can print to.
   */
  public void setPplService(Service printer) {
    mLocalPrinter = null;
    mCloudPrinter = null;
    mPplService = printer;
  }

  /**
   * Retrieve a PPL service (if exists).
   * 
   * @return A PPL service if set.
   */
  public Service getPplService() {
    return mPplService;
  }

  public boolean isLocal() {
    return (mLocalPrinter != null);
  }
  
  public boolean isCloud() {
    return (mCloudPrinter != null);
  }

  public boolean isPpl() {
    return (mPplService != null);
  }
}
