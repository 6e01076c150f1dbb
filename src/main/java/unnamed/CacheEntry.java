/*
 * Mutable record of a timestamp, handle, start and length, whose handle starts at -1.
 */
package unnamed;

public final class CacheEntry {
    public long timestamp;
    public int handle;
    public int start;
    public int length;

    public CacheEntry() {
        this.handle = -1;
    }
}
