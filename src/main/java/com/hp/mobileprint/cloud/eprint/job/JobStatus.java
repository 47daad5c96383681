/*
 * Parses a job status XML once, in the constructor, and keeps selected elements' text as strings.
 * Each field is looked up under the document root with XmlUtils.findElement and read
 * independently, so a missing element does not stop the others from being read. The parsed values
 * are logged. Only the job state, message and reasons have getters; the other fields are reachable
 * only from this package.
 */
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

  /**
   * Fields start as "" so getters return empty text, not null, whenever parsing skips them.
   */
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
    // A null stream leaves every field at its default.
    if (in == null)
      return;
    // A null document ends parsing with all fields empty.
    Document doc = XmlUtils.parseDocument(in);
    if (doc == null)
      return;

    Element element;
    Element root;
    root = doc.getDocumentElement();

    element = XmlUtils.findElement(root, "DateTimeAtCompleted");
    // The hasChildNodes check keeps getFirstChild from returning null on an empty element such as
    // an empty JobState tag.
    if (element != null && element.hasChildNodes())
    {
      // Only the first child node is read, so text split into several nodes is cut short. A
      // non-text first child yields null.
      dateTimeCompleted = element.getFirstChild().getNodeValue();
      Log.d(TAG, "\n\n\nThe date&time completed: " + dateTimeCompleted);
    }

    element = XmlUtils.findElement(root, "DateTimeAtCreation");
    if (element != null && element.hasChildNodes())
    {
      dateTimeCreated = element.getFirstChild().getNodeValue();
      Log.d(TAG, "\n\n\nThe date&time created: " + dateTimeCreated);
    }

    element = XmlUtils.findElement(root, "DateTimeAtProcessing");
    if (element != null && element.hasChildNodes())
    {
      dateTimeProcessed = element.getFirstChild().getNodeValue();
      Log.d(TAG, "\n\n\nThe date&time processed: " + dateTimeProcessed);
    }

    element = XmlUtils.findElement(root, "DocumentAccessErrors");
    if (element != null && element.hasChildNodes())
    {
      documentAccessErrors = element.getFirstChild().getNodeValue();
      Log.d(TAG, "\n\n\nThe Doc Access Errors: " + documentAccessErrors);
    }

    element = XmlUtils.findElement(root, "ErrorCounts");
    if (element != null && element.hasChildNodes())
    {
      errorCounts = element.getFirstChild().getNodeValue();
      Log.d(TAG, "\n\n\nThe errors count: " + errorCounts);
    }

    element = XmlUtils.findElement(root, "NoOfDocuments");
    if (element != null && element.hasChildNodes())
    {
      documentCount = element.getFirstChild().getNodeValue();
      Log.d(TAG, "\n\n\nThe number of documents: " + documentCount);
    }

    element = XmlUtils.findElement(root, "JobState");
    if (element != null && element.hasChildNodes())
    {
      // <JobState>completed</JobState> gives "completed"; <JobState/> has no child and leaves "".
      jobState = element.getFirstChild().getNodeValue();
      Log.d(TAG, "\n\n\nThe Document state: " + jobState);
    }

    element = XmlUtils.findElement(root, "JobStateMessage");
    if (element != null && element.hasChildNodes())
    {
      jobStateMessage = element.getFirstChild().getNodeValue();
      Log.d(TAG, "\n\n\nThe Job State Message: " + jobStateMessage);
    }

    element = XmlUtils.findElement(root, "JobStateReasons");
    if (element != null && element.hasChildNodes())
    {
      // The reasons are kept as one raw string and not split into separate values.
      jobStateReasons = element.getFirstChild().getNodeValue();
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

  /**
   * Returns "" when the JobStateMessage element is missing or empty.
   */
  public String getJobStateMessage()
  {
    return jobStateMessage;
  }

  public String getJobStateReasons()
  {
    return jobStateReasons;
  }

}
