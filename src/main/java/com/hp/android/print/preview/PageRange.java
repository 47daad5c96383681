/*
 * Holds which pages of a job are selected (all pages, a single current page or an explicit list)
 * plus a cursor that moves through that selection. Every text form, whether from the constructors,
 * setRange or deserialize, goes through parseRange, which validates it and then sets the four
 * fields together. The meaning of currentPage depends on the mode: for all and current it is a
 * 1-based page number, for a list it is an index into selectedPages, and getCurrentPage converts
 * it back to a page. Mode checks use ==, which works because parseRange and normalizeType store
 * the MODE_ALL and MODE_CURRENT constants themselves.
 */
package com.hp.android.print.preview;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Selection of pages (all pages, the current page or a list of page ranges)
 * together with a cursor over the selected pages.
 */
public final class PageRange implements Parcelable {
    private static final int MAX_FIELD_COUNT = 3;

    /**
     * Required by Parcelable; it rebuilds an instance through the Parcel constructor, which reads
     * the fields in the order writeToParcel writes them.
     */
    public static final Creator<PageRange> CREATOR = new Creator<PageRange>() {
        @Override
        public PageRange createFromParcel(Parcel parcel) {
            return new PageRange(parcel);
        }

        @Override
        public PageRange[] newArray(int size) {
            return new PageRange[size];
        }
    };

    // Constants which specify the type of the pagerange.
    /**
     * All pages in the print job are selected.
     */
    public static final String MODE_ALL = "ALL";
    /**
     * The "current page" of the print job is selected.
     */
    public static final String MODE_CURRENT = "CURRENT";
    /**
     * A range of pages in the print job is selected, which is defined in this PageRange object.
     */
    public static final String MODE_RANGE = "RANGE";

    /**
     * A constant that selects all pages in the print job.
     */
    public static final int TYPE_ALL = 0;
    /**
     * A constant that selects the "current page" of the print job.
     */
    public static final int TYPE_CURRENT = 1;
    /**
     * A constant that selects a range of pages in the print job, which is defined in this PageRange object.
     */
    public static final int TYPE_RANGE = 2;

    /**
     * Strips only leading and trailing whitespace, before the mode is recognized.
     */
    private static final Pattern WHITESPACE_PATTERN = Pattern.compile(
            "^\\s+|\\s+$");
    /**
     * Drops spaces around each comma or dash, keeping the separator through the $1 back-reference,
     * so "1 - 3 , 6" becomes "1-3,6".
     */
    private static final Pattern RANGE_SEPARATOR_PATTERN = Pattern.compile(
            "\\s*([,-])\\s*");
    /**
     * Matches CURRENT in any letter case, optionally followed by whitespace and a page number
     * captured in group 3, for example "current 4".
     */
    private static final Pattern CURRENT_PATTERN = Pattern.compile(
            "(CURRENT)(:?\\s+(\\d+))?", Pattern.CASE_INSENSITIVE);

    private static final Pattern PAGE_SPAN_PATTERN = Pattern.compile(
            "([0-9]+)(-([0-9]+))?");
    /**
     * Anchored to the whole string: one or more spans separated by commas, with no spaces left at
     * this point.
     */
    private static final Pattern RANGE_LIST_PATTERN = Pattern.compile(
            "^" + PAGE_SPAN_PATTERN + "(," + PAGE_SPAN_PATTERN + ")*$");
    private static final Pattern SLASH_PATTERN = Pattern.compile("/");
    /**
     * MODE_ALL or MODE_CURRENT, or for a list the normalized list text itself.
     */
    private String rangeType;
    /**
     * A 1-based page number in all or current mode, an index into selectedPages in list mode.
     */
    private int currentPage;
    private int pageCount;
    /**
     * Null unless in list mode; holds the expanded pages in list order, with duplicates kept.
     */
    private int[] selectedPages;

    public PageRange(int pageCount) {
        this(pageCount, MODE_ALL, 1);
    }

    public PageRange(int pageCount, int currentPage) {
        this(pageCount, MODE_CURRENT, currentPage);
    }

    public PageRange(int pageCount, String rangeType) {
        // Passes 0 as the current page. All mode raises it to 1, and a list puts the cursor on its
        // first entry. Current mode without a number in the text throws, because 0 is out of
        // range.
        this(pageCount, rangeType, 0);
    }



