/*
 * Receives a load's outcome: a list of entities, or a FailureReason.
 */
package com.hp.android.print.homescreen.recent;

import java.util.List;

public interface EntityProvider<T> {

    void setFailure(FailureReason reason);

    void setEntities(List<T> items);

}
