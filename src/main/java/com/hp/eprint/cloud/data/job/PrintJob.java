package com.hp.eprint.cloud.data.job;

import android.net.Uri;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.auth.EprintAccounts;
import com.hp.android.print.utils.Logger;
import com.hp.eprint.client.AuthAccount;
import com.hp.eprint.cloud.api.PrintJobClient;
import com.hp.eprint.cloud.data.printer.CloudPrinter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

/**
 * A print job capable of submission to a cloud print service.
 */
@Root(name = "PrintJob", strict = false)
@Namespace(reference="http://www.hp.com/schemas/imaging/con/cloud/onramp/2009/12/20")
@Order(elements = { "PrintJobDescription", "PrintJobProcessingElements", "PrintJobDocuments", "PrintJobStatus",
		"PrintURI", "CancelURI" })
public class PrintJob extends BaseJob {

	private static final String TAG = PrintJob.class.getName();
	private static final String PREFIX = PrintJob.class.getPackage().getName();

	/**
	 * Extra value containing the URL for the job status.
	 *
	 * You can retrieve this extra using <code>getStringExtra()</code> using this constant as your key. For example:
	 *
	 * <pre>
	 * String status_url = getStringExtra(PrintJob.EXTRA_STATUS_URL);
	 * </pre>
	 */
	public static final String EXTRA_STATUS_URL = PREFIX + ".extra.STATUS_URL";

	/**
	 * Extra value containing the URL for the job cancel.
	 *
	 * You can retrieve this extra using <code>getStringExtra()</code> using this constant as your key. For example:
	 *
	 * <pre>
	 * String cancel_url = getStringExtra(PrintJob.EXTRA_CANCEL_URL);
	 * </pre>
	 */
	public static final String EXTRA_CANCEL_URL = PREFIX + ".extra.CANCEL_URL";

	@Element(name = "CancelURI", required = false)
	private String mCancelURI;
	// Job returned by the service from create(); not serialized, and its URLs take part in the
	// getters below.
	private PrintJob mCreatedJob;
	@Element(name = "PrintJobDescription", required = false)
	private JobDescription mDescription;
	@Element(name = "PrintURI", required = false)
	private String mPrintURI;
	@Element(name = "PrintJobProcessingElements", required = false)
	private JobSubmission mProcessingElements;
	@Element(name = "PrintJobStatus", required = false)
	private JobStatus mStatus;

	@ElementList(name = "PrintJobDocuments", required = false)
	private ArrayList<PrintJobDocument> mDocuments;
	// Not serialized. Kept index-aligned with mDocuments: addDocument appends a null slot so
	// preview index n belongs to document n.
	private ArrayList<PrintPreview> mPreviews;

	/**
	 * Constructs a print job capable of submission to a cloud print service.
	 */
	public PrintJob() {
		// Nothing to do here (required by @Root)
	}

	/**
	 * Constructs a print job capable of submission to a cloud print service.
	 *
	 * @param account authentication account for the print job
	 * @param number_of_copies number of copies to print
	 */
	public PrintJob(AuthAccount account, int number_of_copies) {
		super(account);

		mDocuments = new ArrayList<PrintJobDocument>();
		mPreviews = new ArrayList<PrintPreview>();
		setUserEmailAddress(account.getEmailAddress());
		setStartImmediately(false);

		// Non-positive counts fall back to one copy.
		number_of_copies = number_of_copies <= 0 ? 1 : number_of_copies;
		setNumberOfCopies(number_of_copies);
	}

	/**
	 * Cancels a print job request at a cloud print service that's not yet started.
	 *
	 * @param cancel_uri a URL identifying the job request to be cancelled and assigned by the cloud print service
	 */
	public static boolean cancel(String cancel_uri) {
		return new PrintJobClient(getClientInfo()).cancelJob(cancel_uri);
	}

	private PrintPreview createPrintPreview(String previewProcUri) {
		PrintPreview preview = new PrintPreview();

		preview.setShortEdgeWidth(OutputSize.LARGE);
		preview.setType(OutputFormat.PDF);

		// The service response replaces the local request object; a null result means creation
		// failed.
		return mOperation.createPrintPreview(previewProcUri, preview);
	}

	private static AuthAccount getClientInfo() {
		return EprintAccounts.getAccountStore(EprintApplication.getAppContext());
	}

	/**
	 * Returns the documents of a cloud print job request with their status.
	 *
	 * @param status_uri a URL identifying the job request and assigned by the cloud print service
	 */
	public static HashMap<String, String> getDocumentsWithStatus(String status_uri) {
		// the job id sits between "printjobs/" and "/status"
		String jobId = status_uri.substring(status_uri.indexOf("printjobs/") + 10, status_uri.indexOf("/status"));

		return new PrintJobClient(getClientInfo()).getDocumentStates(jobId);
	}

