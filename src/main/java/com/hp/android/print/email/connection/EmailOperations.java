/*
 * Wraps JavaMail access for one email account: connecting its Store, listing folders, paging and
 * refreshing messages, extracting bodies, counting and saving attachments, and turning embedded
 * images into inline HTML data. A single shared instance owns a DataCache. listEmails and
 * refreshEmailList put fetched messages into it, and getMessage reads them back by ID. The methods
 * that read folder or message content open the folder read-only on demand, so callers need not
 * open it first. Every method that builds an Email list inserts each message at index 0, which
 * reverses the server's order.
 */
package com.hp.android.print.email.connection;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.hp.android.print.email.EmailProviders;
import com.hp.android.print.utils.FileUtils;
import com.hp.android.print.utils.Log;
import com.sun.mail.imap.IMAPFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.mail.BodyPart;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.FolderClosedException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Store;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.ParseException;
import javax.mail.search.SearchTerm;

public class EmailOperations {

    private static final String TAG = EmailOperations.class.getName();
    public static final String DEFAULT_FOLDER = "Inbox";

    /**
     * Created by getInstance on its first call and reused afterwards.
     */
    private static EmailOperations mMyself;
    /**
     * Filled by listEmails and refreshEmailList and read by getMessage.
     */
    private DataCache mDataCache;

    private EmailOperations() {
        mDataCache = new DataCache();
    }

    public static EmailOperations getInstance() {
        if (mMyself == null) {
            mMyself = new EmailOperations();
        }
        return mMyself;
    }

    /**
     * Reuses the account's Store and connects only when it is not already connected. The port
     * string goes through Integer.parseInt, so a non-numeric port throws NumberFormatException.
     * Returns the store's state after the attempt.
     */
    public boolean connect(EmailAccount emailAccount) throws MessagingException {

        Store store = emailAccount.getStore();
        if (!store.isConnected()) {

            store.connect(emailAccount.getHostname(), Integer.parseInt(emailAccount.getPort()),
                    emailAccount.getAccount(), emailAccount.getPassword());
        }

        return store.isConnected();

    }

    public List<Folder> getFolderList(EmailAccount emailAccount) throws MessagingException {

        List<Folder> result = new ArrayList<>();

        // Throws instead of returning an empty list, so callers can tell a failed connection from
        // an account with no folders.
        if (!connect(emailAccount)) {
            Log.e(TAG, "Error on connecting to email account to list emails");
            throw new MessagingException("Unable to connect to email account");
        }

        // Direct children of the default folder come first; provider-specific subfolders are
        // appended after them.
        Folder[] defaultFolders = emailAccount.getStore().getDefaultFolder().list();
        result.addAll(Arrays.asList(defaultFolders));

        // The provider is chosen from the account string; only GMAIL adds extra folders.
        EmailProviders provider = EmailProviders.getProviderByHost(emailAccount.getAccount());

        switch (provider) {

            case GMAIL:
                fillWithGmailFolders(emailAccount, result);
                break;
            default:
                break;
        }
        return result;
    }

    private void fillWithGmailFolders(EmailAccount emailAccount, List<Folder> result) throws MessagingException {
        // Gmail keeps its system folders under the [Gmail] parent, and list() on the default
        // folder returns only direct children, so they are fetched separately.
        Folder gmail = emailAccount.getStore().getDefaultFolder().getFolder("[Gmail]");
        if (gmail != null) {
            Folder[] gmailfoders = gmail.list();
            result.addAll(Arrays.asList(gmailfoders));
        } else {
            Log.d(TAG, "Gmail folder not found");
        }
    }

    /**
     * Runs the search on the server, then prefetches content info, flags and envelope in one batch
     * so building each Email avoids a round trip per message. Unlike listEmails, the results are
     * not added to the cache.
     */
    public List<Email> searchEmails(Folder folder, SearchTerm sterm) throws MessagingException, IOException {

        List<Email> emails = new ArrayList<>();
        if (!folder.isOpen()) {
            folder.open(Folder.READ_ONLY);
        }
        Message[] msgs = folder.search(sterm);
        FetchProfile fp = new FetchProfile();
        fp.add(IMAPFolder.FetchProfileItem.CONTENT_INFO);
        fp.add(IMAPFolder.FetchProfileItem.FLAGS);
        fp.add(IMAPFolder.FetchProfileItem.ENVELOPE);
        folder.fetch(msgs, fp);
        for (Message message : msgs) {
            Email email = new Email(message);
            emails.add(0, email);
        }

        return emails;

    }

