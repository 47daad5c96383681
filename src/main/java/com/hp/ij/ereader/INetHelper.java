/*
 * Declares an empty public class with no fields or methods.
 */
package com.hp.ij.ereader;

public class INetHelper {

}
