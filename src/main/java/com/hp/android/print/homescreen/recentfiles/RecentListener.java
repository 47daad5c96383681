/*
 * Callbacks a collector uses beyond entity delivery: per-key error rows, and onCollected once
 * every key has answered.
 */
package com.hp.android.print.homescreen.recentfiles;

import com.hp.android.print.homescreen.recent.Entity;
import com.hp.android.print.homescreen.recent.EntityProvider;
import com.hp.android.print.homescreen.recent.FailureReason;

public interface RecentListener<T extends Entity, K> extends EntityProvider<T> {

    void onCollected();

    void addErrorEntry(FailureReason reason, K value);

}
