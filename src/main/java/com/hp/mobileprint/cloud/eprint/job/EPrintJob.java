/*
 * Submits documents to a cloud print service through an IConnector in three HTTP steps, then lets
 * callers query or cancel the job. print() stores the printer address, settings and mime type;
 * createJob() builds an XML job description, POSTs it, and has parseResponse() fill
 * fileNameToDataSinkUri, mPrintURI and mCancelURI from the reply, after which each file is PUT to
 * its own data sink URI. printFile() then POSTs to the print URI to start printing.
 * getPrintJobStatus(), cancel() and getJobID() rely on the URIs saved by an earlier print() call,
 * and mErrorString carries the error key from the private steps back to print()'s return value.
 */
package com.hp.mobileprint.cloud.eprint.job;

import android.text.TextUtils;
import android.util.Log;

import com.hp.mobileprint.cloud.common.CloudConstants;
import com.hp.mobileprint.cloud.common.DOMUtil;
import com.hp.mobileprint.cloud.common.ICloudResponse;
import com.hp.mobileprint.cloud.common.IConnector;
import com.hp.mobileprint.cloud.eprint.auth.IEPrintAccount;
import com.hp.mobileprint.common.MimeType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/*
 * Submits a deviceless print job to the cloud.
 * - First call print() with the job parameters
 * - Cloud then creates the job using the provided parameters in createJob() and prints it
 * - You can get the status of the submitted print job by calling getPrintJobStatus().
 * - A job can be canceled by calling cancel()
 */
public class EPrintJob implements IEPrintJob {

	private static final String TAG = EPrintJob.class.getSimpleName();
    /**
     * Every element of the request XML is started and ended in this namespace, so the opening and
     * closing calls must pass the same value.
     */
    private static final String NAMESPACE = "http://www.hp.com/schemas/imaging/con/cloud/onramp/2009/12/20";

	public static final String DATA_SINK_URI_TAG = "dataSinkURI";
	public static final String PRINT_URI_TAG = "printURI";
	public static final String OUTPUT_URI_TAG = "outputURI";
	public static final String PREVIEW_URI_TAG = "previewUri";

	/**
	 * Starts as an empty string rather than null so the length() check in printFile() and the
	 * isEmpty check in getPrintJobStatus() work before any job exists; only parseResponse() sets
	 * it, and getJobID() returns it.
	 */
	private String mPrintURI = "";
	/**
	 * Set only by parseResponse() from the CancelURI element; cancel() appends it to
	 * ONRAMP_BASE_URL.
	 */
	private String mCancelURI = "";
	private String mErrorString = null;
	private final IEPrintAccount mAccount;
	private final IConnector mConnector;
	private IEPrintJobParams meprintJobParams;

	/**
	 * Set in print() and read per file in createPrintJobXML(); an empty or HPIMAGE type makes each
	 * file's type come from its extension instead.
	 */
	MimeType mMimeType = null;
	/**
	 * The printer address passed to print(); getPrinterID() uses it as the emailid query parameter
	 * to look up the printer.
	 */
	private String mPrintAddress = null;
	/**
	 * Maps each document Name echoed in the server response to its upload URI; createJob() opens
	 * each key as a file path, so the server must echo the same paths createPrintJobXML() sent.
	 * Hashtable iteration order is unspecified, so uploads need not follow the order of filePaths.
	 */
	Hashtable<String, String> fileNameToDataSinkUri;

