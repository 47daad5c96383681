/*
 * Reads an XML print-job status response once, in the constructor, and keeps selected fields as
 * strings. The input stream is handed to DOMUtil to build a DOM document. For each of nine tags,
 * it looks up an element under the root and copies the value of its first child node into a field.
 * A field keeps its empty-string default when the stream is null, when DOMUtil returns no
 * document, or when the element is absent or has no children. Only the job state, message and
 * reasons are exposed through getters.
 */
package com.hp.mobileprint.cloud.eprint.job;

import android.util.Log;

import com.hp.mobileprint.cloud.common.DOMUtil;

import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CloudJobStatus{

	final static private String TAG = CloudJobStatus.class.getSimpleName();
	/**
	 * These defaults are what callers see for any tag the response omits. They are set before the
	 * constructor body runs, so parsing only overwrites the ones it finds.
	 */
	String dateTimeCompleted = "";
	String dateTimeCreated = "";
	String dateTimeProcessed = "";
	String docAccessErrors = "";
	String errorsCount = "";
	String noOfDocs = "";
	String jobState = "";
	String jobStateMsg = "";
	String jobStateReasons = "";
	String printJobStatusLink = "";

	/**
	 * Parsing happens during construction, so an IOException from reading or building the document
	 * aborts creation of the object.
	 */
	public CloudJobStatus(InputStream xmlPrintJobStatus) throws IOException {
		parseJobStatusResponse(xmlPrintJobStatus);
	}
	private void parseJobStatusResponse(InputStream respXML) throws IOException {
		if (respXML != null) {
			Document doc = DOMUtil.buildDocument(respXML);
			if (doc != null) {
				Element domTopElement = doc.getDocumentElement();

				Element dateTimeCompletedElem = DOMUtil.findFirstElementByTagName(domTopElement, "DateTimeAtCompleted");
				if((dateTimeCompletedElem != null) && (dateTimeCompletedElem.hasChildNodes())){
					// Only the first child node is read. If that child is an element rather than
					// text, DOM's getNodeValue returns null, and the field becomes null instead of
					// "".
					dateTimeCompleted = dateTimeCompletedElem.getFirstChild().getNodeValue();
					Log.d(TAG, "\n\n\nThe date&time completed: "+dateTimeCompleted);
				}

				Element dateTimeCreatedElem = DOMUtil.findFirstElementByTagName(domTopElement, "DateTimeAtCreation");
				if((dateTimeCreatedElem != null) && (dateTimeCreatedElem.hasChildNodes())){
					dateTimeCreated = dateTimeCreatedElem.getFirstChild().getNodeValue();
					Log.d(TAG, "\n\n\nThe date&time created: "+dateTimeCreated);
				}
				Element dateTimeProcessedElem = DOMUtil.findFirstElementByTagName(domTopElement, "DateTimeAtProcessing");
				if((dateTimeProcessedElem != null) && (dateTimeProcessedElem.hasChildNodes())){
					dateTimeProcessed = dateTimeProcessedElem.getFirstChild().getNodeValue();
					Log.d(TAG, "\n\n\nThe date&time processed: "+dateTimeProcessed);
				}

				Element docAccessErrorsElem = DOMUtil.findFirstElementByTagName(domTopElement, "DocumentAccessErrors");
				if((docAccessErrorsElem != null) && (docAccessErrorsElem.hasChildNodes())){
					docAccessErrors = docAccessErrorsElem.getFirstChild().getNodeValue();
					Log.d(TAG, "\n\n\nThe Doc Access Errors: "+docAccessErrors);
				}

				// The tag read here is "ErrorCounts", stored in errorsCount; each block follows
				// the same null-and-children check.
				Element errorsCountElem = DOMUtil.findFirstElementByTagName(domTopElement, "ErrorCounts");
				if((errorsCountElem != null) && (errorsCountElem.hasChildNodes())){
					errorsCount = errorsCountElem.getFirstChild().getNodeValue();
					Log.d(TAG, "\n\n\nThe errors count: "+errorsCount);
				}

				Element documentElement = DOMUtil.findFirstElementByTagName(domTopElement, "NoOfDocuments");
				if((documentElement != null) && (documentElement.hasChildNodes())){
					noOfDocs = documentElement.getFirstChild().getNodeValue();
					Log.d(TAG, "\n\n\nThe number of documents: "+noOfDocs);
				}
				Element jobStateElement = DOMUtil.findFirstElementByTagName(domTopElement, "JobState");
				if((jobStateElement != null) && (jobStateElement.hasChildNodes())){
					jobState = jobStateElement.getFirstChild().getNodeValue();
					Log.d(TAG, "\n\n\nThe Document state: "+jobState);
				}
				Element jobStateMsgElement = DOMUtil.findFirstElementByTagName(domTopElement, "JobStateMessage");
				if((jobStateMsgElement != null) && (jobStateMsgElement.hasChildNodes())){
					jobStateMsg = jobStateMsgElement.getFirstChild().getNodeValue();
					Log.d(TAG, "\n\n\nThe Job State Message: "+jobStateMsg);
				}
				// Job state reasons are stored as a single string, the first child's value, not as
				// a list of separate reasons.
				Element jobStateReasonsElement = DOMUtil.findFirstElementByTagName(domTopElement, "JobStateReasons");
				if((jobStateReasonsElement != null) && (jobStateReasonsElement.hasChildNodes())){
					jobStateReasons = jobStateReasonsElement.getFirstChild().getNodeValue();
					Log.d(TAG, "\n\n\nThe Job State Reasons: "+jobStateReasons);
				}			
			}
		}
	}

	/**
	 * Returns "" when the response had no usable JobState element, so callers should treat "" as
	 * unknown state.
	 */
	public String getJobState(){    	
		return jobState;
	}	
	public String getJobStateMessage(){    	
		return jobStateMsg;
	}
	public String getJobStateReasons(){
		return jobStateReasons;
	}
}
