/*
 * PUTs document bytes to a caller-given sink URI. The URI is returned unchanged as the URL, unlike
 * the fixed paths of the other operations, and the bytes are wrapped in a new entity per call.
 */
package com.hp.eprint.cloud.operation.job;

import com.hp.eprint.remote.HttpMethod;
import com.hp.eprint.remote.OperationInfo;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;

public class OperationUploadJobData implements OperationInfo
{
   private String mDataSinkUri;
   private byte[] mJobDocumentData;

   public OperationUploadJobData(String aDataSinkUri, byte[] aJobDocumentData)
   {
      mDataSinkUri = aDataSinkUri;
      mJobDocumentData = aJobDocumentData;
   }

   @Override
   public String getUrl()
   {
      return mDataSinkUri;
   }

   @Override
   public HttpMethod getMethod()
   {
      return HttpMethod.PUT;
   }

   @Override
   public HttpEntity getEntity()
   {
      return new ByteArrayEntity(mJobDocumentData);
   }
}
