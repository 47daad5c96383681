/*
 * Abstract loader that delivers results into an EntityProvider through load and can be stopped
 * with cancel.
 */
package com.hp.android.print.homescreen.recent;

public abstract class EntityLoader<T extends EntityProvider> {

    public static final int DEFAULT_LIMIT = 15;

    public abstract void cancel();

    public abstract void load(T result);
}
