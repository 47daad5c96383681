/*
 * Issues a body-less GET for the documents of one print job by splicing the stored id into the
 * path. For id 42 the URL is /jobs/printjobs/42/documents.
 */
package com.hp.eprint.cloud.operation.job;

import com.hp.eprint.remote.HttpMethod;
import com.hp.eprint.remote.OperationInfo;

import org.apache.http.HttpEntity;

public class OperationGetPrintJobDocuments implements OperationInfo
{
   private String mJobId;

   public OperationGetPrintJobDocuments(String aJobId)
   {
      mJobId = aJobId;
   }

   @Override
   public String getUrl()
   {
      return "/jobs/printjobs/" + mJobId + "/documents";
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
