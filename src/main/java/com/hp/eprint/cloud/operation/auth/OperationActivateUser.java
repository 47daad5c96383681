/*
 * Describes a POST to the token-access path with no request body, exposing only the URL, method
 * and entity getters that OperationInfo callers read.
 */
package com.hp.eprint.cloud.operation.auth;

import com.hp.eprint.remote.HttpMethod;
import com.hp.eprint.remote.OperationInfo;

import org.apache.http.HttpEntity;

/**
 * Operation to request an access token from the auth service
 * */
public class OperationActivateUser implements OperationInfo
{
   @Override
   public String getUrl()
   {
      return "/tokens/access";
   }

   @Override
   public HttpMethod getMethod()
   {
      return HttpMethod.POST;
   }

   @Override
   public HttpEntity getEntity()
   {
      return null;
   }
}
