/*
 * Builds a POST that creates a job, picking the collection path from the class token passed in.
 * The job bytes become the body, wrapped anew on each getEntity call.
 */
package com.hp.eprint.cloud.operation.job;

import com.hp.eprint.cloud.data.job.PrintJob;
import com.hp.eprint.cloud.data.job.RenderJob;
import com.hp.eprint.remote.HttpMethod;
import com.hp.eprint.remote.OperationInfo;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;

public class OperationCreateJob implements OperationInfo
{
   private byte[] mJobData;
   private String mUrl;

   public <T> OperationCreateJob(byte[] aJobRequestData, Class<T> aClazz)
   {
      mJobData = aJobRequestData;

      // Classes are compared by identity, so a subclass of PrintJob or RenderJob, or any other
      // class, matches neither branch and leaves mUrl null.
      if (aClazz == PrintJob.class)
      {
         mUrl = "/jobs/printjobs/";
      }
      else if (aClazz == RenderJob.class)
      {
         mUrl = "/jobs/renderjobs/";
      }
   }

   @Override
   public String getUrl()
   {
      return mUrl;
   }

   @Override
   public HttpMethod getMethod()
   {
      return HttpMethod.POST;
   }

   @Override
   public HttpEntity getEntity()
   {
      return new ByteArrayEntity(mJobData);
   }
}
