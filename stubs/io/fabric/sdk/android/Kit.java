/*
 * Stand-in for io.fabric.sdk.android.Kit, the base of the Fabric SDK's kits (not served).
 */
package io.fabric.sdk.android;

/**
 * Empty here, while Fabric's own Kit declares abstract getIdentifier, getVersion and
 * doInBackground methods.
 */
public abstract class Kit
{
}
