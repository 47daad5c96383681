package com.hp.eprint.ledm.data;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Provides the data related to the product configuration.
 */
@Root(strict=false)
public class ProductConfigDyn {
	/** Product information details as <ProductInformation> in the printer response from the response. */
	@Element(name = "ProductInformation", required=false)
	private ProductInformation productInformation;

	/** Product configuration version details from the printer response as <Version>. */
	@Element(name = "Version", required=false)
	private Version version;

	/**
	 * Provides the <ProductInformation> details for the printer.
	 * 
	 * @return Product information details such as name of the printer, etc.
	 */
	public ProductInformation getProductInformation() {
		return productInformation;
	}

	/**
	 * Provides version detail of the printer product configuration.
	 *  
	 * @return Version details of the printer product configuration.
	 */
	public Version getVersion() {
		return version;
	}

	/**
	 * Returns the product configuration details in string format.
	 * 
	 * @return ProductConfigDyn details in string format. 
	 */
	@Override
	public String toString() {
		// Version comes first with ", ", then the product information, or "null" if it is missing.
		String value = "ProductConfigDyn=[";
		
    	value += "" + (this.getVersion() == null ? "null, " : this.getVersion()+", ");
    	// The nested ProductInformation prints through its own toString.
    	value += "" + (this.getProductInformation() == null ? "null" : this.getProductInformation());
    	value += "]";
    	
    	return value;
	}
}
