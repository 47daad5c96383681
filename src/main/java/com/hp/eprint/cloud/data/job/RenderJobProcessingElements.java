package com.hp.eprint.cloud.data.job;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

/**
 * This object is used to hold the processing elements for a render job.
 */
@Root(strict=false)
@Order(elements = { "StartImmediately", "OutputDevice" })
class RenderJobProcessingElements {
	
    /**
     * Start immediately.
     */
    @Element(name="StartImmediately", required=false)
    private boolean mStartImmediately;
    
    /**
     * URI to the output.
     */
    @Element(name="OutputDevice", required=false)
    private String mOutput;
    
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
     * Gets the output URI of this render job.
     * @return The URI to the output.
     */
    public String getOutput() {
        // Holds the raw OutputDevice text and is null when the element is absent.
        return mOutput;
    }
    
    /**
     * Sets the output URI for this render job.
     * @param output The URI to set.
     */
    public void setOutput(String output) {
        mOutput = output;
    }
}
