/*
 * Fetches one printer by GET, resolving its id from an Android Uri at construction and building
 * the path from that id.
 */
package com.hp.eprint.cloud.operation.printer;

import android.net.Uri;

import com.hp.eprint.cloud.data.printer.CloudPrinter;
import com.hp.eprint.remote.HttpMethod;
import com.hp.eprint.remote.OperationInfo;

import org.apache.http.HttpEntity;

/**
 * Operation to get a printer identified by its uri
 * */
public class OperationGetPrinterByUri implements OperationInfo
{
   private String mId;

   public OperationGetPrinterByUri(Uri aPrinterUri)
   {
      // The id is extracted once here and the Uri is not kept. Every getUrl call reuses mId.
      mId = CloudPrinter.getId(aPrinterUri);
   }

   @Override
   public String getUrl()
   {
      return "/devices/printers/" + mId + "/";
   }

   @Override
   public HttpMethod getMethod()
   {
      return HttpMethod.GET;
   }

   @Override
   public HttpEntity getEntity()
   {
      return null;
   }
}
