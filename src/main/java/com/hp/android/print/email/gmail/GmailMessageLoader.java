/*
 * Reads Gmail messages, labels and attachments through the Gmail API and maps them onto
 * EmailMessage objects. fetchMessages pages through a label's message ids, caches them on the
 * account, and keeps the full Message objects it downloaded in messagesById. createMessage and
 * populateMessage then fill each EmailMessage, using that cache when they can. How much is filled
 * depends on the download level. FULL adds the HTML body with inline parts and marks the message
 * read on the server. downloadAttachment separately streams one attachment's decoded bytes into a
 * cache file.
 */
package com.hp.android.print.email.gmail;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Base64InputStream;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.Label;
import com.google.api.services.gmail.model.ListLabelsResponse;
import com.google.api.services.gmail.model.ListMessagesResponse;
import com.google.api.services.gmail.model.Message;
import com.google.api.services.gmail.model.MessagePart;
import com.google.api.services.gmail.model.MessagePartBody;
import com.google.api.services.gmail.model.MessagePartHeader;
import com.google.api.services.gmail.model.ModifyMessageRequest;
import com.hp.android.print.email.EmailProvider;
import com.hp.android.print.email.GmailAuthHelper;
import com.hp.android.print.utils.FileType;
import com.hp.android.print.utils.FileUtils;
import com.hp.android.print.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

class GmailMessageLoader {
    private static final String TAG = GmailMessageLoader.class.getSimpleName();

    // Date formats of the "Received" header
    private static final DateFormat DATE_FORMAT_WITH_ZONE =
            new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss ZZZZZ (zzz)", Locale.ROOT);
    /**
     * Fallback for values without the trailing parenthesised zone name.
     */
    private static final DateFormat DATE_FORMAT =
            new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss ZZZZZ", Locale.ROOT);
    /**
     * Number of messages refreshMessages reloads from the start of a label.
     */
    private static final int PAGE_SIZE = 10;

    /**
     * Full messages downloaded by the latest fetchMessages call, keyed by message id. The map is
     * cleared at the start of each call, so it holds only ids newly listed by that call.
     */
    private final HashMap<String, Message> messagesById = new HashMap<>();

    /**
     * The folder argument carries a message id here; populateMessage uses it as the cache key and
     * request id.
     */
    private EmailMessage createMessage(GmailAccount account, String folder,
                                       EmailMessage.DownloadLevel downloadLevel) throws IOException {
        EmailMessage result = new EmailMessage(downloadLevel, EmailProvider.GMAIL_API);
        result.setAccountName(account.getUsername());
        populateMessage(account.getService(), result, folder);
        return result;
    }

    private EmailContent buildBody(
            Gmail service, @NonNull Message message, String userId) {
        // Without an HTML part there is no EmailContent at all, even if the message has inline
        // parts.
        String text = findBodyText(message, "text/html");

        EmailContent result;
        if (TextUtils.isEmpty(text)) {
            result = null;
        } else {
            LinkedList<EmailContent.BodyPart2> resultAttachments =
                    new LinkedList<>();

            collectMessageParts(service, message, userId, resultAttachments);

            result = new EmailContent(text, resultAttachments);
        }

        return result;
    }

    private String findBodyText(Message message, String contentType) {
        MessagePart payload = message.getPayload();
        return payload != null ? findTextInPart(payload, contentType) : null;
    }

    /**
     * Decodes the body with the platform default charset; missing or empty data, or any failure,
     * gives null.
     */
    private static String decodePartText(MessagePart part) {
        String result = null;
        try {
            byte[] data = part.getBody().decodeData();
            if (data != null && data.length > 0) {
                result = new String(data);
            }
        } catch (Exception e) {
            // Just return null
        }
        return result;
    }

