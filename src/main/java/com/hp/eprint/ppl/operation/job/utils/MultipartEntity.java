/*
 * Wraps an HttpMultipart as an HTTP client entity. Parts come in through addPart, and the
 * Content-Type header carries the boundary chosen at construction. writeTo streams the body
 * through a counting wrapper that reports progress to an optional listener. The content length is
 * computed lazily and cached until the next addPart.
 */
package com.hp.eprint.ppl.operation.job.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.message.BasicHeader;

public class MultipartEntity extends AbstractHttpEntity {

	private HttpMultipart multipart;

	private Header contentType;

	private boolean dirty;

	private long length;
	
	private DataSentListener dataSentListener;

	public MultipartEntity(Charset charset) {

		// The same boundary goes into both the header and the HttpMultipart, so the body
		// delimiters match what the receiver is told.
		final String boundary = MultipartUtil.generateBoundary();
		contentType = new BasicHeader("Content-Type",
				"multipart/form-data; boundary=\"" + boundary + "\"" + "; charset=\""
						+ charset.name() + "\"");
		multipart = new HttpMultipart(boundary);
	}

	public void addPart(Part part) {
		multipart.addPart(part);
		dirty = true;
	}

	public List<Part> getParts() {
		return multipart.getParts();
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		multipart.writeTo(new CountableOutputStream(outstream));
	}

	@Override
	public InputStream getContent() throws IOException, IllegalStateException {
		return null;
	}

	public boolean isStreaming() {
		return !isRepeatable();
	}

	public Header getContentType() {
		return contentType;
	}

	public Header getContentEncoding() {
		return null;
	}

	public long getContentLength() {
		// Before any part is added, dirty stays false and the cached length is 0; once any part
		// reports -1, as InputStreamPart does, the total is -1.
		if (dirty) {
			length = multipart.getTotalLength();
			dirty = false;
		}
		return length;
	}

	public boolean isRepeatable() {
		// A known length makes the entity repeatable; -1 makes it non-repeatable, streaming and
		// chunked.
		return getContentLength() >= 0;
	}

	public boolean isChunked() {
		return !isRepeatable();
	}

	public void setDataSentListener(DataSentListener dataSentListener) {
		this.dataSentListener = dataSentListener;
	}
	
	private class CountableOutputStream extends OutputStream {

		private int count;
		private OutputStream out;

		public CountableOutputStream(OutputStream out) {
			this.out = out;
		}

		/**
		 * @see java.io.OutputStream#close()
		 */
		@Override
		public void close() throws IOException {
			this.out.close();
		}

		/**
		 * @see java.io.OutputStream#flush()
		 */
		@Override
		public void flush() throws IOException {
			this.out.flush();
		}

		/**
		 * @see java.io.OutputStream#write(byte[], int, int)
		 */
		@Override
		public void write(byte[] buffer, int offset, int count)
				throws IOException, IndexOutOfBoundsException {
			this.out.write(buffer, offset, count);
			this.setCount(this.getCount() + count);
		}

		/**
		 * @see java.io.OutputStream#write(byte[])
		 */
		@Override
		public void write(byte[] buffer) throws IOException {
			// The target is called directly here, so these bytes are counted once and not again
			// through write(byte[], int, int).
			this.out.write(buffer);
			this.setCount(this.getCount() + buffer.length);
		}

		/**
		 * @see java.io.OutputStream#write(int)
		 */
		@Override
		public void write(int oneByte) throws IOException {
			this.out.write(oneByte);
			this.setCount(this.getCount() + 1);
		}

		public int getCount() {
			return count;
		}

		/**
		 * Each writeTo call wraps the target in a fresh counter, so the listener gets the running
		 * byte total of that write, starting from zero, after every write call and on the writing
		 * thread.
		 */
		public void setCount(int count) {
			this.count = count;
			if(dataSentListener != null)
				dataSentListener.onDataSent(this.count);
		}
	}
	
	public static abstract class DataSentListener{
		public abstract void onDataSent(int amount);
	}
	
}