    /**
     * Finds only messages that listEmails or refreshEmailList have already cached.
     */
    public Message getMessage(String messageID) throws MessagingException {

        return mDataCache.getMessageFromCache(messageID);
    }

    /**
     * A null name falls back to DEFAULT_FOLDER. A failed connection is only logged, and the
     * unopened folder handle is still returned.
     */
    public Folder getFolder(EmailAccount account, String folderName) throws MessagingException {

        if (!connect(account))
            Log.e(TAG, "Error on connecting to email account to list emails");

        Store store = account.getStore();
        Folder folder;

        if (folderName != null)
            folder = store.getFolder(folderName);
        else
            folder = store.getFolder(DEFAULT_FOLDER);

        return folder;
    }

    /**
     * Lists up to {@code amount} emails of the folder, skipping the newest
     * {@code start} ones, newest first.
     */
    public List<Email> listEmails(Folder folder, Email.LoadStrategy loadStrategy, int start, int amount, AtomicInteger savedFolderCount)
            throws MessagingException, IOException {
        int calculatedStart;
        int calculatedEnd;
        if (!folder.isOpen())
            folder.open(Folder.READ_ONLY);

        List<Email> emails = new ArrayList<>();

        // savedFolderCount fixes the message count seen on the first page (-1 means unset), so
        // later pages count from the same base even after new mail shifts message numbers. If the
        // folder has shrunk below it, the smaller live count is used.
        int folderCount = folder.getMessageCount();
        if (savedFolderCount.get() == -1)
            savedFolderCount.set(folderCount);
        else if (savedFolderCount.get() < folderCount)
            folderCount = savedFolderCount.get();

        // Message numbers run from 1 (oldest) to count (newest). With count 100, start 20 and
        // amount 10: end is 80 and start is 71, so messages 71..80 are fetched and returned as
        // 80..71. When start is at least count, end is below 1 and an empty list comes back.
        calculatedEnd = folderCount - start;
        if (calculatedEnd >= 1) {
            calculatedStart = calculatedEnd - amount + 1;
            // Example: count 5, start 0 and amount 10 give -4, which is clamped to 1, so all five
            // messages are returned.
            if (calculatedStart < 1)
                calculatedStart = 1;

            Message[] msgs = folder.getMessages(calculatedStart, calculatedEnd);
            FetchProfile fp = new FetchProfile();
            fp.add(IMAPFolder.FetchProfileItem.CONTENT_INFO);
            fp.add(IMAPFolder.FetchProfileItem.FLAGS);
            fp.add(IMAPFolder.FetchProfileItem.ENVELOPE);
            folder.fetch(msgs, fp);
            // Caching here is what lets getMessage find these messages later by ID.
            mDataCache.addMessageToCache(msgs);
            for (Message msg : msgs)
                emails.add(0, new Email(msg, loadStrategy));
        }

        return emails;
    }

    /**
     * Searches the part tree depth-first for the first part of the given MIME type and returns its
     * content cast to String, so mimetype should be a text type. Within a multipart, children are
     * tried in order and the first non-null result wins; a part that is neither a match nor a
     * multipart yields null.
     */
    public String getBody(Part part, String mimetype) throws MessagingException, IOException, FolderClosedException {

        String text = null;

        // getContent needs an open folder, so a top-level message opens its folder first.
        if (part instanceof Message) {
            Message msg = (Message) part;
            if (!msg.getFolder().isOpen()) {
                msg.getFolder().open(Folder.READ_ONLY);
            }
        }

        if (part.isMimeType(mimetype)) {
            text = (String) part.getContent();
        } else if (part.isMimeType("multipart/alternative")) {
            Multipart mp = (Multipart) part.getContent();
            for (int i = 0; i < mp.getCount(); i++) {
                Part bp = mp.getBodyPart(i);
                text = getBody(bp, mimetype);
                if (text != null) {
                    return text;
                }
            }
            return null;
        } else if (part.isMimeType("multipart/*")) {
            Multipart mp = (Multipart) part.getContent();
            for (int i = 0; i < mp.getCount(); i++) {
                text = getBody(mp.getBodyPart(i), mimetype);
                if (text != null)
                    return text;
            }
        }
        return text;
    }

