/*
 * Callbacks that the mail loading tasks use to return one message at a time, a finished page, a
 * refresh, or a load or refresh failure.
 */
package com.hp.android.print.email;

import com.hp.android.print.email.gmail.EmailMessage;

import java.util.List;

public interface EmailCallback {

    void onEmailAdded(EmailMessage email,Integer remaining);

    void onLoadFailed(Exception e);

    void onPartialEmails(List<EmailMessage> emails);

    void onEmailsLoaded(List<EmailMessage> emails,Integer total);

    void onRefreshFailed(Exception e);

    void onRefreshed(List<EmailMessage> emails,Integer remaining);

}