	private String getName() {
		return (mDescription != null ? mDescription.getName() : null);
	}

	private JobState getPreviewStatus() {
		return getPreviewStatus(0);
	}

	private JobState getPreviewStatus(int which) {
		JobState retval;

		// Out-of-range or never-created previews yield null rather than an exception; negative
		// indexes are not checked.
		if (mPreviews == null || which > mPreviews.size() - 1) {
			retval = null;
		} else {
			PrintPreview preview = mPreviews.get(which);

			if (preview == null || preview.getStatusUri() == null) {
				retval = null;
			} else {
				PreviewStatus result = mOperation.getPreviewStatus(preview.getStatusUri());

				if (result == null) {
					retval = null;
				} else {
					// Remembers the output link so getPreviewOutput can fetch the rendered result
					// once the state is finished.
					preview.setOutputUri(result.getLink());
					retval = JobState.fromLabel(result.getState());
				}
			}
		}

		return retval;
	}

	/**
	 * Returns the status of a cloud print job request.
	 *
	 * @param status_uri a URL identifying the job request and assigned by the cloud print service
	 */
	public static JobState getStatus(String status_uri) {
		JobStatus status = new PrintJobClient(getClientInfo()).getJobStatus(status_uri);

		return (status != null ? JobState.fromLabel(status.getJobState()) : null);
	}

	private boolean recreatePrintPreview(String processUri) {
		PreviewProcessingElements procElements = new PreviewProcessingElements();

		procElements.setShortEdgeWidth(OutputSize.LARGE);
		procElements.setType(OutputFormat.PDF);

		PreviewProcessingElements preview = mOperation.processPreview(processUri, procElements);

		return preview != null;
	}

	private void setDeviceId(String deviceId) {
		if (mProcessingElements == null) {
			mProcessingElements = new JobSubmission();
		}

		mProcessingElements.setDeviceId(deviceId);
	}

	private void setName(String clientSetName) {
		if (mDescription == null) {
			mDescription = new JobDescription();
		}

		mDescription.setName(clientSetName);
	}

	private void setStartImmediately(boolean immediate) {
		if (mProcessingElements == null) {
			mProcessingElements = new JobSubmission();
		}

		mProcessingElements.setStartImmediately(immediate);
	}

	private void setUserEmailAddress(String emailAddress) {
		if (mDescription == null) {
			mDescription = new JobDescription();
		}

		mDescription.setOriginatingUserName(emailAddress);
	}

	/**
	 * Starts a cloud print job request.
	 *
	 * @param print_uri a URL identifying the job request and assigned by the cloud print service
	 *
	 * @return a URL that can be used to retrieve the status of the job
	 */
	public static String start(String print_uri) {
		String retval = null;

		PrintJobClient client = new PrintJobClient(getClientInfo());

		if (client.startJob(print_uri)) {
			// Derives the status URL from the start URL by text replacement, e.g. ".../print/x"
			// becomes ".../statusx"; returns null when the start request fails.
			retval = print_uri.replace("print/", "status");
		}

		return retval;
	}

	/**
	 * Adds a document to the print job on a cloud print service.
	 *
	 * @param document print document to add to the print job
	 */
	public boolean addDocument(PrintJobDocument document) {
		// The job name accumulates document names joined by "/", e.g. "a.pdf" then "b.jpg" gives
		// "a.pdf/b.jpg".
		String name = getName();

		if (name == null) {
			setName(document.getName());
		} else {
			setName(name + "/" + document.getName());
		}

		// Placeholder keeping mPreviews aligned with mDocuments; createPreview fills the slot
		// later. Needs the account constructor, since the no-argument one leaves both lists null.
		mPreviews.add(null);

		return mDocuments.add(document);
	}

	/**
	 * Creates a print job request.
	 */
	@Override
	public boolean create() {
		boolean success = false;

		if (mOperation != null) {
			mCreatedJob = mOperation.createJob(this, PrintJob.class);

			if (mCreatedJob != null) {
				success = true;
				// Copies the service-assigned data, such as URIs and status, back into the local
				// documents so later preview and status calls can use them.
				updateDocuments(mDocuments, mCreatedJob.getDocuments());
			}
		}

		return success;
	}

	/**
	 * Creates the first preview from a print job request to a cloud print service.
	 *
	 * @return if the request was successful
	 */
	public boolean createPreview() {
		return createPreview(0);
	}