    public boolean hasAttachments(Message msg) throws MessagingException, IOException {
        return getQuantityAttachments(msg) > 0;
    }

    /**
     * Counts only the top-level parts of a multipart/mixed message that isValidAttachment accepts.
     * Nested multiparts are not searched, and any other top-level type gives 0.
     */
    public int getQuantityAttachments(Message msg) throws MessagingException, IOException {

        int count = 0;

        if (!msg.getFolder().isOpen()) {
            msg.getFolder().open(Folder.READ_ONLY);
        }

        if (msg.isMimeType("multipart/mixed")) {
            Multipart mp = (Multipart) msg.getContent();
            int partCount = mp.getCount();
            for (int i = 0; i < partCount; i++) {
                BodyPart part = mp.getBodyPart(i);
                if (EmailUtils.isValidAttachment(part))
                    count++;
            }
            Log.d(TAG, "Quantity Attachments:" + count);
        }

        return count;
    }

    /**
     * Unlike getQuantityAttachments, this accepts any multipart content, but it still scans only
     * top-level parts. Names are MIME-decoded. getSize returns -1 when the size is unknown, and
     * EmailPrintables then leaves the formatted size empty.
     */
    public List<EmailPrintables> getAttachmentsNames(Message msg) throws IOException, MessagingException {

        if (!msg.getFolder().isOpen()) {
            msg.getFolder().open(Folder.READ_ONLY);
        }

        List<EmailPrintables> attachments = new ArrayList<>();
        String filename;
        Object content = msg.getContent();
        if (content instanceof Multipart) {
            Multipart multipart = (Multipart) content;
            BodyPart bodyPart;
            for (int i = 0; i < multipart.getCount(); i++) {
                bodyPart = multipart.getBodyPart(i);
                if (EmailUtils.isValidAttachment(bodyPart)) {
                    int size = bodyPart.getSize();
                    filename = EmailUtils.decodeString(bodyPart.getFileName());
                    attachments.add(new EmailPrintables(filename, size));
                }
            }
        }

        return attachments;

    }

    /**
     * Refetches the newest oldEmails.size() messages. With 50 messages and 10 old emails, start is
     * 41 and messages 41..50 are fetched. With 5 messages, start is clamped to 1. Only envelope
     * and flags are fetched, because matching needs the ID fields and the SEEN flag.
     */
    public List<Email> refreshEmails(Folder folder, List<Email> oldEmails, AtomicInteger totalCount) throws MessagingException, IOException {

        int amount = oldEmails.size();

        if (!folder.isOpen()) {
            folder.open(Folder.READ_ONLY);
        }

        int messageCount = folder.getMessageCount();
        int start = messageCount - amount + 1;
        if (start < 1) {
            start = 1;
        }

        Message messages[] = folder.getMessages(start, messageCount);
        FetchProfile fp = new FetchProfile();
        fp.add(IMAPFolder.FetchProfileItem.ENVELOPE);
        fp.add(IMAPFolder.FetchProfileItem.FLAGS);
        folder.fetch(messages, fp);
        // Reports the live message count to the caller through totalCount.
        totalCount.set(messageCount);
        return refreshEmailList(messages, oldEmails);

    }

    /**
     * Matches each message to an old Email by the key from EmailUtils.getMessageID, ignoring case.
     * A match is reused with only its unread state updated from the SEEN flag; otherwise a new
     * Email is built. Every message is re-added to the cache.
     */
    public ArrayList<Email> refreshEmailList(Message[] newMessages, List<Email> oldEmails) throws MessagingException, IOException {

        ArrayList<Email> refreshedEmails = new ArrayList<>();
        Email newEmail;

        for (Message message : newMessages) {

            String remoteHeader = EmailUtils.getMessageID(message);

            newEmail = null;
            for (Email email : oldEmails) {

                String messageID = email.getMessageID();
                if (remoteHeader.equalsIgnoreCase(messageID)) {
                    newEmail = email;
                    newEmail.setUnread(!message.isSet(Flags.Flag.SEEN));
                    break;
                }

            }

            if (newEmail == null) {
                newEmail = new Email(message);
            }

            refreshedEmails.add(0, newEmail);
            mDataCache.addMessageToCache(message);

        }

        return refreshedEmails;
    }

