/*
 * Contract of a raster source: beginJob is called with the job, the printable area and resolution,
 * then nextRaster and provideRaster are called repeatedly with a byte buffer, and each call
 * returns a RasterStatus. It extends IInterface so a binder can carry it.
 */
package com.hp.android.print;

import android.os.IInterface;

import com.hp.eprint.job.ColorMode;
import com.hp.eprint.job.PrintJob;

/**
 * A source of print rasters: it is given a job and the printable area, then hands out the job's
 * rasters one after the other.
 */
public interface RasterProvider extends IInterface
{
	ColorMode getColorMode();

	RasterStatus getStatus();

	RasterStatus beginJob(PrintJob printJob, float rasterWidth, float rasterHeight, int xDpi, int yDpi);

	RasterStatus nextRaster(boolean portrait);

	RasterStatus provideRaster(byte[] raster);

	int getRasterWidth();

	int getRasterRowBytes();
}
