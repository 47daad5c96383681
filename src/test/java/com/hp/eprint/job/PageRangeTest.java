/*
 * Checks how PageRange parses a typed list of pages and ranges against a page total, and how it
 * walks that list. The constructor takes the document's page count, the typed text and the current
 * page. It throws on pages beyond the total or on malformed text.
 */
package com.hp.eprint.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The pages a document job prints: a list of pages and ranges the user typed, walked in order;
 * pages the document does not have are refused.
 */
@RunWith(RobolectricTestRunner.class)
public class PageRangeTest {

    @Test
    public void aListOfPagesAndRangesIsWalkedInTheOrderTyped() {
        // Spaces around numbers and separators are ignored, and 9-8 runs downward, so the walk is
        // 1, 2, 3, 7, 9, 8: six pages.
        PageRange range = new PageRange(10, " 1 - 3 , 7, 9-8", 7);

        assertEquals(6, range.getPageCount());
        assertEquals(7, range.getCurrentPage());
        // Page 7 is the fourth page of that walk.
        assertEquals(4, range.getPageNumber());
        assertEquals(1, range.moveToFirst());
        int[] walked = new int[6];
        // The first entry comes from moveToFirst() above; the loop fills the other five with
        // moveToNext().
        walked[0] = 1;
        for (int i = 1; i < walked.length; i++) {
            walked[i] = range.moveToNext();
        }
        assertEquals("[1, 2, 3, 7, 9, 8]", java.util.Arrays.toString(walked));
        assertFalse(range.hasNext());
    }

    @Test
    public void theCurrentPageOfAListIsKeptWhenSavedAndWhenAllPagesAreChosen() {
        PageRange range = new PageRange(10, "2-4,8", 8);

        // The serialized form carries the current page, so a PageRange rebuilt from it still
        // reports 8.
        assertEquals(8, new PageRange(range.serialize()).getCurrentPage());
        range.setAll();
        assertEquals(8, range.getCurrentPage());
    }

    @Test
    public void pagesTheDocumentDoesNotHaveOrBadSyntaxAreRefused() {
        try {
            // Page 6 exceeds the 5-page total, which gives an IndexOutOfBoundsException.
            new PageRange(5, "2-6", 2);
            fail("page 6 of a 5-page document was taken");
        } catch (IndexOutOfBoundsException expected) {
        }
        try {
            // A semicolon is not an accepted separator, which gives an IllegalArgumentException.
            new PageRange(5, "1;3", 1);
            fail("a list with a wrong separator was taken");
        } catch (IllegalArgumentException expected) {
        }
    }
}
