/*
 * Canvas that draws into the given bitmap after first filling it with white.
 */
package com.hp.android.print.preview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

public class WhiteCanvas extends Canvas {

    public WhiteCanvas(Bitmap bitmap) {
        super(bitmap);
        drawColor(Color.WHITE);
    }

}