	public EPrintJob(IEPrintAccount account, IConnector connector) {
		this.mAccount = account;
		this.mConnector = connector;
		fileNameToDataSinkUri = new java.util.Hashtable<String, String>();
	}

	
    /*
	 * Prints deviceless job to the cloud printer with the specified ID.
	 * 
	 * To print a document:
	 * 		1. call createJob() to create a job type on the cloud and get the PrintURI
	 * 		2. sendData() needs to be called for each file which will sent the data file to the cloud
	 *      3. Once all data files have been sent to the cloud, then call printFile() to initiate print
	 *            job on the cloud.
	 *       
	 * Parameters:
	 *    printerId - the cloud printerID to print to also known as printer address in HP Printing Service
	 *    filePaths - The file paths of the documents to be printed 
	 *    mimeType - If this argument is null or empty, it will trigger the mime type detection.
	 *    JobSettings - the options used to print the deviceless job
	 *   
	 * Returns:
	 *    An error message is returned if there is an error in creating the print job.
	 */
	@Override
 	public String print(String printerId, String[] filePaths, String mimeType,
			                      IEPrintJobParams jobSettings) {

		String errorMsg = null;

		// These three fields must be set before createJob(), because createPrintJobXML() and its
		// helpers read them instead of taking parameters.
		mPrintAddress = printerId;

		meprintJobParams = jobSettings;
		mMimeType = MimeType.fromType(mimeType);
		// stage -- 1
		String printURI = createJob(filePaths);
		
		// A null URI means createJob() failed and has already set mErrorString, so printing is
		// skipped.
		if (printURI == null) {
			errorMsg = mErrorString;
		} 
		else {
			// stage 1 succeeded, so initiate printing on the cloud
			printFile();
			// printFile() writes mErrorString only on failure, so on success this returns whatever
			// mErrorString already held, which is null for a fresh instance.
			errorMsg = mErrorString;
		}

		return errorMsg;
	}
	
	/* returns the print URI if successful else returns null */
	private String createJob(String[] fileNames) {
		// Holds the most recently opened file stream so the finally block can close it.
		InputStream data = null;

		if (fileNames == null) {
			mErrorString = "eprint-create-job-failure";
			return null;
		}

		try {		

			// A null body means a file's mime type could not be resolved; createPrintJobXML() has
			// already set the more specific cloud-invalid-mime-type-error key.
			String body = createPrintJobXML(fileNames);

			if (null == body) {
				return null;
			}

			ICloudResponse response = null;

			response = mConnector.post(mAccount, CloudConstants.PRINTJOBS_BASE_URL, body, null);

			// Any status of 400 or above, client or server error, counts as failure.
			if (response.getStatusCode() >= 400) {

			    mErrorString = "eprint-create-job-failure";
				response.close();
				return null;
			}

			// Throws IOException when any required element is missing, which the catch below turns
			// into the create-job failure key.
			parseResponse(response);
			response.close();

			
			/*
			 * If web services returned no dataSinkURI, we have nothing to print.
			 */
			
			Set <String> keys =  fileNameToDataSinkUri.keySet();
			// One PUT per document, each to the data sink URI the server assigned to that name.
			for (String fileKey: keys ) 
			{
				File file2Print = new File(fileKey);
				Content2Print c2p = getContent2Print(file2Print);
				data = c2p.stream;
				sendData(fileNameToDataSinkUri.get(fileKey), c2p.stream, c2p.length);
			}
			
		} catch (Exception e) {
			// A null settings object reaches here through a NullPointerException while the XML is
			// built, so this log names the missing precondition.
			if (null == meprintJobParams) {
				Log.e(TAG,
						"Must pass in valid cloud job settings (ICloudPrintJobSettings) "
								+ "before a job can be created!");
			} else {
				Log.e(TAG, "Error sending cloud job.", e);
			}

			mErrorString = "eprint-create-job-failure";
			return null;

		} finally {
			// if we have a data file saved, we need to close the stream here
			if (null != data) {
				// Returning from finally replaces the normal return, so a failure to close turns
				// an otherwise successful job into a null result.
				try {
					data.close();
				} catch (IOException e) {
					Log.e(TAG, "Error sending cloud job.", e);
					mErrorString = "eprint-create-job-failure";
					return null;
				}
			}
		}

		return mPrintURI;
	}

/* returns null if successful else return error string */
    private String printFile() {
        String errMsg = null;
        ICloudResponse response = null;

        // Without settings there is no job to start, so this fails with the cloud-job key, not the
        // create-job key.
        if(null == meprintJobParams) {
            Log.e(TAG, "Must pass in valid cloud job settings (ICloudPrintJobSettings) " +
            		   "before a job can be printed!");

        	errMsg = mErrorString = "eprint-cloud-job-failure";
        }
        else if(mPrintURI.length() > 0) {
	        try {
	            // The print URI from the response is relative; a body-less POST to it tells the
	            // service to start the job that was created with StartImmediately false.
	            String continueUrl = CloudConstants.ONRAMP_BASE_URL + mPrintURI;                      
	            response = mConnector.post(mAccount, continueUrl, null, null);
	            if(response.getStatusCode() >= 400) {
	            	Log.e(TAG, "null or error response on Print Post");
	            	errMsg = mErrorString = "eprint-cloud-job-failure";
	            }
	        } catch (IOException e) {
	            Log.e(TAG, "IO exception on Print Post", e);
	            errMsg = mErrorString = "eprint-cloud-job-failure";
	        }
	        finally {
	            if(null != response) {
	            	response.close();
	            }
	        }
        }
        else { 
            // Reached when no print URI was ever parsed, so there is nothing to start.
            errMsg = mErrorString = "eprint-cloud-job-failure";
        }

        return errMsg;
    }
		
