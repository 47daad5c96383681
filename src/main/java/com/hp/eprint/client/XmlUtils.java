/*
 * Converts between objects and XML with the Simple framework Persister, optionally logging the
 * text payload. readXml reads the whole stream into memory and decodes it with the platform
 * default charset. It returns null instead of throwing when an argument is null, the stream yields
 * no bytes, or parsing fails. writeXml likewise returns null when serialization fails.
 */
package com.hp.eprint.client;

import com.hp.android.print.utils.FileUtils;
import com.hp.android.print.utils.Logger;
import com.hp.eprint.utils.AndroidUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public final class XmlUtils {

    private static final String TAG = XmlUtils.class.getName();

    public static <T> T readXml(InputStream is, Class<T> aClass, boolean logPayload) {
        if (is != null && aClass != null) {
            Serializer serializer = new Persister();
            boolean anError = false;
            T result = null;
            byte[] buf = FileUtils.getBytes(is);
            if (buf != null) {
                String content = new String(buf);
                if (logPayload) {
                    Logger.info(TAG, "Response payload: " + content);
                }

                try {
                    result = serializer.read(aClass, content);
                } catch (Exception e) {
                    Logger.warning(TAG, "Error reading XML. Class: ", e);
                    anError = true;
                } finally {
                    // Close the provided stream.
                    AndroidUtils.closeStream(is);
                }

                return anError ? null : result;
            }
        }

        return null;
    }

    public static <T> byte[] writeXml(T t, boolean logPayload) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Serializer serializer = new Persister();
        try {
            serializer.write(t, baos);
        } catch (Exception e) {
            Logger.warning(TAG, "Error writing XML: ", e);
            return null;
        }
        // The bytes are taken only after a complete write, so a failed serialization never returns
        // partial XML.
        byte[] bytes = baos.toByteArray();
        if (logPayload) {
            Logger.info(TAG, "Request payload: " + new String(bytes));
        }
        return bytes;
    }
}
