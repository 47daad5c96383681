/*
 * Stand-in for the two remote services the app talks to, which cannot be had here: the cloud print
 * service (account tokens and activation, printers, print jobs) and the public print location
 * service (user tags, directories, services, jobs). One HTTP server on the loopback interface
 * keeps accounts, activation codes, printers, locations and jobs in memory and answers each call
 * the app's clients make: the cloud service under "/cloud", the print location service under
 * "/ppl/", and the app's online check, which "/generate_204" answers with 204. Activation codes
 * are "mailed" by keeping them, readable with mailedCode(). A print location directory carries its
 * file-type capabilities and its terms of use, shown once; a service search from a point gives each
 * service its distance from there in miles. Cloud print and render jobs advance one state on each
 * status poll once started; a render job's output is the data uploaded for it (nothing is rendered
 * here).
 */
package com.hp.eprint.standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All state lives in this object's maps and is lost with it, and every call is answered under its
 * lock; one mailbox and one access-token table serve both services, so a cloud account's access
 * token also opens the print location calls.
 */
public class CloudServicesStandIn {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    // print location status codes (response header) and info types
    private static final int PPL_OK = 0;
    private static final int PPL_USER_NOT_AUTHORIZED = 1;
    private static final int PPL_TARGET_UNAVAILABLE = 2;
    private static final int PPL_INVALID_REQUEST = 7;
    private static final int PPL_USERTAG_NOT_ACTIVATED = 10;
    private static final int PPL_OPERATION_NOT_ALLOWED = 12;
    private static final int PPL_INFO_NEW_USERTAG_NOT_ACTIVATED = 11;
    private static final int SEVERITY_INFORMATION = 1;
    private static final int SEVERITY_NONE = 0;

    // print location job status codes
    private static final int JOB_CREATED = 1;
    private static final int JOB_IN_PROGRESS = 2;
    private static final int JOB_PROCESSING = 3;
    private static final int JOB_READY = 4;
    private static final int JOB_CANCELLED = 10;

    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    // cloud print service
    private final Map<String, PendingToken> pendingTokens = new LinkedHashMap<String, PendingToken>();
    private final Map<String, String> accessTokens = new LinkedHashMap<String, String>();
    private final Map<String, String> mailbox = new LinkedHashMap<String, String>();
    private final Map<String, CloudPrinter> cloudPrinters = new LinkedHashMap<String, CloudPrinter>();
    private int nextPrinterId = 1;
    private final Map<String, CloudJob> cloudJobs = new LinkedHashMap<String, CloudJob>();
    private int nextCloudJobId = 1;

    // print location service
    private final Map<String, UserTag> userTags = new LinkedHashMap<String, UserTag>();
    private final Map<String, Location> directories = new LinkedHashMap<String, Location>();
    private final Map<String, PplJob> pplJobs = new LinkedHashMap<String, PplJob>();
    private int nextJobId = 1;

    private static final class PendingToken {
        String email;
        String secret;
        String code;
    }

    private static final class CloudPrinter {
        String id;
        String owner;
        String name;
        String model;
        String email;
    }

    private static final class CloudJob {
        String id;
        String kind;
        String owner;
        String name;
        String created;
        String state = "Opened";
        final List<String> names = new ArrayList<String>();
        final Map<Integer, byte[]> data = new LinkedHashMap<Integer, byte[]>();
    }

    private static final class UserTag {
        String email;
        String code;
        boolean activated;
    }

    private static final class Location {
        String id;
        String name;
        final Map<String, String[]> services = new LinkedHashMap<String, String[]>();
    }

    private static final class PplJob {
        String id;
        String directory;
        String service;
        String owner;
        int status = JOB_CREATED;
        final Map<String, Integer> files = new LinkedHashMap<String, Integer>();
    }

