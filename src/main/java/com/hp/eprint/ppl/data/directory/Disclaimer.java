/*
 * Holds a disclaimer element of directory XML with title and text child elements, read by Simple
 * XML and replaceable through the setters.
 */
package com.hp.eprint.ppl.data.directory;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One disclaimer of a directory, shown to the user before a job is sent.
 */
@Root(name = "disclaimer", strict = false)
public class Disclaimer implements Serializable {

	/**
	 * Either child may be missing, which leaves its field null; the setters let code fill or
	 * override the values after parsing.
	 */
	@Element(required = false)
	private String title;

	@Element(required = false)
	private String text;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
