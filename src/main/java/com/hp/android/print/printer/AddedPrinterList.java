/*
 * Keeps the printers the user added by hand in two lists, one local and one cloud. Simple XML
 * writes them as the LocalPrinters and CloudPrinters elements under an AddedPrinterList root.
 * Callers load it from ObjectStorage, check membership through getPrinters, edit the lists
 * returned by the getters in place and then store it back.
 */
package com.hp.android.print.printer;

import com.hp.android.print.printer.manager.PrintCategory;
import com.hp.eprint.cloud.data.printer.CloudPrinter;
import com.hp.eprint.cloud.data.printer.CloudPrinterList;
import com.hp.eprint.local.data.printer.LocalPrinter;
import com.hp.eprint.local.data.printer.LocalPrinterList;

import java.util.Collections;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "AddedPrinterList", strict = false)
public class AddedPrinterList
{
  @Element(name = "LocalPrinters")
  private LocalPrinterList mLocalPrinters = new LocalPrinterList();

  @Element(name = "CloudPrinters")
  private CloudPrinterList mCloudPrinters = new CloudPrinterList();

  public AddedPrinterList()
  {
  }

  public void addCloudPrinter(CloudPrinter printer)
  {
    mCloudPrinters.add(printer);
  }

  public void addLocalPrinter(LocalPrinter printer)
  {
    mLocalPrinters.add(printer);
  }

  public CloudPrinterList getCloudPrinterList()
  {
    return mCloudPrinters;
  }

  public List<CloudPrinter> getCloudPrinters()
  {
    return mCloudPrinters.getAll();
  }

  public LocalPrinterList getLocalPrinterList()
  {
    return mLocalPrinters;
  }

  public List<LocalPrinter> getLocalPrinters()
  {
    return mLocalPrinters.getAll();
  }

  /**
   * Only LOCAL and CLOUD map to a stored list. Any other category, such as WIFIP2P, gets an empty
   * list, so callers can call contains on the result without a null check.
   */
  @SuppressWarnings("unchecked")
  public List<? extends Printer> getPrinters(PrintCategory category)
  {
    List<? extends Printer> printers;

    if (category == PrintCategory.LOCAL)
    {
      printers = getLocalPrinters();
    }
    else
    if (category == PrintCategory.CLOUD)
    {
      printers = getCloudPrinters();
    }
    else
    {
      printers = Collections.emptyList();
    }

    return printers;
  }

  public boolean isEmpty()
  {
    return (size() == 0);
  }

  /**
   * The sum of both lists, so isEmpty is true only when neither list holds a printer.
   */
  public int size()
  {
    return mLocalPrinters.size() + mCloudPrinters.size();
  }
}
