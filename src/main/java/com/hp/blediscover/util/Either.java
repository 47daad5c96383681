/*
 * A value of one of two types, where isLeft and isRight tell which side holds it.
 */
package com.hp.blediscover.util;

public interface Either<A, B> {
    A left();

    B right();

    boolean isLeft();

    boolean isRight();
}
