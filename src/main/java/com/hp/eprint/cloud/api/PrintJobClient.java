package com.hp.eprint.cloud.api;

import com.hp.android.print.utils.Logger;
import com.hp.eprint.client.AuthAccount;
import com.hp.eprint.client.ByteResponse;
import com.hp.eprint.client.HttpConnector;
import com.hp.eprint.client.Response2;
import com.hp.eprint.client.XmlUtils;
import com.hp.eprint.cloud.service.jobs.DocumentUploadRequest;
import com.hp.eprint.cloud.service.jobs.JobRequest;
import com.hp.eprint.cloud.service.jobs.PrintJobDocumentsRequest;
import com.hp.eprint.cloud.service.resources.ResourceFetchRequest;
import com.hp.eprint.cloud.service.resources.ResourcePostRequest;
import com.hp.eprint.cloud.service.resources.ResourcePutRequest;
import com.hp.eprint.cloud.data.job.BaseJob;
import com.hp.eprint.cloud.data.job.JobDocumentStatus;
import com.hp.eprint.cloud.data.job.JobFileStatus;
import com.hp.eprint.cloud.data.job.JobStatus;
import com.hp.eprint.cloud.data.job.PreviewProcessingElements;
import com.hp.eprint.cloud.data.job.PreviewStatus;
import com.hp.eprint.cloud.data.job.PrintJob;
import com.hp.eprint.cloud.data.job.PrintJobDocument;
import com.hp.eprint.cloud.data.job.PrintPreview;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * Provides a broad range of job management requests.<br/>
 * <ul>
 * <li><b>Render output and Print preview</b>: performs fetch, preprocess and create requests
 * <li><b>Print</b>: performs create, upload, start, status and cancel requests
 * </ul>
 *
 */
public class PrintJobClient extends AuthenticatedClient {

    private static final String TAG = PrintJobClient.class.getName();

    /**
     * <p>Constructor for PrintJobClient.</p>
     *
     * @param account a {@link com.hp.eprint.client.AuthAccount} object.
     */
    public PrintJobClient(AuthAccount account) {
        super(account);
    }
    
    /**
     * <p>Constructor for PrintJobClient.</p>
     *
     * @param connector a {@link com.hp.eprint.client.HttpConnector} object.
     */
    public PrintJobClient(AuthAccount account, HttpConnector connector) {
        super(account, connector);
    }

    private byte[] fetchRenderOutput(String dataSinkUri, boolean multiPart) {
        byte[] renderOutput = null;

        // Returns null when the client cannot connect, when the URI is null, or when the request
        // fails. Only a 200 response with a body yields the output.
        if (canConnect() && dataSinkUri != null) {
            ByteResponse response = null;

            try {
                ResourceFetchRequest request = new ResourceFetchRequest(dataSinkUri);
                // multiPart is false for render output and true for print output.
                response = connector.executeBytesWithMode(request, getHeaders(), multiPart);
            } catch (IOException e) {
                Logger.warning(TAG, "IO Exception :: " + e.getMessage());
            }

            if (response != null && response.getBody() != null
                && response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                Logger.info(TAG, "Returning render/print preview output");
                renderOutput = response.getBody();
            } else {
                Logger.error(TAG, "Some error happened retrieving render/print preview output");
            }
        }

        return renderOutput;
    }

    private String getDocumentState(String uri) {
        String docState = null;

        if (canConnect() && uri != null) {
            Response2 response = null;

            try {
                ResourceFetchRequest request = new ResourceFetchRequest(uri);
                response = connector.executeAs(request, getHeaders(), JobDocumentStatus.class);
            } catch (IOException e) {
                Logger.warning(TAG, "IO Exception :: " + e.getMessage());
            }

            // Only a 200 response with a body yields a state; everything else gives null.
            if (response != null && response.getBody() != null
                && response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                JobDocumentStatus status = (JobDocumentStatus) response.getBody();
                docState = status.getDocumentState();
            }
        }

        return docState;
    }

    /**
     * Sends a processing request with the given elements.<br/>
     * Use it to apply certain transformations to a render output fetched from the cloud service.
     *
     * @param uri the &lt;DataSinkUri&gt; value from the render output
     * @param elements the processing elements
     * @return null if the request was not executed successfully
     */
    public PreviewProcessingElements processPreview(String uri, PreviewProcessingElements elements) {
        PreviewProcessingElements preprocessedElems = null;

        if (canConnect() && uri != null && elements != null) {
            byte[] xml = XmlUtils.writeXml(elements, true);
            if (xml != null) {
                Response2 response = null;
                try {
                    ResourcePutRequest request = new ResourcePutRequest(uri, xml);
                    response = connector.executeAs(request, getHeaders(), PreviewProcessingElements.class);
                } catch (IOException e) {
                    Logger.warning(TAG, "IO Exception :: " + e.getMessage());
                }

                // A successful processing request is 202 Accepted; any other status, including
                // 200, gives null.
                if (response != null && response.getBody() != null && response.getStatusCode() == HttpURLConnection.HTTP_ACCEPTED) {
                    preprocessedElems = (PreviewProcessingElements) response.getBody();
                }
            }
        }

        return preprocessedElems;
    }

