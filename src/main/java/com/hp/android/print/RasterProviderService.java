/*
 * Base service for raster providers that hands out one binder, built once per service, and lets
 * only one client be bound at a time. onBind and onUnbind reset that binder around each session,
 * and onUnbound lets subclasses clean up when the client leaves.
 */
package com.hp.android.print;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.hp.eprint.job.ColorMode;
import com.hp.eprint.job.PrintJob;

public abstract class RasterProviderService extends Service implements RasterProvider
{
	private final RasterServiceBinder binder;
	private boolean bound;

	public RasterProviderService()
	{
		this.binder = new RasterServiceBinder(this);
		this.bound = false;
	}
	
	protected void onUnbound()
	{
	}

	@Override
	public abstract ColorMode getColorMode();
	
	@Override
	public abstract RasterStatus getStatus();
	
	@Override
	public abstract RasterStatus beginJob(PrintJob printJob, float rasterWidth, float rasterHeight, int xDpi, int yDpi);

	@Override
	public abstract RasterStatus nextRaster(boolean portrait);

	@Override
	public final IBinder onBind(Intent intent)
	{
		// A bind while a client is already bound gets null instead of the binder.
		IBinder result;
		
		// Only a single client may be bound at a time
		if (this.bound == true)
			result = null;
		
		else
		{
			this.binder.reset();
			this.bound = true;
			result = this.binder;
		}
		return (result);
	}

	@Override
	public final IBinder asBinder()
	{
		return (this.binder);
	}

	@Override
	public final boolean onUnbind (Intent intent)
	{
	    this.binder.reset();
	    this.onUnbound();
	    this.bound = false;
	    // Returning false tells the platform not to call onRebind for later binds.
	    return (false);
	}

	@Override
	public abstract RasterStatus provideRaster(byte[] raster);
	
	@Override
	public abstract int getRasterWidth();

	@Override
	public abstract int getRasterRowBytes();

}
