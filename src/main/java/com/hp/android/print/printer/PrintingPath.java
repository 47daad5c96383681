/*
 * A print target that tracks its last-use time and supplies intent Bundles.
 */
package com.hp.android.print.printer;

import android.os.Bundle;

public interface PrintingPath {
	public long getLastTimeUsed();
	public void setLastTimeUsed(long currentTimeMillis);
	public Bundle getIntentBundle();
	public Bundle refresh();
}
