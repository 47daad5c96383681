/*
 * Sends a local document to a cloud rendering service and saves the returned PDF to a temporary
 * local file. doEPrintRenderJob calls renderJob, which runs createJob to POST an XML job
 * description built by createRenderJobXML, read DataSinkURI and OutputURI from the reply, and PUT
 * the file bytes to the data sink. renderJob then GETs the rendered output from OutputURI, copies
 * it to a temp location with storePrintJob, and records the path for getPDFPath. Results come back
 * as null on success or one of three error-code strings, not as exceptions.
 */
package com.hp.mobileprint.cloud.eprint.job;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.hp.mobileprint.cloud.common.CloudConstants;
import com.hp.mobileprint.cloud.common.DOMUtil;
import com.hp.mobileprint.cloud.common.ICloudResponse;
import com.hp.mobileprint.cloud.common.IConnector;
import com.hp.mobileprint.cloud.eprint.auth.IEPrintAccount;
import com.hp.mobileprint.common.MimeType;
import com.hp.mobileprint.common.PrintServiceUtil;
import com.hp.mobileprint.common.UriException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/*
 * 
 * <eprint-create-job-failure>: This indicates that AIO was unable to submit this job to the back-end.
 *  <cloud-temp-file-storage-error>: This indicates that AIO was unable to receive the Rendered File from back-end.
 *   <cloud-render-job-failure>: This indicates that back-end had something failed.
 */

public class RenderCloudJobToPDF implements IRenderCloudJob {
    private static final String TAG = RenderCloudJobToPDF.class.getSimpleName();
    private final IConnector mConnector;
    private final ContentResolver mContentResolver;
    private final IEPrintAccount mAccount;
    /**
     * Set only after a successful render; a failed render leaves it null or at an earlier path.
     */
    private String mPDFPath;

    // Cloud properties
    private String mDataSinkURI;
    /**
     * Both are filled by createJob from the server's reply, so createJob must run before sendData
     * or getRenderResponse.
     */
    private String mOutputURI;

    public RenderCloudJobToPDF(IEPrintAccount account, IConnector connector,
                               ContentResolver contentResolver) {
        mAccount = account;
        mConnector = connector;
        mContentResolver = contentResolver;
    }

    public String getPDFPath() {
        return mPDFPath;
    }

    /**
     * Returns null on success, otherwise an error code; a null filePath skips all network work and
     * returns "eprint-create-job-failure".
     */
    public String doEPrintRenderJob(String filePath, String fileType, IEPrintJobParams eprintJobParams, Context context) {
        Log.d(TAG, "Cloud Render Job");
        String errorCode = "eprint-create-job-failure";  //Job creation has failed
        if (filePath != null) {
            File jobFile = new File(filePath);
            MimeType jobMimeType = MimeType.fromType(fileType);
            errorCode = renderJob(jobFile, jobMimeType, context, eprintJobParams);
        }
        return errorCode;
    }

    //Creates, renders, and retrieves a print job to/from the cloud
    private String renderJob(File pjobFile, MimeType pjobMimeType, Context context, IEPrintJobParams ePrintJobParams) {
        String errorCode = null;
        ICloudResponse response = null;
        try {
            // Order matters: the job must be created and its data uploaded before its output can
            // be fetched.
            createJob(pjobFile, pjobMimeType, ePrintJobParams);
            // The temp PDF location is chosen before the download so storePrintJob can write
            // straight to it.
            Uri tempRenderedJobUri = PrintServiceUtil.getTempDownloadUri(context, MimeType.PDF);
            response = getRenderResponse();
            errorCode = storePrintJob(response.getContentAsStream(), tempRenderedJobUri);

            // mPDFPath changes only when storePrintJob returns null, so a failed write leaves it
            // as it was.
            if (errorCode == null) {
                String pdfPath = tempRenderedJobUri.getPath();
                Log.d(TAG, "Cloud Job: rendered job stored to: " + pdfPath);
                mPDFPath = pdfPath;
            }
        } catch (CloudException e) {
            Log.e(TAG, "Cloud Exception: " + e.getMessage());
            errorCode = "cloud-render-job-failure";
        } catch (UriException e) {
            Log.e(TAG, "URI Exception: " + e.getMessage());
            errorCode = "cloud-temp-file-storage-error";
        } catch (IOException e) {
            Log.e(TAG, "Cloud Exception: " + e.getMessage());
            errorCode = "cloud-render-job-failure";
        } finally {
            // The download response is closed on every path, including after the stream has been
            // copied.
            if (response != null) {
                response.close();
            }
        }
        return errorCode;
    }

