/*
 * Wraps caller-supplied bytes as the body of a POST to the temporary-token path. The bytes are
 * stored at construction and wrapped in a new entity on each getEntity call.
 */
package com.hp.eprint.cloud.operation.auth;

import com.hp.eprint.remote.HttpMethod;
import com.hp.eprint.remote.OperationInfo;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;

/**
 * Operation to request activation code from the auth service
 * */
public class OperationRequestActivationCode implements OperationInfo
{
   private byte[] mRequestData;

   public OperationRequestActivationCode(byte[] aRequestData)
   {
      // The caller's array is stored without copying, so changes made to it before sending reach
      // the body.
      mRequestData = aRequestData;
   }

   @Override
   public String getUrl()
   {
      return "/tokens/temp";
   }

   @Override
   public HttpMethod getMethod()
   {
      return HttpMethod.POST;
   }

   @Override
   public HttpEntity getEntity()
   {
      return new ByteArrayEntity(mRequestData);
   }
}
