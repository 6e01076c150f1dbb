/*
 * Declares what a readable text source offers the reader: accepting page ranges, word count,
 * chapter and bookmark lists, seeking, searching and offset-based edits, page bytes and layout,
 * saving and loading, and title, author and path.
 */
package unnamed;

/** 
  * 文档读取接口，包括接受指定页面的内容，到指定偏移。查找指定字符串等。 
  */ 
public interface Document { 
    /**
     * 接受指定页面的内容
     */
    boolean accept(ItemRef textRange);

    /**
     * 返回文章字数
     */
    int size();

    /**
     * 章节
     */
    IdLabel[] getChapters();

    /**
     * 书签
     */
    IdLabel[] getBookmarks();

    TextSpan findAt(int index, int movement);

    /**
     * 定位跳转到指定偏移处
     */
    void seek(int offset);

    /**
     * 查找指定字
     */
    int search(char[] pattern, int start, int movement);

    void insert(String text, int offset);

    void remove(int offset);

    byte[] getPage(int offset);

    int[][] getLayout();

    void save();

    void load();

    String getTitle();

    int indexOf(int value, boolean movement);

    String getAuthor();

    String getPath();
}
