package com.hp.android.print.preview;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The pages a preview prints: with only the current page chosen, no other page is part of it.
 */
@RunWith(RobolectricTestRunner.class)
public class PageRangeTest {

    @Test
    public void onlyTheCurrentPageIsContainedWhenTheCurrentPageIsChosen() {
        PageRange range = new PageRange(5, 3);
        assertTrue(range.containsPage(3));
        assertFalse(range.containsPage(2));

        com.hp.android.print.preview.menu.PageRange menuRange =
                new com.hp.android.print.preview.menu.PageRange(5, 3);
        assertTrue(menuRange.containsPage(3));
        assertFalse(menuRange.containsPage(2));
    }
}
