package unnamed;

/**
 * Growable list whose capacity starts at 20 and grows by 20, e.g. the 21st add copies into a
 * 40-slot array.
 */
public final class EntryList {

    public int amount;
    private TypedValue entries[];

    public EntryList() {
    }

    public final void add(TypedValue value) {
        if (entries == null) {
            amount = 0;
            entries = new TypedValue[amount + 20];
        } else
        if (amount == entries.length) {
            TypedValue values[] = new TypedValue[amount + 20];
            System.arraycopy(entries, 0, values, 0, amount);
            entries = values;
        }
        entries[amount++] = value;
    }

    /**
     * The accessors do not check index against amount; callers must keep 0 <= index < amount.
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
     * An empty list gives "[]"; entries are comma-joined with no spaces.
     */
    public final String toText() {
        StringBuffer buffer = new StringBuffer();
        buffer.append('[');
        for(int i = 0; i < amount; i++) {
            if(i > 0) {
                buffer.append(',');
            }
            buffer.append(entries[i].describe());
        }

        buffer.append(']');
        return buffer.toString();
    }
}
