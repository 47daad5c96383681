/*
 * Describes two calls to the job endpoint, creating a job on the server and uploading its data.
 * OperationCreateJob fixes the URL path from the directory id and an optional service id when it
 * is built. Its getEntity then form-encodes the job's metadata into the body of a PUT request. The
 * documents are only described there by quoted name and size; their bytes are not sent.
 */
package com.hp.eprint.ppl.operation.job;

import com.hp.eprint.ppl.data.job.DeliveryMode;
import com.hp.eprint.ppl.data.job.JobDocument;
import com.hp.eprint.ppl.data.job.JobRequestData;
import com.hp.eprint.ppl.data.job.PrintSettings;
import com.hp.eprint.ppl.operation.utils.HttpUtils;
import com.hp.eprint.remote.HttpMethod;
import com.hp.eprint.remote.OperationInfo;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;

/**
 * Class to manage the operation to create a job.
 */
public class OperationCreateJob implements OperationInfo {

	// Job configuration.
	private JobRequestData mRequestData;
	
	// Job parameters to process the url.
	private Object[] mUrlParameters;
	
	/**
	 * Documents whose names and sizes are listed in the "filenames" form field of the body.
	 */
	private List<JobDocument> mDocuments;
	
	/**
	 * Class constructor.
	 * 
	 * @param	jobRequestData	Job configuration data.
	 * @param	documents	Documents of the job.
	 */
	public OperationCreateJob(JobRequestData jobRequestData, List<JobDocument> documents)
	{
		mRequestData = jobRequestData;
		if (mRequestData != null)
		{
			// Collects one or two path values: index 0 is the directory id and index 1 is the
			// service id, when there is one.
			List<String> urlParameters = new ArrayList<String>();
			
			// The directory id is always added.
			urlParameters.add(mRequestData.getDirectoryId());
			
			String serviceId = mRequestData.getServiceId();
			// A null or empty service id is left out, so getUrl formats a single value and the
			// path ends with a slash.
			if (serviceId != null && serviceId.length() > 0)
			{
				urlParameters.add(serviceId);
			}
			
			// The array length picks the URL form in getUrl, so both methods rely on this order.
			mUrlParameters = urlParameters.toArray();
		}
		
		mDocuments = documents;
	}
	
	@Override
	public String getUrl() {
		// The service identifier is only appended when present.
		return mUrlParameters.length > 1 ? 
				String.format("job/%s/%s", mUrlParameters) : 
				String.format("job/%s/", mUrlParameters);
	}

	@Override
	public HttpMethod getMethod() {
		return HttpMethod.PUT;
	}

	@Override
	public HttpEntity getEntity() {
		StringEntity entity = null;
		if (mRequestData != null)
		{
		
			// Keys are the form field names the server expects; optional fields are only added
			// when their getter returns non-null.
			Map<String, String> parameters = new HashMap<String, String>();
			
			// The timestamp is always sent.
			parameters.put("timestamp", mRequestData.getTimestamp());
			
			if (mRequestData.getLabel() != null)
				parameters.put("label", mRequestData.getLabel());
			if (mRequestData.getDescription() != null)
				parameters.put("desc", mRequestData.getDescription());
			if (mRequestData.getDisclaimerAcceptance() != null)
				parameters.put("accepted", String.valueOf(mRequestData.getDisclaimerAcceptance().getCode()));		
			if (mRequestData.getHash() != null)
				parameters.put("hash", mRequestData.getHash());
			
			if (mDocuments.size() > 0)
			{
				// Builds entries of the form "name"/size joined by commas, e.g. documents a.pdf of
				// 100 bytes and b.txt of 20 bytes give "a.pdf"/100,"b.txt"/20.
				StringBuffer filenames = new StringBuffer();
				int documentNumber = 0;
				for (JobDocument document : mDocuments)
				{
					if (documentNumber > 0)
						filenames.append(',');
					
					filenames.append("\"" + document.getName() + "\"/" + document.getSize());
					
					documentNumber ++;
				}
				parameters.put("filenames", filenames.toString());
			}
			
			// With no delivery mode set, the code of DeliveryMode.HTTP is sent, so the field is
			// never missing.
			if (mRequestData.getDeliveryMode() != null)
				parameters.put("delivery", String.valueOf(mRequestData.getDeliveryMode().getCode()));
			else
				parameters.put("delivery", String.valueOf(DeliveryMode.HTTP.getCode()));
			
			if (mRequestData.getSource() != null)
				parameters.put("source", mRequestData.getSource());
			if (mRequestData.getExcludeBody() != null)
				parameters.put("excludebody", mRequestData.getExcludeBody());
			
			PrintSettings settings = mRequestData.getPrintSettings();
			if (settings != null)
			{
				int copies = settings.getNumberOfCopies();
				int colorMode = settings.getColorType().getCode();
				int quality = settings.getPrintQuality().getCode();
				int duplex = settings.getDuplex().getCode();
				int size = settings.getMediaSize().getCode();
				int orientation = settings.getOrientationType().getCode();
				
				// Six values in a fixed order: copies, color, quality, duplex, media size and
				// orientation; for 2 copies the value starts "2,".
				StringBuilder builder = new StringBuilder();
				builder.append(copies);
				builder.append(',').append(colorMode);
				builder.append(',').append(quality);
				builder.append(',').append(duplex);
				builder.append(',').append(size);
				builder.append(',').append(orientation);
				
				parameters.put("settings", builder.toString());
			}
			
			if (mRequestData.getPassword() != null)
				parameters.put("password", mRequestData.getPassword());
			
			try {
				// The same default charset names both the body encoding and the charset in the
				// Content-Type, so the two agree; if it is rejected, the catch leaves entity null.
				entity = new StringEntity(HttpUtils.encodeParametersAsString(parameters), Charset.defaultCharset().name());
				entity.setContentType("application/x-www-form-urlencoded; charset=\"" + Charset.defaultCharset().name() + "\"");
			} catch (UnsupportedEncodingException e) {
				// Not expected at all...
			}
		}
		
		return entity;
	}
}
