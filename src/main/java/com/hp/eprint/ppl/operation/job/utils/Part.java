package com.hp.eprint.ppl.operation.job.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidParameterException;

/**
 * Base for one multipart body part: its three header values plus how to write and size the
 * content.
 */
public abstract class Part {

    
    private String contentType = null;
    
    private String contentTransferEncoding = null;
    
    private String contentDisposition = null;
    
    /**
     * Creates a new <code>Part</code>.
     * 
     * @param contentType the content type of the part.
     * @param contentTransferEncoding the content transfer encoding of the part.
     * @param contentDisposition the content disposition of the part.
     * 
     * @throws InvalidParameterException if the content type for the part is <code>null</code> or empty.
     */
    public Part(
        String contentType, 
        String contentTransferEncoding, 
        String contentDisposition) {
        
        super();
        
        // Only the constructor enforces a non-empty content type; setContentType accepts any
        // value.
        if(contentType == null || contentType.equals("")) {
            throw new InvalidParameterException("Invalid content type.");
        }
        this.contentType = contentType;
        this.contentTransferEncoding = contentTransferEncoding;
        this.contentDisposition = contentDisposition;
    }
    
    /**
     * Get the content type for this part.
     * 
     * @return the content type.
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * Sets the content type for this part.
     * 
     * @param type the content type.
     */
    public void setContentType(String type) {
        this.contentType = type;
    }
    
    /**
     * Gets the content disposition.
     * @return the content disposition.
     */
    public String getContentDisposition() {
        return this.contentDisposition;
    }
    
    /**
     * Sets the content disposition.
     * @param disposition the content disposition.
     */
    public void setContentDisposition(String disposition) {
        this.contentDisposition = disposition;
    }
    
    /**
     * Sets the content transfer encoding.
     * @param encoding the content transfer encoding.
     */
    public void setContentTransferEncoding(String encoding) {
        this.contentTransferEncoding = encoding;
    }
    
    /**
     * Get the content transfer encoding.
     * 
     * @return the transfer encoding.
     */
    public String getContentTransferEncoding() {
        return this.contentTransferEncoding;
    }
    
    /**
     * Gets the content length of the part.
     * If the length cannot be calculated, returns -1
     * @return The length of the part or -1 if the length cannot be calculated.
     */
    public abstract long getContentLength();
    
    /**
     * Write the contents of this part to the given output stream.
     * 
     * @param out The output stream to write to
     * @throws IOException if an I/O error occurs.
     */
    public abstract void writeTo(OutputStream out) throws IOException;
    
    /**
     * If allowed aborts the sending process.
     */
    public abstract void abort();

}