    //Retrieves a print job from the backend and stores it into the temp directory
    private String storePrintJob(InputStream pdfInputStream, Uri fileName) throws CloudException {
        String errorCode;
        // A null stream means there is no rendered content; it is raised as a CloudException,
        // which renderJob reports as a render failure.
        if (pdfInputStream == null) {
            throw new CloudException("Job must be rendered before it can be stored");
        }
        int count;
        byte[] buffer = new byte[8 * 1024];
        OutputStream storeJobStream = null;
        try {
            // Mode "w" overwrites the temp file; the input stream is closed with its response by the caller.
            storeJobStream = mContentResolver.openOutputStream(fileName, "w");
            // Copying stops when read returns 0 or -1. Example: a 20,000-byte PDF is written as
            // 8192, 8192 and 3616 bytes.
            while ((count = pdfInputStream.read(buffer)) > 0) {
                storeJobStream.write(buffer, 0, count);
            }
            storeJobStream.close();
            return null;
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Could not open temp file: " + fileName.getPath() + ", " + e.getMessage());
            errorCode = "cloud-temp-file-storage-error"; //the temp file couldn't be opened
        } catch (IOException e) {
            Log.e(TAG, "Could not store temp file: " + fileName.getPath() + ", " + e.getMessage());
            errorCode = "cloud-temp-file-storage-error";
        } finally {
            // Reached on the error paths, where the close inside the try was skipped; failures to
            // close are only logged.
            if (storeJobStream != null) {
                try {
                    storeJobStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "Could not close temp file: " + e.getMessage());
                }
            }
        }
        return errorCode;
    }

    private void createJob(File pjobFile, MimeType pjobMimeType, IEPrintJobParams ePrintJobParams)
    throws CloudException {
        ICloudResponse response = null;
        try {
            //Create rendering(or print)job
            String requestBody = createRenderJobXML(ePrintJobParams, pjobFile.getName(), pjobMimeType.getRenderFormatName());
            response = mConnector.post(mAccount, CloudConstants.RENDERJOBS_BASE_URL, requestBody, null);
            // Any status of 400 or above fails the job. Example: 401 becomes an IOException
            // carrying the reason phrase, then a CloudException, and renderJob returns
            // "cloud-render-job-failure".
            if (response.getStatusCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
                throw new IOException(response.getReasonPhrase());
            }

            // A null parse result is turned into an XmlPullParserException so it is wrapped like
            // any other parse failure.
            Document responseDoc = DOMUtil.buildDocument(response.getContentAsStream());
            if (responseDoc == null) {
                throw new XmlPullParserException("Invalid XML");
            }
            Element element = responseDoc.getDocumentElement();
            mDataSinkURI = getByTag(element, "DataSinkURI");
            mOutputURI = getByTag(element, "OutputURI");
            sendData(new FileInputStream(pjobFile), pjobFile.length());
        } catch (IOException | IllegalArgumentException | IllegalStateException | XmlPullParserException e) {
            throw new CloudException(e);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * Closes the response on both paths; a status of 400 or above throws an IOException with the
     * reason phrase.
     */
    private void sendData(InputStream data, long dataLength) throws IOException {
        ICloudResponse response = mConnector.put(mAccount, mDataSinkURI, data, dataLength);
        if (response.getStatusCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
            final String statusMsg = response.getReasonPhrase();
            response.close();
            throw new IOException(statusMsg);
        }
        response.close();
    }

    /**
     * Unlike sendData, a failing status throws CloudException, and a good response is returned
     * still open so its content stream can be read; the caller must close it.
     */
    private ICloudResponse getRenderResponse() throws CloudException, IOException {
        ICloudResponse response = mConnector.get(mAccount, mOutputURI, null);
        if (response.getStatusCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
            final String statusMsg = response.getReasonPhrase();
            response.close();
            throw new CloudException(statusMsg);
        }
        return response;
    }

    /**
     * Returns the text of the first element named tagName under element. Throws ProtocolException
     * if that element is missing or has no children, or if its first child's value is null or
     * empty, as happens when that child is an element rather than text.
     */
    private static String getByTag(Element element, String tagName) throws ProtocolException {
        String result;
        Element tmp = DOMUtil.findFirstElementByTagName(element, tagName);
        if (tmp == null || !tmp.hasChildNodes()) {
            throw new ProtocolException(tagName + " is missing in the XML response");
        }
        result = tmp.getFirstChild().getNodeValue();
        if (result == null || result.length() == 0) {
            throw new ProtocolException(tagName + " is empty.");
        }
        Log.d(TAG, "### " + tagName + ": " + result);
        return result;
    }

    private String createRenderJobXML(IEPrintJobParams eprintJobParams, String documentName, String jobMimeType) throws XmlPullParserException,
            IllegalArgumentException,
            IllegalStateException,
            UnsupportedEncodingException,
            IOException {
        String xmlns = "http://www.hp.com/schemas/imaging/con/cloud/onramp/2009/12/20";

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(false);
        XmlSerializer serializer = factory.newSerializer();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        serializer.setOutput(new OutputStreamWriter(bos, "UTF-8"));
        serializer.startDocument("UTF-8", null);
        // The namespace is written as a plain xmlns attribute on the root element.
        serializer.startTag(null, "RenderJob").attribute(null, "xmlns", xmlns);
        serializer.startTag(null, "RenderJobDescription");

        serializer.startTag(null, "Name").text(documentName).endTag(null, "Name");
        serializer.startTag(null, "JobOriginatingUserName").text(mAccount.getName()).endTag(null, "JobOriginatingUserName");
        serializer.endTag(null, "RenderJobDescription");

        serializer.startTag(null, "RenderJobProcessingElements");
        serializer.startTag(null, "StartImmediately").text("true").endTag(null, "StartImmediately");
        serializer.startTag(null, "OutputDevice").text("pdf").endTag(null, "OutputDevice");
        serializer.endTag(null, "RenderJobProcessingElements");

        serializer.startTag(null, "RenderJobDocuments");
        serializer.startTag(null, "RenderJobDocument");

        serializer.startTag(null, "RenderJobDocumentProcessingElements");
        // Of the job parameters, only orientation and media size go into the request; color,
        // duplex, quality, margins, copies and fit-to-page are not sent here.
        serializer.startTag(null, "OrientationRequested").text(eprintJobParams.getOrientation()).endTag(null, "OrientationRequested");
        serializer.startTag(null, "MediaSizeName").text(eprintJobParams.getMediaSize()).endTag(null, "MediaSizeName");
        serializer.endTag(null, "RenderJobDocumentProcessingElements");

        serializer.startTag(null, "RenderJobDocumentDescription");

        // The MIME type's render format name fills both Name and DocumentFormat.
        serializer.startTag(null, "Name").text(jobMimeType).endTag(null, "Name");
        serializer.startTag(null, "DocumentCharset").text("UTF-8").endTag(null, "DocumentCharset");
        serializer.startTag(null, "DocumentFormat").text(jobMimeType).endTag(null, "DocumentFormat");
        // These URI elements are written empty; DataSinkURI and OutputURI are taken from the reply
        // by createJob.
        serializer.startTag(null, "DocumentURI").endTag(null, "DocumentURI");
        serializer.startTag(null, "DataSinkURI").endTag(null, "DataSinkURI");
        serializer.startTag(null, "OutputURI").endTag(null, "OutputURI");
        serializer.endTag(null, "RenderJobDocumentDescription");

        serializer.endTag(null, "RenderJobDocument"); //Sent only one document per call.
        serializer.endTag(null, "RenderJobDocuments");

        serializer.startTag(null, "RenderURI").endTag(null, "RenderURI");
        serializer.startTag(null, "CancelURI").endTag(null, "CancelURI");
        serializer.endTag(null, "RenderJob");
        // endDocument flushes the serializer, so bos holds the whole document before it is turned
        // into a String.
        serializer.endDocument();

        String result = bos.toString();
        return result;
    }
}