    /** Listens on the given port of the loopback interface (0 picks a free one). */
    public CloudServicesStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/cloud/", new Handler() {
            @Override
            Reply answer(HttpExchange exchange, String path, byte[] body) {
                return cloud(exchange, path, body);
            }
        });
        server.createContext("/ppl/", new Handler() {
            @Override
            Reply answer(HttpExchange exchange, String path, byte[] body) {
                return ppl(exchange, path, body);
            }
        });
        // the app's online check (setting INTERNET_CHECK_URL): no content means online
        server.createContext("/generate_204", new Handler() {
            @Override
            Reply answer(HttpExchange exchange, String path, byte[] body) {
                return new Reply(204, "text/plain", "");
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

    /** Base URL of the cloud print service. */
    public String getCloudUrl() {
        return "http://127.0.0.1:" + getPort() + "/cloud";
    }

    /** Base URL of the print location service. */
    public String getPrintLocationUrl() {
        return "http://127.0.0.1:" + getPort() + "/ppl/";
    }

    /** The last activation code sent to the address, or null: what the user reads in the mail. */
    public synchronized String mailedCode(String email) {
        return mailbox.get(email.toLowerCase(Locale.US));
    }

    /** Whether the cloud account of the address holds an access token. */
    public synchronized boolean isActivated(String email) {
        return accessTokens.containsValue(email.toLowerCase(Locale.US));
    }

    /** Adds an ePrint printer to the cloud account of the owner's address; returns its id. */
    public synchronized String addCloudPrinter(String ownerEmail, String printerEmail, String name, String model) {
        CloudPrinter printer = new CloudPrinter();
        printer.id = String.valueOf(nextPrinterId++);
        printer.owner = ownerEmail.toLowerCase(Locale.US);
        printer.email = printerEmail;
        printer.name = name;
        printer.model = model;
        cloudPrinters.put(printer.id, printer);
        return printer.id;
    }

    /** Adds a print location directory, with terms of use shown once. */
    public synchronized void addDirectory(String id, String name) {
        Location location = new Location();
        location.id = id;
        location.name = name;
        directories.put(id, location);
    }

    /** Adds a print location service to a directory. */
    public synchronized void addService(String directoryId, String serviceId, String name, String latitude,
                                        String longitude) {
        addService(directoryId, serviceId, name, null, latitude, longitude);
    }

    /** Adds a print location service at a street address to a directory. */
    public synchronized void addService(String directoryId, String serviceId, String name, String street,
                                        String latitude, String longitude) {
        directories.get(directoryId).services.put(serviceId, new String[] {name, latitude, longitude, street});
    }

    /** Names and sizes of the files the print location service received for a job. */
    public synchronized Map<String, Integer> receivedFiles(String jobId) {
        PplJob job = pplJobs.get(jobId);
        return job == null ? null : new LinkedHashMap<String, Integer>(job.files);
    }

    /** Sizes of the documents the cloud service received for a job, by name. */
    public synchronized Map<String, Integer> receivedCloudData(String jobId) {
        CloudJob job = cloudJobs.get(jobId);
        Map<String, Integer> sizes = new LinkedHashMap<String, Integer>();
        for (Map.Entry<Integer, byte[]> entry : job.data.entrySet()) {
            sizes.put(job.names.get(entry.getKey()), entry.getValue().length);
        }
        return sizes;
    }

    // ---------------------------------------------------------------- cloud print service

    private synchronized Reply cloud(HttpExchange exchange, String path, byte[] body) {
        String method = exchange.getRequestMethod();
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Map<String, String> oauth = parseOAuth(authorization);
        // the print service's cloud calls carry the access token as a bearer token
        String bearer = authorization != null && authorization.startsWith("Bearer ")
                ? authorization.substring(7).trim() : null;

        if (path.equals("/version/") && method.equals("GET")) {
            return new Reply(200, "text/plain", "1.0");
        }
        // Any consumer key or bearer string gets past this check; unlike an OAuth 1.0 provider,
        // nothing here verifies a request's signature, timestamp or nonce.
        if (oauth.get("oauth_consumer_key") == null && bearer == null) {
            return new Reply(401, "text/plain", "");
        }
        if (path.equals("/tokens/temp") && method.equals("POST")) {
            String email = firstElement(new String(body, UTF8), "EmailAddress");
            if (email == null || email.indexOf('@') < 0) {
                return new Reply(400, "text/plain", "");
            }
            PendingToken pending = new PendingToken();
            pending.email = email.trim().toLowerCase(Locale.US);
            pending.secret = token();
            pending.code = digits(8);
            String temp = token();
            pendingTokens.put(temp, pending);
            mailbox.put(pending.email, pending.code);
            return new Reply(201, "text/plain", "oauth_token=" + temp + "&oauth_token_secret=" + pending.secret);
        }
        if (path.equals("/tokens/access") && method.equals("POST")) {
            PendingToken pending = pendingTokens.get(oauth.get("oauth_token"));
            if (pending == null) {
                return new Reply(401, "text/plain", "");
            }
            // PLAINTEXT: the signature ends with the temporary token's secret
            String signature = oauth.get("oauth_signature");
            // The consumer secret before the '&' is never compared, only the token secret after
            // it, where an OAuth 1.0 PLAINTEXT check compares both.
            if (signature == null || !signature.endsWith("&" + pending.secret)
                    || !pending.code.equals(oauth.get("oauth_verifier"))) {
                return new Reply(401, "text/plain", "");
            }
            pendingTokens.remove(oauth.get("oauth_token"));
            String access = token();
            accessTokens.put(access, pending.email);
            // This token secret is random and never stored, so later calls are matched by the
            // token alone.
            return new Reply(201, "text/plain", "oauth_token=" + access + "&oauth_token_secret=" + token());
        }

        String account = accessTokens.get(bearer != null ? bearer : oauth.get("oauth_token"));
        if (account == null) {
            return new Reply(401, "text/plain", "");
        }
        if (path.startsWith("/devices/printers") && method.equals("GET")) {
            String query = exchange.getRequestURI().getRawQuery();
            String byEmail = query == null ? null : queryParameter(query, "emailid");
            String[] parts = path.substring("/devices/printers".length()).split("/");
            String id = parts.length > 1 ? parts[1] : "";
            String resource = parts.length > 2 ? parts[2] : "";
            if (byEmail != null) {
                for (CloudPrinter printer : cloudPrinters.values()) {
                    if (printer.owner.equals(account) && printer.email.equalsIgnoreCase(byEmail)) {
                        return new Reply(200, "text/xml", "<Printers>" + printerReference(printer) + "</Printers>");
                    }
                }
                return new Reply(404, "text/xml", "");
            }
            if (id.length() == 0) {
                StringBuilder sb = new StringBuilder("<Devices><Printers>");
                for (CloudPrinter printer : cloudPrinters.values()) {
                    if (printer.owner.equals(account)) {
                        sb.append(printerReference(printer));
                    }
                }
                return new Reply(200, "text/xml", sb.append("</Printers></Devices>").toString());
            }
            CloudPrinter printer = cloudPrinters.get(id);
            if (printer == null || !printer.owner.equals(account)) {
                return new Reply(404, "text/xml", "");
            }
            // Every printer answers with the same fixed capabilities and an idle state, whatever
            // printer it is.
            if (resource.equals("capabilities")) {
                return new Reply(200, "text/xml", "<PrinterSupportedProcessingElements>"
                        + "<Colors><color>Color</color><color>Grey_K</color></Colors>"
                        + "<InputBins><InputBin><MediaSource>MAIN</MediaSource><MediaSizes>"
                        + "<MediaSize>NaLetter_8.5x11in</MediaSize><MediaSize>IsoA4_210x297mm</MediaSize></MediaSizes>"
                        + "<Plex>AutoDuplex</Plex></InputBin></InputBins></PrinterSupportedProcessingElements>");
            }
            if (resource.equals("status")) {
                return new Reply(200, "text/xml", "<PrinterStatus><PrinterState>idle</PrinterState></PrinterStatus>");
            }
            String base = "/devices/printers/" + printer.id + "/";
            return new Reply(200, "text/xml", "<Printer><PrinterName>" + escape(printer.name) + "</PrinterName>"
                    + "<PrinterId>" + printer.id + "</PrinterId><PrinterMakeAndModel>" + escape(printer.model)
                    + "</PrinterMakeAndModel><PrinterEmailAddress><EmailAddress>" + escape(printer.email)
                    + "</EmailAddress></PrinterEmailAddress><PrinterSupportedProcessingElements><Link href=\""
                    + base + "capabilities/\"/></PrinterSupportedProcessingElements><PrinterStatus><Link href=\""
                    + base + "status/\"/></PrinterStatus></Printer>");
        }
        if (path.startsWith("/jobs/")) {
            return cloudJob(method, path, exchange.getRequestURI().getRawQuery(), account, body);
        }
        return new Reply(404, "text/plain", "");
    }

    /**
     * Print and render jobs: POST /jobs/{printjobs|renderjobs}/ creates one; GET /jobs/printjobs
     * lists the account's print jobs, newest first (ResultsPerPage of them when given); PUT
     * .../{id}/documents/{n}/data takes a document's data; POST .../{id}/print/ starts a print job
     * (render jobs start once their data is in); GET .../{id}/status polls it; GET .../{id}/documents
     * lists the documents and .../documents/{n}/status gives one's state; GET
     * .../documents/{n}/output returns a finished render job's output; PUT .../{id}/cancel/ cancels
     * an unfinished job.
     */
    private Reply cloudJob(String method, String path, String query, String account, byte[] body) {
        Matcher m = Pattern.compile("/jobs/(printjobs|renderjobs)/?(?:(\\d+)(?:/(\\w+)(?:/(\\d+)/(\\w+))?)?/?)?")
                .matcher(path);
        if (!m.matches()) {
            return new Reply(404, "text/plain", "");
        }
        String kind = m.group(1);
        String root = kind.equals("printjobs") ? "PrintJob" : "RenderJob";
        if (m.group(2) == null && method.equals("GET") && kind.equals("printjobs")) {
            String perPage = query == null ? null : queryParameter(query, "ResultsPerPage");
            int left = perPage == null ? Integer.MAX_VALUE : Integer.parseInt(perPage);
            StringBuilder sb = new StringBuilder("<PrintJobs>");
            List<CloudJob> jobs = new ArrayList<CloudJob>(cloudJobs.values());
            for (int i = jobs.size() - 1; i >= 0 && left > 0; i--) {
                CloudJob job = jobs.get(i);
                if (job.kind.equals(kind) && job.owner.equals(account)) {
                    sb.append("<JobReference><JobName>").append(job.name == null ? "" : job.name)
                            .append("</JobName><JobState>")
                            .append(job.state).append("</JobState><DateTimeAtCreation>").append(job.created)
                            .append("</DateTimeAtCreation><Link href=\"/jobs/printjobs/").append(job.id)
                            .append("/\"/></JobReference>");
                    left--;
                }
            }
            return new Reply(200, "text/xml", sb.append("</PrintJobs>").toString());
        }
        if (m.group(2) == null) {
            if (!method.equals("POST")) {
                return new Reply(405, "text/plain", "");
            }
            String xml = new String(body, UTF8);
            String device = firstElement(xml, "DeviceId");
            CloudPrinter printer = device == null ? null : cloudPrinters.get(device.trim());
            if (kind.equals("printjobs") && (printer == null || !printer.owner.equals(account))) {
                return new Reply(400, "text/plain", "");
            }
            CloudJob job = new CloudJob();
            job.id = String.valueOf(nextCloudJobId++);
            job.kind = kind;
            job.owner = account;
            Matcher description = Pattern.compile("<(?:\\w+:)?" + root + "Description[^>]*>(.*?)</(?:\\w+:)?" + root
                    + "Description>", Pattern.DOTALL).matcher(xml);
            job.name = description.find() ? firstElement(description.group(1), "Name") : null;
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            job.created = utc.format(new Date());
            Matcher doc = Pattern.compile("<(?:\\w+:)?" + root + "DocumentDescription[^>]*>(.*?)</(?:\\w+:)?" + root
                    + "DocumentDescription>", Pattern.DOTALL).matcher(xml);
            while (doc.find()) {
                job.names.add(firstElement(doc.group(1), "Name"));
            }
            if (job.names.isEmpty() || job.names.contains(null)) {
                return new Reply(400, "text/plain", "");
            }
            cloudJobs.put(job.id, job);
            return new Reply(201, "text/xml", cloudJobXml(job, true));
        }
        CloudJob job = cloudJobs.get(m.group(2));
        if (job == null || !job.kind.equals(kind) || !job.owner.equals(account)) {
            return new Reply(404, "text/plain", "");
        }
        String resource = m.group(3) == null ? "" : m.group(3);
        int document = m.group(4) == null ? -1 : Integer.parseInt(m.group(4));
        if (document >= job.names.size()) {
            return new Reply(404, "text/plain", "");
        }
        boolean finished = job.state.equals("Completed") || job.state.equals("Cancelled");
        if (document >= 0 && m.group(5).equals("data") && method.equals("PUT")) {
            if (!job.state.equals("Opened")) {
                return new Reply(409, "text/plain", "");
            }
            // The bytes are only stored, for receivedCloudData and render output; no printer ever
            // receives them, and a second PUT replaces them.
            job.data.put(document, body);
            if (kind.equals("renderjobs") && job.data.size() == job.names.size()) {
                job.state = "Processing";
            }
            return new Reply(200, "text/plain", "");
        }
        if (document >= 0 && m.group(5).equals("status") && method.equals("GET")) {
            String state = job.state.equals("Opened") && job.data.containsKey(document) ? "Pending" : job.state;
            return new Reply(200, "text/xml", "<" + root + "DocumentStatus><DocumentState>" + state
                    + "</DocumentState></" + root + "DocumentStatus>");
        }
        if (document >= 0 && m.group(5).equals("output") && method.equals("GET")) {
            return job.state.equals("Completed") && kind.equals("renderjobs")
                    ? new Reply(200, "application/pdf", job.data.get(document)) : new Reply(404, "text/plain", "");
        }
        if (resource.equals("print") && method.equals("POST") && kind.equals("printjobs")) {
            if (!job.state.equals("Opened") || job.data.size() < job.names.size()) {
                return new Reply(409, "text/plain", "");
            }
            job.state = "Pending";
            return new Reply(202, "text/plain", "");
        }
        if (resource.equals("status") && method.equals("GET")) {
            String state = job.state;
            // each poll of a started job moves it on: Pending -> Processing -> Completed
            if (job.state.equals("Pending")) {
                job.state = "Processing";
            } else if (job.state.equals("Processing")) {
                job.state = "Completed";
            }
            return new Reply(200, "text/xml", "<" + root + "Status><JobState>" + state + "</JobState><NoOfDocuments>"
                    + job.names.size() + "</NoOfDocuments></" + root + "Status>");
        }
        if (resource.equals("documents") && document < 0 && method.equals("GET")) {
            return new Reply(200, "text/xml", cloudJobXml(job, false));
        }
        if (resource.equals("cancel") && method.equals("PUT")) {
            if (finished) {
                return new Reply(409, "text/plain", "");
            }
            job.state = "Cancelled";
            return new Reply(200, "text/plain", "");
        }
        return new Reply(405, "text/plain", "");
    }

    private String cloudJobXml(CloudJob job, boolean withLinks) {
        String root = job.kind.equals("printjobs") ? "PrintJob" : "RenderJob";
        String base = "/jobs/" + job.kind + "/" + job.id + "/";
        StringBuilder sb = new StringBuilder("<" + root + " xmlns=\"http://www.hp.com/schemas/imaging/con/cloud/onramp/"
                + "2009/12/20\"><" + root + "Documents>");
        for (int i = 0; i < job.names.size(); i++) {
            String doc = base + "documents/" + i + "/";
            sb.append("<").append(root).append("Document><").append(root).append("DocumentDescription><Name>")
                    .append(job.names.get(i)).append("</Name><DataSinkURI>").append(getCloudUrl()).append(doc)
                    .append("data</DataSinkURI>");
            if (job.kind.equals("renderjobs")) {
                sb.append("<OutputURI>").append(getCloudUrl()).append(doc).append("output</OutputURI>");
            }
            sb.append("</").append(root).append("DocumentDescription><").append(root)
                    .append("DocumentStatus><Link href=\"").append(doc).append("status\"/></").append(root)
                    .append("DocumentStatus></").append(root).append("Document>");
        }
        sb.append("</").append(root).append("Documents>");
        if (withLinks) {
            sb.append("<").append(root).append("Status><Link href=\"").append(base).append("status\"/></")
                    .append(root).append("Status>");
            if (job.kind.equals("printjobs")) {
                sb.append("<PrintURI>").append(base).append("print/</PrintURI>");
            }
            sb.append("<CancelURI>").append(base).append("cancel/</CancelURI>");
        }
        return sb.append("</").append(root).append(">").toString();
    }

    // ---------------------------------------------------------------- print location service

    private synchronized Reply ppl(HttpExchange exchange, String path, byte[] body) {
        String method = exchange.getRequestMethod();
        Headers headers = exchange.getRequestHeaders();
        String tagValue = headers.getFirst("X-ePrint-UserTag");
        UserTag tag = tagValue == null ? null : userTags.get(tagValue);
        String owner = owner(headers, tag);

        if (path.equals("auth/") && method.equals("PUT")) {
            UserTag created = new UserTag();
            String newTag = token();
            userTags.put(newTag, created);
            return pplReply(201, PPL_OK, SEVERITY_NONE, "<general><info><type>" + PPL_INFO_NEW_USERTAG_NOT_ACTIVATED
                    + "</type><data>" + newTag + "</data></info></general>", "");
        }
        if (path.startsWith("auth/activate/") && method.equals("GET")) {
            if (tag == null) {
                return pplReply(403, PPL_OPERATION_NOT_ALLOWED, SEVERITY_NONE, "", "");
            }
            if (tag.activated) {
                return pplReply(200, PPL_OK, SEVERITY_INFORMATION, "", "");
            }
            tag.email = decode(path.substring("auth/activate/".length())).toLowerCase(Locale.US);
            tag.code = digits(6);
            mailbox.put(tag.email, tag.code);
            return pplReply(200, PPL_OK, SEVERITY_NONE, "", "");
        }
        if (path.equals("auth/activate/") && method.equals("POST")) {
            String[] credentials = decodeBasic(headers.getFirst("Authorization"));
            UserTag target = credentials == null ? null : userTags.get(credentials[0]);
            if (target == null || target.code == null || !target.code.equals(credentials[1])) {
                return pplReply(403, PPL_OPERATION_NOT_ALLOWED, SEVERITY_NONE, "", "");
            }
            target.activated = true;
            return pplReply(200, PPL_OK, SEVERITY_NONE, "", "");
        }
        if (path.equals("auth/check/") && method.equals("GET")) {
            if (tag == null) {
                return pplReply(401, PPL_USER_NOT_AUTHORIZED, SEVERITY_NONE, "", "");
            }
            return tag.activated ? pplReply(200, PPL_OK, SEVERITY_NONE, "", "")
                    : pplReply(401, PPL_USERTAG_NOT_ACTIVATED, SEVERITY_NONE, "", "");
        }

        if (owner == null) {
            return pplReply(401, tag == null ? PPL_USER_NOT_AUTHORIZED : PPL_USERTAG_NOT_ACTIVATED, SEVERITY_NONE, "", "");
        }

        if (path.equals("directory/") && method.equals("GET")) {
            StringBuilder sb = new StringBuilder("<directories>");
            for (Location location : directories.values()) {
                sb.append(directoryXml(location));
            }
            return pplReply(200, PPL_OK, SEVERITY_NONE, "", sb.append("</directories>").toString());
        }
        if (path.startsWith("service/search/") && method.equals("GET")) {
            String rest = path.substring("service/search/".length());
            String query = exchange.getRequestURI().getRawQuery();
            String[] parts = rest.split("/");
            String directoryId = parts.length > 0 ? parts[0] : "0";
            String serviceId = parts.length > 1 && parts[1].length() > 0 ? parts[1] : null;
            String keywords = query == null ? null : queryParameter(query, "keywords");
            String latitude = query == null ? null : queryParameter(query, "latitude");
            String longitude = query == null ? null : queryParameter(query, "longitude");
            StringBuilder sb = new StringBuilder("<services>");
            for (Location location : directories.values()) {
                if (!directoryId.equals("0") && !directoryId.equals(location.id)) {
                    continue;
                }
                for (Map.Entry<String, String[]> service : location.services.entrySet()) {
                    boolean idMatches = serviceId == null || serviceId.equals(service.getKey());
                    boolean keywordMatches = keywords == null
                            || service.getValue()[0].toLowerCase(Locale.US).contains(keywords.toLowerCase(Locale.US));
                    if (idMatches && keywordMatches) {
                        sb.append(serviceXml(location.id, service.getKey(), service.getValue(), latitude, longitude));
                    }
                }
            }
            return pplReply(200, PPL_OK, SEVERITY_NONE, "", sb.append("</services>").toString());
        }
        if (path.startsWith("job/process/") && method.equals("GET")) {
            PplJob job = ownedJob(path.substring("job/process/".length()), owner);
            if (job == null || job.files.isEmpty()) {
                return pplReply(job == null ? 404 : 400, PPL_INVALID_REQUEST, SEVERITY_NONE, "", "");
            }
            if (job.status == JOB_IN_PROGRESS) {
                job.status = JOB_PROCESSING;
            }
            return pplReply(200, PPL_OK, SEVERITY_NONE, "", jobsXml(job));
        }
        if (path.startsWith("job/") && method.equals("PUT")) {
            String[] parts = path.substring("job/".length()).split("/");
            Location location = parts.length > 0 ? directories.get(parts[0]) : null;
            String service = parts.length > 1 ? parts[1] : null;
            if (location == null || (service != null && !location.services.containsKey(service))) {
                return pplReply(404, PPL_TARGET_UNAVAILABLE, SEVERITY_NONE, "", "");
            }
            PplJob job = new PplJob();
            job.id = String.valueOf(nextJobId++);
            job.directory = location.id;
            job.service = service;
            job.owner = owner;
            pplJobs.put(job.id, job);
            return pplReply(201, PPL_OK, SEVERITY_NONE, "", jobsXml(job));
        }
        if (path.startsWith("job/") && method.equals("POST")) {
            PplJob job = ownedJob(path.substring("job/".length()), owner);
            if (job == null) {
                return pplReply(404, PPL_INVALID_REQUEST, SEVERITY_NONE, "", "");
            }
            // Only each file's name and size are kept and its content dropped, so nothing reaches
            // a printer; a repeated file name overwrites the earlier size.
            job.files.putAll(multipartFiles(exchange.getRequestHeaders().getFirst("Content-Type"), body));
            job.status = JOB_IN_PROGRESS;
            return pplReply(200, PPL_OK, SEVERITY_NONE, "", jobsXml(job));
        }
        if (path.equals("job/") && method.equals("GET")) {
            StringBuilder sb = new StringBuilder("<jobs>");
            for (PplJob job : pplJobs.values()) {
                if (job.owner.equals(owner)) {
                    sb.append(jobXml(job));
                }
            }
            return pplReply(200, PPL_OK, SEVERITY_NONE, "", sb.append("</jobs>").toString());
        }
        if (path.startsWith("job/") && method.equals("GET")) {
            PplJob job = ownedJob(path.substring("job/".length()), owner);
            if (job == null) {
                return pplReply(404, PPL_INVALID_REQUEST, SEVERITY_NONE, "", "");
            }
            // a started job is ready at the location once it has been looked at
            if (job.status == JOB_PROCESSING) {
                job.status = JOB_READY;
            }
            return pplReply(200, PPL_OK, SEVERITY_NONE, "", jobsXml(job));
        }
        if (path.startsWith("job/") && method.equals("DELETE")) {
            PplJob job = ownedJob(path.substring("job/".length()), owner);
            if (job == null) {
                return pplReply(404, PPL_INVALID_REQUEST, SEVERITY_NONE, "", "");
            }
            job.status = JOB_CANCELLED;
            return pplReply(200, PPL_OK, SEVERITY_NONE, "", jobsXml(job));
        }
        return pplReply(404, PPL_INVALID_REQUEST, SEVERITY_NONE, "", "");
    }

    /** Who the request is for: an activated user tag, or a cloud account's access token. */
    private String owner(Headers headers, UserTag tag) {
        if (tag != null) {
            return tag.activated ? "tag:" + tag.email : null;
        }
        String email = accessTokens.get(parseOAuth(headers.getFirst("Authorization")).get("oauth_token"));
        return email == null ? null : "cloud:" + email;
    }

    private PplJob ownedJob(String id, String owner) {
        PplJob job = pplJobs.get(id);
        return job != null && job.owner.equals(owner) ? job : null;
    }

    private static String printerReference(CloudPrinter printer) {
        return "<PrinterReference><Link href=\"/devices/printers/" + printer.id + "/\"/></PrinterReference>";
    }

    private static String directoryXml(Location location) {
        // Every directory reports the same capabilities and the same terms-of-use text, with only
        // its name filled in.
        return "<directory id=\"" + location.id + "\" type=\"public\" version=\"1\"><name>" + escape(location.name)
                + "</name><capabilities><capability type=\"FileTypesSupported\">*</capability>"
                + "<capability type=\"ExcludeFileTypesBeforeSubmission\">exe</capability></capabilities>"
                + "<disclaimers display=\"once\"><disclaimer><title>Terms of use</title><text>" + escape("Documents sent to " + location.name + " are deleted 24 hours after printing.")
                + "</text></disclaimer></disclaimers></directory>";
    }

    private static String serviceXml(String directoryId, String serviceId, String[] service, String latitude,
            String longitude) {
        return "<service id=\"" + serviceId + "\" directory=\"" + directoryId + "\"><name>" + escape(service[0])
                + "</name><display>" + escape(service[0]) + "</display><geolocation latitude=\"" + service[1]
                + "\" longitude=\"" + service[2] + (latitude == null || longitude == null ? ""
                : "\" distance=\"" + miles(latitude, longitude, service[1], service[2]))
                + "\"/>" + (service[3] == null ? "" : "<sections><section type=\"address\">"
                + "<tag label=\"Street\">" + escape(service[3]) + "</tag></section></sections>") + "</service>";
    }

    /** Great-circle distance in miles (haversine, the earth's mean radius as the app takes it). */
    private static double miles(String latitude1, String longitude1, String latitude2, String longitude2) {
        double lat1 = Math.toRadians(Double.parseDouble(latitude1));
        double lat2 = Math.toRadians(Double.parseDouble(latitude2));
        double lon = Math.toRadians(Double.parseDouble(longitude2) - Double.parseDouble(longitude1));
        double a = Math.pow(Math.sin((lat2 - lat1) / 2), 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(lon / 2), 2);
        return 3958.75d * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static String jobsXml(PplJob job) {
        return "<jobs>" + jobXml(job) + "</jobs>";
    }

    private static String jobXml(PplJob job) {
        StringBuilder sb = new StringBuilder();
        sb.append("<job id=\"").append(job.id).append("\" directory=\"").append(job.directory)
                .append("\" timestamp=\"").append(System.currentTimeMillis()).append("\">")
                .append("<status><code>").append(job.status).append("</code></status>");
        if (!job.files.isEmpty()) {
            sb.append("<content>");
            for (Map.Entry<String, Integer> file : job.files.entrySet()) {
                sb.append("<file status=\"accepted\" size=\"").append(file.getValue()).append("\">")
                        .append(escape(file.getKey())).append("</file>");
            }
            sb.append("</content>");
        }
        return sb.append("</job>").toString();
    }

    private static Reply pplReply(int httpCode, int status, int severity, String general, String body) {
        return new Reply(httpCode, "text/xml", "<response><header version=\"1\"><status><code>" + status
                + "</code><severity>" + severity + "</severity></status>" + general + "</header><body>" + body
                + "</body></response>");
    }

    // ---------------------------------------------------------------- helpers

    /** The files of a multipart/form-data body: file name to size in bytes. */
    private static Map<String, Integer> multipartFiles(String contentType, byte[] body) {
        Map<String, Integer> files = new LinkedHashMap<String, Integer>();
        Matcher boundaryMatcher = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (!boundaryMatcher.find()) {
            return files;
        }
        String text = new String(body, Charset.forName("ISO-8859-1"));
        String delimiter = "--" + boundaryMatcher.group(1);
        String[] parts = text.split(Pattern.quote(delimiter));
        for (String part : parts) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, headerEnd));
            if (name.find()) {
                String content = part.substring(headerEnd + 4);
                int size = content.endsWith("\r\n") ? content.length() - 2 : content.length();
                files.put(name.group(1).trim(), size);
            }
        }
        return files;
    }

    /** The OAuth parameters of an Authorization header, quoted or not. */
    private static Map<String, String> parseOAuth(String header) {
        Map<String, String> values = new LinkedHashMap<String, String>();
        if (header == null) {
            return values;
        }
        Matcher m = Pattern.compile("(oauth_[a-z_]+)=\"?([^\",]*)\"?").matcher(header);
        while (m.find()) {
            values.put(m.group(1), decode(m.group(2)));
        }
        return values;
    }

    private static String[] decodeBasic(String header) {
        if (header == null) {
            return null;
        }
        try {
            String clear = new String(java.util.Base64.getMimeDecoder().decode(header.trim()), UTF8);
            int colon = clear.indexOf(':');
            return colon < 0 ? null : new String[] {clear.substring(0, colon), clear.substring(colon + 1).trim()};
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String queryParameter(String query, String name) {
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && decode(pair.substring(0, eq)).equals(name)) {
                return decode(pair.substring(eq + 1));
            }
        }
        return null;
    }

    private static String firstElement(String xml, String name) {
        Matcher m = Pattern.compile("<(?:\\w+:)?" + name + "[^>]*>([^<]*)</").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private String token() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    private String digits(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

    private static final class Reply {
        final int code;
        final String contentType;
        final byte[] body;

        Reply(int code, String contentType, String body) {
            this(code, contentType, body.getBytes(UTF8));
        }

        Reply(int code, String contentType, byte[] body) {
            this.code = code;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private abstract static class Handler implements HttpHandler {

        abstract Reply answer(HttpExchange exchange, String path, byte[] body);

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                String context = exchange.getHttpContext().getPath();
                String path = exchange.getRequestURI().getRawPath().substring(context.length());
                if (context.equals("/cloud/")) {
                    path = "/" + path;
                }
                Reply reply = answer(exchange, path, readAll(exchange.getRequestBody()));
                exchange.getResponseHeaders().set("Content-Type", reply.contentType + "; charset=utf-8");
                exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
                if (reply.body.length > 0) {
                    OutputStream os = exchange.getResponseBody();
                    os.write(reply.body);
                    os.close();
                }
            } finally {
                exchange.close();
            }
        }

        private static byte[] readAll(InputStream is) throws IOException {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int read;
            while ((read = is.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
            return buffer.toByteArray();
        }
    }
}
