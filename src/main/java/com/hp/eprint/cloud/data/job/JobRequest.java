/*
 * Wraps a render job built from the URIs carried by an Intent and exposes the steps a caller runs
 * on it. The expected order starts with create, which links the local documents to the server's.
 * Then uploadData sends the files to the data sink URLs obtained from that link. Finally getOutput
 * polls for the rendered bytes.
 */
package com.hp.eprint.cloud.data.job;

import android.content.Intent;
import android.net.Uri;

import com.hp.android.print.utils.Logger;
import com.hp.android.print.utils.PrintUriUtils;
import com.hp.eprint.client.AuthAccount;

public class JobRequest {

	private static final String TAG = JobRequest.class.getName();
	private static final String packageName = JobRequest.class.getPackage().getName();

	/**
	 * Resolves to "com.hp.eprint.cloud.data.job.extra.PRINT_JOB_START_URI", since packageName is
	 * this class's package.
	 */
	public static final String EXTRA_PRINT_JOB_START_URI = packageName + ".extra.PRINT_JOB_START_URI";
	
	private BaseJob job;

	public class JobOutput {
		private byte[] bytes;
		private String url;

		public JobOutput(byte[] bytes, String url) {
			this.bytes = bytes;
			this.url = url;
		}
		public byte[] getBytes() {
			return bytes;
		}

		public String getUrl() {
			return url;
		}
	}

	public JobRequest(AuthAccount authAccount, Intent intent) {

		// no printer selected, an offline-type print job was requested
		Logger.info(TAG, "Render job requested (no ePrinter selected)");
		
		// Each URI in the intent becomes one RenderJobDocument, and the job's name accumulates
		// their names.
		RenderJob renderJob = new RenderJob(authAccount);
		// add document(s) to job
		for (Uri uri : PrintUriUtils.getUrisFromIntent(intent)) {
			renderJob.addDocument(new RenderJobDocument(uri));
		}
		job = renderJob;
	}

	public boolean create() {
		return job.create();
		
	}
	
	public boolean uploadData() {
		return job.uploadData();
	}
	
	public JobOutput getOutput() {
		JobOutput jobOutput;
	
		// The shown constructor always builds a RenderJob, so the render branch is the one taken.
		// It returns a JobOutput with a null URL, and its bytes are null when rendering failed or
		// timed out.
		if (job instanceof PrintJob) {
			PrintJob printJob = (PrintJob)job;
			if (! printJob.createPreview()) {
				Logger.error(TAG, "Preview not created. Returning null as output");
				jobOutput = null;
			}
			else {
				Logger.info(TAG, "Preview successfully created. Retrieving output");
				jobOutput = new JobOutput(printJob.getPreviewOutput(), printJob.getStartUrl());
			}
		}
		else {
			RenderJob renderJob = (RenderJob)job;
			jobOutput = new JobOutput(renderJob.getOutput(), null);
		}
		return jobOutput;
	}

	public boolean cancel() {
		return job.cancel();
	}
}
