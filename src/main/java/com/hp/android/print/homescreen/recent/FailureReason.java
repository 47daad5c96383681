package com.hp.android.print.homescreen.recent;

/**
 * Why loading recent items ended; NONE means it succeeded.
 */
public enum FailureReason {
    // no issues
    NONE,
    // no files could be found
    NO_FILES_AVAILABLE,
    // no internet was available
    NO_INTERNET_AVAILABLE,
    // server problems
    SERVER_PROBLEMS,
    // account is no longer linked
    ACCOUNT_UNLINKED,
    // aborted
    ABORTED;
}
