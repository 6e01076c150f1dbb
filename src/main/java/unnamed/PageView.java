/*
 * Declares what a paged document view offers: event handling for a BookmarkEntry, access to lines,
 * columns and cells, text search, per-page bytes and layout, selection and refresh, and title,
 * footer, name and page-count queries.
 */
package unnamed;

public interface PageView {
    boolean handleEvent(BookmarkEntry record) throws Exception;

    int getLength();

    LabelEntry[] getLines();

    LabelEntry[] getColumns();

    TextBuffer2 getItemAt(int row, int column);

    void setPosition(int position);

    int indexOfChars(char[] chars, int offset, int length);

    int indexOfText(String text, int offset, int length);

    int findText(String text);

    byte[] getPageBytes(int page);

    int[][] getLayoutMatrix();

    void refresh();

    void clearSelection();

    String getTitle();

    int getStyle(int index, boolean enabled);

    String getFooter();

    String getName();

    int getPageCount();
}
