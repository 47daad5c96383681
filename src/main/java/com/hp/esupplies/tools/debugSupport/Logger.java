package com.hp.esupplies.tools.debugSupport;

import android.util.Log;

/**
 * This is a wrapper of standard <code>Log.d()</code> method. It provides some additional abilities like switching
 * debug traces off and some ease of use.
 */
public class Logger
{
    /** Standard tag for debug printouts. */
    private static final String kTAG = "GobySupplies";

    /** Flag to switch on/off debug printing. */
    private static boolean kDEBUG_FLAG = 
            false;

    //---------------------------------------------------------------------------------------------

    public static void trace(String aMessage)
    {
        // Prints nothing unless kDEBUG_FLAG is set, because printLogMessage checks the flag
        // itself.
        printLogMessage(kTAG, aMessage);
    }

    /**
     * Prints into log message and exception stack. Note, exception printing will be done only in debug mode!
     * 
     * @param aMessage Some short method/event reason identification, together with important variables.
     * @param anException An exception object, generated at that place of code.
     */
    public static void trace(String aMessage, Exception anException)
    {
        // With a null exception, only the message is logged. With a non-null exception, nothing at
        // all is logged while debug mode is off.
        if (anException == null) {
            printLogMessage(kTAG, aMessage);
        } else if (kDEBUG_FLAG)
        {
            StringBuilder theMessage = new StringBuilder(aMessage);
            theMessage.append('(').append(anException.toString()).append(")\n");
            for (StackTraceElement theElement: anException.getStackTrace())
            {
                // Frames are appended one after another with no separator between them.
                theMessage.append(theElement.getClassName())
                    .append("::").append(theElement.getMethodName()).append(" (")
                    .append(theElement.getFileName()).append(':')
                    .append(theElement.getLineNumber()).append(')');
            }
            printLogMessage(kTAG, theMessage.toString());
        }
    }

    /**
     * Logs the current thread's call stack after aMessage, but only in debug mode.
     */
    public static void printStackTrace (String aMessage)
    {
        if (kDEBUG_FLAG)
        {
            StringBuilder theMessage = new StringBuilder(aMessage);
            theMessage.append(" stack: ");
            StackTraceElement[] theTrace = Thread.currentThread().getStackTrace();
            int theLength = theTrace.length;
            // Skip the frames of getStackTrace() and this method itself
            for (int i = 3; i < theLength; i++)
            {
                StackTraceElement theElement = theTrace[i];
                theMessage.append(theElement.getMethodName()).append(" (")
                    .append(theElement.getFileName()).append(':')
                    .append(theElement.getLineNumber()).append("), ");
            }
            printLogMessage(kTAG, theMessage.toString());
        }
    }

    /**
     * Makes log formatted via <code>String.format(aFormat, anArgs)</code>.
     * @param aFormat See <code>String.format()</code>.
     * @param anArgs See <code>String.format()</code>.
     */
    public static void traceFormat(String aFormat, Object... anArgs)
    {
        trace(String.format(aFormat, anArgs));
    }

    public static void trace(String aTag, String aMessage)
    {
        if (kDEBUG_FLAG)
        {
            // An empty or null aTag falls back to the base tag. Otherwise the result is the base
            // tag, a '/', then aTag.
            String tag = kTAG;
            if (aTag != null && aTag.length() > 0)
            {
                StringBuilder theTag = new StringBuilder(kTAG).append('/').append(aTag);
                tag = theTag.toString();
            }
            printLogMessage(tag, aMessage);
        }
    }

    /**
     * The single point where the debug flag is enforced for every trace variant.
     */
    private static void printLogMessage(String aTag, String aMessage) {
        if (kDEBUG_FLAG) {
            Log.d(aTag, aMessage);
        }
    }

}
