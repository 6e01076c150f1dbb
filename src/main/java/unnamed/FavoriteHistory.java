/*
 * Keeps a favorites list and a browsing history as one pair of parallel vectors, with keys holding
 * the names and values holding the targets at the same index. Indices below localCount form the
 * favorites section. Index localCount starts the history section, and its first element acts as
 * the history heading, so new history goes in at localCount + 1. The constructor loads both
 * sections from the BFavorite store, seeding that store from favogset.rul on the first run. Each
 * mutator rewrites only the section it changed: removeEntry writes record 2, while clearHistory
 * and addEntry write record 3.
 */
package unnamed;

import java.util.Vector;

public final class FavoriteHistory {
    public Vector keys;
    public Vector values;
    /**
     * Number of leading elements in keys and values that belong to the favorites section, which is
     * also the index of the history heading.
     */
    public int localCount;

    public FavoriteHistory() {
        try { 
            ItemList local;
            ItemList history;
            // A missing record 1 marks a first run: the rule file's defaults are copied into
            // records 2 to 4 and record 1 gets a marker, so later runs take the else branch.
            if(Storage.readRecord("BFavorite", 1) == null) {
                RuleFile ruleFile = new RuleFile("favogset.rul");
                JsonMap settings = new JsonParser(ruleFile.getString(0)).parse().asJsonMap();
                local = settings.getItem("local");
                history = settings.getItem("history");
                ItemList subgrid = settings.getItem("subgrid");
                Storage.writeRecord("BFavorite", "FF", 1);
                Storage.writeRecord("BFavorite", local.describe(), 2);
                Storage.writeRecord("BFavorite", history.describe(), 3);
                Storage.writeRecord("BFavorite", subgrid.describe(), 4);
            } else {
                local = new JsonParser(Storage.readRecord("BFavorite", 2)).parse().asItemList();
                history = new JsonParser(Storage.readRecord("BFavorite", 3)).parse().asItemList();
                // Record 4 is still parsed, so a malformed record there also sends the constructor
                // to the fallback below, even though the result is not kept.
                new JsonParser(Storage.readRecord("BFavorite", 4)).parse().asItemList();
            }

            this.localCount = local.count;
            int total = this.localCount + history.count;
            this.keys = new Vector();
            this.values = new Vector();

            int i;
            // Each sublist gives item 0 as key and item 1 as value; favorites fill indices 0 to
            // localCount - 1, and history continues from localCount.
            for(i = 0; i < this.localCount; ++i) {
                ItemList entry = local.getSubList(i);
                this.keys.addElement(entry.getItemName(0));
                this.values.addElement(entry.getItemName(1));
            }

            for(i = this.localCount; i < total; ++i) {
                ItemList entry = history.getSubList(i - this.localCount);
                this.keys.addElement(entry.getItemName(0));
                this.values.addElement(entry.getItemName(1));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Unreadable records leave the two headings of a first run (favogset.rul), so addEntry
            // still inserts after the history heading at localCount.
            this.localCount = 1;
            this.keys = new Vector();
            this.values = new Vector();
            this.keys.addElement("● 我的收藏");
            this.values.addElement("");
            this.keys.addElement("● 浏览历史");
            this.values.addElement("");
        } 
    }

    public final void removeEntry(String key) {
        // Only the favorites section is searched, and only the first match is removed; since the
        // history shifts down by one, decrementing localCount keeps the boundary on the history
        // heading.
        for(int i = 0; i < this.localCount; ++i) {
            if(((String)this.keys.elementAt(i)).equals(key)) {
                this.keys.removeElementAt(i);
                this.values.removeElementAt(i);
                --this.localCount;
                this.saveLocal();
                break;
            }
        }
    }

    public final void clearHistory() {
        // Removes at localCount + 1 repeatedly, size - 1 - localCount times, keeping everything up
        // to and including the heading; with localCount 3 and size 7, three entries go and the
        // size becomes 4.
        for(int i = this.keys.size() - 1; i > this.localCount; --i) {
            this.keys.removeElementAt(this.localCount + 1);
            this.values.removeElementAt(this.localCount + 1);
        }
        this.saveHistory();
    }

    public final void addEntry(String key, String value) {
        int itemCount = this.keys.size();

        // A history entry with the same value is removed first, so revisiting moves it to the
        // front instead of duplicating it; itemCount follows the shrunken size.
        for(int i = this.localCount + 1; i < itemCount; ++i) {
            if(((String)this.values.elementAt(i)).equals(value)) {
                this.keys.removeElementAt(i);
                this.values.removeElementAt(i);
                --itemCount;
                break;
            }
        }

        this.keys.insertElementAt(key, this.localCount + 1);
        this.values.insertElementAt(value, this.localCount + 1);
        // Caps history at nine entries below the heading: with localCount 2 and twelve elements
        // before the call and no duplicate, 12 - 2 = 10 > 9, so index 12, the oldest entry after
        // the insert, is dropped.
        if(itemCount - this.localCount > 9) {
            this.keys.removeElementAt(itemCount);
            this.values.removeElementAt(itemCount);
        }

        this.saveHistory();
    }

    public void saveLocal() {
    	String record = this.serialize(0, this.localCount);
        Storage.writeRecord("BFavorite", record, 2);
    }

    public void saveHistory() {
        // Record 3 gets indices localCount onward, including the heading, which matches how the
        // constructor appends record 3 starting at localCount.
        String record = this.serialize(this.localCount, this.keys.size());
        Storage.writeRecord("BFavorite", record, 3);
    }

    /**
     * Writes [["k","v"],...] for indices offset to count-1, each string quoted and escaped by
     * TypedValue. An empty range gives "[]".
     */
    private String serialize(int offset, int count) {
        StringBuffer buffer;
        (buffer = new StringBuffer()).append('[');

        for(int i = offset; i < count; ++i) {
            buffer.append('[');
            buffer.append(new TypedValue((String)this.keys.elementAt(i), (byte) 0).describe());
            buffer.append(',');
            buffer.append(new TypedValue((String)this.values.elementAt(i), (byte) 0).describe());
            buffer.append("],");
        }

        // drop the trailing comma, but keep the opening bracket of an empty list
        if(buffer.length() > 1) {
            buffer.deleteCharAt(buffer.length() - 1);
        }
        buffer.append(']');
        String string = buffer.toString();

        return string;
    }
}
