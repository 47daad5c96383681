package com.hp.eprint.ppl.data.job;

import java.util.Calendar;

/**
 * Holds the settings for a print job before it is sent. Every field except acceptance starts as
 * null.
 */
public class JobRequest {
    private String id;
    private String title;
    private String printerName;
    private AcceptanceState acceptance = AcceptanceState.ACCEPTED;
    private String jobName;
    private String description;
    private String location;
    private String contact;
    private String owner;
    private String mediaType;
    private SourceType sourceType;
    private PrintOptions options;

    public JobRequest(String id) {
        this(id, null);
    }

    public JobRequest(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public void setSourceType(SourceType sourceType2) {
        this.sourceType = sourceType2;

    }

    public void setAcceptance(AcceptanceState accepted) {
        this.acceptance = accepted;

    }

    public void setOptions(PrintOptions printOptions) {
        this.options = printOptions;
    }

    public void setId(String generateId) {
        this.id = generateId;

    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String generateTitle) {
        this.title = generateTitle;

    }

    /**
     * Current time in milliseconds since the epoch, as decimal text. This matches the numeric form
     * that Job.getTimestamp parses.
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

    public void setPrinterName(String printerName) {
        this.printerName = printerName;
    }

    public String getPrinterName() {
        return printerName;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public AcceptanceState getAcceptance() {
        return acceptance;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public SourceType getSourceType() {
        return sourceType;

    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getDescription() {
        return description;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public String getLocation() {
        return location;
    }

    public PrintOptions getOptions() {
        return options;
    }

    public String getOwner() {
        return owner;
    }

    public String getContact() {
        return contact;
    }

}
