/*
 * Stand-in for the Gmail API (a remote service that can't be had here). One HTTP server on the loopback
 * interface keeps mailboxes in memory and answers the calls the app's Gmail client (the served
 * google-api-services-gmail library) makes under "gmail/v1/users/": the profile, the labels and each
 * label's message count, the message list (newest first, in pages with page tokens, filtered by label),
 * one message with its MIME parts, label changes, and attachment data. Mail is handed in as MIME
 * messages with deliver(), which files each under INBOX and UNREAD and keeps its attachments' bytes
 * under attachment ids. The caller's mailbox is read from the bearer token the sign-in stand-in
 * (com.google.android.gms.auth.GoogleAuthUtil) hands out. The app reaches the server through its
 * GMAIL_API_URL setting (src/main/assets/default.properties).
 */
package com.hp.eprint.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;

public class GmailApiStandIn {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String TOKEN_PREFIX = "standin:";
    private static final String INBOX = "INBOX";
    private static final String UNREAD = "UNREAD";

    private final HttpServer server;
    private final Map<String, Mailbox> mailboxes = new LinkedHashMap<String, Mailbox>();
    private int nextId = 1;

    private static final class Mailbox {
        final String address;
        /** Newest first. */
        final List<StoredMessage> messages = new ArrayList<StoredMessage>();

        Mailbox(String address) {
            this.address = address;
        }
    }

    private static final class StoredMessage {
        String id;
        long internalDate;
        int size;
        String snippet;
        JsonObject payload;
        final Set<String> labels = new LinkedHashSet<String>();
        final Map<String, byte[]> attachments = new LinkedHashMap<String, byte[]>();
    }

    private static final class Reply {
        final int status;
        final JsonObject body;

        Reply(int status, JsonObject body) {
            this.status = status;
            this.body = body;
        }
    }

