/*
 * Collects the settings for submitting a print job: the target directory and optional service, the
 * name and description, the source and its type, contact and password details, a hash and print
 * options. It is a plain holder with no XML mapping; values are filled in through setters after
 * construction and read back through getters.
 */
package com.hp.eprint.ppl.data.job;

import java.util.Calendar;

public class JobRequest {
    private String directoryId;
    private String serviceId;
    private String description;
    /**
     * New requests start as ACCEPTED unless setAcceptance changes it.
     */
    private AcceptanceState acceptance = AcceptanceState.ACCEPTED;
    private String jobName;
    private String source;
    private String excludeBody;
    private String contact;
    private String password;
    private String hash;
    private SourceType sourceType;
    private PrintOptions options;

    /**
     * Leaves serviceId null until setServiceId is called.
     */
    public JobRequest(String directoryId) {
        this(directoryId, null);
    }

    public JobRequest(String directoryId, String serviceId) {
        this.directoryId = directoryId;
        this.serviceId = serviceId;
    }

    public String getDirectoryId() {
        return directoryId;
    }

    public void setSourceType(SourceType sourceType) {
        this.sourceType = sourceType;

    }

    public void setAcceptance(AcceptanceState acceptance) {
        this.acceptance = acceptance;

    }

    public void setOptions(PrintOptions printOptions) {
        this.options = printOptions;
    }

    public void setDirectoryId(String directoryId) {
        this.directoryId = directoryId;

    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;

    }

    /**
     * Returns the current time as milliseconds since the epoch in decimal text, the form
     * Job.getTimestamp parses with Long.valueOf. Each call reads the clock again, so two calls can
     * return different values.
     */
    public String createTimestamp() {
        Calendar cal = Calendar.getInstance();
        return String.valueOf(cal.getTime().getTime());
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public String getJobName() {
        return jobName;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public AcceptanceState getAcceptance() {
        return acceptance;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getHash() {
        return hash;
    }

    public void setExcludeBody(String excludeBody) {
        this.excludeBody = excludeBody;
    }

    public SourceType getSourceType() {
        return sourceType;

    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSource() {
        return source;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public String getExcludeBody() {
        return excludeBody;
    }

    public PrintOptions getOptions() {
        return options;
    }

    public String getPassword() {
        return password;
    }

    public String getContact() {
        return contact;
    }

}
