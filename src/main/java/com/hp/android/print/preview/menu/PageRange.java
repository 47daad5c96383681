/*
 * Describes which pages of a document are shown or printed, in one of three modes: all pages, one
 * current page, or an explicit list parsed from text such as "1-3,5". In all and current modes
 * current is a page number, but in list mode it is an index into selectedPages; getCurrentPage,
 * selectCurrent and setAll convert between the two. Every constructor except the copy and Parcel
 * ones validates through setup. next, previous, moveToFirst and moveToLast move current and return
 * the page it now points to.
 */
package com.hp.android.print.preview.menu;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PageRange implements Parcelable {
    public static final String RANGE_VALUE = "RANGE";
    public static final String ALL_VALUE = "ALL";
    public static final String CURRENT_VALUE = "CURRENT";
    public static final int TYPE_ALL = 0;
    public static final int TYPE_CURRENT = 1;
    public static final int TYPE_RANGE = 2;
    private static final int TYPE_COUNT = 3;

    /**
     * Strips leading and trailing whitespace.
     */
    private static final Pattern TRIM_PATTERN = Pattern.compile("^\\s+|\\s+$");
    /**
     * Removes spaces around commas and dashes, so "1 - 3 , 5" becomes "1-3,5".
     */
    private static final Pattern SEPARATOR_PATTERN = Pattern.compile("\\s*([,-])\\s*");
    /**
     * Accepts the word current in any case, optionally followed by whitespace and a page number in
     * group 3.
     */
    private static final Pattern CURRENT_PATTERN = Pattern.compile("(CURRENT)(:?\\s+(\\d+))?",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern PAGE_RANGE_PATTERN = Pattern.compile("([0-9]+)(-([0-9]+))?");
    private static final Pattern LIST_PATTERN = Pattern
            .compile("^" + PAGE_RANGE_PATTERN + "(," + PAGE_RANGE_PATTERN + ")*$");
    private static final Pattern SLASH_PATTERN = Pattern.compile("/");

    public static final Creator<PageRange> CREATOR = new Creator<PageRange>() {
        public PageRange fromParcel(Parcel source) {

            return new PageRange(source);
        }

        public PageRange[] createArray(int size) {
            return new PageRange[size];
        }

        @Override
        public PageRange createFromParcel(Parcel source) {
            return fromParcel(source);
        }

        @Override
        public PageRange[] newArray(int size) {
            return createArray(size);
        }
    };

    private int pageCount;
    /**
     * Holds ALL_VALUE, CURRENT_VALUE or the normalized list text; modes are told apart by
     * reference comparison with the constants.
     */
    private String type;
    private int current;
    /**
     * Null except in list mode.
     */
    private int[] selectedPages;

    public PageRange(int pages) {
        this(pages, ALL_VALUE, 1);
    }

    public PageRange(int pages, int current) {
        this(pages, CURRENT_VALUE, current);
    }

    public PageRange(int pages, String list) {
        this(pages, list, 0);
    }

    PageRange(int pages, String list, int current) {
        setup(pages, list, current);
    }

    PageRange(String list) {
        parse(list);
    }

    PageRange(PageRange other) {
        copyFrom(other);
    }

    /**
     * Read order must match writeToParcel; normalizeType turns "all" and "current" back into the
     * constant instances so the reference checks work.
     */
    PageRange(Parcel source) {
        pageCount = source.readInt();
        type = normalizeType(source.readString());
        current = source.readInt();
        selectedPages = source.createIntArray();
    }

    private void setup(int pages, String list, int current) {

        int[] outPages = null;

        if (pages <= 0) {
            throw new IllegalArgumentException("pages must be > 0");
        }
        if (list == null) {
            throw new NullPointerException("list is null");
        }

        list = TRIM_PATTERN.matcher(list).replaceAll("");
        String newType;

        if (ALL_VALUE.equalsIgnoreCase(list)) {
            // In all mode current is the position of the page being viewed and is raised to at
            // least 1.
            if (current < 1) {
                current = 1;
            }
            newType = ALL_VALUE;
        } else {
            Matcher m = CURRENT_PATTERN.matcher(list);
            if (m.matches()) {
                newType = CURRENT_VALUE;

                String pageStr = m.group(3);

                if (pageStr != null) {
                    // A page number in the text overrides the current argument; the range check
                    // below still applies.
                    current = Integer.valueOf(pageStr);
                }
            } else {

                list = SEPARATOR_PATTERN.matcher(list).replaceAll("$1");

                Matcher listMatcher = LIST_PATTERN.matcher(list);

                if (!listMatcher.matches()) {
                    throw new IllegalArgumentException("wrong syntax: " + list);
                }

                // Resets the matcher and switches to the single-item pattern so that find walks
                // each page or range of the validated text.
                listMatcher.reset();
                listMatcher.usePattern(PAGE_RANGE_PATTERN);

                List<Integer> checkList = new ArrayList<Integer>();

                // For a range the type holds the normalized list text.
                newType = list;

                while (listMatcher.find()) {
                    int firstPage = Integer.valueOf(listMatcher.group(1));
                    String lastPageText = listMatcher.group(3);

                    if ((firstPage <= 0) || (firstPage > pages)) {
                        throw new IndexOutOfBoundsException("page out of range: " + firstPage);
                    }

                    if (lastPageText == null) {
                        checkList.add(firstPage);
                        continue;
                    }

                    int lastPage = Integer.valueOf(lastPageText);

                    if ((lastPage <= 0) || (lastPage > pages)) {
                        throw new IndexOutOfBoundsException("page out of range: " + lastPage);
                    }

                    // Ranges expand in either direction and include both ends, and duplicates are
                    // kept: "3-1" adds 3 and 2 in the second loop, then 1.
                    for (; firstPage < lastPage; firstPage++) {
                        checkList.add(firstPage);
                    }
                    for (; lastPage < firstPage; firstPage--) {
                        checkList.add(firstPage);
                    }
                    checkList.add(firstPage);
                }

                outPages = new int[checkList.size()];

                // In range mode current becomes the index of the first occurrence of the page.
                int currentIndex = 0;
                // Walking backwards lets the first occurrence win, and a page not in the list
                // gives index 0. Example: list "2,5,2" with current 2 gives index 2, then 0.
                for (int startIndex = outPages.length; startIndex-- > 0;) {
                    outPages[startIndex] = checkList.get(startIndex);

                    if (current == outPages[startIndex]) {
                        currentIndex = startIndex;
                    }
                }
                current = currentIndex;
            }
        }

        // Skipped in list mode, where current is an index.
        if ((outPages == null) && ((current <= 0) || (current > pages))) {
            throw new IndexOutOfBoundsException("current must be between 1..pages");
        }

        // Fields are set only after every check passes, so a failed parse leaves the old state
        // intact.
        pageCount = pages;
        type = newType;
        this.current = current;
        selectedPages = outPages;
    }

    public static String toStringOf(PageRange pageRange) {
        return pageRange == null ? PageRange.ALL_VALUE : pageRange.toString();
    }

    static String normalizeType(String type) {
        if (PageRange.ALL_VALUE.equalsIgnoreCase(type)) {
            type = PageRange.ALL_VALUE;
        } else if (PageRange.CURRENT_VALUE.equalsIgnoreCase(type)) {
            type = PageRange.CURRENT_VALUE;
        }
        return type;
    }

    private int indexOfPage(int index) {
        int arrayLength = selectedPages.length;
        for (int i = 0; i < arrayLength; i++) {
            if (selectedPages[i] == index) {
                return i;
            }
        }
        return -1;
    }

    String serialize() {
        // Produces "count/type/page", for example "10/ALL/3"; parse splits on "/" and feeds these
        // back to setup, which turns a list-mode page back into an index.
        return pageCount + "/" + type + "/" + getCurrentPage();
    }

    void copyFrom(PageRange other) {
        pageCount = other.pageCount;
        type = other.type;
        current = other.current;
        // The page array is shared with other, not cloned.
        selectedPages = other.selectedPages;
    }

    void parse(String str) {
        String[] parts = SLASH_PATTERN.split(str);
        setup(Integer.parseInt(parts[0]), parts[1], Integer.parseInt(parts[2]));
    }

    public boolean containsPage(int index) {
        // True only for a page in 1..pageCount that is in the selected list, if there is one, and
        // equals current in current mode.
        return index <= 0 || index > pageCount
                || (selectedPages != null && indexOfPage(index) < 0)
                || (type == CURRENT_VALUE && index != current) ? false : true;
    }

    int getTypeCode() {
        return type == ALL_VALUE ? TYPE_ALL : type == CURRENT_VALUE ? TYPE_CURRENT : TYPE_RANGE;
    }

    public void setCurrentPage(int page) {
        if (page <= 0 || page > pageCount) {
            throw new IndexOutOfBoundsException("current must be between 1..pages");
        }

        type = CURRENT_VALUE;
        current = page;
        selectedPages = null;
    }

    public void setAll() {
        // Converts a list index back to a page number before the list is dropped.
        current = getCurrentPage();
        type = ALL_VALUE;
        selectedPages = null;
    }

    public void selectPage(int page) {
        if (page <= 0 || page > pageCount) {
            throw new IndexOutOfBoundsException("current must be between 1..pages");
        }

        if (selectedPages != null) {
            int index = indexOfPage(page);
            if (index < 0) {
                throw new IndexOutOfBoundsException(
                        "page " + page + " is not in the list of selected pages");
            }
            // In list mode the index is stored, not the page.
            current = index;
        } else {
            current = page;
        }
    }

    public void setRange(String list) {
        // Current 0 never matches a page, so the new list starts at index 0.
        setup(pageCount, list, 0);
    }

    public void selectCurrent() {
        type = CURRENT_VALUE;
        if (selectedPages != null) {
            // Converts the index to its page before the list is dropped.
            current = selectedPages[current];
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

    public String getType() {
        return type;
    }

    public int getCurrentPage() {
        return selectedPages != null ? selectedPages[current] : current;
    }

    public int getPageNumber() {
        // One-based position within the selection: the page itself in all mode, always 1 in
        // current mode, and index plus 1 in list mode.
        return type == ALL_VALUE ? current : type == CURRENT_VALUE ? 1 : current + 1;
    }

    public int getSelectedCount() {
        return type == ALL_VALUE ? pageCount
                : type == CURRENT_VALUE ? 1 : selectedPages.length;
    }

    public final boolean hasNext() {

        return type == ALL_VALUE ? current < pageCount
                : type == CURRENT_VALUE ? false : current < selectedPages.length - 1;
    }

    public final boolean hasPrevious() {
        return type == ALL_VALUE ? current > 1
                : type == CURRENT_VALUE ? false : current > 0;
    }

    public int moveToFirst() {
        if (type == ALL_VALUE) {
            current = 1;
            return 1;
        }
        if (type == CURRENT_VALUE) {
            return current;
        }
        current = 0;
        return selectedPages[0];
    }

    public int moveToLast() {
        return type == ALL_VALUE ? (current = pageCount)
                : type == CURRENT_VALUE ? current
                : selectedPages[current = selectedPages.length - 1];
    }

    public int next() {
        // In current mode selectedPages is null, so this throws.
        if (type == ALL_VALUE && current < pageCount) {
            return ++current;
        }
        if (selectedPages == null || current >= selectedPages.length - 1) {
            throw new NoSuchElementException("no next page");
        }
        return selectedPages[++current];
    }

    public final int peekNext() {
        if (type == ALL_VALUE && current < pageCount) {
            return current + 1;
        }
        if (selectedPages == null || current >= selectedPages.length - 1) {
            throw new NoSuchElementException("no next page");
        }
        // Gives what getPageNumber would return after next, not a page number.
        return current + 2;
    }

    public int previous() {
        if (type == ALL_VALUE && current > 1) {
            return --current;
        }
        if (selectedPages == null || current <= 0) {
            throw new NoSuchElementException("no previous page");
        }
        return selectedPages[--current];
    }

    public final int peekPrevious() {
        if (type == ALL_VALUE && current > 1) {
            return current - 1;
        }
        if (selectedPages == null || current <= 0) {
            throw new NoSuchElementException("no previous page");
        }
        // The index before the decrement plus 1, matching getPageNumber after previous.
        return current;
    }

    @Override
    public String toString() {
        // Reports only the mode name; toStringOf gives "ALL" for null.
        return type == "ALL" ? "ALL" : type == "CURRENT" ? "CURRENT" : "RANGE";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(pageCount);
        dest.writeString(type);
        dest.writeInt(current);
        dest.writeIntArray(selectedPages);
    }
}