    PageRange(int pageCount, String rangeType, int currentPage) {
        parseRange(pageCount, rangeType, currentPage);
    }


    PageRange(Parcel parcel) {
        pageCount = parcel.readInt();
        // normalizeType turns a stored ALL or CURRENT back into the shared constant, so the ==
        // checks elsewhere still hold after unparcelling.
        rangeType = normalizeType(parcel.readString());
        currentPage = parcel.readInt();
        selectedPages = parcel.createIntArray();
    }

    PageRange(String serialized) {
        deserialize(serialized);
    }

    PageRange(PageRange that) {
        copyFrom(that);
    }

    @Override
    public String toString() {
        // Lists report RANGE instead of their page text.
        return (rangeType == MODE_ALL || rangeType == MODE_CURRENT)
            ? rangeType : MODE_RANGE;
    }

    public static String rangeToString(PageRange r) {
        // A null range is treated as all pages.
        return (r == null) ? MODE_ALL : r.toString();
    }

    private void parseRange(int maxPages, String list, int current) {
        int[] array = null;

        String uniformRange;
        int uniformCurrent = current;

        if (maxPages <= 0) {
            throw new IllegalArgumentException("pages must be > 0");
        }

        if (list == null) {
            throw new NullPointerException("list is null");
        }

        list = WHITESPACE_PATTERN.matcher(list).replaceAll("");

        if (MODE_ALL.equalsIgnoreCase(list)) {
            uniformRange = MODE_ALL;
            // Only all mode clamps a low current page up to 1; a page above maxPages still fails
            // the check below.
            if (uniformCurrent < 1) {
                uniformCurrent = 1;
            }
        } else {
            Matcher current_matcher = CURRENT_PATTERN.matcher(list);

            if (current_matcher.matches()) {

                uniformRange = MODE_CURRENT;
                String matchedCurrent = current_matcher.group(3);
                if (matchedCurrent != null) {
                    // Integer.valueOf throws NumberFormatException if the digits exceed the int
                    // range. Without a number, the caller's current page is kept.
                    uniformCurrent = Integer.valueOf(matchedCurrent);
                }

            } else {

                // 1-3,6,9-10
                list = RANGE_SEPARATOR_PATTERN.matcher(list).replaceAll("$1");
                // The normalized list itself is kept as the range type
                uniformRange = list;
                Matcher range_matcher = RANGE_LIST_PATTERN.matcher(list);

                if (!range_matcher.matches()) {
                    throw new IllegalArgumentException("wrong syntax: " + list);
                }

                // The same matcher is reset and switched to the single-span pattern, so find walks
                // the already validated text one span at a time.
                range_matcher.reset();
                range_matcher.usePattern(PAGE_SPAN_PATTERN);

                List<Integer> items = new ArrayList<>();
                while (range_matcher.find()) {
                    final Integer rstart = Integer.valueOf(range_matcher.group(1));
                    final String rangeEndText = range_matcher.group(3);

                    if (rstart <= 0 || rstart > maxPages) {
                        throw new IndexOutOfBoundsException("page out of range: " + rstart);
                    }

                    if (rangeEndText == null) {
                        items.add(rstart);
                        continue;
                    }

                    Integer rend = Integer.valueOf(rangeEndText);
                    if (rend <= 0 || rend > maxPages) {
                        throw new IndexOutOfBoundsException("page out of range: " + rend);
                    }
                    // The two loops fill a span in either direction without its end, which is then
                    // added once: "1-3" yields 1,2,3, "5-3" yields 5,4,3 and "4-4" yields only 4.
                    for (int ix = rstart; ix < rend; ix++) {
                        items.add(ix);
                    }
                    for (int ix = rstart; rend < ix; ix--) {
                        items.add(ix);
                    }

                    items.add(rend);
                }

                array = new int[items.size()];
                int currentIndex = 0;
                int counter = array.length;
                // Copies back to front, so when the current page appears more than once the lowest
                // index wins; if it is absent the cursor stays at index 0. For "1-3,6,9-10" with
                // current 6 the list is [1,2,3,6,9,10] and the cursor becomes 3.
                while (counter-- > 0) {
                    array[counter] = items.get(counter).intValue();
                    if (uniformCurrent == array[counter]) {
                        currentIndex = counter;
                    }
                }
                // For a page list the cursor is an index into the list
                uniformCurrent = currentIndex;
            }
        }

        // Lists skip this check because their cursor is an index; all and current modes need a
        // page in 1..maxPages.
        if (array == null && (uniformCurrent <= 0 || uniformCurrent > maxPages)) {
            throw new IndexOutOfBoundsException("current must be between 1..pages");
        }

        // Fields are assigned only after every check has passed, so a failed setRange or
        // deserialize leaves the previous selection in place.
        pageCount = maxPages;
        rangeType = uniformRange;
        currentPage = uniformCurrent;
        selectedPages = array;
    }

