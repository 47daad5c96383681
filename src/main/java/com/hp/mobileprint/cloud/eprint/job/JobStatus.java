package com.hp.mobileprint.cloud.eprint.job;

import android.util.Log;

import com.hp.mobileprint.cloud.http.XmlUtils;

import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Holds the job status fields read from one XML document. Each field stays an empty string if its
 * element is missing or has no child node.
 */
public class JobStatus

{

  private static final String TAG = JobStatus.class.getSimpleName();

  String dateTimeCompleted = "";
  String dateTimeCreated = "";
  String dateTimeProcessed = "";
  String documentAccessErrors = "";
  String errorCounts = "";
  String documentCount = "";

  String jobState = "";
  String jobStateMessage = "";
  String jobStateReasons = "";
  String jobStatusExtra = "";

  /**
   * A null stream or XML that cannot be parsed leaves every field empty; no exception is thrown.
   */
  public JobStatus(InputStream in)
  {
    parseJobStatus(in);
  }

  private void parseJobStatus(InputStream in)
  {
    if (in == null)
      return;
    Document doc = XmlUtils.parseDocument(in);
    if (doc == null)
      return;

    Element e1;
    Element ns;
    ns = doc.getDocumentElement();
    String firstNodeValue;

    e1 = XmlUtils.findElement(ns, "DateTimeAtCompleted");
    // The hasChildNodes check keeps getFirstChild from returning null on an empty element such as
    // an empty JobState tag.
    if (e1 != null && e1.hasChildNodes())
    {
      // Only the first child node is read, so text split into several nodes is cut short. A
      // non-text first child yields null.
      firstNodeValue = e1.getFirstChild().getNodeValue();
      dateTimeCompleted = firstNodeValue;
      Log.d(TAG, "\n\n\nThe date&time completed: " + dateTimeCompleted);
    }

    e1 = XmlUtils.findElement(ns, "DateTimeAtCreation");
    if (e1 != null && e1.hasChildNodes())
    {
      firstNodeValue = e1.getFirstChild().getNodeValue();
      dateTimeCreated = firstNodeValue;
      Log.d(TAG, "\n\n\nThe date&time created: " + dateTimeCreated);
    }

    e1 = XmlUtils.findElement(ns, "DateTimeAtProcessing");
    if (e1 != null && e1.hasChildNodes())
    {
      firstNodeValue = e1.getFirstChild().getNodeValue();
      dateTimeProcessed = firstNodeValue;
      Log.d(TAG, "\n\n\nThe date&time processed: " + dateTimeProcessed);
    }

    e1 = XmlUtils.findElement(ns, "DocumentAccessErrors");
    if (e1 != null && e1.hasChildNodes())
    {
      firstNodeValue = e1.getFirstChild().getNodeValue();
      documentAccessErrors = firstNodeValue;
      Log.d(TAG, "\n\n\nThe Doc Access Errors: " + documentAccessErrors);
    }

    e1 = XmlUtils.findElement(ns, "ErrorCounts");
    if (e1 != null && e1.hasChildNodes())
    {
      firstNodeValue = e1.getFirstChild().getNodeValue();
      errorCounts = firstNodeValue;
      Log.d(TAG, "\n\n\nThe errors count: " + errorCounts);
    }

    e1 = XmlUtils.findElement(ns, "NoOfDocuments");
    if (e1 != null && e1.hasChildNodes())
    {
      firstNodeValue = e1.getFirstChild().getNodeValue();
      documentCount = firstNodeValue;
      Log.d(TAG, "\n\n\nThe number of documents: " + documentCount);
    }

    e1 = XmlUtils.findElement(ns, "JobState");
    if (e1 != null && e1.hasChildNodes())
    {
      firstNodeValue = e1.getFirstChild().getNodeValue();
      jobState = firstNodeValue;
      Log.d(TAG, "\n\n\nThe Document state: " + jobState);
    }

    e1 = XmlUtils.findElement(ns, "JobStateMessage");
    if (e1 != null && e1.hasChildNodes())
    {
      firstNodeValue = e1.getFirstChild().getNodeValue();
      jobStateMessage = firstNodeValue;
      Log.d(TAG, "\n\n\nThe Job State Message: " + jobStateMessage);
    }

    e1 = XmlUtils.findElement(ns, "JobStateReasons");
    if (e1 != null && e1.hasChildNodes())
    {
      firstNodeValue = e1.getFirstChild().getNodeValue();
      jobStateReasons = firstNodeValue;
      Log.d(TAG, "\n\n\nThe Job State Reasons: " + jobStateReasons);
    }

  }

  /**
   * Returns an empty string, never null, when the status carried no JobState text.
   */
  public String getJobState()
  {
    return jobState;
  }

  public String getJobStateMessage()
  {
    return jobStateMessage;
  }

  public String getJobStateReasons()
  {
    return jobStateReasons;
  }

}
