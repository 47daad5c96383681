package com.hp.eprint.ledm.data;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Manages the product usage information.
 */
@Root(strict=false)
public class ProductUsageDyn {
	/**
	 * Consumables are reached through this optional subunit; if it is absent, getConsumables
	 * returns null.
	 */
	@Element(name = "ConsumableSubunit", required=false)
	private ConsumableSubunit consumableSubunit;
	
	/** Manufacturer version details as <Version> in the printer response. */
	@Element(name = "Version", required=false)
	private Version version;
	
	/**
	 * Returns the list of the consumables the printer.
	 * 
	 * @return List of the consumables.
	 */
	public List<Consumable> getConsumables() {
		// Null when either the subunit or its list is missing; an empty list is never created
		// here.
		return (this.consumableSubunit == null ? null : this.consumableSubunit.getConsumableList());
	}
	
	/**
	 * Provides version details of the printer.
	 * 
	 * @return Version of the printer.
	 */
	public Version getVersion() {
		return version;
	}

	/**
	 * Converts the product usage details to string format.
	 * 
	 * @return ProductUsageDyn details in string format.
	 */
	@Override
	public String toString() {
		String value = "ProductUsageDyn=[";
		
    	value += "" + (this.getVersion() == null ? "null, " : this.getVersion()+", ");
    	// The subunit prints through ConsumableSubunit.toString, or as "null" when absent.
    	value += "" + (this.consumableSubunit == null ? "null" : this.consumableSubunit);
    	
    	value += "]";
    	
    	return value;
	}
}
