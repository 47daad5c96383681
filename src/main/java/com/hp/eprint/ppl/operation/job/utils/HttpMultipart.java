package com.hp.eprint.ppl.operation.job.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;

/**
 * HTTP Multipart class.
 */
public class HttpMultipart {
    
    private String boundary = null;
    
    private List<Part> parts = null;
    
    public HttpMultipart(String boundary) {
        // create list of parts
        this.boundary = boundary;
        this.parts = new ArrayList<Part>();
    }
    
    public void addPart(Part part) {
        if(part == null) {
            throw new IllegalArgumentException();
        }
        this.parts.add(part);
    }
    
    public List<Part> getParts() {
        return this.parts;
    }
    
    /**
     * Writes bytes from a ByteArrayBuffer to an OutputStream.
     */
    private void writeBytes(ByteArrayBuffer b, OutputStream out) throws IOException {
        out.write(b.buffer(), 0, b.length());
    }
    
    /**
     * With writeContent false, every boundary and header is written but no part body, which lets
     * getTotalLength measure the framing bytes alone.
     */
    private void doWriteTo(OutputStream out, boolean writeContent) throws IOException {        
        // Encoded once and reused for every opening boundary and the closing one.
        ByteArrayBuffer boundaryBuffer = MultipartUtil.encode(MultipartUtil.DEFAULT_CHARSET, this.boundary);
        Part part = null;
        
        // Write standard body parts.
        for(int index = 0; index < this.parts.size(); index++) {
            /*
             * The structure of an encapsulation is:
             * --boundary\r\n
             * Content-Disposition: ...\r\n
             * Content-Type: ...\r\n
             * Content-Transfer-Encoding: ...\r\n
             * \r\n
             * content\r\n
             */
            writeBytes(MultipartUtil.TWO_DASHES, out);                                                  // --
            writeBytes(boundaryBuffer, out);                                                            // boundary
            writeBytes(MultipartUtil.CR_LF, out);                                                       // \r\n
            part = this.parts.get(index);
            
            // write the part's header.
            
            String contentDisposition = part.getContentDisposition();
            String contentType = part.getContentType();
            String contentTransferEncoding = part.getContentTransferEncoding();
            
            // The three header lines are joined into one string; the next CR_LF ends the last
            // header and the second one leaves the blank line that separates headers from content.
            writeBytes(MultipartUtil.encode(MultipartUtil.DEFAULT_CHARSET, "Content-Disposition: " + contentDisposition + "\r\nContent-Type: " + contentType + "\r\nContent-Transfer-Encoding: " + contentTransferEncoding), out); // part headers
            writeBytes(MultipartUtil.CR_LF, out);                                                   // \r\n
            writeBytes(MultipartUtil.CR_LF, out);                                                   // An extra new line.
            
            // write the part's content.
            
            if(writeContent) {
                part.writeTo(out);
            }
            
            // Ends the content so the following "--boundary" starts on its own line.
            writeBytes(MultipartUtil.CR_LF, out);                                                   // \r\n
        }
        
        // End multipart
        writeBytes(MultipartUtil.TWO_DASHES, out);                                                  // --
        writeBytes(boundaryBuffer, out);                                                            // boundary
        writeBytes(MultipartUtil.TWO_DASHES, out);                                                  // --
        writeBytes(MultipartUtil.CR_LF, out);                                                       // \r\n
    }
    
    /**
     * Write the content to the OutputStream.
     * 
     * @param out the OutputStream.
     * 
     * @throws IOException if an exception occurred while writing to the stream.
     */
    public void writeTo(OutputStream out) throws IOException {
        this.doWriteTo(out, true);
    }

    /**
     * Calculates the total length of the HTTP Multipart message.
     * 
     * The content lengths of the parts are summed and the length of the headers and boundaries
     * is measured by writing the message without the parts' content.
     * 
     * @return the total length or <code>-1</code> if the length couldn't be calculated correctly.
     */
    public long getTotalLength() {
        // Any part reporting -1 makes the whole length unknown, so the loop returns -1 before any
        // framing is measured.
        long result = -1;
        long contentLength = 0;
        
        ByteArrayOutputStream out = null;
        byte[] b = null;
        
        for(Part part : this.parts) {
            if(part.getContentLength() == -1) {
                return result;
            }
            contentLength += part.getContentLength();
        }
        
        // Needs to be calculated manually (i.e. headers, etc.).
        
        out = new ByteArrayOutputStream();
        try {
            // Framing bytes plus summed content lengths; with one 10-byte part and 120 framing
            // bytes this gives 130.
            this.doWriteTo(out, false);
            b = out.toByteArray();
            result = b.length + contentLength;
        }
        catch(IOException cause) {
            result = -1;
        }
        
        return result;
    }
    
}
