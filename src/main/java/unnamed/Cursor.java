/*
 * Holds an index and an offset; the constructor takes the index from its int argument and starts
 * the offset at zero.
 */
package unnamed;

final class Cursor
{
  public int index;
  public int offset;
  
  Cursor(MenuGrid paramMenuGrid, int paramInt)
  {
    this.index = paramInt;
    this.offset = 0;
  }
}
