package com.hp.eprint.ledm.data;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Manages all the details for a ConsumableConfigDyn <ConsumableConfigDyn>.
 */
@Root(strict=false)
public class ConsumableConfigDyn {
	/**
	 * Inline list, so ConsumableInfo elements sit directly under the root; an absent list leaves
	 * this null.
	 */
	@ElementList(entry="ConsumableInfo", inline=true, required=false)
	private List<ConsumableInfo> consumableInfo;

	/**
	 * Provides consumable info <ConsumableInfo> in the printer response.
	 * 
	 * @return Consumable Info.
	 */
	public List<ConsumableInfo> getConsumableInfo() {
		return consumableInfo;
	}
	
	/**
	 * Converts the complete data for the ConsumableConfigDyn into the string format.
	 * 
	 * @return ConsumableConfigDyn object in string format.
	 */
	@Override
	public String toString() {
		// Output looks like "ConsumableConfigDyn=[" followed by the list's own toString and "]".
		String value = "ConsumableConfigDyn=[";

        // A missing list prints as "null" instead of "[]".
        value += (this.consumableInfo != null ? this.consumableInfo.toString() : "null");
        value += "]";
        
        return value;
	}
}
