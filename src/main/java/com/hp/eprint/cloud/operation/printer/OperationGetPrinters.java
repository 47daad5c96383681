/*
 * Describes a body-less GET of the printer-list path. Unlike the single-printer operations, it
 * takes no id and keeps no state.
 */
package com.hp.eprint.cloud.operation.printer;

import com.hp.eprint.remote.HttpMethod;
import com.hp.eprint.remote.OperationInfo;

import org.apache.http.HttpEntity;

/**
 * Operation to get the list of printers
 * */
public class OperationGetPrinters implements OperationInfo
{
   @Override
   public String getUrl()
   {
      return "/devices/printers";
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
