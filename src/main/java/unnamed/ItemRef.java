/*
 * Mutable record of an id, index and label; id and index start at -1.
 */
package unnamed;

public final class ItemRef {
    public int id;

    public int index;

    public String label;

    public ItemRef() {
		this.id = -1;
        this.index = -1;
    }
}
