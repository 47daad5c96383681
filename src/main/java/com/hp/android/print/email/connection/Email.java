/*
 * Turns a JavaMail Message into a Serializable snapshot, filled according to a LoadStrategy. FULL
 * also fetches attachment names and the HTML body with inline images through EmailOperations.
 * MEDIUM reads headers, the SEEN flag, the plain text body and the attachment count. NONE keeps
 * only the message ID. That ID is used to fetch the live Message again from EmailOperations, so
 * the strategy can be raised later without holding the Message.
 */
package com.hp.android.print.email.connection;

import android.text.Html;

import com.hp.android.print.utils.MimeType;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.ParseException;

/**
 * Class that represents an Email
 *
 */
public class Email implements Serializable {

    private static final long serialVersionUID = -6511788935675842516L;

    /**
     * Ordered from most to least data loaded; loadData shows what each level fills in.
     */
    public enum LoadStrategy {
        FULL,
        MEDIUM,
        NONE;
    }

    private LoadStrategy currentStrategy;
    private String messageID;
    private String subject;
    private String from;
    private String[] to;
    private String bodyHtml;
    private String body;
    private Date receivedDate;
    private boolean isUnread; // read is the opposite
    private boolean hasAttachment;
    private int quantityAttachment;
    private ArrayList<EmailPrintables> attachmentsNames;
    private Date sentDate;

    /**
     * Defaults to MEDIUM, which skips the HTML body and the attachment names.
     */
    public Email(Message message) throws MessagingException, IOException {
        this(message, LoadStrategy.MEDIUM);
    }

    public Email(Message message, LoadStrategy strategy) throws ParseException, MessagingException, IOException {
        currentStrategy = strategy;
        loadData(message, strategy);
    }

    /**
     * Reloads from the message fetched by this object's ID. Fields the new strategy does not cover
     * keep their earlier values, so moving from FULL to MEDIUM or NONE clears nothing.
     */
    public void setNewLoadStrategy(LoadStrategy strategy) throws ParseException, MessagingException, IOException {
        currentStrategy = strategy;
        loadData(getMessage(), strategy);
    }

    public LoadStrategy getLoadStrategy() {
        return currentStrategy;
    }

    @SuppressWarnings("unchecked")
    private void loadData(Message message, LoadStrategy strategy) throws ParseException, MessagingException, IOException {
        EmailOperations eo = EmailOperations.getInstance();
        switch (strategy) {
        case FULL:
            setAttachmentsNames((ArrayList<EmailPrintables>) eo.getAttachmentsNames(message));
            String emailHtml = eo.getBody(message, "text/html");
            emailHtml = eo.getInlineImagesForEmail(message, emailHtml);
            setBodyHtml(emailHtml);
            // FULL also loads everything MEDIUM loads
        case MEDIUM:
            setSubject(EmailUtils.decodeString(message.getSubject()));
            setReceivedDate(message.getReceivedDate());
            setSentDate(message.getSentDate());
            // Takes only the first From address, so the message must have at least one; a null or
            // empty From array throws here.
            setFrom(EmailUtils.decodeString(message.getFrom()[0].toString()));
            // Unread is stored as the inverse of the SEEN flag.
            setUnread(!message.isSet(Flags.Flag.SEEN));
            setBody(eo.getBody(message, MimeType.TXT.toString()));
            int qtdAttachment = eo.getQuantityAttachments(message);
            setHasAttachment(qtdAttachment > 0);
            setQtdAttachments(qtdAttachment);
            setTo(message.getRecipients(Message.RecipientType.TO));
        default:
            break;
        }

        // Set for every strategy, including NONE, because getMessage and setNewLoadStrategy look
        // the message up by this ID.
        messageID = EmailUtils.getMessageID(message);
    }

    public String getSubject() {
        return subject;
    }

    private void setSubject(String subject) {
        if (subject != null) {
            // fromHtml decodes HTML entities and drops tags in the subject. A null subject is
            // stored as an empty string below.
            subject = Html.fromHtml(subject).toString();
        }
        this.subject = (subject == null) ? "" : subject;
    }

    private void setFrom(String from) {
        this.from = from;
    }

    private void setTo(Address[] tolist) {

        if (tolist == null) {
            to = new String[0];
        } else {
            ArrayList<String> result = new ArrayList<String>();
            String[] retorno = null;
            for (Address email : tolist) {
                // For an address written as Name <user@host>, only the trimmed text before the "<"
                // is kept, giving Name. An address without "<" is kept whole, and one that starts
                // with "<" yields an empty string. A null recipient list gives an empty array.
                int index = email.toString().indexOf("<");
                if (index != -1) {
                    String name = email.toString().substring(0, index);
                    name = name.trim();
                    result.add(name);
                } else {
                    result.add(email.toString());
                }

            }

            retorno = result.toArray(new String[result.size()]);
            to = retorno;
        }
    }

    private void setBody(String body) {
        this.body = body;
    }

    private void setReceivedDate(Date receivedDate) {
        this.receivedDate = receivedDate;
    }

    public boolean isUnread() {
        return this.isUnread;
    }

    public void setUnread(boolean isUnread) {
        this.isUnread = isUnread;
    }

    private void setHasAttachment(boolean hasAttachment) {
        this.hasAttachment = hasAttachment;
    }

    private void setQtdAttachments(int qtd) {
        this.quantityAttachment = qtd;
    }

    private void setAttachmentsNames(ArrayList<EmailPrintables> attachmentsNames) {
        this.attachmentsNames = attachmentsNames;
    }

    private void setBodyHtml(String bodyHtml) {
        this.bodyHtml = bodyHtml;
    }

    public boolean hasAttachment() {
        return hasAttachment;
    }

    public String getFrom() {
        return from;
    }

    public String[] getTo() {
        return to;
    }

    public String getBody() {
        return body;
    }

    public Date getReceivedDate() {
        return receivedDate;
    }

    public int getQtdAttachments() {
        return quantityAttachment;
    }

    private void setSentDate(Date sentDate) {
        this.sentDate = sentDate;
    }

    public ArrayList<EmailPrintables> getAttachementNames() {
        return attachmentsNames;
    }

    public String getBodyHtml() {
        return bodyHtml;
    }

    public Date getSentDate() {
        return sentDate;
    }

    public String getMessageID() {
        return messageID;
    }

    /**
     * Fetched from EmailOperations by the stored ID on each call rather than kept in this object.
     */
    public Message getMessage() throws MessagingException {
        return EmailOperations.getInstance().getMessage(messageID);
    }
}