	@Override
	public CloudJobStatus getPrintJobStatus() throws IOException {
		// Guards against calls made before a successful print().
		if (TextUtils.isEmpty(mPrintURI)) {
			throw new IOException("Missing step since the printURI is empty.");
		}
		String newPrintURI = null;
		// Replaces every literal "/print/" in the URI with "/status"; a URI without "/print/" is
		// used unchanged.
		newPrintURI = mPrintURI.replace("/print/", "/status");

		ICloudResponse response = mConnector.get(mAccount,
				CloudConstants.ONRAMP_BASE_URL + newPrintURI, null);

		if (response.getStatusCode() >= 400) {
			response.close();
			throw new IOException("GET failed: " + response.getReasonPhrase());
		}

		// CloudJobStatus reads the stream before the response is closed on the next line.
		CloudJobStatus status = new CloudJobStatus(response.getContentAsStream());
		response.close();

		return status;
	}
	
	/*
	 * Gets the inputstream from the original file saved on the disk based on filename
	 */
	private Content2Print getContent2Print(File originalFile)
            throws FileNotFoundException, IOException, IllegalArgumentException {
		InputStream stream = null;
		long nFileSize = 0;
		
		// Thrown for a missing file too, not only for null, despite the message.
		if (originalFile == null || !originalFile.exists()) {
			throw new IllegalArgumentException("Original file cannot be null.");
		}
		// The caller owns this stream; createJob() closes it in its finally block.
		stream = new FileInputStream(originalFile);
		// The file size is passed to the PUT as the content length.
		nFileSize = originalFile.length();
			
		return new Content2Print(stream, nFileSize);
	}	
	
	
	private void sendData(String dataSinkUri, InputStream data, long fileLength)
			throws IOException {
		// Also throws NullPointerException if the URI is null, since length() is called on it.
		if (dataSinkUri.length() <= 0) {
			throw new IOException("Missing step since " + "the dataSinkURI is empty.");
		}
	
		// Streams the raw file bytes with the known length to the server-assigned URI.
		ICloudResponse response = mConnector.put(mAccount, dataSinkUri, data, fileLength);
	
		if (response.getStatusCode() >= 400) {
			response.close();
			throw new IOException("PUT failed: " + response.getReasonPhrase());
		}
	
		response.close();
	}
	
	
	/*
	 * Gets the dataSinkURI, printURI,cancelURI elements from the XML response
	 */
	private void parseResponse(ICloudResponse result) throws IOException {
		String printURI = "";
		String cancelURI = "";
		
		// If the content does not parse into a document, nothing is stored and no exception is
		// raised, so createJob() returns whatever mPrintURI already held.
		Document doc = DOMUtil.buildDocument(result.getContentAsStream());
		if(doc != null)
		{
			Element submittedPrintJob = doc.getDocumentElement();
			
			// Every PrintJobDocument must carry both Name and DataSinkURI, otherwise the whole job
			// fails with IOException.
			List<Element> printJobDocElements = DOMUtil.findAllElementsByTagName(submittedPrintJob, "PrintJobDocument");
			if ((printJobDocElements == null) || (0 == printJobDocElements.size()))
			{
				throw new IOException("PrintJobDocuemnt is missing in the XML response");
			}		
			
			for (Element printJobDoc: printJobDocElements)
			{
				Element docName = DOMUtil.findFirstElementByTagName(printJobDoc, "Name");
				if(docName != null && docName.hasChildNodes())				
				{	
					String elementName = docName.getFirstChild().getNodeValue();
					Log.d(TAG, "elementName: " + elementName);
					
					Element dataSinkURIElement = DOMUtil.findFirstElementByTagName(printJobDoc, "DataSinkURI");
					if (dataSinkURIElement != null && dataSinkURIElement.hasChildNodes()) {
						String dataSinkURI =  dataSinkURIElement.getFirstChild().getNodeValue();
						Log.d(TAG, "The sink URI: " + dataSinkURI);
						// Two documents with the same Name share one key, so the later URI
						// overwrites the earlier one and only one upload happens.
						fileNameToDataSinkUri.put(elementName, dataSinkURI);						
					}	
					else
					{
						throw new IOException("DataSinkURI is missing in the XML response");
					}
					
				}
				else
				{
					throw new IOException("DataSinkURI is missing in the XML response");
				}
			}
			
			// PrintURI and CancelURI are both required; a missing CancelURI fails the job even
			// though the PrintURI was already stored.
			Element printURIElement = DOMUtil.findFirstElementByTagName(submittedPrintJob, "PrintURI");
			if(printURIElement != null && printURIElement.hasChildNodes()) {
				printURI = printURIElement.getFirstChild().getNodeValue();
				mPrintURI = printURI;
				Log.d(TAG, "The print URI: " + printURI);
			}	
			else
			{
				throw new IOException("PrintURI is missing in the XML response");
			}

			Element cancelURIElement = DOMUtil.findFirstElementByTagName(submittedPrintJob, "CancelURI");
			if(cancelURIElement != null && cancelURIElement.hasChildNodes()) {
				cancelURI = cancelURIElement.getFirstChild().getNodeValue();
				mCancelURI = cancelURI;

				Log.d(TAG, "The print URI: " + cancelURI);
			}	
			else {
				throw new IOException("CancelURI is missing in the XML response");
			}
		}
	}
	
