package com.hp.ij.ereader;

import android.text.TextUtils;

import com.hp.android.print.utils.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class ReaderDocument {
	public static final int DOCUMENT_TYPE_UNKNOWN = 0;
	public static final int DOCUMENT_TYPE_PDF = 1;
	public static final int DOCUMENT_TYPE_EPUB = 2;

	public static final int ANY_DEVICE = 0;
	public static final int THIS_DEVICE = 1;

	public static final String VIEW_PERMISSION = "display";
	public static final String PRINT_PERMISSION = "print";
	public static final String EXCERPT_PERMISSION = "excerpt";

	private static final int AUTH_STATE_INITIAL = 0;
	private static final int AUTH_STATE_PASSWORD = 1;
	private static final int AUTH_STATE_PASSHASH = 2;
	private static final int AUTH_STATE_USERNAME_PASSWORD = 3;


	/**
	 * Observer interface for implementing classes to handle any callbacks
	 * this object might trigger.
	 */
	public interface DocumentObserver {

		/**
		 * Event will be fired once the document has been successfully loaded.
		 */
		public void documentLoaded();

		/**
		 * Event will be fired if an error was encountered.
		 * @param errorCode String representation of the error code
		 * @param auxData Some events will have a suffix message which will be passed in this parameter
		 */
		public void errorOccurred(String errorCode, String auxData);

		/**
		 * Event will be fired when the user needs to be prompted for a password.
		 */
		public void requestPassword();

		/**
		 * Event will be fired when the user needs to be prompted for a username
		 * and password.
		 */
		public void requestUsernamePassword();
	}

	/* native object reference */
	private int mNativeObject = 0;
	private String mURL;
	private String mCreditCardHash;
	private boolean mIsPasswordProtected;
	/**
	 * Authentication progress for the current open attempt. It moves INITIAL -> PASSHASH ->
	 * USERNAME_PASSWORD through handleError, or INITIAL -> PASSWORD through requestPassword. It is
	 * never reset once the object is built.
	 */
	private int mAuthState = AUTH_STATE_INITIAL;
	private ArrayList<TOCEntry> mTOC = null;
	private String mOperatorURL;
	Permission mViewPermission;
	Permission mExcerptPermission;
	Permission[] mPrintPermissions;



	/**
	 * Default C'tor, creates the C++ document
	 */
	public ReaderDocument(){
		mIsPasswordProtected = false;
		mCreditCardHash = null;
		mIsPasswordProtected = false;
		mAuthState = 0;
		// Native document object is created here and released only in finalize.
		nativeCreate();	}

	static {
		// Do a forced initialization of the library
		Reader.nativeItitialize();
	}

	/**
	 * No-op observer, so callbacks never need a null check. setObserver(null) restores it.
	 */
	private DocumentObserver defaultObserver = new DocumentObserver() {
			@Override public void documentLoaded() {}
			@Override public void errorOccurred(String code, String arg) {}
			@Override public void requestPassword() {}
			@Override public void requestUsernamePassword() {}
		};

	DocumentObserver mObserver = defaultObserver;

	/**
	 * Sets the document observer. Observer callbacks will be dispatched when
	 * the observed object receives callbacks from the native side.
	 * @param observer Observed instance.
	 */
	public void setObserver(DocumentObserver observer) {
		mObserver = (observer != null) ? observer : defaultObserver;
	}

	/**
	 * Opens the document at the specified URL.
	 * @param url File path
	 */
	public void open(String url){
		mURL = url;
		nativeOpenDocument(mURL);
	}

	/**
	 * Opens the document at the specified URL, using the given passhash for authentication.
	 * @param url the URL path to the document to load.
	 * @param hashValue Passhash to use if the document asks for one.
	 */
	public void open(String url, String hashValue){
		mURL = url;
		mCreditCardHash = hashValue;
		nativeOpenDocument(mURL);
	}

	/**
	 * Retrieves the type of the document.
	 * @return One of the defined DOCUMENT_TYPE_* constants.
	 */
	public int getDocumentType(){
		return nativeGetDocumentType();
	}

	/**
	 * Retrieves the document page count.
	 * @return Number of pages in this document.
	 */
	public int getPageCount(){
		return nativeGetPageCount();
	}

	/**
	 * Retrieves the document title.
	 * @return String of the document title.
	 */
	public String getTitle(){
		return nativeGetTitle();
	}

	/**
	 * Constructs and retrieves the table of contents of the document.
	 * @return Array list of TOC items.
	 */
	public ArrayList<TOCEntry> getTOC() {
		// Built once and cached for the life of this object. An empty list from a null native
		// result is cached too, so it is never re-queried.
		if (mTOC == null) {
			TOCEntry[] tempTOC = nativeGetTOC();
			if (tempTOC != null) {
				mTOC = new ArrayList<TOCEntry>(tempTOC.length);
				int entryCount = tempTOC.length;
				// Starts at 1, so the first native entry is never added. For 5 native entries, the
				// list holds 4 (indices 1..4).
				for (int i = 1; i < entryCount; i++) {
					Log.d("Readerdoc", "Title: " + tempTOC[i].getTitle());
					mTOC.add(tempTOC[i]);
				}
			} else {
				mTOC = new ArrayList<TOCEntry>();
			}
		}
		Log.e("eReader", "returning toc");
		return mTOC;
	}

	/**
	 * Retrieves the table of contents item with the specified title.
	 * @param chapterName TOC item title (retrieved via TOCEntry.getTitle() API)
	 * @return the TOCEntry with the specified title, or null if no such entry exists
	 */
	public TOCEntry getTOCItem(String chapterName) {
		// Title match is exact and case-sensitive. The first entry whose title matches wins.
		if(mTOC == null) {
			getTOC();
		}

		if(mTOC != null) {
			for (TOCEntry element : mTOC) {
				// Compare by chapter name
				if (element.getTitle().compareTo(chapterName) == 0) {
					Log.d("ReaderDoc","Current TOC: "+element.toString());
					return element;
				}
			}
		}

		// Not found
		return null;
	}
	/**
	 * Retrieves the next location in time order given the current location.
	 * @param currentLocation Current location needed to correctly compute the next location. This parameter will be
	 * a string location (URL encoded string) bookmark.
	 * @return Next location string, or null if no next location exists.
	 */
	public String getLocationForNextChapter(String currentLocation) {
		// Matches by exact bookmark string. Returns null both when the bookmark is the last entry
		// and when it is not in the TOC at all.
		if (mTOC == null) {
			getTOC();
		}
		if (mTOC != null) {
			for (int i = 0; i < mTOC.size(); i++) {
				TOCEntry element = mTOC.get(i);
				if(element != null && element.getBookmark().compareTo(currentLocation) == 0) {
					int index = i + 1;
					// Stops at the end of the list. For a size of 4, a match at index 3 gives
					// index 4, so the result is null.
					if(index != mTOC.size()) {
						Log.d("ReaderDoc","Next TOC: "+mTOC.get(index).toString());
						return mTOC.get(index).getBookmark();
					} else {
						return null;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Retrieves the previous location in time order given the current location.
	 * @param currentLocation Current location needed to corretly compute the previous location. This parameter will be
	 * a string location (URL encoded string) bookmark.
	 * @return Previous location string, or null if no previous location exists.
	 */
	public String getLocationForPreviousChapter(String currentLocation) {
		if (mTOC == null) {
			mTOC = getTOC();
		}
		if (mTOC != null) {
			for (int i = 0; i < mTOC.size(); i++) {
				TOCEntry element = mTOC.get(i);
				if(element != null && element.getBookmark().compareTo(currentLocation) == 0) {
					int index = i - 1;
					// A match at index 0 has no previous entry, so the result is null.
					if(index >= 0) {
						Log.d("ReaderDoc","Previous TOC: "+mTOC.get(index).toString());
						return mTOC.get(index).getBookmark();
					} else {
						return null;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Gets the page number for a chapter.
	 * @param chapterName TOC item title (retrieved via TOCEntry.getTitle() API)
	 * @return page number integer, or 0 if no chapter with that title exists
	 */
	public int getPageNumberForChapter(String chapterName) {
		// 0 means the title was not found. The position is truncated to int, so 12.7 becomes 12.
		int pageNumber = 0;

		if(mTOC == null) {
			getTOC();
		}

		if(mTOC != null) {
			for (TOCEntry element : mTOC) {
				// Compare by chapter name
				if(element.getTitle().compareTo(chapterName) == 0) {
					pageNumber = (int) element.getPosition();
					Log.d("ReaderDoc","Current TOC: "+element.toString());
					break;
				}
			}
		}
		return pageNumber;
	}

	/**
	 * Gets the chapter name containing the specified location bookmark
	 * @param location is a URL encoded string
	 * @return Chapter name
	 */
	public String getChapterNameForLocation(String location) {
		return nativeGetChapterNameForLocation(location);
	}

	/**
	 * Gets the overall page number containing the specified location bookmark
	 * @param location is a URL encoded string
	 * @return Page number (Overall doc)
	 */
	public int getPagenumberForLocation(String location) {
		return nativeGetPageNumberForLocation(location);
	}

	/**
	 * Gets the first line on the page the specified location bookmark would render on.
	 * @param location is a URL encoded string
	 * @return String contained in the first line
	 */
	public String getFirstLineForLocation(String location) {
		return nativeGetFirstLineOfTextLocation(location);
	}

	/**
	 * @return the view permission object, or null if no view permission
	 * exists for the current document
	 */
	public Permission getViewPermission() {
		// Only a non-null result is cached. When the document has no view permission, each call
		// goes back to the native side.
		if (mViewPermission == null) {
			Permission[] viewPermissions = nativeGetPermissions(VIEW_PERMISSION);
			mViewPermission = (viewPermissions.length > 0) ? viewPermissions[0] : null;
		}

		return mViewPermission;
	}

	/**
	 * @return the excerpt permission object, or null if no excerpt permission
	 * exists for the current document
	 */
	public Permission getExcerptPermission() {
		if (mExcerptPermission == null) {
			Permission[] excerptPermissions = nativeGetPermissions(EXCERPT_PERMISSION);
			mExcerptPermission =
					(excerptPermissions.length > 0) ? excerptPermissions[0] : null;
		}

		return mExcerptPermission;
	}

	/**
	 * @return an array of print permission objects for the current document.
	 */
	public Permission[] getPrintPermissions() {
		// Cached as soon as the native side returns an array, even an empty one.
		if (mPrintPermissions == null) {
			mPrintPermissions = nativeGetPermissions(PRINT_PERMISSION);
		}

		return mPrintPermissions;
	}

	/**
	 * Sets the password to be used when opening encrypted documents
	 * @param password The password to be used
	 */
	public void setPassword(String password) {
		nativeSetPassword(password);
	}

	/**
	 * Sets the username and password credentials to be used when opening encrypted
	 * documents. Will automatically reopen the document
	 * @param username The username
	 * @param password The password corresponding to the provided username
	 */
	public void setUsernamePassword(String username, String password) {
		// Credentials are registered under the operator URL saved by handleError, then the
		// document is reopened. The outcome comes back through documentLoaded or handleError.
		Reader.getInstance().addDocumentPassword(mOperatorURL, username, password);
		nativeOpenDocument(mURL);
	}

	/**
	 * Sets the theme to be used when rendering
	 * @param url URL of the theme
	 */
	public void setThemeUrl(String url) {
		nativeSetThemeUrl(url);
	}

	/**
	 * @return the document's operator URL, if one exists
	 */
	public String getOperatorURL() {
		return nativeGetOperatorURL();
	}

	/**
	 * @return true if copying is authorized for the current document
	 */
	public boolean isCopyAllowed() {
		return nativeHasPermission(EXCERPT_PERMISSION);
	}

	/**
	 * @return true if printing is authorized for the current document
	 */
	public boolean isPrintAllowed() {
		return nativeHasPermission(PRINT_PERMISSION);
	}

	/**
	 * Callback from the native side used when the document is loaded.
	 * This method will trigger the observer callback and confirm the
	 * credentials used during the authentication process.
	 */
	private void documentLoaded() {
		// Confirms to the engine that the credentials used on this open were good. This happens
		// only for passhash or username/password attempts.
		if (mAuthState == AUTH_STATE_USERNAME_PASSWORD ||
			mAuthState == AUTH_STATE_PASSHASH) {
			Reader.getInstance().confirmDocumentPassword(true);
		}

		mObserver.documentLoaded();
	}

	/**
	 * Callback which will be executed on document opening in case an error occurs.
	 * If the document asks for a passhash, the engine will first be given a passhash,
	 * then the user will be asked for a username-password.
	 * @param errorString String that describes the error that occurred
	 */
	private void handleError(String errorString) {
		String errorCode;
		String auxData = null;

		// Splits at the first space. For "E_CODE a b", the code is "E_CODE" and auxData is "a b".
		// With no space, auxData stays null.
		int spaceIndex = errorString.indexOf(" ");
		if(spaceIndex != -1) {
			errorCode = errorString.substring(0, spaceIndex);
		} else {
			errorCode = errorString;
		}

		if(spaceIndex != -1) {
			auxData = errorString.substring(spaceIndex + 1);
		}

		if (errorCode.equals("E_ADEPT_CORE_PASSHASH_NOT_FOUND")) {
			// First PASSHASH_NOT_FOUND: retry with the stored hash. Second: ask for a username and
			// password. Any later one: report the failure.
			switch (mAuthState) {
			case AUTH_STATE_INITIAL:

				//initial state, first attempt to open the document
				//with the supplied passhash
				if (TextUtils.isEmpty(mCreditCardHash)) {
					// An empty hash is still submitted, so the retry and the state change happen
					// even without a supplied hash.
					mCreditCardHash = "";
				}

				String passHash = mCreditCardHash;

				// auxData carries the operator URL for the hash. open() re-enters this flow
				// through native callbacks.
				Reader.getInstance().addCCHash(auxData, passHash);
				mAuthState = AUTH_STATE_PASSHASH;
				open(mURL);
				break;

			case AUTH_STATE_PASSHASH:

				//passhash did not work, start asking for a username and a password
				Reader.getInstance().confirmDocumentPassword(false);//invalid attempt to open
				// Kept so that setUsernamePassword can register credentials under the same
				// operator URL.
				mOperatorURL = auxData;
				mObserver.requestUsernamePassword();

				mAuthState = AUTH_STATE_USERNAME_PASSWORD;
				break;
			default:
				Reader.getInstance().confirmDocumentPassword(false);//invalid attempt to open
				mObserver.errorOccurred(errorCode, auxData);
				break;
			}
		} else {
			mObserver.errorOccurred(errorCode, auxData);
		}
	}

	/**
	 * Callback used by the native side to create a Permission object
	 * when retrieving permissions.
	 * @return New instance of the Permission object
	 */
	private Permission createPermission() {
		return new Permission();
	}

	/**
	 * Callback initiated by the native side when the user needs to
	 * be prompted for a password. Uses the DocumentObserver to dispatch
	 * a UI interaction to the end user
	 */
	private void requestPassword() {
		// Only the first request prompts the user. Any later request drops the password just
		// tried.
		if (mAuthState == AUTH_STATE_INITIAL) {

			mObserver.requestPassword();
			mAuthState = AUTH_STATE_PASSWORD;
			mIsPasswordProtected = true;

		} else {

			//password not valid, remove from memory
			nativeSetPassword(null);
		}
	}

	/**
	 * Convenience method to determine if this document is protected
	 * by a password
	 *
	 * @return true if the current document is password-protected
	 */
	public boolean isPasswordProtected() {
		return mIsPasswordProtected;
	}

	@Override
	protected void finalize() {
		// Releases the native document when the object is garbage collected. There is no explicit
		// close.
		nativeRelease();
	}

	private native void nativeCreate();
	private native void nativeRelease();
	private native void nativeOpenDocument(String url);
	private native int nativeGetDocumentType();
	private native int nativeGetPageCount();
	private native String nativeGetTitle();
	private native TOCEntry[] nativeGetTOC();
	private native String nativeGetChapterNameForLocation(String location);
	private native int nativeGetPageNumberForLocation(String location);
	private native String nativeGetFirstLineOfTextLocation(String location);
	private native Permission[] nativeGetPermissions(String permissionType);
	private native int nativeGetCurrentCount(String permissionType);
	private native void nativeConsumePermissions(String permissionType, int count);
	private native boolean nativeHasPermission(String permissionType);
	private native void nativeSetPassword(String password);
	private native String nativeGetOperatorURL();
	private native void nativeSetThemeUrl(String themeUrl);


	public native String nativeGetLocationForPage(double pageNumber);
	public native boolean nativeIsDrmProtected();
	public native String nativeGetAuthor();
	public native String nativeGetTextForLocations(String startLocationString, String endLocationString);
	public native void nativeSetFontUrl(String fontUrl);
	static native void nativeInitBridge();

	/**
	 * Inner class: each Permission reads its counts through the enclosing document's native
	 * object. Its fields are filled from the native side through createPermission.
	 */
	public class Permission {
		private String mPermissionType;
		private int mDevice;
		private Date mExpiryDate;
		private double mMaxResolution;
		private int mInitialCount;
		private int mMaxCount;
		private double mIncrementInterval;
		private boolean mIsConsumable;

		public int getDeviceType() {
			return mDevice;
		}

		public Date getExpiryDate() {
			return mExpiryDate;
		}

		public double getMaxResolution() {
			return mMaxResolution;
		}

		public int getInitialCount() {
			return mInitialCount;
		}

		public double getIncrementInterval() {
			return mIncrementInterval;
		}

		public int getMaxCount() {
			return mMaxCount;
		}

		public boolean isConsumable() {
			return mIsConsumable;
		}

		public int getCurrentCount() {
			return nativeGetCurrentCount(mPermissionType);
		}

		public void consume(int count) {

			nativeConsumePermissions(mPermissionType, count);
		}

		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();
			if (mPermissionType.equals(VIEW_PERMISSION)) {
				sb.append(mDevice == ANY_DEVICE ? "Any com.hp.eprint.device" : "Only on this com.hp.eprint.device");
			} else if (mPermissionType.equals(EXCERPT_PERMISSION)) {

				if (!mIsConsumable) {
					sb.append("Unlimited");
				} else {
					// The live count comes from the native side, not from mInitialCount.
					sb.append(String.format("%d copies", getCurrentCount()));
					// A zero interval means no accrual. The cap is shown only when accrual exists.
					if (mIncrementInterval != 0) {
						sb.append(String.format(", with an additional copy accrued at every %d seconds", (int)mIncrementInterval));
						if (mMaxCount != 0) {
							sb.append(String.format(", capped at %d copies", mMaxCount));
						}
					}
				}
				sb.append(mDevice == ANY_DEVICE ? ", on any com.hp.eprint.device" : ", on this com.hp.eprint.device");

			} else if (mPermissionType.equals(PRINT_PERMISSION)) {

				if (!mIsConsumable) {
					sb.append("Unlimited");
				} else {
					sb.append(String.format("%d pages", getCurrentCount()));
					if (mIncrementInterval != 0) {
						sb.append(String.format(", with an additional page accrued at every %d seconds", (int)mIncrementInterval));
						if (mMaxCount != 0) {
							sb.append(String.format(", capped at %d pages", mMaxCount));
						}
					}
					// A zero resolution is shown as unrestricted.
					if (mMaxResolution != 0) {
						sb.append(String.format(", at maximum resolution of %d dpi", (int)mMaxResolution));
					} else {
						sb.append(", at any resolution");
					}
				}
				sb.append(mDevice == ANY_DEVICE ? ", on any com.hp.eprint.device." : ", on this com.hp.eprint.device.");
			} else {
				// Unknown types give an empty string.
				Log.e("eReader", "Unknown permission in ReaderDocument.Permission.toString");
			}

			return new String(sb);
		}
	}
}
