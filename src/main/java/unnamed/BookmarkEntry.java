/*
 * Holds a labelled range whose start and end begin at -1.
 */
package unnamed;

public final class BookmarkEntry
{
    public int start;
    public int end;
    public String label;

    public BookmarkEntry() {
        this.start = -1;
        this.end = -1;
    }
}
