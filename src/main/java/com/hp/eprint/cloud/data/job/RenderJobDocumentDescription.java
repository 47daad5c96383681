package com.hp.eprint.cloud.data.job;

import com.hp.eprint.cloud.data.common.TextValue;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

/**
 * This object is used to hold the description details for a render job.
 */
@Root(strict=false)
@Order(elements = { "Name", "DocumentCharset", "DocumentFormat", "DocumentURI", "DataSinkURI", "OutputURI" })
class RenderJobDocumentDescription {
	
    /**
     * Name of the document.
     */
    @Element(name="Name", required=false)
    private String mName;
    
    /**
     * Charset of the document.
     */
    @Element(name="DocumentCharset", required=false)
    private String mDocumentCharset;
    
    /**
     * Format of the document.
     */
    @Element(name="DocumentFormat", required=false)
    private String mDocumentFormat;
    
    /**
     * An URI to the document.
     */
    @Element(name="DocumentURI", required=false)
    private TextValue mDocumentURI = new TextValue();
    
    /**
     * An URI to the data sink.
     */
    @Element(name="DataSinkURI", required=false)
    private TextValue mDataSinkURI = new TextValue();
    
    /**
     * An URI to the output.
     */
    @Element(name="OutputURI", required=false)
    private TextValue mOutputURI = new TextValue();
    
    /**
     * Gets the name of the document.
     * @return The name.
     */
    public String getName() {
        // Null when the Name element was absent.
        return mName;
    }
    
    /**
     * Sets the name of this document.
     * @param name The name.
     */
    public void setName(String name) {
        mName = name;
    }
    
    /**
     * Gets the document charset name.
     * @return The charset name.
     */
    public String getDocumentCharset() {
        return mDocumentCharset;
    }
    
    /**
     * Sets the document charset name.
     * @param documentCharset The name.
     */
    public void setDocumentCharset(String documentCharset) {
        mDocumentCharset = documentCharset;
    }
    
    /**
     * Gets the format of this document.
     * @return The format.
     */
    public String getDocumentFormat() {
        return mDocumentFormat;
    }
    
    /**
     * Sets the format for this document.
     * @param documentFormat The format.
     */
    public void setDocumentFormat(String documentFormat) {
        mDocumentFormat = documentFormat;
    }
    
    /**
     * Gets the data sink URI.
     * @return The data sink URI.
     */
    public String getDataSinkURI() {
        // The TextValue fields start non-null, but deserialization may replace them with null when
        // the element is missing, hence the check.
        return mDataSinkURI != null ? mDataSinkURI.getValue() : null;
    }
    
    /**
     * Sets the data sink URI.
     * @param dataSinkURI The data sink URI to set.
     */
    public void setDataSinkURI(String dataSinkURI) {
        // The holder is recreated if deserialization left it null, so setting a URI always
        // succeeds.
        if(mDataSinkURI == null) {
            mDataSinkURI = new TextValue();
        }
        // Null is stored as the inner value; the DataSinkURI element itself stays present.
        mDataSinkURI.setValue(dataSinkURI);
    }
    
    /**
     * Gets the URI to the output.
     * @return The URI.
     */
    public String getOutputUri() {
        // Null either when OutputURI was missing or when its holder carries no value.
        return mOutputURI != null ? mOutputURI.getValue() : null;
    }
    
    /**
     * Sets the URI to the output.
     * @param outputUri The URI.
     */
    public void setOutputUri(String outputUri) {
        // Recreate the holder if deserialization left it null.
        if(mOutputURI == null) {
            mOutputURI = new TextValue();
        }
        mOutputURI.setValue(outputUri);
    }
}
