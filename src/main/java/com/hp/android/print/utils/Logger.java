/*
 * Wraps android.util.Log in static methods that log only when the compile-time DEBUG flag is true;
 * with it false, as here, each call returns without output. The verbose variants split messages
 * longer than 950 characters into chunks framed by start and end marker lines. logMilestone
 * numbers each call and reports the milliseconds since the previous call through error, so it is
 * gated by the same flag.
 */
package com.hp.android.print.utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class Logger
{

    // central boolean for whether to display eprint information
    private static final boolean DEBUG = false;

    /**
     * Returns true if the default log level is set to DEBUG.
     *
     * @return true is DEBUG, false otherwise
     */
    public static Boolean isDebugEnabled(){

        // The constant is fixed at compile time, so this result cannot change while the app runs.
        return DEBUG;
    }

    /**
     * Returns null for a null or empty message, one chunk for a message of up to maxLength
     * characters, and otherwise consecutive maxLength-sized pieces with any shorter remainder
     * last.
     */
    private static ArrayList<String> splitIntoChunks(String message, int maxLength) {
        ArrayList<String> logChunks;

        if (message != null && message.length() > 0) {
            logChunks = new ArrayList<>();

            if (message.length() <= maxLength) {
                // We don't need any substring because message is too small
                logChunks.add(message);
            } else {
                // Separates message into equal size parts
                int start = 0;
                int end;
                int length = message.length();
                String temp;
                // length counts the characters not yet placed. For 2000 characters and maxLength
                // 950 the chunks are 0-950, 950-1900 and 1900-2000. For exactly 1900 characters
                // the loop stops after two chunks, so no empty chunk is added.
                while (length != 0) {
                    if (length >= maxLength) {
                        end = start + maxLength;
                        length -= maxLength;
                    } else {
                        end = message.length();
                        temp = message.substring(start, end);
                        length = 0;
                    }
                    temp = message.substring(start, end);
                    logChunks.add(temp);
                    start = end;
                }
            }
        } else {
            // Callers treat a null list like a single chunk and log the message unsplit.
            logChunks = null;
        }

        return logChunks;
    }

    // Used for tracking milestones.
    private static final AtomicInteger milestoneCounter = new AtomicInteger(0);
    /**
     * Set when the class loads, so the first milestone's interval is measured from that moment.
     */
    private static final AtomicLong lastMilestoneTime = new AtomicLong(System.currentTimeMillis());

    public static void logMilestone(String message)
    {
        // getAndSet stores the current time and returns the previous one, so each entry shows the
        // gap since the last milestone, for example #3::[120 ms]::[message].
        error("Milestone", String.format(Locale.getDefault(), "#%d::[%d ms]::[%s]", milestoneCounter.incrementAndGet(),
                System.currentTimeMillis() - lastMilestoneTime.getAndSet(System.currentTimeMillis()), message));
    }

    public static void verbose(String tag, String message) {
        if (DEBUG) {
            ArrayList<String> chunks = splitLongMessage(message);
            // Only messages split into two or more chunks get the PartStart and PartEnd framing; a
            // single chunk or a null list logs the message as is.
            if (chunks != null && chunks.size() >= 2) {
                Log.v(tag, "PartStart...\n");
                for (String chunk : chunks) {
                    Log.v(tag, chunk);
                }
                Log.v(tag, "...PartEnd\n");
            } else {
                Log.v(tag, message);
            }
        }
    }

    public static void verbose(String tag, String message, Exception e) {
        if (DEBUG) {
            ArrayList<String> chunks = splitLongMessage(message);
            if (chunks != null && chunks.size() >= 2) {
                Log.v(tag, "PartStart...\n");
                for (String chunk : chunks) {
                    Log.v(tag, chunk);
                }
                Log.v(tag, "...PartEnd\n");
            } else {
                Log.v(tag, message);
            }

            if (e != null) {
                Log.v(tag, "Caught exception", e);
            }
        }
    }

    public static void verbose(String tag, String message, Throwable e) {
        if (DEBUG) {
            ArrayList<String> chunks = splitLongMessage(message);
            if (chunks != null && chunks.size() >= 2) {
                Log.v(tag, "PartStart...\n");
                for (String chunk : chunks) {
                    Log.v(tag, chunk);
                }
                Log.v(tag, "...PartEnd\n");
            } else {
                Log.v(tag, message);
            }

            if (e != null) {
                Log.v(tag, "Caught exception", e);
            }
        }
    }

    private static ArrayList<String> splitLongMessage(String message) {
        // Log line length limit = 950;
        return splitIntoChunks(message, 950);
    }

    public static void warning(String tag, String message) {
        if (DEBUG) Log.w(tag, message);
    }

    public static void warning(String tag, String message, Exception e) {
        if (DEBUG) Log.w(tag, message, e);
    }

    public static void info(String tag, String message) {
        if (DEBUG) Log.i(tag, message);
    }

    public static void info(String tag, String message, Exception e) {
        if (DEBUG) Log.i(tag, message, e);
    }

    /**
     * Writes at info level through Log.i, the same level as the info methods.
     */
    public static void debug(String tag, String message) {
        if (DEBUG) Log.i(tag, message);
    }

    public static void debug(String tag, String message, Exception e) {
        if (DEBUG) Log.i(tag, message, e);
    }

    public static void error(String tag, String message) {
        if (DEBUG) Log.e(tag, message);
    }

    public static void error(String tag, String message, Exception e) {
        if (DEBUG) Log.e(tag, message, e);
    }
}
