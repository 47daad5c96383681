/*
 * Stand-in for com.hp.print.apdk.Job, a job of the native APDK printer driver (not in the project;
 * a driver engine is not rebuilt). It counts the raster rows and pages it is sent instead of
 * encoding them for a printer; every call succeeds.
 */
package com.hp.print.apdk;

public class Job
{
    private final PrintContext context;
    private int rows;
    private int pages;

    public Job(PrintContext context)
    {
        this.context = context;
    }

    public int getConstructorError()
    {
        return 0;
    }

    /** Takes one raster row, as black (first buffer) or colour (second buffer) data. */
    public int sendRasters(byte[] blackRaster, int blackOffset, byte[] colorRaster, int colorOffset)
    {
        // The buffers go unread; the row is only counted, not encoded as the native driver does.
        rows++;
        return 0;
    }

    public int newPage()
    {
        pages++;
        rows = 0;
        return 0;
    }

    public int flush()
    {
        return 0;
    }
}
