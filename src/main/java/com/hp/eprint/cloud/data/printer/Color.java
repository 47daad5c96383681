/*
 * Wraps the text of one color element and turns it into a ColorMode through ColorMode.fromName
 * each time getValue runs.
 */
package com.hp.eprint.cloud.data.printer;

import com.hp.eprint.options.ColorMode;

import java.io.Serializable;

import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root( strict = false )
public class Color implements Serializable {
	@Text
	private String mValue;

	public ColorMode getValue() {
		return ColorMode.fromName( mValue );
	}
}
