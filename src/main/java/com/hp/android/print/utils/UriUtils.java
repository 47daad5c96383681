package com.hp.android.print.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;
import android.text.TextUtils;

import com.hp.android.exceptions.SDCardSpaceNotAvailableException;
import com.hp.android.print.EprintApplication;
import com.hp.eprint.utils.UriException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Utility class for pre-proccessing Uris received by the various entry points.
 */

public class UriUtils {

	/**
	 * Regular string literal indicating http scheme
	 */
	final static String HTTP = "http";
	/**
	 * Regular string literal indicating https scheme
	 */
	final static String HTTPS = "https";

	private static final String TAG = UriUtils.class.getName();

	/**
	 * Convenience method for returning all the data elements from an intent
	 * 
	 * @param intent
	 *            the intent, often received from outside the app
	 * @return the ArrayList of Uris delivered from the outside app, likely
	 *         containing a file reference
	 * @see {@link #isFile(Uri)}
	 */
	public static ArrayList<Uri> getFileUris(Intent intent) {

		// add any potential data elements to the ArrayList
		// make sure we retrieve and add all elements to the ArrayList
		ArrayList<Uri> result = new ArrayList<Uri>();

		// The data field takes priority. The list extra is read only when there is no data Uri, so
		// the two are never combined.
		if (intent.getData() != null) {
			result.add(intent.getData());
		} else {
			ArrayList<Uri> uris = intent
					.getParcelableArrayListExtra("org.ralvino.intent.extra.DATA_ARRAY");
			if (uris != null)
				result.addAll(uris);
		}

		return result;
	}

	/**
	 * Method for determining whether a given url is an image
	 * 
	 * @param uri
	 *            the url to check
	 * 
	 * @return true if the uri refers to an image, false otherwise
	 * @see {@link #isFile(Uri)}
	 */
	public static boolean isImage(ContentResolver contentResolver, Uri uri) {

		boolean result = false;

		try {
			// A file Uri is judged by its name alone. A MediaStore Uri is judged by the MIME_TYPE
			// column. Any other scheme, and any exception, gives false.
			if (isFile(uri)) {
				MimeType mimeType = MimeType.fromUri(uri);
				result = mimeType.isImage();

			} else if (isMedia(uri)) {
				String strMimeType = getMimeType(contentResolver, uri);
				if (strMimeType != null) {
					MimeType mimeType = MimeType.fromType(strMimeType);
					if (mimeType != null)
						result = mimeType.isImage();

				}
			}

		} catch (Exception e) // catch any unforeseen exception and fall back
								// to false
		{
			Log.d(TAG, "Exception caught", e);
		}

		return result;
	}

	// expects a media content Uri, i.e. one beginning with "content://"

	protected static String getMimeType(ContentResolver contentResolver, Uri uri) {

		String result = null;
		Cursor cr = contentResolver.query(uri,
				new String[] { MediaColumns.MIME_TYPE }, null, null, null);
		// Returns null when the query has no rows.
		if (cr.moveToFirst()) {
			result = cr.getString(0);
			cr.close();
		}
		return result;
	}

	public static boolean isContent(Uri uri) {
		return uri != null && "content".equals(uri.getScheme());
	}

	/**
	 * Method for determining whether a given Uri is a file
	 * 
	 * @param uri
	 *            the Uri to check
	 * 
	 * @return true if it is a file, false otherwise
	 * @see {@link #getFileUris(Intent)}
	 */
	public static boolean isFile(Uri uri) {
		return uri != null && "file".equals(uri.getScheme());
	}

	/**
	 * Method for determining whether a given Uri originates from the Media
	 * Store
	 * 
	 * @param uri
	 *            the Uri to check
	 * 
	 * @return true if it is a media Uri, false otherwise
	 * @see {@link #getFileUris(Intent)}
	 */
	public static boolean isMedia(Uri uri) {
		// True only for content Uris whose authority is exactly the MediaStore authority, "media".
		return isContent(uri) && MediaStore.AUTHORITY.equals(uri.getAuthority());
	}

	/**
	 * Method for extracting the tail end of a File Uri
	 * 
	 * @param uri
	 *            the uri object, most importantly, the last path segment
	 * @return the pure filename
	 * @throws UriException
	 *             if the {@code Uri} is {@code null}, or is not a file
	 * @see {@link #getFileUris(Intent)}, {@link #isFile(Uri)}
	 */
	public static String extractFileName(final Uri uri) throws UriException {
		// The isFile check already covers null; the explicit test only makes the rule visible.
		if (uri == null || !isFile(uri))
			throw new UriException("Uri " + uri + " is not a file Uri");

		return uri.getLastPathSegment();
	}

