package com.hp.eprint.ledm.data;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Manages hardware configuration details.
 */
@Root(strict=false)
public class HardwareConfig {
	/** Mac address of the hardware as <MacAddress> in the printer response. */
	@Element(name = "MacAddress", required=false)
	private String macAddress;

	/** Name of the hardware as <Name> in the printer response. */
	@Element(name = "Name", required=false)
	private String name;

	/** Connection state of the hardware as <IsConnected> in the printer response. */
	@Element(name = "IsConnected", required=false)
	private Boolean isConnected;

	/** Whether this is the interface of the current request, as <IsCurrentRequestInterface>. */
	@Element(name = "IsCurrentRequestInterface", required=false)
	private Boolean isCurrentRequestInterface;

	/**
	 * Provides the connection state for the hardware.
	 * 
	 * @return True if connected.
	 */
	public Boolean getIsConnected() {
		// Boxed Boolean: null means the element was absent, which is different from false.
		return isConnected;
	}
	
	/**
	 * Provides whether the hardware is the interface of the current request. 
	 * 
	 * @return True if it is the current request interface. 
	 */
	public Boolean getIsCurrentRequestInterface() {
		// Null when the response omits the element; callers must not unbox it without a check.
		return isCurrentRequestInterface;
	}

	/**
	 * Returns the mac address for the printer station adaptor.
	 * @return Mac Address for the hardware.
	 */
	public String getMacAddress() {
		return macAddress;
	}	

	/**
	 * Returns the name of the printer station adaptor.
	 * 
	 * @return Name of the hardware. 
	 */
	public String getName() {
		return name;
	}
		
	/**
	 * Converts the hardware details to string format.
	 * 
	 * @return Converts the hardware info to string format.
	 */
	@Override
	public String toString() {
		String value = "HardwareConfig=[";
		
		// Output order is name, MAC address, connected, current-interface, each followed by ", ".
		value += "" + (this.getName() == null ? "null, " : this.getName()+", ");
		value += "" + (this.getMacAddress() == null ? "null, " : this.getMacAddress()+", ");
		value += "" + (this.getIsConnected() == null ? "null, " : this.getIsConnected()+", ");
		value += "" + (this.getIsCurrentRequestInterface() == null ? "null, " : this.getIsCurrentRequestInterface()+", ");

        value += "]";
        
        return value;
	}
}
