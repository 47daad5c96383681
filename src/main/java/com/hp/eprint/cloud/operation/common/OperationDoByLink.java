/*
 * Base for operations whose target is a full link handed in by the caller. It fixes the URL and an
 * empty body, and leaves subclasses to choose the HTTP method.
 */
package com.hp.eprint.cloud.operation.common;

import com.hp.eprint.remote.OperationInfo;

import org.apache.http.HttpEntity;

public abstract class OperationDoByLink implements OperationInfo
{

   private String mUrl;

   public OperationDoByLink(String aUrl)
   {
      mUrl = aUrl;
   }

   @Override
   public String getUrl()
   {
      return mUrl;
   }

   @Override
   public HttpEntity getEntity()
   {
      return null;
   }

}
