/*
 * Either whose value sits on the right side; left() always returns null and isRight() is always
 * true.
 */
package com.hp.blediscover.util;

public class Right<A, B> implements Either<A, B> {
    final B value;

    public Right(B value) {
        this.value = value;
    }

    @Override
    public A left() {
        return null;
    }

    @Override
    public B right() {
        return value;
    }

    @Override
    public boolean isLeft() {
        return false;
    }

    @Override
    public boolean isRight() {
        return true;
    }
}
