package com.hp.android.print.webbrowser;

import android.graphics.Picture;

/**
 * Class to hold a shared picture in a static field
 */
public class PictureHolder
{
    /**
     * Picture in question
     */
    public static Picture picture;
}
