/*
 * Holds the Consumable entries that Simple XML reads from repeated inline <Consumable> elements,
 * and joins their strings into one bracketed summary.
 */
package com.hp.eprint.ledm.data;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Defines the information for a consumable subunit.
 */
@Root(strict=false)
public class ConsumableSubunit {
	@ElementList(entry="Consumable", inline=true, required=false)
	private List<Consumable> consumableList;
	
	public List<Consumable> getConsumableList() {
		return consumableList;
	}
	
	@Override
	public String toString() {
		String value = "ConsumableSubunit=[";
		
		// A null list prints only the outer brackets ("ConsumableSubunit=[]"), while an empty list
		// prints "ConsumableSubunit=[[]]".
		if (this.consumableList != null) {
			value += "[";

			for (Consumable consumable : consumableList) {
				value += consumable.toString();
			}
        	
			value += "]";
		}
		
        value += "]";
        
        return value;
	}
}
