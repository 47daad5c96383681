/*
 * Opens a document passed in by an intent for print preview, takes its file type from the MIME
 * type of its file path, and maps each load failure to a preview error. Only file URIs get a type,
 * so any other printable URI ends in the invalid-format error. Usage tracking records print and
 * cancel presses. It also records the document's protection state and page count once per
 * activity, even across recreation. When the input was a content URI whose printable form is a
 * file URI, a reference to that file is added and acquired with FileDeletionHakim.
 */
package com.hp.ij.ereader.print;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.hp.android.print.DebugLog;
import com.hp.android.print.FileAccessException;
import com.hp.android.print.FileDeletionHakim;
import com.hp.android.print.utils.FileType;
import com.hp.android.print.MimeTypeUtils;
import com.hp.android.print.UriUtils;
import com.hp.android.print.UsageTracker;
import com.hp.android.print.ui.AbstractDocPreviewActivity;
import com.hp.android.print.ui.PreviewError;
import com.hp.ij.ereader.ReaderDocument;

public class PDFPreviewActivity extends AbstractDocPreviewActivity {

    private static final String TAG = PDFPreviewActivity.class.getSimpleName();
    private static final boolean LOG_ENABLED = DebugLog.isLoggable(TAG, Log.DEBUG);

	private FileType fileType;
	private boolean tracked = false;

	/**
	 * Records the pdf print press, then returns whatever the base class returns.
	 */
	@Override
	protected final boolean trackPrintPress(){
		trackEvent("buttonPress", "print", "pdf", 1);

		return super.trackPrintPress();
	}

	@Override
	protected final String getTrackingPath(){
		return "/pdfPreview";
	}

	@Override
	protected final void trackOpen(){
		// action joins the "+drm" and "+password" tags when their checks pass, so both give
		// "+drm+password" and neither gives "noProtection".
		if(!tracked) {
			ReaderDocument doc = getDocument();
			String action = "";
				if(!doc.nativeIsDrmProtected()) {
					action = "+drm";
				}
				if(doc.isPasswordProtected()){
					action += "+password";
				}
				if(TextUtils.isEmpty(action)){
					action = "noProtection";
				}
				String label;
				// A non-printable document also shows the NOT_PRINTABLE error here, as a side
				// effect of tracking.
				if(doc.isPrintable()){
					label = "withoutPrintProtection";
				}else{
					label = "withPrintProtection";
					showError(PreviewError.NOT_PRINTABLE);
				}

				// Any type other than PDF is reported as epubOpen; the event value is the page
				// count.
				trackEvent(fileType == FileType.PDF ? "pdfOpen" : "epubOpen", action, label, doc.getPageCount());
			tracked = true;
		}
	}

	@Override
	protected final boolean trackCancel(){
		// The cancel event is recorded only when the base class returns true, and that result is
		// passed on.
		boolean toReturn = false;
		if(super.trackCancel()){
			trackEvent("buttonPress", "cancel", "pdf", 1);
			toReturn = true;
		}

		return toReturn;
	}

	@Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        if(icicle != null){
        	tracked = icicle.getBoolean("pdfPreviewTracked");
        }
        Uri inputUri = null;
        Uri uri = null;
        try{
        	inputUri = UriUtils.getInputUri(getIntent());
        	uri = UriUtils.getPrintableUri(this, getIntent());
        	if (LOG_ENABLED) Log.d(TAG, "Printable URI is: " + uri);
	        try {
	        	if(UriUtils.isFileUri(uri)){
					String path = UriUtils.getPath(uri);
					String mimeType = MimeTypeUtils.getMimeType(path);
						// An unknown type becomes OCTET_STREAM with an empty MIME string, so the
						// document still goes on to load.
						if(mimeType != null) {
							fileType = FileType.fromMimeType(mimeType);
						} else {
							// Unknown type: fall back to octet-stream
							fileType = FileType.OCTET_STREAM;
							mimeType = "";
						}
						setDocumentUri(uri);
						documentInfo.setPath(path);
						documentInfo.setMimeType(mimeType);
						documentView.setData(uri);
						documentInfo.setFileType(fileType.getTypeName());
	        	}
			} catch (FileAccessException e) {
				Log.e(TAG, "Could not find a mime type for the URI: " + uri, e);
			}

			// fileType stays null for non-file URIs, or when the inner lookup threw before
			// assigning it.
			if(fileType == null){
				Log.e(TAG, "Could not find a mime type for the URI: " + uri);
				showError(PreviewError.INVALID_FILE_FORMAT);
			} else {
				setFileType(fileType);
				loadDocument(uri);
			}
	
	        // Only a content input that resolved to a file URI gets its reference added and then
	        // acquired, in that order.
	        if(UriUtils.isContentUri(inputUri)){
	        	if(UriUtils.isFileUri(uri)){
	        		FileDeletionHakim.addReference(this, uri);
	        		FileDeletionHakim.acquireReference(this, uri);
	        	}
	        }
		} catch (FileAccessException e) {
			Log.e(TAG, "Error reading intent uri.", e);
			showError(PreviewError.FILE_MISSING);
		} catch (DocumentLoadException e) {
			Log.e(TAG, "Fatal Exception while loading document", e);
			UsageTracker.trackError("documentOpenFailed", e.getDetails());
			showError(PreviewError.DOCUMENT_CORRUPTED);
		} catch (DeviceNotActivatedException e) {
			Log.e(TAG, "Device is not activated", e);
			UsageTracker.trackError("deviceNotActivatedOnDigitalEdition", e.getDetails());
			showError(PreviewError.DEVICE_NOT_ACTIVATED);
		} catch (DocumentOpenException e) {
			Log.e(TAG, "Exception while loading document", e);
			UsageTracker.trackError("documentOpenFailed", e.getDetails());
			showError(PreviewError.DOCUMENT_CORRUPTED);
		}
    }

	@Override
	protected void onResume(){
		super.onResume();

		// On return, data whose file is no longer available is reported as missing.
		if(documentView != null){
			Uri data = documentView.getData();
			if(data != null && !isFileAvailable(data)){
				showError(PreviewError.FILE_MISSING);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (LOG_ENABLED) Log.d(TAG, "Saving instance!!! tracked = " + tracked);
		outState.putBoolean("pdfPreviewTracked", tracked);
	}
}
