/*
 * Looks up a printer by e-mail address through a body-less GET whose query value comes from the
 * constructor argument.
 */
package com.hp.eprint.cloud.operation.printer;

import com.hp.eprint.remote.HttpMethod;
import com.hp.eprint.remote.OperationInfo;

import org.apache.http.HttpEntity;

/**
 * Operation to get a printer
 * using its email address.
 */
public class OperationGetPrinterByEmail implements OperationInfo
{
   private String mEmailAddress;

   public OperationGetPrinterByEmail(String aEmailAddress)
   {
      mEmailAddress = aEmailAddress;
   }

   @Override
   public String getUrl()
   {
      return "/devices/printers/?emailid=" + mEmailAddress;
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
