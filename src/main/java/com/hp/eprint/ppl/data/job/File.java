/*
 * Maps a file element of a job to its text content and its release, status, receivedat, size and
 * ranges attributes, all kept as strings. getFileStatus matches the raw status text against the
 * FileStatus constants. Each constant's toString looks up a localised label through the
 * application context.
 */
package com.hp.eprint.ppl.data.job;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * Sets the order in which these attributes are written when a file is serialised.
 */
@Order(attributes = { "release", "status", "receivedat", "size", "ranges" })
@Root(strict = false)
public class File {
	// **********************************************************************
	// *** Values
	// **********************************************************************
	public enum FileStatus {
		/**
		 * Each constant carries the string resource used for its display text.
		 */
		ACCEPTED(R.string.cAccepted), DENIED(R.string.cDenied), PARTIAL(
				R.string.cPartial), IGNORED(R.string.cIgnored);

		private int messageResId;

		private FileStatus(int messageResId) {
			this.messageResId = messageResId;
		}

		@Override
		public String toString() {
			// Needs the application context to be set up. It returns the localised label, not the
			// constant name, so compare constants rather than toString output.
			return EprintApplication.getAppContext().getString(messageResId);
		}
	}

	// *******************************************************************************
	// Properties
	// *******************************************************************************
	@Text
	private String content;
	@Attribute(required = false)
	private String ranges;
	@Attribute(required = false)
	private String receivedat;
	@Attribute(required = false)
	private String release;
	@Attribute(required = false)
	private String size;
	@Attribute(required = false)
	private String status;

	// *******************************************************************************
	// Methods
	// *******************************************************************************
	public String getContent() {
		return content;
	}

	public FileStatus getFileStatus() {
		// The match ignores case, so "accepted" and "ACCEPTED" both give ACCEPTED. A null status
		// or any other text gives null.
		if (null != status) {
			if (status.equalsIgnoreCase(FileStatus.ACCEPTED.name())) {
				return FileStatus.ACCEPTED;
			} else if (status.equalsIgnoreCase(FileStatus.DENIED.name())) {
				return FileStatus.DENIED;
			} else if (status.equalsIgnoreCase(FileStatus.PARTIAL.name())) {
				return FileStatus.PARTIAL;
			} else if (status.equalsIgnoreCase(FileStatus.IGNORED.name())) {
				return FileStatus.IGNORED;
			}
		}

		return null;
	}

	public String getRanges() {
		return ranges;
	}

	public String getReceivedat() {
		return receivedat;
	}

	public String getRelease() {
		return release;
	}

	public String getSize() {
		return size;
	}

	public String getStatus() {
		return status;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setRanges(String ranges) {
		this.ranges = ranges;
	}

	public void setReceivedat(String receivedat) {
		this.receivedat = receivedat;
	}

	public void setRelease(String release) {
		this.release = release;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
