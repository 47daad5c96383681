package com.hp.mobileprint.cloud.common;

import android.text.TextUtils;
import android.util.Log;

import com.hp.mobileprint.cloud.eprint.auth.IEPrintAccount;
import com.hp.mobileprint.common.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * HttpURLConnection-based connector. Each request is retried up to MAX_RETRIES more times, so a
 * request makes at most three attempts, when the status code is in the retryable set; a PUT is
 * retried only when its stream can be reset.
 */
public class HttpUrlCloudConnectorFactory implements IConnector {

	final static String HTTPS = "https";
	static final String GET = "GET";
	static final String POST = "POST";
	static final String PUT = "PUT";
	final static String TAG = HttpUrlCloudConnectorFactory.class.getSimpleName();
	static final int MAX_RETRIES = 2;

	@Override
	public ICloudResponse post(IEPrintAccount account, String baseURL, String body, final String acceptType) throws IOException {
		return doPost(account, baseURL, body, acceptType, 0);
	}

	/**
	 * A POST worker method, capable of retrying
	 * 
	 * @param account
	 *            the account information required to execute the POST
	 * @param baseURL
	 *            base action URL
	 * @param body
	 *            The body content of the post
	 * @param acceptType
	 *            The expected Content-Type
	 * @param retryCount
	 *            The number of retries already made
	 * @return The returned response
	 * @throws IOException
	 *             if any I/O exception occurred
	 */
	private ICloudResponse doPost(IEPrintAccount account, String baseURL, String body, final String acceptType, int retryCount) throws IOException {

		Log.i(TAG, "POST: " + baseURL);
		// Any throw from account.getAuthHeader or from opening the connection propagates without a
		// retry; only status codes trigger a retry.
		HttpURLConnection urlConnection = getHttpUrlConnection(baseURL, account.getAuthHeader());
		urlConnection.setDoOutput(true);
		urlConnection.setRequestMethod(POST);

		urlConnection.setRequestProperty("Content-Type", "text/xml");

		if (acceptType != null) {
			urlConnection.setRequestProperty(CloudConstants.ACCEPT, acceptType);
		} else {
			urlConnection.setRequestProperty(CloudConstants.ACCEPT, "*/*");
		}

		byte[] bodyBytes = null;
		Log.d(TAG, "body: "+ body);
		if (body != null) {
			// The body is encoded as UTF-8 bytes so that Content-Length counts bytes, not
			// characters. For example, "é" is 2 bytes but 1 char.
			bodyBytes = body.getBytes("UTF8");
			urlConnection.setRequestProperty(CloudConstants.CONTENT_LENGTH, (bodyBytes.length) + "");
		}
		
		ICloudResponse response = getCloudResponse(urlConnection, bodyBytes, null);
		Log.i(TAG, "POST response code: "+ response.getStatusCode());

		// retryCount starts at 0, so attempts 0, 1 and 2 are made. The earlier response is closed
		// before the next attempt, and only the last response is returned.
		if (retryCount < MAX_RETRIES && isResponseCodeGoForRetry(response.getStatusCode())) {
			Log.w(TAG, "POST failed, retrying " + retryCount);
			response.close();
			response = doPost(account, baseURL, body, acceptType, retryCount + 1);
		}

		return response;
	}

	@Override
	public ICloudResponse put(IEPrintAccount account, String baseURL, InputStream uploadInputStream, long length) throws IOException {
		return doPut(account, baseURL, uploadInputStream, length, 0);
	}

	/**
	 * A PUT worker method, capable of retrying
	 * 
	 * @param account
	 *            the account information required to execute the PUT
	 * @param baseURL
	 *            base action URL
	 * @param uploadInputStream
	 *            The body content of the put
	 * @param length
	 *            length of data, sent as Content-Length
	 * @param retryCount
	 *            The number of retries already made
	 * @return the returned PUT response
	 * @throws IOException
	 *             if any I/O issue occurred
	 */
	private ICloudResponse doPut(IEPrintAccount account, String baseURL, InputStream uploadInputStream, long length, int retryCount) throws IOException {

		Log.i(TAG, "PUT: " + baseURL);
		HttpURLConnection urlConnection = getHttpUrlConnection(baseURL, account.getAuthHeader());
		urlConnection.setRequestMethod(PUT);
		urlConnection.setDoOutput(true);
		// Content-Length comes from the caller's length and is not checked against the bytes
		// actually copied from the stream.
		urlConnection.setRequestProperty(CloudConstants.CONTENT_LENGTH, length + "");
		urlConnection.setRequestProperty("Content-Type", "*/*");
		// A retry resends the stream from its start, so it is only possible when the stream can be reset.
		boolean canRetry = uploadInputStream == null || uploadInputStream.markSupported();
		if (uploadInputStream != null && canRetry) {
			uploadInputStream.mark((int) Math.min(length, Integer.MAX_VALUE));
		}
		ICloudResponse response = getCloudResponse(urlConnection, null, uploadInputStream);
		Log.i(TAG, "PUT response code: "+ response.getStatusCode());

		if (canRetry && retryCount < MAX_RETRIES && isResponseCodeGoForRetry(response.getStatusCode())) {
			Log.w(TAG, "PUT failed, retrying " + retryCount);
			response.close();
			if (uploadInputStream != null) {
				uploadInputStream.reset();
			}
			response = doPut(account, baseURL, uploadInputStream, length, retryCount + 1);
		}

		return response;
	}

