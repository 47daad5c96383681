package com.hp.android.print.service;

import android.os.Binder;

/**
 * The binder the print service hands to clients that bind for its jobs.
 */
abstract class JobBinder extends Binder {
}
