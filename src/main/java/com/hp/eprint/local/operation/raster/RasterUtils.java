/*
 * Turns Android bitmap pixels into lines of packed RGB bytes, three per pixel, for raster output.
 * readBitmapRow pulls one row of ARGB ints, or in landscape one column. toRasterRgb packs such an
 * array into a byte line: a positive xOffset shifts it right, a negative one crops from the left,
 * and invertColors reverses pixel order. Bytes not written stay 0xFF, the same value
 * fillWithBlankLine uses.
 */
package com.hp.eprint.local.operation.raster;

import android.graphics.Bitmap;

import java.util.Arrays;

final class RasterUtils {

    private static final byte NO_COLOR = ((byte) 255);

    /**
     * Red, green and blue take one byte each; the alpha byte of a pixel is dropped.
     */
    public static final int BYTES_PER_PIXEL = 3;

    private static final int RED_OFFSET = 16;

    private static final int GREEN_OFFSET = 8;

    private static final int BLUE_OFFSET = 0;

    private static final int BYTE_MASK = 255;

    public static void fillWithBlankLine(byte[] line) {
        Arrays.fill(line, (byte) -1);
    }

    public static void readBitmapRow(final Bitmap originalBitmap,
                                     final int[] output,
                                     final int currentRow,
                                     final boolean landscape) {
        final int stride = originalBitmap.getWidth();
        final int size = originalBitmap.getHeight();
        if (landscape) {
            // Landscape reads the single pixel column at x = width - 1 - currentRow, top to
            // bottom, so currentRow 0 reads the rightmost column; output needs room for height
            // ints here and width ints otherwise.
            originalBitmap.getPixels(output, 0, 1, stride - 1 - currentRow, 0, 1, size);
        } else {
            originalBitmap.getPixels(output, 0, stride, 0, currentRow, stride, 1);
        }
    }

    public static void toRasterRgb(int[] source, byte[] target, int xOffset, boolean invertColors) {
        if (xOffset > 0) {
            toRasterRgbWithPositiveOffset(source, target, xOffset, invertColors);
        } else {
            toRasterRgbWithNegativeOrZeroOffset(source, target, xOffset, invertColors);
        }
    }

    private static void toRasterRgbWithPositiveOffset(int[] source,
                                                      byte[] target,
                                                      int xOffset,
                                                      boolean invertColors) {
        int sourceOffset = 0;
        int lastSourceOffset = source.length - 1;
        int delta = 1;
        Arrays.fill(target, (byte) -1);
        if (invertColors) {
            sourceOffset = source.length - 1;
            lastSourceOffset = 0;
            delta = -1;
        }
        // Example: xOffset 4 starts writing at byte 12, leaving four pixels of 0xFF before the
        // first copied one.
        int destOffset = BYTES_PER_PIXEL * xOffset;
        int index = destOffset;
        for (int i = sourceOffset; i != lastSourceOffset; i += delta) {
            int pixel = source[i];
            // A pixel 0xFF336699 becomes the bytes 0x33, 0x66, 0x99.
            target[index++] = (byte) (pixel >> RED_OFFSET & BYTE_MASK);
            target[index++] = (byte) (pixel >> GREEN_OFFSET & BYTE_MASK);
            target[index++] = (byte) (pixel >> BLUE_OFFSET & BYTE_MASK);
        }
    }

    private static void toRasterRgbWithNegativeOrZeroOffset(int[] source,
                                                            byte[] target,
                                                            int xOffset,
                                                            boolean invertColors) {
        // Example: xOffset -2 skips the first two source pixels; with invertColors it starts at
        // source.length - 3 and walks backward, so the last two are skipped instead.
        int sourceOffset = -xOffset;
        int delta = 1;
        Arrays.fill(target, (byte) -1);
        if (invertColors) {
            sourceOffset = source.length + xOffset - 1;
            delta = -1;
        }
        int index = 0;
        // Runs until target is full, so target.length must be a multiple of three and the source
        // must supply target.length / 3 pixels from the start index, or an index goes out of
        // bounds.
        while (index < target.length) {
            int pixel = source[sourceOffset];
            sourceOffset += delta;
            target[index++] = (byte) (pixel >> RED_OFFSET & BYTE_MASK);
            target[index++] = (byte) (pixel >> GREEN_OFFSET & BYTE_MASK);
            target[index++] = (byte) (pixel >> BLUE_OFFSET & BYTE_MASK);
        }
    }
}
