package com.hp.ij.ereader;

/*
 * Reader class is the central entry point to ensure the eReader native objects are initialized and ready for use.
 */
public class Reader {

	/**
	 * Compared against nothing in the code shown here.
	 */
	private static final int ANDROID_ICS = 14;

	private final int mNativeObject;

	private static Reader mInstance;

	static {
		// Runs on first use of Reader. The guard in nativeItitialize makes this harmless when
		// ReaderDocument has already triggered loading.
		nativeItitialize();
	}

	/**
	 * Returns a singleton instance of the this class. Should be preferred over
	 * the public constructor to ensure the object is properly initialized.
	 * @return A singleton instance of Reader class.
	 */
	public static Reader getInstance() {
		if (mInstance == null) {
			mInstance = new Reader();
			mInstance.nativeCreate();
		}
		return mInstance;
	}

	public void setup() {
	}

	/**
	 * Adds a username-password combination to the native engine
	 *
	 * @param operatorURL the operator URL, which can be retrieved from the
	 * native objects.
	 * @param username The username to be added
	 * @param password The password to be added
	 * @return the result code returned by the native engine
	 */
	public int addDocumentPassword(String operatorURL, String username, String password) {
		return nativeAddDocumentPassword(operatorURL, username, password);
	}

	/**
	 * Retrieves the activation status
	 *
	 * @return true if the device is active
	 */
	public boolean isActivated() {
		return nativeIsActivated();
	}

	/**
	 * Public C'tor of the Reader class
	 */
	public Reader() {
		// Stays 0 in Java. Any native handle lives on the native side.
		mNativeObject = 0;
	}

	/**
	 * Native initialization of the eReader engine: loads all needed dynamic
	 * library files and initializes the native bridges.
	 */
	private static boolean sLoadedDLL = false;
    /**
     * Called from the static blocks of both Reader and ReaderDocument, whichever class loads
     * first. The flag makes every later call do nothing.
     */
    static final void nativeItitialize()
    	{
    	// Load dynamic library
    	if(!sLoadedDLL){


    		// Loaded in this fixed order, shared libraries first and the bridges last. Keep the
    		// order when adding a library.
    		System.loadLibrary("hpmpbsnmp");
    		System.loadLibrary("hpmpcrypto");
    		System.loadLibrary("hpmpssl");
    		System.loadLibrary("hpmpexpat");
    		System.loadLibrary("hpmpcurl");
    		System.loadLibrary("hpmp_jpeg");
    		System.loadLibrary("hpmp_png");
    		System.loadLibrary("hpmpReaderEngine");
    		System.loadLibrary("ViewBridge");
    		System.loadLibrary("PreviewBridge");
    		// Set before the bridges are initialized. If a bridge init throws, later calls will
    		// not retry it.
    		sLoadedDLL = true;

    	// Bridge setup for Reader, Renderer and ReaderDocument, then nativeSetup. All of it runs
    	// only after every library above is loaded.
    	nativeInitBridge();
        Renderer.nativeInitViewBridge();
        ReaderDocument.nativeInitBridge();
    	nativeSetup();
    	}
    	}

    private native int nativeAddDocumentPassword(String operatorURL, String username, String password);
	private native void nativeCreate();
	private native boolean nativeIsActivated();
	public native void addCCHash(String operatorURL, String ccHash);
	public native void confirmDocumentPassword(boolean passwordOk);
	private static native void nativeInitBridge();
	private static native void nativeSetup();
}
