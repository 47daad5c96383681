/*
 * Sends a PUT to a caller-supplied link with an optional byte payload. The short constructor
 * passes null, and getEntity then reports no body rather than an empty entity.
 */
package com.hp.eprint.cloud.operation.common;

import com.hp.eprint.remote.HttpMethod;
import com.hp.eprint.remote.OperationInfo;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;

/**
 * Generic operation to perform using provided link
 * */
public class OperationPutInfoByLink extends OperationDoByLink implements OperationInfo
{

   private byte[] mPayload;

   public OperationPutInfoByLink(String aUrl)
   {
      this(aUrl, null);
   }

   public OperationPutInfoByLink(String aUrl, byte[] aPayload)
   {
      super(aUrl);
      mPayload = aPayload;
   }

   @Override
   public HttpMethod getMethod()
   {
      return HttpMethod.PUT;
   }

   @Override
   public HttpEntity getEntity()
   {
      return mPayload != null ? new ByteArrayEntity(mPayload) : null;
   }

}
