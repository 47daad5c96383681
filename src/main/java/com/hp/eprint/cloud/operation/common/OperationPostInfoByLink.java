/*
 * Sends a POST to a caller-supplied link, optionally with a byte payload. The one-argument
 * constructor delegates with a null payload, which getEntity reports as no body.
 */
package com.hp.eprint.cloud.operation.common;

import com.hp.eprint.remote.HttpMethod;
import com.hp.eprint.remote.OperationInfo;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;

/**
 * Generic operation to perform using provided link
 * */
public class OperationPostInfoByLink extends OperationDoByLink implements OperationInfo
{

   private byte[] mPayload;

   public OperationPostInfoByLink(String aUrl)
   {
      this(aUrl, null);
   }

   public OperationPostInfoByLink(String aUrl, byte[] aPayload)
   {
      super(aUrl);
      mPayload = aPayload;
   }

   @Override
   public HttpMethod getMethod()
   {
      return HttpMethod.POST;
   }

   @Override
   public HttpEntity getEntity()
   {
      // A non-null but empty array still yields an entity, one of length zero, rather than null.
      return mPayload != null ? new ByteArrayEntity(mPayload) : null;
   }

}
