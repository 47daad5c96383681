/*
 * Submits print jobs to a cloud print service over HTTP for an authenticated session. submitJob
 * stores the caller's email, settings and MIME type, then createJob builds an XML job description
 * (looking up the printer's ID by email along the way), POSTs it, reads back an upload URI per
 * document plus print and cancel URIs, and PUTs each requested file to its upload URI. printJob
 * then POSTs to the print URI to start printing. The print and cancel URIs from the create step
 * are shared state that fetchJobStatus, verify and getJobId read later, so they only have a job to
 * act on after a successful submitJob. Submission failures are reported as string codes in
 * lastError rather than as exceptions.
 */
package com.hp.mobileprint.cloud.eprint.job;

import android.text.TextUtils;
import android.util.Log;

import com.hp.mobileprint.cloud.eprint.oauth.AuthSession;
import com.hp.mobileprint.cloud.http.CloudConstants;
import com.hp.mobileprint.cloud.http.CloudRequester;
import com.hp.mobileprint.cloud.http.CloudResponse;
import com.hp.mobileprint.cloud.http.XmlUtils;
import com.hp.mobileprint.common.MimeType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class CloudPrintJob implements JobSubmitter {
    public static final String DATA_SINK_URI = "dataSinkURI";
    public static final String OUTPUT_URI = "outputURI";
    public static final String PRINT_URI = "printURI";
    public static final String PREVIEW_URI = "previewUri";
    /**
     * Passed to every start and end tag of the job XML; buildJobXml sets its serializer factory to
     * be non-namespace-aware.
     */
    private static final String NAMESPACE = "http://schemas.example/imaging/con/cloud/onramp/2009/12/20";
    private static final String TAG = CloudPrintJob.class.getSimpleName();
    private final CloudRequester httpClient;
    private final AuthSession session;
    /**
     * Maps each document Name from the create-job response to its DataSinkURI; createJob uploads
     * only the files whose names appear both here and in the requested list.
     */
    Hashtable<String, String> sinkUris;
    /**
     * Set by submitJob from the caller's MIME type; buildJobXml declares it for every document
     * unless it is HPIMAGE or prints as empty, in which case each file's type is guessed from its
     * name.
     */
    MimeType documentType = null;
    /**
     * Filled from the create-job response and empty until then; printJob and fetchJobStatus refuse
     * to contact the service while it is empty.
     */
    private String printUri = "";
    private String cancelUri = "";
    private JobSettings jobSettings;
    private String email = null;
    /**
     * Failure code from the most recent failing step; submitJob returns it as its result, so a
     * null there means no failure was recorded.
     */
    private String lastError = null;

    public CloudPrintJob(AuthSession session, CloudRequester httpClient) {
        this.session = session;
        this.httpClient = httpClient;
        sinkUris = new Hashtable<String, String>();
    }

    /**
     * Asks the printers endpoint for the printer registered under the given email, passed as the
     * emailid query parameter.
     */
    private CloudResponse fetchPrinterByEmail(String email) throws IOException {
        String emailURL = CloudConstants.PRINTERS_URL + "?emailid=" + email;
        return httpClient.get(session, emailURL, null);
    }

    /**
     * Pairs the file's stream with its byte length, which putDocument needs for the PUT; a null or
     * missing file raises IllegalArgumentException, which createJob's catch turns into a
     * create-job failure.
     */
    private DocumentStream openFileStream(File f) throws FileNotFoundException {
        if (f == null || !f.exists()) {
            throw new IllegalArgumentException("Original file cannot be null.");
        }

        return new DocumentStream(new FileInputStream(f), f.length());
    }

    /**
     * Returns the print URI on success and null on any failure with lastError set. The job XML
     * must be posted first because its response supplies the upload URIs that the file loop
     * consumes.
     */
    private String createJob(String[] fileNames) {
        DocumentStream docStream = null;

        // Get Sink URI's
        if (fileNames != null) {
            try {
                String cloudJobDocument = buildJobXml(fileNames);

                // buildJobXml returns null when a file's MIME type can't be resolved and has
                // already set its own error code, which is left in place here.
                if (cloudJobDocument == null) {
                    return null;
                }

                // Open job...
                CloudResponse response = httpClient.post(session, CloudConstants.PRINT_JOBS_URL, cloudJobDocument, null);
                // Any status of 400 or more, e.g. 401 or 500, aborts before parsing; lower codes
                // such as 201 go on to parsing.
                if (response.getStatusCode() >= 400) {
                    lastError = "eprint-create-job-failure";
                    response.close();
                    return null;
                }

                // Find the Data Sink URI...
                parseJobResponse(response);
                response.close();

                List<String> requestedFiles = Arrays.asList(fileNames);
                // Iterates the sink map rather than the array so each upload uses the name the
                // server sent back; map entries that are not among the requested files are
                // skipped.
                for (String fileName : sinkUris.keySet()) {
                    if (!requestedFiles.contains(fileName)) {
                        continue;
                    }

                    // Each file is reopened by the name echoed from the server, so the names sent
                    // in the XML must be usable file paths.
                    docStream = openFileStream(new File(fileName));

                    putDocument(sinkUris.get(fileName), docStream.stream, docStream.length);
                }
            } catch (Exception ex) {
                // A null jobSettings surfaces here as an exception while building the XML, so it
                // gets its own log message; both paths report the same error code.
                if (jobSettings == null) {
                    Log.e(TAG, "Must pass in valid cloud job settings (ICloudPrintJobSettings) before a job can be created!");
                } else {
                    Log.e(TAG, "Error sending cloud job.", ex);
                }
                lastError = "eprint-create-job-failure";
                return null;
            } finally {
                // If closing fails after the uploads, printUri is nulled so the method's return
                // reports failure.
                if (docStream != null && docStream.stream != null) {
                    try {
                        docStream.stream.close();
                    } catch (IOException ex) {
                        Log.e(TAG, "Error sending cloud job.", ex);
                        lastError = "eprint-create-job-failure";
                        printUri = null;
                    }
                }
            }
        } else {
            lastError = "eprint-create-job-failure";
            return null;
        }

        // Return the print job URI...
        return printUri;
    }

    /**
     * Reads the create-job reply into sinkUris, printUri and cancelUri. Missing PrintJobDocument,
     * Name, DataSinkURI, PrintURI or CancelURI text throws IOException, which createJob reports as
     * a create failure; a reply that doesn't parse (null document) leaves all three fields as they
     * were.
     */
    private void parseJobResponse(CloudResponse response) throws IOException {
        Document xmlDoc = XmlUtils.parseDocument(response.getStream());
        if (xmlDoc != null) {
            // Find root node
            Element rootNode = xmlDoc.getDocumentElement();

            // Find all PrintJobDocument nodes, grab their Name and datasinkURI
            List<Element> printJobDocuments = XmlUtils.findElements(rootNode, "PrintJobDocument");
            if ((printJobDocuments == null) || (printJobDocuments.size() == 0)) {
                throw new IOException("PrintJobDocuemnt is missing in the XML response");
            }

            for (Element printJobDoc : printJobDocuments) {
                Element sinkNameElement = XmlUtils.findElement(printJobDoc, "Name");
                if ((sinkNameElement == null) || (!sinkNameElement.hasChildNodes())) {
                    throw new IOException("DataSinkURI is missing in the XML response");
                }

                // Only the first child's value is read, so the element text must be a single text
                // node.
                String sinkName = sinkNameElement.getFirstChild().getNodeValue();
                Log.d(TAG, "elementName: " + sinkName);

                Element sinkUriElement = XmlUtils.findElement(printJobDoc, "DataSinkURI");
                if ((sinkUriElement == null) || (!sinkUriElement.hasChildNodes())) {
                    throw new IOException("DataSinkURI is missing in the XML response");
                }

                String sinkUri = sinkUriElement.getFirstChild().getNodeValue();
                Log.d(TAG, "The sink URI: " + sinkUri);

                // A repeated Name overwrites the earlier sink URI, so only one upload happens per
                // distinct name.
                sinkUris.put(sinkName, sinkUri);
            }

            Element printUriElement = XmlUtils.findElement(rootNode, "PrintURI");

            if ((printUriElement == null) || (!printUriElement.hasChildNodes())) {
                throw new IOException("PrintURI is missing in the XML response");
            }

            printUri = printUriElement.getFirstChild().getNodeValue();
            Log.d(TAG, "The print URI: " + printUri);

            Element cancelUriElement = XmlUtils.findElement(rootNode, "CancelURI");

            if ((cancelUriElement == null) || (!cancelUriElement.hasChildNodes())) {
                throw new IOException("CancelURI is missing in the XML response");
            }

            cancelUri = cancelUriElement.getFirstChild().getNodeValue();
            Log.d(TAG, "The print URI: " + cancelUri);
        }
    }

    /**
     * Streams fileLength bytes to the sink URI, which is used as given, without the BASE_URL
     * prefix the other returned URIs get. An empty URI or a status of 400 or more throws
     * IOException, so createJob stops uploading and returns null.
     */
    private void putDocument(String sinkURI, InputStream fileStream, long fileLength) throws IOException {
        if (sinkURI.length() <= 0) {
            throw new IOException("Missing step since the dataSinkURI is empty.");

        }

        CloudResponse response = httpClient.put(session, sinkURI, fileStream, fileLength);
        if (response.getStatusCode() >= 400) {
            response.close();
            throw new IOException("PUT failed: " + response.getMessage());
        }
        response.close();
    }

    /**
     * Produces the create-job XML as a string: a description with the job name and account name,
     * the job-level processing block, then one PrintJobDocument per file carrying its name, format
     * and settings block. Returns null, with lastError set, if a file's format can't be resolved.
     */
    private String buildJobXml(String fileNames[]) throws IOException, XmlPullParserException {
        XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
        xmlPullParserFactory.setNamespaceAware(false);
        final XmlSerializer serializer = xmlPullParserFactory.newSerializer();
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        serializer.setOutput(new OutputStreamWriter(os, "UTF-8"));
        serializer.startDocument("UTF-8", null);
        serializer.startTag(NAMESPACE, "PrintJob");
        serializer.startTag(NAMESPACE, "PrintJobDescription");
        // A single file names the job after itself, e.g. ["report.pdf"] gives Name report.pdf; two
        // or more files get a random UUID.
        String jobName = UUID.randomUUID().toString();
        if (fileNames.length == 1) {
            jobName = fileNames[0];
        }
        Log.d(TAG, "jobName = " + jobName);
        serializer.startTag(NAMESPACE, "Name").text(jobName).endTag(NAMESPACE, "Name");
        serializer.startTag(NAMESPACE, "JobOriginatingUserName").text(session.getAccountName()).endTag(NAMESPACE, "JobOriginatingUserName");
        serializer.endTag(NAMESPACE, "PrintJobDescription");

        // startImmediately is false, so the job waits for the separate print POST in printJob;
        // this call also makes the network requests that look up the device ID.
        writeJobElements(serializer, false, jobSettings);

        serializer.startTag(NAMESPACE, "PrintJobDocuments");

        // Now serialize all the files we're attempting to print
        for (String fileName : fileNames) {
            Log.d(TAG, "##### File name: " + fileName);
            serializer.startTag(NAMESPACE, "PrintJobDocument");

            MimeType mimeType;
            // Per-file detection applies when the caller's type is HPIMAGE or prints as empty;
            // otherwise every document is declared with the caller's type.
            if (TextUtils.isEmpty(documentType.toString()) || (documentType == MimeType.HPIMAGE)) {
                mimeType = MimeType.fromFileName(fileName);
            } else {
                mimeType = documentType;
            }

            // The first unknown type abandons the whole job, not just that file.
            if (mimeType == null) {
                lastError = "cloud-invalid-mime-type-error";
                return null;
            }
            serializer.startTag(NAMESPACE, "PrintJobDocumentDescription");
            serializer.startTag(NAMESPACE, "Name").text(fileName).endTag(NAMESPACE, "Name");
            serializer.startTag(NAMESPACE, "DocumentFormat").text(mimeType.getBaseTypeName()).endTag(NAMESPACE, "DocumentFormat");
            serializer.endTag(NAMESPACE, "PrintJobDocumentDescription");
            writeDocumentElements(serializer, jobSettings);
            serializer.endTag(NAMESPACE, "PrintJobDocument");
        }

        serializer.endTag(NAMESPACE, "PrintJobDocuments");
        serializer.endTag(NAMESPACE, "PrintJob");
        serializer.endDocument();

        String doc = os.toString();
        Log.d(TAG, doc);
        return doc;
    }

    /**
     * Starts the created job by POSTing an empty body to BASE_URL plus printUri. Returns null on
     * success and the failure code otherwise, also storing it in lastError; missing settings or an
     * empty printUri fail without making any request.
     */
    private String printJob() {
        String val = null;
        if (jobSettings == null) {
            Log.e(TAG, "Must pass in valid cloud job settings (ICloudPrintJobSettings) before a job can be printed!");
            val = "eprint-cloud-job-failure";
            lastError = val;
        } else if (printUri.length() > 0) {
            CloudResponse response = null;
            try {
                response = httpClient.post(session, CloudConstants.BASE_URL + printUri, null, null);
                if (response.getStatusCode() >= 400) {
                    Log.e(TAG, "null or error response on Print Post");
                    val = "eprint-cloud-job-failure";
                    lastError = val;
                }
            } catch (IOException e) {
                Log.e(TAG, "IO exception on Print Post", e);
                val = "eprint-cloud-job-failure";
                lastError = val;
            } finally {
                if (response != null) {
                    response.close();
                }
            }
        } else {
            val = "eprint-cloud-job-failure";
            lastError = val;
        }
        return val;
    }

    /**
     * Resolves the device ID in two GETs: the email lookup returns a PrinterReference whose Link
     * href is fetched relative to BASE_URL, and that document's PrinterId text is the result.
     * Returns null if either document fails to parse or no Link is found, and an empty string if
     * PrinterId is absent; a status of 400 or more throws IOException.
     */
    private String fetchPrinterId() throws IOException {
        CloudResponse response = fetchPrinterByEmail(email);
        String printerId = null;

        if (response.getStatusCode() >= 400) {
            response.close();
            throw new IOException(response.getMessage());
        }

        Document xmlDoc = XmlUtils.parseDocument(response.getStream());
        response.close();

        if (xmlDoc != null) {
            Element printerRef = XmlUtils.findElement(xmlDoc.getDocumentElement(), "PrinterReference");
            Log.d(TAG, "# -------------");
            Element linkElement = XmlUtils.findElement(printerRef, "Link");

            if (linkElement != null) {
                String logoUri = linkElement.getAttribute("href");

                CloudResponse linkResponse = httpClient.get(session, CloudConstants.BASE_URL + logoUri, null);
                if (linkResponse.getStatusCode() >= 400) {
                    String message = linkResponse.getMessage();
                    linkResponse.close();
                    throw new IOException(message);
                }

                Document linkDoc = null;
                linkDoc = XmlUtils.parseDocument(linkResponse.getStream());

                linkResponse.close();

                if (linkDoc != null) {
                    // Find root node
                    Element rootNode = linkDoc.getDocumentElement();

                    // EmailAddress is read only for logging and stays empty when absent.
                    String emailAddress = "";
                    Element emailAddrElement = XmlUtils.findElement(rootNode, "EmailAddress");
                    if (emailAddrElement != null && emailAddrElement.getFirstChild() != null) {
                        emailAddress = emailAddrElement.getFirstChild().getNodeValue();
                    }

                    Log.d(TAG, "EmailAddress: " + emailAddress);

                    Element printerIdElement = XmlUtils.findElement(rootNode, "PrinterId");
                    if (printerIdElement != null) {
                        printerId = printerIdElement.getFirstChild().getNodeValue();
                    } else {
                        printerId = "";
                    }

                    Log.d(TAG, "PrinterId: " + printerId);
                } else {
                    Log.w(TAG, "Could not parse PrinterID");
                }
            }

        } else {
            Log.w(TAG, "Could not parse PrinterID");
        }

        return printerId;
    }

    // /////////////////////////////////////////////////////////////////////
    // JobSubmitter interface methods
    // /////////////////////////////////////////////////////////////////////
    /**
     * JobSubmitter interface - fetches the status of the submitted job.
     */
    @Override
    public JobStatus fetchJobStatus() throws IOException {
        // Derives the status URI from the print URI, e.g. /jobs/7/print/ becomes /jobs/7/status,
        // so this only works after submitJob has filled printUri; otherwise it throws.
        if (!TextUtils.isEmpty(printUri)) {
            String statusUri = printUri.replace("/print/", "/status");
            CloudResponse response = httpClient.get(session, CloudConstants.BASE_URL + statusUri, null);
            if (response.getStatusCode() >= 400) {
                response.close();
                throw new IOException("GET failed: " + response.getMessage());
            }

            JobStatus jobStatus = new JobStatus(response.getStream());
            response.close();
            return jobStatus;
        }
        throw new IOException("Missing step since the printURI is empty.");
    }

    /**
     * JobSubmitter interface - creates the job, uploads the documents and starts printing. Returns the last error, if any.
     */
    @Override
    public String submitJob(String identifier, String[] fileNames, String mimeType, JobSettings settings) {
        // Every branch returns lastError, so the result is null only when no step recorded a
        // failure.
        String outcome = null;

        email = identifier;
        jobSettings = settings;

        // Stored for buildJobXml, which reads it once per file.
        documentType = MimeType.fromMimeType(mimeType);

        // get sink URIs
        if (createJob(fileNames) != null) {
            // printJob runs only after createJob has uploaded the files and returned a print URI.
            if (printJob() == null) {
                // Success if we made it here.
                outcome = lastError;
            } else {
                // printJob failure
                outcome = lastError;
            }

        } else {
            // createJob failure
            outcome = lastError;
        }

        return outcome;
    }

    /**
     * Reads the per-document values from the jobSettings field; buildJobXml passes that same field
     * as settings, so both refer to one object.
     */
    void writeDocumentElements(XmlSerializer serializer, JobSettings settings) throws IOException {
        serializer.startTag(NAMESPACE, "PrintJobDocumentProcessingElements");
        serializer.startTag(NAMESPACE, "OrientationRequested").text(jobSettings.getOrientation()).endTag(NAMESPACE, "OrientationRequested");
        serializer.startTag(NAMESPACE, "MediaSizeName").text(jobSettings.getMediaSize()).endTag(NAMESPACE, "MediaSizeName");
        // Copies is written per document here and again as JobCopies in the job-level block.
        serializer.startTag(NAMESPACE, "Copies").text("" + jobSettings.getCopies()).endTag(NAMESPACE, "Copies");
        serializer.startTag(NAMESPACE, "PrintQuality").text(jobSettings.getPrintQuality()).endTag(NAMESPACE, "PrintQuality");
        serializer.startTag(NAMESPACE, "Plex").text(jobSettings.getSides()).endTag(NAMESPACE, "Plex");
        serializer.startTag(NAMESPACE, "MarginsType").text(jobSettings.getFullBleed()).endTag(NAMESPACE, "MarginsType");
        serializer.startTag(NAMESPACE, "Color").text(jobSettings.getColorMode()).endTag(NAMESPACE, "Color");
        serializer.endTag(NAMESPACE, "PrintJobDocumentProcessingElements");
    }

    /**
     * Writes the job-level block. fetchPrinterId is called here, so building the XML performs
     * network requests, and an IOException from that lookup aborts the whole job.
     */
    void writeJobElements(XmlSerializer serializer, boolean startImmediately, JobSettings settings) throws IOException {
        serializer.startTag(NAMESPACE, "PrintJobProcessingElements");
        serializer.startTag(NAMESPACE, "StartImmediately").text(Boolean.toString(startImmediately)).endTag(NAMESPACE, "StartImmediately");
        String deviceId = fetchPrinterId();
        serializer.startTag(NAMESPACE, "DeviceId").text(deviceId).endTag(NAMESPACE, "DeviceId");
        serializer.startTag(NAMESPACE, "JobCopies").text(String.valueOf(settings.getCopies())).endTag(NAMESPACE, "JobCopies");
        serializer.endTag(NAMESPACE, "PrintJobProcessingElements");
    }

    /**
     * Attempts to cancel the job. Throws an EprintException if there is no job to cancel or the cancel request fails.
     */
    @Override
    public void verify() throws EprintException {
        if (cancelUri == null) {
            throw new EprintException("No cloud job to cancel!");
        }

        // Cancel by sending an HTTP PUT with an empty body to the cancel URI
        ByteArrayInputStream bais = new ByteArrayInputStream(new byte[0]);

        CloudResponse response = null;
        try {
            response = httpClient.put(session, CloudConstants.BASE_URL + cancelUri, bais, 0);
            // Statuses of 400 or more become EprintException, and an IOException from the request
            // is wrapped the same way, so callers see a single exception type.
            if (response.getStatusCode() >= 400) {
                throw new EprintException("Cannot cancel job: " + response.getMessage());
            }
            Log.d(TAG, "Cancel Response: " + response.getStatusCode());
        } catch (IOException e) {
            throw new EprintException("Error cancelling cloud job.", e);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * The job is identified by its print URI, which is empty until a job has been created.
     */
    @Override
    public String getJobId() {
        return printUri;
    }

    /**
     * Pairs an open file stream with its byte length so the PUT can declare the length up front;
     * createJob closes the stream in its finally block.
     */
    private static class DocumentStream {
        public InputStream stream;
        public long length;

        public DocumentStream(InputStream stream, long length) {
            this.stream = stream;
            this.length = length;
        }
    }

}
