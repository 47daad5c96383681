package com.hp.eprint.ledm.data;

import java.util.Iterator;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Manages discovery tree details and supported / provided Ifc data.
 */
@Root(strict=false)
public class DiscoveryTree {
	/** 'Version' details for the LEDM as <Version> in the printer response. */
	@Element(name = "Version", required=false)
	private Version version;

	/** <SupportedTree> details in the printer response. */
	@ElementList(entry="SupportedTree", inline=true, required=false)
	private List<SupportedTree> supportedTreeList;

	/** <SupportedIfc> details in the printer response. */
	@ElementList(entry="SupportedIfc", inline=true, required=false)
	private List<SupportedIfc> supportedIfcList;
	
	/**
	 * Provides the list of all supported interfaces as <SupportedIfc> in the printer response.
	 * 
	 * @return List of <SupportedIfc>
	 */
	public List<SupportedIfc> getSupportedIfcList() {
		return supportedIfcList;
	}
	
	/**
	 * Provides the list of all supported trees as <SupportedTree> in the printer response.
	 * 
	 * @return List of <SupportedTree>
	 */
	public List<SupportedTree> getSupportedTreeList() {
		return supportedTreeList;
	}

	/**
	 * Provides the version of the discovery tree.
	 * 
	 * @return <Version> of the discovery tree.
	 */
	public Version getVersion() {
		return version;
	}

	/**
	 * Converts the discovery tree information to a string format with all the discovery tree details
	 * such as its version details, supported tree, supported Ifc.
	 * 
	 * @return Discovery Tree details in the string format.
	 */
	@Override
	public String toString() {
		// Two separate iterators walk the two optional lists; each list prints "null]" when
		// absent.
		Iterator<SupportedTree> treeIterator;
		SupportedTree supportedTree;
		
		Iterator<SupportedIfc> ifcIterator;
		SupportedIfc supportedIfc;
		
		String value = "DiscoveryTree=[";
		// Version comes first, followed by ", ".
		value += version == null ? "null, " : version+", ";
		value += "Supported Tree List=[";
		// A missing list closes the bracket itself, so both branches end with "]".
		if (this.supportedTreeList == null)
			value += "null]";
		else {
			treeIterator = this.supportedTreeList.iterator();
			while(treeIterator.hasNext()){
				supportedTree = treeIterator.next();
	            // Every entry is followed by ", ", so a non-empty list ends as ", ]".
	            value += supportedTree + ", ";
	        }
			value += "]";
		}
		
		value += "Supported Ifc List=[";
		if (this.supportedIfcList == null)
			value += "null]";
		else {
			ifcIterator = this.supportedIfcList.iterator();
			while(ifcIterator.hasNext()){
				supportedIfc = ifcIterator.next();
	            value += supportedIfc + ", ";
	        }
			value += "]";
		}

        // Closes the outer DiscoveryTree bracket.
        value += "]";
        return value;
	}
}
