/*
 * Simple XML stores the element's text here, and getValue converts it with MarginType.fromName on
 * every call.
 */
package com.hp.eprint.cloud.data.printer;

import com.hp.eprint.options.MarginType;

import java.io.Serializable;

import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * One margin setting a cloud printer supports, by its name.
 */
@Root( strict = false )
public class Margin implements Serializable {
	@Text
	private String mValue;

	public MarginType getValue() {
		return MarginType.fromName( mValue );
	}
}