	/**
	 * Creates a preview from a print job request to a cloud print service.
	 *
	 * @return if the request was successful
	 */
	public boolean createPreview(int which) {
		Logger.info(TAG, "Print preview request");

		boolean retval = false;

		// which is assumed non-negative; larger indexes just log and return false.
		if (mDocuments == null || which > mDocuments.size() - 1) {
			Logger.warning(TAG, "Some basic condition was not met. Print preview not created");
		} else {
			PrintPreview prevObj = mPreviews.get(which);

			// An existing preview is reprocessed at its processing-elements URI instead of being
			// created again.
			if (prevObj != null && prevObj.getProcessingElementsUri() != null) {
				Logger.info(TAG, "Print preview already exists. Updating it");
				retval = recreatePrintPreview(prevObj.getProcessingElementsUri());
			} else {
				Logger.info(TAG, "Creating new print preview");

				String previewUri = mDocuments.get(which).getPreviewUri();

				if (previewUri == null) {
					Logger.warning(TAG, "Preview URI is null. Print preview not created");
					retval = false;
				} else {
					PrintPreview new_prev = createPrintPreview(previewUri);

					if (new_prev != null) {
						Logger.info(TAG, "Print preview created");
						mPreviews.set(which, new_prev);
						retval = true;
					} else {
						Logger.warning(TAG, "Print preview has not been created");
						retval = false;
					}
				}
			}
		}

		return retval;
	}

	@Override
	protected String getCancelUrl() {
		return (mCreatedJob != null ? mCreatedJob.getCancelUrl() : mCancelURI);
	}

	/**
	 * Returns the collection of documents to be sent to a cloud print service.
	 */
	@Override
	public ArrayList<PrintJobDocument> getDocuments() {
		return mDocuments;
	}

	/**
	 * Returns first preview output from a cloud print service.
	 *
	 * Polling occurs until the preview is ready or the number of retries is met.
	 *
	 * @return output preview or null if not ready or the number of retries has been met
	 */
	public byte[] getPreviewOutput() {
		return getPreviewOutput(0);
	}

	/**
	 * Returns preview output from a cloud print service.
	 *
	 * Polling occurs until the preview is ready or the number of retries is met.
	 *
	 * @return output preview or null if not ready or the number of retries has been met
	 */
	public byte[] getPreviewOutput(int which) {
		byte[] retval = null;

		if (mPreviews != null && which <= mPreviews.size() - 1) {
			int retries = 0;
			JobState status = getPreviewStatus(which);

			// We'll try 100 times, a second apart
			while (!JobState.isFinished(status) && retries < 100) {
				retries++;
				Logger.info(TAG, "Preview still pending (" + status + "). Polling status (" + retries + ")");
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}

				status = getPreviewStatus(which);
			}

			// Any outcome other than COMPLETED, including a null state or running out of retries,
			// cancels the whole job.
			if (status == null || !status.equals(JobState.COMPLETED)) {
				Logger.error(TAG, "Preview final status: " + (status == null ? "null" : status));
				cancel();
			} else {
				Logger.info(TAG, "Preview completed successfully");
				String outputUri = mPreviews.get(which).getOutputUri();

				retval = (outputUri == null ? null : mOperation.getRenderOutput(outputUri));
			}
		}

		return retval;
	}

	@Override
	public String getStartUrl() {
		// A URI received in the XML takes precedence over the one from the created job.
		return (mPrintURI != null ? mPrintURI : (mCreatedJob != null ? mCreatedJob.getStartUrl() : null));
	}

	@Override
	public String getStatusUrl() {
		return (mStatus != null && mStatus.getLinkLocation() != null ? mStatus.getLinkLocation() : (mCreatedJob != null ? mCreatedJob.getStatusUrl() : null));
	}

	/**
	 * Sets the Android internal URI of the device which will print the job.
	 *
	 * @param uri internal URI of the printer
	 */
	public void setDeviceUri(Uri uri) {
		setDeviceId(CloudPrinter.getId(uri));
	}

	/**
	 * Sets the number of copies for the entire job.
	 *
	 * @param number_of_copies number of copies to print
	 */
	public void setNumberOfCopies(int number_of_copies) {
		if (mProcessingElements == null) {
			mProcessingElements = new JobSubmission();
		}

		number_of_copies = number_of_copies <= 0 ? 1 : number_of_copies;
		mProcessingElements.setJobCopies(number_of_copies);
	}

	// Matches documents by position, not by search; a pair is updated only when the names are
	// equal, and extra entries in either list are ignored. Assumes the originals have non-null
	// names.
	protected void updateDocuments(List<PrintJobDocument> original, List<PrintJobDocument> replacement) {
		int i = 0;

		for (PrintJobDocument newDoc : replacement) {
			if (!(i < original.size())) {
				break;
			}
			PrintJobDocument oldDoc = original.get(i);
			i++;

			if (oldDoc.getName().equals(newDoc.getName())) {
				oldDoc.update(newDoc);
			}
		}
	}
}
