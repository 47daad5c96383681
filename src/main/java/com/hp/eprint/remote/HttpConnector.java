/*
 * Sends operations over HttpURLConnection. The typed doOperation() runs the raw one and then
 * parses the body as XML. The raw one resolves the URL with buildUrl() and sets the method, the
 * headers and any entity body. It then reads the whole reply with readAll() before disconnecting.
 * Subclasses supply only the base URL.
 */
package com.hp.eprint.remote;

import com.hp.android.print.utils.Log;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.simpleframework.xml.core.Persister;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * {@link Connector} over HttpURLConnection: an operation's URL is taken as it is when it is
 * absolute, otherwise under {@link #getBaseUrl()}. XML replies are read with Simple XML.
 */
public abstract class HttpConnector implements Connector {

    private static final String TAG = HttpConnector.class.getName();

    /**
     * Must not return null while an operation has a relative URL, since buildUrl() calls endsWith
     * on it.
     */
    protected abstract String getBaseUrl();

    @Override
    public <T> OperationResponse<T> doOperation(OperationInfo operation, Map<String, String> requestParameters,
                                                Class<T> envelopeClass) {
        StreamResponse raw = doOperation(operation, requestParameters);
        // Null means the request never completed, which callers must tell apart from a reply
        // carrying an error code.
        if (raw == null) {
            return null;
        }

        T envelope = null;
        // A missing or empty body leaves the envelope null, while the status code is still
        // returned.
        if (raw.getEnvelope() != null && raw.getEnvelope().length > 0) {
            try {
                // The body is decoded as UTF-8 whatever the reply declares, and strict is false,
                // so elements the class does not map are ignored; a parse failure is logged and
                // the code is returned with a null envelope.
                envelope = new Persister().read(envelopeClass, new String(raw.getEnvelope(), "UTF-8"), false);
            } catch (Exception e) {
                Log.w(TAG, "Could not read the reply of " + operation.getUrl(), e);
            }
        }
        return new OperationResponse<T>(raw.getCode(), envelope);
    }

    @Override
    public StreamResponse doOperation(OperationInfo operation, Map<String, String> requestParameters) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(buildUrl(operation.getUrl())).openConnection();
            // The method must be one HttpURLConnection accepts; otherwise setRequestMethod throws
            // ProtocolException, an IOException, which the catch below turns into null.
            connection.setRequestMethod(operation.getMethod().name());
            if (requestParameters != null) {
                for (Map.Entry<String, String> entry : requestParameters.entrySet()) {
                    // The headers are set before Content-Type, so the entity's content type
                    // replaces any Content-Type passed in the parameters.
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            HttpEntity entity = operation.getEntity();
            if (entity != null) {
                Header contentType = entity.getContentType();
                if (contentType != null) {
                    connection.setRequestProperty("Content-Type", contentType.getValue());
                }
                // Output must be enabled before getOutputStream(), and the body is written and
                // closed before the status is read.
                connection.setDoOutput(true);
                OutputStream os = connection.getOutputStream();
                try {
                    entity.writeTo(os);
                } finally {
                    os.close();
                }
            }

            int code = connection.getResponseCode();
            // getInputStream() throws for error codes, so those bodies come from the error stream;
            // that stream may be null, which gives a null body.
            InputStream is = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new StreamResponse(code, readAll(is));
        } catch (IOException e) {
            Log.w(TAG, "Could not send " + operation.getUrl(), e);
            // Any I/O failure, including an unreachable host, gives null.
            return null;
        } finally {
            if (connection != null) {
                // Runs on every path, after the body has been read fully into memory.
                connection.disconnect();
            }
        }
    }

    private String buildUrl(String url) {
        // Absolute URLs pass through unchanged; otherwise one slash is dropped when the base ends
        // with one and the url starts with one, so a base ending in "/" plus "/jobs" gives base +
        // "jobs".
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        String base = getBaseUrl();
        if (base.endsWith("/") && url.startsWith("/")) {
            return base + url.substring(1);
        }
        return base + url;
    }

    private static byte[] readAll(InputStream is) throws IOException {
        if (is == null) {
            // A null stream, such as a missing error stream, gives a null body.
            return null;
        }
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // Reads 4096-byte chunks until end of stream, holding the whole body in memory; the
            // stream is closed even when reading fails.
            byte[] chunk = new byte[4096];
            int read;
            while ((read = is.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
            return buffer.toByteArray();
        } finally {
            is.close();
        }
    }
}
