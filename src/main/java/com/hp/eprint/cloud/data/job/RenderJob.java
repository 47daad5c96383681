/*
 * A render job that is serialized to the onramp XML schema, created on the server, then polled
 * until its output can be fetched. create sends this object, keeps the server's reply in
 * mCreatedJob, and copies the reply's document descriptions into the local documents. The cancel,
 * start and status URLs fall back to that reply or are derived from its cancel URL. getOutput
 * blocks the calling thread for as long as polling lasts.
 */
package com.hp.eprint.cloud.data.job;

import com.hp.android.print.utils.Logger;
import com.hp.eprint.client.AuthAccount;
import com.hp.eprint.cloud.data.common.TextValue;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Root(name = "RenderJob", strict = false)
@Namespace(reference = "http://www.hp.com/schemas/imaging/con/cloud/onramp/2009/12/20")
@Order(elements = {
		"RenderJobDescription",
		"RenderJobProcessingElements",
		"RenderJobDocuments",
		"RenderJobStatus",
		"RenderURI",
		"CancelURI" })
public class RenderJob extends BaseJob {
	private static final String TAG = RenderJob.class.getName();

	@Element(name = "RenderJobDescription", required = false)
	private JobDescription mDescription;
	@Element(name = "RenderJobProcessingElements", required = false)
	private JobDestination mProcessingElements;
	@ElementList(name = "RenderJobDocuments", required = false)
	private ArrayList<RenderJobDocument> mDocuments;
	@Element(name = "RenderJobStatus", required = false)
	private JobStatus mStatus;
	@Element(name = "RenderURI", required = false)
	private TextValue mRenderURI = new TextValue();
	@Element(name = "CancelURI", required = false)
	private TextValue mCancelURI = new TextValue();

	// The server's view of this job after create; null until create succeeds.
	private RenderJob mCreatedJob;

	public RenderJob() {
	}

	// Sets the job to start immediately, sets the output device to "pdf" and records the account's
	// email as the originating user.
	public RenderJob(AuthAccount authAccount) {
		super(authAccount);
		mDocuments = new ArrayList<RenderJobDocument>();

		setUserEmailAddress(authAccount.getEmailAddress());
		setStartImmediately(true);
		setOutputFormat("pdf");
	}

	private String getName() {
		return (mDescription != null) ? mDescription.getName() : null; 
	}

	private JobState getStatus() {
		JobState state = null;
		
		if (mOperation != null) {
			JobStatus jobStatus = mOperation.getJobStatus(getStatusUrl());
			if (jobStatus != null) {
				state = JobState.fromLabel(jobStatus.getJobState());
			}
		}
		
		return state;
	}

	private void setName(String name) {
		if (mDescription == null) {
			mDescription = new JobDescription();
		}

		mDescription.setName(name);
	}
	
	private void setOutputFormat(String format) {
		if (mProcessingElements == null) {
			mProcessingElements = new JobDestination();
		}
		
		mProcessingElements.setOutputDevice(format);
	}

	private void setStartImmediately(boolean value) {
		if (mProcessingElements == null) {
			mProcessingElements = new JobDestination();
		}
		
		mProcessingElements.setStartImmediately(value);
	}
	
	private void setUserEmailAddress(String email) {
		if (mDescription == null) {
			mDescription = new JobDescription();
		}

		mDescription.setOriginatingUserName(email);
	}
	
	// The job name joins document names with "/", so adding "a.pdf" then "b.jpg" gives
	// "a.pdf/b.jpg". This needs the account constructor, because the no-argument one leaves
	// mDocuments null.
	public boolean addDocument(RenderJobDocument document) {
		String name = getName();
		if (name == null) {
			setName(document.getName());
		}
		else {
			setName(name + "/" + document.getName());
		}
		return mDocuments.add(document);
	}
	
