/*
 * Streams a caller-supplied InputStream as one binary form-data part whose field and file are both
 * named after the given filename; its length is reported as unknown.
 */
package com.hp.eprint.ppl.operation.job.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class InputStreamPart extends Part {

	private long size;
	private InputStream in;
	private boolean active;
	
	public InputStreamPart(String filename, long size, InputStream in) {
		this(filename, size, in, "application/octet-stream");
	}
	
	public InputStreamPart(String filename, long size, InputStream in, String contentType) {
		
		super(contentType, "binary", "form-data; name=\""+filename+"\"; filename=\""+filename+"\"");
		
        this.in = in;
        this.size = size;
		this.active = true;
	}
	
	public void writeTo(OutputStream out) throws IOException {
		try {
	        byte[] tmp = new byte[4096];
	        int length;
	        
	        // After abort() clears active, the chunk just read is dropped and the loop ends.
	        while ((length = in.read(tmp)) != -1 && this.active) {
	            out.write(tmp, 0, length);
	        }
	        out.flush();
		}finally{
			// Closing here means the part can be written only once.
			in.close();
		}
	}
	
	
	public long getContentLength() {
		return -1;
	}


	public long getSize(){
		return this.size;
	}

	@Override
	public void abort() {
		this.active = false;
	}
	
}