    /**
     * Creates a print preview with the given media options.
     *
     * @param uri the print previews link
     * @param preview the preview to be generated
     * @return preview POJO if the request was executed successfully, null otherwise
     */
    public PrintPreview createPrintPreview(String uri, PrintPreview preview) {
        PrintPreview createdPreview = null;

        if (canConnect() && uri != null && preview != null) {
            byte[] xml = XmlUtils.writeXml(preview, true);
            if (xml != null) {
                Response2 response = null;
                try {
                    ResourcePostRequest request = new ResourcePostRequest(uri, xml);
                    // Sent in multipart mode, and only 201 Created counts as success.
                    response = connector.executeAsWithMode(request, getHeaders(), PrintPreview.class, true);
                } catch (IOException e) {
                    Logger.warning(TAG, "IO Exception :: " + e.getMessage());
                }

                if (response == null || response.getBody() == null
                    || response.getStatusCode() != HttpURLConnection.HTTP_CREATED) {
                    Logger.error(TAG, "Print preview not created for some reason");
                } else {
                    Logger.info(TAG, "Print preview created");
                    createdPreview = (PrintPreview) response.getBody();
                }
            }
        }

        return createdPreview;
    }

    /**
     * Creates a job from the given {@link BaseJob}.
     *
     * @param printJob the job POJO
     * @param clazz the class of the job to return
     * @return the created job, or null if the request was not executed successfully
     */
    public <T extends BaseJob> T createJob(T printJob, Class<T> clazz) {
        T createdJob = null;

        if (canConnect() && printJob != null) {
            byte[] xml = XmlUtils.writeXml(printJob, true);
            if (xml != null) {
                Response2 response = null;

                try {
                    JobRequest request = new JobRequest(xml, clazz);
                    response = connector.executeAs(request, getHeaders(), clazz);
                } catch (IOException e) {
                    Logger.warning(TAG, "IO Exception :: " + e.getMessage());
                }

                // Both 201 and 202 count as a created job.
                if (response != null && response.getBody() != null
                    && (response.getStatusCode() == HttpURLConnection.HTTP_CREATED
                        || response.getStatusCode() == HttpURLConnection.HTTP_ACCEPTED)) {
                    Logger.info(TAG, "Job created (type " + clazz.getSimpleName() + ")");
                    // This is an unchecked cast that relies on the connector parsing the body as
                    // clazz.
                    createdJob = (T) response.getBody();
                }
            }
        }

        return createdJob;
    }

    /**
     * Starts a given job
     *
     * @param jobUrl the job link
     * @return true if the job was started (status code 202 accepted), false otherwise
     */
    public boolean startJob(String jobUrl) {
        boolean started;

        if (canConnect() && jobUrl != null) {
            ByteResponse response = null;

            try {
                ResourcePostRequest request = new ResourcePostRequest(jobUrl);
                response = connector.executeBytes(request, getHeaders());
            } catch (IOException e) {
                Logger.warning(TAG, "IO Exception :: " + e.getMessage());
            }

            // Only 202 Accepted counts as started. A null response is logged as the text "null".
            if (response == null || response.getStatusCode() != HttpURLConnection.HTTP_ACCEPTED) {
                started = false;
                Logger.error(TAG, "Job could not be started. Status code: " + (response != null ? response.getStatusCode() : "null"));
            } else {
                started = true;
                Logger.info(TAG, "Job started");
            }

        } else {
            started = false;
        }

        return started;
    }

    /**
     * Uploads all documents in the provided dataSinkUri->dataToUpload Map.
     *
     * @param dataUriMap maps dataSinkUri to data to upload for the specified dataSinkUri
     * @return true if at least one upload was successful, false if there was an error or no uploads were made
     */
    public boolean uploadData(Map<String, File> dataUriMap) {
        boolean atLeastOneSucceeded = false;

        if (canConnect()) {
            // A null map throws NullPointerException. An empty map gives total 0, so failed equals
            // total and the result is false.
            int failed = 0, total = dataUriMap.size();

            for (Map.Entry<String, File> entry : dataUriMap.entrySet()) {
                // Entries with a null URI or a null file are counted as failed and skipped; they
                // are never sent.
                if (entry.getKey() == null || entry.getValue() == null) {
                    Logger.warning(TAG, "Data NOT uploaded for dataSinkUri " + entry.getKey());
                    failed++;
                } else {
                    // uploads use longer timeouts
                    connector.setTimeouts(60000, 60000);

                    ByteResponse response = null;
                    try {
                        DocumentUploadRequest request = new DocumentUploadRequest(entry.getKey(), entry.getValue());
                        response = connector.executeBytesWithMode(request, getHeaders(), true);
                    } catch (IOException e) {
                        Logger.warning(TAG, "IO Exception :: " + e.getMessage());
                    }

                    // Only 200 counts as uploaded. One success among many failures still makes the
                    // result true.
                    if (response == null || response.getStatusCode() != HttpURLConnection.HTTP_OK) {
                        Logger.warning(TAG, "Data NOT uploaded for dataSinkUri " + entry.getKey());
                        failed++;
                    } else {
                        Logger.info(TAG, "Data uploaded for dataSinkUri " + entry.getKey());
                    }
                }
            }

            Logger.info(TAG, "Data upload finished");
            atLeastOneSucceeded = (failed != total);
        }

        return atLeastOneSucceeded;
    }

