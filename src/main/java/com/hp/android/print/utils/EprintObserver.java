/*
 * Receives each update an EprintObservable sends, together with its payload.
 */
package com.hp.android.print.utils;

public interface EprintObserver {

	void update(EprintObservable observable, Object object);

}
