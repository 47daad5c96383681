package com.hp.eprint.ledm.data;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Manages the manifest related information.
 */
@Root(strict=false)
public class Manifest {
	/** Manifest URI as <ManifestURI> in the printer response. */
	@Element(name = "ManifestURI", required=false)
	private String manifestURI;

	/** 'ResourceMap' details as <ResourceMap> in the printer response. */
	@Element(name = "ResourceMap", required=false)
    private ResourceMap resourceMap;
    
	/** 'Version' details of the manifest state <Version> in the printer response. */
	@Element(name = "Version", required=false)
    private Version version;
	
	/**
	 * Provides Manifest URI for the printer.
	 * 
	 * @return Manifest URI for the printer.
	 */
	public String getManifestURI() {
		return manifestURI;
	}
	
	/**
	 * Returns the ResourceMap details as an object from the printer manifest response.
	 * 
	 * @return Resource Map details as an object.
	 */
	public ResourceMap getResourceMap() {
		return resourceMap;
	}
	
	/**
	 * Returns the version details of the manifest data.
	 * 
	 * @return Version details of the manifest.
	 */
	public Version getVersion() {
		return version;
	}

	/**
	 *  Converts the manifest details to a string format.
	 *  
	 *  @return Manifest details in the converted string format.
	 */
	@Override
	public String toString() {
		// manifestURI is not included in this output.
		String value = "Manifest=[";
    	
    	value += "" + (this.getVersion() == null ? "null, " : this.getVersion()+", ");
    	// The resource map is appended twice with no separator between the copies.
    	value += "" + (this.getResourceMap() == null ? "null" : this.getResourceMap());
    	value += "" + (this.getResourceMap() == null ? "null" : this.getResourceMap());
    	value += "]";
    	
    	return value;
	}	
}