	@Override
	public ICloudResponse get(IEPrintAccount account, String action, String expectedContentType) throws IOException {
		return doGet(account, action, expectedContentType, 0);
	}

	/**
	 * A GET worker method, capable of retrying
	 * 
	 * @param account
	 *            the account information required to execute the GET
	 * @param baseURL
	 *            The URL to request
	 * @param expectedContentType
	 *            The expected Content-Type
	 * @param retryCount
	 *            The number of retries already made
	 * @return the GET response
	 * @throws IOException
	 *             if any I/O error occurred
	 */
	private ICloudResponse doGet(IEPrintAccount account, String baseURL, String expectedContentType, int retryCount) throws IOException {

		Log.i(TAG, "GET: " + baseURL);
		HttpURLConnection urlConnection = getHttpUrlConnection(baseURL, account.getAuthHeader());
		urlConnection.setRequestMethod(GET);

		if (expectedContentType != null) {
			urlConnection.setRequestProperty(CloudConstants.ACCEPT, expectedContentType);
		} else {
			urlConnection.setRequestProperty(CloudConstants.ACCEPT, "*/*");
		}
		// With neither a body nor a stream, the connection is opened with connect() alone.
		ICloudResponse response = getCloudResponse(urlConnection, null, null);
		Log.i(TAG, "GET response code: "+ response.getStatusCode());

		if (retryCount < MAX_RETRIES && isResponseCodeGoForRetry(response.getStatusCode())) {
			Log.w(TAG, "GET failed, retrying " + retryCount);
			response.close();
			response = doGet(account, baseURL, expectedContentType, retryCount + 1);
		}
		return response;
	}

	/**
	 * Write the given data to the given connection.
	 * 
	 * @param urlConnection
	 *            The URL connection to write to.
	 * @param body
	 *            The payload to write for POST
	 * @param uploadInputStream
	 *            The payload to copy to the output stream for PUT
	 * @return The response object contains the HTTP response.
	 * @throws IOException
	 *             If writing or connecting fails; the connection is disconnected first.
	 */
	private ICloudResponse getCloudResponse(HttpURLConnection urlConnection, byte[] body, InputStream uploadInputStream) throws IOException {
		// A body takes precedence over the stream when both are given. The caller owns the
		// returned response and must close it.
		ICloudResponse response;
		try {
			if (body != null) {
				OutputStream out = urlConnection.getOutputStream();
				StreamUtils.writeBytes(out, body);
			} else if (uploadInputStream != null) {
				OutputStream out = urlConnection.getOutputStream();
				StreamUtils.copyStream(out, uploadInputStream);
			} else {
				urlConnection.connect();
			}
		} catch (IOException e) {
			Log.e(TAG, "Error opening Connection ", e);
			// Drain the error stream and disconnect so we don't
			// leave the connection open
			try {
				// This cleanup is best-effort: an IOException while reading the error details is
				// ignored. The connection is always disconnected, and then the original exception
				// is rethrown.
				Log.w(TAG, "Error Code (" + urlConnection.getResponseCode() + ") Error Message: " + urlConnection.getResponseMessage());
				StreamUtils.drainStream(urlConnection.getErrorStream());
			} catch (IOException e1) {
			} finally {
				urlConnection.disconnect();
			}
			throw e;
		}

		response = new HttpUrlCloudResponse(urlConnection);

		return response;
	}

	/**
	 * Retryable codes: 404, 408, 409, 500, 502, 503 and 504. Any other status is returned to the
	 * caller as it is.
	 */
	private boolean isResponseCodeGoForRetry(int code) {
		return code == HttpURLConnection.HTTP_NOT_FOUND || code == HttpURLConnection.HTTP_CLIENT_TIMEOUT || code == HttpURLConnection.HTTP_CONFLICT || code == HttpURLConnection.HTTP_INTERNAL_ERROR || code == HttpURLConnection.HTTP_BAD_GATEWAY || code == HttpURLConnection.HTTP_UNAVAILABLE || code == HttpURLConnection.HTTP_GATEWAY_TIMEOUT;
	}

	private HttpURLConnection getHttpUrlConnection(String url, String authHeader) throws IOException {
		// A null or empty URL is reported as an IOException, so callers handle it the same way as
		// other I/O failures.
		if (TextUtils.isEmpty(url)) {
			throw new IOException("invalid url");
		}
		URL endpoint = new URL(url);
		HttpURLConnection urlConnection;
		if (endpoint.getProtocol().equals(HTTPS)) {
			urlConnection = (HttpsURLConnection) endpoint.openConnection();
		} else {
			urlConnection = (HttpURLConnection) endpoint.openConnection();
		}
		urlConnection.setRequestProperty(CloudConstants.AUTHORIZATION, authHeader);
		// Connect and read timeouts are each 20 seconds. With retries, a single call can therefore
		// take several times that long.
		urlConnection.setConnectTimeout(20000);
		urlConnection.setReadTimeout(20000);
		return urlConnection;
	}
}