    /** Listens on the given port of the loopback interface (0 picks a free one). */
    public GmailApiStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/gmail/v1/users/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Reply reply;
                try {
                    InputStream in = exchange.getRequestBody();
                    // the client may send its JSON compressed
                    if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                        in = new GZIPInputStream(in);
                    }
                    byte[] body = readAll(in);
                    reply = answer(exchange, body);
                } catch (Exception e) {
                    reply = error(500, String.valueOf(e));
                }
                byte[] out = reply.body.toString().getBytes(UTF8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
                exchange.sendResponseHeaders(reply.status, out.length);
                OutputStream os = exchange.getResponseBody();
                os.write(out);
                os.close();
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Root URL of the API, as the Gmail client's builder takes it. */
    public String getRootUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /** Opens an empty mailbox for the address. */
    public synchronized void addAccount(String address) {
        mailbox(address, true);
    }

    /**
     * Files a copy of the MIME message in the address's mailbox under INBOX and UNREAD, newest first;
     * returns its message id.
     */
    public synchronized String deliver(String address, MimeMessage message) throws MessagingException, IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        message.writeTo(raw);
        MimeMessage copy = new MimeMessage(Session.getInstance(new Properties()),
                new ByteArrayInputStream(raw.toByteArray()));

        StoredMessage stored = new StoredMessage();
        stored.id = Long.toHexString(0x1000 + nextId++);
        Date sent = copy.getSentDate();
        // The time comes from the message's Date header, or the current time when it has none.
        // Gmail instead generally sets internalDate for normally received mail to when it accepted
        // the message.
        stored.internalDate = sent != null ? sent.getTime() : System.currentTimeMillis();
        stored.size = raw.size();
        stored.labels.add(INBOX);
        stored.labels.add(UNREAD);
        stored.payload = part(copy, "", stored);
        // Messages are kept, and later listed, in delivery order with the newest delivery first,
        // whatever their dates. Gmail orders a mailbox by internalDate.
        mailbox(address, true).messages.add(0, stored);
        return stored.id;
    }

    /** The labels a message carries now, or null when there is no such message. */
    public synchronized Set<String> labelsOf(String address, String messageId) {
        StoredMessage message = find(mailbox(address, false), messageId);
        return message == null ? null : new LinkedHashSet<String>(message.labels);
    }

    private Mailbox mailbox(String address, boolean create) {
        String key = address.toLowerCase(Locale.US);
        Mailbox mailbox = mailboxes.get(key);
        if (mailbox == null && create) {
            mailbox = new Mailbox(address);
            mailboxes.put(key, mailbox);
        }
        return mailbox;
    }

    private static StoredMessage find(Mailbox mailbox, String id) {
        if (mailbox != null) {
            for (StoredMessage message : mailbox.messages) {
                if (message.id.equals(id)) {
                    return message;
                }
            }
        }
        return null;
    }

    /** One MIME part as the API describes it: leaf text inline, named parts behind an attachment id. */
    private JsonObject part(Part part, String partId, StoredMessage stored) throws MessagingException, IOException {
        JsonObject json = new JsonObject();
        json.addProperty("partId", partId);
        json.addProperty("mimeType", new ContentType(part.getContentType()).getBaseType().toLowerCase(Locale.US));
        String fileName = part.getFileName();
        json.addProperty("filename", fileName != null ? fileName : "");
        JsonArray headers = new JsonArray();
        for (Enumeration<?> e = part.getAllHeaders(); e.hasMoreElements(); ) {
            Header header = (Header) e.nextElement();
            JsonObject h = new JsonObject();
            h.addProperty("name", header.getName());
            h.addProperty("value", header.getValue());
            headers.add(h);
        }
        json.add("headers", headers);
        JsonObject body = new JsonObject();
        if (part.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) part.getContent();
            JsonArray parts = new JsonArray();
            for (int i = 0; i < multipart.getCount(); i++) {
                parts.add(part(multipart.getBodyPart(i), partId.isEmpty() ? String.valueOf(i) : partId + "." + i, stored));
            }
            json.add("parts", parts);
            body.addProperty("size", 0);
        } else {
            byte[] data = readAll(part.getInputStream());
            body.addProperty("size", data.length);
            if (fileName != null && !fileName.isEmpty()) {
                String attachmentId = stored.id + "-att" + (stored.attachments.size() + 1);
                stored.attachments.put(attachmentId, data);
                body.addProperty("attachmentId", attachmentId);
            } else {
                body.addProperty("data", Base64.getUrlEncoder().encodeToString(data));
                if (stored.snippet == null && part.isMimeType("text/plain")) {
                    String text = new String(data, UTF8).trim();
                    stored.snippet = text.length() > 100 ? text.substring(0, 100) : text;
                }
            }
        }
        json.add("body", body);
        return json;
    }

    private synchronized Reply answer(HttpExchange exchange, byte[] requestBody) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath().substring("/gmail/v1/users/".length());
        Map<String, List<String>> query = query(exchange.getRequestURI().getRawQuery());

        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String token = authorization != null && authorization.startsWith("Bearer ")
                ? authorization.substring("Bearer ".length()) : null;
        // The mailbox address is read straight from the token's text after the prefix, and only
        // mailboxes that already exist are accepted. Gmail validates an OAuth access token instead
        // of reading an address out of it.
        Mailbox mailbox = token != null && token.startsWith(TOKEN_PREFIX)
                ? mailbox(token.substring(TOKEN_PREFIX.length()), false) : null;
        if (mailbox == null) {
            return error(401, "Invalid Credentials");
        }

        String[] segments = path.split("/");
        String userId = URLDecoder.decode(segments[0], "UTF-8");
        if (!userId.equals("me") && !userId.equalsIgnoreCase(mailbox.address)) {
            return error(403, "Delegation denied for " + mailbox.address);
        }
        if (segments.length == 2 && segments[1].equals("profile") && method.equals("GET")) {
            JsonObject profile = new JsonObject();
            profile.addProperty("emailAddress", mailbox.address);
            profile.addProperty("messagesTotal", mailbox.messages.size());
            // Each message is its own thread here (threadId is always the message id), so the
            // thread count always equals the message count. Gmail groups related messages into
            // threads.
            profile.addProperty("threadsTotal", mailbox.messages.size());
            return new Reply(200, profile);
        }
        if (segments.length >= 2 && segments[1].equals("labels") && method.equals("GET")) {
            return segments.length == 2 ? new Reply(200, labels(mailbox))
                    : label(mailbox, URLDecoder.decode(segments[2], "UTF-8"));
        }
        if (segments.length >= 2 && segments[1].equals("messages")) {
            if (segments.length == 2 && method.equals("GET")) {
                return new Reply(200, list(mailbox, query));
            }
            StoredMessage message = find(mailbox, URLDecoder.decode(segments[2], "UTF-8"));
            if (message == null) {
                return error(404, "Requested entity was not found.");
            }
            if (segments.length == 3 && method.equals("GET")) {
                return new Reply(200, describe(message, true));
            }
            if (segments.length == 4 && segments[3].equals("modify") && method.equals("POST")) {
                modify(message, new JsonParser().parse(new String(requestBody, UTF8)).getAsJsonObject());
                return new Reply(200, describe(message, false));
            }
            if (segments.length == 5 && segments[3].equals("attachments") && method.equals("GET")) {
                byte[] data = message.attachments.get(URLDecoder.decode(segments[4], "UTF-8"));
                if (data == null) {
                    return error(404, "Requested entity was not found.");
                }
                JsonObject attachment = new JsonObject();
                attachment.addProperty("size", data.length);
                attachment.addProperty("data", Base64.getUrlEncoder().encodeToString(data));
                return new Reply(200, attachment);
            }
        }
        return error(404, "Not Found");
    }

    private static JsonObject describe(StoredMessage message, boolean full) {
        JsonObject json = new JsonObject();
        json.addProperty("id", message.id);
        json.addProperty("threadId", message.id);
        JsonArray labels = new JsonArray();
        for (String label : message.labels) {
            labels.add(label);
        }
        json.add("labelIds", labels);
        if (full) {
            json.addProperty("snippet", message.snippet != null ? message.snippet : "");
            json.addProperty("internalDate", String.valueOf(message.internalDate));
            json.addProperty("sizeEstimate", message.size);
            json.add("payload", message.payload);
        }
        return json;
    }

    private static JsonObject list(Mailbox mailbox, Map<String, List<String>> query) {
        List<String> wanted = query.containsKey("labelIds") ? query.get("labelIds") : new ArrayList<String>();
        List<StoredMessage> matching = new ArrayList<StoredMessage>();
        for (StoredMessage message : mailbox.messages) {
            if (message.labels.containsAll(wanted)) {
                matching.add(message);
            }
        }
        // The page token is just the decimal start index into the filtered list, unlike Gmail's
        // opaque tokens. For example, with 250 matches and maxResults 100, the second page gets
        // token "100" and returns 100 to 199. maxResults is not capped at 500 as Gmail caps it.
        int start = query.containsKey("pageToken") ? Integer.parseInt(query.get("pageToken").get(0)) : 0;
        int max = query.containsKey("maxResults") ? Integer.parseInt(query.get("maxResults").get(0)) : 100;
        int end = Math.min(matching.size(), start + max);
        JsonObject json = new JsonObject();
        if (start < end) {
            JsonArray messages = new JsonArray();
            for (StoredMessage message : matching.subList(start, end)) {
                JsonObject ref = new JsonObject();
                ref.addProperty("id", message.id);
                ref.addProperty("threadId", message.id);
                messages.add(ref);
            }
            json.add("messages", messages);
        }
        if (end < matching.size()) {
            json.addProperty("nextPageToken", String.valueOf(end));
        }
        json.addProperty("resultSizeEstimate", matching.size());
        return json;
    }

    /**
     * Only INBOX and the labels that messages carry now are listed, each with its id as its name
     * and no type. Gmail lists every system label and the user's labels, with user label ids that
     * differ from their names.
     */
    private static Set<String> labelIds(Mailbox mailbox) {
        Set<String> ids = new LinkedHashSet<String>();
        ids.add(INBOX);
        for (StoredMessage message : mailbox.messages) {
            ids.addAll(message.labels);
        }
        return ids;
    }

    private static JsonObject labels(Mailbox mailbox) {
        JsonArray labels = new JsonArray();
        for (String id : labelIds(mailbox)) {
            JsonObject label = new JsonObject();
            label.addProperty("id", id);
            label.addProperty("name", id);
            labels.add(label);
        }
        JsonObject json = new JsonObject();
        json.add("labels", labels);
        return json;
    }

    private static Reply label(Mailbox mailbox, String id) {
        if (!labelIds(mailbox).contains(id)) {
            return error(404, "Requested entity was not found.");
        }
        int total = 0;
        int unread = 0;
        for (StoredMessage message : mailbox.messages) {
            if (message.labels.contains(id)) {
                total++;
                if (message.labels.contains(UNREAD)) {
                    unread++;
                }
            }
        }
        JsonObject label = new JsonObject();
        label.addProperty("id", id);
        label.addProperty("name", id);
        // Only message counts are given. Gmail's label resource also carries thread counts and a
        // label type.
        label.addProperty("messagesTotal", total);
        label.addProperty("messagesUnread", unread);
        return new Reply(200, label);
    }

    /**
     * Any label string is added or removed, including labels that do not exist. Gmail rejects
     * unknown label ids in a modify request.
     */
    private static void modify(StoredMessage message, JsonObject request) {
        JsonElement add = request.get("addLabelIds");
        if (add != null && add.isJsonArray()) {
            for (JsonElement label : add.getAsJsonArray()) {
                message.labels.add(label.getAsString());
            }
        }
        JsonElement remove = request.get("removeLabelIds");
        if (remove != null && remove.isJsonArray()) {
            for (JsonElement label : remove.getAsJsonArray()) {
                message.labels.remove(label.getAsString());
            }
        }
    }

    /**
     * The error body carries only code and message, without the errors array and status that
     * Gmail's error responses include.
     */
    private static Reply error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject json = new JsonObject();
        json.add("error", error);
        return new Reply(code, json);
    }

    private static Map<String, List<String>> query(String rawQuery) throws IOException {
        Map<String, List<String>> query = new LinkedHashMap<String, List<String>>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                List<String> values = query.get(name);
                if (values == null) {
                    values = new ArrayList<String>();
                    query.put(name, values);
                }
                values.add(value);
            }
        }
        return query;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
