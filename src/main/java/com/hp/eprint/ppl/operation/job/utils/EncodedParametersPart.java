package com.hp.eprint.ppl.operation.job.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * A part whose body is a name=value&name=value string, encoded once at construction so its byte
 * length is known before sending.
 */
public class EncodedParametersPart extends Part {

	private byte[] content;
	
    /**
     * Creates a new part with the specified parameters
     * using the given character set.
     *
     * @param parameters  the parameters to include in the message.
     * @param charset  the character set of the parameters
     *
     * @throws UnsupportedEncodingException if the requested character
     *   set is not supported.
     */
    public EncodedParametersPart(final List<NameValuePair> parameters, final Charset charset)
            throws UnsupportedEncodingException {
	
    	super("application/x-www-form-urlencoded; charset=\"" + charset.name() + "\"",
    			"8bit", "form-data; name=\"parameters\"");
        
        // create content
        content = encodeParameters(parameters).getBytes(charset.name());
    }

    
	public void writeTo(OutputStream out) throws IOException {
        InputStream in = new ByteArrayInputStream(this.content);
        byte[] tmp = new byte[256];
        int length;
        while ((length=in.read(tmp))!=-1) {
            out.write(tmp, 0, length);
        }
        out.flush();
	}

	
	/**
	 * Always a real length, so a multipart holding only these parts gets a fixed total length.
	 */
	public long getContentLength() {
        return content.length;
	}


	/**
	 * The content is already in memory, so there is nothing to interrupt.
	 */
	@Override
	public void abort() {
	}
	
	
	/**
	 * For pairs (a, "x y") and (b, "1") this yields "a=x+y&b=1"; an empty list yields "".
	 */
	private static String encodeParameters(final List<NameValuePair> parameters) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (final NameValuePair parameter : parameters) {
        	sb.append(URLEncoder.encode(parameter.getName(),
                    "UTF-8"));
            sb.append('=');
            sb.append(URLEncoder.encode(parameter.getValue(),
                    "UTF-8"));
            sb.append('&');
        }
        // drop the trailing '&'
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
	}
    
}