    /**
     * Depth-first search. A part matches by prefix, so a type with parameters still matches.
     * Multipart parts are searched child by child until one yields text. Example:
     * multipart/alternative with text/plain then text/html returns the second child's text for
     * text/html.
     */
    private String findTextInPart(@NonNull MessagePart messagePart, String contentType) {
        String text = null;
        String mimeType = messagePart.getMimeType();
        if (!TextUtils.isEmpty(mimeType) && mimeType.startsWith(contentType)) {
            text = decodePartText(messagePart);

        } else if (!TextUtils.isEmpty(mimeType) && mimeType.startsWith("multipart/")) {
            List<MessagePart> parts = messagePart.getParts();
            if (parts != null) {
                for (MessagePart part : parts) {
                    text = findTextInPart(part, contentType);
                    if (text != null) {
                        break;
                    }
                }
            }
        }
        return text;
    }

    /**
     * For each loaded message, substitutes the caller's message whose message key is the same
     * id. The substitute gets the unread flag from the UNREAD label.
     */
    private ArrayList<EmailMessage> mergeUnreadState(List<EmailMessage> messages,
                                                     List<EmailMessage> currMessages) {
        ArrayList<EmailMessage> result = new ArrayList<>();
        for (EmailMessage message : messages) {
            String id = message.getMessageKey();
            Message src = messagesById.get(id);
            EmailMessage match = null;
            for (EmailMessage currMessage : currMessages) {
                // src is non-null only for ids downloaded by the latest fetchMessages call; other
                // messages keep their new instance rather than the caller's.
                if (src != null && id.equalsIgnoreCase(currMessage.getMessageKey())) {
                    match = currMessage;
                    match.setUnread(isUnread(src));
                    break;
                }
            }

            if (match != null) {
                message = match;
            }

            result.add(message);
        }

        return result;
    }

    /**
     * A ParseException from the fallback format reaches the caller.
     */
    private static Date parseDate(String value) throws ParseException {
        Date date;

        try {
            date = DATE_FORMAT_WITH_ZONE.parse(value);

        } catch (Exception e) {
            date = DATE_FORMAT.parse(value);
        }

        return date;
    }

