package com.hp.mobileprint.jni;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * interface to define a pdf Preview render
 * which simply draws a page onto a Bitmap
 */
public interface PdfPreview {

    /**
     * Renders PDF pages for preview. The file is chosen with setFilePath or openFile.
     */
    int getCountPages();

    void closeFile();

    float getPageHeight();

    float getPageWidth();

    void setPreviewQuality(int quality);

    String getOrientation();

    void setFilePath(String pdfFilePath);

    void setOrientation(String orientation);

    /**
     * method to draw a specified page onto a specified bitmap
     *
     * @param destBitmap Bitmap in which to draw the pdf page
     */
    void drawPage(Bitmap destBitmap, int horizontalOffset, int verticalOffset,
                  int previewWidth, int previewHeight, int rotation, int pageNumber);

    void registerErrorHandlerCallback(ErrorCallback handlerCallback);

    String getFilePath();

    int getCurrentPage();

    void setCurrentPage(int pageNumber);

    long openFile(String path);

    long openFile(Uri path);

    long getFileHandle();
}
