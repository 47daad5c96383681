/*
 * Serializable pairing of a FailureReason with a value of the caller's chosen type;
 * RemoteEntityAdapter shows each one as an error row and hands it back to its retry listener.
 */
package com.hp.android.print.homescreen.recent;

import java.io.Serializable;

public class ErrorEntity<K> implements Entity, Serializable {

    private FailureReason reason;

    private K value;

    public ErrorEntity(FailureReason reason, K value) {
        this.reason = reason;
        this.value = value;
    }

    public FailureReason getReason() {
        return reason;
    }

    public K getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ErrorEntity that = (ErrorEntity) o;

        if (value != that.value) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the reason and value hashes with the usual multiplier of 31, using 0 for a null
        // field.
        int result = reason != null ? reason.hashCode() : 0;
        result = 31 * result + (value != null ? value.hashCode() : 0);
        return result;
    }
}
