/*
 * Issues a GET against whatever link it was built with, taking the stored URL and null body
 * unchanged from OperationDoByLink.
 */
package com.hp.eprint.cloud.operation.common;

import com.hp.eprint.remote.HttpMethod;
import com.hp.eprint.remote.OperationInfo;

/**
 * Generic operation to perform using provided link
 * */
public class OperationGetInfoByLink extends OperationDoByLink implements OperationInfo
{

   public OperationGetInfoByLink(String aUrl)
   {
      super(aUrl);
   }

   @Override
   public HttpMethod getMethod()
   {
      return HttpMethod.GET;
   }

}