	@Override
	public boolean create() {
		boolean created = false;

		if (mOperation != null) {
			// createJob sends this job and returns the server's reply parsed as a RenderJob; null
			// leaves created false and the documents unlinked.
			mCreatedJob = mOperation.createJob(this, RenderJob.class);
			if (mCreatedJob != null) {
				// link local and created documents
				updateDocuments(mDocuments, mCreatedJob.getDocuments());

				created = true;
			}
		}

		return created;
	}

	@Override
	protected String getCancelUrl() {
		// Prefers the reply's cancel URL, which the reply resolves from its own CancelURI element.
		return (mCreatedJob != null) ? mCreatedJob.getCancelUrl() : (mCancelURI != null) ? mCancelURI.getValue() : null;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected ArrayList<RenderJobDocument> getDocuments() {
		return mDocuments;
	}
	
	public byte[] getOutput() {
		return getOutput(0);
	}

	// The page argument selects a document by index, not a page within one. An out-of-range index,
	// or a document with no output URI, returns null without polling.
	public byte[] getOutput(int page) {
		byte[] data = null;
		int pollCount;

		if ((mDocuments == null) || (page < 0) || (page >= mDocuments.size())) {
			return data;
		}
	
		// get the document from whose page we want to extract output
		RenderJobDocument document = mDocuments.get(page);
		// get the URI to the output of that page
		String outputUri = document.getOutputUri();
		if (outputUri == null) {
			return data;
		}
		else {
			// get the job's status		
			JobState state = getStatus();
	
			// since a render job may take some time to complete, keep checking until it does...
			pollCount = 0;
			// Bounded poll, a second apart: at most MAX_RENDER_POLLING_COUNT (100) extra status
			// calls, then gives up.
			while ((!JobState.isFinished(state)) && (pollCount < MAX_RENDER_POLLING_COUNT)) {
				pollCount++;
				Logger.info(TAG, "Preview still pending (" + state + "). Polling status (" + pollCount + ")");
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				// A null state, from a failed call or an unknown label, is not finished, so
				// polling continues until the limit.
				state = getStatus();
			}
	
			// if the job completed successfully, get the URL to the print document...
			if ((state != null) && (state.equals(JobState.COMPLETED))) {
				Logger.info(TAG, "Render completed successfully");
				data = mOperation.getPrintOutput(outputUri);
			}
			else {
				// Reached for any state other than COMPLETED, including COMPLETED_WITH_ERROR or an
				// unfinished state after the last poll; the job is cancelled and null is returned.
				Logger.error(TAG, "Render final status: " + ((state == null) ? "null" : state));
				cancel();
			}
		}
		
		return data;
	}

	@Override
	public String getStartUrl() {
		// Without a RenderURI, the cancel URL is rewritten, so ".../cancel" becomes ".../render";
		// replace changes every "cancel" in the URL.
		return (mRenderURI != null) && (mRenderURI.getValue() != null) ? mRenderURI.getValue() : 
		       (getCancelUrl() != null) ? getCancelUrl().replace("cancel", "render") : 
		       (mCreatedJob != null) ? mCreatedJob.getStartUrl() : null;
	}

	@Override
	public String getStatusUrl() {
		// Same fallback as getStartUrl, with "cancel" rewritten to "status".
		return ((mStatus != null) && (mStatus.getLinkLocation() != null)) ? mStatus.getLinkLocation() : 
		       (getCancelUrl() != null) ? getCancelUrl().replace("cancel", "status") : 
		       (mCreatedJob != null) ? mCreatedJob.getStatusUrl() : null;
	}

	// Pairs documents by position and advances the local index for every created document, so a
	// name mismatch skips that pair: local [a, b] and created [a, c] update only a. Created
	// documents past the end of the local list are ignored.
	protected void updateDocuments(List<RenderJobDocument> localDocuments, List<RenderJobDocument> createdDocuments) {
		int localIndex = 0;
		for (RenderJobDocument document : createdDocuments) {
			if (localIndex >= localDocuments.size()) {
				break;
			}
			RenderJobDocument localDocument = localDocuments.get(localIndex++);
			if (! localDocument.getName().equals(document.getName())) {
				continue;
			}
			localDocument.update(document);
		}
	}
}
