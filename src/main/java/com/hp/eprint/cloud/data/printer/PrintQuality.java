/*
 * Simple XML stores the element's text here. getValue names the options enum by its full package
 * because this class has the same simple name.
 */
package com.hp.eprint.cloud.data.printer;

import java.io.Serializable;

import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * One print quality a cloud printer supports, by its name.
 */
@Root( strict = false )
public class PrintQuality implements Serializable {
	@Text
	private String mValue;

	public com.hp.eprint.options.PrintQuality getValue() {
		return com.hp.eprint.options.PrintQuality.fromName( mValue );
	}
}