    /**
     * Only direct children of the payload are examined. A part is listed when its decoded file
     * name maps to a known MIME type, and the undecoded name is what is stored. Any failure, such
     * as a missing body or size, silently drops that part.
     */
    private List<AttachmentInfo> getAttachments(Message userMessage) {
        List<AttachmentInfo> result = new ArrayList<>();
        List<MessagePart> parts = userMessage.getPayload() != null && userMessage.getPayload().getParts() != null
                ? userMessage.getPayload().getParts()
                : null;
        if (parts != null) {
            for (MessagePart attachmentPart : parts) {
                String fileName = attachmentPart.getFilename();
                if (!TextUtils.isEmpty(fileName)) {
                    try {
                        String mimeType = FileType.mimeTypeOfFile(MailUtils.decodeMimeText(fileName));
                        if (mimeType != null) {
                            result.add(
                                    new AttachmentRef(
                                            attachmentPart.getBody().getAttachmentId(),
                                            fileName,
                                            attachmentPart.getBody().getSize().intValue()));
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
        }
        return result;
    }

    /**
     * Changes labels on the server only; src keeps its old label list.
     */
    private void markAsRead(Gmail service, Message src) throws IOException {
        ModifyMessageRequest request = new ModifyMessageRequest();
        if (request.getRemoveLabelIds() == null) {
            request.setRemoveLabelIds(new ArrayList<String>());
        }
        request.getRemoveLabelIds().add("UNREAD");

        service.users().messages().modify("me", src.getId(), request).execute();
    }

    private void collectMessageParts(Gmail service, @NonNull Message message,
                                     String userId, @NonNull List<EmailContent.BodyPart2> resultAttachments) {
        MessagePart rootPart = message.getPayload();
        List<MessagePart> parts = rootPart != null ? rootPart.getParts() : null;
        if (parts != null) {
            for (MessagePart part : parts) {
                collectPart(service, part, userId, resultAttachments);
            }
        }
    }

    /**
     * Recurses through multipart containers and checks each leaf for a Content-Id header, a
     * Content-Type header and a non-empty attachment id. A leaf with all three becomes an
     * ApiBodyPart, and only the first header of each name counts. The attachment request is built
     * here but runs only when the part's stream is opened. A failure while building it drops the
     * part.
     */
    private void collectPart(Gmail service, @NonNull MessagePart part,
                             String userId, @NonNull List<EmailContent.BodyPart2> resultAttachments) {
        String contentId = null;
        String contentType = null;
        String contentEncoding = null;

        String mimeType = part.getMimeType();
        if (TextUtils.isEmpty(mimeType) || !mimeType.startsWith("multipart/")) {
            List<MessagePartHeader> headers = part.getHeaders();
            if (headers != null) {
                for (MessagePartHeader header : headers) {
                    String name = header.getName();
                    String value = header.getValue();
                    if (TextUtils.isEmpty(name) || TextUtils.isEmpty(value)) {
                        // Just ignore
                        continue;
                    }

                    if (contentId == null && name.equalsIgnoreCase("Content-Id")) {
                        contentId = value;

                    } else if (contentType == null && name.equalsIgnoreCase("Content-Type")) {
                        contentType = value;

                    } else if (contentEncoding == null
                            && name.equalsIgnoreCase("Content-Transfer-Encoding")) {
                        contentEncoding = value;
                    }
                }

                if (contentId != null && contentType != null) {
                    MessagePartBody partBody = part.getBody();
                    String attachmentId = partBody != null ? partBody.getAttachmentId() : null;
                    if (!TextUtils.isEmpty(attachmentId)) {
                        try {
                            Gmail.Users.Messages.Attachments.Get attachmentRequest =
                                    service.users().messages().attachments().get("me", userId, attachmentId);
                            resultAttachments.add(
                                    ApiBodyPart.create(
                                            contentId, contentType, contentEncoding, attachmentRequest));
                        } catch (Throwable e) {
                            // just leave the part out
                        }
                    }
                }
            }

        } else {
            List<MessagePart> parts = part.getParts();
            if (parts != null) {
                for (MessagePart childPart : parts) {
                    collectPart(service, childPart, userId, resultAttachments);
                }
            }
        }
    }

    /**
     * Uses the cached Message when fetchMessages loaded this id and otherwise downloads it, which
     * needs a service. The switch relies on fall-through: FULL also runs the MEDIUM steps, and
     * both end in the default branch that sets the message key.
     */
    private void populateMessage(Gmail service, EmailMessage userMessage, String folder)
            throws IOException {
        if (folder == null) {
            throw new IOException("Invalid message Id");
        }

        Message src = messagesById.get(folder);
        if (src == null) {
            if (service == null) {
                throw new IOException("Can't load message");
            }

            src = service.users().messages().get("me", folder).execute();
        }

        EmailMessage.DownloadLevel downloadLevel = userMessage.getDownloadLevel();

        switch (downloadLevel) {
            case SIMPLIFIED:
                // Set what you can
                applyHeaders(userMessage, src);

                userMessage.setAttachments((ArrayList<AttachmentInfo>) getAttachments(src));
                userMessage.setMessageKey(src.getId());
                break;

            case FULL:
                if (service != null) {
                    // Removes the UNREAD label before the body is built.
                    markAsRead(service, src);
                }

                userMessage.setBody(buildBody(service, src, src.getId()));

                // Do not break
            case MEDIUM:
                // For MEDIUM:

                applyHeaders(userMessage, src);

                userMessage.setAttachments((ArrayList<AttachmentInfo>) getAttachments(src));
                // src still carries the labels from before markAsRead, so FULL forces unread to
                // false here.
                userMessage.setUnread(isUnread(src) && downloadLevel != EmailMessage.DownloadLevel.FULL);
                userMessage.setBodyText(findPlainText(src));

                // Counts the listed file attachments, not the inline parts collected for the body.
                int size = userMessage.getAttachments().size();

                userMessage.setHasAttachments(size > 0);
                userMessage.setAttachmentCount(size);

                // fall through to set message key:

            default: // Just in case
                userMessage.setMessageKey(src.getId());
                break;
        }
    }

    /**
     * The sent date comes from the first Received header whose text after the first semicolon
     * parses, while no sent date is set. Failures are logged and the next Received header is
     * tried. Without one, the sent date falls back to the received date from Gmail's internal date
     * in epoch milliseconds. The To header is kept whole as a single recipient string.
     */
    private void applyHeaders(EmailMessage result, Message src) {
        if (src.getPayload() != null && src.getPayload().getHeaders() != null) {
            List<MessagePartHeader> headers = src.getPayload().getHeaders();
            for (MessagePartHeader header : headers) {
                switch (header.getName()) {
                    case "Received":
                        if (result.getSentDate() == null) {
                            try {
                                String[] parts = header.getValue().split(";");
                                if (parts.length > 1) {
                                    Date sentDate = parseDate(parts[1].trim());
                                    result.setSentDate(sentDate);
                                }
                            } catch (Exception e) {
                                Logger.warning(TAG, e.getMessage(), e);
                            }
                        }
                        break;

                    case "Subject":
                        result.setSubject(header.getValue());
                        break;

                    case "From":
                        result.setSender(header.getValue());
                        break;

                    case "To":
                        result.setRecipients(new String[] { header.getValue() });
                        break;
                }
            }
        }

        Long date = src.getInternalDate();
        if (date != null) {
            result.setReceivedDate(new Date(date.longValue()));
        }

        if (result.getSentDate() == null) {
            result.setSentDate(result.getReceivedDate());
        }
    }

    private boolean isUnread(Message src) {
        boolean unread;
        List<String> messageLabels = src.getLabelIds();
        if (messageLabels != null && messageLabels.contains("UNREAD")) {
            unread = true;

        } else {
            unread = false;
        }
        return unread;
    }

    private String findPlainText(Message userMessage) {
        return findBodyText(userMessage, "text/plain");
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved. A separator is
     * appended to the base, so /cache/ab2/x does not count as inside /cache/ab.
     */
    private static boolean isInsideDir(String baseDir, File file) throws IOException {
        String base = new File(baseDir).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return file.getCanonicalPath().startsWith(prefix);
    }

    /**
     * Builds a service for the message's account and looks up the first listed attachment with
     * exactly this file name; returns null when none matches. The declared size picks a cache
     * directory with enough room. The file name is rejected if it resolves outside that directory.
     * The data is base64url-decoded while it is copied to the file.
     */
    File downloadAttachment(Context context, EmailMessage message, String fileName,
                            FileUtils.ProgressListener progressListener) throws IOException {
        GoogleAccountCredential credentials = GmailAuthHelper.createCredential(context);

        Gmail service =
                GmailAuthHelper.buildGmailService(credentials.setSelectedAccountName(message.getAccountName()));

        String attachmentId = null;
        List<AttachmentInfo> attachments = message.getAttachments();
        for (AttachmentInfo attachmentInfo : attachments) {
            if (fileName.equals(attachmentInfo.getFileName())) {
                AttachmentRef attachmentRef = (AttachmentRef) attachmentInfo;
                attachmentId = attachmentRef.getAttachmentId();
                break;
            }
        }

        File result;
        if (attachmentId == null) {
            result = null;

        } else {
            Gmail.Users.Messages.Attachments.Get attachmentRequest = service.users().messages().attachments().get(
                    "me", message.getMessageKey(), attachmentId);
            AttachmentDataStream is = new AttachmentDataStream(
                    attachmentRequest.executeAsInputStream());
            // is.size is -1 when the response had no usable size key before the data key.
            String targetDir = FileUtils.getAvailableStorageCacheDir(is.size);
            if (targetDir == null) {
                throw new IOException("Not enouth file space for download this attachment");
            }

            File targetFile = new File(targetDir, fileName);
            if (!isInsideDir(targetDir, targetFile)) {
                is.close();
                throw new IOException("Invalid attachment file name");
            }

            Base64InputStream src = new Base64InputStream(is, Base64.URL_SAFE | Base64.NO_WRAP);
            result = FileUtils.copyStreamToFile(
                    targetFile.getAbsolutePath(), src, is.size, progressListener);
        }

        return result;
    }

    /**
     * Makes one list request, then one get request per label to read its message total. On any
     * failure, an account without a name yields AuthFailedException; otherwise the error is
     * rethrown.
     */
    List<Credentials> listLabels(GmailAccount account)
            throws GmailAccount.AuthFailedException, IOException {
        Gmail service = account.getService();
        List<Credentials> result;
        try {
            ListLabelsResponse labels = service.users().labels().list("me").execute();
            result = new ArrayList<>();

            for (Label label : labels.getLabels()) {
                Label labelDetails =
                        service.users().labels().get("me", label.getId()).execute();
                result.add(
                        new GmailLabel(label.getId(), label.getName(), labelDetails.getMessagesTotal()));
            }

        } catch (Exception e) {
            if (account.getAccountName() == null) {
                throw new GmailAccount.AuthFailedException();
            }

            throw e;
        }
        return result;
    }

    /**
     * Returns entries offset to offset + limit - 1 of the label's listing, fewer if the label runs
     * out. Listing runs under the lock on the account's id map. Example: with 10 ids cached,
     * offset 10 and limit 10, one list call with the stored token asks for 10 more. Each new id's
     * full message is downloaded, and ids 10 to 19 become EmailMessages.
     */
    List<EmailMessage> fetchMessages(GmailAccount account, String folder,
                                     EmailMessage.DownloadLevel downloadLevel, int offset, int limit)
            throws GmailAccount.AuthFailedException, IOException {
        EmailMessage userMessage;
        if (account.getAccountName() == null) {
            throw new GmailAccount.AuthFailedException("No Selected Account");
        }

        Gmail service = account.getService();
        int needLens = offset + limit;
        ArrayList<EmailMessage> result = new ArrayList<>();

        synchronized (account.messageIdsByQuery) {
            ArrayList<String> messageIds = account.messageIdsByQuery.get(folder);
            if (messageIds == null) {
                messageIds = new ArrayList<>();
                account.messageIdsByQuery.put(folder, messageIds);
            }

            messagesById.clear();

            // Each pass asks only for the missing count, and ids already held are skipped.
            while (messageIds.size() < needLens) {
                ListMessagesResponse messageList =
                        service.users().messages().list("me")
                                .setMaxResults(Long.valueOf(needLens - messageIds.size()))
                                .setLabelIds(Collections.singletonList(folder))
                                .setPageToken(account.pageTokens.get(folder))
                                .execute();
                // An empty page ends listing without touching the stored token.
                if (messageList.getMessages() == null) {
                    break;
                }

                for (Message message : messageList.getMessages()) {
                    if (!messageIds.contains(message.getId())) {
                        messageIds.add(message.getId());

                        Message fullMessage =
                                service.users().messages().get("me", message.getId()).execute();
                        messagesById.put(fullMessage.getId(), fullMessage);
                    }
                }

                String nextPageToken = messageList.getNextPageToken();
                // A null token is stored too, so the next call's listing starts again from the
                // first page.
                account.pageTokens.put(folder, nextPageToken);

                if (nextPageToken == null) {
                    break;
                }
            }

            int lens = Math.min(messageIds.size(), needLens);
            for (int i = offset; i < lens; i++) {
                // Ids listed in earlier calls are not in messagesById, so populateMessage
                // downloads them again.
                userMessage = createMessage(account, messageIds.get(i), downloadLevel);
                result.add(userMessage);
            }
        }

        return result;
    }

    /**
     * Reloads the first PAGE_SIZE messages at MEDIUM, then swaps in the caller's matching
     * instances with updated unread flags.
     */
    List<EmailMessage> refreshMessages(
            GmailAccount account, String folder, List<EmailMessage> messages)
            throws GmailAccount.AuthFailedException, IOException {
        return mergeUnreadState(fetchMessages(account, folder,
                EmailMessage.DownloadLevel.MEDIUM, 0, PAGE_SIZE), messages);
    }

    /**
     * Fills the message at its own download level, using messagesById if the latest fetchMessages
     * call loaded this id.
     */
    void loadMessage(@NonNull EmailMessage userMessage)
            throws IOException {
        Gmail service =
                GmailAuthHelper.buildGmailServiceForAccount(userMessage.getAccountName());
        populateMessage(service, userMessage, userMessage.getMessageKey());
    }
}