	private String createPrintJobXML(String[] fileNames) throws XmlPullParserException, IllegalArgumentException, IllegalStateException,
			UnsupportedEncodingException, IOException {
	    String mxml = null;
	    
	    String fileName;
	    
	    // The serializer writes into an in-memory UTF-8 buffer, so the whole request body is built
	    // before anything is sent.
	    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	    factory.setNamespaceAware(false);
	    XmlSerializer xmlSerializer = factory.newSerializer();

	    ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    xmlSerializer.setOutput(new java.io.OutputStreamWriter(bos, "UTF-8"));

        xmlSerializer.startDocument("UTF-8", null);
        xmlSerializer.startTag(NAMESPACE, "PrintJob");
        xmlSerializer.startTag(NAMESPACE, "PrintJobDescription");
        
        // A single-file job is named after that file; with two or more files, for example, the
        // name is a random UUID string.
        String jobName = UUID.randomUUID().toString();

        if((fileNames.length) == 1) {
        	jobName = fileNames[0];
    	}

	    Log.d(TAG, "jobName = " + jobName);	
	    
	    xmlSerializer.startTag(NAMESPACE, "Name").text(jobName).endTag(NAMESPACE, "Name");
	    xmlSerializer.startTag(NAMESPACE, "JobOriginatingUserName").text(mAccount.getName()).endTag(NAMESPACE, "JobOriginatingUserName");  
	    xmlSerializer.endTag(NAMESPACE, "PrintJobDescription");

	    // Passing false for StartImmediately keeps the job waiting until printFile() posts to the
	    // print URI after all uploads.
	    fillPrintJobPrecessingElements(xmlSerializer, false, meprintJobParams);

	    xmlSerializer.startTag(NAMESPACE, "PrintJobDocuments");
	    for (int index = 0; index < fileNames.length; ++index ) 
	    {
	    	fileName = (String)(fileNames[index]);
	    	Log.d(TAG, "##### File name: " + fileName);
	    	xmlSerializer.startTag(NAMESPACE, "PrintJobDocument");
	    	MimeType mimeType = mMimeType;
	    	// The type is re-derived for each file, so a mixed set such as one image and one
	    	// document gets a format per file when no explicit type was given.
	    	if (TextUtils.isEmpty(mMimeType.toString()) || mMimeType == MimeType.HPIMAGE) {
	    		mimeType = MimeType.getMimeTypeFromExtension(fileName);
	    	}

	    	// Returning here abandons the half-written XML and returns null, which createJob()
	    	// treats as failure.
	    	if (null == mimeType) {
	    		mErrorString = "cloud-invalid-mime-type-error";
	    		return mxml;
	    	}


	    	xmlSerializer.startTag(NAMESPACE, "PrintJobDocumentDescription");
	    	xmlSerializer.startTag(NAMESPACE, "Name").text(fileName).endTag(NAMESPACE, "Name");
	    	// The render format name of the resolved MimeType is what the service receives, not
	    	// the mime string itself.
	    	xmlSerializer.startTag(NAMESPACE, "DocumentFormat").text(mimeType.getRenderFormatName()).endTag(NAMESPACE, "DocumentFormat");
	    	xmlSerializer.endTag(NAMESPACE, "PrintJobDocumentDescription");

	    	fillDocumentProcessingelements(xmlSerializer, meprintJobParams );
	    	xmlSerializer.endTag(NAMESPACE, "PrintJobDocument");
	    }

	    xmlSerializer.endTag(NAMESPACE, "PrintJobDocuments");
	    xmlSerializer.endTag(NAMESPACE, "PrintJob");
	    xmlSerializer.endDocument();

	    mxml = bos.toString();
	    Log.d(TAG, mxml);

	    return mxml;
	}
	
