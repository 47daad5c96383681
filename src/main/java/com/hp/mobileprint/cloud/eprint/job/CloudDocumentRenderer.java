/*
 * Turns a local document into a PDF through a cloud render service. renderJob checks the path and
 * hands off to renderFile, which first posts a RenderJob XML built from the job settings, reads
 * DataSinkURI and OutputURI from the reply, and uploads the file to the sink with a PUT. It then
 * fetches the output URI and copies the returned stream into a new temporary PDF. The two URIs
 * live in fields between these steps, so the upload and the fetch only work after a successful
 * submit on the same instance. Errors come back as string codes, with null meaning success, and
 * getRenderedPath reports the stored file.
 */
package com.hp.mobileprint.cloud.eprint.job;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.hp.mobileprint.cloud.eprint.oauth.AuthSession;
import com.hp.mobileprint.cloud.http.CloudConstants;
import com.hp.mobileprint.cloud.http.CloudRequester;
import com.hp.mobileprint.cloud.http.CloudResponse;
import com.hp.mobileprint.cloud.http.XmlUtils;
import com.hp.mobileprint.common.CommonHelper;
import com.hp.mobileprint.common.MimeType;
import com.hp.mobileprint.common.StorageException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ProtocolException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class CloudDocumentRenderer implements DocumentRenderer {
    private static final String logTag = CloudDocumentRenderer.class.getSimpleName();

    /**
     * Supplies the account name for the job XML and is passed with every request to the HTTP
     * client.
     */
    private final AuthSession service;
    private final CloudRequester httpClient;
    private final ContentResolver resolver;

    /**
     * Set from the submit reply; dataSinkUri is the PUT target for the upload and outputUri the
     * GET target for the rendered result.
     */
    private String dataSinkUri;
    private String outputUri;
    /**
     * Set only after a fully successful render, so a failed call leaves any earlier value in
     * place.
     */
    private String renderedPath;

    public CloudDocumentRenderer(AuthSession service, CloudRequester httpClient,
            ContentResolver resolver) {
        this.service = service;
        this.httpClient = httpClient;
        this.resolver = resolver;
    }

    /**
     * Serializes into an in-memory buffer. The settings contribute only orientation and media
     * size, the document's MIME type fills both Name and DocumentFormat, and the URI elements are
     * written empty.
     */
    private String buildRenderJobXml(JobSettings settings, String fileName, String mimeType)
        throws IOException, XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(false);
        XmlSerializer xmlBuilder = factory.newSerializer();
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        xmlBuilder.setOutput(new OutputStreamWriter(os, "UTF-8"));

        xmlBuilder.startDocument("UTF-8", null);   // xml encoding

        xmlBuilder.startTag(null, "RenderJob")
                .attribute(null, "xmlns", "http://schemas.example/imaging/con/cloud/onramp/2009/12/20");

        xmlBuilder.startTag(null, "RenderJobDescription");
        xmlBuilder.startTag(null, "Name").text(fileName).endTag(null, "Name");
        xmlBuilder.startTag(null, "JobOriginatingUserName")
                .text(service.getAccountName())
                .endTag(null,"JobOriginatingUserName");
        xmlBuilder.endTag(null, "RenderJobDescription");

        xmlBuilder.startTag(null, "RenderJobProcessingElements");
        xmlBuilder.startTag(null, "StartImmediately").text("true").endTag(null, "StartImmediately");
        xmlBuilder.startTag(null, "OutputDevice").text("pdf").endTag(null, "OutputDevice");
        xmlBuilder.endTag(null, "RenderJobProcessingElements");

        xmlBuilder.startTag(null, "RenderJobDocuments");
        xmlBuilder.startTag(null, "RenderJobDocument");
        {
            xmlBuilder.startTag(null, "RenderJobDocumentProcessingElements");
            {
                xmlBuilder.startTag(null, "OrientationRequested")
                        .text(settings.getOrientation())
                        .endTag(null, "OrientationRequested");
                xmlBuilder.startTag(null, "MediaSizeName").text(settings.getMediaSize())
                        .endTag(null, "MediaSizeName");
            }
            xmlBuilder.endTag(null, "RenderJobDocumentProcessingElements");

            xmlBuilder.startTag(null, "RenderJobDocumentDescription");
            {
                xmlBuilder.startTag(null, "Name").text(mimeType).endTag(null, "Name");
                xmlBuilder.startTag(null, "DocumentCharset").text("UTF-8")
                        .endTag(null, "DocumentCharset");
                xmlBuilder.startTag(null, "DocumentFormat").text(mimeType)
                        .endTag(null, "DocumentFormat");
                xmlBuilder.startTag(null, "DocumentURI").endTag(null, "DocumentURI");
                xmlBuilder.startTag(null, "DataSinkURI").endTag(null, "DataSinkURI");
                xmlBuilder.startTag(null, "OutputURI").endTag(null, "OutputURI");
            }
            xmlBuilder.endTag(null, "RenderJobDocumentDescription");
        }
        xmlBuilder.endTag(null, "RenderJobDocument");
        xmlBuilder.endTag(null, "RenderJobDocuments");

        xmlBuilder.startTag(null, "RenderURI").endTag(null, "RenderURI");
        xmlBuilder.startTag(null, "CancelURI").endTag(null, "CancelURI");

        xmlBuilder.endTag(null, "RenderJob");
        xmlBuilder.endDocument();
        return os.toString();
    }

    /**
     * Submit and upload run before the temp URI is made, so a temp-file storage error only
     * surfaces after the upload has happened. EprintException and IOException map to
     * cloud-render-job-failure and StorageException to cloud-temp-file-storage-error; the finally
     * block closes the fetched response on every path.
     */
    private String renderFile(File inkjetFile, MimeType mimeType, Context context, JobSettings settings) {
        String errorCode = null;
        Uri tempUri;
        CloudResponse serverResponse = null;

        try {
            submitRenderJob(inkjetFile, mimeType, settings);
            // NOTE: render jobs always produces PDF files
            tempUri = CommonHelper.createTempDownloadUri(context, MimeType.PDF);

            serverResponse = fetchOutputLocation();
            errorCode = storeRenderedJob(serverResponse.getStream(), tempUri);

            if (errorCode == null) {
                String tempFile = tempUri.getPath();
                Log.d(logTag, "Cloud Job: rendered job stored to: " + tempFile);
                renderedPath = tempFile;
            }
        } catch (EprintException | IOException e) {
            Log.e(logTag, "Cloud Exception: " + e.getMessage());
            errorCode = "cloud-render-job-failure";
        } catch (StorageException e) {
            Log.e(logTag, "URI Exception: " + e.getMessage());
            errorCode = "cloud-temp-file-storage-error";
        } finally {
            if (serverResponse != null) {
                serverResponse.close();
            }
        }

        return errorCode;
    }

    /**
     * A null stream throws, which renderFile reports as a render failure; open or write errors are
     * instead returned as cloud-temp-file-storage-error.
     */
    private String storeRenderedJob(InputStream stream, Uri tempUri) throws EprintException {
        String errorCode = null;

        if (stream == null) {
            throw new EprintException("Job must be rendered before it can be stored");
        }

        byte[] buf = new byte[8192];
        int count = 0;

        try (OutputStream tempStream = resolver.openOutputStream(tempUri, "w")) {

            // Copies in chunks of up to 8192 bytes until read reports no more data; for example, a
            // 20000-byte body goes as 8192, 8192 and 3616 bytes. The try-with-resources closes
            // only the output stream, not the input.
            while ((count = stream.read(buf)) > 0) {
                if (tempStream != null) {
                    tempStream.write(buf, 0, count);
                }
            }
        } catch (FileNotFoundException e) {
            Log.e(logTag, "Could not open temp file: " + tempUri.getPath() +
                    ", " + e.getMessage());
            errorCode = "cloud-temp-file-storage-error";
        } catch (IOException e) {
            Log.e(logTag, "Could not store temp file: " + tempUri.getPath() +
                    ", " + e.getMessage());
            errorCode = "cloud-temp-file-storage-error";
        }

        // null - all is well; !null - there's an error code
        return errorCode;
    }

    /**
     * Only the first child's value is read, so an element whose first child is not a text node
     * counts as empty. ProtocolException is an IOException, which submitRenderJob wraps in
     * EprintException.
     */
    private static String getXmlElementText(Element parent, String key) throws ProtocolException {
        Element ele = XmlUtils.findElement(parent, key);
        if (ele == null || !ele.hasChildNodes()) {
            throw new ProtocolException(key + " is missing in the XML response");
        }

        String text = ele.getFirstChild().getNodeValue();
        if (text == null || text.length() == 0) {
            throw new ProtocolException(key + " is empty.");
        }

        Log.d(logTag, "### " + key + ": " + text);
        return text;
    }

    /**
     * Any HTTP status of 400 or more, an unparsable reply or a missing URI element stops here
     * before the upload; all such failures, including argument and state errors, reach the caller
     * as EprintException.
     */
    private void submitRenderJob(File inkjetFile, MimeType baseType, JobSettings settings) throws EprintException {
        CloudResponse serverResponse = null;

        try {
            String mimeType = baseType.getBaseTypeName();
            String postBody = buildRenderJobXml(settings, inkjetFile.getName(), mimeType);
            serverResponse = httpClient.post(service, CloudConstants.RENDER_JOBS_URL, postBody,
                    null);

            if (serverResponse.getStatusCode() >= 400) {
                String errMsg = serverResponse.getMessage();
                throw new IOException(errMsg);
            }

            Document doc = XmlUtils.parseDocument(serverResponse.getStream());
            if (doc == null) {
                throw new XmlPullParserException("Invalid XML");
            }
            Element root = doc.getDocumentElement();
            dataSinkUri = getXmlElementText(root, "DataSinkURI");
            outputUri = getXmlElementText(root, "OutputURI");

            final FileInputStream fileStream = new FileInputStream(inkjetFile);
            // The file length is sent as the upload size, so it has to match the bytes the stream
            // yields.
            uploadStream(fileStream, inkjetFile.length());
        } catch (IOException | XmlPullParserException | IllegalStateException |
                IllegalArgumentException e) {
            throw new EprintException(e);
        } finally {
            if (serverResponse != null) {
                serverResponse.close();
            }
        }
    }

    /*
     * Uploads the document to the data sink URI returned for the render job.
     */
    private void uploadStream(InputStream stream, long size) throws IOException {
        // A status of 400 or more becomes an IOException carrying the server's message; the
        // response is closed on both paths.
        CloudResponse serverResponse = httpClient.put(service, dataSinkUri, stream, size);

        if (serverResponse.getStatusCode() >= 400) {
            String errMsg = serverResponse.getMessage();
            serverResponse.close();
            throw new IOException(errMsg);
        }
        serverResponse.close();
    }

    /**
     * The caller owns the returned response and must close it after reading its stream; it is
     * closed here only on an error status, before throwing.
     */
    private CloudResponse fetchOutputLocation() throws EprintException, IOException {
        CloudResponse serverResponse = httpClient.get(service, outputUri, null);

        if (serverResponse.getStatusCode() >= 400) {
            String errMsg = serverResponse.getMessage();
            serverResponse.close();
            throw new EprintException(errMsg);
        }

        return serverResponse;
    }

    @Override
    public String getRenderedPath() {
        return renderedPath;
    }

    @Override
    public String renderJob(String fileToSend, String documentType, JobSettings settings, Context context) {
        String errorCode = null;
        Log.d(logTag, "Cloud Render Job");

        // A null path never reaches the server and returns eprint-create-job-failure; otherwise
        // the document type string is turned into a MimeType for the XML.
        if (fileToSend != null) {
            errorCode = renderFile(new File(fileToSend), MimeType.fromMimeType(documentType),
                    context, settings);
        } else {
            errorCode = "eprint-create-job-failure";
        }

        return errorCode;
    }
}
