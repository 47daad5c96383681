/*
 * Stand-in for com.crashlytics.android.Crashlytics, the crash-reporting kit (not served; a
 * crash-reporting service is not rebuilt). Handed to Fabric.with, it reports nothing.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit
{
}
