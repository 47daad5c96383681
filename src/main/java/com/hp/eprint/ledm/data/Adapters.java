package com.hp.eprint.ledm.data;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Provides the LEDM adapter list and version details.
 */
@Root(strict=false)
public class Adapters {
	/** <Adapter> details in the printer response. */
	@ElementList(entry="Adapter", inline=true, required=false)
	private List<Adapter> adapters;
	
	/** 'Version' details for the LEDM as <Version> in the printer response. */
	@Element(name = "Version", required=false)
    private Version version;

	/**
	 * Returns the 'Adapter' details for the printer.
	 * 
	 * @return List of adapters.
	 */
	public List<Adapter> getAdapters() {
		return adapters;
	}
	
	/**
	 * Returns the 'Version' details for the LEDM feature.
	 * 
	 * @return Version of the LEDM.
	 */
	public Version getVersion() {
		return version;
	}
	
	/**
	 * Provides a string representation of the Adapters object
	 * which includes Version and Adapter details.
	 * 
	 * @return Adapters object in a string representation.
	 */
	@Override
	public String toString() {
		// Version comes first, then the adapter list, each followed by ", ".
		String value = "Adapters=[";
    	
    	value += "" + (this.getVersion() == null ? "null, " : this.getVersion()+", ");
    	// A list with no Adapter entries may be null rather than empty, because the list is
    	// optional and inline.
    	value += "" + (this.getAdapters() == null ? "null, " : this.getAdapters()+", ");
    	value += "]";
    	
    	return value;
	}	
}
