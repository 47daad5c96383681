/*
 * Holds a folder's short name, full path name and message count in serializable form. It is built
 * either from a bare name or from a JavaMail Folder. Equality depends only on the full name,
 * compared case-insensitively.
 */
package com.hp.android.print.email.gmail;

import java.io.Serializable;
import java.util.Locale;

import javax.mail.Folder;
import javax.mail.MessagingException;

public class FolderInfo implements Serializable {
    private static final long serialVersionUID = 3548218545389877995L;

    private String fullName;
    private String folderName;
    private int messageCount;

    /**
     * With only a name, the full name equals that name and the count starts at 0.
     */
    public FolderInfo(String folderName) {
        this.setFolderName(folderName);
        this.setMessageCount(0);
        this.setFullName(folderName);
    }

    /**
     * Reads the message count from the server, so construction can throw MessagingException.
     */
    public FolderInfo(Folder folder) throws MessagingException {
        this.setFolderName(folder.getName());
        this.setMessageCount(folder.getMessageCount());
        this.setFullName(folder.getFullName());
    }

    public String getFullName() {
        return fullName;
    }

    public void setMessageCount(int messageCount) {
        this.messageCount = messageCount;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public int getMessageCount() {
        return messageCount;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof FolderInfo) {
            FolderInfo that = (FolderInfo) obj;
            // Uppercasing with Locale.ENGLISH keeps the comparison independent of the device
            // locale, so "inbox" equals "INBOX" everywhere. A null full name on either side
            // throws.
            if (this.getFullName().toUpperCase(Locale.ENGLISH).equals(
                    that.getFullName().toUpperCase(Locale.ENGLISH))) {
                result = true;
            }
        }
        return result;
    }
}
