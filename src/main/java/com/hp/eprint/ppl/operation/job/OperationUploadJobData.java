/*
 * Describes the POST that sends a job's settings and document bytes to "job/<id>" as a multipart
 * body. getEntity puts an optional encoded "settings" part first, then one input-stream part per
 * document. It adds each part's size to the job's total size and then broadcasts that upload has
 * started. A listener on the entity broadcasts progress intents while bytes are written, using the
 * total gathered here.
 */
package com.hp.eprint.ppl.operation.job;

import android.content.Intent;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.job.PplPrintService;
import com.hp.eprint.ppl.data.job.JobDocument;
import com.hp.eprint.ppl.data.job.PrintJob;
import com.hp.eprint.ppl.data.job.PrintSettings;
import com.hp.eprint.ppl.operation.job.utils.EncodedParametersPart;
import com.hp.eprint.ppl.operation.job.utils.InputStreamPart;
import com.hp.eprint.ppl.operation.job.utils.MultipartEntity;
import com.hp.eprint.remote.HttpMethod;
import com.hp.eprint.remote.OperationInfo;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Class to manage the operation to upload the data of a job.
 */
public class OperationUploadJobData implements OperationInfo {

	// Job data.
	private PrintJob mJob;
	
	/**
	 * Class constructor.
	 * 
	 * @param	job	The job to be uploaded.
	 */
	public OperationUploadJobData(PrintJob job)
	{
		mJob = job;
	}
	
	@Override
	public String getUrl() {
		return "job/" + mJob.getId();
	}

	@Override
	public HttpMethod getMethod() {
		return HttpMethod.POST;
	}

	@Override
	public HttpEntity getEntity() {
		MultipartEntity entity = new MultipartEntity(Charset.defaultCharset());

		List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();

		// The six codes go in the same comma-separated order the create-job request uses.
		PrintSettings settings = mJob.getPrintSettings();
		if (settings != null) {
			int copies = settings.getNumberOfCopies();
			int colorMode = settings.getColorType().getCode();
			int quality = settings.getPrintQuality().getCode();
			int duplex = settings.getDuplex().getCode();
			int size = settings.getMediaSize().getCode();
			int orientation = settings.getOrientationType().getCode();

			StringBuilder builder = new StringBuilder();
			builder.append(copies);
			builder.append(',').append(colorMode);
			builder.append(',').append(quality);
			builder.append(',').append(duplex);
			builder.append(',').append(size);
			builder.append(',').append(orientation);

			urlParameters.add(new BasicNameValuePair(
					"settings", builder.toString()));
		}
		
		// The listener reads the job's total size when bytes are sent. By then the loop below has
		// summed the part sizes, even though the listener is attached first.
		entity.setDataSentListener(new MultipartEntity.DataSentListener() {
			
			// Starts at 0, so a progress of 0% is never broadcast; each later broadcast needs a
			// strictly higher whole percent.
			private int lastPercent;
			
			@Override
			public void onDataSent(int sent) {
				long totalBytesSent = sent;
				
				// Clamp to the total size of the job.
				if (totalBytesSent > mJob.getTotalSize())
					totalBytesSent = mJob.getTotalSize();
				
				// With a total of 2000 bytes and 500 sent, this gives 25; integer division means
				// 19 bytes of 2000 still gives 0.
				int percent = (int)(Math.abs(totalBytesSent) * 100L / mJob.getTotalSize());
				
				// Only a new whole percent triggers a broadcast, which caps progress intents at
				// about one hundred per upload.
				if (percent > lastPercent)
				{
					lastPercent = percent;
					mJob.setTotalSent(totalBytesSent);
					Intent intent = new Intent(PplPrintService.UPLOAD_PROGRESS_ACTION);
					intent.putExtra("com.hpeprint.intent.extra.JOB_ID", mJob.getIntentId());
					intent.putExtra(PplPrintService.TOTAL_SENT_EXTRA, totalBytesSent);
					intent.putExtra(PplPrintService.TOTAL_SIZE_EXTRA, mJob.getTotalSize());
					EprintApplication.getAppContext().sendBroadcast(intent);	
				}
			}
		});
		
		// If there are url parameters let's add them to the multipart request data.
		try {
			if (urlParameters.size() > 0)
				entity.addPart(new EncodedParametersPart(urlParameters, Charset.defaultCharset()));
		} catch (UnsupportedEncodingException e) {
		}

		// Now we add the contents of all the files as data.
		InputStreamPart dataPart;
		// Documents without a content type use the part constructor that takes no type.
		for (JobDocument doc : mJob.getDocuments()) {
			// The upload will be done from a input-stream that passes the
			// content of the corresponding file.
			if (doc.getContentType() != null
					&& doc.getContentType().length() > 0)
				dataPart = new InputStreamPart(doc.getName(), doc.getSize(),
						doc.getStream(), doc.getContentType());
			else
				dataPart = new InputStreamPart(doc.getName(), doc.getSize(),
						doc.getStream());

			entity.addPart(dataPart);
			// Adds to whatever total the job already holds rather than resetting it, so the value
			// is only the sum of these parts if it started at zero.
			mJob.setTotalSize(mJob.getTotalSize() + dataPart.getSize());
		}
		
		// Let's notify the start of the upload.
		Intent intent = new Intent(PplPrintService.UPLOAD_STARTED_ACTION);
		intent.putExtra("com.hpeprint.intent.extra.JOB_ID", mJob.getIntentId());
		intent.putExtra(PplPrintService.TOTAL_SIZE_EXTRA, mJob.getTotalSize());
		EprintApplication.getAppContext().sendBroadcast(intent);	

		return entity;
	}
}
