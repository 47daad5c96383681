package com.hp.ij.ereader;

/**
 * Runs a native function with its context when executed as a Runnable.
 */
public class RunnableHelper implements Runnable {

    /**
     * @param nativeFunction
     *            Pointer to the native function.
     * @param context
     *            Context pointer passed to the native function.
     */
    public RunnableHelper(int nativeFunction, int context) {
        mNativeFunction = nativeFunction;
        mContext = context;
    }

    /**
     * Executes the native function with its context.
     */
    public void run() {
        // Passes the stored pointer and context back to native code, which performs the work on
        // whatever thread runs this Runnable.
        nativeExecuteFunction(mNativeFunction, mContext);
    }

    /**
     * Static because the function and context are passed in, with no instance state needed on the
     * native side.
     */
    static private native void nativeExecuteFunction(int mNativeFunction,
            int mContext);

    private int mNativeFunction;
    private int mContext;
}
