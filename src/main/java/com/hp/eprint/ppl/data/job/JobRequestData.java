package com.hp.eprint.ppl.data.job;

import java.util.Calendar;
import java.util.Date;

/**
 * Job request data
 */
public class JobRequestData {

    /** Directory ID */
    private String mDirectoryId;

    /** Service ID */
    private String mServiceId;

    /** Job label */
    private String mLabel;

    /** Job description */
    private String mDescription;

    /** Disclaimer acceptance */
    private DisclaimerAcceptance mDisclaimerAcceptance;

    /** Job hash */
    private String mHash;

    /** Delivery mode */
    private DeliveryMode mDeliveryMode;

    /** Source */
    private String mSource;

    /** Exclude body */
    private String mExcludeBody;

    /** Print settings */
    private PrintSettings mPrintSettings;

    /** Password */
    private String mPassword;

    /** Notification Email */
    private String mNotifyEmail;

    /**
     * Constructor
     * @param directoryId Directory ID
     */
    public JobRequestData(final String directoryId) {
        this(directoryId, null);
    }

    /**
     * Constructor
     * @param directoryId Directory ID
     * @param serviceId Service ID
     */
    public JobRequestData(final String directoryId, final String serviceId) {
        // Every request starts as ACCEPTED unless changed by the setter.
        this.mDisclaimerAcceptance = DisclaimerAcceptance.ACCEPTED;
        this.mDirectoryId = directoryId;
        this.mServiceId = serviceId;
    }

    /**
     * Get directory ID
     * @return Directory ID
     */
    public String getDirectoryId() {
        return this.mDirectoryId;
    }

    /**
     * Set directory ID
     * @param directoryId Directory ID
     */
    public void setDirectoryId(final String directoryId) {
        this.mDirectoryId = directoryId;
    }

    /**
     * Get service ID
     * @return Service ID
     */
    public String getServiceId() {
        return this.mServiceId;
    }

    /**
     * Set service ID
     * @param serviceId Service ID
     */
    public void setServiceId(final String serviceId) {
        this.mServiceId = serviceId;
    }

    /**
     * Get timestamp
     * @return Timestamp
     */
    public String getTimestamp() {
        final Calendar calendar = Calendar.getInstance();
        final Date currentDate = calendar.getTime();
        final long dateLong = currentDate.getTime();
        return String.valueOf(dateLong);
    }

    /**
     * Get label
     * @return Label
     */
    public String getLabel() {
        return this.mLabel;
    }

    /**
     * Set label
     * @param label Label
     */
    public void setLabel(final String label) {
        this.mLabel = label;
    }

    /**
     * Get description
     * @return Description
     */
    public String getDescription() {
        return this.mDescription;
    }

    /**
     * Set description
     * @param description Description
     */
    public void setDescription(final String description) {
        this.mDescription = description;
    }

    /**
     * Get disclaimer acceptance
     * @return Disclaimer acceptance
     */
    public DisclaimerAcceptance getDisclaimerAcceptance() {
        return this.mDisclaimerAcceptance;
    }

    /**
     * Set disclaimer acceptance
     * @param disclaimerAcceptance Disclaimer acceptance
     */
    public void setDisclaimerAcceptance(final DisclaimerAcceptance disclaimerAcceptance) {
        this.mDisclaimerAcceptance = disclaimerAcceptance;
    }

    /**
     * Get hash
     * @return hash
     */
    public String getHash() {
        return this.mHash;
    }

    /**
     * Set hash
     * @param hash Hash
     */
    public void setHash(final String hash) {
        this.mHash = hash;
    }

    /**
     * Get delivery mode
     * @return Delivery mode
     */
    public DeliveryMode getDeliveryMode() {
        return this.mDeliveryMode;
    }

    /**
     * Set delivery mode
     * @param deliveryMode Delivery mode
     */
    public void setDeliveryMode(final DeliveryMode deliveryMode) {
        this.mDeliveryMode = deliveryMode;
    }

    /**
     * Get source
     * @return Source
     */
    public String getSource() {
        return this.mSource;
    }

    /**
     * Set source
     * @param source Source
     */
    public void setSource(final String source) {
        this.mSource = source;
    }

    /**
     * Get exclude body
     * @return Exclude body
     */
    public String getExcludeBody() {
        return this.mExcludeBody;
    }

    /**
     * Set exclude body
     * @param excludeBody Exclude body
     */
    public void setExcludeBody(final String excludeBody) {
        this.mExcludeBody = excludeBody;
    }

    /**
     * Get print settings
     * @return Print settings
     */
    public PrintSettings getPrintSettings() {
        return this.mPrintSettings;
    }

    /**
     * Set print settings
     * @param printSettings Print settings
     */
    public void setPrintSettings(final PrintSettings printSettings) {
        this.mPrintSettings = printSettings;
    }

    /**
     * Get password
     * @return Password
     */
    public String getPassword() {
        return this.mPassword;
    }

    /**
     * Set password
     * @param password Password
     */
    public void setPassword(final String password) {
        this.mPassword = password;
    }

    /**
     * Get Notification Email
     * @return Notification Email
     */
    public String getNotifyEmail() {
        return this.mNotifyEmail;
    }

    /**
     * Set Notification Email
     * @param notifyEmail Notification Email
     */
    public void setNotifyEmail(final String notifyEmail) {
        this.mNotifyEmail = notifyEmail;
    }
}
