/*
 * Maps an element whose text body is its only bound value, used where a URI arrives as plain
 * element text.
 */
package com.hp.eprint.cloud.data.common;

import java.io.Serializable;

import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(strict = false)
public class TextValue implements Serializable {
	@Text(required = false)
	private String mValue;

	public String getValue() {
		return mValue;
	}

	public void setValue(String value) {
		mValue = value;
	}
}
