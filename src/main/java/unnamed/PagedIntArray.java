/*
 * Holds a fixed-length int array as pages that are allocated on first write, so unwritten regions
 * cost no memory and read as 0 through mapValue. process copies a source range in, splitting it
 * where target pages end so each System.arraycopy stays inside one page. allocated totals the ints
 * allocated so far.
 */
package unnamed;

import java.util.Vector;

public final class PagedIntArray extends Painter implements BufferFilter {
    private int pageSize = 500;
    private int length;
    private final int[][] pages;
    private final int pageCount;
    private final int lastPageSize;
    private int allocated;


    public final int mapValue(int index) {
        // Example with pageSize 500: index 1234 reads page 2, slot 234.
        int pageIdx = index / pageSize;
        int localIdx = index % pageSize;
        if (pages[pageIdx] == null) {
            return 0;
        }
        return pages[pageIdx][localIdx];
    }


    public PagedIntArray(int length, int pageSize, String s) {
        this.pageSize = pageSize;
        this.length = length;
        if (this.pageSize <= 0) {
            this.pageSize = 100;
        }
        // Page size is capped at the length, at least 1: length 30 with pageSize 500 gives one
        // page of 30.
        this.pageSize = Math.min(this.pageSize, Math.max(length, 1));

        if (length >= 0) {
            int count;
            // Example: length 1234, pageSize 500 gives 2 full pages plus lastPageSize 234, so
            // pageCount 3; an exact multiple leaves lastPageSize 0.
            lastPageSize = length - (count =
                            (this.length / this.pageSize)) * this.pageSize;
            if (lastPageSize > 0) {
                count++;
            }
            pageCount = count;
            pages = new int[pageCount][];
        } else {
            pages = null;
            pageCount = 0;
            lastPageSize = 0;
        }
    }


    public final void process(int[] data, int dataOffset, int writeOffset, int quantity) {
        Vector bounds = new Vector();
        int shift = writeOffset - dataOffset;
        int end = dataOffset + quantity;
        // Split the source range at the page boundaries of the target.
        int boundary = writeOffset / pageSize * pageSize - shift + pageSize;
        bounds.addElement(new Integer(dataOffset));
        // Example: pageSize 500, dataOffset 0, writeOffset 450, quantity 100 gives shift 450,
        // first boundary 50 and bounds 0, 50, 100, so 50 ints land at 450 and 50 at 500.
        for (; boundary < end; boundary += pageSize) {
            int last = ((Integer) bounds.elementAt(bounds.size() - 1)).intValue();
            if (last < boundary) {
                bounds.addElement(new Integer(boundary));
            }
        }
        bounds.addElement(new Integer(end));
        for (int seg = 0; seg < bounds.size() - 1; seg++) {
            int start = ((Integer) bounds.elementAt(seg)).intValue();
            int stop =
                ((Integer) bounds.elementAt(seg + 1)).intValue() - 1;
            int count = stop - start + 1;
            int target = start + shift;
            if (pages[target / pageSize] == null) {
                int marker = -1;
                int pageIdx = target / pageSize;
                if (pages[pageIdx] == null) {
                    int size;
                    // Only the final page shrinks to lastPageSize, and only when the length is not
                    // a page multiple.
                    if (pageIdx == pages.length - 1 && lastPageSize > 0) {
                        size = lastPageSize;
                    } else {
                        size = pageSize;
                    }
                    pages[pageIdx] = new int[size];
                    allocated += size;
                }
                if (pages[pageIdx] != null) {
                    pages[pageIdx][target % pageSize] = marker;
                }
            }
            System.arraycopy(data, start,
                             pages[target / pageSize], target % pageSize,
                             count);
        }
    }
}
