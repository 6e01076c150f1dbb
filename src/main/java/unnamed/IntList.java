/*
 * Collects ints in an array that grows by 50 slots whenever it is full, and returns them as an
 * array trimmed to the count.
 */
package unnamed;

public final class IntList {

    private int size = 0;
    private int[] items = new int[50];

    public final void add(int value) {
        if (this.size >= this.items.length) {
            int[] grown = new int[this.items.length + 50];
            System.arraycopy(this.items, 0, grown, 0, this.items.length);
            this.items = grown;
        }

        this.items[this.size] = value;
        ++this.size;
    }

    public final int[] toArray() {
        // An empty list yields null, not an empty array; a full list returns its own backing
        // array, so writes to that result change the list.
        if (this.size <= 0) {
            return null;
        } else if (this.size == this.items.length) {
            return this.items;
        } else {
            int[] array = new int[this.size];
            System.arraycopy(this.items, 0, array, 0, this.size);
            return array;
        }
    }
}
