/*
 * Holds one email's headers, body, attachments and flags, with a download level telling how much
 * of it has been fetched. Raising the level through setDownloadLevel asks the shared EmailManager
 * to fetch the missing content, while lowering it only records the new level. Several accessor
 * pairs keep their value in a field of another name, and each getter reads the field its setter
 * writes.
 */
package com.hp.android.print.email.gmail;

import com.hp.android.print.email.EmailProvider;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import javax.mail.MessagingException;

public class EmailMessage implements Serializable {

    private static final long serialVersionUID = -6511788935675842516L;

    private String messageId;
    private String sender;
    private String[] recipients;
    private String subject;
    private Date sentDate;
    private String bodyPreview;
    private EmailContent body;
    private Date receivedDate;
    private boolean read;
    private boolean flagged;
    private String folder;
    private int uid;
    private EmailProvider account;
    private ArrayList<AttachmentInfo> attachments;
    private DownloadLevel downloadLevel;

    public EmailMessage(DownloadLevel downloadLevel, EmailProvider provider) {
        this.downloadLevel = downloadLevel;
        this.account = provider;
    }

    private void readObject(java.io.ObjectInputStream stream) throws IOException, ClassNotFoundException {
        stream.defaultReadObject();
        // A FULL message whose body has an attachment list is restored as MEDIUM
        if (downloadLevel == DownloadLevel.FULL && body != null && body.hasAttachmentList()) {
            downloadLevel = DownloadLevel.MEDIUM;
        }
    }

    /**
     * Levels compare by their number, not by declaration order: FULL (3) is above MEDIUM (2)
     * although declared before it, and NONE (0) is lowest.
     */
    public enum DownloadLevel {
        SIMPLIFIED(1),
        FULL(3),
        MEDIUM(2),
        NONE(0);

        private int level;

        DownloadLevel(int level) {

            this.level = level;
        }

        /**
         * The comparison is strictly greater, so equal levels give false;
         * MEDIUM.isHigherThan(MEDIUM) is false.
         */
        public boolean isHigherThan(DownloadLevel downloadLevel) {
            return this.level > downloadLevel.level;
        }
    }

    public DownloadLevel getDownloadLevel() {
        return this.downloadLevel;
    }


    /**
     * The count is kept in uid, which getAttachmentCount reads back.
     */
    public void setAttachmentCount(int attachmentCount) {
        this.uid = attachmentCount;
    }

    /**
     * Example: going from NONE to FULL, 3 > 0, so content is fetched; going from FULL to MEDIUM
     * nothing is fetched and the level just drops to MEDIUM.
     */
    public void setDownloadLevel(DownloadLevel downloadLevel) throws IOException, MessagingException {
        boolean needToPull = downloadLevel.isHigherThan(this.downloadLevel);
        DownloadLevel previousLevel = this.downloadLevel;
        // The new level is stored before fetchContent runs. If fetchContent throws, the finally
        // block puts the previous level back and the exception still reaches the caller.
        this.downloadLevel = downloadLevel;

        if (needToPull) {
            boolean fetched = false;
            try {
                EmailManager.getInstance().fetchContent(this);
                fetched = true;
            } finally {
                if (!fetched) {
                    this.downloadLevel = previousLevel;
                }
            }
        }
    }

    public void setBody(EmailContent body) {
        this.body = body;
    }

    public void setSubject(String subject) {
        // A null subject is stored as an empty string, so getSubject returns null only before any
        // setSubject call.
        this.subject = subject != null ? subject : "";
    }

    public void setAttachments(ArrayList<AttachmentInfo> attachments) {
        this.attachments = attachments;
    }

    public void setSentDate(Date sentDate) {
        this.sentDate = sentDate;
    }

    public void setHasAttachments(boolean hasAttachments) {
        this.flagged = hasAttachments;
    }

    public void setRecipients(String[] recipients) {
        this.recipients = recipients;
    }

    public String getSubject() {
        return this.subject;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setReceivedDate(Date receivedDate) {
        this.receivedDate = receivedDate;
    }

    /**
     * The flag is kept in the field read, which isUnread returns unchanged.
     */
    public void setUnread(boolean unread) {
        this.read = unread;
    }

    public void setBodyText(String bodyText) {
        // The text is kept in messageId, which getBodyText reads back.
        this.messageId = bodyText;
    }

    public boolean isUnread() {
        return this.read;
    }

    public void setMessageKey(String messageKey) {
        this.folder = messageKey;
    }

    public boolean hasAttachments() {
        return this.flagged;
    }

    public String getSender() {
        return this.sender;
    }

    public void setAccountName(String accountName) {
        this.bodyPreview = accountName;
    }

    public String[] getRecipients() {
        return this.recipients;
    }

    public String getBodyText() {
        return this.messageId;
    }

    public Date getSentDate() {
        return this.sentDate;
    }

    public int getAttachmentCount() {
        return this.uid;
    }

    public ArrayList<AttachmentInfo> getAttachments() {
        return this.attachments;
    }

    public EmailContent getBody() {
        return this.body;
    }

    public Date getReceivedDate() {
        return this.receivedDate;
    }

    public String getMessageKey() {
        return this.folder;
    }

    public EmailProvider getAccount() {
        return this.account;
    }

    public String getAccountName() {
        return this.bodyPreview;
    }

}
