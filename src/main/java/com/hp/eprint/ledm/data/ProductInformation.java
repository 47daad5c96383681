package com.hp.eprint.ledm.data;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Manages the information about a product.
 */
@Root(strict=false)
public class ProductInformation {
	/** Manufacturer name and model as <MakeAndModel> in the printer response. */
	@Element(name = "MakeAndModel", required=false)
	private String makeAndModel;
	
	/** Manufacturer printer base name as <MakeAndModelBase> in the printer response. */
	@Element(name = "MakeAndModelBase", required=false)
	private String makeAndModelBase;
	
	/** Manufacturer family name and model as <MakeAndModelFamily> in the printer response. */
	@Element(name = "MakeAndModelFamily", required=false)
	private String makeAndModelFamily;

	/** Manufacturer product number as <ProductNumber> in the printer response. */
	@Element(name = "ProductNumber", required=false)
	private String productNumber;

	/** Manufacturer product serial number as <SerialNumber> in the printer response. */
	@Element(name = "SerialNumber", required=false)
	private String serialNumber;

	/** Manufacturer version details as <Version> in the printer response. */
	@Element(name = "Version", required=false)
	private Version version;

	/**
	 * Provides make and model information as a string format.
	 * 
	 * @return Make and model number.
	 */
	public String getMakeAndModel() {
		return makeAndModel;
	}

	/**
	 * Provides the make and model information of the base.
	 * 
	 * @return Make and model base information.
	 */
	public String getMakeAndModelBase() {
		return makeAndModelBase;
	}
		
	/**
	 * Provides the data related to the manufacturer or family name.
	 * 
	 * @return Manufacturer or family name.
	 */
	public String getMakeAndModelFamily() {
		return makeAndModelFamily;
	}

	/**
	 * Provides product number of the printer.
	 * 
	 * @return Printer's product number.
	 */
	public String getProductNumber() {
		return productNumber;
	}

	/**
	 * Provides product serial number of the printer.
	 * 
	 * @return Printer's serial number.
	 */
	public String getSerialNumber() {
		return serialNumber;
	}

	/**
	 * Provides Version details of the printer.
	 * 
	 * @return Version of the printer.
	 */
	public Version getVersion() {
		return version;
	}
	
	/**
	 * Converts the product information details such as make and model, 
	 * product number and etc. to a string format.
	 *
	 * @return Product Information details in string format.
	 */
	@Override
	public String toString() {
		// Order is version, make and model, base, family, product number; the serial number is
		// left out of this output.
		String value = "ProductInformation=[";
		
    	value += "" + (this.getVersion() == null ? "null, " : this.getVersion()+", ");
    	value += "" + (this.getMakeAndModel() == null ? "null, " : this.getMakeAndModel()+", ");
    	value += "" + (this.getMakeAndModelBase() == null ? "null, " : this.getMakeAndModelBase()+", ");
    	value += "" + (this.getMakeAndModelFamily() == null ? "null, " : this.getMakeAndModelFamily()+", ");
    	// The last field has no trailing ", " before the closing bracket.
    	value += "" + (this.getProductNumber() == null ? "null" : this.getProductNumber());

    	value += "]";    	

    	return value;
	}
}
