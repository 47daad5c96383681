/*
 * Describes one document of a job as an XML-mapped bean: plain strings for name, charset and
 * format, and three URI elements wrapped in TextValue objects. Callers handle the URIs as strings:
 * the getters unwrap the TextValue and the setters create one when needed, so the wrapper never
 * leaves the class. Elements are written in @Order sequence. On read, unknown elements are ignored
 * and absent ones leave fields at their initial values.
 */
package com.hp.eprint.cloud.data.job;

import com.hp.eprint.cloud.data.common.TextValue;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

/**
 * Job document.
 */
@Order( elements = {"Name", "DocumentCharset","DocumentFormat", "DocumentURI", "DataSinkURI", "OutputURI"})
@Root( strict = false)
class JobDocument {
	@Element( name = "Name", required = false)
	private String name;

	@Element( name = "DocumentCharset", required = false)
	private String documentCharset;

	@Element( name = "DocumentFormat", required = false)
	private String documentFormat;

	@Element( name = "DocumentURI", required = false)
	private TextValue documentUri = new TextValue();

	@Element( name = "DataSinkURI", required = false)
	private TextValue dataSinkUri = new TextValue();

	@Element( name = "OutputURI", required = false)
	private TextValue outputUri  = new TextValue();

	public String getName() {
		return name;
	}
	
	public void setName( String name ) {
		this.name = name;
	}
	
	public String getDocumentCharset() {
		return documentCharset;
	}

	public void setDocumentCharset( final String documentCharset ) {
		this.documentCharset = documentCharset;
	}

	public String getDocumentFormat() {
		return documentFormat;
	}

	public void setDocumentFormat( final String documentFormat ) {
		this.documentFormat = documentFormat;
	}
	
	// Returns null instead of failing when the wrapper field itself is null.
	public String getDataSinkUri() {
        return dataSinkUri != null ? dataSinkUri.getValue() : null;
    }

	// Recreates the wrapper if it is null so the value is never dropped; a null argument is stored
	// inside the wrapper rather than clearing the field.
	public void setDataSinkUri( final String s ) {
        if (dataSinkUri == null)
            dataSinkUri =  new TextValue();
		dataSinkUri.setValue( s );
	}

    public String getOutputUri() {
        return outputUri != null ? outputUri.getValue() : null;
    }

	public void setOutputUri( final String s ) {
         if (outputUri == null)
             outputUri = new TextValue();
		outputUri.setValue( s );
	}
}
