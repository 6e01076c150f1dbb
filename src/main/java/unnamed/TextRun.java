/*
 * Holds a char array with start and end bounds and an index that begins at -1.
 */
package unnamed;

public final class TextRun
{
  public int index = -1;
  
  public int start;
  
  public int end;
  public char[] chars;
}
