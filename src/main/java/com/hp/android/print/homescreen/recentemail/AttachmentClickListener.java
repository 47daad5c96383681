/*
 * Callback reporting which attachment of which recent email was tapped.
 */
package com.hp.android.print.homescreen.recentemail;

import com.hp.android.print.email.gmail.AttachmentInfo;

public interface AttachmentClickListener {
    void onAttachmentClicked(AttachmentInfo info, EmailItem item);
}
