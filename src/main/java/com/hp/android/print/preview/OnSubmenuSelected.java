/*
 * Callback fired when a submenu button is chosen.
 */
package com.hp.android.print.preview;

import android.view.View;

public interface OnSubmenuSelected {

	public void onSelect(View button);

}
