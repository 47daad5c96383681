package com.hp.mobileprint.cloud.eprint.discovery;

import android.content.Intent;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.hp.mobileprint.cloud.eprint.oauth.AuthSession;
import com.hp.mobileprint.cloud.http.CloudConstants;
import com.hp.mobileprint.cloud.http.CloudRequester;
import com.hp.mobileprint.cloud.http.CloudResponse;
import com.hp.mobileprint.cloud.http.XmlUtils;
import com.hp.mobileprint.common.messaging.ReplyChannel;

import java.io.IOException;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Looks up the account's cloud printers and reports each one, or an error, to the caller through
 * the ReplyChannel as an Intent carried in a Message.
 */
public class PrinterDiscovery
{
  private ReplyChannel replyMessenger;
  private AuthSession printerSession;

  public PrinterDiscovery(ReplyChannel paramMessenger, AuthSession paramSession)
  {
    this.replyMessenger = paramMessenger;
    this.printerSession = paramSession;
  }

  /**
   * Reads one printer's detail document and always sends a device-resolved message; a missing
   * EmailAddress or PrinterMakeAndModel element becomes an empty string rather than stopping the
   * report.
   */
  private void parseDeviceInfo(CloudResponse paramCloudResponse)
    throws XmlPullParserException
  {
    Document localDocument = XmlUtils.parseDocument(paramCloudResponse.getStream());
    if (localDocument == null)
      throw new XmlPullParserException("Invalid XML");
    Element localElement1 = localDocument.getDocumentElement();
    Element localElement2 = XmlUtils.findElement(localElement1, "EmailAddress");
    String str1;
    if ((localElement2 != null) && (localElement2.getFirstChild() != null))
      str1 = localElement2.getFirstChild().getNodeValue();
    else
      str1 = "";
    String str2 = "PRINT_LIB";
    String str3 = "EmailAddress: " + str1;
    Log.d(str2, str3);
    Element localElement3 = XmlUtils.findElement(localElement1, "PrinterMakeAndModel");
    String str4;
    if ((localElement3 != null) && (localElement3.getFirstChild() != null))
      str4 = localElement3.getFirstChild().getNodeValue();
    else
      str4 = "";
    Log.d("PRINT_LIB", "PrinterMakeAndModel: " + str4);
    // The e-mail address is passed first and goes out as the device address, while the make and
    // model becomes the device name.
    broadcastDeviceResolved(str1, str4);
  }

  /**
   * Makes one extra request per PrinterReference that has a Link; a reference without a Link is
   * skipped but still gets a separator log line.
   */
  private void parsePrinterList(AuthSession paramAuthSession, CloudResponse paramCloudResponse, CloudRequester paramCloudRequester)
    throws XmlPullParserException
  {
    Document localDocument = XmlUtils.parseDocument(paramCloudResponse.getStream());
    if (localDocument == null)
      throw new XmlPullParserException("Invalid XML");
    Element localElement1 = localDocument.getDocumentElement();
    Iterator localIterator1 = XmlUtils.findElements(localElement1, "PrinterReference").iterator();
    Log.d("PRINT_LIB", "# -------------");
    while (true)
    {
      if (!localIterator1.hasNext())
        return;
      Element localElement2 = (Element)localIterator1.next();
      Element localElement3 = XmlUtils.findElement(localElement2, "Link");
      if (localElement3 != null)
      {
        String str = localElement3.getAttribute("href");
        try
        {
          // The href is appended to BASE_URL, so it is expected to be a path relative to that
          // base.
          CloudResponse localCloudResponse = paramCloudRequester.get(paramAuthSession, CloudConstants.BASE_URL + str, null);
          // A status of 400 or higher sends an error for this printer only; the loop goes on with
          // the remaining references.
          if (localCloudResponse.getStatusCode() >= 400)
            broadcastError(localCloudResponse.getMessage());
          else
            parseDeviceInfo(localCloudResponse);
          // The response is closed only if parsing succeeds, because an XmlPullParserException
          // from parseDeviceInfo is not caught here and leaves the whole loop.
          localCloudResponse.close();
        }
        catch (IOException ex)
        {
          Log.e("PRINT_LIB", "Could not get printer info", ex);
        }
      }
      Log.d("PRINT_LIB", "# -------------");
    }
  }

  /**
   * Any status of 400 or higher on the list request ends discovery after a single error message;
   * both paths close the response.
   */
  private void fetchPrinterList(AuthSession paramAuthSession, CloudRequester paramCloudRequester)
    throws IOException, XmlPullParserException
  {
    CloudResponse localCloudResponse = paramCloudRequester.get(paramAuthSession, CloudConstants.PRINTERS_URL, null);
    if (localCloudResponse.getStatusCode() >= 400)
    {
      broadcastError(localCloudResponse.getMessage());
      localCloudResponse.close();
    }
    else
    {
      parsePrinterList(paramAuthSession, localCloudResponse, paramCloudRequester);
      localCloudResponse.close();
    }
  }

  /**
   * The caller gets only the fixed "eprint-cloud-error" code; the server message is written to the
   * log and is not sent.
   */
  private void broadcastError(String paramString)
  {
    Intent localIntent = new Intent("org.ralvino.intent.ACTION_RETURN_PRINT_ERROR");
    localIntent.putExtra("print-error", "eprint-cloud-error");
    String str1 = "PRINT_LIB";
    String str2 = "eprint discovery Error: " + paramString;
    Log.d(str1, str2);
    try
    {
      // The what field is always 0, so the action string in the Intent is the only thing that
      // tells the message types apart.
      Message localMessage2 = Message.obtain(null, 0, localIntent);
      this.replyMessenger.send(localMessage2);
    }
    catch (RemoteException localRemoteException)
    {
      localRemoteException.printStackTrace();
    }
  }

  private void broadcastDeviceResolved(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent("org.ralvino.intent.ACTION_RETURN_DEVICE_RESOLVED");
    localIntent.putExtra("device.discovery.device_name", paramString2);
    localIntent.putExtra("device.discovery.device_address", paramString1);
    Log.d("PRINT_LIB", "eprint printer found. firing intent: " + paramString1);
    try
    {
      Message localMessage2 = Message.obtain(null, 0, localIntent);
      this.replyMessenger.send(localMessage2);
    }
    catch (RemoteException localRemoteException)
    {
      localRemoteException.printStackTrace();
    }
  }

  /**
   * This does nothing when either the session or the requester is null, and it never throws: all
   * failures are printed and swallowed.
   */
  public void discoverWhiteListed(CloudRequester paramCloudRequester)
  {
    Log.d("PRINT_LIB", "Enter discoverWhiteListed");
    if ((this.printerSession != null) && (paramCloudRequester != null))
      try
      {
        fetchPrinterList(this.printerSession, paramCloudRequester);
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
      catch (XmlPullParserException localXmlPullParserException)
      {
        localXmlPullParserException.printStackTrace();
      }
  }
}
