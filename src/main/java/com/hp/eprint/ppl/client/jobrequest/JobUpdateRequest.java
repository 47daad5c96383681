/*
 * Builds a PUT to "job/<directoryId>" or "job/<directoryId>/<serviceId>" whose body is a
 * URL-encoded form describing the job. The form holds a timestamp, optional text fields, document
 * names with sizes, the delivery type, print settings and a password. The constructor fixes the
 * path segments once. getBody reads the job and file list on each call, and returns null when
 * there is no job or encoding fails.
 */
package com.hp.eprint.ppl.client.jobrequest;

import com.hp.android.print.utils.Logger;
import com.hp.eprint.client.HttpMethod;
import com.hp.eprint.client.Request;
import com.hp.eprint.ppl.client.util.FormEncoder;
import com.hp.eprint.ppl.data.job.JobRequest;
import com.hp.eprint.ppl.data.job.PrintDocument;
import com.hp.eprint.ppl.data.job.PrintOptions;
import com.hp.eprint.ppl.data.job.SourceType;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/***
 * HTTP PUT request updating job resource
 */
public class JobUpdateRequest extends Request {

    public static final String TAG = JobUpdateRequest.class.getSimpleName();

    private JobRequest job;
    private List<PrintDocument> files;
    /**
     * Holds one or two path values in order, filled by the constructor and consumed by
     * String.format in getPath.
     */
    private Object[] pathParts;
    
    public JobUpdateRequest(JobRequest job, List<PrintDocument> files) {
        this.job = job;
        if (this.job != null) {
        	List<String> pathPartsList = new ArrayList<String>();
        	pathPartsList.add(this.job.getDirectoryId());
        	String serviceId = this.job.getServiceId();
        	if (serviceId != null) {
        		// An empty service id is skipped, so the path never ends in an empty segment.
        		if (serviceId.length() > 0) {
        			pathPartsList.add(serviceId);
        		}
        	}
	        pathParts = pathPartsList.toArray();
        }
        this.files = files;
    }
    
    @Override
    public String getPath() {
        String result = null;
        // With a service id the path is "job/<directoryId>/<serviceId>"; without one it is
        // "job/<directoryId>/", and the trailing slash is kept.
        if (pathParts.length > 1) {
        	// pathParts is passed as the varargs array, so its elements fill the %s slots in
        	// order. For example, {"7","abc"} yields "job/7/abc".
        	result = String.format("job/%s/%s", pathParts);
        } else {
        	result = String.format("job/%s/", pathParts);
        }
        return result;
        
    }
    
    @Override
    public HttpMethod getMethod() {
        return HttpMethod.PUT;
    }
        
    @Override
    public RequestBody getBody() {
    	RequestBody result = null;
    	if (this.job != null) {
        	Map<String, String> parameters = new HashMap<String, String>();
        	// Only timestamp and delivery are always sent; every other field is added only when
        	// the job has a value for it.
        	parameters.put("timestamp", job.createTimestamp());
        	if (job.getJobName() != null) {
        		parameters.put("label", job.getJobName());
        	}
        	if (job.getDescription() != null) {
        		parameters.put("desc", job.getDescription());
        	}
        	if (job.getAcceptance() != null) {
        		parameters.put("accepted", String.valueOf(job.getAcceptance().getCode()));
        	}
        	if (job.getHash() != null) {
        		parameters.put("hash", job.getHash());
        	}
        	StringBuilder sb = null;
        	// Each document becomes its quoted name, a slash and its length, joined by commas. For
        	// example, a.pdf of 100 bytes and b.jpg of 20 bytes give "a.pdf"/100,"b.jpg"/20.
        	if (files.size() > 0) {
        		sb = new StringBuilder();
        		int counter = 0;
        		for (PrintDocument document : files) {
        			if (counter > 0) {sb.append(',');}
        			sb.append("\"");
        			sb.append(document.getFileName());
        			sb.append("\"");
        			sb.append("/");
        			sb.append(document.getLength());
        			counter++;
        		}
        		parameters.put("filenames", sb.toString());
        	}
        	// When the job names no source type, delivery falls back to the code of
        	// SourceType.HTTP.
        	if (job.getSourceType() != null) {
        		parameters.put("delivery", String.valueOf(job.getSourceType().getCode()));
        	} else {
        		parameters.put("delivery", String.valueOf(SourceType.HTTP.getCode()));
        	}
        	if (job.getSource() != null) {
        		parameters.put("source", job.getSource());
        	}
        	if (job.getExcludeBody() != null) {
        		parameters.put("excludebody", job.getExcludeBody());
        	}
        	PrintOptions printOptions = job.getOptions();
            if (printOptions != null) {
            	// sb is reused for the settings string: six codes in the same order as the submit
            	// request's settings field.
            	sb = new StringBuilder();
            	sb.append(printOptions.getCopies()).append(",").
            		append(printOptions.getColorMode().getCode()).append(",").
            		append(printOptions.getDuplexMode().getCode()).append(",").
            		append(printOptions.getPaperSize().getCode()).append(",").
            		append(printOptions.getOrientation().getCode()).append(",").
            		append(printOptions.getQuality().getCode());
            	parameters.put("settings", sb.toString());
            }
            if (job.getPassword() != null) {
            	parameters.put("password", job.getPassword());
            }
        	try {
				// FormEncoder turns the map into the body. Because the map is a HashMap, the
				// parameter order in the body is not fixed.
				result = RequestBody.create(
						MediaType.parse("application/x-www-form-urlencoded"), FormEncoder.encode(parameters));
			} catch (UnsupportedEncodingException e) {
				// An encoding failure is logged and gives a null body instead of an exception.
				Logger.warning(TAG, e.getMessage(), e);
				result = null;
			}
    	}
    	return result;
    }
    
}
