package com.hp.eprint.ledm.data;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Manages the consumable information.
 */
@Root(strict=false)
public class ConsumableInfo {
	
	public static final String CONSUMABLE_TYPE_ENUM = "ConsumableTypeEnum"; 
	public static final String CONSUMABLE_REPLACEABILITY_TYPE = "ConsumableReplaceabilityType";
	public static final String CONSUMABLE_CONTENT_TYPE = "ConsumableContentType";
	public static final String CONSUMABLE_LABEL_CODE = "ConsumableLabelCode";
	public static final String CONSUMABLE_LIFE_STATE = "ConsumableLifeState";
	
	/** Consumable content <ConsumableContentType> type in the printer response. */
	@Element(name = "ConsumableContentType", required=false)
	private String consumableContentType;
	
	/** Consumable label code details. in the printer response <ConsumableLabelCode>. */
	@Element(name = "ConsumableLabelCode", required=false)
	private String consumableLabelCode;
	
	/** Consumable life state <ConsumableLifeState> in the printer response. */
	@Element(name = "ConsumableLifeState", required=false)
	private ConsumableLifeState consumableLifeState;

	/** Consumable replaceability type <ConsumableReplaceabilityType> in the printer response. */
	@Element(name = "ConsumableReplaceabilityType", required=false)
	private String consumableReplaceabilityType;

	/** Consumable type enumeration name. */
	@Element(name = "ConsumableTypeEnum", required=false)
	private String consumableTypeEnum;
	
	/**
	 * Provides the consumable content type details of the printer.
	 * 
	 * @return Consumable content type details of the printer.
	 */
	public String getConsumableContentType() {
		return consumableContentType;
	}
	
	/**
	 * Provides the label details of the consumables supported by the printer
	 * 
	 * @return Label details of the consumables supported by the printer.
	 */
	public String getConsumableLabelCode() {
		return consumableLabelCode;
	}
	
	/**
	 * Provides the consumable life state details. 
	 * 
	 * @return ConsumableLifeState object.
	 */
	public ConsumableLifeState getConsumableLifeState() {
		return consumableLifeState;
	}
	
	/**
	 * Returns the consumable replaceability type. 
	 * 
	 * @return Consumable replaceability type.
	 */
	public String getConsumableReplaceabilityType() {
		return consumableReplaceabilityType;
	}
	
	/**
	 * Returns the consumable type enumeration.
	 * 
	 * @return Consumable Type Enumeration.
	 */
	public String getConsumableTypeEnum() {
		return consumableTypeEnum;
	}
	
	/**
	 * Converts the consumable information to string format.
	 * 
	 * @return ConsumableInfo in string format. 
	 */
	@Override
	public String toString() {
		// Fields are joined with no separator, in the order content type, replaceability, type
		// enum, label code, life state.
		String value = "ConsumableInfo=[";
		
		// Concatenating a null gives the text "null", so a missing field still prints as "null".
		value += "" + (this.consumableContentType == null ? 
				null : this.consumableContentType);
		value += "" + (this.consumableReplaceabilityType == null ? 
				null : this.consumableReplaceabilityType);
		value += "" + (this.consumableTypeEnum == null ? 
				null : this.consumableTypeEnum);
		value += "" + (this.consumableLabelCode == null ? 
				null : this.consumableLabelCode);
		// A present life state prints through ConsumableLifeState.toString.
		value += "" + (this.consumableLifeState == null ? 
				null : this.consumableLifeState);
		
        value += "]";
        
        return value;
	}
}
