/*
 * Declares rendering into a DownloadTask at a row and column, plus title, options and kind
 * accessors.
 */
package unnamed;

public interface ItemInfo {
    void render(DownloadTask task, int row, int col);

    String getTitle2();

    String[] getOptions2();

    byte getKind2();
}
