/*
 * Growable list of TypedValue entries with typed accessors by position and a bracketed text form.
 */
package unnamed;

public final class EntryList {

    public int count;
    private TypedValue entries[];

    public EntryList() {
    }

    /**
     * Storage starts at 20 slots and grows by 20 when full, copying the used part; the 21st add
     * copies 20 entries into a 40-slot array.
     */
    public final void add(TypedValue value) {
        if (entries == null) {
            count = 0;
            entries = new TypedValue[count + 20];
        } else
        if (count == entries.length) {
            TypedValue values[] = new TypedValue[count + 20];
            System.arraycopy(entries, 0, values, 0, count);
            entries = values;
        }
        entries[count++] = value;
    }

    /**
     * The accessors do not check index against count; callers must keep 0 <= index < count.
     */
    public final int getEntryId(int index) {
        return entries[index].getInt();
    }

    public final EntryList getEntryChild(int index) {
        return entries[index].getRecord();
    }

    public final JsonObject getEntryValue(int index) {
        return entries[index].getConfig();
    }

    public final String getEntryName(int index) {
        return entries[index].getString();
    }

    /**
     * Joins describe() of each entry with commas inside brackets; an empty list gives "[]".
     */
    public final String toText() {
        StringBuffer buffer = new StringBuffer();
        buffer.append('[');
        for(int i = 0; i < count; i++) {
            if(i > 0) {
                buffer.append(',');
            }
            buffer.append(entries[i].describe());
        }

        buffer.append(']');
        return buffer.toString();
    }
}
