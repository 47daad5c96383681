package com.hp.eprint.ledm.data;

import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Manages the 'ConsumableLifeState' state details in the printer response.
 * <ConsumableLifeState>.
 */
@Root(strict=false)
public class ConsumableLifeState {
	
	/**
	 * Value strings and element names from the printer response; nothing in this class reads them.
	 */
	public static final String MARKING_AGENT = "markingAgent";
	public static final String USER_REPLACEABLE = "userReplaceable";
	public static final String CONSUMABLE_STATE = "ConsumableState";
	
	@Element(name = "ConsumableState", required=false)
	private String consumableState;
	
	@Element(name = "MeasuredQuantityState", required=false)
	private String measuredQuantityState;
	
	/**
	 * Provides the consumable state details. 
	 * This method collects the measured quantity state and
	 * the consumable state in a list.
	 * 
	 * @return ArrayList<String>
	 */
	public ArrayList<String> getConsumableLifeState() {
		// A new list on every call, always with two entries and measured quantity first; entries
		// may be null.
		ArrayList<String> list = new ArrayList<String>();
		
		list.add(measuredQuantityState);
		list.add(consumableState);
		
		return list;
	}
	
	/**
	 * Provides the consumable state details.
	 * 
	 * @return ConsumableState of the printer in string format.
	 */
	public String getConsumableState() {
		return consumableState;
	}
	
	/**
	 * Provides the measured quantity state details for the printer.
	 * 
	 * @return Measured quantity state of the printer in string format.
	 */
	public String getMeasuredQuantityState() {
		return measuredQuantityState;
	}
		
	/**
	 * Converts the measured quantity state and consumable state details to string format.
	 * 
	 * @return ConsumableLifeState details in the string format.
	 */
	@Override
	public String toString() {
		// The two states are joined with no separator, measured quantity first.
		String value = "ConsumableLifeState=[";
		
		value += "" + (this.measuredQuantityState == null ? 
				"null" : this.measuredQuantityState);
		// A null left operand still concatenates as "null", the same as the quoted form above.
		value += "" + (this.consumableState == null ? 
				null : this.consumableState);
		
        value += "]";
        
        return value;
	}
}
