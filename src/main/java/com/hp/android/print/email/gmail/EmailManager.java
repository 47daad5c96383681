/*
 * Loads mailbox data for choosing emails. Each public call goes down one of two paths: a Gmail API
 * path handed to a GmailMessageLoader, or an IMAP path built on JavaMail stores and folders. On
 * the IMAP path, connect and openFolder reach a folder, a numbered slice of its messages is
 * prefetched, and loadDetails turns each message into an EmailMessage at the requested download
 * level. Every listed or refreshed Message is cached under the key from MailUtils.getMessageKey.
 * downloadAttachment and fetchContent later find the live Message through that key, so a message
 * must be listed before its attachments or content can be loaded. Folders are opened read-only on
 * demand by whichever helper touches a message, and markAsRead leaves the folder closed.
 */
package com.hp.android.print.email.gmail;

import android.content.Context;
import android.support.annotation.NonNull;

import com.hp.android.print.email.EmailProvider;
import com.hp.android.print.utils.FileType;
import com.hp.android.print.utils.FileUtils;
import com.hp.android.print.utils.Logger;
import com.hp.eprint.utils.StringUtils;
import com.sun.mail.imap.IMAPFolder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Store;
import javax.mail.internet.MimeBodyPart;

public class EmailManager {
    public static final int NONE = -1;
    public static final String PROTOCOL = "IMAP";
    /**
     * Created lazily by getInstance. The constructor is private, so the getInstance call inside
     * loadDetails returns this same object.
     */
    private static EmailManager INSTANCE;
    private static final String TAG = EmailManager.class.getName();
    /**
     * Maps message keys to live JavaMail Message objects. listEmailsInRange and refreshMessages
     * add entries, and this class never removes one. A later message with an equal key replaces
     * the earlier entry.
     */
    private HashMap<String, Message> messageCache = new HashMap<>();

    private GmailMessageLoader gmailHelper;

    private EmailManager() {
        gmailHelper = new GmailMessageLoader();
    }

    /**
     * Counts top-level parts that MailUtils.isSupportedAttachment accepts, but only for
     * multipart/mixed messages; any other type gives 0. The folder is opened read-only first
     * because getContent needs it open.
     */
    private int countAttachments(Message message) throws IOException, MessagingException {
        int quantityAttachments = 0;
        if (!message.getFolder().isOpen()) {
            message.getFolder().open(Folder.READ_ONLY);
        }

        if (message.isMimeType("multipart/mixed")) {
            Multipart multipart = (Multipart) message.getContent();
            int quantityParts = multipart.getCount();
            for (int partCount = 0; partCount < quantityParts; partCount++) {

                BodyPart formPart = multipart.getBodyPart(partCount);

                if (MailUtils.isSupportedAttachment(formPart)) {
                    quantityAttachments++;
                }
            }
            Logger.info(TAG, "Quantity Attachments:" + quantityAttachments);

        }
        return quantityAttachments;
    }

    /**
     * Builds a new EmailMessage for the account's provider and fills it by level. The FULL level
     * may open, close and reopen the message's folder.
     */
    private EmailMessage buildEmailItem(MailAccount mailAccount, Message message, EmailMessage.DownloadLevel level)
            throws IOException, MessagingException {
        EmailMessage item = new EmailMessage(level, mailAccount.getProvider());
        item.setAccountName(mailAccount.getUsername());
        loadDetails(item, message);
        return item;
    }

