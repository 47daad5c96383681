/*
 * Binder that forwards every RasterProvider call to the wrapped provider and records the status
 * that beginJob, nextRaster and provideRaster return. Once a status is recorded, getStatus answers
 * from that record; it asks the provider only before the first such call or after reset. Color
 * mode, width and row bytes always come straight from the provider.
 */
package com.hp.android.print;

import android.os.Binder;
import android.os.IBinder;

import com.hp.eprint.job.ColorMode;
import com.hp.eprint.job.PrintJob;

/**
 * The binder a raster provider service hands its client: the provider's calls, answered by the
 * service. It keeps the last status it returned, which reset clears for the next client.
 */
public class RasterServiceBinder extends Binder implements RasterProvider
{
	private final RasterProvider provider;
	/**
	 * Null until a job call returns and again after reset; a provider call that returns null also
	 * clears it, so getStatus falls back to the provider.
	 */
	private RasterStatus lastStatus;

	public RasterServiceBinder(RasterProvider provider)
	{
		this.provider = provider;
	}

	/** Forgets what the previous client was told. */
	public void reset()
	{
		this.lastStatus = null;
	}

	/**
	 * Stores the status and passes it through, so each forwarding method stays one line.
	 */
	private RasterStatus remember(RasterStatus status)
	{
		this.lastStatus = status;
		return status;
	}

	@Override
	public IBinder asBinder()
	{
		return this;
	}

	@Override
	public ColorMode getColorMode()
	{
		return provider.getColorMode();
	}

	@Override
	public RasterStatus getStatus()
	{
		return lastStatus != null ? lastStatus : provider.getStatus();
	}

	@Override
	public RasterStatus beginJob(PrintJob printJob, float rasterWidth, float rasterHeight, int xDpi, int yDpi)
	{
		return remember(provider.beginJob(printJob, rasterWidth, rasterHeight, xDpi, yDpi));
	}

	@Override
	public RasterStatus nextRaster(boolean portrait)
	{
		return remember(provider.nextRaster(portrait));
	}

	@Override
	public RasterStatus provideRaster(byte[] raster)
	{
		return remember(provider.provideRaster(raster));
	}

	@Override
	public int getRasterWidth()
	{
		return provider.getRasterWidth();
	}

	@Override
	public int getRasterRowBytes()
	{
		return provider.getRasterRowBytes();
	}
}