	/**
	 * Method for extracting the file extension from a Uri
	 * 
	 * @param uri
	 *            the uri to supply
	 * 
	 * @return the file extension
	 * 
	 * @see {@link #getFileUris(Intent)}, {@link #extractFileName(Uri)}
	 */
	public static String extractFileExtension(final Uri uri) throws UriException {
		return FileUtils.extractFileExtension(extractFileName(uri));
	}

	public static Intent normalizeIntent(Intent intent, Activity activityCaller)
			throws IOException, SDCardSpaceNotAvailableException {

		final String action = intent.getAction();

		Intent result = new Intent();

		Log.d(TAG, "at normalizeIntent with action=" + intent.getAction());
		// incoming Intents seems to have some of this data already, so must
		// replace the
		// ones that are important
		result.replaceExtras(intent.getExtras());

		// VIEW and SEND both carry a single item, in the data field or in the stream and text
		// extras, and go to handleSingleDataAndStream. The print actions carry a list.
		boolean shareAction = Intent.ACTION_VIEW.equals(action)
				|| Intent.ACTION_SEND.equals(action);

		// A missing action is not a print action. Any other action falls to the last branch, which
		// sends on an empty data array.
		boolean isPrintAction = "org.ralvino.intent.action.PRINT".equals(
				action)
				|| "com.hpeprint.intent.action.PREVIEW".equals(action)
				|| "org.ralvino.intent.action.JOB_SETUP".equals(action);

		if (isPrintAction) {
			// any app that sends more than one element to eprint will use the
			// list
			ArrayList<Uri> tempArray = UriUtils.getFileUris(intent);
			ArrayList<Uri> normalizedArray = new ArrayList<Uri>();

			if (tempArray != null) {

				// Processing stops at the first null element, so any Uris after it are dropped.
				// Entries that are not acceptable files are skipped without stopping the loop.
				for (Uri uri : tempArray) {

					if (uri == null) {
						Log.d(TAG, "uri is null - this shouldn't happen !");
						break;
					}

					Log.d(TAG, "uri scheme "
							+ ((uri != null) ? uri.getScheme() : "scheme is null"));
					Uri uriPath = null;

					// A Uri without a scheme is taken to be a plain filesystem path. A content Uri
					// is replaced by the file path its provider reports in the DATA column, or
					// dropped when there is none.
					if (uri.getScheme() == null) {
						uriPath = uri;
					} else if (uri.getScheme().equalsIgnoreCase(
							ContentResolver.SCHEME_CONTENT)) {
						String strFilePathFromQuery = getContentFilesystemPath(
								activityCaller.getContentResolver(), uri);

						if (strFilePathFromQuery != null) {
							uriPath = Uri.parse(strFilePathFromQuery);
						}
					} else
						uriPath = uri;

					if (uriPath != null) {

						File f = new File(uriPath.getPath());
						// Uri.parse on a bare path such as "/mnt/sdcard/a.pdf" has no scheme, and
						// getPath() may not give a usable file, so the whole string is tried as a
						// path too.
						if (!f.isFile()) { // if uri.getPath() did not contain a
											// file, try also with toString()
							f = new File(uriPath.toString());
						}

						if (f != null && f.isFile()
								&& FileUtils.isAcceptable(f.getPath())) {

							Log.d(TAG, "stuff is ok and is a file "
									+ f.getPath());

							// the proper url for a file starts with "file://"
							// (and not "/mnt/")...for example:
							// file:///mnt/sdcard/Download/testing.html
							normalizedArray
									.add(defineUri(Uri.fromFile(f),
											activityCaller, intent.getType()));

						}
					}

				}
			}

			// moving the data elements to array list, add the array to the
			// Intent
			if (!normalizedArray.isEmpty() && normalizedArray.get(0) != null) {
				result.putParcelableArrayListExtra("org.ralvino.intent.extra.DATA_ARRAY",
						normalizedArray);

				if (intent.getType() != null) {
					// uses the mime type as supplied by the third app
					result.setType(intent.getType());
					Log.d(TAG, "type as sent by intent " + intent.getType());
				} else {
					// trusts Android for defining the mimetype
					MimeType mimeType = MimeType.fromUri(normalizedArray.get(0));
					result.setType(mimeType.getType());
				}
				Log.d(TAG, "now the type is " + result.getType());
			} else {
				result.putParcelableArrayListExtra("org.ralvino.intent.extra.DATA_ARRAY", null);

			}

			// the action for upcoming activities get defined by what we got
			result.setAction(intent.getAction());

		} else if (shareAction) {

			EprintApplication.setOppenedBy3thApp(true);
			handleSingleDataAndStream(intent, result, activityCaller);
		} else {
			result.setData(null);
			result.putParcelableArrayListExtra("org.ralvino.intent.extra.DATA_ARRAY", null);
			result.setType(intent.getType());
		}
		IntentUtils.setDefaultPackage(result);
		// Every normalized intent leaves with the PRINT action, whatever the incoming action was.
		// The action set inside the print branch is overwritten here.
		result.setAction("org.ralvino.intent.action.PRINT");
		if (Log.LOG) {
			StringBuilder stringLog = new StringBuilder(
					"leaving normalizeIntent\n ");
			stringLog.append(result
					.getParcelableArrayListExtra("org.ralvino.intent.extra.DATA_ARRAY") != null
					&& result.getParcelableArrayListExtra(
							"org.ralvino.intent.extra.DATA_ARRAY").size() > 0 ? result
					.getParcelableArrayListExtra("org.ralvino.intent.extra.DATA_ARRAY").get(
							0) : "none");
			stringLog.append("\nAction after normalizing must be ACTION_PRINT: "
					+ result.getAction());
			Log.d(TAG, stringLog.toString());
		}
		return result;
	}

