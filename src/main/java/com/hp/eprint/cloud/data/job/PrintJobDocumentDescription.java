/*
 * Holds the XML description of one document in a print job, mapped by Simple XML with all four
 * elements optional; strict = false lets unknown elements in incoming XML be skipped.
 */
package com.hp.eprint.cloud.data.job;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

/**
 * A simple class representing a document print description.
 */
@Root(strict = false)
@Order(elements = {"Name", "DocumentFormat", "DataSinkURI"})
class PrintJobDocumentDescription {

    // With required = false, a missing Name element still parses and leaves the field null; the
    // same holds for the other three.
    @Element(name = "Name", required = false)
    private String mName;

    @Element(name = "DocumentFormat", required = false)
    private String mDocumentFormat;

    @Element(name = "DataSinkURI", required = false)
    private String mDataSinkURI;

    // PreviewURI is not named in the @Order list, which fixes the order of only the other three
    // elements.
    @Element(name = "PreviewURI", required = false)
    private String mPreviewUri;

    public String getName() {
        return mName;
    }

    public void setName(String value) {
        mName = value;
    }

    public String getDocumentFormat() {
        return mDocumentFormat;
    }

    public void setDocumentFormat(String value) {
        mDocumentFormat = value;
    }

    public String getDataSinkURI() {
        return mDataSinkURI;
    }

    public void setDataSinkURI(String value) {
        mDataSinkURI = value;
    }

    public String getPreviewUri() {
        return mPreviewUri;
    }

    public void setPreviewUri(String value) {
        mPreviewUri = value;
    }

}
