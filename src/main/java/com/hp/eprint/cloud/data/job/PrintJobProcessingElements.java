package com.hp.eprint.cloud.data.job;

import com.hp.eprint.cloud.data.common.Link;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

/**
 * This object is used to hold the processing elements for a print job.
 */
@Root(strict=false)
@Order(elements = { "StartImmediately", "Link", "DeviceId", "DeviceEmailId", "JobCopies" })
class PrintJobProcessingElements {
	
    /**
     * The number of copies.
     */
    @Element(name="JobCopies", required=false)
    private int mNumberOfCopies;
    
    /**
     * A link to the output device.
     */
    @Element(name="Link", required=false)
    private Link mLink;
    
    /**
     * Start immediately.
     */
    @Element(name="StartImmediately", required=false)
    private boolean mStartImmediately;
    
    /**
     * The e-mail ID of the device.
     */
    @Element(name="DeviceEmailId", required=false)
    private String mDeviceEmailId;
    
    /**
     * The ID of the device.
     */
    @Element(name="DeviceId", required=false)
    private String mDeviceId;
   
    /**
     * Gets the flag for starting immediately.
     * @return true if this job shall start immediately; otherwise, false.
     */
    public boolean startsImmediately() {
        // A missing StartImmediately element reads as false.
        return mStartImmediately;
    }
    
    /**
     * Sets the flag for starting immediately.
     * @param startImmediately true if the job should start immediately; otherwise, false.
     */
    public void setStartImmediately(boolean startImmediately) {
        mStartImmediately = startImmediately;
    }

    /**
     * Gets the URI location.
     * @return The URI, or <code>null</code> if there is no link.
     */
    public String getLinkLocation() {
        // Only the href of the link is exposed; with no Link element the result is null.
        return mLink != null ? mLink.getHref() : null;
    }

    /**
     * Gets the device ID for this print job.
     * @return The ID, or <code>null</code> if it does not exist.
     */
    public String getDeviceId() {
        // Null when the DeviceId element was absent.
        return mDeviceId;
    }
    
    /**
     * Sets the device ID for this print job.
     * @param deviceId The ID to set.
     */
    public void setDeviceId(String deviceId) {
        mDeviceId = deviceId;
    }
    
    /**
     * Gets the device e-mail ID for this print job.
     * @return The ID.
     */
    public String getDeviceEmailId() {
        return mDeviceEmailId;
    }
    
    /**
     * Sets the device e-mail ID for this print job.
     * @param deviceEmailId The ID to set.
     */
    public void setDeviceEmailId(String deviceEmailId) {
        mDeviceEmailId = deviceEmailId;
    }
    
    /**
     * Gets the number of copies for this print job.
     * @return The number of copies.
     */
    public int getNumberOfCopies() {
        // JobCopies is optional and primitive, so an absent element reads as 0.
        return mNumberOfCopies;
    }
    
    /**
     * Sets the number of copies to use for this print job.
     * @param numberOfCopies The number of copies to use.
     */
    public void setNumberOfCopies(int numberOfCopies) {
        // No range check; the value is serialized exactly as given.
        mNumberOfCopies = numberOfCopies;
    }
}