	/**
	 * Emits job-level settings: the start flag, the resolved device id and the copy count from
	 * printJob.
	 */
	void fillPrintJobPrecessingElements(XmlSerializer mSerializer,
                                        boolean startNow, IEPrintJobParams printJob)
            throws IllegalArgumentException, IllegalStateException, IOException {
        mSerializer.startTag(NAMESPACE, "PrintJobProcessingElements");
        mSerializer.startTag(NAMESPACE, "StartImmediately").text(Boolean.toString(startNow)).endTag(NAMESPACE,
                "StartImmediately");
        // getPrinterID() makes up to two network requests, so building the XML body performs I/O
        // and can throw IOException.
        mSerializer.startTag(NAMESPACE, "DeviceId").text(getPrinterID()).endTag(NAMESPACE,
                "DeviceId");
        mSerializer.startTag(NAMESPACE, "JobCopies").text(String.valueOf(printJob.getNumCopies())).endTag(NAMESPACE,
                "JobCopies");
        mSerializer.endTag(NAMESPACE, "PrintJobProcessingElements");
    }


    /**
     * Emits per-document settings; every document in the job gets the same orientation, size,
     * copies, quality, duplex, margins and color taken from meprintJobParams.
     */
    void fillDocumentProcessingelements(XmlSerializer mSerializer, IEPrintJobParams printJob)
            throws IllegalArgumentException, IllegalStateException, IOException {
        mSerializer.startTag(NAMESPACE, "PrintJobDocumentProcessingElements");
        mSerializer.startTag(NAMESPACE, "OrientationRequested").text(meprintJobParams.getOrientation()).endTag(NAMESPACE, "OrientationRequested");
        mSerializer.startTag(NAMESPACE, "MediaSizeName").text(meprintJobParams.getMediaSize()).endTag(NAMESPACE, "MediaSizeName");
        mSerializer.startTag(NAMESPACE, "Copies").text("" + meprintJobParams.getNumCopies()).endTag(NAMESPACE, "Copies");
        mSerializer.startTag(NAMESPACE, "PrintQuality").text(meprintJobParams.getPrintQuality()).endTag(NAMESPACE, "PrintQuality");
        mSerializer.startTag(NAMESPACE, "Plex").text(meprintJobParams.getDuplexMode()).endTag(NAMESPACE, "Plex");
        mSerializer.startTag(NAMESPACE, "MarginsType").text(meprintJobParams.getMarginType()).endTag(NAMESPACE, "MarginsType");
        mSerializer.startTag(NAMESPACE, "Color").text(meprintJobParams.getColorMode()).endTag(NAMESPACE, "Color");

        mSerializer.endTag(NAMESPACE, "PrintJobDocumentProcessingElements");
    }
	
