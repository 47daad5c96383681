/*
 * Checks MediaSize.findByDimensions, which takes height then width and returns the first media
 * with matching dimensions, or CUSTOM when none matches.
 */
package com.hp.eprint.media;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The media size a page is printed on is chosen by the page's dimensions.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaSizeTest {

    @Test
    public void aPageSizeChoosesTheFirstMediaOfThoseDimensionsElseCustom() {
        // 11 by 8.5 matches LETTER; the same two numbers swapped fall through to CUSTOM below.
        assertEquals(MediaSize.LETTER, MediaSize.findByDimensions(11.00f, 8.50f));
        // 4x6 is both the photo and the index card: the photo comes first
        assertEquals(MediaSize.PHOTO, MediaSize.findByDimensions(6f, 4f));
        // height comes first
        assertEquals(MediaSize.CUSTOM, MediaSize.findByDimensions(8.50f, 11.00f));
    }
}