    /**
     * Returns the first top-level part whose decoded filename exactly equals attachmentName and
     * that passes isValidAttachment, or null if none does. The content is cast to Multipart and
     * each part to MimeBodyPart, so a non-multipart message throws ClassCastException.
     */
    public File downloadAttachment(Message msg, String attachmentName) throws IOException, MessagingException {

        if (!msg.getFolder().isOpen()) {
            msg.getFolder().open(Folder.READ_ONLY);
        }

        File file = null;

        String currentFileName;
        Multipart multipart = (Multipart) msg.getContent();
        MimeBodyPart bodyPart;
        for (int i = 0; i < multipart.getCount(); i++) {
            bodyPart = (MimeBodyPart) multipart.getBodyPart(i);
            currentFileName = EmailUtils.decodeString(bodyPart.getFileName());

            if (attachmentName.equals(currentFileName) && EmailUtils.isValidAttachment(bodyPart)) {

                file = downloadMimeBodyPart(bodyPart);
                break;
            }
        }

        return file;

    }

    /**
     * FileUtils picks a cache directory with room for the part's size; a null path means no space
     * and raises IOException. The path is joined to the name by plain concatenation, so it relies
     * on mediaPath ending in a separator.
     */
    private File downloadMimeBodyPart(MimeBodyPart part) throws IOException, ParseException, MessagingException {

        File file;
        String currentFileName = EmailUtils.decodeString(part.getFileName());

        String mediaPath = FileUtils.getAvailableStorageCacheDir(part.getSize());
        if (mediaPath != null) {
            // keep only the last path segment so the attachment stays inside the cache dir
            file = new File(mediaPath + new File(currentFileName).getName());
            part.saveFile(file);
        } else {
            throw new IOException("Not enouth file space for download this attachment");
        }
        return file;
    }

    /**
     * Replaces each cid: reference in the HTML with a base64 PNG data URI, so the body renders
     * without the related parts. Only top-level parts that have a Content-ID and that
     * isValidInlineDocument accepts are used, and parts that BitmapFactory cannot decode are
     * skipped. Null HTML is returned as is.
     */
    public String getInlineImagesForEmail(Message msg, String emailBodyHtml) throws MessagingException, IOException {

        if (emailBodyHtml != null) {

            if (!msg.getFolder().isOpen()) {
                msg.getFolder().open(Folder.READ_ONLY);
            }

            if (msg.getContent() instanceof Multipart) {
                Multipart multipart = (Multipart) msg.getContent();

                MimeBodyPart bodyPart;
                for (int i = 0; i < multipart.getCount(); i++) {
                    bodyPart = (MimeBodyPart) multipart.getBodyPart(i);
                    String contentId = bodyPart.getContentID();
                    // image inline
                    if ((contentId != null) && EmailUtils.isValidInlineDocument(bodyPart)) {

                        Bitmap bm = BitmapFactory.decodeStream(bodyPart.getInputStream());
                        if (bm == null) {
                            continue;
                        }
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // Any source format is re-encoded as PNG; PNG is lossless, so the quality
                        // value of 100 has no effect.
                        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
                        byte[] imageBytes = baos.toByteArray();
                        String encodedImage = "data:image/png;base64," + Base64.encodeToString(imageBytes, Base64.DEFAULT);
                        // Content-ID values carry angle brackets, so <img1@host> becomes
                        // cid:img1@host, the form HTML uses to refer to it.
                        String cid = "cid:" + contentId.replaceAll("<|>", "");
                        String varReplace = emailBodyHtml.replace(cid, encodedImage);
                        emailBodyHtml = varReplace;

                        // Frees the bitmap's pixel memory at once rather than waiting for garbage
                        // collection, since one loop may decode many images.
                        bm.recycle();

                    }
                }
            }

        }

        return emailBodyHtml;

    }

}
