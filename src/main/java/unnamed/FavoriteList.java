/*
 * Loads the favorites list and writes it back to the "BFavorite" record store. If record 1 is
 * absent, the constructor parses the bundled favogset.rul script, writes the marker and the local,
 * history and subgrid lists to records 1 to 4. Otherwise it parses records 2 to 4. The local
 * entries and then the history entries are flattened into the parallel keys/values vectors, with
 * localCount as the index where history begins. clearHistory, saveLocal and saveHistory act on
 * either side of that boundary and serialize the halves back to records 2 and 3 as nested arrays.
 */
package unnamed;

import java.util.Vector;

//收藏夹
public final class FavoriteList {

    //列表中分割本地书籍与网络书籍的下标
    //收藏夹的数据以js数组字符串存放于记录中，格式：['名字','地址'],
    public int localCount;  
    //列表中所有的项的标题和链接地址 
    public Vector keys,     //标题
                        values;    //地址

    public FavoriteList() {
        try {
            String scriptText = null;
            EntryList localList = null, 
                      historyList = null, 
                      subgridList = null;
            // BookmarkEntry 1 only marks that seeding happened. While it is absent, the lists come from
            // favogset.rul and are stored in records 2 (local), 3 (history) and 4 (subgrid).
            if (RecordStorage.readRecord("BFavorite", 1) == null) {
                scriptText = new ResourceArchive("favogset.rul").getString(0);
                TypedValue root = new JsonParser(scriptText).parse();
                JsonObject newFav = root.getConfig();
                localList = newFav.getArray("local");
                historyList = newFav.getArray("history");
                subgridList = newFav.getArray("subgrid");
                RecordStorage.writeRecord("BFavorite", "FF", 1);
                RecordStorage.writeRecord("BFavorite", localList.toText(), 2);
                RecordStorage.writeRecord("BFavorite", historyList.toText(), 3);
                RecordStorage.writeRecord("BFavorite", subgridList.toText(), 4);
            } else {
                scriptText = RecordStorage.readRecord("BFavorite", 2);
                localList = new JsonParser(scriptText).parse().getRecord();
                scriptText = RecordStorage.readRecord("BFavorite", 3);
                historyList = new JsonParser(scriptText).parse().getRecord();
                scriptText = RecordStorage.readRecord("BFavorite", 4);
                subgridList = new JsonParser(scriptText).parse().getRecord();
            }

            //收藏记录中本地书籍数
            localCount = localList.count;
            //总数
            int allNum = localCount + historyList.count;
            keys   = new Vector();
            values = new Vector();
            EntryList tmpBookInfo;
            //本地书籍
            for (int i = 0; i < localCount; i++) {
                // Each child entry is a pair: entry 0 is the title and entry 1 is the address.
                tmpBookInfo = localList.getEntryChild(i);
                keys.addElement(tmpBookInfo.getEntryName(0));
                values.addElement(tmpBookInfo.getEntryName(1));
            }
            //读取网络书籍
            for (int i = localCount; i < allNum; i++) {
                // Subtracting localCount maps the vector index back to position 0 of the history
                // list.
                tmpBookInfo = historyList.getEntryChild(i - localCount);
                keys.addElement(tmpBookInfo.getEntryName(0));
                values.addElement(tmpBookInfo.getEntryName(1));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Unreadable records leave the two headings of a first run (favogset.rul), so callers
            // that insert after the history heading at localCount still work.
            localCount = 1;
            keys   = new Vector();
            values = new Vector();
            keys.addElement("● 我的收藏");
            values.addElement("");
            keys.addElement("● 浏览历史");
            values.addElement("");
        }
    }

    //清除历史记录
    public final void clearHistory() {
        // The loop runs size - 1 - localCount times and always removes index localCount + 1, so
        // the item at localCount survives. For example, size 6 and localCount 2 gives three
        // removals and leaves indices 0 to 2.
        for (int i = keys.size() - 1; i > localCount; i--) {
            keys.removeElementAt(localCount + 1);
            values.removeElementAt(localCount + 1);
        }
        //清空其中的书签数据
        saveHistory();
    }

    //写书签
    public void saveLocal() {
        // The local half is indices 0 up to, but not including, localCount.
        String scriptText = toScriptArray(0, localCount);
        RecordStorage.writeRecord("BFavorite", scriptText, 2);
    }
    public void saveHistory() {
        // The history half runs from localCount to the end, so it includes the item at localCount
        // that clearHistory keeps.
        String scriptText = toScriptArray(localCount, keys.size());
        RecordStorage.writeRecord("BFavorite", scriptText, 3);
    }
    /**
     * Builds the text of a nested array of [title,address] pairs for the index range [start, end).
     * The pieces are written in the same layout that the constructor later parses from records 2
     * and 3.
     */
    private String toScriptArray(int start, int end) {
        StringBuffer buf = new StringBuffer(); 
        buf.append('[');
        for (int i = start; i < end; i++) {
            buf.append('[');
            // Each string's text form comes from TypedValue.describe with kind 0, not from raw
            // concatenation.
            buf.append(new TypedValue((String)keys.elementAt(i), (byte) 0).describe());
            buf.append(',');
            buf.append(new TypedValue((String)values.elementAt(i), (byte) 0).describe());
            buf.append("],");
        }
        //去掉末尾多余的逗号
        if (end > start) {
            // Two pairs give "[[a,b],[c,d]," before this trim. An empty range skips the trim and
            // yields "[]".
            buf.deleteCharAt(buf.length() - 1);
        }
        buf.append(']');
        String text = buf.toString();
        return text;
    }
}