	/**
	 * Resolves the printer address to a printer id in two GETs: a printer list filtered by
	 * address, then the resource named by the Link href under PrinterReference. Returns null if
	 * either response body fails to parse, and an empty string if the PrinterId element is absent.
	 */
	private String getPrinterID() throws IOException {
		String printerID = null;
		
		ICloudResponse response = getPrinterByEmailAddress(mPrintAddress );
        if(response.getStatusCode() >= 400) {
            response.close();
            throw new IOException(response.getReasonPhrase());
        }
        Document doc = DOMUtil.buildDocument(response.getContentAsStream());
        response.close();
        if (doc != null) {
        	Element topParent = doc.getDocumentElement();
        	Element element = DOMUtil.findFirstElementByTagName(
                                       topParent, "PrinterReference");     	
        	

    	    Log.d(TAG, "# -------------");
    	    
        	// The href is relative and is appended to ONRAMP_BASE_URL below.
        	element = DOMUtil.findFirstElementByTagName(element, "Link");
        	if(element != null) {
        		String href = element.getAttribute("href");
	        	response = mConnector.get(mAccount, CloudConstants.ONRAMP_BASE_URL + href, null);
	        	if (response.getStatusCode() >= 400) {
	        		response.close();
	                throw new IOException(response.getReasonPhrase());
	            }
	        	
	        	doc = DOMUtil.buildDocument(response.getContentAsStream()); 	
                response.close();
	        	if (doc != null)
	        	{
		        	Element printerReference = doc.getDocumentElement();
		        	Element printerInfo = DOMUtil.findFirstElementByTagName(printerReference, "EmailAddress");
		        	// The email address is only logged; the PrinterId element below gives the
		        	// value used.
		        	String emailAddr = (printerInfo != null) ? printerInfo.getFirstChild().getNodeValue() : "";
		    	    Log.d(TAG, "EmailAddress: " + emailAddr);	
		    	    printerInfo = DOMUtil.findFirstElementByTagName(printerReference, "PrinterId");
		        	printerID = (printerInfo != null) ? printerInfo.getFirstChild().getNodeValue() : "";
		    	    Log.d(TAG, "PrinterId: " + printerID);	
	        	}
	        	else
	        	{
	        		Log.w(TAG, "Could not parse PrinterID");
	        	}
        	}
        }
        else 
        {
    		Log.w(TAG, "Could not parse PrinterID");
        }
        		
		return (printerID);
	}
	
	private ICloudResponse getPrinterByEmailAddress(String printerID)
            throws  IOException {
        // The address goes into the query string exactly as given.
        return mConnector
                .get(mAccount, CloudConstants.PRINTERS_LIST_URL + "?emailid="
                        + printerID, null);
    }

	@Override
	public void cancel() throws CloudException {

		// mCancelURI starts as an empty string, so before a job exists the PUT below goes to
		// ONRAMP_BASE_URL alone.
		if (null == mCancelURI) {
			throw new CloudException("No cloud job to cancel!");
		}

		// Cancel is a PUT with an empty body and a declared length of zero to the cancel URI.
		byte[] tmpBytes = {};
		InputStream cancel = new ByteArrayInputStream(tmpBytes);

		ICloudResponse response = null;
		try {
			response = mConnector.put(mAccount, CloudConstants.ONRAMP_BASE_URL + mCancelURI, cancel, 0L);

			if (response.getStatusCode() >= 400) {
				throw new CloudException("Cannot cancel job: "
                        + response.getReasonPhrase());
			}

			Log.d(TAG, "Cancel Response: " + response.getStatusCode());

		} catch (IOException ioe) {
			// Wraps transport errors so callers only handle CloudException; the finally block
			// still closes the response.
			throw new CloudException("Error cancelling cloud job.", ioe);
		} finally {
			if (null != response) {
				response.close();
			}
		}
	}
	
	/**
	 * Pairs an open file stream with its byte length so createJob() can hand both to sendData().
	 */
	private static class Content2Print {
	public InputStream stream;
	public long length;
	
	public Content2Print(InputStream stream, long length) {
	this.stream = stream;
	this.length = length;
	}
	}

	/**
	 * The print URI doubles as the job identifier and is empty until a job has been created.
	 */
	@Override
	public String getJobID() {
		return mPrintURI;
	}
}
