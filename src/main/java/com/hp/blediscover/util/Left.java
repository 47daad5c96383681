/*
 * Either whose value sits on the left side; right() always returns null, and the stored value may
 * itself be null.
 */
package com.hp.blediscover.util;

public class Left<A, B> implements Either<A, B> {
    final A value;

    public Left(A value) {
        this.value = value;
    }

    @Override
    public A left() {
        return value;
    }

    @Override
    public B right() {
        return null;
    }

    @Override
    public boolean isLeft() {
        return true;
    }

    @Override
    public boolean isRight() {
        return false;
    }
}