	static void handleSingleDataAndStream(Intent intent, Intent intentForNextActivity,
			Activity activityCaller) throws IOException,
			SDCardSpaceNotAvailableException {
		// Methods:
		// ACTION_VIEW -- usually sent with the Uri in the Data field
		// While the receiver may not be interested in the Uri, the VIEW action
		// will locate the device storage.
		// ACTION_SEND -- usually sent with the Uri in the EXTRA_STREAM
		// extra-data field
		Log.d(TAG, "handleSingleDataAndStream ");
		Uri originalUri = null;

		ArrayList<Uri> extraDataArray = new ArrayList<Uri>();

		// The sources are tried in a fixed order: data field, then EXTRA_STREAM, then EXTRA_TEXT
		// parsed as a Uri. Only the first one present is used.
		if (intent.getData() != null) {
			originalUri = intent.getData();
			Log.d(TAG, "getData " + intent.getDataString());
		} else if (intent.getParcelableExtra(Intent.EXTRA_STREAM) != null) {

			originalUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);

			Log.d(TAG, "uri is EXTRA_STREAM " + originalUri);
		} else if (intent.getStringExtra(Intent.EXTRA_TEXT) != null) {

			originalUri = Uri.parse(String.valueOf(intent
					.getStringExtra(Intent.EXTRA_TEXT)));
			Log.d(TAG, "uri is EXTRA_TEXT " + originalUri);
		}

		Uri definedUri = defineUri(originalUri, activityCaller, intent.getType());

		Log.d(TAG, "defined uri is " + definedUri);

		// Make sure the defined file is acceptable
		if (definedUri != null
				&& FileUtils.isAcceptable(definedUri.getPath()))
				 {
			extraDataArray.add(definedUri);
		}
		// Before continuing check if intent mime type would be assigned

