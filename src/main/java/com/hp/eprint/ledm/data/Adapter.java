package com.hp.eprint.ledm.data;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Provides data for a specific LEDM Adapter, including resource node
 * and hardware configuration. 
 */
@Root(strict=false)
public class Adapter {
	/** Hardware details of the Adapter as <HardwareConfig> in the printer response. */
	@Element(name = "HardwareConfig", required=false)
    private HardwareConfig hardwareConfig;
	
	/** Resource node details for the Adapter as <ResourceNode> in the printer response. */
	@Element(name = "ResourceNode", required=false)
    private ResourceNode resourceNode;

	/**
	 * Returns the <HardwareConfig> details as an object in the printer response.
	 * 
	 * @return Hardware Configuration details for the printer as an object.
	 */
	public HardwareConfig getHardwareConfig() {
		return hardwareConfig;
	}

	/**
	 * Returns the <ResourceNode> details as an object in the printer response.
	 * 
	 * @return Resource Node details for the printer as an object.
	 */
	public ResourceNode getResourceNode() {
		return resourceNode;
	}
    
    /**
     * Returns the 'Adapter' details in a string form which consists of
     * <HardwareConfig> and <ResourceNode> elements converted to strings.
     * 
     * @return Adapter details in String form.
     */
    @Override
    public String toString() {
    	// Fields print in order HardwareConfig, ResourceNode, each followed by ", ", so output
    	// ends as ", ]".
    	String value = "Adapter=[";
    	
    	// A missing element prints as the literal "null", since both elements are optional.
    	value += "" + (this.getHardwareConfig() == null ? "null, " : this.getHardwareConfig()+", ");
    	value += "" + (this.getResourceNode() == null ? "null, " : this.getResourceNode()+", ");
    	value += "]";
    	
    	return value;
    }
}
