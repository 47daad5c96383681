/*
 * Declares an empty final class with no fields, methods or constructors.
 */
package com.hp.android.printplugin.support;

public final class PrintServiceHolder
{
}