    /**
     * Other strings, including list text, are returned unchanged.
     */
    static String normalizeType(String type) {
        String normalizedType = type;

        if (MODE_ALL.equalsIgnoreCase(type)) {
            normalizedType = MODE_ALL;
        } else if (MODE_CURRENT.equalsIgnoreCase(type)) {
            normalizedType = MODE_CURRENT;
        }

        return normalizedType;
    }

    /**
     * Linear search returning the first index that holds page, or -1; it needs list mode, since
     * selectedPages must be non-null.
     */
    private int indexOfPage(int page) {
        final int length = selectedPages.length;
        for (int ix = 0; ix < length; ix++) {
            if (selectedPages[ix] == page) {
                return ix;
            }
        }
        return -1;
    }

    /**
     * Format "pageCount/type/current", for example "6/1-3,5/1". For a list the third field is the
     * page number at the cursor, which deserialize then reads as a page number.
     */
    String serialize() {
        return pageCount
                + "/" + rangeType
                + "/" + getCurrentPage();
    }

    /**
     * Copies the fields as they are, so both objects share one selectedPages array. No method here
     * writes into an existing array, because parseRange always builds a new one.
     */
    void copyFrom(PageRange that) {
        pageCount = that.pageCount;
        rangeType = that.rangeType;
        currentPage = that.currentPage;
        selectedPages = that.selectedPages;
    }


    /**
     * Splits on slashes into page count, range text and current page. Because serialize wrote a
     * page number, parseRange maps it back to an index for lists: "6/1-3,5/2" puts the cursor at
     * index 1.
     */
    void deserialize(String s) {
        final String[] fields = SLASH_PATTERN.split(s);
        parseRange(Integer.parseInt(fields[0]),
                fields[1],
                Integer.parseInt(fields[2]));

    }

    /**
     * Pages outside 1..pageCount are never contained.
     */
    public boolean containsPage(int page) {
        if (page <= 0 || page > pageCount)
            return false;

        // Without a list, all mode contains every page and current mode only its own page.
        if (selectedPages == null)
            return rangeType != MODE_CURRENT || page == currentPage;

        return indexOfPage(page) >= 0;
    }

    int getTypeCode() {
        return (rangeType == MODE_ALL)
            ? TYPE_ALL
            : (rangeType == MODE_CURRENT)
                ? TYPE_CURRENT
                : TYPE_RANGE;
    }

    public void setCurrent(int currentPage) {
        if (currentPage <= 0 || currentPage > pageCount) {
            throw new IndexOutOfBoundsException("current must be between 1..pages");
        }

        // Switches to single-page mode and drops any list, so currentPage is again a page number.
        rangeType = MODE_CURRENT;
        this.currentPage = currentPage;
        selectedPages = null;
    }

    public void setAll() {
        // Reads the page at the cursor before the list is cleared, turning a list index into a
        // page number; swapping these steps would leave an index in currentPage.
        currentPage = getCurrentPage();
        rangeType = MODE_ALL;
        selectedPages = null;
    }


    public void selectPage(int page) {
        if (page <= 0 || page > pageCount) {
            throw new IndexOutOfBoundsException("current must be between 1..pages");
        }

        // In list mode the cursor stores the page's position, not the page itself.
        if (selectedPages != null) {
            final int index = indexOfPage(page);
            if (index < 0) {
                throw new IndexOutOfBoundsException("page " + page + " is not in the list of selected pages");
            }

            currentPage = index;
        } else {
            currentPage = page;
        }
    }

    public void setRange(String rangeList) {
        // Keeps the page at the cursor when the new text includes it. If a new list lacks that
        // page, the cursor falls back to index 0.
        parseRange(pageCount, rangeList, getCurrentPage());
    }


