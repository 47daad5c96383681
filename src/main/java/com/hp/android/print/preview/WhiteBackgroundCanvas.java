/*
 * Canvas that fills its target bitmap with opaque white on construction, replacing whatever pixels
 * it held.
 */
package com.hp.android.print.preview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

public class WhiteBackgroundCanvas extends Canvas {

    public WhiteBackgroundCanvas(Bitmap bitmap) {
        super(bitmap);

        this.drawColor(Color.WHITE);
    }
}
