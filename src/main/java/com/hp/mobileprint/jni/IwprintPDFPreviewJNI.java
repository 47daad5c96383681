/*
 * Declares the operations a PDF preview backend offers: opening a document by Uri or file path,
 * counting and selecting pages, reading page size, drawing a page into a Bitmap, setting quality,
 * paper size and orientation, and releasing it.
 */
package com.hp.mobileprint.jni;

import android.graphics.Bitmap;
import android.net.Uri;

public interface IwprintPDFPreviewJNI {

    public long openFile(Uri uri);

    public long openFile(String filePath);

    public long closeFile();

    public int getCountPages();

    public void gotoPage(int pageNum);

    public float getPageWidth();

    public float getPageHeight();

    public void drawPage(Bitmap bmArray, int width, int height, int left, int top, int pageNum, int fitPage);

    public void setPreviewQuality(int quality);

    public int getPreviewQuality();

    public void setOutputPaperSize(String inputPaper);

    public String getOutputPaperSize();

    public void setOrientation(String orientation);

    public String getOrientation();

    public void registerErrorHandlingCallback(IPdfPreviewError caller);

    public void destroy();

}
