/*
 * Plain holder for a line, column and position, with mark starting at -1.
 */
package unnamed;

public final class ReadRecord {
    public int line;
    public int column;
    public long position;
    public int mark = -1;
}
