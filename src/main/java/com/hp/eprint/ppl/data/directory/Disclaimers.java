/*
 * Holds a directory's disclaimer entries, the raw display attribute and an accepted flag.
 * Directory uses it for the display policy, counts and Bundle round-trips.
 */
package com.hp.eprint.ppl.data.directory;

import java.io.Serializable;
import java.util.Vector;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class Disclaimers implements Serializable {
	
	@Attribute
	private String display;
	
	/**
	 * Inline means each disclaimer element sits directly under this element with no wrapping list
	 * element.
	 */
	@ElementList(inline=true)
	private Vector<Disclaimer> list;
	
	/**
	 * Optional attribute, so it stays false when the XML omits it.
	 */
	@Attribute(required=false)
	private boolean mAccepted;
	
	public Disclaimers () {}
	
	/**
	 * Creates the list on first add, since a disclaimers object built in code starts without one.
	 */
	public void add(Disclaimer object){
		if (list == null) {
			list = new Vector<Disclaimer>();
		}
		list.add(object);
	}
	
	public String getDisplay() {
		return display;
	}
	
	public DisclaimerDisplayPolicy getDisplayPolicy() {
		return DisclaimerDisplayPolicy.parse(display);
	}
	
	public Vector<Disclaimer> getList() {
		return list;
	}
	
	public boolean isAccepted() {
		return mAccepted;
	}
	
	public void setAccepted(boolean accepted) {
		mAccepted = accepted;
	}

	public void setDisplay(String display) {
		this.display = display;
	}

	public void setList(Vector<Disclaimer> list) {
		this.list = list;
	}
	
	/**
	 * Returns 0 rather than failing when no list was parsed or added.
	 */
	public int size() {
		return list != null ? list.size() : 0;
	}

}