    /**
     * Synchronized so that two threads making the first call cannot create two instances.
     */
    public static synchronized EmailManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new EmailManager();
        }
        return INSTANCE;
    }

    /**
     * Writes one attachment part into a cache directory with room for its size. It returns the
     * file produced by FileUtils.copyStreamToFile and reports progress to listener.
     */
    private File saveAttachment(MimeBodyPart part, FileUtils.ProgressListener listener)
            throws IOException, MessagingException {
        // getName keeps only the last path component of the decoded name, so "a/b/report.pdf"
        // becomes "report.pdf".
        String name = new File(MailUtils.decodeMimeText(part.getFileName())).getName();
        String dir = FileUtils.getAvailableStorageCacheDir(part.getSize());
        if (dir == null) {
            throw new IOException("Not enough file space for download this attachment");
        }
        // The directory string is joined to the name with no separator added.
        File target = new File(dir + name);
        String baseDir = new File(dir).getCanonicalPath();
        // Both paths are compared in canonical form. This rejects a name like "..": its canonical
        // path is the parent of dir, so it lacks the dir prefix. A separator is appended so that a
        // sibling such as "/cache2" cannot pass as inside "/cache".
        if (!target.getCanonicalPath().startsWith(baseDir.endsWith(File.separator) ? baseDir : baseDir + File.separator)) {
            throw new IOException("Invalid attachment file name");
        }
        return FileUtils.copyStreamToFile(dir + name, part.getInputStream(), part.getSize(), listener);
    }

    /**
     * Searches depth-first for the first part whose MIME type matches type and returns its content
     * as a String. It returns null when no part matches. The loops stop at the first child that
     * yields text. For a message with plain and HTML alternatives, asking for "text/html" returns
     * the HTML child.
     */
    private String getBodyText(Part part, String type) throws IOException, MessagingException {
        // getContent needs the owning folder open. For a nested part, ensureFolderOpen climbs the
        // parent chain up to the Message.
        boolean opened = ensureFolderOpen(part);
        Logger.info(TAG, "::getBody Folder was opened? " + opened);
        String text = null;
        if (part.isMimeType(type)) {
            text = (String) part.getContent();
        } else if (part.isMimeType("multipart/alternative")) {
            // first alternative with the requested type wins
            Multipart mp = (Multipart) part.getContent();
            for (int i = 0; i < mp.getCount(); i++) {
                text = getBodyText(mp.getBodyPart(i), type);
                if (text != null) {
                    break;
                }
            }
        } else if (part.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) part.getContent();
            for (int i = 0; i < multipart.getCount(); i++) {
                text = getBodyText(multipart.getBodyPart(i), type);
                if (text != null) {
                    break;
                }
            }
        }
        return text;
    }

    /**
     * Reuses the already loaded messages that match the fresh ones and builds the others.
     *
     * @return list with the refreshed messages, most recent first
     */
    private ArrayList<EmailMessage> refreshMessages(MailAccount mailAccount,
                                                    Message[] freshMessages, List<EmailMessage> currMessages)
            throws IOException, MessagingException {
        // Matches each fresh message against the loaded ones by a case-insensitive key comparison,
        // scanning the whole loaded list each time.
        ArrayList<EmailMessage> newContent = new ArrayList<>();

        // freshMessages come in ascending folder number, so putting each one at the front leaves
        // the newest first.
        for (Message freshMessage : freshMessages) {
            EmailMessage emailMessage = null;
            String freshMessageKey = MailUtils.getMessageKey(freshMessage);
            for (EmailMessage currMessage : currMessages) {
                if (freshMessageKey.equalsIgnoreCase(currMessage.getMessageKey())) {
                    emailMessage = currMessage;
                    // the read/unread state may have changed since it was loaded
                    emailMessage.setUnread(!freshMessage.isSet(Flags.Flag.SEEN));
                    break;
                }
            }

            // Only unmatched messages are built, at MEDIUM level. Reused items keep whatever level
            // they were loaded at.
            if (emailMessage == null) {
                emailMessage = buildEmailItem(mailAccount, freshMessage, EmailMessage.DownloadLevel.MEDIUM);
            }
            // adding at the beginning the most recent
            newContent.add(0, emailMessage);
            // Reused messages also get their cache entry updated to the newly fetched Message
            // object.
            messageCache.put(MailUtils.getMessageKey(freshMessage), freshMessage);
        }
        return newContent;
    }

    /**
     * Connects if needed and returns the named folder. It returns null when neither a direct
     * lookup nor a listing finds an existing folder. It throws when the store is missing or the
     * connection fails.
     */
    private Folder openFolder(MailAccount mailAccount, String folderName) throws MessagingException {
        if (connect(mailAccount)) {
            Store store = mailAccount.getStore();
            if (store != null) {
                Folder folder = null;
                if (folderName != null) {
                    folder = store.getFolder(folderName);
                }
                if (folder == null || !folder.exists()) {
                    Folder[] folders = store.getDefaultFolder().list("*/" + folderName);
                    if (folders.length > 0) {
                        folder = folders[0];
                    }
                }
                return folder == null || !folder.exists() ? null : folder;
            }
            throw new MessagingException("Mail provider was not found!");
        }
        Logger.warning(TAG, "Error on connecting to email account to list emails");
        throw new MessagingException("Unable to connect to email account");
    }

    /**
     * Fills msg from message according to msg's download level. FULL has no break, so it runs into
     * MEDIUM and then default, and each level adds to the one below it. SIMPLIFIED stands apart:
     * it loads the attachment list but no body text, unread state or recipients.
     */
    private void loadDetails(EmailMessage msg, Message message) throws IOException, MessagingException {

        EmailManager emailManager = EmailManager.getInstance();

        EmailMessage.DownloadLevel level = msg.getDownloadLevel();
        // A null message is rejected before any field is set. This happens when fetchContent finds
        // no cached entry.
        if (message == null) {
            throw new MessagingException("Invalid null message");
        }
        switch (level) {
            case SIMPLIFIED:
                fillHeaders(msg, message);
                msg.setAttachments((ArrayList<AttachmentInfo>) emailManager.getAttachmentInfos(message));
                msg.setMessageKey(MailUtils.getMessageKey(message));
                break;
            // getAttachmentInfos always builds an ArrayList, so the casts in both branches hold.
            case FULL:
                msg.setAttachments((ArrayList<AttachmentInfo>) emailManager.getAttachmentInfos(message));
                msg.setBody(emailManager.getHtmlBody(message));
                // markAsRead leaves the folder closed. The MEDIUM steps below reopen it read-only
                // through getBodyText.
                emailManager.markAsRead(message);
            case MEDIUM:
                fillHeaders(msg, message);
                // A FULL item is always shown as read, because it was just flagged SEEN. A MEDIUM
                // item mirrors the server's SEEN flag.
                msg.setUnread(!message.isSet(Flags.Flag.SEEN) && level != EmailMessage.DownloadLevel.FULL);
                msg.setBodyText(emailManager.getBodyText(message, FileType.TXT.toString()));
                int attachmentQuantity;
                // MEDIUM items have no attachment list, so their count comes from
                // countAttachments, which only looks inside multipart/mixed messages. FULL items
                // reuse the size of the list just loaded.
                if (msg.getAttachments() == null) {
                    attachmentQuantity = emailManager.countAttachments(message);
                } else {
                    attachmentQuantity = msg.getAttachments().size();
                }
                msg.setHasAttachments(attachmentQuantity > 0);
                msg.setAttachmentCount(attachmentQuantity);
                msg.setRecipients(getAddressNames(message.getRecipients(Message.RecipientType.TO)));
            // Every level ends by setting the key that finds this Message in the cache again.
            default:
                msg.setMessageKey(MailUtils.getMessageKey(message));
                break;
        }
    }

    /**
     * Walks the top-level parts of a multipart message and adds inline parts that carry a content
     * ID to parts, as MimeAttachmentPart entries. A message that is not multipart adds nothing.
     */
    private void collectAttachments(@NonNull Message message, List<EmailContent.BodyPart2> parts)
            throws IOException, MessagingException {
        if (!message.getFolder().isOpen()) {
            message.getFolder().open(Folder.READ_ONLY);
        }
        Object o = message.getContent();
        if (o instanceof Multipart) {
            Multipart body = (Multipart) o;
            int quantityParts = body.getCount();
            for (int partCount = 0; partCount < quantityParts; partCount++) {
                MimeBodyPart part = (MimeBodyPart) body.getBodyPart(partCount);
                collectInlineParts(message, part, parts);
            }
        }
    }

    /**
     * Adds part when it has a content ID and an inline disposition; otherwise it recurses into
     * nested multiparts. Messaging, IO and cast failures inside a part are caught. That part and
     * its subtree are then skipped, while the caller's loop still visits its siblings.
     */
    private void collectInlineParts(@NonNull Message message, @NonNull MimeBodyPart part,
                                    List<EmailContent.BodyPart2> parts) {
        try {
            if (!StringUtils.isNullOrEmpty(part.getContentID()) && "inline".equalsIgnoreCase(part.getDisposition())) {
                MimeAttachmentPart mimeAttachmentPart = MimeAttachmentPart.create(message, part);
                // create may return null, and such a part is simply left out.
                if (mimeAttachmentPart != null) {
                    parts.add(mimeAttachmentPart);
                }
            } else if (part.isMimeType("multipart/*")) {
                Multipart mp = (Multipart) part.getContent();
                int count = mp.getCount();
                for (int i = 0; i < count; i++) {
                    collectInlineParts(message, (MimeBodyPart) mp.getBodyPart(i), parts);
                }
            }
        } catch (MessagingException | IOException | ClassCastException ex) {
        }
    }

    /**
     * Opens, read-only, the folder of the Message found by climbing part's parent chain, and
     * returns true once a Message is reached. A BodyPart climbs two steps, through its enclosing
     * Multipart to the Part that holds it. Other Part types return false without opening anything.
     */
    private boolean ensureFolderOpen(Part part) throws MessagingException {
        boolean wasOpened = false;
        Logger.info(TAG, "::openFolder Trying to open" + part.getClass());
        if (part instanceof Message) {
            Message message = (Message) part;
            if (!message.getFolder().isOpen()) {
                message.getFolder().open(Folder.READ_ONLY);
            }
            // The result is also true when the folder was already open.
            wasOpened = true;
        } else if (part instanceof Multipart) {
            Part parent = ((Multipart) part).getParent();
            wasOpened = ensureFolderOpen(parent);
        } else if (part instanceof BodyPart) {
            Multipart parent = ((BodyPart) part).getParent();
            Part parentParent = parent.getParent();
            wasOpened = ensureFolderOpen(parentParent);
        }
        return wasOpened;
    }

    private String[] getAddressNames(Address[] addresses) {
        if (addresses == null) {
            return new String[0];
        }
        ArrayList<String> names = new ArrayList<>();
        for (Address address : addresses) {
            String nameFull = address.toString();
            int indexPos = nameFull.indexOf("<");
            if (indexPos != -1) {
                nameFull = nameFull.substring(0, indexPos);
                nameFull = nameFull.trim();
            }
            names.add(nameFull);
        }
        return names.toArray(new String[names.size()]);
    }

    /**
     * Lists the decoded name and size of each top-level part that isSupportedAttachment accepts.
     * Nested attachments are not included, and a message that is not multipart gives an empty
     * list.
     */
    private List<AttachmentInfo> getAttachmentInfos(Message message) throws IOException, MessagingException {
        List<AttachmentInfo> result = new ArrayList<>();
        if (!message.getFolder().isOpen()) {
            message.getFolder().open(Folder.READ_ONLY);
        }
        Object o = message.getContent();
        if (o instanceof Multipart) {
            Multipart body = (Multipart) o;

            int quantityParts = body.getCount();
            for (int partCount = 0; partCount < quantityParts; partCount++) {

                BodyPart mp = body.getBodyPart(partCount);

                if (MailUtils.isSupportedAttachment(mp)) {
                    int size = mp.getSize();
                    String name = MailUtils.decodeMimeText(mp.getFileName());
                    result.add(new AttachmentInfo(name, size));
                }
            }
        }
        return result;
    }

    /**
     * Copies the subject, both dates and the first sender into msg, decoding MIME encoded words. A
     * message with no From address gets an empty sender.
     */
    private void fillHeaders(EmailMessage msg, Message message) throws IOException, MessagingException {
        msg.setSubject(MailUtils.decodeMimeText(message.getSubject()));
        msg.setSentDate(message.getReceivedDate());
        msg.setReceivedDate(message.getSentDate());

        Address[] from = message.getFrom();
        String firstFrom = from != null && from.length > 0 ? from[0].toString() : "";
        msg.setSender(MailUtils.decodeMimeText(firstFrom));
    }

    /**
     * Mark this message as read
     */
    private void markAsRead(Message message) throws MessagingException {
        // The folder must be closed before it can be reopened READ_WRITE. close(false) does not
        // expunge deleted messages.
        if (message.getFolder().isOpen()) {
            message.getFolder().close(false);
        }
        message.getFolder().open(Folder.READ_WRITE);
        message.setFlag(Flags.Flag.SEEN, true);
        // The folder is left closed; later readers reopen it read-only through their isOpen
        // checks.
        message.getFolder().close(false);

    }

    /**
     * Returns the first text/html part together with its inline parts. If the message has no HTML
     * part anywhere, it returns null and skips the inline scan.
     */
    private EmailContent getHtmlBody(Message message) throws IOException, MessagingException {
        String html = getBodyText(message, "text/html");
        if (html == null) {
            return null;
        }

        // Collect inline parts
        List<EmailContent.BodyPart2> bodyParts = new LinkedList<>();
        collectAttachments(message, bodyParts);
        return new EmailContent(html, bodyParts);
    }

    /**
     * Saves the named attachment and returns the file, or null when no top-level part matches. For
     * IMAP accounts the message must already be cached by an earlier listing. Gmail API messages
     * are handled by the loader.
     */
    public File downloadAttachment(Context context, EmailMessage emailMessage, String fileName,
                                   FileUtils.ProgressListener listener) throws IOException, MessagingException {
        if (emailMessage.getAccount() != EmailProvider.GMAIL_API) {
            Message message = getCachedMessage(emailMessage.getMessageKey());
            if (!message.getFolder().isOpen()) {
                message.getFolder().open(Folder.READ_ONLY);
            }
            Multipart part = (Multipart) message.getContent();
            int attCount = part.getCount();
            for (int i = 0; i < attCount; i++) {
                MimeBodyPart mp = (MimeBodyPart) part.getBodyPart(i);
                // A part must match both the decoded file name and the supported-type check. An
                // unsupported file with the requested name is never saved.
                if (fileName.equals(MailUtils.decodeMimeText(mp.getFileName())) && MailUtils.isSupportedAttachment(mp)) {
                    return saveAttachment(mp, listener);
                }
            }
            return null; // attachment not found
        } else {
            return gmailHelper.downloadAttachment(context, emailMessage, fileName, listener);
        }
    }

    /**
     * For IMAP, lists every folder at any depth that can hold messages, with its name, full name
     * and message count. Gmail accounts get their labels from the loader.
     */
    public List<Credentials> listFolders(MailAccount mailAccount) throws IOException, MessagingException {
        if (mailAccount instanceof GmailAccount) {
            return gmailHelper.listLabels((GmailAccount) mailAccount);
        } else {
            List<Credentials> filters = new ArrayList<>();
            if (connect(mailAccount)) {
                Store store = mailAccount.getStore();
                if (store != null) {
                    // In this way we found folders and subfolders
                    Folder[] folders = store.getDefaultFolder().list("*");
                    // Only show those that hold messages
                    for (Folder folder : folders) {
                        // getType returns a bit mask. Folders that only hold subfolders lack
                        // HOLDS_MESSAGES and are left out.
                        if ((folder.getType() & Folder.HOLDS_MESSAGES) > 0) {
                            filters.add(new Credentials(folder.getName(),
                                    folder.getFullName(),
                                    folder.getMessageCount()));
                        }
                    }
                } else {
                    throw new MessagingException("Mail provider was not found!");
                }
            } else {
                Logger.warning(TAG, "Error on connecting to email account to list emails");
                throw new MessagingException("Unable to connect to email account");
            }
            return filters;
        }
    }

    public List<EmailMessage> listEmails(MailAccount mailAccount, String folderName, EmailMessage.DownloadLevel level,
                                         int maxItems) throws IOException, MessagingException {
        // Starts at position 0 with a fresh NONE total, so the folder size is read now and the
        // newest maxItems messages are returned.
        return listEmailsInRange(mailAccount, folderName, level, 0, maxItems, new AtomicInteger(NONE));
    }

    /**
     * List folder messages from a particular range.
     */
    public List<EmailMessage> listEmailsInRange(MailAccount mailAccount, String folderName, EmailMessage.DownloadLevel level,
                                                int position, int maxItems, AtomicInteger total)
            throws IOException, MessagingException {
        // Returns up to maxItems messages, newest first, after skipping the position newest ones.
        // IMAP numbers run from 1, the oldest, to the message count, the newest. total carries the
        // folder size from one page call to the next.
        List<EmailMessage> newMessages;
        if (mailAccount instanceof GmailAccount) {
            newMessages = gmailHelper.fetchMessages(
                    (GmailAccount) mailAccount, folderName, level, position, maxItems);
        } else {
            // Connect to mailAccount and list messages
            newMessages = new ArrayList<>();
            Folder folder = openFolder(mailAccount, folderName);

            // A folder that does not exist gives an empty list rather than an exception.
            if (folder == null) {
                // folder does not exist
                return newMessages;
            }
            if (!folder.isOpen()) {
                folder.open(Folder.READ_ONLY);
            }
            int allMessagesNumber = folder.getMessageCount();

            // Updating quantity of messages
            if (total.get() == NONE) {
                // The first call records the folder size. If a later call finds a stored total
                // below the current size, it keeps using the stored total. With a total of 100 and
                // 103 messages now present, pages still begin at the same messages, because the
                // new ones are numbered 101 to 103.
                total.set(allMessagesNumber);
            } else if (total.get() < allMessagesNumber) {
                // if the folder got new messages we go with the quantity already listed so that positions keep
                // pointing to the same messages.
                allMessagesNumber = total.get();
            }
            // Example: 100 messages, position 20 and maxItems 20 give index 80 and the range 61 to
            // 80. Position 90 gives index 10, and the range is clamped to 1 to 10. Position 100 or
            // more gives nothing.
            int index = allMessagesNumber - position;
            if (index >= 1) {
                Message[] messages = folder.getMessages(
                        index - maxItems + 1 < 1 ? 1 : index - maxItems + 1, index);
                // Use a suitable FetchProfile
                FetchProfile profile = new FetchProfile();
                profile.add(IMAPFolder.FetchProfileItem.CONTENT_INFO);
                profile.add(IMAPFolder.FetchProfileItem.FLAGS);
                // We need this to parse all information about a message
                profile.add(IMAPFolder.FetchProfileItem.ENVELOPE);
                // One fetch prefetches content info, flags and envelope for the whole slice, so
                // buildEmailItem does not fetch headers message by message.
                folder.fetch(messages, profile);
                for (Message message : messages) {
                    // Each message is cached so that downloadAttachment and fetchContent can find
                    // it. Adding each item at the front turns the ascending slice into
                    // newest-first.
                    messageCache.put(MailUtils.getMessageKey(message), message);
                    newMessages.add(0, buildEmailItem(mailAccount, message, level));
                }
            }
        }
        return newMessages;
    }

    /**
     * List new messages since last time.
     *
     * @param oldMessages already loaded messages
     * @param total Of messages from e-mail account
     * @return Newly received messages.
     */
    public List<EmailMessage> refreshEmails(MailAccount mailAccount, String folderName,
                                            List<EmailMessage> oldMessages, AtomicInteger total)
            throws IOException, MessagingException {
        // Re-reads the newest window of the folder, as many messages as oldMessages holds, and
        // returns it newest first, reusing old items whose keys match. total is set to the current
        // folder size. Example: with 100 old items and 105 messages on the server, numbers 6 to
        // 105 are fetched, and those without a matching key are built new.
        List<EmailMessage> result;
        if (mailAccount instanceof GmailAccount) {
            result = gmailHelper.refreshMessages((GmailAccount) mailAccount, folderName, oldMessages);
        } else {
            // Connect to mailAccount to check new messages
            Folder folder = openFolder(mailAccount, folderName);

            if (folder == null) {
                // folder does not exist
                return new ArrayList<>();
            }

            int quantityOldMessages = oldMessages.size();

            if (!folder.isOpen()) {
                folder.open(Folder.READ_ONLY);
            }

            int allMessagesNumber = folder.getMessageCount();

            int index = allMessagesNumber - quantityOldMessages;
            // If oldMessages holds as many items as the folder or more, the start clamps to 1 and
            // the whole folder is read.
            Message newMessagesL[] = folder.getMessages(index + 1 < 1 ? 1 : index + 1, allMessagesNumber);
            FetchProfile profile = new FetchProfile();
            // This prefetch has no CONTENT_INFO, unlike the one in listEmailsInRange.
            profile.add(IMAPFolder.FetchProfileItem.ENVELOPE);
            profile.add(IMAPFolder.FetchProfileItem.FLAGS);
            folder.fetch(newMessagesL, profile);
            total.set(allMessagesNumber);
            result = refreshMessages(mailAccount, newMessagesL, oldMessages);
        }

        return result;
    }

    /**
     * Returns null for a key that was never listed.
     */
    public Message getCachedMessage(String key) {
        return messageCache.get(key);
    }

    /**
     * Loads fuller content for email at its own download level. For IMAP the message must be
     * cached; otherwise loadDetails throws.
     */
    void fetchContent(EmailMessage email) throws IOException, MessagingException {
        if (email.getAccount() == EmailProvider.GMAIL_API) {
            gmailHelper.loadMessage(email);
        } else {
            Message msg = getCachedMessage(email.getMessageKey());
            loadDetails(email, msg);
        }
    }

    /**
     * Connects the store only when it is not already connected, and reports whether it is
     * connected afterwards. A null store returns false rather than throwing; a null account
     * throws.
     */
    public boolean connect(MailAccount mailAccount) throws MessagingException {
        if (mailAccount == null) {
            throw new MessagingException("Invalid email account");
        }
        Store store = mailAccount.getStore();
        if (store != null && !store.isConnected()) {
            try {
                store.connect(mailAccount.getHost(), Integer.parseInt(mailAccount.getPort()),
                        mailAccount.getUsername(), mailAccount.getPassword());
            } catch (NumberFormatException nfe) {
                // The port is kept as text, so a non-numeric value comes out as a
                // MessagingException.
                throw new MessagingException("Invalid port number");
            }
        }
        return store != null && store.isConnected();
    }
}