    /**
     * Fetches the render output from the given URI.
     *
     * @param dataSinkUri the URI to fetch the document from
     * @return the fetched bytes if successful, null otherwise
     */
    public byte[] getRenderOutput(String dataSinkUri) {
        return fetchRenderOutput(dataSinkUri, false);
    }

    /**
     * Sends a fetch document request.
     *
     * @param dataSinkUri the URI to fetch the document from
     * @return null if the request was not executed successfully
     */
    public byte[] getPrintOutput(String dataSinkUri) {
        return fetchRenderOutput(dataSinkUri, true);
    }

    /**
     * Sends a job status request for the specified URI.
     *
     * @param jobStatusUri the job status link
     * @return null if the request was not executed successfully
     */
    public JobStatus getJobStatus(String jobStatusUri) {
        JobStatus jobStatus = null;

        if (canConnect() && jobStatusUri != null) {
            Response2 response = null;

            try {
                ResourceFetchRequest request = new ResourceFetchRequest(jobStatusUri);
                response = connector.executeAs(request, getHeaders(), JobStatus.class);
            } catch (IOException e) {
                Logger.warning(TAG, "IO Exception :: " + e.getMessage());
            }

            if (response != null && response.getBody() != null && response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                jobStatus = (JobStatus) response.getBody();
            }
        }

        return jobStatus;
    }

    /**
     * Sends a preview status request for the specified URI.
     *
     * @param previewStatusUri the preview status link
     * @return preview status POJO if the request was executed successfully, null otherwise
     */
    public PreviewStatus getPreviewStatus(String previewStatusUri) {
        PreviewStatus previewStatus = null;

        if (canConnect() && previewStatusUri != null) {
            Response2 response = null;

            try {
                ResourceFetchRequest request = new ResourceFetchRequest(previewStatusUri);
                response = connector.executeAs(request, getHeaders(), PreviewStatus.class);
            } catch (IOException e) {
                Logger.warning(TAG, "IO Exception :: " + e.getMessage());
            }

            if (response != null && response.getBody() != null && response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                previewStatus = (PreviewStatus) response.getBody();
            }
        }

        return previewStatus;
    }

    /**
     * Sends a job request for the specified job and gets the state of each of its documents.
     *
     * @param uri the job uri
     * @return document names mapped to their states; empty if the request was not executed successfully
     */
    public HashMap<String, String> getDocumentStates(String uri) {
        HashMap<String, String> docStates = new HashMap<String, String>();

        if (canConnect() && uri != null) {
            Response2 response = null;

            try {
                PrintJobDocumentsRequest request = new PrintJobDocumentsRequest(uri);
                response = connector.executeAs(request, getHeaders(), PrintJob.class);
            } catch (IOException e) {
                Logger.warning(TAG, "IO Exception :: " + e.getMessage());
            }

            if (response != null && response.getBody() != null && response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                PrintJob jobsGroup = (PrintJob) response.getBody();
                // Each document costs one more request. A failed status lookup passes null to
                // fromLabel.
                for (PrintJobDocument doc : jobsGroup.getDocuments()) {
                    String fileStatus = getDocumentState(doc.getStatusUrl());
                    // Stored as the enum constant name. A later document with the same name
                    // replaces the earlier entry.
                    docStates.put(doc.getName(), JobFileStatus.fromLabel(fileStatus).name());
                }
            }
        }

        return docStates;
    }

    /**
     * Sends a job cancel request for the specified URL.
     *
     * @param cancelUrl the job cancel link
     * @return true if the job was canceled (status code 200 or 202), false otherwise
     */
    public boolean cancelJob(String cancelUrl) {
        boolean canceled;

        if (canConnect() && cancelUrl != null) {
            ByteResponse response = null;

            try {
                ResourcePutRequest request = new ResourcePutRequest(cancelUrl);
                response = connector.executeBytes(request, getHeaders());
            } catch (IOException e) {
                Logger.warning(TAG, "IO Exception :: " + e.getMessage());
            }

            // Either 200 or 202 counts as canceled.
            if (response == null
                    || !(response.getStatusCode() == HttpURLConnection.HTTP_OK || response.getStatusCode() == HttpURLConnection.HTTP_ACCEPTED)) {
                canceled = false;
                Logger.error(TAG, "Job could not be canceled. Status code: " + (response != null ? response.getStatusCode() : "null"));
            } else {
                canceled = true;
                Logger.info(TAG, "Job has been canceled");
            }
        } else {
            canceled = false;
        }

        return canceled;
    }

}
