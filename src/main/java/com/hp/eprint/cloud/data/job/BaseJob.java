/*
 * Shared base for cloud jobs. A subclass supplies the create call, its URLs and its documents, and
 * this class sends cancel, start and upload through the one PrintJobClient built from the account.
 * Without an account the client stays null, and cancel, start and uploadData each return false.
 */
package com.hp.eprint.cloud.data.job;

import com.hp.android.print.utils.Logger;
import com.hp.eprint.client.AuthAccount;
import com.hp.eprint.cloud.api.PrintJobClient;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseJob {
	protected static final String TAG = BaseJob.class.getName();

	/**
	 * Upper bound on status polls while waiting for a render, read by RenderJob.getOutput.
	 */
	protected static final int MAX_RENDER_POLLING_COUNT = 100;

	protected PrintJobClient mOperation;

	public BaseJob() {
	}

	public BaseJob(AuthAccount authAccount) {
		mOperation = new PrintJobClient(authAccount);
	}

	public boolean cancel() {
		return (mOperation != null) ? mOperation.cancelJob(getCancelUrl()) : false;
	}

	public abstract boolean create();

	protected abstract String getCancelUrl();

	protected abstract List<? extends JobDocumentBase> getDocuments();
	public abstract String getStartUrl();
	public abstract String getStatusUrl();

	public boolean start() {
		return (mOperation != null) ? mOperation.startJob(getStartUrl()) : false;
	}

	public boolean uploadData() {
		if (mOperation == null) {
			return false;
		} else {

			Logger.info(TAG, "uploadData: " + this.getClass().getCanonicalName());
	
			// build the associative map of data sink URIs and the files to upload
			Map<String, File> docDataMap = new HashMap<String, File>();
			// Keys are data sink URLs, so when two documents share a URL only the last one's file
			// stays in the map.
			for (JobDocumentBase document : getDocuments()) {
				Logger.info(TAG, "docDataMap: " + document.getFileName() + " " + document.getFileExtension());
				docDataMap.put(document.getDataSinkUrl(), document.getFile());
			}
	
			return mOperation.uploadData(docDataMap);
		}
	}
}
