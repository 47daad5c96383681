/*
 * Describes which pages of a document to print and steps through them one page at a time.
 * parseRange turns text into one of three modes: every page ("ALL"), a single "CURRENT" page, or
 * an explicit list expanded into pageList. The position field then drives the counting and moveTo
 * methods, and its meaning depends on the mode. The state can be rebuilt from a "pages/mode/page"
 * string, copied from another range, or carried through a Parcel.
 */
package com.hp.eprint.job;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PageRange implements Parcelable {
    private static final Pattern TRIM_PATTERN;
    private static final Pattern SEPARATOR_PATTERN;
    private static final Pattern CURRENT_PATTERN;
    private static final Pattern RANGE_PATTERN;
    private static final Pattern LIST_PATTERN;
    private static final Pattern SLASH_PATTERN;
    public static final Parcelable.Creator CREATOR;
    private int pages;
    /**
     * Holds the literal "ALL" or "CURRENT", or the normalized list text. Several methods compare
     * it with !=, so the two keywords must be the literal constants; parseRange, setAll and
     * normalizeKeyword always store those.
     */
    private String rangeMode;
    // page number in "ALL" and "CURRENT" mode, index into pageList otherwise
    private int position;
    /**
     * Null in ALL and CURRENT modes. In list mode it holds the expanded pages in order, with
     * duplicates kept.
     */
    private int[] pageList;

    static {
        TRIM_PATTERN = Pattern.compile("^\\s+|\\s+$");
        SEPARATOR_PATTERN = Pattern.compile("\\s*([,-])\\s*");
        // Case-insensitive; group 3 holds an optional page number, so "current 4" selects page 4.
        CURRENT_PATTERN = Pattern.compile("(CURRENT)(:?\\s+(\\d+))?", 0x2);
        RANGE_PATTERN = Pattern.compile("([0-9]+)(-([0-9]+))?");
        StringBuilder builder = new StringBuilder();
        // Builds ^R(,R)*$ from RANGE_PATTERN, so the whole text, such as "1-3,7,9-8", must be
        // comma-separated pages or ranges.
        builder.append("^").append(PageRange.RANGE_PATTERN).append("(").append(",");
        builder.append(PageRange.RANGE_PATTERN).append(")*").append("$");
        LIST_PATTERN = Pattern.compile(builder.toString());
        SLASH_PATTERN = Pattern.compile("/");
        CREATOR = new PageRangeCreator();
    }

    public PageRange(int pages) {
        this(pages, "ALL", 1);
    }

    PageRange(int pages, String list, int current) {
        super();
        this.parseRange(pages, list, current);
    }

    PageRange(Parcel parcel) {
        super();
        this.pages = parcel.readInt();
        // normalizeKeyword restores the literal keyword so the != comparisons keep working after
        // unparcelling.
        this.rangeMode = PageRange.normalizeKeyword(parcel.readString());
        this.position = parcel.readInt();
        this.pageList = parcel.createIntArray();
    }

    PageRange(PageRange range) {
        super();
        this.copyFrom(range);
    }

    PageRange(String serialized) {
        super();
        this.deserialize(serialized);
    }

    /**
     * Checks that pages > 0 and that list is non-null, picks the mode, and validates every page.
     * All four fields are assigned only at the end, so a failure leaves the object unchanged.
     */
    private void parseRange(int pages, String list, int current) {
        if (pages <= 0) {
            throw new IllegalArgumentException("pages must be > 0");
        }
        if (list == null) {
            throw new NullPointerException("list is null");
        }
        String trimmed = PageRange.TRIM_PATTERN.matcher(list).replaceAll("");
        String mode;
        int[] selectedPages;
        // ALL is matched case-sensitively, unlike CURRENT.
        if ("ALL".equals(trimmed)) {
            mode = "ALL";
            selectedPages = null;
        } else {
            Matcher currentMatcher = PageRange.CURRENT_PATTERN.matcher(trimmed);
            if (currentMatcher.matches()) {
                String currentText = currentMatcher.group(3);
                if (currentText != null) {
                    current = Integer.valueOf(currentText).intValue();
                }
                mode = "CURRENT";
                selectedPages = null;
            } else {
                // Removes spaces around commas and hyphens, so "1 - 3 , 7" becomes "1-3,7"; that
                // text also becomes the mode.
                mode = PageRange.SEPARATOR_PATTERN.matcher(trimmed).replaceAll("$1");
                Matcher listMatcher = PageRange.LIST_PATTERN.matcher(mode);
                if (!listMatcher.matches()) {
                    throw new IllegalArgumentException(("wrong syntax: " + mode));
                }
                // After the whole-string check, the matcher is rewound and switched to
                // RANGE_PATTERN so that find walks the items one by one. Group 1 is the first page
                // and group 3 is the optional end.
                listMatcher.reset();
                listMatcher.usePattern(PageRange.RANGE_PATTERN);
                List pageNumbers = new ArrayList();
                while (listMatcher.find()) {
                    int first = Integer.valueOf(listMatcher.group(1)).intValue();
                    String lastText = listMatcher.group(3);
                    // Every page must lie in 1..pages; "0" passes the syntax check but throws
                    // here.
                    if ((first <= 0) || (first > pages)) {
                        throw new IndexOutOfBoundsException(("page out of range: " + first));
                    }
                    if (lastText == null) {
                        pageNumbers.add(Integer.valueOf(first));
                    } else {
                        int last = Integer.valueOf(lastText).intValue();
                        if ((last <= 0) || (last > pages)) {
                            throw new IndexOutOfBoundsException(("page out of range: " + last));
                        }
                        // Expands a range in either direction and includes both ends: "1-3" gives
                        // 1, 2, 3 and "5-3" gives 5, 4, 3.
                        while (first < last) {
                            pageNumbers.add(Integer.valueOf(first));
                            first++;
                        }
                        while (last < first) {
                            pageNumbers.add(Integer.valueOf(first));
                            first--;
                        }
                        pageNumbers.add(Integer.valueOf(first));
                    }
                }
                selectedPages = new int[pageNumbers.size()];
                int remaining = selectedPages.length;
                int currentIndex = 0;
                // Copies the list backwards, so the last match seen is the lowest index holding
                // the requested current page. That index becomes the position, or 0 if the page is
                // not listed. With list "1-3,7" and current 7, the position is 3.
                while (true) {
                    int index = (remaining - 1);
                    if (remaining <= 0) {
                        break;
                    }
                    selectedPages[index] = ((Integer) pageNumbers.get(index)).intValue();
                    if (current == selectedPages[index]) {
                        currentIndex = index;
                    }
                    remaining = index;
                }
                current = currentIndex;
            }
        }
        // Only ALL and CURRENT modes range-check the current page; list mode has already turned it
        // into an index.
        if ((selectedPages == null) && ((current <= 0) || (current > pages))) {
            throw new IndexOutOfBoundsException("current must be between 1..pages");
        }
        this.pages = pages;
        this.rangeMode = mode;
        this.position = current;
        this.pageList = selectedPages;
    }

    /**
     * Maps any casing of "all" or "current" to the literal constants and returns any other text
     * unchanged.
     */
    static final String normalizeKeyword(String keyword) {
        String normalized;
        if (!"ALL".equalsIgnoreCase(keyword)) {
            if ("CURRENT".equalsIgnoreCase(keyword)) {
                normalized = "CURRENT";
            } else {
                normalized = keyword;
            }
        } else {
            normalized = "ALL";
        }
        return normalized;
    }

    /**
     * Produces "pages/mode/page", e.g. "10/1-3,7/2"; the current page is written, which
     * deserialize re-reads as a page number.
     */
    final String serialize() {
        StringBuilder builder = new StringBuilder();
        builder.append(this.pages);
        builder.append("/");
        builder.append(this.rangeMode);
        builder.append("/");
        builder.append(this.getCurrentPage());
        return builder.toString();
    }

    final void copyFrom(PageRange range) {
        this.pages = range.pages;
        this.rangeMode = range.rangeMode;
        this.position = range.position;
        this.pageList = range.pageList;
    }

    /**
     * Splits "10/1-3,7/7" into 10, "1-3,7" and 7, then reparses, so the saved page becomes index 3
     * again. Fewer than three parts, or non-numeric numbers, throw.
     */
    final void deserialize(String serialized) {
        String[] parts = PageRange.SLASH_PATTERN.split(serialized);
        this.parseRange(Integer.parseInt(parts[0]), parts[1], Integer.parseInt(parts[2]));
    }

    /**
     * Returns 0 for ALL, 1 for CURRENT and 2 for a page list.
     */
    final int getModeIndex() {
        int modeIndex = "ALL" != this.rangeMode ? "CURRENT" != this.rangeMode ? 2 : 1 : 0;
        return modeIndex;
    }

    /**
     * The current page is kept: in list mode the index is turned back into its page number.
     */
    public final void setAll() {
        this.position = this.getCurrentPage();
        this.rangeMode = "ALL";
        this.pageList = null;
    }

    public final int getPages() {
        return this.pages;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    public final String getRangeMode() {
        return this.rangeMode;
    }

    /**
     * In list mode the position is an index, so position 3 in [1,2,3,7] gives page 7.
     */
    public final int getCurrentPage() {
        int page;
        if (this.pageList == null) {
            page = this.position;
        } else {
            page = this.pageList[this.position];
        }
        return page;
    }

    /**
     * Gives the one-based place within the selection: the page itself in ALL mode, always 1 in
     * CURRENT mode, and the index plus one for a list.
     */
    public final int getPageNumber() {
        int number = this.position;
        if ("ALL" != this.rangeMode) {
            if (!"CURRENT".equals(this.rangeMode)) {
                number++;
            } else {
                number = 1;
            }
        }
        return number;
    }

    public final int getPageCount() {
        int count;
        if ("ALL" != this.rangeMode) {
            if (!"CURRENT".equals(this.rangeMode)) {
                count = this.pageList.length;
            } else {
                count = 1;
            }
        } else {
            count = this.pages;
        }
        return count;
    }

    /**
     * CURRENT mode never has a neighbour. ALL mode ends at page pages, and a list ends at its last
     * index; hasPrevious mirrors this with page 1 and index 0.
     */
    public final boolean hasNext() {
        boolean result;
        if ("ALL" != this.rangeMode) {
            if ("CURRENT".equals(this.rangeMode)) {
                result = false;
            } else {
                if (this.position < (this.pageList.length - 1)) {
                    result = true;
                } else {
                    result = false;
                }
            }
        } else {
            if (this.position < this.pages) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    public final boolean hasPrevious() {
        boolean result;
        if ("ALL" != this.rangeMode) {
            if ("CURRENT".equals(this.rangeMode)) {
                result = false;
            } else {
                if (this.position > 0) {
                    result = true;
                } else {
                    result = false;
                }
            }
        } else {
            if (this.position > 1) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * ALL resets to page 1. A list resets to index 0 and returns its first entry. CURRENT only
     * returns its page.
     */
    public final int moveToFirst() {
        int page = 1;
        if ("ALL" != this.rangeMode) {
            if ("CURRENT".equals(this.rangeMode)) {
                page = this.position;
            } else {
                this.position = 0;
                page = this.pageList[0];
            }
        } else {
            this.position = page;
        }
        return page;
    }

    /**
     * Advances and returns the new page. With ALL over 3 pages at page 2, it returns 3. At the
     * last page in ALL mode, and always in CURRENT mode, pageList is null, so
     * NoSuchElementException is thrown.
     */
    public final int moveToNext() {
        int page;
        if (("ALL" != this.rangeMode) || (this.position >= this.pages)) {
            if ((this.pageList == null) || (this.position >= (this.pageList.length - 1))) {
                throw new NoSuchElementException("no next page");
            } else {
                this.position++;
                page = this.pageList[this.position];
            }
        } else {
            this.position++;
            page = this.position;
        }
        return page;
    }

    /**
     * Follows moveToNext's rules in the other direction: ALL mode stops at page 1 and a list stops
     * at index 0.
     */
    public final int moveToPrevious() {
        int page;
        if (("ALL" != this.rangeMode) || (this.position <= 1)) {
            if ((this.pageList == null) || (this.position <= 0)) {
                throw new NoSuchElementException("no previous page");
            } else {
                this.position--;
                page = this.pageList[this.position];
            }
        } else {
            this.position--;
            page = this.position;
        }
        return page;
    }

    /**
     * The field order must match the Parcel constructor; writeIntArray also accepts a null
     * pageList, which createIntArray reads back as null.
     */
    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.pages);
        parcel.writeString(this.rangeMode);
        parcel.writeInt(this.position);
        parcel.writeIntArray(this.pageList);
    }
}