    public void collapseToCurrent() {
        rangeType = MODE_CURRENT;
        if (selectedPages != null) {
            // Converts the index to its page before the list is dropped.
            currentPage = selectedPages[currentPage];
            selectedPages = null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getPageCount() {
        return pageCount;
    }

    public String getRangeType() {
        return rangeType;
    }

    public int getCurrentPage() {
        return (selectedPages != null)
            ? selectedPages[currentPage]
            : currentPage;
    }

    /**
     * Position within the selection: all mode gives the page number, current mode always 1, and a
     * list gives the 1-based position of the cursor.
     */
    public int getCurrentPageNumber() {
        return (rangeType == MODE_ALL)
            ? currentPage
            : ((rangeType == MODE_CURRENT)
                ? 1: currentPage + 1);
    }

    public int getSelectedCount() {
        return (rangeType == MODE_ALL)
            ? pageCount
            : (rangeType == MODE_CURRENT)
                ? 1
                : selectedPages.length;
    }

    public final boolean hasNext() {
        // True while the cursor is before the last page of the selection; always false in current
        // mode.
        return (rangeType == MODE_ALL)
            ? (currentPage < pageCount)
            : ((rangeType == MODE_CURRENT)
                ? false
                : (currentPage < (selectedPages.length - 1)));
    }

    public final boolean hasPrevious() {
        return (rangeType == MODE_ALL)
                ? (currentPage > 1)
                : ((rangeType == MODE_CURRENT)
                    ? false
                    : (currentPage > 0));
    }

    /**
     * Each move method returns a page number while leaving currentPage in the form its mode uses.
     */
    public int moveToFirst() {
        int page;
        if (rangeType == MODE_ALL) {
            page = 1;
            currentPage = 1;
        } else if (rangeType == MODE_CURRENT) {
            // No need to reset current
            page = currentPage;
        } else {
            currentPage = 0;
            page = selectedPages[0];
        }

        return page;
    }

    public int moveToLast() {
        int page;
        if (rangeType == MODE_ALL) {
            page = pageCount;
            currentPage = page;
        } else if (rangeType == MODE_CURRENT) {
            // No need to reset current
            page = currentPage;
        } else {
            currentPage = selectedPages.length - 1;
            page = selectedPages[currentPage];
        }
        return page;
    }

    public int nextPage() {
        // In all mode the last page falls through to the list branch, which fails because
        // selectedPages is null, so it throws just as current mode does.
        if (rangeType == MODE_ALL && currentPage < pageCount) {
            currentPage += 1;
            return currentPage;

        } else if (selectedPages != null && currentPage < (selectedPages.length - 1)) {
            return selectedPages[++currentPage];
        } else {
            throw new NoSuchElementException("no next page");
        }
    }

    /**
     * Returns the number of the next page without moving the cursor; for a page list
     * this is the position in the list.
     */
     public final int  peekNextPage() {
        // For a list with the cursor at index 1, this returns 3, the next position counted from 1.
        if (rangeType == MODE_ALL && currentPage < pageCount) {
            return currentPage + 1;

        } else if (selectedPages != null && currentPage < (selectedPages.length - 1)) {
            return currentPage + 2;
        } else {
            throw new NoSuchElementException("no next page");
        }

    }

    public int previousPage() {
        if (rangeType == MODE_ALL && currentPage > 1) {
            currentPage -= 1;
            return currentPage;

        } else if (selectedPages != null && currentPage > 0) {
            return selectedPages[--currentPage];
        } else {
            throw new NoSuchElementException("no previous page");
        }
    }

    /**
     * Returns the number of the previous page without moving the cursor; for a page list
     * this is the position in the list.
     */
    public final  int peekPreviousPage() {
        // For a list with the cursor at index 2, this returns 2, the previous position counted
        // from 1.
        if (rangeType == MODE_ALL && currentPage > 1) {
            return currentPage - 1;

        } else if (selectedPages != null && currentPage > 0) {
            return currentPage;
        } else {
            throw new NoSuchElementException("no previous page");
        }
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Written in the order the Parcel constructor reads; for all and current modes the array
        // is null.
        parcel.writeInt(pageCount);
        parcel.writeString(rangeType);
        parcel.writeInt(currentPage);
        parcel.writeIntArray(selectedPages);
    }
}
