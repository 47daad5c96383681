/*
 * Describes a body-less GET of the fixed devices path. It holds no state, so one instance can
 * serve any number of requests.
 */
package com.hp.eprint.cloud.operation.printer;

import com.hp.eprint.remote.HttpMethod;
import com.hp.eprint.remote.OperationInfo;

import org.apache.http.HttpEntity;

/**
 * Operation to get the list of the user's devices
 * */
public class OperationGetDevices implements OperationInfo
{
   @Override
   public String getUrl()
   {
      return "/devices/";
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
