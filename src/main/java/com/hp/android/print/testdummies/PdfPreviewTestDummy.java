package com.hp.android.print.testdummies;

import com.hp.ij.ereader.print.PDFPreviewActivity;

/**
 * Test class for PDFPreviewActivity.
 */
public class
PdfPreviewTestDummy
extends PDFPreviewActivity
{
}
