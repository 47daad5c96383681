/*
 * Lets a container pass layout params to a preview and ask it to resize.
 */
package com.hp.android.print.preview;

import android.view.ViewGroup;

public interface Resizable {
	void setCustomLayoutParams(ViewGroup.LayoutParams lp);
	void resizeFragmentSize();
}
