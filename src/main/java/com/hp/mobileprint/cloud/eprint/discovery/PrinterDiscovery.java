/*
 * Asks a cloud service which printers an authenticated session can use and reports each one over a
 * reply channel. discoverWhiteListed starts the work. fetchPrinterList makes one GET on the
 * printer list, parsePrinterList makes a further GET for each PrinterReference link, and
 * parseDeviceInfo reads the email address and make-and-model from each detail document. Results,
 * and HTTP statuses of 400 or above, go out as Intents wrapped in Messages on the shared
 * ReplyChannel. IOException and XML parse failures are only logged or printed.
 */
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

public class PrinterDiscovery
{
  /**
   * Receives every Message this class sends; a RemoteException from send is printed and dropped.
   */
  private ReplyChannel replyMessenger;
  /**
   * Session sent with every request; when null, discoverWhiteListed does nothing.
   */
  private AuthSession printerSession;

  public PrinterDiscovery(ReplyChannel replyMessenger, AuthSession printerSession)
  {
    this.replyMessenger = replyMessenger;
    this.printerSession = printerSession;
  }

  /**
   * Reports one printer from its detail document; throws XmlPullParserException when XmlUtils
   * cannot produce a Document.
   */
  private void parseDeviceInfo(CloudResponse response)
    throws XmlPullParserException
  {
    Document document = XmlUtils.parseDocument(response.getStream());
    if (document == null)
      throw new XmlPullParserException("Invalid XML");
    Element root = document.getDocumentElement();
    Element emailElement = XmlUtils.findElement(root, "EmailAddress");
    String emailAddress;
    // A missing element, or an empty one such as <EmailAddress/>, yields "" rather than null, so
    // the broadcast always carries strings.
    if ((emailElement != null) && (emailElement.getFirstChild() != null))
      emailAddress = emailElement.getFirstChild().getNodeValue();
    else
      emailAddress = "";
    Log.d("PRINT_LIB", "EmailAddress: " + emailAddress);
    Element makeAndModelElement = XmlUtils.findElement(root, "PrinterMakeAndModel");
    String makeAndModel;
    if ((makeAndModelElement != null) && (makeAndModelElement.getFirstChild() != null))
      makeAndModel = makeAndModelElement.getFirstChild().getNodeValue();
    else
      makeAndModel = "";
    Log.d("PRINT_LIB", "PrinterMakeAndModel: " + makeAndModel);
    // The email address is passed as the device address and the make-and-model as the device name.
    broadcastDeviceResolved(emailAddress, makeAndModel);
  }

  /**
   * Walks every PrinterReference element and skips any without a Link child. An IOException for
   * one printer is logged and the loop moves on, but an XmlPullParserException from
   * parseDeviceInfo propagates and ends the whole loop.
   */
  private void parsePrinterList(AuthSession session, CloudResponse response, CloudRequester requester)
    throws XmlPullParserException
  {
    Document document = XmlUtils.parseDocument(response.getStream());
    if (document == null)
      throw new XmlPullParserException("Invalid XML");
    Element root = document.getDocumentElement();
    Iterator printerReferences = XmlUtils.findElements(root, "PrinterReference").iterator();
    Log.d("PRINT_LIB", "# -------------");
    while (true)
    {
      if (!printerReferences.hasNext())
        return;
      Element printerReference = (Element)printerReferences.next();
      Element link = XmlUtils.findElement(printerReference, "Link");
      if (link != null)
      {
        String href = link.getAttribute("href");
        try
        {
          // The href is appended to BASE_URL unchanged; for example, an href of "/p/1" requests
          // BASE_URL + "/p/1".
          CloudResponse printerResponse = requester.get(session, CloudConstants.BASE_URL + href, null);
          // An error status sends an error message for this printer only; the remaining references
          // are still fetched.
          if (printerResponse.getStatusCode() >= 400)
            broadcastError(printerResponse.getMessage());
          else
            parseDeviceInfo(printerResponse);
          printerResponse.close();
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
   * The list response is closed only after parsePrinterList has read its stream.
   */
  private void fetchPrinterList(AuthSession session, CloudRequester requester)
    throws IOException, XmlPullParserException
  {
    CloudResponse response = requester.get(session, CloudConstants.PRINTERS_URL, null);
    if (response.getStatusCode() >= 400)
    {
      broadcastError(response.getMessage());
      response.close();
    }
    else
    {
      parsePrinterList(session, response, requester);
      response.close();
    }
  }

  /**
   * The outgoing Intent carries only the fixed "eprint-cloud-error" code; the server's message is
   * only logged.
   */
  private void broadcastError(String errorMessage)
  {
    Intent intent = new Intent("org.ralvino.intent.ACTION_RETURN_PRINT_ERROR");
    intent.putExtra("print-error", "eprint-cloud-error");
    Log.d("PRINT_LIB", "eprint discovery Error: " + errorMessage);
    try
    {
      // The what value is always 0, so receivers must tell results from errors by the Intent
      // action.
      Message message = Message.obtain(null, 0, intent);
      this.replyMessenger.send(message);
    }
    catch (RemoteException ex)
    {
      ex.printStackTrace();
    }
  }

  private void broadcastDeviceResolved(String deviceAddress, String deviceName)
  {
    Intent intent = new Intent("org.ralvino.intent.ACTION_RETURN_DEVICE_RESOLVED");
    intent.putExtra("device.discovery.device_name", deviceName);
    intent.putExtra("device.discovery.device_address", deviceAddress);
    Log.d("PRINT_LIB", "eprint printer found. firing intent: " + deviceAddress);
    try
    {
      Message message = Message.obtain(null, 0, intent);
      this.replyMessenger.send(message);
    }
    catch (RemoteException ex)
    {
      ex.printStackTrace();
    }
  }

  /**
   * Public entry point; exceptions are printed rather than rethrown, so callers only learn of
   * failures through error messages for HTTP statuses.
   */
  public void discoverWhiteListed(CloudRequester requester)
  {
    Log.d("PRINT_LIB", "Enter discoverWhiteListed");
    if ((this.printerSession != null) && (requester != null))
      try
      {
        fetchPrinterList(this.printerSession, requester);
      }
      catch (IOException ex)
      {
        ex.printStackTrace();
      }
      catch (XmlPullParserException ex)
      {
        ex.printStackTrace();
      }
  }
}
