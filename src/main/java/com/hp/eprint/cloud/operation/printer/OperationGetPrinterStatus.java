/*
 * Issues a body-less GET for a printer's status by placing the stored id between fixed path parts.
 * Id p1 gives /devices/printers/p1/status/, and a null id appears as the text null.
 */
package com.hp.eprint.cloud.operation.printer;

import com.hp.eprint.remote.HttpMethod;
import com.hp.eprint.remote.OperationInfo;

import org.apache.http.HttpEntity;

/**
 * Operation to get the status of a printer
 * */
public class OperationGetPrinterStatus implements OperationInfo
{
   private String mId;

   public OperationGetPrinterStatus(String aId)
   {
      mId = aId;
   }

   @Override
   public String getUrl()
   {
      return "/devices/printers/" + mId + "/status/";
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