		if (intent.getType() == null && !extraDataArray.isEmpty()) {
			MimeType fromAttachedFileUri = MimeType.fromUri(definedUri);
			intentForNextActivity.setType(fromAttachedFileUri.getType());
		}
		IntentUtils.setDefaultPackage(intentForNextActivity);
		intentForNextActivity.setAction("org.ralvino.intent.action.PRINT");
		Log.d(TAG, "type using trigger intent " + intent.getType());
		if (!extraDataArray.isEmpty() && extraDataArray.get(0) != null) {

			intentForNextActivity.putParcelableArrayListExtra(
					"org.ralvino.intent.extra.DATA_ARRAY", extraDataArray);

			// The extension of the defined file takes priority over the sender's type. For
			// example, a definedUri ending in "report.pdf" gives a type from "pdf" even when the
			// intent said "text/plain".
			MimeType mimeType = definedUri != null ? MimeType
					.fromExtension(FileUtils.extractFileExtension(definedUri
							.getLastPathSegment())) : null;

			if (mimeType != null) {
				Log.d(TAG,
						"type using the defined uri "
								+ MimeType.fromExtension(FileUtils.extractFileExtension(definedUri
										.getLastPathSegment())));
				intentForNextActivity.setType(mimeType.getType());
			} else
				intentForNextActivity.setType(intent.getType());

		} else {

			intentForNextActivity.putParcelableArrayListExtra(
					"org.ralvino.intent.extra.DATA_ARRAY", null);
			intentForNextActivity.setType(intent.getType());
		}

	}

	/**
	 * Method for defining the validity of a file Uri received, attempting to
	 * create a new file if the content is invalid and/or hyper critical, such
	 * as is the case with web pages
	 * 
	 * @param originalUri
	 *            the uri to extract information from
	 * @param activityCaller
	 *            the calling activity
	 * @param compatibleType
	 *            the mime type supplied with the intent
	 * @return the Uri
	 * @throws SDCardSpaceNotAvailableException
	 * @throws IOException
	 * @see {@link #toPrintableUri(Context, Uri, String)},
	 *      {@link #convertToFile(Context, Uri, String)}
	 */

	static Uri defineUri(Uri originalUri, Activity activityCaller, String compatibleType)
			throws IOException, SDCardSpaceNotAvailableException {
		Log.d(TAG, "*** at defineUriByContent Uri properties: ***");

		Uri definedUri = null;
		// happens when getData returns null
		if (originalUri == null || originalUri.getScheme() == null) {
			Log.d(TAG, "Null uri or uri Scheme");
			return definedUri;
		}

		if (Log.LOG) {
			StringBuilder strLog = new StringBuilder();
			String authority = originalUri.getEncodedAuthority();
			if (authority == null) {
				authority = "<null>";
			}
			strLog.append("\n\turi=" + originalUri);
			strLog.append("\n\turi.getPath() = " + originalUri.getPath());
			strLog.append("\n\turi.toString()= " + originalUri.toString());
			strLog.append("\n\turi.getScheme()= " + originalUri.getScheme());
			strLog.append("\n\turi.getEncodedAuthority=" + authority);
			Log.d(TAG, strLog.toString());
		}

		// is the Intent asking to pick up from the content folder
		if (originalUri.getScheme().equalsIgnoreCase(ContentResolver.SCHEME_CONTENT)) {
			Uri filePath = null;
			// The provider is queried a second time to get the same path. Only a path that
			// FileUtils accepts as a valid file is used directly. Otherwise the content is copied
			// through toPrintableUri.
			if (getContentFilesystemPath(activityCaller.getContentResolver(), originalUri) != null)
				filePath = Uri.parse(getContentFilesystemPath(
						activityCaller.getContentResolver(), originalUri));

			if (filePath != null && FileUtils.isValidFile(filePath.toString())) {
				if (FileUtils.isValidFile(filePath.toString())) {
					definedUri = Uri.fromFile(new File(filePath.toString()));
				}
			} else {
				try {
					definedUri = toPrintableUri(activityCaller, originalUri,
							compatibleType);
					Log.d(TAG, "at defineUri " + definedUri);

				} catch (UriException uriex) {
					Log.e(TAG, uriex.getMessage());
				}

			}
		} else if (originalUri.getScheme().equalsIgnoreCase(
				ContentResolver.SCHEME_FILE)) {

			if (originalUri.isHierarchical()) {
				// The full Uri string is tried before the decoded path, so a file Uri whose
				// toString() is itself accepted is kept unchanged.
				if (FileUtils.isValidFile(originalUri.toString())) {
					definedUri = Uri.parse(originalUri.toString());
				} else if (FileUtils.isValidFile(originalUri.getPath())) {
					definedUri = Uri.fromFile(new File(originalUri.getPath()));
				}

			}

		} else if (isHttpResource(originalUri)) {

			try {
				definedUri = convertToFile(activityCaller, originalUri,
						compatibleType);
				Log.d(TAG, "uri was succesfully converted : " + definedUri);
			}
			catch (UriException urex) {
				Log.e(TAG, "Error while getting uri from file download "+urex.getMessage());
			}

		}

		// This check runs last, so it applies to every branch above, including content paths read
		// from a provider and files that are passed straight through. A file Uri that resolves
		// into this application's private data directory always comes back as null.
		if (definedUri != null && isFile(definedUri) && definedUri.getPath() != null
				&& isInAppDataDir(activityCaller, new File(definedUri.getPath()))) {
			Log.w(TAG, "File inside the application data directory not accepted: " + definedUri);
			definedUri = null;
		}

		return definedUri;
	}

	private static boolean isInAppDataDir(Context context, File file) {
		String dataDir = context.getApplicationInfo().dataDir;
		// With no data directory known, nothing can be inside it, so the file is not rejected for
		// this reason.
		if (dataDir == null) {
			return false;
		}
		try {
			String base = new File(dataDir).getCanonicalPath();
			String path = file.getCanonicalPath();
			// Both paths are canonicalised before comparing, so "..", "." and symbolic links
			// cannot make a file under the data directory look like one outside it. The separator
			// suffix keeps a sibling such as "/data/app.x2" from matching the base "/data/app.x".
			return path.equals(base) || path.startsWith(base + File.separator);
		} catch (IOException e) {
			// When canonicalisation fails the file is treated as inside the data directory, so the
			// caller rejects it rather than accepting a path it could not resolve.
			return true;
		}
	}

	public static Boolean isHttpResource(Uri uri) {
		// The scheme is compared case-insensitively using Locale.US, so "HTTP" and "Https" both
		// match whatever the device locale is.
		return (uri == null || uri.getScheme() == null) ? false : (uri.getScheme()
				.toLowerCase(Locale.US).equals(HTTP) || uri.getScheme()
				.toLowerCase(Locale.US).equals(HTTPS));

	}

	/**
	 * Method for converting a content {@code Uri} to a File {@code Uri} --
	 * also returns the original {@code Uri} if it represents a file
	 * 
	 * @param context
	 * 
	 * @param intentUri
	 *            the Uri to convert
	 * 
	 * @param intentType
	 *            the mime type supplied with the intent
	 * 
	 * @return {@code Uri} The Uri that represents the file that was just
	 *         created.
	 * 
	 * @see #getFileUris(Intent)
	 * 
	 * @see #convertToFile(Context, Uri, String)
	 * @throws UriException
	 * @throws SDCardSpaceNotAvailableException
	 * @throws IOException
	 */

	static Uri toPrintableUri(Context context, Uri intentUri,
			String intentType) throws UriException, IOException,
			SDCardSpaceNotAvailableException {
		Log.d(TAG, "toPrintableUri");

		if (intentUri == null) {
			throw new UriException("Provided URI cannot be null.");
		}

		Uri printableUri;

		if (isFile(intentUri)) {
			File orgFile = new File(intentUri.getPath());

			if (!orgFile.exists()) {
				throw new UriException("File does not exist");
			}
			Log.d(TAG, "uri is a file returned : " + intentUri);

			if (FileUtils.isAcceptable(intentUri.getPath()))
				printableUri = intentUri;
			else
				printableUri = null;

		} else if (isContent(intentUri)) {
			Log.d(TAG, "Uri is content ; will try to convert to file :"
					+ intentUri);
			try {

				// The MIME type is chosen in a fixed order: first from the Uri, then from the
				// provider, intent type or decoded stream, and finally the raw intent type.
				String definedMime = MimeType.fromUri(intentUri) != null ? MimeType
						.fromUri(intentUri).toString() : null;
				if (definedMime == null) {
					definedMime = getContentMimeType(context, intentUri,
							intentType) != null ? getContentMimeType(context,
							intentUri, intentType).getType() : null;
					if (definedMime == null)
						definedMime = intentType;
				}
				Log.d(TAG, " type from MimeType.fromUri is :" + intentType
						+ " the look by file type reveals that the type is "
						+ definedMime);
				printableUri = convertToFile(context, intentUri, definedMime);
				Log.d(TAG, "uri was succesfully converted : " + printableUri);
			} catch (final UriException ux) {
				// rethrow exception
				Log.e(TAG, "at toPrintableUri:", ux);

				throw ux;
			} catch (SDCardSpaceNotAvailableException ex) {
				Log.e(TAG, "at toPrintableUri:", ex);
				throw ex;
			} catch (Exception ex2) {
				Log.e(TAG, "at toPrintableUri:", ex2);
				throw new UriException(
						"Unexpected error converting content URI to file.", ex2);
			}
		} else {
			// An http Uri is rejected here. Only defineUri handles http, and it calls
			// convertToFile directly for it.
			throw new UriException(
					"Provided URI is neither of 'content' or 'file' schemes: "
							+ intentUri);
		}

		return printableUri;
	}

	/**
	 * Method for retrieving a content {@code Uri}'s mime type
	 * 
	 * @param context
	 * 
	 * @param intentUri
	 * 
	 * @param intentType
	 * 
	 * @return {@code MimeType} The resolved MimeType, PDF if none could be
	 *         resolved
	 * 
	 * @throws UriException
	 * 
	 * @see #getFileUris(Intent)
	 * @see #toPrintableUri(Context, Uri, String)
	 */
	static MimeType getContentMimeType(Context context, Uri intentUri,
			String intentType) throws UriException {
		Log.d(TAG, "at getContentMimeType ");
		MimeType contentMime = null;
		// Resolution order: the provider's type, then the intent type, then a bitmap header
		// decode. A PDF is assumed when none of these gives a known type, so this method never
		// returns null.
		String tempContentMime = context.getContentResolver().getType(intentUri);
		if (!TextUtils.isEmpty(tempContentMime)) {

			Log.d(TAG, "content provided informed type: " + tempContentMime);

			contentMime = MimeType.fromType(tempContentMime);

			// A mismatch is only logged. The provider's type still wins when it is known.
			if (!tempContentMime.equals(intentType)) {

				Log.w(TAG, "Provider type (" + tempContentMime
						+ ") != intent type (" + intentType + ").");
			}

			if (!MimeType.isUnknown(contentMime)) {
				Log.d(TAG,
						"Content provider informed a type and it is supported: "
								+ contentMime);
				return contentMime;
			}
		}

		Log.d(TAG,
				"Content provider informed an invalid type: " + tempContentMime);

		if (!TextUtils.isEmpty(intentType)) {
			contentMime = MimeType.fromType(intentType);
			if (!MimeType.isUnknown(contentMime)) {
				Log.d(TAG,
						"Found a valid type in the original intent: "
								+ contentMime);
				return contentMime;
			}
		}

		Log.d(TAG, "Original intent also informed an invalid type: "
				+ intentType);

		String decodedMime = decodeImageMime(context, intentUri);
		if (!TextUtils.isEmpty(decodedMime)) {
			contentMime = MimeType.fromType(decodedMime);
			if (!MimeType.isUnknown(contentMime)) {
				Log.d(TAG, "Found a valid type decoding the bitmap: "
						+ contentMime);
				return contentMime;
			}
		}

		Log.e(TAG,
				"Could not resolve mime after inspecting the content provider, the original intent, and the data stream: "
						+ tempContentMime + ", " + intentType + ", "
						+ decodedMime);

		Log.i(TAG, "Consider it a PDF file and go on.");

		contentMime = MimeType.PDF;

		return contentMime;
	}

	/**
	 * Method for decoding an image and determining its mime<br>
	 * The returned value is valuable only for images
	 * 
	 * 
	 * @param context
	 * 
	 * @param uri
	 * 
	 * 
	 * @return {@code String} The decoded mime type, or null if none
	 * 
	 * @see #getContentMimeType(Context, Uri, String)
	 */
	static String decodeImageMime(final Context context, final Uri uri) {
		Log.d(TAG, "at decodeImageMime");
		String mime = null;
		final BitmapFactory.Options opt = new BitmapFactory.Options();
		// Only the header is read, so no pixels are allocated. outMimeType stays null for streams
		// that are not images.
		opt.inJustDecodeBounds = true;

		try {
			BitmapFactory.decodeStream(context.getContentResolver().openInputStream(uri), null,
					opt);
			mime = opt.outMimeType;
		} catch (final FileNotFoundException fnf) {
			Log.e(TAG, "Error decoding image mime type.", fnf);
		}

		Log.d(TAG, "method got the follow for mime " + mime);
		return mime;
	}

	/**
	 * Method for copying the content of a {@code Uri} into a temporary file
	 * in the external cache directory
	 * 
	 * 
	 * @param context
	 * 
	 * @param contentUri
	 * 
	 * @param intentMime
	 * 
	 * @return {@code Uri} The file Uri of the generated content, or null if it
	 *         could not be created
	 * @throws SDCardSpaceNotAvailableException
	 * @throws IOException
	 * @throws UriException
	 * 
	 * @see #toPrintableUri(Context, Uri, String)
	 */

	static Uri convertToFile(Context context, Uri contentUri, String intentMime)
			throws UriException, IOException,
			SDCardSpaceNotAvailableException {

		// No cache directory means external storage is unavailable. This is checked before any
		// MIME lookup or copying.
		if (FileUtils.getExternalCacheDir() == null) {
			throw new UriException("Unable create print file: sdcard not mounted.");
		}

		MimeType mimeType = getContentMimeType(context, contentUri, intentMime);

		File printCacheDir = new File(FileUtils.getExternalCacheDir());

		// generate a temporary name for the file
		String tempFileBaseName = "attachment-" + System.currentTimeMillis();

		// append the file extension to the name
		tempFileBaseName = FileUtils.buildFileName(tempFileBaseName, mimeType
				.getPrimaryExtension());

		// create a temporary file in the SD
		File tmpFile = new File(printCacheDir, tempFileBaseName);

		Log.d(TAG, "Generating content into " + tmpFile);

		// Copy the content to our temporary file
		boolean isUriGenerated = FileUtils.createFile(context, contentUri, tmpFile);

		// Return the converted content into a File Uri
		return isUriGenerated ? Uri.fromFile(tmpFile) : null;

	}

	/**
	 * Method for retrieving a content file system path, via
	 * {@code MediaStore.Images.ImageColumns.DATA}
	 * 
	 * @param resolver
	 * 
	 * @param contentUri
	 * 
	 * @return {@code String} The filesystem path
	 * 
	 * @see #getFileUris(Intent)
	 * @see #toPrintableUri(Context, Uri, String)
	 */
	public static String getContentFilesystemPath(final ContentResolver resolver,
			Uri contentUri) {
		String ret = null;
		String[] proj = { MediaStore.Images.ImageColumns.DATA };
		Cursor cursor = null;

		try {
			cursor = resolver.query(contentUri, proj, null, null, null);
			// An empty cursor, a null cursor or any query error all yield null. The finally block
			// closes the cursor on every path.
			if (cursor != null && cursor.moveToFirst()) {
				ret = cursor.getString(0);
			}

		} catch (final Exception exc) {
			Log.w(TAG, "Unexpected error querying the image path: " + contentUri, exc);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return ret;
	}

	public static Bundle loadImageMetadata(Uri uri) {

		Bundle bundle = new Bundle();

		// load file name
		bundle.putString("com.hpeprint.intent.extra.FILE_METADATA_NAME",
				uri.getLastPathSegment());

		// load file size
		bundle.putLong("com.hpeprint.intent.extra.FILE_METADATA_SIZE", new File(
				uri.getPath()) != null ? new File(uri.getPath()).length() : 0);

		// load file type
		String fileType = FileUtils.extractFileExtension(uri.getLastPathSegment());
		bundle.putString("com.hpeprint.intent.extra.FILE_METADATA_TYPE", fileType);

		return bundle;
	}

	public static void resetOriginalFileName(Bundle filesMetadata,
			String originalFileName) {

		// Only the first metadata bundle in the array is renamed, and only when a non-empty name
		// is given.
		if (originalFileName != null && !originalFileName.isEmpty()
				&& filesMetadata.containsKey("com.hpeprint.intent.extra.FILE_METADATA_ARRAY")) {

			((Bundle) filesMetadata.getParcelableArrayList(
					"com.hpeprint.intent.extra.FILE_METADATA_ARRAY").get(0)).putString(
					"com.hpeprint.intent.extra.FILE_METADATA_NAME", originalFileName);
		}

	}

	public static Bundle loadMetadata(Uri uri) {

		Bundle bundle = new Bundle();

		// load file name
		bundle.putString("com.hpeprint.intent.extra.FILE_METADATA_NAME",
				uri.getLastPathSegment());

		// load file size
		bundle.putLong("com.hpeprint.intent.extra.FILE_METADATA_SIZE", new File(
				uri.getPath()) != null ? new File(uri.getPath()).length() : 0);

		// load file type
		bundle.putString("com.hpeprint.intent.extra.FILE_METADATA_TYPE",
				MimeType.fromUri(uri) != null ? MimeType.fromUri(uri).toString()
						: "unknown"); // TODO fix me, need to have a mime
										// mapping from url to type without
										// extension
		bundle.putBoolean("com.hpeprint.intent.extra.FILE_METADATA_RENDER", true);

		return bundle;
	}

	public static Bundle loadMetadata(Uri uri, int totalPages, String originalFileName) {

		Bundle bundle = new Bundle();

		// load file name
		bundle.putString("com.hpeprint.intent.extra.FILE_METADATA_NAME",
				uri.getLastPathSegment());

		// load file size
		bundle.putLong("com.hpeprint.intent.extra.FILE_METADATA_SIZE", new File(
				uri.getPath()) != null ? new File(uri.getPath()).length() : 0);

		// load file type
		String mimeType = "unknown";
		// The Uri is tried first. The extension of the original name is used only when the Uri
		// yields no type, and "unknown" remains when both fail.
		MimeType checkMime = MimeType.fromUri(uri);

		if (checkMime != null) {
			mimeType = checkMime.toString();
		} else {
			// tries to get mime from the file extension
			String extension = FileUtils.extractFileExtension(originalFileName);
			MimeType mimeByExtension = MimeType.fromExtension(extension);

			if (mimeByExtension != null) {
				mimeType = mimeByExtension.toString();
			}
		}
		bundle.putString("com.hpeprint.intent.extra.FILE_METADATA_TYPE", mimeType);
		bundle.putInt("com.hpeprint.intent.extra.FILE_METADATA_TOTAL_PAGES", totalPages);
		// Unlike loadMetadata(Uri), this marks the file as not needing rendering and records the
		// page count supplied by the caller.
		bundle.putBoolean("com.hpeprint.intent.extra.FILE_METADATA_RENDER", false);
		return bundle;
	}

	public static ArrayList<Uri> normalizeUris(ArrayList<Uri> dataArray,
			Activity activityCaller) {

		// any app that sends more than one element to eprint will use the list
		ArrayList<Uri> tempArray = dataArray;
		ArrayList<Uri> normalizedArray = new ArrayList<Uri>();

		if (tempArray != null) {

			for (Uri uri : tempArray) {

				if (uri == null) {
					Log.d(TAG, "uri is null - this shouldn't happen !");
					break;
				}

				Log.d(TAG, "uri scheme "
						+ ((uri != null) ? uri.getScheme() : "scheme is null"));
				Uri uriPath = null;

				if (uri.getScheme() == null) {
					uriPath = uri;
				} else if (uri.getScheme().equalsIgnoreCase(
						ContentResolver.SCHEME_CONTENT)) {
					String strFilePathFromQuery = getContentFilesystemPath(
							activityCaller.getContentResolver(), uri);

					if (strFilePathFromQuery != null) {
						uriPath = Uri.parse(strFilePathFromQuery);
					}
				} else
					uriPath = uri;

				if (uriPath != null) {

					File f = new File(uriPath.getPath());
					if (!f.isFile()) { // if uri.getPath() did not contain a
										// file, try also with toString()
						f = new File(uriPath.toString());
					}
					if (f != null && f.isFile()
							&& FileUtils.isAcceptable(f.getPath())) {
						
						Log.d(TAG, "stuff is ok and is a file " + f.getPath());
						//
						// the proper url for a file starts with "file://"
						// (and not "/mnt/")...for example:
						// file:///mnt/sdcard/Download/testing.html
						try {
							// The sender's type is passed as "", and a failure for one Uri is
							// logged so the rest of the list is still processed.
							normalizedArray.add(defineUri(
									Uri.fromFile(f), activityCaller, ""));
						} catch (Exception e) {
							Log.e(TAG, "Exception: ", e);
						}
					}
				}

			}
		}

		return normalizedArray;
	}

	public static String describeFileSize(long size) {

		String fileSize = null;
		final int MAX_RANGES = 4;
		final long UN_MEGA = 1000000;
		final long BASE_RANGE = 1;
		final long MAX_SINGLE_PAGE = 5;
		final long MAX_RANGE_1 = 10;
		final long MAX_RANGE_2 = 25;
		final long MAX_RANGE_3 = 25;

		String range[] = new String[MAX_RANGES];

		range[0] = String.valueOf(BASE_RANGE);
		range[1] = BASE_RANGE + "-" + MAX_SINGLE_PAGE;
		range[2] = MAX_SINGLE_PAGE + "-" + MAX_RANGE_1;
		range[3] = MAX_RANGE_1 + "-" + MAX_RANGE_2;

		// size in megabytes
		long sizeInMega = (size / UN_MEGA);

		// Buckets: under 1 MB gives "1", 1–4 gives "1-5", 5–9 gives "5-10", 10–24 gives "10-25",
		// and 25 or more gives "25".
		if (sizeInMega < BASE_RANGE) {
			fileSize = range[0];
		}

		else if (sizeInMega >= BASE_RANGE && sizeInMega < MAX_SINGLE_PAGE) {
			fileSize = range[1];
		}

		else if (sizeInMega >= MAX_SINGLE_PAGE && sizeInMega < MAX_RANGE_1) {
			fileSize = range[2];
		}

		else if (sizeInMega >= MAX_RANGE_1 && sizeInMega < MAX_RANGE_3) {
			fileSize = range[3];
		}

		else {
			fileSize = String.valueOf(MAX_RANGE_3);
		}

		return fileSize;
	}

}
